/*
 * Gives all framework code one commons-logging Log named after the framework package.
 */
package com.brasavo.framework;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 框架的共用日志。
 */
public class LogUtil {

	private static Log log = LogFactory.getLog("com.brasavo.framework");

	public static Log getLog() {
		return log;
	}
}
