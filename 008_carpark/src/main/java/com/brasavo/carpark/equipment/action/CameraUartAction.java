/*
 * Declares sends of RS485 data to a numbered port, with or without a response, where a
 * ReceiveDataHandler turns reply bytes into a typed result, plus a serial setup step driven by a
 * parameter map.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.framework.OperationFuture;

import java.util.Map;

public interface CameraUartAction {

	public OperationFuture<Integer> setSerialIfNeed(Map<String, Object> params);

	public <R> OperationFuture<R> sendHaveResponseRS485Data(int port, byte[] dataArr, ReceiveDataHandler<R> handler);

	public OperationFuture<Integer> sendNoResponseRS485Data(int port, byte[] dataArr);

	public OperationFuture<Integer> sendNoResponseRS485Data(int port, byte[] dataArr, long timeout);

}
