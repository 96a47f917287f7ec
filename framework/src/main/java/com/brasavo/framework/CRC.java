/*
 * Wraps java.util.zip.CRC32 so one checksum can be built over several update calls and read as an
 * int.
 */
package com.brasavo.framework;

import java.util.zip.CRC32;

/**
 * 分段累计的CRC-32校验值。
 */
public class CRC {

	private final CRC32 crc32 = new CRC32();

	public void update(byte[] data, int offset, int length) {
		crc32.update(data, offset, length);
	}

	/**
	 * @return 到目前为止所有数据的CRC-32（低32位）
	 */
	public int getDigest() {
		return (int) crc32.getValue();
	}
}
