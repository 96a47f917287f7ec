/*
 * Frames an HMP byte stream. parse reassembles incoming frames into a growing pending array that
 * persists across calls, and handleWrite adds the six-byte header to each outgoing packet. parse
 * is synchronized because pending and pendingSize carry over from one call to the next.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.ProtocolContext;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * TCP 流上的帧：'H' 'M'、4 字节大端长度、帧内容。一个实例对应一条连接：{@link #parse} 保存不完整的帧，
 * 下次收到数据时接着解析，因此一帧可分几次到达，一次到达的数据也可含几帧。
 * 在处理器链中，写时把 ByteArrayPacket[] 逐个加上帧头；读时原样向上传递（连接已按 {@link #parse} 分好帧）。
 */
public class TcpFrameProtocolHandler extends AbstractProtocolHandler {

	/**
	 * The header is two mark bytes followed by a four-byte length.
	 */
	private static final int HEAD_LENGTH = 6;
	private static final byte M1 = 'H';
	private static final byte M2 = 'M';
	/**
	 * Lengths above 16 MiB are treated as a bad header, so a corrupt length field cannot make
	 * take() grow pending beyond 16 MiB plus 6 bytes.
	 */
	private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

	/**
	 * The buffer starts at 256 bytes, grows as needed, and is never shrunk after a large frame.
	 */
	private byte[] pending = new byte[256];
	private int pendingSize;

	/**
	 * 从 in 中取出至多一帧。
	 */
	public synchronized ParseDataResult parse(IoBuffer in) {
		// With fewer than 6 bytes available, the bytes are kept and 0 is returned, so the header
		// is completed on a later call.
		if (!take(in, HEAD_LENGTH)) {
			return new ParseDataResult(0, null);
		}
		// The length is read big-endian: the bytes 00 00 01 00 give 256. A set top bit makes it
		// negative, which the check below rejects.
		int length = ((pending[2] & 0xFF) << 24) | ((pending[3] & 0xFF) << 16) | ((pending[4] & 0xFF) << 8)
				| (pending[5] & 0xFF);
		if (pending[0] != M1 || pending[1] != M2 || length < 0 || length > MAX_FRAME_LENGTH) {
			// A bad header drops the pending bytes and returns 2, and the caller closes the
			// connection.
			pendingSize = 0;
			return new ParseDataResult(2, null);
		}
		// The second take() resumes from pendingSize. Example: with length 10 and 10 bytes already
		// held, it needs 6 more to reach 16.
		if (!take(in, HEAD_LENGTH + length)) {
			return new ParseDataResult(0, null);
		}
		byte[] frame = new byte[length];
		System.arraycopy(pending, HEAD_LENGTH, frame, 0, length);
		// Resetting pendingSize starts the next frame from an empty buffer.
		pendingSize = 0;
		return new ParseDataResult(1, frame);
	}

	/**
	 * 把已收字节补足到 size 个。
	 *
	 * @return 是否已有 size 个字节
	 */
	private boolean take(IoBuffer in, int size) {
		if (pending.length < size) {
			// The buffer grows to the larger of size and double its current length. Example: at
			// 256, a size of 300 gives 512, while a size of 1006 gives 1006.
			byte[] b = new byte[Math.max(size, pending.length * 2)];
			System.arraycopy(pending, 0, b, 0, pendingSize);
			pending = b;
		}
		// No more than size minus pendingSize bytes are taken, so bytes of the next frame stay in
		// `in` for the next loop pass.
		int n = Math.min(size - pendingSize, in.remaining());
		if (n > 0) {
			in.get(pending, pendingSize, n);
			pendingSize += n;
		}
		return pendingSize >= size;
	}

	/**
	 * 给一段数据加上帧头。
	 */
	public ByteBuffer encode(byte[] data, int offset, int length) {
		// Example: 3 data bytes give a 9-byte buffer: 'H', 'M', 00 00 00 03, then the data. flip()
		// leaves it ready to be read.
		ByteBuffer buf = ByteBuffer.allocate(HEAD_LENGTH + length);
		buf.put(M1).put(M2).putInt(length).put(data, offset, length);
		buf.flip();
		return buf;
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		return true;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		// Any message other than a ByteArrayPacket[] passes through unchanged.
		if (!(message instanceof ByteArrayPacket[])) {
			return true;
		}
		ByteArrayPacket[] packets = (ByteArrayPacket[]) message;
		ByteBufferPacket[] frames = new ByteBufferPacket[packets.length];
		for (int i = 0; i < packets.length; i++) {
			frames[i] = new ByteBufferPacket(encode(packets[i].getByteArray(), packets[i].getByteArrayOffset(),
					packets[i].getByteArrayLength()), packets[i].getSocketAddress());
		}
		ctx.setMessage(frames);
		return true;
	}
}
