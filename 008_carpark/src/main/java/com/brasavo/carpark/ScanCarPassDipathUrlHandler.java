/*
 * Callback taking a data map, a plate number and a user token.
 */
package com.brasavo.carpark;

import java.util.Map;

public interface ScanCarPassDipathUrlHandler {
	void setScanCarPassDipathUrl(Map<String, Object> ret_data, String plateNum,
			String user_token);
}
