/*
 * Plain holder for a slice of a byte array plus an optional socket address. The array is kept by
 * reference, not copied, so later changes to it show through.
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;

/**
 * 一段字节（数组、偏移、长度）及其目的或来源地址；处理器链最底层读写的就是它。
 */
public class ByteArrayPacket {

	private byte[] byteArray;
	private int byteArrayOffset;
	private int byteArrayLength;
	private SocketAddress socketAddress;

	/**
	 * Lets subclasses such as ByteBufferPacket supply the bytes another way; the fields stay null
	 * and zero here.
	 */
	protected ByteArrayPacket() {
	}

	public ByteArrayPacket(byte[] byteArray, int offset, int length) {
		this.byteArray = byteArray;
		this.byteArrayOffset = offset;
		this.byteArrayLength = length;
	}

	public ByteArrayPacket(byte[] byteArray, int offset, int length, SocketAddress socketAddress) {
		this(byteArray, offset, length);
		this.socketAddress = socketAddress;
	}

	public byte[] getByteArray() {
		return byteArray;
	}

	public int getByteArrayOffset() {
		return byteArrayOffset;
	}

	public int getByteArrayLength() {
		return byteArrayLength;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	public void setSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}
}
