/*
 * Thin wrapper that forwards each call to a java.util.logging Logger of the given name. getLog
 * builds a new wrapper on each call, but Logger.getLogger hands back the same logger for the same
 * name, so wrappers of one name share its level and handlers.
 */
package com.brasavo.framework.jdbc.datasource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the data source classes, written to java.util.logging (where the log bundle sends
 * its output): debug is FINE, info INFO, warn WARNING, error SEVERE.
 */
public class Log {
	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log getLog(String name) {
		return new Log(Logger.getLogger(name));
	}

	public static Log getLog(Class<?> cl) {
		// Uses the class's full name as the logger name, so that logger's settings follow the
		// package hierarchy.
		return getLog(cl.getName());
	}

	/**
	 * Lets a caller skip building a debug message when FINE records would be dropped anyway.
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled() {
		return logger.isLoggable(Level.WARNING);
	}

	public void debug(String msg) {
		logger.log(Level.FINE, msg);
	}

	public void debug(String msg, Throwable ex) {
		logger.log(Level.FINE, msg, ex);
	}

	public void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	public void info(String msg, Throwable ex) {
		logger.log(Level.INFO, msg, ex);
	}

	public void warn(String msg) {
		logger.log(Level.WARNING, msg);
	}

	public void warn(String msg, Throwable ex) {
		logger.log(Level.WARNING, msg, ex);
	}

	public void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}

	public void error(String msg, Throwable ex) {
		logger.log(Level.SEVERE, msg, ex);
	}
}
