/*
 * Joins Crypto and TransferCrypto and adds range decryption, plus a ByteBuffer encrypt built on
 * encrypt(byte[]), so implementers need only the byte methods for that path.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;

import com.brasavo.framework.transfer.TransferCrypto;

/**
 * 可加解密字节和文本的加密器。文本按UTF-8加密，密文文本为 {@link BytesTool#compressBytes(byte[])} 的形式。
 */
public interface CommonCrypto extends Crypto, TransferCrypto {

	/**
	 * 解密一段字节。
	 */
	byte[] decryptToBytes(byte[] data, int offset, int length);

	/**
	 * 加密缓冲区中剩余的字节，返回密文缓冲区；原缓冲区的位置移到末尾。
	 */
	default ByteBuffer encrypt(ByteBuffer data) {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return ByteBuffer.wrap(encrypt(bytes));
	}
}
