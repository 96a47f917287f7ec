/*
 * A peer that connected in to this side and can still be sent requests.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 连到本方服务端的一个客户端。
 */
public interface Client {

	boolean isConnected();

	/**
	 * 创建发往该客户端的请求。
	 */
	RequestSender createClientRequest();
}
