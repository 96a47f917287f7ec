package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * 发往某个动作的请求。
 */
public interface RequestSender extends Sender {

	void setRequestActionName(String actionName);

	/**
	 * 默认加密。
	 */
	void setNeedEncrypt(boolean needEncrypt);

	/**
	 * 广播请求不等待确认。
	 */
	void setBroadcast(boolean broadcast);

	SocketAddress getRemoteAddress();

	/**
	 * @param sendCallback 发送结果，可为 null
	 * @param receiveCallback 应答，可为 null（不等待应答）
	 */
	void doRequest(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException;
}
