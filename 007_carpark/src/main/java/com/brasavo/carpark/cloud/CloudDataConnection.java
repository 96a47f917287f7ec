/*
 * A cloud data link with start and destroy, status checks, and sends that report back through a
 * response callback.
 */
package com.brasavo.carpark.cloud;

public interface CloudDataConnection {

	void send(CloudDataProtocol protocol,
			CloudDataResponseCallback responseCallback, long failureTimeMills);

	String getId();

	String getSignKey();

	void destroy();

	void start();

	boolean isDestroy();

	boolean isConnected();

	boolean isStarted();

}
