/*
 * Outbound link that produces new request objects; creating one may fail with IOException.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;

/**
 * 到一个远端的连接。
 */
public interface RemoteConnection {

	RequestSender createRequest() throws IOException;
}
