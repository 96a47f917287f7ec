/*
 * Adapter so listeners need only implement operationComplete.
 */
package com.brasavo.framework;

/**
 * 只关心完成的监听器，等待超时不做处理。
 */
public abstract class OperationCompleteListener<V> implements OperationFuture.CompleteListener<V> {

	@Override
	public void waitCompleteTimeout() {
	}
}
