/*
 * Outcome callbacks for CommunicationHandle.send, called by the handle, RootWriteProtocolHandler
 * and DirectSendTask.
 */
package com.brasavo.framework.communication;

/**
 * {@link CommunicationHandle#send} 的结果回调。
 */
public interface SendCallbackHandler {

	/** 已发出；需要确认的包在收到确认时回调 */
	void onSendCompleted(CommunicationHandle handle);

	void onSendException(Throwable exception, CommunicationHandle handle);

	/** 需要确认的包在全部尝试后仍未收到确认 */
	void onSendTimeout(CommunicationHandle handle);
}
