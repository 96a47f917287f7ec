/*
 * The attempt count is decremented before each write, so a task built with 3 attempts writes at
 * most three times: once from the first send and twice from timeouts. Each resend puts the task
 * back into the pool under the same key, and a failed resend removes it and reports the exception.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * 一个等待确认的发送：以确认键放入句柄的超时池，每次超时重发一次，次数用完回调超时。
 * 收到确认的处理器从池中取出本任务、把剩余次数置 0 并回调完成。
 */
public class DirectSendTask implements TimeoutObjectPool.TimeoutCallback {

	private final CommunicationHandle communicationHandle;
	private final ByteArrayPacket[] packets;
	private final SocketAddress target;
	private final SendCallbackHandler sendCallbackHandler;
	private final Object ackKey;
	private final long timeout;
	private final TimeUnit unit;
	/**
	 * Volatile because setSendTimes may be called from another thread than the one running
	 * onTimeout.
	 */
	private volatile int sendTimes;

	public DirectSendTask(CommunicationHandle handle, ByteArrayPacket[] packets, SocketAddress target,
			SendCallbackHandler callback, Object ackKey, int sendTimes, long timeout, TimeUnit unit) {
		this.communicationHandle = handle;
		this.packets = packets;
		this.target = target;
		this.sendCallbackHandler = callback;
		this.ackKey = ackKey;
		this.sendTimes = sendTimes;
		this.timeout = timeout;
		this.unit = unit;
	}

	/**
	 * 先放入超时池再写出，确认来得再快也能找到本任务。
	 */
	void send() throws IOException {
		sendTimes--;
		communicationHandle.getTimeoutObjectPool().addObject(ackKey, this, this, timeout, unit);
		for (ByteArrayPacket p : packets) {
			// A packet's own address takes precedence over the task's target.
			communicationHandle.write(p, p.getSocketAddress() != null ? p.getSocketAddress() : target);
		}
	}

	@Override
	public void onTimeout(Object key, Object value) throws Exception {
		// When no attempts are left, the wait ends with onSendTimeout and the task is not pooled
		// again.
		if (sendTimes > 0) {
			try {
				send();
			} catch (Exception ex) {
				// send pooled the task before the failed write, so it is removed here to keep a
				// further timeout from firing for it.
				communicationHandle.getTimeoutObjectPool().removeObject(ackKey);
				if (sendCallbackHandler != null) {
					sendCallbackHandler.onSendException(ex, communicationHandle);
				}
			}
		} else if (sendCallbackHandler != null) {
			sendCallbackHandler.onSendTimeout(communicationHandle);
		}
	}

	public CommunicationHandle getCommunicationHandle() {
		return communicationHandle;
	}

	public SendCallbackHandler getSendCallbackHandler() {
		return sendCallbackHandler;
	}

	public void setSendTimes(int sendTimes) {
		this.sendTimes = sendTimes;
	}
}
