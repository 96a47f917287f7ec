/*
 * Returns an instance of a requested interface type, optionally for a protocol, with millisecond
 * read and connect timeouts.
 */
package com.brasavo.carpark;

public interface RpcReomtecServiceFactory {
	<T> T crateRemoteService(final Class<T> interfaceType);

	<T> T crateRemoteService(final Class<T> interfaceType, String protocol);

	int getReadTimeoutMills();

	void setReadTimeoutMills(int readTimeoutMills);

	int getConnectTimeoutMills();

	void setConnectTimeoutMills(int connectTimeoutMills);
}
