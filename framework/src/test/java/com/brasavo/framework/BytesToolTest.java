/*
 * Checks BytesTool's byte-order conversions, hex text and URL-friendly compressed text against
 * fixed values.
 */
package com.brasavo.framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BytesToolTest {

	@Test
	void byteOrders() {
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, BytesTool.intToBytes(0x12345678));
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, BytesTool.intToBytesL(0x12345678));
		assertEquals(32, BytesTool.bytesToIntL(new byte[] { 0x20, 0, 0, 0 }, 0));
		// Offset 1 skips the leading 9, and ff ff ff fe read big-endian is -2, so the read starts
		// at the offset and keeps the sign.
		assertEquals(-2, BytesTool.bytesToInt(new byte[] { 9, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe }, 1));
		assertEquals(-5L, BytesTool.BytesToLong(BytesTool.LongToBytes(-5L)));
		assertEquals(0x0102030405060708L, BytesTool.BytesToLong(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
	}

	@Test
	void hexAndCompressedTextRoundTrip() {
		byte[] b = { 0, (byte) 0xAB, 0x7f, (byte) 0x80, (byte) 0xff };
		assertEquals("00ab7f80ff", BytesTool.byteArrayToHexString(b));
		assertArrayEquals(b, BytesTool.hexStringToByteArray("00AB7F80FF"));
		String c = BytesTool.compressBytes(b);
		// Each indexOf gives -1 when the character is absent, and any index found adds at least 1,
		// so the sum plus 2 is -1 only when all three are absent.
		assertEquals(-1, c.indexOf('+') + c.indexOf('/') + c.indexOf('=') + 2, "usable in a URL");
		assertArrayEquals(b, BytesTool.unCompress(c));
		assertArrayEquals(new byte[] { 0x7f, (byte) 0x80 }, BytesTool.unCompress(BytesTool.compressBytes(b, 2, 2)));
	}
}
