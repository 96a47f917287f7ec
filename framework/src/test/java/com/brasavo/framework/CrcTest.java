/*
 * Checks CRC16 and CRC over the nine ASCII digits, computed both in one call and incrementally,
 * against fixed check values.
 */
package com.brasavo.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CrcTest {

	private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

	@Test
	void crc16CheckValueWholeAndByteByByte() {
		assertEquals(0x4B37, CRC16.calculate(CHECK, 0, CHECK.length));
		// Two padding bytes sit on each side and the loop updates only the nine digits between
		// them, so the byte-by-byte result must equal the one-shot value.
		byte[] framed = new byte[CHECK.length + 4];
		System.arraycopy(CHECK, 0, framed, 2, CHECK.length);
		CRC16 c = new CRC16();
		for (int i = 2; i < framed.length - 2; i++) {
			c.update(framed[i]);
		}
		assertEquals(0x4B37, c.getCRCValue());
	}

	@Test
	void crc32AccumulatesAcrossUpdates() {
		CRC crc = new CRC();
		crc.update(CHECK, 0, 4);
		crc.update(CHECK, 4, 5);
		assertEquals(0xCBF43926, crc.getDigest());
	}
}
