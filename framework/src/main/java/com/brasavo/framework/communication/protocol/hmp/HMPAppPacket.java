/*
 * Holds one HMP application message (action name, string headers, a data slice and both sides'
 * send ids) and turns it into bytes and back. To send, encodeBody produces the plain body, which
 * may then be encrypted and is passed to encode with a matching encrypted flag. To receive,
 * decodeHead must run first, because it leaves the buffer at the body. When it returns true, the
 * body must be decrypted before decodeBody reads it. The header map can be reached from several
 * threads and is locked whenever it is iterated.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.SimpleAttributeHolder;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HMP 应用层包：动作名、字符串头、二进制数据，以及双方的发送编号。
 *
 * <pre>
 * 线上格式（大端序）：
 *   flags         1  bit0 头和数据已加密, bit1 广播
 *   sendId        4  发送方给本包的编号
 *   answerSendId  4  本包所应答的对方包的编号，请求为 0
 *   actionLen     2  动作名 UTF-8 长度，后跟动作名
 *   body             头和数据（按 flags 加密）：
 *     headerCount 2  后跟每个头：nameLen 2 + 名字, valueLen 4 + 值（UTF-8）
 *     dataLen     4  后跟数据
 * </pre>
 *
 * 本方看一个包时，{@link #getSendId()} 总是本方的编号，{@link #getRemoteSendId()} 总是对方的编号。
 */
public class HMPAppPacket extends SimpleAttributeHolder implements AppProtocolPacket, Receiver {

	static final int FLAG_ENCRYPT = 0x01;
	static final int FLAG_BROADCAST = 0x02;

	protected String actionName;
	/**
	 * Synchronized so single puts and gets are atomic, and insertion-ordered, which fixes the
	 * order headers take on the wire.
	 */
	protected final Map<String, String> headers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	protected byte[] data;
	protected int dataOffset;
	protected int dataLength;
	protected int sendId;
	protected int remoteSendId;
	/**
	 * Starts as true; decodeHead overwrites it from the received flag, and a reply built from a
	 * received packet copies it.
	 */
	protected boolean needEncrypt = true;
	protected boolean broadcast;
	protected SocketAddress remoteAddress;
	protected SocketAddress localAddress;
	protected HMPResponseSenderFactory responseSenderFactory;

	public String getActionName() {
		return actionName;
	}

	public void setRequestActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setHeader(String name, String value) {
		// A null value removes the header, so the map never holds null and encodeBody can call
		// getBytes on every value.
		if (value == null) {
			headers.remove(name);
		} else {
			headers.put(name, value);
		}
	}

