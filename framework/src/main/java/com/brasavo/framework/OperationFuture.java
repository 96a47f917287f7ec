/*
 * Extends Future with non-blocking access to the result or failure and with completion listeners;
 * OperationFutureHandler is the implementation that the operation's own side completes.
 */
package com.brasavo.framework;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 异步操作的结果。完成（成功、异常或取消）后通知已添加的监听器；完成后添加的监听器立即被通知。
 */
public interface OperationFuture<V> extends Future<V> {

	/**
	 * @return 结果，未完成或失败时为null
	 */
	V getResult();

	/**
	 * @return 失败的原因，未失败时为null
	 */
	Throwable getException();

	/**
	 * In the handler, listeners added this way are never told of a timeout.
	 */
	void addCompleteListener(CompleteListener<V> listener);

	/**
	 * 添加监听器：在timeout内完成时调用其 operationComplete，否则调用一次 waitCompleteTimeout，之后不再通知它。
	 */
	void addCompleteListener(CompleteListener<V> listener, long timeout, TimeUnit unit);

	/**
	 * 完成监听器。
	 */
	public static interface CompleteListener<V> {

		/**
		 * 操作完成（成功、异常或取消）时调用一次。
		 */
		void operationComplete(OperationFuture<V> future);

		/**
		 * 等待结果超时时调用。
		 */
		void waitCompleteTimeout();
	}
}
