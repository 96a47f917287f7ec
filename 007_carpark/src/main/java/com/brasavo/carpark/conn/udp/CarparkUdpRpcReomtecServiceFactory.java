/*
 * Builds client-side proxies for remote services reached over UDP. Each proxy gets the same
 * destination, signing, proxy and timeout settings held in the fields. The one-argument create
 * call derives a service name from the interface's simple name. It then delegates to the
 * two-argument call, which passes those settings and the context's shared UDP connection factory
 * to CarparkUdpRemoteServiceProxy.newProxy.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.internel.ServiceUtil;

import java.net.InetSocketAddress;

/**
 *
 * 使用UDP连接实现RPC远程服务
 *
 */

public class CarparkUdpRpcReomtecServiceFactory implements RpcReomtecServiceFactory {

	private InetSocketAddress destAddress;
	private String destHostNo;
	private String signKey;
	private String srcHostNo;
	
	private int timeoutMills;
	private boolean canProxy;

	private boolean useCloudProxy;
	private InetSocketAddress cloudProxySocketAddress;
	private byte[] proxyToken;

	public CarparkUdpRpcReomtecServiceFactory(InetSocketAddress destAddress, String destHostNo, int timeoutMills,
			String signKey, String srcHostNo, boolean canProxy, boolean useCloudProxy,
                                              InetSocketAddress cloudProxySocketAddress, byte[] proxyToken) {
		this.destAddress = destAddress;
		this.destHostNo = destHostNo;
		this.timeoutMills = timeoutMills;
		this.signKey = signKey;
		this.srcHostNo = srcHostNo;
		this.canProxy = canProxy;
		this.useCloudProxy = useCloudProxy;
		this.cloudProxySocketAddress = cloudProxySocketAddress;
		this.proxyToken = proxyToken;
	}

	@Override
	public <T> T crateRemoteService(Class<T> remoteServiceClass) {
		String className = remoteServiceClass.getSimpleName();
		// Only the first character of the simple name is lower-cased, so an interface named
		// ParkingService is called as parkingService; an empty simple name makes substring throw
		// StringIndexOutOfBoundsException.
		String remoteSerivceName = className.substring(0, 1).toLowerCase() + className.substring(1);
		return crateRemoteService(remoteServiceClass, remoteSerivceName);
	}

	@Override
	public <T> T crateRemoteService(Class<T> remoteServiceClass, String remoteSerivceName) {
		// The timeout is copied into the proxy as an int at creation, so a timeout set afterwards
		// only affects proxies built later.
		T t = CarparkUdpRemoteServiceProxy.newProxy(remoteServiceClass,
				ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory(), this.destAddress, this.destHostNo,
				remoteSerivceName, this.timeoutMills, this.signKey, this.srcHostNo, "/CaraprkDatatransferRPCAction", this.canProxy,
				this.useCloudProxy, this.cloudProxySocketAddress, this.proxyToken);
		return t;
	}

	@Override
	public int getReadTimeoutMills() {
		return this.timeoutMills;
	}

	@Override
	public void setReadTimeoutMills(int readTimeoutMills) {
		// Read and connect timeouts share the single timeoutMills field, so whichever setter runs
		// last decides both getters' values.
		this.timeoutMills = readTimeoutMills;
	}

	@Override
	public int getConnectTimeoutMills() {
		return this.timeoutMills;
	}

	@Override
	public void setConnectTimeoutMills(int connectTimeoutMills) {
		this.timeoutMills = connectTimeoutMills;
	}
}
