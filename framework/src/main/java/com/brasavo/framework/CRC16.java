/*
 * Keeps a running CRC-16 in an int that starts at 0xFFFF. Each update folds in one byte a bit at a
 * time, and calculate runs a fresh instance over one range.
 */
package com.brasavo.framework;

/**
 * CRC-16/MODBUS：多项式0x8005（反射0xA001），初值0xFFFF，输入输出反射，无最终异或。
 */
public class CRC16 {

	private int crc = 0xFFFF;

	public void update(byte b) {
		crc ^= (b & 0xFF);
		for (int i = 0; i < 8; i++) {
			// Shift right, and XOR in 0xA001 when the bit shifted out is 1.
			if ((crc & 1) != 0) {
				crc = (crc >>> 1) ^ 0xA001;
			} else {
				crc >>>= 1;
			}
		}
	}

	public void update(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			update(data[i]);
		}
	}

	/**
	 * @return 16位的校验值
	 */
	public int getCRCValue() {
		return crc;
	}

	/**
	 * @return data从offset起length个字节的16位校验值
	 */
	public static int calculate(byte[] data, int offset, int length) {
		CRC16 c = new CRC16();
		c.update(data, offset, length);
		return c.getCRCValue();
	}
}
