/*
 * Owns the single NioSocketConnector shared by outgoing TCP connections, with an 8000 ms connect
 * timeout and a dispatching handler; dispose releases it.
 */
package com.brasavo.framework.communication.tcp;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 共用的 TCP 连接器；各连接在会话属性中放自己的 IoHandler（见 {@link DispathConnectIoHandler}）。
 */
public class TcpConnectContext {

	private final NioSocketConnector connector;

	public TcpConnectContext() {
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(8000);
		connector.setHandler(new DispathConnectIoHandler());
	}

	public NioSocketConnector getNioSocketConnector() {
		return connector;
	}

	public void dispose() {
		connector.dispose();
	}
}
