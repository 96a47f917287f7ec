/*
 * Business result held in two plain fields; success needs the code to equal the string "0", so a
 * null code counts as failure.
 */
package com.brasavo.framework.transfer;

/**
 * 以JavaBean表示的业务处理结果
 */
public class ResultResponse implements MessageResult {

	private String responseCode;

	private String responseMsg;

	@Override
	public String getResponseCode() {
		return responseCode;
	}

	@Override
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	public String getResponseMsg() {
		return responseMsg;
	}

	@Override
	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}

	@Override
	public boolean isSuccess() {
		return "0".equals(responseCode);
	}

}
