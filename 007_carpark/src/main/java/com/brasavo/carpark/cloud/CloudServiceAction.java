/*
 * Runs the work for one incoming protocol message with its IOResponse.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.framework.transfer.IOResponse;

public interface CloudServiceAction {

	void execute(CloudDataProtocol dataProtocol, IOResponse response)
			throws Exception;

}
