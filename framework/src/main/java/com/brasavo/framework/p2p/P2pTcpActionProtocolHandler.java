/*
 * Decodes HMP frames read from a TCP connection and routes each one. A frame with a non-zero send
 * id is a response and goes to the callback waiting for that id; a frame with send id 0 is a
 * request and goes to the ServiceAction found by its action name. encode gives each outgoing
 * packet an id from a per-handler counter. When a callback is given, encode stores it in the
 * context's timeout pool under waitKey(id) before the packet bytes are produced. cancelWait
 * removes that entry when sending fails.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPAppXProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.p2p.action.SyncRunAction;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TCP连接上的HMP动作层：包格式同UDP的HMP包，以cryptoFactory加解密，由{@link com.brasavo.framework.communication.tcp.TcpFrameProtocolHandler}分帧。
 * 等待应答的回调放在{@link P2pContext#getTimeoutObjectPool()}中。
 * 应答交给等待它的回调，请求交给actionGetter中的ServiceAction：{@link SyncRunAction}在收到数据的线程中执行，其他的在工作线程中执行。
 */
public class P2pTcpActionProtocolHandler extends HMPAppXProtocolHandler {

	/**
	 * Shared by every handler instance. Daemon threads keep queued response and action tasks from
	 * holding the JVM open, and the cached pool grows with the number of concurrent tasks.
	 */
	static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "p2p-action");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Counter for outgoing send ids. Ids are masked to non-negative values and 0 is skipped,
	 * because handleRead treats send id 0 as an incoming request.
	 */
	private final AtomicInteger sendIdCounter = new AtomicInteger();

	public P2pTcpActionProtocolHandler(HMPResponseSenderFactory responseSenderFactory, ServiceActionGetter actionGetter,
			CryptoFactory cryptoFactory) {
		// The handler name is "P2P_TCP_" followed by the hex identity hash of a fresh object.
		super(responseSenderFactory, actionGetter, "P2P_TCP_" + Integer.toHexString(System.identityHashCode(new Object())),
				cryptoFactory);
	}

	/**
	 * 给包编号，有receiveCallback时等待应答，编出包
	 */
	public ByteBuffer encode(HMPAppPacket packet, ReceiveCallback receiveCallback) throws Exception {
		// The mask keeps the id non-negative after the counter passes Integer.MAX_VALUE. For
		// example, a counter value of Integer.MIN_VALUE masks to 0, and the next counter value is
		// then used instead.
		int id = sendIdCounter.incrementAndGet() & 0x7FFFFFFF;
		packet.setSendId(id == 0 ? sendIdCounter.incrementAndGet() : id);
		if (receiveCallback != null) {
			// A wait timeout of zero or less falls back to 5000 ms.
			long timeout = receiveCallback.getWaitTimeoutMills() > 0 ? receiveCallback.getWaitTimeoutMills() : 5000L;
			// The key uses the same send id that handleRead reads from the response, so the
			// response finds this callback. On timeout the stored callback's onWaitTimeout is
			// called.
			P2pContextUtil.getContext().getTimeoutObjectPool().addObject(waitKey(packet.getSendId()), receiveCallback,
					new TimeoutObjectPool.TimeoutCallback() {
						@Override
						public void onTimeout(Object key, Object value) throws Exception {
							((ReceiveCallback) value).onWaitTimeout();
						}
					}, timeout, TimeUnit.MILLISECONDS);
		}
		// Delegates to the inherited encoder with no protocol context.
		return encode(packet, (ProtocolContext) null);
	}

	/**
	 * 发送失败时不再等待应答
	 */
	public void cancelWait(HMPAppPacket packet) {
		// Uses the same key as encode, so the packet must still carry the send id that encode gave
		// it.
		P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey(packet.getSendId()));
	}

	private String waitKey(int sendId) {
		// The single key format used to register, cancel and match waits.
		return waitKeyprex + ":" + sendId;
	}

	/**
	 * 处理一帧数据
	 *
	 * @param session 收到数据的点对点会话，可为null；会话上的请求以它找到会话
	 */
	public void handleRead(byte[] data, SocketAddress remoteAddress, SocketAddress localAddress, P2pConnSession session)
			throws Exception {
		// The frame is decoded without a context. Reply routing comes from the addresses and the
		// response sender factory set on the packet below.
		final HMPAppPacket packet = decode(ByteBuffer.wrap(data), null);
		packet.setRemoteAddress(remoteAddress);
		packet.setLocalAddress(localAddress);
		packet.setResponseSenderFactory(responseSenderFactory);
		// With the session attached, P2pTransferTool.getP2pConnSession finds it directly instead
		// of looking it up by the session-id header.
		if (session != null) {
			packet.setAttribute(P2pTransferTool.SESSION_ATTRIBUTE, session);
		}
		// A non-zero send id marks a response. It never falls through to action dispatch, even
		// when no waiter matches.
		if (packet.getSendId() != 0) {
			// removeObject fetches the callback and unregisters it in one step.
			final Object callback = P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey(packet.getSendId()));
			if (callback instanceof ReceiveCallback) {
				// The callback runs on the worker pool so it does not block the reading thread.
				// Its exceptions are logged, not propagated.
				executor.execute(() -> {
					try {
						((ReceiveCallback) callback).doReceiver(packet, packet.getSendId());
					} catch (Throwable ex) {
						LogUtil.getLog().warn("p2p tcp response error! " + packet.getActionName(), ex);
					}
				});
			}
			return;
		}
		// With no getter, or no action for the name, action is null. runAction then logs a warning
		// and drops the request with no reply.
		ServiceAction action = actionGetter == null ? null : actionGetter.getAction(packet.getActionName());
		runAction(action, packet);
	}

	/**
	 * {@link SyncRunAction}在当前线程中执行，其他的在工作线程中执行
	 */
	static void runAction(final ServiceAction action, final HMPAppPacket packet) {
		if (action == null) {
			LogUtil.getLog().warn("No p2p service action: " + packet.getActionName() + " from " + packet.getRemoteAddress());
			return;
		}
		Runnable r = () -> {
			try {
				action.service(packet);
			} catch (Throwable ex) {
				LogUtil.getLog().warn("p2p service action error! " + packet.getActionName(), ex);
			}
		};
		// A SyncRunAction runs inline on the reading thread, so requests on one connection are
		// handled in arrival order and a slow one delays later frames. Other actions run
		// concurrently on the executor.
		if (action instanceof SyncRunAction) {
			r.run();
		} else {
			executor.execute(r);
		}
	}

}
