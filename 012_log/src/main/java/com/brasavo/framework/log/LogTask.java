/*
 * Defines a runnable log job whose log name LogThreadPool uses to choose an executor.
 */
package com.brasavo.framework.log;

public interface LogTask extends Runnable {
	String getLogName();
}
