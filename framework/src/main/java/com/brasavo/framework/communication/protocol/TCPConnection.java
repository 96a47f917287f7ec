/*
 * RemoteConnection over TCP that adds connection state, the peer address, per-connection action
 * registration and an explicit close.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * 一条 TCP 连接；对方也可以经这条连接请求本方登记的动作。
 */
public interface TCPConnection extends RemoteConnection {

	boolean isConnected();

	SocketAddress getRemoteAddress();

	void register(String actionName, ServiceAction action);

	void close() throws IOException;
}
