/*
 * One instance holds the reply prefix, the optional crypto, the action getter and a counter that
 * numbers every written packet. The handle's timeout pool is the meeting point of the two
 * directions: a write pools the receive callback under the prefix and the packet's id, and a read
 * removes it with the id that the reply carries. On write the message ends up as a single
 * ByteBufferPacket aimed at the packet's remote address. On read a class-wide daemon pool runs
 * callbacks and actions, and the read always returns false, ending the chain pass.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * HMP 动作层（处理器链的链头）。
 * <p>
 * 写：给 {@link HMPAppPacket} 编号，需要应答时以 waitKeyprex 和编号为键在句柄的超时池中等待，按需加密后
 * 编成 ByteBufferPacket[]。
 * <p>
 * 读：解出包；应答（所应答的编号不为 0）交给等待它的 {@link ReceiveCallback}，没有等待者则丢弃；
 * 请求交给按动作名找到的 {@link ServiceAction}。回调和服务都在工作线程中执行，不占用 IO 线程。
 */
public class HMPActionProtocolHandler extends AbstractProtocolHandler {

	/**
	 * One cached pool shared by every instance. Threads are created on demand and reused, and as
	 * daemons they do not keep the JVM alive.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "hmp-action");
		t.setDaemon(true);
		return t;
	});

	protected final HMPResponseSenderFactory responseSenderFactory;
	protected final ServiceActionGetter actionGetter;
	protected final HMPActionCrypto actionCrypto;
	protected final String waitKeyprex;
	/**
	 * Starts at a random value in [1, 2^30). nextSendId only hands out positive ids, which keeps 0
	 * free, since dispatch treats a received non-zero id as a reply.
	 */
	private final AtomicInteger sendIdCounter = new AtomicInteger(ThreadLocalRandom.current().nextInt(1, 1 << 30));

	public HMPActionProtocolHandler(HMPResponseSenderFactory responseSenderFactory, ServiceActionGetter actionGetter,
			HMPActionCrypto actionCrypto, String waitKeyprex) {
		this.responseSenderFactory = responseSenderFactory;
		this.actionGetter = actionGetter;
		this.actionCrypto = actionCrypto;
		this.waitKeyprex = waitKeyprex;
	}

	private int nextSendId() {
		int id = sendIdCounter.incrementAndGet();
		// Once the counter passes Integer.MAX_VALUE it turns negative. The CAS resets it to 1 and
		// the retry returns 2; if another thread moved the counter first, the CAS fails harmlessly
		// and the retry takes the next value.
		if (id <= 0) {
			sendIdCounter.compareAndSet(id, 1);
			return nextSendId();
		}
		return id;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		if (!(message instanceof HMPAppPacket)) {
			return true; // 不是本层的包（例如帧确认），交给下层
		}
		HMPAppPacket packet = (HMPAppPacket) message;
		// Numbered before waitResponse, whose pool key contains this id.
		packet.setSendId(nextSendId());
		if (packet instanceof HMPSender && ((HMPSender) packet).getReceiveCallback() != null) {
			// The callback is pooled before the bytes are built or sent, so a quick reply always
			// finds its waiter.
			waitResponse(ctx.getCommunicationHandle(), packet, ((HMPSender) packet).getReceiveCallback());
		}
		if (packet.isBroadcast()) {
			// Set on the context, so it hides a send.need.ack of TRUE on the packet, and
			// RootWriteProtocolHandler then writes once and reports completion at once.
			ctx.setAttribute("send.need.ack", Boolean.FALSE);
		}
		ctx.setMessage(new ByteBufferPacket[] {
				new ByteBufferPacket(encode(packet, ctx), packet.getRemoteAddress()) });
		return true;
	}

