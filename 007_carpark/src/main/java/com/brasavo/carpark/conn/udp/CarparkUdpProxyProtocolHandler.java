/*
 * Adds or strips a routing header at the front of each UDP datagram so traffic can go straight to
 * a host or pass through a cloud relay. On read, the incoming message becomes a ByteBuffer, its
 * first byte is consumed, and the source type is recorded in the context. A relayed frame also
 * yields the original sender's address and a response token: that address replaces the receive
 * source, and the relay address plus token are stored under "USE_CLOUD_PROXY_ENTRY". On write,
 * that same attribute name, unless "NO_CLOUD_PROXY" or "CLOUD_ACTION_HANDLE" overrides it, decides
 * which header goes in front of a framed copy of each outgoing packet.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.ProtocolContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class CarparkUdpProxyProtocolHandler extends AbstractProtocolHandler {

	/**
	 * Returns true only when a known header byte was read; the context message is then the same
	 * buffer, positioned just after the header (and, for relayed frames, after the address and
	 * token).
	 */
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		ByteBuffer byteBuf = null;
		Object message = ctx.getMessage();
		// A null message leaves byteBuf null, which the check below rejects.
		if (message != null) {
			if (message instanceof ByteArrayPacket) {
				ByteArrayPacket packet = (ByteArrayPacket) message;
				if (packet instanceof ByteBufferPacket) {
					byteBuf = ((ByteBufferPacket) packet).getByteBuffer();
				} else {
					// The wrapped buffer starts at the packet's offset, so the header byte read
					// below is the first byte of the packet's own data.
					byteBuf = ByteBuffer.wrap(packet.getByteArray(),
							packet.getByteArrayOffset(),
							packet.getByteArrayLength());
				}
			} else if (message instanceof ByteBuffer) {
				byteBuf = (ByteBuffer) message;
			} else {
				ctx.getCommunicationHandle()
						.getLogger()
						.warning(
								new StringBuilder(" unknown receive message type!")
										.append(message.getClass()).toString());
				return false;
			}
		}
		if (byteBuf == null) {
			ctx.getCommunicationHandle().getLogger()
					.warning("receive bytebuffer is null!");
			return false;
		}
		// Relayed frames overwrite this attribute below, so later handlers see the original sender
		// rather than the relay.
		InetSocketAddress receiveAddress = (InetSocketAddress) ctx
				.getAttribute("receive.source.address");
		if (receiveAddress == null) {
			ctx.getCommunicationHandle().getLogger()
					.warning("receive source address is null!");
			return false;
		}
		if (!byteBuf.hasRemaining()) {
			return false;
		}
		// The buffer is set before any bytes are consumed, but it is the same object, so the reads
		// below also move the position the next handler sees.
		ctx.setMessage(byteBuf);
		int handeType = (byteBuf.get() & 0xFF);
		if (handeType == 0x00) {
			ctx.setAttribute("MSG_FROM_SOURCE_TYPE", 0);
			return true;
		} else if (handeType == 0x40) {
			ctx.setAttribute("MSG_FROM_SOURCE_TYPE", 1);
			return true;
		} else if (handeType == 0x80) {
			if (!byteBuf.hasRemaining()) {
				return false;
			}
			int FF = 0xFF;
			int srcPortLen = byteBuf.get() & FF;
			// The length covers the address bytes plus a two-byte port, e.g. 6 gives a 4-byte
			// address and 18 gives a 16-byte one.
			if (srcPortLen < 3) {// 最小2个字节的port，最小1个字节长度的地址
				return false;
			}
			if (byteBuf.remaining() < srcPortLen) {
				return false;
			}
			byte[] srcA = new byte[srcPortLen - 2];
			byteBuf.get(srcA);
			int srcAPort0 = byteBuf.get() & FF;
			int srcAPort1 = byteBuf.get() & FF;
			// The port is big-endian, e.g. bytes 0x1F, 0x90 give 8080.
			int srcAPort = (srcAPort0 << 8) | srcAPort1;
			if (!byteBuf.hasRemaining()) {
				return false;
			}
			int responseTokenLen = byteBuf.get() & FF;
			if (responseTokenLen < 1) {
				return false;
			}
			if (byteBuf.remaining() < responseTokenLen) {
				return false;
			}
			byte[] responseTokenBytes = new byte[responseTokenLen];
			byteBuf.get(responseTokenBytes);
			InetSocketAddress srcAddr;
			try {
				// getByAddress throws for any address length other than 4 or 16, which rejects the
				// frame.
				srcAddr = new InetSocketAddress(InetAddress.getByAddress(srcA),
						srcAPort);
			} catch (Exception ex) {
				return false;
			}
			// A relayed frame must carry payload after the token; a header with an empty body is
			// dropped.
			if (!byteBuf.hasRemaining()) {
				return false;
			}
			ctx.setAttribute("MSG_FROM_SOURCE_TYPE", 2);
			ctx.setAttribute("receive.source.address", srcAddr);// 直接替换接收的地址
			ctx.setAttribute("DISPATH_PROXY_ADDRESS", receiveAddress);
			ctx.setAttribute("USE_CLOUD_PROXY_ENTRY", new KeyValueEntry(
					receiveAddress, responseTokenBytes));
			return true;
		}
		// Any header byte other than 0x00, 0x40 or 0x80 is rejected.
		return false;
	}

	/**
	 * Expects a ByteBufferPacket array as the message and replaces it with an array of framed
	 * copies in the same order; a null or empty array returns false.
	 */
	protected boolean handleWrite(ProtocolContext context) throws Exception {
		ByteBufferPacket[] packets = (ByteBufferPacket[]) context.getMessage();
		if (packets == null || packets.length == 0) {
			return false;
		}
		Boolean isCloudAction = (Boolean) context
				.getAttribute("CLOUD_ACTION_HANDLE");
		boolean needCloudProxy = false;
		InetSocketAddress cloudAddress = null;
		byte proxyToken[] = null;
		// A cloud action takes precedence, so the proxy settings are only looked at when it is
		// absent or false.
		if (isCloudAction == null || (!isCloudAction)) {
			Boolean noCloudProxy = (Boolean) context
					.getAttribute("NO_CLOUD_PROXY");
			if (noCloudProxy != null && noCloudProxy) {
				needCloudProxy = false;
			} else {
				KeyValueEntry<?, ?> cloudProxyEntry = (KeyValueEntry) context
						.getAttribute("USE_CLOUD_PROXY_ENTRY");
				if (cloudProxyEntry != null && cloudProxyEntry.getKey() != null
						&& cloudProxyEntry.getValue() != null) {
					needCloudProxy = true;
					cloudAddress = (InetSocketAddress) cloudProxyEntry.getKey();
					proxyToken = (byte[]) cloudProxyEntry.getValue();
				}
			}
		}
		ByteBufferPacket[] coprys = new ByteBufferPacket[packets.length];
		for (int i = 0; i < packets.length; i++) {
			ByteBufferPacket oldPacket = packets[i];
			ByteBuffer source = oldPacket.getByteBuffer();
			int pos = source.position();
			int limit = source.limit();
			InetSocketAddress destAddr = (InetSocketAddress) oldPacket
					.getSocketAddress();

			ByteBuffer buf;
			if (isCloudAction != null && isCloudAction) {
				buf = ByteBuffer.allocate(source.remaining() + 1);
				buf.put((byte) 0x40);
			} else if (!needCloudProxy) {
				buf = ByteBuffer.allocate(source.remaining() + 1);
				buf.put((byte) 0x00);
			} else {
				// The layout is exactly what handleRead parses for 0x80: marker, address+port
				// length, address, big-endian port, token length, token. An IPv4 destination with
				// an 8-byte token gives 5+4+8 = 17 header bytes and a length byte of 6.
				byte destAddressBytes[] = destAddr.getAddress().getAddress();
				int destPort = destAddr.getPort();
				byte dvp[] = new byte[5 + destAddressBytes.length
						+ proxyToken.length];
				int srIndex = 0;
				dvp[srIndex++] = (byte) 0x80;
				dvp[srIndex++] = (byte) (destAddressBytes.length + 2);
				System.arraycopy(destAddressBytes, 0, dvp, srIndex,
						destAddressBytes.length);
				srIndex += destAddressBytes.length;
				dvp[srIndex++] = (byte) (destPort >> 8);
				dvp[srIndex++] = (byte) destPort;
				// The token length goes into one byte, and handleRead reads it back as unsigned.
				dvp[srIndex++] = (byte) proxyToken.length;
				System.arraycopy(proxyToken, 0, dvp, srIndex,
						proxyToken.length);
				buf = ByteBuffer.allocate(source.remaining() + dvp.length);
				buf.put(dvp);
				// The framed packet is addressed to the relay; the real destination travels inside
				// the header.
				destAddr = cloudAddress;
			}
			// put() advances the source position, so the saved position and limit are restored
			// below to leave the caller's buffer as it was.
			buf.put(source);
			buf.flip();
			source.position(pos);
			source.limit(limit);
			coprys[i] = new ByteBufferPacket(buf, destAddr);
		}
		context.setMessage(coprys);
		return true;
	}

}
