/*
 * Wraps another address so it can travel through code typed to SocketAddress. toString shows the
 * wrapped address, and a null inner address prints as "null".
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;

/**
 * 包装另一个地址的地址；处理器用 {@link #getSocketAddress()} 取回真实地址。
 */
public class ParkingSocketAddress extends SocketAddress {

	private static final long serialVersionUID = 1L;

	private final SocketAddress socketAddress;

	public ParkingSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	@Override
	public String toString() {
		return String.valueOf(socketAddress);
	}
}
