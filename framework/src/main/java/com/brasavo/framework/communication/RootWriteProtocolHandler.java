/*
 * Accepts one ByteArrayPacket or an array of them and rejects anything else. Attempts default to
 * the handle's resend count plus one, and the ack wait defaults to its ack timeout.
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * 链尾的处理器：把 ByteArrayPacket[] 经通讯句柄写出。上下文属性 send.need.ack 为 TRUE 且有
 * send.ack.key 时，发送交给 {@link DirectSendTask}，在确认超时后重发，直到收到确认或用完
 * send.attempt.times 次；否则写出即回调完成。读时原样向上传递。
 */
public class RootWriteProtocolHandler extends AbstractProtocolHandler {

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		return true;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		if (message instanceof ByteArrayPacket) {
			// A single packet is boxed into a one-element array so both paths share one loop.
			message = new ByteArrayPacket[] { (ByteArrayPacket) message };
		}
		if (!(message instanceof ByteArrayPacket[])) {
			throw new IllegalArgumentException("Unknown send message: " + message);
		}
		ByteArrayPacket[] packets = (ByteArrayPacket[]) message;
		SocketAddress target = (SocketAddress) ctx.getAttribute("send.target.address");
		CommunicationHandle handle = ctx.getCommunicationHandle();

		Object ackKey = ctx.getAttribute("send.ack.key");
		if (Boolean.TRUE.equals(ctx.getAttribute("send.need.ack")) && ackKey != null) {
			Number attempts = (Number) ctx.getAttribute("send.attempt.times");
			// An explicit attempt count wins; otherwise resend.times 2 gives 3 attempts. Values
			// below 1 are raised to 1, so the packet goes out at least once.
			int times = attempts != null ? attempts.intValue() : handle.getReSendTimes() + 1;
			Number timeout = (Number) ctx.getAttribute("send.wait.ack.timeout");
			long timeoutMills = timeout != null ? timeout.longValue() : handle.getACKTimeoutMills();
			DirectSendTask task = new DirectSendTask(handle, packets, target, ctx.getSendCallbackHandler(),
					ackKey, Math.max(times, 1), timeoutMills > 0 ? timeoutMills : 1000L, TimeUnit.MILLISECONDS);
			// Completion is not reported here; it waits for the ack handler or for the final
			// timeout.
			ctx.setWritten(true);
			task.send();
			return true;
		}
		for (ByteArrayPacket p : packets) {
			handle.write(p, p.getSocketAddress() != null ? p.getSocketAddress() : target);
		}
		ctx.setWritten(true);
		// Without an ack, completion is reported as soon as every packet has been handed to the
		// handle.
		if (ctx.getSendCallbackHandler() != null) {
			ctx.getSendCallbackHandler().onSendCompleted(handle);
		}
		return true;
	}
}
