package com.brasavo.framework;

import com.brasavo.framework.transfer.TransferCrypto;

/**
 * 可加解密字节和文本的加密器。文本按UTF-8加密，密文文本为 {@link BytesTool#compressBytes(byte[])} 的形式。
 */
public interface CommonCrypto extends Crypto, TransferCrypto {

	/**
	 * 解密一段字节。
	 */
	byte[] decryptToBytes(byte[] data, int offset, int length);
}
