/*
 * doResponse takes the same pair of callbacks as RequestSender.doRequest.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;

/**
 * 对收到的包的应答；应答也可以再等待对方的应答。
 */
public interface ResponseSender extends Sender {

	void doResponse(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException;
}
