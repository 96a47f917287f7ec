/*
 * An abstract source of the local identity and keys. Subclasses supply the ids and keys, while the
 * shared helpers here sign and verify parameter maps with an MD5 over the sorted key=value pairs
 * followed by the sign key.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 本端主机：标识、签名秘钥、传输秘钥和RSA秘钥对；以及握手参数的签名和验签
 */
public abstract class LocalHost {

	public abstract String getAppId();

	public abstract String getAppName();

	public abstract String getSignKey();

	/**
	 * @return 本端的对称传输秘钥，握手时以对端公钥包装后交给对端
	 */
	public abstract Key getTransferKey();

	/**
	 * @return 以{@link #getTransferKey()}加解密的加密器
	 */
	public abstract CommonCrypto getTransferCrypto();

	public abstract Key getRsaPublicKey();

	public abstract Key getRsaPrivateKey();

	/**
	 * 以signKey对params中除signField外的所有参数签名，签名放入signField
	 */
	public void setSign(Map<String, String> params, String signKey, String signField) {
		// Any previous signature is removed before the new one is stored.
		params.remove(signField);
		params.put(signField, sign(params, signKey, signField));
	}

	/**
	 * @return signField中的签名是否是以signKey对其他参数的签名
	 */
	public boolean checkSign(Map<String, String> params, String signKey, String signField) {
		String s = params.get(signField);
		// A missing signature or key fails the check. The comparison is exact, so a signature in
		// uppercase hex does not verify.
		return s != null && signKey != null && s.equals(sign(params, signKey, signField));
	}

	/**
	 * 参数按名称排序，拼接为 k1=v1&k2=v2&...&key=signKey，取其MD5十六进制小写
	 */
	private static String sign(Map<String, String> params, String signKey, String signField) {
		StringBuilder s = new StringBuilder(256);
		// The TreeMap orders keys by natural String order, and entries with null values are
		// skipped. For example, {b=2, a=1, sign=x} with signField sign and key K hashes the string
		// a=1&b=2&key=K.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (e.getKey().equals(signField) || e.getValue() == null) {
				continue;
			}
			s.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		s.append("key=").append(signKey);
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : d) {
				// Each byte becomes two lowercase hex digits: byte 0xAB (-85) gives (b>>4)&0xF =
				// 10, written as 'a', and b&0xF = 11, written as 'b', so the result always has 32
				// characters.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (Exception ex) {
			// A missing MD5 provider surfaces as an unchecked exception.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

}
