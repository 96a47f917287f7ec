/*
 * Wraps javax.crypto and MessageDigest for symmetric encryption, key reading, RSA key wrapping and
 * MD5. The hex methods run a single doFinal on a cipher from getEncryptCipher or getDecryptCipher
 * and convert the bytes to or from hex with BytesTool. The compress pair builds a CBC cipher on
 * the key's own algorithm. encryptCompress puts the cipher's IV before the ciphertext and packs
 * the whole with BytesTool.compressBytes; decryptCompress reads the first block back as the IV. No
 * state is shared: every call creates its own Cipher.
 */
package com.brasavo.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * 对称加解密、密钥读取与包装、MD5。密文文本用十六进制（encrypt/decrypt）或
 * {@link BytesTool#compressBytes(byte[])} 的形式（encryptCompress/decryptCompress）。
 */
public class CryptoUtil {

	/**
	 * No parameters are given, so when encrypting with a mode that needs an IV the provider
	 * generates one; a caller who must keep it reads cipher.getIV().
	 */
	public static Cipher getEncryptCipher(Key key, String algorithm)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher;
	}

	/**
	 * Decrypting with a mode that needs an IV, such as CBC, fails here with InvalidKeyException
	 * because no IV is passed, which is why decryptCompress builds its own cipher.
	 */
	public static Cipher getDecryptCipher(Key key, String algorithm)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher;
	}

	/**
	 * 用给定的Cipher处理一段数据。
	 */
	public static ByteBuffer crypt(byte[] data, int offset, int length, Cipher cipher)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// getOutputSize is an upper bound, so the buffer can have spare room; for example,
		// AES/ECB/PKCS5Padding with 20 input bytes reserves 32.
		ByteBuffer out = ByteBuffer.allocate(cipher.getOutputSize(length));
		cipher.doFinal(ByteBuffer.wrap(data, offset, length), out);
		// flip moves the limit to the bytes doFinal actually wrote, so the caller reads only the
		// output and not the spare room.
		out.flip();
		return out;
	}

	/**
	 * @return 十六进制的密文
	 */
	public static String encrypt(byte[] data, Key key, String algorithm) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		return BytesTool.byteArrayToHexString(getEncryptCipher(key, algorithm).doFinal(data));
	}

	/**
	 * 按charset编码文本后加密。
	 * 
	 * @return 十六进制的密文
	 */
	public static String encrypt(String text, String charset, Key key, String algorithm)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// An unknown charset name fails here with UnsupportedEncodingException, before any cipher
		// is made.
		return encrypt(text.getBytes(charset), key, algorithm);
	}

	/**
	 * {@link #encrypt(String, String, Key, String)} 的逆操作。
	 */
	public static String decrypt(String hex, String charset, Key key, String algorithm)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Only the same charset and transformation that encrypt used give back the original text.
		return new String(getDecryptCipher(key, algorithm).doFinal(BytesTool.hexStringToByteArray(hex)), charset);
	}

	/**
	 * 解密十六进制的密文（密钥自己的算法）。
	 */
	public static byte[] decrypt(String hex, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// A bare algorithm name such as "AES" makes the provider use its default mode and padding.
		return getDecryptCipher(key, key.getAlgorithm()).doFinal(BytesTool.hexStringToByteArray(hex));
	}

	/**
	 * 解密一段字节（密钥自己的算法）。
	 */
	public static byte[] decrypt(byte[] data, int offset, int length, Key key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		return getDecryptCipher(key, key.getAlgorithm()).doFinal(data, offset, length);
	}

	/**
	 * 加密（密钥自己的算法，CBC模式，随机IV放在密文前）。
	 * 
	 * @return 压缩文本形式的密文
	 */
	public static String encryptCompress(byte[] data, Key key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// No IV is given, so each call gets a fresh one from the provider and the same text
		// encrypts differently each time.
		Cipher cipher = getEncryptCipher(key, key.getAlgorithm() + "/CBC/PKCS5Padding");
		byte[] iv = cipher.getIV();
		// The array holds the IV followed by the ciphertext; for AES with 20 bytes of data that is
		// 16 + 32 = 48 bytes.
		return BytesTool.compressBytes(ByteBuffer.allocate(iv.length + cipher.getOutputSize(data.length)).put(iv)
				.put(cipher.doFinal(data)).array());
	}

	/**
	 * 按UTF-8编码文本后加密。
	 */
	public static String encryptCompress(String text, Key key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		return encryptCompress(text.getBytes(StandardCharsets.UTF_8), key);
	}

	/**
	 * {@link #encryptCompress(String, Key)} 的逆操作。
	 */
	public static String decryptCompress(String text, Key key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		// After unCompress the bytes are the IV followed by the ciphertext, as encryptCompress
		// laid them out.
		byte[] data = BytesTool.unCompress(text);
		Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
		// In CBC the IV is one block long, 16 bytes for AES, so the block size tells how many
		// leading bytes to take as the IV.
		int n = cipher.getBlockSize();
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, n));
		// Only the bytes after the IV are decrypted.
		return new String(cipher.doFinal(data, n, data.length - n), StandardCharsets.UTF_8);
	}

	/**
	 * 读取Java序列化的密钥对象。
	 */
	public static Key readKeyFromInputStream(InputStream in) throws IOException, ClassNotFoundException {
		// If the stream holds an object that is not a Key, the cast throws ClassCastException.
		ObjectInputStream oin = new ObjectInputStream(in);
		return (Key) oin.readObject();
	}

	/**
	 * @return 新的128位AES密钥
	 */
	public static Key createRandomAESKey() throws NoSuchAlgorithmException {
		KeyGenerator g = KeyGenerator.getInstance("AES");
		g.init(128);
		return g.generateKey();
	}

	/**
	 * 用RSA公钥包装密钥。
	 */
	public static byte[] wrapKey(PublicKey publicKey, Key key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException {
		// With PKCS#1 v1.5 padding the wrapped key may be at most the modulus length minus 11
		// bytes, which a 16-byte AES key fits.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.WRAP_MODE, publicKey);
		return cipher.wrap(key);
	}

	/**
	 * 用RSA私钥解开 {@link #wrapKey(PublicKey, Key)} 包装的密钥。
	 * 
	 * @param algorithm 被包装密钥的算法，例如 "AES"
	 */
	public static Key unWrapKey(Key privateKey, byte[] wrappedKey, String algorithm)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.UNWRAP_MODE, privateKey);
		// The wrapped bytes carry only key material, so the caller must name the algorithm, and
		// SECRET_KEY makes the result a secret key.
		return cipher.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY);
	}

	/**
	 * @return 小写十六进制的MD5（文本按UTF-8编码）
	 */
	public static String MD5Encode(String text) {
		// The 16 digest bytes become 32 hex characters.
		return BytesTool.byteArrayToHexString(MD5Encode(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return 16字节的MD5
	 */
	public static byte[] MD5Encode(byte[] data) {
		try {
			// Every Java platform must provide MD5, so the catch should not run; it turns the
			// checked exception into an unchecked one so callers need no throws clause.
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
