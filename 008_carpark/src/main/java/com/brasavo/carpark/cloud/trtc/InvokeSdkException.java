package com.brasavo.carpark.cloud.trtc;

/**
 * 调用音视频SDK失败: a call to the TRTC SDK process failed, timed out or gave no return value.
 */
public class InvokeSdkException extends RuntimeException {

	private static final long serialVersionUID = -2905380329731870126L;

	/**
	 * 错误码, null when the failure has none
	 */
	private final String code;

	public InvokeSdkException(String message) {
		super(message);
		this.code = null;
	}

	public InvokeSdkException(String message, Throwable cause) {
		super(message, cause);
		this.code = null;
	}

	public InvokeSdkException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
