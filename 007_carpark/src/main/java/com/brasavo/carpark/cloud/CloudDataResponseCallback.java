/*
 * Reports a send's outcome: exception, wait timeout, or response.
 */
package com.brasavo.carpark.cloud;

public interface CloudDataResponseCallback {

	void onException(Throwable ex);

	void onWaitTimeout();

	void onResponse(CloudDataProtocol response) throws Exception;

}
