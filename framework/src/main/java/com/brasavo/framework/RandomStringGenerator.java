/*
 * Produces random strings from one shared SecureRandom, drawing either from all 62 digits and
 * letters or from the digits alone.
 */
package com.brasavo.framework;

import java.security.SecureRandom;

/**
 * 随机字符串：字符取自数字和大小写字母。
 */
public class RandomStringGenerator {

	private static final char[] CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final RandomStringGenerator defaultInstance = new RandomStringGenerator();

	private final SecureRandom random = new SecureRandom();

	public static RandomStringGenerator getDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * @return 长度为length的新随机串
	 */
	public String getNewString(int length) {
		// A length of 0 gives an empty string; a negative length throws
		// NegativeArraySizeException.
		char[] cs = new char[length];
		for (int i = 0; i < length; i++) {
			cs[i] = CHARS[random.nextInt(CHARS.length)];
		}
		return new String(cs);
	}

	/**
	 * @return 长度为length、只含数字的新随机串
	 */
	public String getNewNumberString(int length) {
		char[] cs = new char[length];
		for (int i = 0; i < length; i++) {
			// Bounding nextInt at 10 picks only the first ten CHARS entries, which are the digits
			// 0 to 9.
			cs[i] = CHARS[random.nextInt(10)];
		}
		return new String(cs);
	}
}
