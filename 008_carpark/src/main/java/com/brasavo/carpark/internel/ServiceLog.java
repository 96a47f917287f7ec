/*
 * Holds the shared service logger, named carpark.service by default; setLog replaces it for all
 * callers.
 */
package com.brasavo.carpark.internel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceLog {

	private static Log log = LogFactory.getLog("carpark.service");

	public static Log getLog(){
		return log;
	}
	
	public static void setLog(Log log){
		ServiceLog.log = log;
	}
	
}
