package com.evrovex.carparking.fragment.mpayapi;

/**
 * Error of an MPay API request, answered to the caller as a signed reply with its error code and
 * message.
 *
 */
public class ApiServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * 错误代码
	 */
	private final String errorCode;

	public ApiServiceException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
