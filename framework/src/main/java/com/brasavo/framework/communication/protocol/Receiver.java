/*
 * Read-only view of a received message: headers by name, a data slice given as array, offset and
 * length, both endpoint addresses and attributes.
 */
package com.brasavo.framework.communication.protocol;

import java.net.SocketAddress;
import java.util.Enumeration;

/**
 * 收到的一个请求或应答：头、数据和来源。
 */
public interface Receiver {

	String getHeaderValue(String name);

	Enumeration<String> getHeaderNames();

	byte[] getData();

	int getDataOffset();

	int getDataLength();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	/**
	 * @return 对方发送本包时用的编号
	 */
	int getRemoteSendId();

	Object getAttribute(String name);

	/**
	 * 创建对本包的应答。
	 */
	ResponseSender createResponse();
}
