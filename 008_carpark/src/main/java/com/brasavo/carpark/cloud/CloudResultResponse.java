/*
 * Wraps a cloud reply as an insertion-ordered map in which the "responseCode" and "responseMsg"
 * entries carry the status, with code "0" and message "SUCCESS" meaning success. The constructors,
 * factories, getters and setters all read or write those two keys, and any other reply fields stay
 * in the map for getResponseValue.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.framework.transfer.MessageResult;

import java.util.LinkedHashMap;

/**
 * 
 * @ClassName: CloudResultResponse
 * @Description: 云端返回
 *
 */
public class CloudResultResponse extends LinkedHashMap<String, Object> implements MessageResult {
    private static final long serialVersionUID = -8687583920896119065L;

    public CloudResultResponse() {
        super();
    }

    public CloudResultResponse(String responseCode, String responseMsg) {
        this();
        this.put("responseCode", responseCode);
        this.put("responseMsg", responseMsg);
    }

    /**
     * Overwrites the code and message on this same instance rather than creating a new one, and
     * returns it so the call can end a chain.
     */
    public CloudResultResponse success() {
        this.setResponseCode("0");
        this.setResponseMsg("SUCCESS");
        return this;
    }

    public static CloudResultResponse createResponse(String responseCode, String responseMsg) {
        return new CloudResultResponse(responseCode, responseMsg);
    }

    public static CloudResultResponse createSuccessResponse() {
        return new CloudResultResponse("0", "SUCCESS");
    }

    public String getResponseCode() {
        return (String) get("responseCode");
    }

    public void setResponseCode(String responseCode) {
        put("responseCode", responseCode);
    }

    public String getResponseMsg() {
        return (String) get("responseMsg");
    }

    public void setResponseMsg(String responseMsg) {
        put("responseMsg", responseMsg);
    }

    @Override
    public boolean isSuccess() {
        // Compares the code as a string with "0", so a missing code or a code such as "00" counts
        // as failure.
        return "0".equals(getResponseCode());
    }

    public <T> T getResponseValue(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        Object value = get(fieldName);
        if (value == null) {
            return null;
        }
        // Unchecked cast: a wrong T is only reported, as a ClassCastException, where the caller
        // uses the returned value.
        T result = (T) value;
        return result;
    }
}
