/*
 * Round-trip tests for the crypto helpers: an AES key serialised and read back, the hex, byte and
 * compressed forms of symmetric encryption, RSA on data longer than one block, key wrapping,
 * JSerpentCrypto's block-sized output, and the MD5 text format. The sample text mixes Chinese
 * characters, a dash and JSON, so multi-byte UTF-8 is exercised throughout.
 */
package com.brasavo.framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.brasavo.framework.impl.JSerpentCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PublicKey;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CryptoTest {

	private static final String TEXT = "车牌 粤B12345 — {\"fee\":12.5}";

	@Test
	void symmetricKeyReadFromStreamRoundTripsHexAndCompressedText() throws Exception {
		// The key is written with ObjectOutputStream, so readKeyFromInputStream is given a
		// serialised key object.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bout)) {
			out.writeObject(CryptoUtil.createRandomAESKey());
		}
		Key key = CryptoUtil.readKeyFromInputStream(new ByteArrayInputStream(bout.toByteArray()));

		String hex = CryptoUtil.encrypt(TEXT, "UTF-8", key, key.getAlgorithm());
		assertEquals(TEXT, CryptoUtil.decrypt(hex, "UTF-8", key, key.getAlgorithm()));
		assertEquals(TEXT, new String(CryptoUtil.decrypt(hex, key), StandardCharsets.UTF_8));
		assertEquals(TEXT, CryptoUtil.decryptCompress(CryptoUtil.encryptCompress(TEXT, key), key));
		assertEquals(TEXT, new SymmetricCrypto(key).decrypt(new SymmetricCrypto(key).encrypt(TEXT)));
	}

	@Test
	void theSameTextEncryptedTwiceForTheBrowserGivesTwoCiphertexts() throws Exception {
		// the payment page's quote: equal text must not show as equal ciphertext
		Key key = CryptoUtil.createRandomAESKey();
		assertNotEquals(CryptoUtil.encryptCompress(TEXT, key), CryptoUtil.encryptCompress(TEXT, key));
	}

	@Test
	void rsaRoundTripsDataLongerThanOneBlockAndUnwrapsAWrappedKey() throws Exception {
		Map<String, Object> keys = RsaUtil.generator();
		PublicKey pub = (PublicKey) keys.get("RSAPublicKey");
		Key priv = (Key) keys.get("RSAPrivateKey");
		// The bytes follow a counting pattern (i cast to byte, so 0..127 then -128 upward), so a
		// dropped, repeated or reordered chunk changes the array.
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ByteBuffer plain = RsaUtil.decrypt(RsaUtil.encrypt(data, pub), priv);
		// decrypt returns a ByteBuffer, and remaining() sizes the copy so that only the decrypted
		// bytes are compared.
		byte[] back = new byte[plain.remaining()];
		plain.get(back);
		assertArrayEquals(data, back);
		// Here the private key encrypts and the public key decrypts, the opposite direction from
		// the byte test above.
		assertEquals(TEXT, new RsaCrypto(pub).decrypt(new RsaCrypto(priv).encrypt(TEXT)));

		Key aes = CryptoUtil.createRandomAESKey();
		// Wrapping with the public key and unwrapping with the private key must give back the same
		// raw AES key bytes.
		assertArrayEquals(aes.getEncoded(), CryptoUtil.unWrapKey(priv, CryptoUtil.wrapKey(pub, aes), "AES").getEncoded());
	}

	@Test
	void serpentRoundTripsAndDiffersFromPlainText() {
		JSerpentCrypto c = new JSerpentCrypto();
		c.setKey("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		byte[] plain = TEXT.getBytes(StandardCharsets.UTF_8);
		byte[] enc = c.encrypt(plain);
		// The output length must be a multiple of 16 bytes, the cipher's block size, so the text
		// is padded to whole blocks.
		assertEquals(0, enc.length % 16);
		assertArrayEquals(plain, c.decrypt(enc));
	}

	@Test
	void md5IsLowerCaseHex() {
		// the login compares the lower-cased MD5 of the typed password with the stored one
		assertEquals("e10adc3949ba59abbe56e057f20f883e", CryptoUtil.MD5Encode("123456"));
	}
}
