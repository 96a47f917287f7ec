/*
 * Pairs a communication handle with one remote address. Each createRequest returns a new HMPSender
 * aimed at that address through the handle, and no state is checked or kept between requests.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;

import java.net.SocketAddress;

/**
 * 经一个 UDP 句柄到一个远端地址的 HMP 连接。
 */
public class UDPRemoteConnection implements RemoteConnection {

	private final CommunicationHandle handle;
	private final SocketAddress remoteAddress;

	public UDPRemoteConnection(CommunicationHandle handle, SocketAddress remoteAddress) {
		this.handle = handle;
		this.remoteAddress = remoteAddress;
	}

	@Override
	public RequestSender createRequest() {
		return new HMPSender(handle, remoteAddress);
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}
}
