/*
 * A packet that sends itself: the caller fills in the HMP fields, then it hands itself to a
 * communication handle, whose handler chain encodes and writes it. Send results reach the caller's
 * SendCallback. A failed or timed-out send also removes any reply wait that the action layer
 * stored under ATTR_WAIT_KEY.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.TimeoutException;

/**
 * 经一个通讯句柄发出的 HMP 请求或应答；句柄的处理器链中须有 {@link HMPActionProtocolHandler}。
 */
public class HMPSender extends HMPAppPacket implements RequestSender, ResponseSender {

	/** 等待应答时，HMPActionProtocolHandler 放入超时池所用的键 */
	static final String ATTR_WAIT_KEY = "hmp.wait.key";

	private final CommunicationHandle handle;
	private ReceiveCallback receiveCallback;

	/**
	 * 请求
	 */
	public HMPSender(CommunicationHandle handle, SocketAddress remoteAddress) {
		this.handle = handle;
		this.remoteAddress = remoteAddress;
	}

	/**
	 * 对收到的包的应答：发回来源地址，沿用其动作名和加密方式。
	 */
	public HMPSender(CommunicationHandle handle, HMPAppPacket receiverPacket) {
		this.handle = handle;
		// The peer's id goes into remoteSendId, which encode writes as the answer id so the peer
		// can match the reply to its request.
		this.remoteAddress = receiverPacket.getRemoteAddress();
		this.actionName = receiverPacket.getActionName();
		this.remoteSendId = receiverPacket.getRemoteSendId();
		this.needEncrypt = receiverPacket.isNeedEncrypt();
	}

	ReceiveCallback getReceiveCallback() {
		return receiveCallback;
	}

	@Override
	public void doRequest(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		send(sendCallback, receiveCallback);
	}

	@Override
	public void doResponse(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		send(sendCallback, receiveCallback);
	}

	protected void send(final SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		// Fails before anything reaches the chain when there is no handle, it is not started, or
		// no target is known.
		if (handle == null || !handle.isStart()) {
			throw new IOException("Communication handle is not started!");
		}
		if (remoteAddress == null) {
			throw new IOException("Unknown remote address!");
		}
		// Stored before sending so it is already set when handlers read it through
		// getReceiveCallback.
		this.receiveCallback = receiveCallback;
		// Passes the target to the handler chain as the attribute send.target.address.
		setAttribute("send.target.address", remoteAddress);
		handle.send(this, new SendCallbackHandler() {

			@Override
			public void onSendCompleted(CommunicationHandle h) {
				if (sendCallback != null) {
					sendCallback.onCompleted();
				}
			}

			@Override
			public void onSendException(Throwable exception, CommunicationHandle h) {
				// The reply wait is cancelled before the caller is told, so no wait is left for a
				// message that was never sent.
				cancelWait(h);
				if (sendCallback != null) {
					sendCallback.onException(exception);
				}
			}

			@Override
			public void onSendTimeout(CommunicationHandle h) {
				// A timeout is reported as a send failure carrying a TimeoutException that names
				// the target address.
				onSendException(new TimeoutException("Send timeout! " + remoteAddress), h);
			}
		});
	}

	/**
	 * 发送失败时不再等待应答。
	 */
	private void cancelWait(CommunicationHandle h) {
		Object key = getAttribute(ATTR_WAIT_KEY);
		TimeoutObjectPool pool = h.getTimeoutObjectPool();
		// There is nothing to cancel when no wait key was set or the handle has no timeout pool.
		if (key != null && pool != null) {
			pool.removeObject(key);
		}
	}
}
