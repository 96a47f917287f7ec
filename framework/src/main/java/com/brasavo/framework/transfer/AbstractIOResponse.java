/*
 * Sends a reply for a command, first waiting when the data is an OperationFuture. For a future,
 * the wait limit comes from WaitResultTimeout with 15000 ms as the default, and a completion
 * listener turns the outcome into the reply. Cancellation, an exception, a null result and a
 * timeout each become a ResultResponseMap with its own code; otherwise the result itself is sent.
 * Subclasses supply send and sendFailed.
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.connection.WaitResultTimeout;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 应答的共同部分：应答为{@link OperationFuture}时，等它完成（或等待超时，缺省15秒，可由{@link WaitResultTimeout}设定）后
 * 应答其结果或错误码，其它应答直接发出
 */
public abstract class AbstractIOResponse implements IOResponse {

	@Override
	public void doResponse(final String cmd, Object data) throws IOException {
		if (!(data instanceof OperationFuture)) {
			send(cmd, data);
			return;
		}
		long waitMills = WaitResultTimeout.getAndRemove(15000L);
		// A value of zero or below, e.g. -1, falls back to 15000 ms.
		if (waitMills <= 0) {
			waitMills = 15000L;
		}
		((OperationFuture<?>) data).addCompleteListener(new OperationFuture.CompleteListener() {
			@Override
			public void operationComplete(OperationFuture future) {
				// Cancellation is checked before the exception, so a cancelled future answers 501
				// even if it also carries an exception.
				if (future.isCancelled()) {
					doResponseX(new ResultResponseMap("501", "operation canceled"));
				} else if (future.getException() != null) {
					doResponseX(new ResultResponseMap("500", "Internal business processing exception"));
				} else if (future.getResult() == null) {
					doResponseX(new ResultResponseMap("502", "Asynchronous processing business return null"));
				} else {
					doResponseX(future.getResult());
				}
			}

			@Override
			public void waitCompleteTimeout() {
				doResponseX(new ResultResponseMap("501", "Asynchronous processing business timeout"));
			}

			// The listener runs after doResponse has returned, so a failure in send cannot reach
			// that caller and is handed to sendFailed instead.
			private void doResponseX(Object o) {
				try {
					send(cmd, o);
				} catch (Throwable ex) {
					sendFailed(cmd, ex);
				}
			}
		}, waitMills, TimeUnit.MILLISECONDS);
	}

	/**
	 * 发出应答
	 */
	protected abstract void send(String cmd, Object data) throws IOException;

	/**
	 * 等待完成后的应答发送失败
	 */
	protected abstract void sendFailed(String cmd, Throwable ex);

}
