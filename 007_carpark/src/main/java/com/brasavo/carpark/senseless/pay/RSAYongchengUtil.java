package com.brasavo.carpark.senseless.pay;

import com.brasavo.framework.RsaUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * RSA of the smart parking platforms (甬城, 武汉, 宜昌): the request data is the JSON encrypted
 * with the merchant's private key, and the sign is taken with the same key over the encrypted
 * data. The key (platform_secret_key) is the Base64 of a PKCS#8 RSA private key; encrypted data
 * and sign are Base64 text.
 */
public class RSAYongchengUtil {

	private static final String SIGNATURE_ALGORITHM = "MD5withRSA";

	/**
	 * Encrypts the UTF-8 bytes of data with the private key (PKCS#1 v1.5, in key-sized blocks).
	 */
	public static String encryptByPrivateKey(String data, String privateKey) throws Exception {
		byte[] encrypted = RsaUtil.encrypt(data.getBytes("UTF-8"), getPrivateKey(privateKey));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * Signs the UTF-8 bytes of data with the private key.
	 */
	public static String sign(String data, String privateKey) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(getPrivateKey(privateKey));
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private static PrivateKey getPrivateKey(String privateKey) throws Exception {
		byte[] keyBytes = Base64.getMimeDecoder().decode(privateKey.trim());
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
	}
}
