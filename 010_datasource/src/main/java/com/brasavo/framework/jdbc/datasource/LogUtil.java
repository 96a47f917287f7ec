/*
 * Supplies the one package-wide Log that the proxy classes write to.
 */
package com.brasavo.framework.jdbc.datasource;

class LogUtil {
	private static Log log = Log.getLog("com.brasavo.framework.jdbc.datasource");
	public static Log getLog(){
		return log;
	}
}
