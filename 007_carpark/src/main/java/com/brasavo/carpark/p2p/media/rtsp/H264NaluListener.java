/*
 * Receives H.264 NAL units one at a time as a type, a byte range and a timestamp; the type
 * constants match those in H264Frame.
 */
package com.brasavo.carpark.p2p.media.rtsp;

public interface H264NaluListener {
    public final static int NonIDR = 1;
    public final static int IDR = 5;
    public final static int SEI = 6;
    public final static int SPS = 7;
    public final static int PPS = 8;
    public final static int AccessUnitDelimiter = 9;

    void onFrame(int naluType, byte[] frame, int offset, int length, int timestamp);
}