	@Override
	public String getHeaderValue(String name) {
		return headers.get(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		synchronized (headers) {
			// The names are copied under the map's lock, so later changes do not show in the
			// returned enumeration and walking it cannot hit a concurrent modification.
			return Collections.enumeration(new java.util.ArrayList<String>(headers.keySet()));
		}
	}

	public void setSendData(byte[] data) {
		// A null array gives offset 0 and length 0, which encodeBody writes as empty data.
		setSendData(data, 0, data == null ? 0 : data.length);
	}

	public void setSendData(byte[] data, int offset, int length) {
		this.data = data;
		this.dataOffset = offset;
		this.dataLength = length;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public int getDataOffset() {
		return dataOffset;
	}

	@Override
	public int getDataLength() {
		return dataLength;
	}

	public int getSendId() {
		return sendId;
	}

	public void setSendId(int sendId) {
		this.sendId = sendId;
	}

	@Override
	public int getRemoteSendId() {
		return remoteSendId;
	}

	public void setRemoteSendId(int remoteSendId) {
		this.remoteSendId = remoteSendId;
	}

	public boolean isNeedEncrypt() {
		return needEncrypt;
	}

	public void setNeedEncrypt(boolean needEncrypt) {
		this.needEncrypt = needEncrypt;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(SocketAddress localAddress) {
		this.localAddress = localAddress;
	}

	public void setResponseSenderFactory(HMPResponseSenderFactory responseSenderFactory) {
		this.responseSenderFactory = responseSenderFactory;
	}

	@Override
	public ResponseSender createResponse() {
		// Only packets given a factory can be answered; a packet built locally without one throws
		// here.
		if (responseSenderFactory == null) {
			throw new IllegalStateException("This packet can not be answered!");
		}
		return responseSenderFactory.createResponseSender(this);
	}

	/**
	 * 写出头和数据（加密前的报文体）。
	 */
	public ByteBuffer encodeBody() {
		byte[][] kv;
		// Keys and values are encoded to UTF-8 under the lock, so the count and sizes computed
		// below match the entries written.
		synchronized (headers) {
			kv = new byte[headers.size() * 2][];
			int i = 0;
			for (Map.Entry<String, String> e : headers.entrySet()) {
				kv[i++] = e.getKey().getBytes(StandardCharsets.UTF_8);
				kv[i++] = e.getValue().getBytes(StandardCharsets.UTF_8);
			}
		}
		// The size is exact: 2 for the header count, 4 plus the data for the data part, and per
		// header 2 + name bytes + 4 + value bytes. For example, header "a"="bc" with 3 data bytes
		// gives 2+4+3+2+1+4+2 = 18.
		int size = 2 + 4 + dataLength;
		for (int i = 0; i < kv.length; i += 2) {
			size += 2 + kv[i].length + 4 + kv[i + 1].length;
		}
		ByteBuffer buf = ByteBuffer.allocate(size);
		// The header count and name lengths go out as 16-bit values; value and data lengths go out
		// as 32-bit values.
		buf.putShort((short) (kv.length / 2));
		for (int i = 0; i < kv.length; i += 2) {
			buf.putShort((short) kv[i].length).put(kv[i]);
			buf.putInt(kv[i + 1].length).put(kv[i + 1]);
		}
		buf.putInt(dataLength);
		if (dataLength > 0) {
			buf.put(data, dataOffset, dataLength);
		}
		buf.flip();
		return buf;
	}

	/**
	 * 读入 {@link #encodeBody()} 写出的报文体。
	 */
	public void decodeBody(ByteBuffer buf) {
		// The count and name lengths are read unsigned, so values up to 65535 come back as they
		// were written.
		int count = buf.getShort() & 0xFFFF;
		for (int i = 0; i < count; i++) {
			String name = readString(buf, buf.getShort() & 0xFFFF);
			String value = readString(buf, buf.getInt());
			// Headers go into the existing map, so names already present are overwritten and other
			// names are kept.
			headers.put(name, value);
		}
		int len = buf.getInt();
		byte[] d = new byte[len];
		buf.get(d);
		// Data always lands in a fresh array at offset 0, even when its length is 0.
		setSendData(d);
	}

	/**
	 * 写出整个包（body 为已按需加密的报文体）。
	 */
	ByteBuffer encode(ByteBuffer body, boolean encrypted) {
		// A null action name is written with length 0, and decodeHead turns length 0 back into
		// null.
		byte[] action = actionName == null ? new byte[0] : actionName.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(1 + 4 + 4 + 2 + action.length + body.remaining());
		// Bit 0 says the body given here is encrypted; bit 1 marks broadcast.
		buf.put((byte) ((encrypted ? FLAG_ENCRYPT : 0) | (broadcast ? FLAG_BROADCAST : 0)));
		buf.putInt(sendId);
		buf.putInt(remoteSendId);
		buf.putShort((short) action.length).put(action);
		buf.put(body);
		buf.flip();
		return buf;
	}

	/**
	 * 读入包头；返回时 buf 停在报文体开头。
	 *
	 * @return 报文体是否已加密
	 */
	boolean decodeHead(ByteBuffer buf) {
		int flags = buf.get() & 0xFF;
		// The ids are read crosswise: the peer's sendId becomes this side's remoteSendId, and its
		// answer id becomes sendId. For example, a request written with sendId 7 and answer id 0
		// decodes to remoteSendId 7 and sendId 0, and a reply built from it writes 7 in the answer
		// slot.
		remoteSendId = buf.getInt();
		sendId = buf.getInt();
		int len = buf.getShort() & 0xFFFF;
		actionName = len == 0 ? null : readString(buf, len);
		broadcast = (flags & FLAG_BROADCAST) != 0;
		// Records whether the body arrived encrypted, so a reply made from this packet uses the
		// same setting.
		needEncrypt = (flags & FLAG_ENCRYPT) != 0;
		return needEncrypt;
	}

	private static String readString(ByteBuffer buf, int len) {
		// Reads exactly len bytes; if fewer remain, ByteBuffer throws BufferUnderflowException.
		byte[] b = new byte[len];
		buf.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
