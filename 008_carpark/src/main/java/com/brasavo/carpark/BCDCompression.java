package com.brasavo.carpark;

/**
 * Packed BCD: two decimal digits a byte, the high nibble the tens.
 */
public class BCDCompression {

	/**
	 * Big-endian packed BCD of a non-negative value, e.g. 59 gives {0x59}, 2024 gives
	 * {0x20, 0x24} and 7 gives {0x07}.
	 */
	public static byte[] intToBCD(int value) {
		if (value < 0)
			throw new IllegalArgumentException("negative value: " + value);
		String digits = Integer.toString(value);
		if ((digits.length() & 1) == 1)
			digits = "0" + digits;
		byte[] bcd = new byte[digits.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			int high = digits.charAt(2 * i) - '0';
			int low = digits.charAt(2 * i + 1) - '0';
			bcd[i] = (byte) ((high << 4) | low);
		}
		return bcd;
	}
}
