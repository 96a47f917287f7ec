/*
 * Looks up the endpoint's handle for its port on every createConnection call, so a factory made
 * before the port is bound works once it is bound.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.RemoteConnection;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * 经端点上某个端口的句柄创建 UDP 连接。
 */
public class UDPRemoteConnectionFactory implements ConnectionFactory {

	private final int port;
	private final UDPEndpoint udpEndpoint;

	public UDPRemoteConnectionFactory(int port, UDPEndpoint udpEndpoint) {
		this.port = port;
		this.udpEndpoint = udpEndpoint;
	}

	@Override
	public RemoteConnection createConnection(SocketAddress address) throws IOException {
		CommunicationHandle handle = udpEndpoint.getCommunicationHandle(port);
		// With no handle on the port, because it is not bound yet or the endpoint has shut down,
		// this throws IOException instead of returning a connection.
		if (handle == null) {
			throw new IOException("No UDP handle on port " + port);
		}
		return new UDPRemoteConnection(handle, address);
	}
}
