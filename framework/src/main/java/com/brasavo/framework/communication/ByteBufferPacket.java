/*
 * Adapts a ByteBuffer to the ByteArrayPacket accessors so lower layers can read it as array,
 * offset and length without moving the buffer's position.
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * 以 ByteBuffer 表示的字节包；字节范围是缓冲区当前的 position 到 limit。
 */
public class ByteBufferPacket extends ByteArrayPacket {

	private final ByteBuffer byteBuffer;

	public ByteBufferPacket(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}

	public ByteBufferPacket(ByteBuffer byteBuffer, SocketAddress socketAddress) {
		this.byteBuffer = byteBuffer;
		setSocketAddress(socketAddress);
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	/**
	 * 堆缓冲区直接返回其数组；直接缓冲区返回剩余字节的副本。
	 */
	@Override
	public byte[] getByteArray() {
		if (byteBuffer.hasArray()) {
			return byteBuffer.array();
		}
		byte[] copy = new byte[byteBuffer.remaining()];
		byteBuffer.duplicate().get(copy);
		return copy;
	}

	@Override
	public int getByteArrayOffset() {
		// For a heap buffer the slice starts at arrayOffset plus position: backing offset 4 with
		// position 2 starts at 6. The copy made for a direct buffer starts at 0.
		return byteBuffer.hasArray() ? byteBuffer.arrayOffset() + byteBuffer.position() : 0;
	}

	@Override
	public int getByteArrayLength() {
		return byteBuffer.remaining();
	}
}
