/*
 * Decodes and encodes display-board frames, whose layout is given in the class comment below, on a
 * socket connection. handleRead checks the header, end marker, length and CRC of an incoming
 * frame. It then either settles a pending send when the frame is an ACK, or answers with an ACK
 * through sendACK, and hands an HPKDP706Packet onward. handleWrite builds the outgoing frame from
 * an HPKDP706Packet and the context attributes, choosing a sequence number and the ack flag bits.
 * ACK matching depends on ACKKey: handleWrite stores the key of a send that needs an ACK, and
 * handleRead rebuilds the same key from the reply to take the waiting DirectSendTask out of the
 * timeout pool. Devices that isLcd reports as LCD skip the whole ACK exchange in both directions.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CRC16;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.DirectSendTask;
import com.brasavo.framework.communication.ParkingSocketAddress;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.SendCallbackHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 显示屏协议处理器
 * 
 * 数据格式说明 ：
 * 
 *     字段  长度（字节）  说明
 *     BEH  1  数据包开始标志(0xAA)
 *     BES  1  数据包开始标志(0x55)
 *     SEQ  1  序列号(范围在0~255)
 *     BIT  1  帧的性质标志。
 *                    Bit7： B-1 表示需要应答的帧
 *                    Bit6： A-1 表示应答帧
 *                    Bit5~Bit0：0~63 表示服务ID
 *     CMD  1  0~255 表示该服务下的子命令
 *     DT1  1  数据长度高字节
 *     DT2  1  数据长度低字节
 *     DATA 变长  数据包实际内容(DT1和DT2合并为16位的长度域)
 *     CRC1 1  校验值（CRC）高字节，校验范围为BIT至DATA
 *     CRC2 1  校验值（CRC）低字节
 *     END  1  数据包结束标志（0xAF）
 */
public class HPKDP706ProtocolHandler extends AbstractProtocolHandler {

	// 协议头标识
	private final static byte BEH = (byte) 0xaa;

	// 协议头标识
	private final static byte BES = (byte) 0x55;

	// 协议尾标识
	private final static byte END = (byte) 0xaf;

