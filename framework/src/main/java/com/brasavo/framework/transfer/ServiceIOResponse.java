/*
 * Answers one request at most once: the first doResponse wins through an atomic flag, and later
 * calls return without sending. A plain payload is sent at once. An OperationFuture payload is
 * answered when the future completes or when its wait expires, with failures mapped to result
 * codes. Each answer goes out through the connection as a new message carrying the original msgId,
 * with no send callback.
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.connection.WaitResultTimeout;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通过{@link DefaultDataConnection}应答一个请求，应答带请求的msgId，只应答一次
 */
public class ServiceIOResponse implements IOResponse {

	private final DefaultDataConnection connection;

	private final String msgId;

	private final AtomicBoolean submit = new AtomicBoolean(false);

	public ServiceIOResponse(DefaultDataConnection connection, String msgId) {
		this.connection = connection;
		this.msgId = msgId;
	}

	/**
	 * @return 是否已经应答
	 */
	boolean isSubmit() {
		return submit.get();
	}

	@Override
	public void doResponse(final String cmd, Object data) throws IOException {
		if (!submit.compareAndSet(false, true)) {
			return;
		}
		if (data instanceof OperationFuture) {
			// A wait set on this thread before the call overrides the default of 15000 ms and is
			// cleared by this read; zero or a negative value falls back to 15000.
			long waitMills = WaitResultTimeout.getAndRemove(15000L);
			if (waitMills <= 0) {
				waitMills = 15000L;
			}
			((OperationFuture<?>) data).addCompleteListener(new OperationFuture.CompleteListener() {
				@Override
				public void operationComplete(OperationFuture future) {
					// Cancellation and the wait timeout both answer "501", an exception answers
					// "500", and a null result answers "502".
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

				// A failure while sending a deferred answer has no caller to return to, so it goes
				// to the connection's exceptionCaught.
				private void doResponseX(Object o) {
					try {
						doResponse0(cmd, o);
					} catch (Throwable ex) {
						connection.exceptionCaught(ex);
					}
				}
			}, waitMills, TimeUnit.MILLISECONDS);
		} else {
			doResponse0(cmd, data);
		}
	}

	private void doResponse0(String cmd, Object data) throws IOException {
		// The msgId is passed in, so createDataRequest does not generate a new id.
		connection.send(connection.createDataRequest(cmd, msgId, data), null);
	}

}
