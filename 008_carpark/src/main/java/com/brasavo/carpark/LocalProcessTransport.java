/*
 * Contract, extending the service action manager, for work over a process TCP connection. It
 * invokes remote services by service name and action with string parameters, and builds send and
 * receive callbacks bound to operation future handlers. The receive callback is tied to a request
 * id and a request timeout.
 */
package com.brasavo.carpark;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.TCPConnection;

import java.util.Map;

public interface LocalProcessTransport extends ServiceActionManager {

	public abstract void distory();

	public abstract OperationFuture<Integer> loadNativeDriveIfNeed(String paramString1, String paramString2);

	public abstract SendCallback createSendCallback(final OperationFutureHandler<?> paramHandler,
			final String paramString);

	public abstract ReceiveCallback createReceiveCallback(final OperationFutureHandler<Integer> paramHandler,
			final long requestTimeout, final String requestId);

	/**
	 * This overload resolves to an Integer, while the four-argument form below resolves to a map
	 * of strings.
	 */
	public abstract OperationFuture<Integer> doRemoteService(final String serviceName, final String action,
			final Map<String, String> paramMap, final long paramLong, final String paramString);

	public abstract OperationFuture<Map<String, String>> doRemoteService(final String paramString1,
			final String paramString2, final Map<String, String> paramMap, final long paramLong);
	
	public TCPConnection getProcessConnection();

}
