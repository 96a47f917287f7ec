/*
 * Computes a signature over a message's headers so both sides can compare it; senders and
 * receivers run one routine through their header enumeration and value lookup.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.Sender;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * HMP 报文签名：除 sign 外的全部头按名字排序，拼成 name=value&amp;...&amp;key=签名密钥，取 MD5 的小写十六进制。
 * 发送方和接收方对同样的头得到同样的签名。
 */
public class HMPNetDataSignTool {

	public static String getSign(Receiver receiver, String signKey) {
		return sign(receiver.getHeaderNames(), receiver::getHeaderValue, signKey);
	}

	public static String getSign(Sender sender, String signKey) {
		return sign(sender.getHeaderNames(), sender::getHeaderValue, signKey);
	}

	private static String sign(Enumeration<String> names, java.util.function.Function<String, String> values,
			String signKey) {
		// Names are sorted in String natural order, which is case-sensitive, so both sides list
		// the same names the same way.
		List<String> list = Collections.list(names);
		Collections.sort(list);
		StringBuilder sb = new StringBuilder();
		for (String name : list) {
			// The sign header is left out so a message that already carries its signature can be
			// checked. For example, headers b=2, a=1, sign=x with key K sign the text
			// a=1&b=2&key=K.
			if ("sign".equals(name)) {
				continue;
			}
			sb.append(name).append('=').append(values.apply(name)).append('&');
		}
		sb.append("key=").append(signKey);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : md5) {
				// Each byte becomes two lowercase hex digits, high nibble first, giving 32
				// characters in all.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Every standard Java platform must provide MD5, so its absence is rethrown unchecked.
			throw new IllegalStateException(ex);
		}
	}
}
