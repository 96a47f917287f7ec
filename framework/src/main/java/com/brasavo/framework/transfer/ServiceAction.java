/*
 * Handles one command and answers through the given response; when it throws before answering,
 * DefaultDataConnection sends "500".
 */
package com.brasavo.framework.transfer;

/**
 * 按命令字处理一个数据传输请求
 */
public interface ServiceAction {

	void execute(DataProtocol request, IOResponse response) throws Exception;

}
