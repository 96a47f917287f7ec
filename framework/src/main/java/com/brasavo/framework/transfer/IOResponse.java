package com.brasavo.framework.transfer;

import java.io.IOException;

/**
 * 请求的应答通道。data为{@link com.brasavo.framework.OperationFuture}时，等待其结果后再应答
 */
public interface IOResponse {

	/**
	 * @param cmd 应答命令，一般为请求命令加"Result"
	 * @param data 应答数据
	 */
	void doResponse(String cmd, Object data) throws IOException;

}
