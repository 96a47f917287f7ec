/*
 * A MessageResult stored as an ordered map, so responseCode and responseMsg are ordinary entries
 * and other keys can be added alongside them. A code of "0" means success; success() and
 * createSuccessResponse set it with the message "SUCCESS".
 */
package com.brasavo.carpark.cloud;

import com.brasavo.framework.transfer.MessageResult;

import java.util.LinkedHashMap;

public class CloudResultResponse extends LinkedHashMap<String, Object> implements
		MessageResult {

	private static final long serialVersionUID = -8687583920896119065L;

	public CloudResultResponse() {
		super();
	}

	public CloudResultResponse(String responseCode, String responseMsg) {
		this();
		this.put("responseCode", responseCode);
		this.put("responseMsg", responseMsg);
	}

	public CloudResultResponse success() {
		setResponseCode("0");
		setResponseMsg("SUCCESS");
		return this;
	}

	public static CloudResultResponse createResponse(String responseCode,
			String responseMsg) {
		return new CloudResultResponse(responseCode, responseMsg);
	}

	public static CloudResultResponse createSuccessResponse() {
		return new CloudResultResponse("0", "SUCCESS");
	}

	@Override
	public String getResponseCode() {
		// The stored value is cast, so a non-String value put under responseCode through the map
		// methods makes this throw ClassCastException.
		return (String) get("responseCode");
	}

	@Override
	public void setResponseCode(String responseCode) {
		put("responseCode", responseCode);
	}

	@Override
	public String getResponseMsg() {
		return (String) get("responseMsg");
	}

	@Override
	public void setResponseMsg(String responseMsg) {
		put("responseMsg", responseMsg);
	}

	@Override
	public boolean isSuccess() {
		// Compares "0" with the stored code, so a null or any other value gives false.
		return "0".equals(getResponseCode());
	}

	@SuppressWarnings("unchecked")
	public <T> T getResponseValue(String key) {
		if (key == null) {
			return null;
		}
		Object t1 = get(key);
        if (t1 == null) {
        	return null;
        }
        // The cast is unchecked: a wrong T fails only where the caller uses the result.
        return (T)t1;
	}

}
