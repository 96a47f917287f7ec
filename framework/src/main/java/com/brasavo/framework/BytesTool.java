/*
 * Converts between ints, longs and byte arrays, and between bytes and two text forms: lowercase
 * hex and unpadded URL-safe Base64. Both int readers build their value through makeInt, big-endian
 * passing the bytes in array order and little-endian in reverse. The offset-taking methods do no
 * bounds checks of their own, so a short array or bad offset raises an index exception.
 */
package com.brasavo.framework;

import java.util.Base64;

/**
 * 字节工具：整数与字节数组的转换、十六进制串、字节数组的文本压缩形式。
 */
public class BytesTool {

	/**
	 * Indexed by a 4-bit value to give its lowercase hex digit.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * @return 小写的十六进制串，每个字节两个字符。
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		return byteArrayToHexString(bytes, 0, bytes.length);
	}

	public static String byteArrayToHexString(byte[] bytes, int offset, int length) {
		char[] cs = new char[length * 2];
		for (int i = 0; i < length; i++) {
			// Masking with 0xFF turns a negative byte into 0..255, so (byte)-1 becomes 255 and
			// prints as "ff" instead of being sign-extended.
			int b = bytes[offset + i] & 0xFF;
			cs[i * 2] = HEX[b >>> 4];
			cs[i * 2 + 1] = HEX[b & 0x0F];
		}
		return new String(cs);
	}

	/**
	 * 十六进制串（大小写均可）转字节数组。
	 */
	public static byte[] hexStringToByteArray(String hex) {
		// Since len rounds down, an odd-length string loses its last character: "abc" gives the
		// single byte 0xab.
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * 把字节数组转成可放入URL、文件名和JSON的紧凑文本（URL安全的Base64，无填充）。
	 */
	public static String compressBytes(byte[] bytes) {
		return compressBytes(bytes, 0, bytes.length);
	}

	public static String compressBytes(byte[] bytes, int offset, int length) {
		byte[] b = bytes;
		// Copies only when a sub-range is asked for; a whole array is encoded in place.
		if (offset != 0 || length != bytes.length) {
			b = new byte[length];
			System.arraycopy(bytes, offset, b, 0, length);
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/**
	 * {@link #compressBytes(byte[])} 的逆操作。
	 */
	public static byte[] unCompress(String str) {
		return Base64.getUrlDecoder().decode(str);
	}

	/**
	 * 由4个字节组成int，b3为最高位字节。
	 */
	public static int makeInt(byte b3, byte b2, byte b1, byte b0) {
		return ((b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
	}

	/**
	 * 大端序：高位字节在前。
	 */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int bytesToInt(byte[] bytes) {
		return bytesToInt(bytes, 0);
	}

	public static int bytesToInt(byte[] bytes, int offset) {
		return makeInt(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
	}

	/**
	 * 小端序：低位字节在前。
	 */
	public static byte[] intToBytesL(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static int bytesToIntL(byte[] bytes, int offset) {
		return makeInt(bytes[offset + 3], bytes[offset + 2], bytes[offset + 1], bytes[offset]);
	}

	/**
	 * 大端序的8字节。
	 */
	public static byte[] LongToBytes(long value) {
		byte[] bytes = new byte[8];
		// Fills from the last index back, shifting right after each byte, so index 0 ends with the
		// highest byte: 1 gives seven zero bytes then 1.
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	public static long BytesToLong(byte[] bytes) {
		return BytesToLong(bytes, 0);
	}

	public static long BytesToLong(byte[] bytes, int offset) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (bytes[offset + i] & 0xFF);
		}
		return v;
	}
}
