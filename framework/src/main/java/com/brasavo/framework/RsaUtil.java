/*
 * Static RSA helpers over the JCA: 2048-bit key pair generation, SHA1withRSA verification, and
 * block-wise encryption and decryption. Every encrypt and decrypt overload ends in doFinal, which
 * runs one fresh Cipher over the input in fixed-size slices and joins the outputs. Checked JCA
 * exceptions are rethrown as RuntimeException, except in verify, which declares them.
 */
package com.brasavo.framework;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA（PKCS#1 v1.5填充）加解密、签名校验和密钥生成。加密按 密钥字节数-11 分块，解密按密钥字节数分块，
 * 所以数据长度不受密钥长度限制。
 */
public class RsaUtil {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * @return 新的2048位密钥对："RSAPublicKey" 为公钥，"RSAPrivateKey" 为私钥
	 */
	public static Map<String, Object> generator() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair pair = g.generateKeyPair();
			Map<String, Object> map = new HashMap<String, Object>(2);
			map.put("RSAPublicKey", pair.getPublic());
			map.put("RSAPrivateKey", pair.getPrivate());
			return map;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static byte[] encrypt(byte[] data, Key key) {
		return encrypt(data, 0, data.length, key);
	}

	public static byte[] encrypt(byte[] data, int offset, int length, Key key) {
		// PKCS#1 v1.5 padding takes 11 bytes per block, so a 2048-bit key (256 bytes) fits 245
		// plaintext bytes per block, and each block encrypts to 256 bytes.
		int block = keyBytes(key) - 11;
		return doFinal(Cipher.ENCRYPT_MODE, data, offset, length, key, block);
	}

	public static ByteBuffer decrypt(byte[] data, Key key) {
		return decrypt(data, 0, data.length, key);
	}

	public static ByteBuffer decrypt(byte[] data, int offset, int length, Key key) {
		return ByteBuffer.wrap(doFinal(Cipher.DECRYPT_MODE, data, offset, length, key, keyBytes(key)));
	}

	public static byte[] decryptToBytes(byte[] data, Key key) {
		return doFinal(Cipher.DECRYPT_MODE, data, 0, data.length, key, keyBytes(key));
	}

	/**
	 * @param sign 十六进制的SHA1withRSA签名
	 * @return 签名是否与数据相符
	 */
	public static boolean verify(byte[] data, PublicKey key, String sign) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(key);
		s.update(data);
		return s.verify(BytesTool.hexStringToByteArray(sign));
	}

	private static int keyBytes(Key key) {
		// Rounds the modulus bit length up to whole bytes: 2048 bits gives (2048 + 7) / 8 = 256.
		// The cast requires a key implementing RSAKey; any other key throws ClassCastException.
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	private static byte[] doFinal(int mode, byte[] data, int offset, int length, Key key, int block) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream(length + block);
			// Each slice is block bytes and the last one is shorter: 600 bytes with block 245 give
			// slices of 245, 245 and 110. A length of 0 runs no iteration and returns an empty
			// array. doFinal resets the cipher after each call, so one instance serves every
			// slice.
			for (int i = 0; i < length; i += block) {
				out.write(cipher.doFinal(data, offset + i, Math.min(block, length - i)));
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
