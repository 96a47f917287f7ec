/*
 * Gives communication code the shared log from LogUtil.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.LogUtil;

import org.apache.commons.logging.Log;

/**
 * 通讯部分的日志。
 */
public class CommunicationLog {

	public static Log getLog() {
		return LogUtil.getLog();
	}
}
