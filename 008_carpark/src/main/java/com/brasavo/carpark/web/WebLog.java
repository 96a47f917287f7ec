/*
 * Holds one shared commons-logging log named carpark.web, which callers fetch statically and may
 * replace with setLog.
 */
package com.brasavo.carpark.web;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * web相关日志对象
 */
public class WebLog {

	private static Log log=LogFactory.getLog("carpark.web");
	
	public static Log getLog(){		
		return log;
	}
	
	public static void setLog(Log newLog){
		log=newLog;
	}
}
