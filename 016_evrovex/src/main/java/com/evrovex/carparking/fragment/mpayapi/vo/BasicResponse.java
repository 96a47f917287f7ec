package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * MPay API reply: result code and message
 *
 */
public class BasicResponse extends BasicVo {
	/**
	 * result code (200 = success)
	 */
	protected String code;
	/**
	 * result message
	 */
	protected String message;

	public BasicResponse() {
		super();
	}

	public BasicResponse(String code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
