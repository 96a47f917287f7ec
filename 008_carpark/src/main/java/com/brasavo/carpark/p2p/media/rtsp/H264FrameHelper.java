package com.brasavo.carpark.p2p.media.rtsp;

import java.util.List;

/**
 * Splits an H.264 Annex B byte stream into its NAL units at the start codes (00 00 01 or
 * 00 00 00 01).
 */
public class H264FrameHelper {

	/**
	 * Adds one {@link H264Frame} per NAL unit of data to list, in stream order; each frame views
	 * data from its start code to the next start code. Bytes before the first start code, or all
	 * of data when it holds none, make a frame without start code.
	 */
	public static void findFrame(byte[] data, List<H264Frame> list) {
		if (data == null || data.length == 0)
			return;
		int frameStart = 0;
		int headLength = 0;
		int i = 0;
		while (i + 2 < data.length) {
			int codeLength = startCodeLength(data, i);
			if (codeLength == 0) {
				i++;
				continue;
			}
			if (i > frameStart)
				list.add(new H264Frame(data, frameStart, headLength, i - frameStart));
			frameStart = i;
			headLength = codeLength;
			i += codeLength;
		}
		if (data.length > frameStart)
			list.add(new H264Frame(data, frameStart, headLength, data.length - frameStart));
	}

	/**
	 * @return 4 for 00 00 00 01, 3 for 00 00 01 at offset, else 0
	 */
	private static int startCodeLength(byte[] data, int offset) {
		if (data[offset] != 0 || data[offset + 1] != 0)
			return 0;
		if (data[offset + 2] == 1)
			return 3;
		if (offset + 3 < data.length && data[offset + 2] == 0 && data[offset + 3] == 1)
			return 4;
		return 0;
	}
}
