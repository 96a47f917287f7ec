/*
 * Checks ZSLoginAES.encrypt against an independent decryption using the JDK AES classes. The key
 * is the password, zero-padded to 16 bytes and encrypted with itself in ECB mode. The first 8
 * decoded bytes, zero-padded to 16, form the CTR counter block, and the remaining bytes decrypt to
 * the text.
 */
package com.brasavo.carpark.equipment.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ZSLoginAESTest {

	/** The camera reads the 8-byte nonce in front and runs AES-CTR with the password-made key. */
	@Test
	void loginTextDecryptsWithNonceAndPasswordKey() throws Exception {
		// The text is longer than 16 bytes, so decryption also covers the counter advancing past
		// its first block.
		String text = "admin:a long password over one block";
		byte[] out = Base64.getDecoder().decode(ZSLoginAES.encrypt(text, "pw", 128));

		byte[] pw = Arrays.copyOf("pw".getBytes(StandardCharsets.UTF_8), 16);
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pw, "AES"));
		byte[] key = ecb.doFinal(pw);

		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(Arrays.copyOf(Arrays.copyOf(out, 8), 16)));
		byte[] plain = ctr.doFinal(out, 8, out.length - 8);
		assertEquals(text, new String(plain, StandardCharsets.UTF_8));
	}
}
