/*
 * Implements RpcReomtecServiceFactory with in-process lookups: each crateRemoteService call
 * returns the service registered in the local service context rather than a remote proxy. The
 * timeout setters have no effect, and the getters return 0.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.RpcReomtecServiceFactory;

public class LocalRpcReomtecServiceFactory implements RpcReomtecServiceFactory {
	private static LocalRpcReomtecServiceFactory intstance;

	/**
	 * Creates the shared instance lazily, using a double-checked lock on the class.
	 */
	public static LocalRpcReomtecServiceFactory getInstance() {
		if (intstance == null) {
			synchronized (LocalRpcReomtecServiceFactory.class) {
				if (intstance == null) {
					intstance = new LocalRpcReomtecServiceFactory();
				}
			}
		}
		return intstance;
	}

	private LocalRpcReomtecServiceFactory() {
	}

	@SuppressWarnings("unchecked")
	public <T> T crateRemoteService(Class<T> remoteServiceClass) {
		return (T) ServiceUtil.getServiceContext().getService(remoteServiceClass);
	}

	@SuppressWarnings("unchecked")
	public <T> T crateRemoteService(Class<T> remoteServiceClass, String remoteSerivceName) {
		return (T)ServiceUtil.getServiceContext().getService(remoteSerivceName);
	}

	public int getReadTimeoutMills() {
		return 0;
	}

	public void setReadTimeoutMills(int readTimeoutMills) {
	}

	public int getConnectTimeoutMills() {
		return 0;
	}

	public void setConnectTimeoutMills(int connectTimeoutMills) {
	}

}
