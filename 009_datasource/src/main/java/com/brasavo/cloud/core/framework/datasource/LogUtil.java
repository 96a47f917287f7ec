/*
 * Holds one logger for this package, which getLog returns to each class here.
 */
package com.brasavo.cloud.core.framework.datasource;

import com.brasavo.framework.jdbc.datasource.Log;

class LogUtil {
	private static Log log = Log
			.getLog("com.brasavo.cloud.core.framework.datasource");

	public static Log getLog() {
		return log;
	}
}
