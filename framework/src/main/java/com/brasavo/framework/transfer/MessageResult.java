/*
 * Code and message of a business result, both readable and writable, with a success test.
 */
package com.brasavo.framework.transfer;

/**
 * 业务处理结果：响应码为"0"表示成功
 */
public interface MessageResult {

	String getResponseCode();

	void setResponseCode(String responseCode);

	String getResponseMsg();

	void setResponseMsg(String responseMsg);

	boolean isSuccess();

}
