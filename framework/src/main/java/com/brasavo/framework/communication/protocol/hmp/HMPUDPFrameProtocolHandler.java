/*
 * Adds a 7-byte frame header to outgoing UDP datagrams and strips it from incoming ones, handling
 * acknowledgements and duplicates on the way. On write, all datagrams of one message share a new
 * sequence number; when an ack is wanted, FrameKey(this, null, seq) is published as send.ack.key.
 * An incoming ack with that number removes the matching entry from the handle's timeout pool and
 * reports completion. On read, a frame asking for an ack is acked at once, then remembered by
 * source and number for 60 seconds, so a resent copy is acked again but not passed up.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.DirectSendTask;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.SimpleAttributeHolder;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UDP 帧层：每个数据报带帧头，需要确认的帧由对方回确认帧，发送方未收到确认时按
 * send.wait.ack.timeout / send.attempt.times 重发（见 RootWriteProtocolHandler）；重发造成的重复帧只向上交一次。
 *
 * <pre>
 * 帧头（大端序）：
 *   mark  2  构造时给定的协议标记，标记不同的数据报丢弃
 *   type  1  0 数据, 1 需确认的数据, 2 确认
 *   seq   4  帧序号，确认帧带回被确认帧的序号
 * </pre>
 * 广播或属性 send.need.ack 为 FALSE 的包不要求确认。
 */
public class HMPUDPFrameProtocolHandler extends AbstractProtocolHandler {

	private static final int HEAD_LENGTH = 7;
	private static final byte TYPE_DATA = 0;
	private static final byte TYPE_NEED_ACK = 1;
	private static final byte TYPE_ACK = 2;

	private final short mark;
	/**
	 * Shared by all sends through this handler; incrementAndGet wraps to negative after
	 * Integer.MAX_VALUE.
	 */
	private final AtomicInteger sequence = new AtomicInteger();

	public HMPUDPFrameProtocolHandler(int mark) {
		// Only the low 16 bits are kept, and handleRead compares the received mark against this
		// value.
		this.mark = (short) mark;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		if (message instanceof AckFrame) {
			AckFrame ack = (AckFrame) message;
			// An ack is written with type 2 and no payload; setting send.need.ack to FALSE means
			// no ack is awaited for it.
			ctx.setAttribute("send.need.ack", Boolean.FALSE);
			ctx.setMessage(new ByteBufferPacket[] { new ByteBufferPacket(frame(TYPE_ACK, ack.seq, null), ack.target) });
			return true;
		}
		if (!(message instanceof ByteArrayPacket[])) {
			// Anything other than an ack or a ByteArrayPacket array passes down unchanged.
			return true;
		}
		ByteArrayPacket[] packets = (ByteArrayPacket[]) message;
		// An ack is wanted unless the attribute is exactly Boolean.FALSE, so a missing attribute
		// means one ack is expected.
		boolean needAck = !Boolean.FALSE.equals(ctx.getAttribute("send.need.ack"));
		// One number covers every datagram of this message, so a single ack with that number
		// settles the whole send.
		int seq = sequence.incrementAndGet();
		ByteBufferPacket[] frames = new ByteBufferPacket[packets.length];
		for (int i = 0; i < packets.length; i++) {
			ByteBuffer payload = ByteBuffer.wrap(packets[i].getByteArray(), packets[i].getByteArrayOffset(),
					packets[i].getByteArrayLength());
			frames[i] = new ByteBufferPacket(frame(needAck ? TYPE_NEED_ACK : TYPE_DATA, seq, payload),
					packets[i].getSocketAddress());
		}
		if (needAck) {
			ctx.setAttribute("send.need.ack", Boolean.TRUE);
			// A wait key has a null address, which keeps it apart from received-frame keys, since
			// those carry the source.
			ctx.setAttribute("send.ack.key", new FrameKey(this, null, seq));
		}
		ctx.setMessage(frames);
		return true;
	}

	private ByteBuffer frame(byte type, int seq, ByteBuffer payload) {
		// For example, a 10-byte payload gives a 17-byte frame, while an ack is just the 7-byte
		// header.
		ByteBuffer buf = ByteBuffer.allocate(HEAD_LENGTH + (payload == null ? 0 : payload.remaining()));
		buf.putShort(mark).put(type).putInt(seq);
		if (payload != null) {
			buf.put(payload);
		}
		buf.flip();
		return buf;
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		ByteBuffer buf = HMPActionProtocolHandler.toByteBuffer(ctx.getMessage());
		// Drops anything that cannot be turned into a buffer, is shorter than the header, or
		// carries another mark; returning false stops it here.
		if (buf == null || buf.remaining() < HEAD_LENGTH || buf.getShort() != mark) {
			return false;
		}
		byte type = buf.get();
		int seq = buf.getInt();
		CommunicationHandle handle = ctx.getCommunicationHandle();
		TimeoutObjectPool pool = handle.getTimeoutObjectPool();
		SocketAddress source = (SocketAddress) ctx.getAttribute("receive.source.address");
		if (type == TYPE_ACK) {
			// An ack for a known number empties the task's send count and completes it; an ack for
			// an unknown or already settled number is ignored.
			DirectSendTask task = (DirectSendTask) pool.removeObject(new FrameKey(this, null, seq));
			if (task != null) {
				task.setSendTimes(0);
				if (task.getSendCallbackHandler() != null) {
					task.getSendCallbackHandler().onSendCompleted(task.getCommunicationHandle());
				}
			}
			return false;
		}
		if (type == TYPE_NEED_ACK) {
			AckFrame ack = new AckFrame(seq, source);
			// The ack takes the incoming context's attributes so it passes through the chain with
			// the same settings.
			ctx.copyAttributesTo(ack);
			// The ack goes out before the duplicate check, so a resent frame still stops the
			// sender's retries.
			handle.send(ack, null);
			FrameKey received = new FrameKey(this, source, seq);
			if (pool.getObject(received) != null) {
				return false; // 重发的帧
			}
			// A copy that arrives after 60 seconds would be passed up again.
			pool.addObject(received, Boolean.TRUE, null, 60, TimeUnit.SECONDS);
		}
		// The slice starts after the header, so upper layers see only the payload.
		ctx.setMessage(buf.slice());
		return true;
	}

	/**
	 * 确认帧，经整条处理器链写出（上层原样放过）。
	 */
	private static class AckFrame extends SimpleAttributeHolder implements AppProtocolPacket {
		final int seq;
		final SocketAddress target;

		AckFrame(int seq, SocketAddress target) {
			this.seq = seq;
			this.target = target;
		}
	}

	/**
	 * 超时池中的键：等待确认的帧（address 为 null）或已收到的帧。
	 */
	private static class FrameKey {
		final Object owner;
		final SocketAddress address;
		final int seq;

		FrameKey(Object owner, SocketAddress address, int seq) {
			this.owner = owner;
			this.address = address;
			this.seq = seq;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof FrameKey)) {
				return false;
			}
			FrameKey k = (FrameKey) o;
			// The owner is compared by identity, so keys from two handler instances never match.
			return owner == k.owner && seq == k.seq && Objects.equals(address, k.address);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(owner) * 31 + seq + Objects.hashCode(address);
		}
	}
}
