/*
 * Extends ServiceActionManager with control of a local process reached through a TCPConnection. It
 * can tear the process down, restart it and load a native driver by number and path. It also
 * creates send and receive callbacks that are tied to an OperationFutureHandler and a trace
 * number. Remote service calls come in two overloads, and both take a per-buffer timeout.
 */
package com.brasavo.carpark;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.TCPConnection;

import java.util.Map;

/**
 * 通过TCP连接与本机进程进行服务调用的传输接口。
 */
public interface LocalProcessTransport extends ServiceActionManager
{

	TCPConnection getProcessConnection();

	void distory();

	void tryRestart();

	OperationFuture<Integer> loadNativeDriveIfNeed(String driveNo, String drivePath);

	SendCallback createSendCallback(final OperationFutureHandler<?> future, final String traceNo);

	ReceiveCallback createReceiveCallback(final OperationFutureHandler<Integer> future, final long currentTime, final String traceNo);

	/**
	 * The traced form yields an Integer result, while the form without a trace number yields a map
	 * of string results.
	 */
	OperationFuture<Integer> doRemoteService(String hostNo, String serviceActionName, Map<String, String> params, long timeoutForABuffer, String traceNo) ;
	
	OperationFuture<Map<String ,String>> doRemoteService(String hostNo, String serviceActionName, Map<String, String> params, long timeoutForABuffer) ;

}
