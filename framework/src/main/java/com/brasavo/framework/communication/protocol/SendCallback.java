/*
 * Two-way outcome of a protocol-level send: success or failure.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 发送结果。
 */
public interface SendCallback {

	void onCompleted();

	void onException(Throwable exception);
}
