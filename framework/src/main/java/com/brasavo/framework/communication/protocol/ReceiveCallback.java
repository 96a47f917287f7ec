package com.brasavo.framework.communication.protocol;

/**
 * 等待应答。
 */
public interface ReceiveCallback {

	/**
	 * @param receiver 应答
	 * @param sendId 本方请求的发送编号
	 */
	void doReceiver(Receiver receiver, int sendId) throws Exception;

	void onWaitTimeout() throws Exception;

	long getWaitTimeoutMills();
}
