/*
 * CommonCrypto over a single symmetric key, with the cipher picked by the key's own algorithm name
 * through CryptoUtil. The byte methods wrap any failure in RuntimeException. The String forms
 * encode text as UTF-8 and turn ciphertext into text with BytesTool, and decrypting reverses both
 * steps.
 */
package com.brasavo.framework;

import java.nio.charset.StandardCharsets;
import java.security.Key;

/**
 * 用对称密钥（按密钥的算法，例如AES）加解密。
 */
public class SymmetricCrypto implements CommonCrypto {

	private final Key symmetricKey;

	public SymmetricCrypto(Key symmetricKey) {
		this.symmetricKey = symmetricKey;
	}

	public Key getSymmetricKey() {
		return symmetricKey;
	}

	@Override
	public byte[] encrypt(byte[] data) {
		try {
			return CryptoUtil.getEncryptCipher(symmetricKey, symmetricKey.getAlgorithm()).doFinal(data);
		} catch (Exception e) {
			// Checked cipher exceptions are rethrown unchecked, with the original kept as the
			// cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return decryptToBytes(data, 0, data.length);
	}

	@Override
	public byte[] decryptToBytes(byte[] data, int offset, int length) {
		try {
			return CryptoUtil.decrypt(data, offset, length, symmetricKey);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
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