	/**
	 * Shared send counter for getNextSendSequence, created lazily on first use and starting at -1.
	 */
	private AtomicInteger sequenceCouter;

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {

		SocketAddress sourceAddress = (SocketAddress) ctx
				.getAttribute("receive.source.address");

		if (sourceAddress == null) {
			throw new IOException("source address is NULL!");
		}else if(((Object) sourceAddress) instanceof ParkingSocketAddress){
			// Unwraps the address and stores it back, so the isLcd InetSocketAddress check and
			// later equipment address comparisons see the plain address.
			sourceAddress = ((ParkingSocketAddress) (Object) sourceAddress).getSocketAddress();
			ctx.setAttribute("receive.source.address", sourceAddress);
		}

		Logger logger = ctx.getCommunicationHandle().getLogger();

		ByteArrayPacket byteArray = (ByteArrayPacket) ctx.getMessage();

		if (byteArray == null) {
			return false;
		}

		// Ten bytes is the smallest frame, one with empty DATA. The backing array must also hold
		// offset plus length, or the reads below would run past its end.
		if (byteArray.getByteArray() == null
				|| byteArray.getByteArrayLength() < 10
				|| byteArray.getByteArray().length < (byteArray
						.getByteArrayLength() + byteArray.getByteArrayOffset())) {
			return false;
		}

		int offset = byteArray.getByteArrayOffset();
		byte[] frame = byteArray.getByteArray();
		int length = byteArray.getByteArrayLength();

		if (frame[offset] != BEH) {
			return false;
		}

		if (frame[offset + 1] != BES) {
			return false;
		}

		if (frame[offset + length - 1] != END) {
			return false;
		}

		// The CRC covers BIT, CMD, DT1, DT2 and DATA only, in that order. SEQ and the markers are
		// left out.
		CRC16 crc16 = new CRC16();

		// 开始解包 SEQ
		offset += 2;

		byte seq = frame[offset++];

		int rawType = (((int) frame[offset++]) & 0xff);
		crc16.update((byte) rawType);
		// Shifting left 24 then right 31 leaves bit 7, and left 25 then right 31 leaves bit 6. For
		// example rawType 0x85 gives needAck 1, ack 0 and, on the next line, service 5.
		int needAckFlag = ((rawType << 24) >>> 31);
		int ackFlag = ((rawType << 25) >>> 31);

		// Keeps only bits 5..0, the service ID in the range 0..63.
		byte serviceType = (byte) ((rawType << 26) >>> 26);

		byte cmdType = frame[offset++];
		crc16.update(cmdType);

		byte len1 = frame[offset++];
		crc16.update(len1);

		// DT1 is the high byte, so DT1 0x01 and DT2 0x02 give dataLen 258.
		int dataLen = ((len1 & 0xff) << 8);

		byte len2 = frame[offset++];

		crc16.update(len2);

		dataLen |= (len2 & 0xff);

		// The frame length must equal DATA plus 10 bytes of framing. For example a 4-byte payload
		// needs a 14-byte frame, and anything else is rejected.
		if (length != (dataLen + 10)) {
			if (logger != null) {
				logger.warning(sourceAddress + ", 错误的帧长度! 期待:"
						+ (dataLen + 10) + " 实际:" + length + " ,数据内容长度:"
						+ dataLen + ", 帧数据: "
						+ BytesTool.byteArrayToHexString(
								byteArray.getByteArray(),
								byteArray.getByteArrayOffset(),
								byteArray.getByteArrayLength()));
			}
			return false;
		}

		int dataOffset = offset;

		crc16.update(byteArray.getByteArray(), offset, dataLen);

		offset += dataLen;

		int crcValue = crc16.getCRCValue();

		// Splits the CRC into its high byte (bits 15..8) and low byte (bits 7..0). For example
		// 0x1234 gives 0x12 and 0x34, which are compared with CRC1 and CRC2.
		byte crc1 = (byte) ((crcValue << 16) >>> 24);
		byte crc2 = (byte) ((crcValue << 24) >>> 24);

		byte receivedCrc1 = frame[offset++];
		byte receivedCrc2 = frame[offset++];

		if (crc1 != receivedCrc1) {
			if (logger != null) {
				logger.warning(sourceAddress + ", CRC1校验失败! 期待:"
						+ (crc1 & 0xff) + ", 实际:" + (receivedCrc1 & 0xff)
						+ ", 帧数据: "
						+ BytesTool.byteArrayToHexString(
								byteArray.getByteArray(),
								byteArray.getByteArrayOffset(),
								byteArray.getByteArrayLength()));
			}
			return false;

		} else if (crc2 != receivedCrc2) {
			if (logger != null) {
				logger.warning(sourceAddress + ", CRC2校验失败! 期待:"
						+ (crc2 & 0xff) + ", 实际:" + (receivedCrc2 & 0xff)
						+ ", 帧数据: "
						+ BytesTool.byteArrayToHexString(
								byteArray.getByteArray(),
								byteArray.getByteArrayOffset(),
								byteArray.getByteArrayLength()));
			}
			return false;
		}

		// A frame with both B and A set is only logged, not rejected. Because A is 1, it then
		// takes the ACK path below for non-LCD sources.
		if (needAckFlag == 1 && ackFlag == 1) {
			if (logger != null) {

				logger.warning(new StringBuilder().append(sourceAddress)
						.append(", 帧类型错误!B/A 都唯1").append(", 帧数据: ")
						.append(BytesTool.byteArrayToHexString(
								byteArray.getByteArray(),
								byteArray.getByteArrayOffset(),
								byteArray.getByteArrayLength())).toString());
			}
		}
		if (!isLcd(sourceAddress)) {
			// An ACK frame removes the matching pending send from the timeout pool, resets its
			// send count and fires its completion callback. It then returns false, so the ACK
			// itself is never passed up as data.
			if (ackFlag == 1) {
				TimeoutObjectPool timeoutObjectPool = ctx
						.getCommunicationHandle().getTimeoutObjectPool();

				Object ackkey = this.getAckKey(sourceAddress, seq,
						serviceType, cmdType);

				DirectSendTask task = (DirectSendTask) timeoutObjectPool
						.removeObject(ackkey);

				if (task != null) {
					if (logger != null && logger.isLoggable(Level.FINEST)) {
						logger.finest(new StringBuilder("成功收到ACK包,序列:").append(
								seq).toString());
					}

					task.setSendTimes(0);

					if (task.getSendCallbackHandler() != null) {
						task.getSendCallbackHandler().onSendCompleted(
								task.getCommunicationHandle());
					}

				}
				return false;

			} else if (needAckFlag == 1) {
				// A frame that needs a reply is acknowledged first, and then still delivered as a
				// normal packet below.
				sendACK(ctx, sourceAddress, seq, serviceType, cmdType);
			}
		}

		// DATA stays in the received array at dataOffset with length dataLen. The service ID has
		// the flag bits removed.
		HPKDP706Packet appPacket = new HPKDP706Packet();
		appPacket.setCommandType(cmdType);
		appPacket.setServiceType(serviceType);
		appPacket.setData(frame);
		appPacket.setDataLength(dataLen);
		appPacket.setDataOffset(dataOffset);

		ctx.setMessage(appPacket);

		return true;
	}

