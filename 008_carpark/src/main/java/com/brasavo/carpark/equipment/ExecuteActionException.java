/*
 * Unchecked exception signalling that an equipment action failed. It offers the four standard
 * RuntimeException constructor forms (none, message, message plus cause, cause).
 */
package com.brasavo.carpark.equipment;

/**
 *通用的操作执行失败结果异常
 * 
 */
public class ExecuteActionException extends RuntimeException {

	/**
	 * Fixed serial version, so serialized instances stay compatible when the class is recompiled.
	 */
	private static final long serialVersionUID = -788013644287571274L;

	public ExecuteActionException() {
	}

	public ExecuteActionException(final String message) {
		super(message);
	}

	public ExecuteActionException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ExecuteActionException(final Throwable cause) {
		super(cause);
	}

}