	private void waitResponse(CommunicationHandle handle, HMPAppPacket packet, ReceiveCallback callback) {
		// The key is prefix, colon and id: prefix "udp" and id 42 give "udp:42". dispatch rebuilds
		// the same string from the reply's id.
		String key = waitKeyprex + ":" + packet.getSendId();
		packet.setAttribute(HMPSender.ATTR_WAIT_KEY, key);
		// A non-positive wait from the callback becomes 5000 ms.
		long timeout = callback.getWaitTimeoutMills() > 0 ? callback.getWaitTimeoutMills() : 5000L;
		// The pool stores the callback itself as the value; on timeout the adapter casts it back
		// and calls onWaitTimeout.
		handle.getTimeoutObjectPool().addObject(key, callback, new TimeoutObjectPool.TimeoutCallback() {

			@Override
			public void onTimeout(Object k, Object value) throws Exception {
				((ReceiveCallback) value).onWaitTimeout();
			}
		}, timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * 编出整个包：报文体按需加密。
	 */
	public ByteBuffer encode(HMPAppPacket packet, ProtocolContext ctx) throws Exception {
		ByteBuffer body = packet.encodeBody();
		boolean encrypt = packet.isNeedEncrypt() && actionCrypto != null;
		if (encrypt) {
			body = actionCrypto.encrypt(body, actionNameOf(packet), ctx);
		}
		return packet.encode(body, encrypt);
	}

	/**
	 * 解出整个包：报文体按标志解密。
	 */
	public HMPAppPacket decode(ByteBuffer buf, ProtocolContext ctx) throws Exception {
		HMPAppPacket packet = new HMPAppPacket();
		// A true result from decodeHead marks an encrypted body, and the action name read from the
		// head is then passed to the crypto.
		if (packet.decodeHead(buf)) {
			if (actionCrypto == null) {
				// An encrypted packet with no crypto configured fails the read, and
				// CommunicationHandle.receive logs the exception.
				throw new IllegalStateException("Encrypted packet but no crypto!");
			}
			buf = actionCrypto.decrypt(buf, actionNameOf(packet), ctx);
		}
		packet.decodeBody(buf);
		return packet;
	}

	private static String actionNameOf(HMPAppPacket packet) {
		// A null action name becomes the empty string for the crypto.
		return packet.getActionName() == null ? "" : packet.getActionName();
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		ByteBuffer buf = toByteBuffer(ctx.getMessage());
		// A null, unsupported or empty message stops the read here.
		if (buf == null || !buf.hasRemaining()) {
			return false;
		}
		HMPAppPacket packet = decode(buf, ctx);
		// Carries the context attributes, including receive.source.address, onto the packet.
		ctx.copyAttributesTo(packet);
		packet.setRemoteAddress((SocketAddress) ctx.getAttribute("receive.source.address"));
		packet.setResponseSenderFactory(responseSenderFactory);
		ctx.setMessage(packet);
		dispatch(ctx.getCommunicationHandle(), packet);
		// false is returned even on success: the packet is fully handled here, so the chain pass
		// ends.
		return false;
	}

	/**
	 * 应答交给等待者，请求交给动作。
	 */
	protected void dispatch(final CommunicationHandle handle, final HMPAppPacket packet) {
		// A non-zero id marks a reply, which is never passed to a service action, even when no
		// waiter is found.
		if (packet.getSendId() != 0) {
			TimeoutObjectPool pool = handle.getTimeoutObjectPool();
			// Removing the entry claims the waiter so it will not also time out. If the timeout
			// already fired, the entry is gone, null comes back and the late reply is dropped.
			final Object callback = pool == null ? null : pool.removeObject(waitKeyprex + ":" + packet.getSendId());
			if (callback instanceof ReceiveCallback) {
				// Reply callbacks run off the IO thread; their exceptions are logged under the
				// handle's logger and never reach the chain.
				executor.execute(() -> {
					try {
						((ReceiveCallback) callback).doReceiver(packet, packet.getSendId());
					} catch (Throwable ex) {
						handle.getLogger().log(Level.WARNING, "handle response error! " + packet.getActionName(), ex);
					}
				});
			}
			return;
		}
		// Requests go to the action named in the packet. With no getter or no match they are
		// logged and dropped.
		final ServiceAction action = actionGetter == null ? null : actionGetter.getAction(packet.getActionName());
		if (action == null) {
			handle.getLogger().warning("No service action: " + packet.getActionName() + " from " + packet.getRemoteAddress());
			return;
		}
		executor.execute(() -> {
			try {
				action.service(packet);
			} catch (Throwable ex) {
				handle.getLogger().log(Level.WARNING, "service action error! " + packet.getActionName(), ex);
			}
		});
	}

	/**
	 * A ByteBufferPacket gives its own buffer, an array packet is wrapped over its slice, a
	 * ByteBuffer or byte[] is used as it is, and any other type gives null.
	 */
	static ByteBuffer toByteBuffer(Object message) {
		if (message instanceof ByteBufferPacket) {
			return ((ByteBufferPacket) message).getByteBuffer();
		} else if (message instanceof ByteArrayPacket) {
			ByteArrayPacket p = (ByteArrayPacket) message;
			// The wrap shares the array and sets position to offset and limit to offset plus
			// length: offset 4 and length 10 give position 4 and limit 14.
			return ByteBuffer.wrap(p.getByteArray(), p.getByteArrayOffset(), p.getByteArrayLength());
		} else if (message instanceof ByteBuffer) {
			return (ByteBuffer) message;
		} else if (message instanceof byte[]) {
			return ByteBuffer.wrap((byte[]) message);
		}
		return null;
	}
}
