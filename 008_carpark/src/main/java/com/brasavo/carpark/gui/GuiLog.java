/*
 * Holds the shared "carpark.gui" commons-logging Log, which setLog can replace at runtime.
 */
package com.brasavo.carpark.gui;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GuiLog {

	private static Log log = LogFactory.getLog("carpark.gui");

	public static Log getLog() {
		return log;
	}

	public static void setLog(Log newLog) {
		log = newLog;
	}

}
