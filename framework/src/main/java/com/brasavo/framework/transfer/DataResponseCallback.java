/*
 * Receives the answer, the wait timeout or the send failure of a request sent with a wait timeout.
 */
package com.brasavo.framework.transfer;

/**
 * 等待请求应答的回调
 */
public interface DataResponseCallback {

	void onResponse(DataResponse response) throws Exception;

	void onWaitTimeout();

	void onException(Throwable ex);

}
