/*
 * Adapts one RSA key to CommonCrypto. Byte operations go to RsaUtil, which does the block
 * splitting. The String forms encode text as UTF-8 before encrypting and pass the ciphertext
 * through BytesTool to get text, and decrypting reverses both steps.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;

/**
 * 用一个RSA密钥（公钥或私钥）加解密，数据按块处理，长度不限。
 */
public class RsaCrypto implements CommonCrypto {

	private final Key rsaKey;

	public RsaCrypto(Key rsaKey) {
		this.rsaKey = rsaKey;
	}

	public Key getRsaKey() {
		return rsaKey;
	}

	@Override
	public byte[] encrypt(byte[] data) {
		return RsaUtil.encrypt(data, rsaKey);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return decryptToBytes(data, 0, data.length);
	}

	@Override
	public byte[] decryptToBytes(byte[] data, int offset, int length) {
		ByteBuffer buf = RsaUtil.decrypt(data, offset, length, rsaKey);
		// The buffer from RsaUtil wraps the whole output array starting at position 0, so
		// remaining() is the full plaintext length.
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return bytes;
	}

	@Override
	public String encrypt(String originalText) {
		return BytesTool.compressBytes(encrypt(originalText.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public String decrypt(String encryptString) {
		return new String(decrypt(BytesTool.unCompress(encryptString)), StandardCharsets.UTF_8);
	}
}
