/*
 * Opens a RemoteConnection to a given address, which may fail with IOException.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.net.SocketAddress;

public interface ConnectionFactory {

	RemoteConnection createConnection(SocketAddress address) throws IOException;
}
