/*
 * Stand-in for the bank's cipher class COM.CCB.EnDecryptAlgorithm.MCipherEncryptor (a bank library
 * that no registry serves). It is not the bank's algorithm, and the bank's gateway cannot read what
 * it writes: it holds only what CcbSenselessPayer.getPostMap uses, encrypting the request
 * parameters with a key string (the last 30 characters of the bank's public key) into text that
 * goes into a form field. It does this with the JDK: Triple DES (DESede/ECB/PKCS5Padding) keyed
 * by the first 24 bytes of the key string, the result in Base64.
 */
package COM.CCB.EnDecryptAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with a key string.
 */
public class MCipherEncryptor {

	private final SecretKeySpec key;

	public MCipherEncryptor(String keyString) {
		byte[] keyBytes = keyString.getBytes(StandardCharsets.UTF_8);
		// DESede takes 24 key bytes: a shorter key string is repeated to fill them.
		byte[] k = new byte[24];
		for (int i = 0; i < k.length; i++) {
			k[i] = keyBytes[i % keyBytes.length];
		}
		key = new SecretKeySpec(k, "DESede");
	}

	/**
	 * @return the text encrypted, in Base64
	 */
	public String doEncrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
