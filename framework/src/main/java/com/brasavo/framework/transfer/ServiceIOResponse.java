/*
 * Replies to one request over a DefaultDataConnection, tagging the reply with the request's msgId.
 * An AtomicBoolean lets only the first doResponse call through, even when calls race. Failures of
 * a delayed send go to the connection's exceptionCaught.
 */
package com.brasavo.framework.transfer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通过{@link DefaultDataConnection}应答一个请求，应答带请求的msgId，只应答一次
 */
public class ServiceIOResponse extends AbstractIOResponse {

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
	public void doResponse(String cmd, Object data) throws IOException {
		// submit is set before sending, so a reply whose send later fails still counts as
		// submitted, and any further call is dropped.
		if (submit.compareAndSet(false, true)) {
			super.doResponse(cmd, data);
		}
	}

	@Override
	protected void send(String cmd, Object data) throws IOException {
		connection.send(connection.createDataRequest(cmd, msgId, data), null);
	}

	@Override
	protected void sendFailed(String cmd, Throwable ex) {
		connection.exceptionCaught(ex);
	}

}
