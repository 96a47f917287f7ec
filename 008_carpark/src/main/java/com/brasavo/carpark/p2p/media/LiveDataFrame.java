package com.brasavo.carpark.p2p.media;

/**
 * One frame of a camera's live stream on its way to the media server: a slice of a byte array
 * with its frame type (0 H.264 video, 1 audio, 2 SDP), data type and running frame index.
 */
public class LiveDataFrame {

	private byte[] data;
	private int dataOffset;
	private int dataLength;
	/**
	 * 帧类型 0:H264视频帧 1:音频帧 2:SDP
	 */
	private int frameType;
	private int dataType;
	/**
	 * 帧索引
	 */
	private int frameIndex;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getDataOffset() {
		return dataOffset;
	}

	public void setDataOffset(int dataOffset) {
		this.dataOffset = dataOffset;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public int getFrameType() {
		return frameType;
	}

	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}
}
