/*
 * Business result kept as ordinary map entries, so it can carry extra keys beside the code and the
 * message. Insertion order keeps those two first when the result is built through the two-argument
 * constructor, and the same keys are what RemoteServiceRegister checks on plain maps.
 */
package com.brasavo.framework.transfer;

import java.util.LinkedHashMap;

/**
 * 以Map表示的业务处理结果，响应码和响应信息保存在"responseCode"和"responseMsg"中
 */
public class ResultResponseMap extends LinkedHashMap<String, Object> implements MessageResult {

	private static final long serialVersionUID = 4403581447474627301L;

	public ResultResponseMap() {
		super();
	}

	public ResultResponseMap(String responseCode, String responseMsg) {
		this();
		put("responseCode", responseCode);
		put("responseMsg", responseMsg);
	}

	public static ResultResponseMap createResponse(String responseCode, String responseMsg) {
		return new ResultResponseMap(responseCode, responseMsg);
	}

	@Override
	public String getResponseCode() {
		// A stored value is converted with toString, so an Integer 0 put directly reads as "0" and
		// counts as success.
		Object o = get("responseCode");
		return o == null ? null : o.toString();
	}

	@Override
	public void setResponseCode(String responseCode) {
		put("responseCode", responseCode);
	}

	@Override
	public String getResponseMsg() {
		Object o = get("responseMsg");
		return o == null ? null : o.toString();
	}

	@Override
	public void setResponseMsg(String responseMsg) {
		put("responseMsg", responseMsg);
	}

	@Override
	public boolean isSuccess() {
		return "0".equals(getResponseCode());
	}

}
