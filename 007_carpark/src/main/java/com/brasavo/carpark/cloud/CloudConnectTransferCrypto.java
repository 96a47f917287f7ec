/*
 * Turns strings into RSA-encrypted, compressed text and back, using a public key chosen by whether
 * the service context reports a development environment. The key for each mode is parsed from an
 * embedded hex-encoded X.509 encoding on first use and kept in a static field, so later instances
 * for that mode reuse it. encrypt passes UTF-8 bytes through RsaUtil.encrypt and
 * BytesTool.compressBytes, and decrypt reverses this with BytesTool.unCompress and
 * RsaUtil.decrypt. Null and empty inputs are returned as they are, without touching the key.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.RsaUtil;
import com.brasavo.framework.transfer.TransferCrypto;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class CloudConnectTransferCrypto implements TransferCrypto {

	/**
	 * Fixed at construction; encrypt and decrypt both use this one key.
	 */
	private final PublicKey publicKey;
	/**
	 * Lazily filled caches, one per mode, each null until getCloudPublicKey first succeeds for
	 * that mode.
	 */
	private static PublicKey productCloudPublicKey;
	private static PublicKey developCloudPublicKey;

	public CloudConnectTransferCrypto() {
		// Reads the mode from the service context at construction, so ServiceUtil's context must
		// already be available.
		this(ServiceUtil.getServiceContext().isDevEnvironment());
	}

	public static PublicKey getCloudPublicKey() {
		return getCloudPublicKey(ServiceUtil.getServiceContext()
				.isDevEnvironment());
	}

	public static PublicKey getCloudPublicKey(boolean devMode) {
		// A cache hit for the requested mode returns without parsing; the other mode's cache is
		// never consulted.
		if (devMode && developCloudPublicKey != null) {
			return developCloudPublicKey;
		}
		if (!devMode && productCloudPublicKey != null) {
			return productCloudPublicKey;
		}
		String keyStr;
		if (devMode) {
			keyStr = "30819f300d06092a864886f70d010101050003818d00308189028181008baf9c57b6cda05458482e321d6834e3e841606768b005d0d1d72082e6a5713dfac8fe9149e2629a500062f693f14a02c0c62901f257afee5642f45241f58ab28e92968690594365c180e7e1231ed025832bb11e69b7025a32302a2767fa2bc9a6bc9277e6531f0d26d7b2793cebca71ae456c77494b4610e5541132fb3c291b0203010001";
		} else {
			keyStr = "30819f300d06092a864886f70d010101050003818d0030818902818100b2e178cfaaeba84613f561c26442150e8101c3ded4a37e79b1875e5ddff3c448de7ec59336e8d239f3dfd8dc8cf17e93e32b8a6e51a08410e64d23c0c116fc59753f623d836ce267c80aa1bddae5f4eced33c29bd85839c0389430af2b964d8b4363d70ce13fc7bb3eea60e934417f5bebc030b865e3479b7a5ed4216da38bbf0203010001";
		}
		try {
			// The hex text becomes DER bytes, which X509EncodedKeySpec reads as a public key
			// encoding.
			byte[] bytes = BytesTool.hexStringToByteArray(keyStr);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PublicKey k = factory.generatePublic(keySpec);
			// The key is stored only after a successful parse, so a failure leaves the cache null
			// and the next call tries again.
			if (devMode) {
				developCloudPublicKey = k;
			} else {
				productCloudPublicKey = k;
			}
			return k;
		} catch (Exception ex) {
			// Any parse or provider failure is wrapped unchecked, so both constructors throw
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 
	 * @param devMode
	 *            如果为true则使用开发环境的加密公钥，否则使用正式环境的加密公钥
	 */
	public CloudConnectTransferCrypto(boolean devMode) {
		this.publicKey = getCloudPublicKey(devMode);
	}

	@Override
	public String decrypt(String encryptString) {
		if (encryptString == null) {
			return null;
		}
		if (encryptString.length() == 0) {
			return "";
		}
		// The input is uncompressed back to cipher bytes, then decrypted with the same key that
		// encrypt uses.
		ByteBuffer buf = RsaUtil.decrypt(BytesTool.unCompress(encryptString),
				publicKey);
		byte bb[];
		int offset;
		int length;
		// A heap buffer is read in place from position plus arrayOffset for the remaining bytes,
		// so nothing is copied. Otherwise the remaining bytes are copied out and read from offset
		// 0. Example: position 2, arrayOffset 0 and 5 remaining decode array[2..6].
		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			bb = buf.array();
		} else {
			offset = 0;
			length = buf.remaining();
			bb = new byte[length];
			buf.get(bb);
		}

		try {
			return new String(bb, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String encrypt(String originalText) {
		if (originalText == null) {
			return null;
		}
		if (originalText.length() == 0) {
			return "";
		}
		byte bb[];
		try {
			bb = originalText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// The output is the compressed cipher text, which is the form decrypt expects as its
		// input.
		byte[] bytes = RsaUtil.encrypt(bb, publicKey);
		return BytesTool.compressBytes(bytes);
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

}
