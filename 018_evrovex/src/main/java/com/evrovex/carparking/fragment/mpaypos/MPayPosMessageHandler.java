/*
 * Callback for each complete text message, together with its MINA session.
 */
package com.evrovex.carparking.fragment.mpaypos;

import org.apache.mina.core.session.IoSession;

public interface MPayPosMessageHandler {
	void handleResponseMsg(IoSession ioSession, String message) throws Throwable;
}
