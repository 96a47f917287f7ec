/*
 * Read side of a received answer: its command, message id and data payload, in the same shape as a
 * request.
 */
package com.brasavo.framework.transfer;

/**
 * 收到的应答
 */
public interface DataResponse {

	String getCmd();

	String getMsgId();

	Object getData();

}
