package com.brasavo.carpark.cloud.cos;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests to Tencent COS with the "sha1" request signature that COS publishes:
 * SignKey = HMAC-SHA1(SecretKey, KeyTime); HttpString = method, path, the sorted parameters and
 * the sorted headers (names lower-cased, names and values URL-encoded), one a line;
 * StringToSign = "sha1", KeyTime and SHA1(HttpString), one a line; the signature is
 * HMAC-SHA1(SignKey, StringToSign), all in lower-case hex.
 */
public class COSSigner {

	private boolean ciWorkflowRequest;

	/**
	 * @param ciWorkflowRequest
	 *            数据万象工作流请求, whose parameters are not signed
	 */
	public void setCIWorkflowRequest(boolean ciWorkflowRequest) {
		this.ciWorkflowRequest = ciWorkflowRequest;
	}

	/**
	 * @param resourcePath
	 *            the request path, e.g. /images/20200101/xx.jpg
	 * @param headers
	 *            the headers sent with the request; all are signed (host only when signHost)
	 * @param params
	 *            the query parameters of the request
	 * @param expiredTime
	 *            the end of the signature's validity; it starts now
	 * @return the value of the Authorization header
	 */
	public String buildAuthorizationStr(HttpMethodName methodName, String resourcePath, Map<String, String> headers,
			Map<String, String> params, COSCredentials cred, Date expiredTime, boolean signHost) {
		long start = System.currentTimeMillis() / 1000;
		long end = expiredTime.getTime() / 1000;
		String keyTime = start + ";" + end;

		TreeMap<String, String> signHeaders = new TreeMap<String, String>();
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				String name = e.getKey().toLowerCase();
				if (!signHost && "host".equals(name))
					continue;
				signHeaders.put(encode(name), encode(e.getValue() == null ? "" : e.getValue()));
			}
		}
		TreeMap<String, String> signParams = new TreeMap<String, String>();
		if (params != null && !ciWorkflowRequest) {
			for (Map.Entry<String, String> e : params.entrySet())
				signParams.put(encode(e.getKey().toLowerCase()), encode(e.getValue() == null ? "" : e.getValue()));
		}

		String httpString = methodName.name().toLowerCase() + "\n" + resourcePath + "\n" + join(signParams) + "\n"
				+ join(signHeaders) + "\n";
		String stringToSign = "sha1\n" + keyTime + "\n" + sha1Hex(httpString) + "\n";
		String signKey = hmacSha1Hex(cred.getCOSSecretKey(), keyTime);
		String signature = hmacSha1Hex(signKey, stringToSign);

		return "q-sign-algorithm=sha1&q-ak=" + cred.getCOSAccessKeyId() + "&q-sign-time=" + keyTime + "&q-key-time="
				+ keyTime + "&q-header-list=" + String.join(";", signHeaders.keySet()) + "&q-url-param-list="
				+ String.join(";", signParams.keySet()) + "&q-signature=" + signature;
	}

	/**
	 * Signature of a POST object (form upload) policy: HMAC-SHA1(HMAC-SHA1(secretKey, keyTime),
	 * SHA1(policy)).
	 */
	public String buildPostObjectSignature(String secretKey, String keyTime, String policy) {
		String signKey = hmacSha1Hex(secretKey, keyTime);
		return hmacSha1Hex(signKey, sha1Hex(policy));
	}

	private static String join(TreeMap<String, String> map) {
		StringBuilder sb = new StringBuilder(128);
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * RFC 3986 encoding: as URLEncoder, but a space is %20, '*' is %2A and '~' stays.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static String sha1Hex(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	private static String hmacSha1Hex(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		return sb.toString();
	}
}
