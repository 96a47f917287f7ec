package com.brasavo.carpark.equipment.driver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the login text for the ZS camera's web login (login.js): AES in counter mode with the
 * key made from the page's password, as the page's own script does before posting to login.php.
 */
public class ZSLoginAES {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The key is the first nBits/8 bytes of the password (zero padded) encrypted with themselves;
	 * the counter block starts with an 8-byte nonce (milliseconds, random, seconds) that goes in
	 * front of the ciphertext. Returns Base64 of nonce and ciphertext.
	 */
	public static String encrypt(String plaintext, String password, int nBits) throws Exception {
		if (nBits != 128 && nBits != 192 && nBits != 256) {
			return "";
		}
		byte[] text = plaintext.getBytes(StandardCharsets.UTF_8);
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		int nBytes = nBits / 8;
		byte[] pwBytes = Arrays.copyOf(pw, nBytes);

		byte[] k16 = aes(pwBytes, Arrays.copyOf(pwBytes, 16));
		byte[] key = new byte[nBytes];
		System.arraycopy(k16, 0, key, 0, 16);
		System.arraycopy(k16, 0, key, 16, nBytes - 16);

		long nonce = System.currentTimeMillis();
		int nonceMs = (int) (nonce % 1000);
		int nonceSec = (int) (nonce / 1000);
		int nonceRnd = RANDOM.nextInt(0xffff);
		byte[] counter = new byte[16];
		for (int i = 0; i < 2; i++) {
			counter[i] = (byte) (nonceMs >>> (i * 8));
			counter[i + 2] = (byte) (nonceRnd >>> (i * 8));
		}
		for (int i = 0; i < 4; i++) {
			counter[i + 4] = (byte) (nonceSec >>> (i * 8));
		}

		byte[] out = new byte[8 + text.length];
		System.arraycopy(counter, 0, out, 0, 8);
		int blockCount = (text.length + 15) / 16;
		for (int b = 0; b < blockCount; b++) {
			for (int c = 0; c < 4; c++) {
				counter[15 - c] = (byte) (b >>> (c * 8));
				counter[11 - c] = 0;
			}
			byte[] cipherCntr = aes(key, counter);
			int len = Math.min(16, text.length - b * 16);
			for (int i = 0; i < len; i++) {
				out[8 + b * 16 + i] = (byte) (cipherCntr[i] ^ text[b * 16 + i]);
			}
		}
		return Base64.getEncoder().encodeToString(out);
	}

	private static byte[] aes(byte[] key, byte[] block) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(block);
	}
}
