/*
 * Checked exception carrying only a message, with no cause.
 */
package com.brasavo.framework.communication;

/**
 * 操作被取消。
 */
public class CancelException extends Exception {

	private static final long serialVersionUID = 1L;

	public CancelException(String message) {
		super(message);
	}
}
