/*
 * Creates proxy-backed remote service clients for one destination host and socket address. Each
 * service name comes from the interface's simple name unless one is given, and each proxy gets the
 * read timeout current at the time it is created.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.RpcReomtecServiceFactory;

import java.net.SocketAddress;

public class LanRpcReomtecServiceFactory implements RpcReomtecServiceFactory {

	private SocketAddress destSocketAddress;
	private String destHostNo;
	/**
	 * Kept only for the getter and setter; it is not passed to the proxies this factory creates.
	 */
	private int connectTimeoutMills;
	private int readTimeoutMills;

	public LanRpcReomtecServiceFactory(String destHostNo,
			SocketAddress destSocketAddress, int timeoutMills) {
		super();
		this.destHostNo = destHostNo;
		this.destSocketAddress = destSocketAddress;
		this.connectTimeoutMills = timeoutMills;
		this.readTimeoutMills = timeoutMills;
	}

	@Override
	public <T> T crateRemoteService(Class<T> remoteServiceClass) {
		String className = remoteServiceClass.getSimpleName();
		// The first letter is lowercased, so an interface named ParkingService maps to the service
		// name "parkingService".
		String remoteSerivceName = className.substring(0, 1).toLowerCase()
				+ className.substring(1);
		return crateRemoteService(remoteServiceClass, remoteSerivceName);
	}

	@Override
	public <T> T crateRemoteService(Class<T> remoteServiceClass, String remoteSerivceName) {
		// The read timeout is copied into the proxy now, so a later setReadTimeoutMills affects
		// only proxies created after it.
		T t = LanRpcRemoteServiceInvokerProxy.newProxy(remoteServiceClass, remoteSerivceName,
				destHostNo, destSocketAddress, getReadTimeoutMills());
		return t;
	}

	@Override
	public int getConnectTimeoutMills() {
		return connectTimeoutMills;
	}

	@Override
	public void setConnectTimeoutMills(int connectTimeoutMills) {
		this.connectTimeoutMills = connectTimeoutMills;
	}

	@Override
	public int getReadTimeoutMills() {
		return readTimeoutMills;
	}

	@Override
	public void setReadTimeoutMills(int readTimeoutMills) {
		this.readTimeoutMills = readTimeoutMills;
	}

}