	/**
	 * 发送ACK应答帧
	 * 
	 * @param ctx
	 * @param sourceAddress
	 * @param seq
	 * @param serviceType
	 * @param cmdType
	 * @throws Exception
	 */
	protected void sendACK(final ProtocolContext ctx,
			final SocketAddress sourceAddress, final byte seq,
			final byte serviceType, final byte cmdType) throws Exception {

		// The ACK has no payload and echoes the received service and command. Setting the sequence
		// explicitly makes handleWrite reuse the received SEQ instead of drawing a new one, so the
		// peer can match it. Because the packet is an AckPacket, handleWrite sets bit 6.
		AckPacket packet = new AckPacket();

		packet.setAttribute("send.need.ack",
				Boolean.FALSE);
		packet.setAttribute(
				"send.attempt.times", 1);

		packet.setAttribute(
				"send.direct.priority", 1);

		packet.setAttribute(
				"send.packet.sequence",
				((int) seq) & 0xff);

		packet.setData(new byte[0]);
		packet.setDataLength(0);
		packet.setDataOffset(0);
		packet.setServiceType(serviceType);
		packet.setCommandType(cmdType);

		packet.setAttribute(
				"send.target.address",
				sourceAddress);

		ctx.getCommunicationHandle().send(packet, new SendCallbackHandler() {

			@Override
			public void onSendTimeout(
					CommunicationHandle communicationHandle) {
				if (communicationHandle.getLogger() != null) {
					communicationHandle.getLogger().log(
							Level.WARNING,
							new StringBuilder("发送ACK超时失败! seq:").append(seq)
									.append(" destAddress:")
									.append(sourceAddress).toString());
				}

			}

			@Override
			public void onSendException(Throwable exception,
					CommunicationHandle communicationHandle) {
				if (communicationHandle.getLogger() != null) {
					communicationHandle.getLogger().log(
							Level.SEVERE,
							new StringBuilder("发送ACK失败! seq:").append(seq)
									.append(" destAddress:")
									.append(sourceAddress).toString(),
							exception);
				}
			}

			@Override
			public void onSendCompleted(CommunicationHandle handle) {

				if (handle.getLogger() != null
						&& handle.getLogger().isLoggable(Level.FINEST)) {
					handle.getLogger().log(
							Level.FINEST,
							new StringBuilder("发送ACK成功! seq:").append(seq)
									.append(" destAddress:")
									.append(sourceAddress).toString());
				}

			}
		});
	}

