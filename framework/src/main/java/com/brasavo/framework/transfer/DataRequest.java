/*
 * Read side of an outgoing message: its command, message id and data payload.
 */
package com.brasavo.framework.transfer;

/**
 * 发出的请求
 */
public interface DataRequest {

	String getCmd();

	String getMsgId();

	Object getData();

}
