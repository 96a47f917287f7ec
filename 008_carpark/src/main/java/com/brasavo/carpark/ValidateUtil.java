package com.brasavo.carpark;

import java.util.regex.Pattern;

/**
 * Checks of the values that owners and scanners hand in: ID card numbers, mobile numbers, e-mail
 * addresses and digit-only codes. A null or empty value is never valid.
 */
public class ValidateUtil {

	private static final Pattern NUMERIC = Pattern.compile("[0-9]+");
	private static final Pattern CELL_PHONE = Pattern.compile("1[3-9][0-9]{9}");
	private static final Pattern EMAIL = Pattern
			.compile("[A-Za-z0-9_%+\\-]+(\\.[A-Za-z0-9_%+\\-]+)*@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");
	private static final Pattern ID_CARD_15 = Pattern.compile("[1-9][0-9]{14}");
	private static final Pattern ID_CARD_18 = Pattern.compile("[1-9][0-9]{16}[0-9X]");

	private static final int[] ID_CARD_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] ID_CARD_CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	/**
	 * @return 是否全为数字
	 */
	public static boolean isNumeric(String str) {
		return str != null && NUMERIC.matcher(str).matches();
	}

	/**
	 * @return 是否为11位手机号
	 */
	public static boolean isCellPhone(String phone) {
		return phone != null && CELL_PHONE.matcher(phone).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 身份证号: 15 digits, or 17 digits and a check code (digit or upper-case X) that matches
	 * the weighted sum of the first 17 digits (GB 11643).
	 */
	public static boolean isIDCard(String idCard) {
		if (idCard == null)
			return false;
		if (idCard.length() == 15)
			return ID_CARD_15.matcher(idCard).matches();
		if (idCard.length() != 18 || !ID_CARD_18.matcher(idCard).matches())
			return false;
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
		}
		return ID_CARD_CHECK_CODES[sum % 11] == idCard.charAt(17);
	}
}
