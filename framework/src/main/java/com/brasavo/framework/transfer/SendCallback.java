/*
 * Outcome of one send: either completion or the failure that stopped it.
 */
package com.brasavo.framework.transfer;

/**
 * 数据发送结果回调
 */
public interface SendCallback {

	void onSendComplete();

	void onSendException(Throwable ex);

}
