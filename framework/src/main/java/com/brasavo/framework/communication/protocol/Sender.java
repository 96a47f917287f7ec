/*
 * Common mutable part of requests and replies: headers set and read by name, a payload set whole
 * or as an array slice, and send attributes.
 */
package com.brasavo.framework.communication.protocol;

import java.util.Enumeration;

/**
 * 待发的请求或应答：头、数据和发送属性。
 */
public interface Sender {

	void setHeader(String name, String value);

	String getHeaderValue(String name);

	Enumeration<String> getHeaderNames();

	void setSendData(byte[] data);

	void setSendData(byte[] data, int offset, int length);

	/**
	 * 发送属性，例如 send.attempt.times、send.wait.ack.timeout、NO_CLOUD_PROXY。
	 */
	void setAttribute(String name, Object value);
}
