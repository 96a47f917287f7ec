/*
 * Describes one H.264 NAL unit as a region of a byte array that may also hold other data. The
 * frame spans frameLength bytes from frameOffset, and its first headLength bytes are a prefix such
 * as a start code, with the NAL unit after it. The accessors derive the payload position and
 * length from these three numbers. An optional time stays -1 until setTime is called.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import com.brasavo.framework.BytesTool;

public class H264Frame {
    public final static int NonIDR = 1;
    public final static int IDR = 5;
    public final static int SEI = 6;
    public final static int SPS = 7;
    public final static int PPS = 8;
    public final static int AccessUnitDelimiter = 9;
    private byte[] data;
    private int frameOffset;
    private int headLength;
    private int frameLength;
    
    /**
     * -1 means no time has been set.
     */
    private int time = -1;

    public H264Frame(byte[] data, int frameOffset, int headLength, int frameLength) {
        this.data = data;
        this.frameOffset = frameOffset;
        this.headLength = headLength;
        this.frameLength = frameLength;
    }

    public int getHeadOffset() {
        return frameOffset;
    }
    
    /**
     * For example, frameOffset 100, headLength 4 and frameLength 30 give data offset 104 and data
     * length 26.
     */
    public int getDataOffset() {
        return frameOffset + headLength;
    }
    
    public int getDataLength() {
        return frameLength - headLength;
    }

    public byte[] getData() {
        return data;
    }

    public int getFrameOffset() {
        return frameOffset;
    }

    public int getHeadLength() {
        return headLength;
    }

    public int getFrameLength() {
        return frameLength;
    }
    
    public String toString() {
        // The hex dump covers the whole frame, prefix included.
        return BytesTool.byteArrayToHexString(data, frameOffset, frameLength);
    }
    
    /**
     * The type is the low five bits of the first payload byte, so 0x65 gives 5 (IDR); a frame with
     * no payload bytes returns -1.
     */
    public int getNaluType() {
        if(frameLength == headLength) {
            return -1;
        }
        return (data[getDataOffset()] & 0x1f);
    }
    
    public int getTime() {
        return time;
    }
    
    public void setTime(int time) {
        this.time = time;
    }

}