	/**
	 * Reports whether the address belongs to an LCD display. It searches equipment of type 10 for
	 * an H2NetDisplayAction with an equal address and returns that action's isLCD. A null address,
	 * a non-InetSocketAddress address or no match gives false.
	 */
	public boolean isLcd(SocketAddress socketAddress) {

		if (socketAddress == null) {
			return false;
		}

		if (socketAddress instanceof InetSocketAddress) {

			Collection<Equipment> eqls = ServiceUtil.getServiceContext()
					.getEquipmentManager()
					.getByEquipmentType(10);

			if (eqls != null && !eqls.isEmpty()) {
				for (Equipment eq : eqls) {
					Object obj = eq.getEquipmentAction();

					if (obj != null && obj instanceof H2NetDisplayAction) {
						H2NetDisplayAction action = (H2NetDisplayAction) obj;

						SocketAddress address = action.getInetSocketAddress();

						if (address != null && address.equals(socketAddress)) {
							return action.isLCD();
						}
					}
				}
			} else {
				return false;
			}

		} else {
			return false;
		}

		return false;

	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {

		SocketAddress socketAddress = (SocketAddress) ctx
				.getAttribute("send.target.address");

		if (socketAddress == null) {
			throw new IllegalArgumentException("Unknown SocketAddress!");
		}

		Object message = ctx.getMessage();

		if (message == null) {
			throw new IllegalArgumentException("send packet is null!");
		}
		if (!(message instanceof HPKDP706Packet)) {
			throw new IllegalArgumentException("Unknown send packet!");
		}

		HPKDP706Packet appPacket = (HPKDP706Packet) message;
		// The payload is limited to getSingleMaxDataLength bytes, so with 10 bytes of framing a
		// frame is at most 124 bytes.
		if (appPacket.getDataLength() > this.getSingleMaxDataLength()) {
			throw new IllegalArgumentException("send data too long!");
		}
		int serviceType = appPacket.getServiceType();

		serviceType = (serviceType & 0xff);

		// Only six bits carry the service ID, and bits 7 and 6 are kept for the flags OR-ed in
		// below.
		if (serviceType > 63) {
			throw new IllegalArgumentException("wrong ServiceType: "
					+ serviceType);
		}
		// 是否需要应答
		Boolean needACK = (Boolean) ctx
				.getAttribute("send.need.ack");

		if(needACK == null){
			needACK = Boolean.FALSE;
		}

		Integer sendSeq = (Integer) ctx
				.getAttribute("send.packet.sequence");
		int seq;
		// An explicit sequence, as sendACK sets, takes priority over the counter.
		if (sendSeq == null) {
			seq = this.getNextSendSequence(socketAddress);
		} else {
			seq = sendSeq.intValue();
		}
		int flags;

		// LCD targets never get the ack flag, and the context attribute is cleared so nothing
		// waits for an ACK.
		if (isLcd(socketAddress)) {
			flags = 0;
			needACK = Boolean.FALSE;
			ctx.setAttribute("send.need.ack",
					Boolean.FALSE);
		} else if (needACK) {
			// 128 sets bit 7 (needs ACK) and 64 sets bit 6 (is ACK). The key stored here uses the
			// plain service ID, matching the key handleRead rebuilds from the reply.
			flags = 128;

			Object ackkey = this.getAckKey(socketAddress, (byte) seq,
					appPacket.getServiceType(), appPacket.getCommandType());
			ctx.setAttribute("send.ack.key",
					ackkey);
		} else {
			boolean isAckFrame = (appPacket instanceof AckPacket);
			if (isAckFrame) {
				flags = 64;
			} else {
				flags = 0;
			}
		}

		CRC16 crc16 = new CRC16();

		ByteBuffer byteBuffer = ByteBuffer.allocate(appPacket.getDataLength()
				+ 10);

		byteBuffer.put(BEH);
		byteBuffer.put(BES);

		byteBuffer.put((byte) seq);

		serviceType |= flags;

		byteBuffer.put((byte) serviceType);

		crc16.update((byte) serviceType);

		byteBuffer.put(appPacket.getCommandType());

		crc16.update(appPacket.getCommandType());

		// Same high-byte and low-byte split as the CRC. For example a length of 114 gives 0x00 and
		// 0x72.
		int len1 = appPacket.getDataLength() << 16 >>> 24;
		int len2 = appPacket.getDataLength() << 24 >>> 24;

		byteBuffer.put((byte) len1);
		crc16.update((byte) len1);

		byteBuffer.put((byte) len2);
		crc16.update((byte) len2);

		if (appPacket.getDataLength() > 0) {
			byteBuffer.put(appPacket.getData(), appPacket.getDataOffset(),
					appPacket.getDataLength());
			crc16.update(appPacket.getData(), appPacket.getDataOffset(),
					appPacket.getDataLength());
		}

		int crcValue = crc16.getCRCValue();

		int crc1 = crcValue << 16 >>> 24;
		int crc2 = crcValue << 24 >>> 24;

		byteBuffer.put((byte) crc1);
		byteBuffer.put((byte) crc2);
		byteBuffer.put(END);

		// flip sets the limit to the bytes written so the packet sends exactly the frame.
		byteBuffer.flip();

		ByteBufferPacket sendPacket = new ByteBufferPacket(byteBuffer);
		sendPacket.setSocketAddress(socketAddress);

		ByteArrayPacket[] packets = { sendPacket };

		ctx.setMessage(packets);

		return true;
	}

	/**
	 * Largest DATA length accepted by handleWrite. Subclasses may override it.
	 */
	protected int getSingleMaxDataLength() {
		return 114;
	}

	/**
	 * The address is ignored here, so every target shares one counter. Subclasses can override
	 * this to keep per-address sequences.
	 */
	protected int getNextSendSequence(SocketAddress communicationAddress) {
		return this.getNextSendSequence();
	}

	/**
	 * Returns values 0..255 in turn: the first call gives 0, and after 255 the counter reaches
	 * 256. The loop then resets it to -1 under a lock and tries again, so the next value is 0.
	 * Threads that overshoot past 255 at the same time keep looping until they draw a value in
	 * range.
	 */
	private int getNextSendSequence() {
		if (sequenceCouter == null) {
			synchronized (this) {
				if (sequenceCouter == null) {
					sequenceCouter = new AtomicInteger(-1);
				}
			}
		}

		int sequence;
		int MaxSeq = 255;
		while ((sequence = sequenceCouter.incrementAndGet()) > MaxSeq) {
			synchronized (sequenceCouter) {
				int current = sequenceCouter.get();
				if (current > MaxSeq) {
					sequenceCouter.set(-1);
				}
			}
		}

		return sequence;
	}

	protected Object getAckKey(SocketAddress socketAddress, byte seq,
			byte serviceType, byte cmdType) {
		return new ACKKey(socketAddress, seq, serviceType, cmdType);
	}

	/**
	 * 
	 * ACK的应答帧,主要是做标识用
	 * 
	 * 
	 */
	protected static class AckPacket extends HPKDP706Packet {

	}

	/**
	 * Key for pending sends in the timeout pool. It is equal only when the address, sequence,
	 * service ID and command all match, and the address may be null.
	 */
	protected static class ACKKey {

		SocketAddress socketAddress;
		byte seq;
		byte serviceType;
		byte cmdType;

		ACKKey(SocketAddress socketAddress, byte seq, byte serviceType,
				byte cmdType) {
			this.socketAddress = socketAddress;
			this.seq = seq;
			this.serviceType = serviceType;
			this.cmdType = cmdType;
		}

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + cmdType;
			result = prime * result + seq;
			result = prime * result + serviceType;
			result = prime * result
					+ ((socketAddress == null) ? 0 : socketAddress.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ACKKey other = (ACKKey) obj;
			if (cmdType != other.cmdType)
				return false;
			if (seq != other.seq)
				return false;
			if (serviceType != other.serviceType)
				return false;
			if (socketAddress == null) {
				if (other.socketAddress != null)
					return false;
			} else if (!socketAddress.equals(other.socketAddress))
				return false;
			return true;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ACKKey [socketAddress=");
			builder.append(socketAddress);
			builder.append(", seq=");
			builder.append(seq);
			builder.append(", serviceType=");
			builder.append(serviceType);
			builder.append(", cmdType=");
			builder.append(cmdType);
			builder.append("]");
			return builder.toString();
		}

	}

}
