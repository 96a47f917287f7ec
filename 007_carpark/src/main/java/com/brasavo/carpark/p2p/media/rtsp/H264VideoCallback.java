/*
 * Receives a byte array of H.264 video data on each call.
 */
package com.brasavo.carpark.p2p.media.rtsp;

public interface H264VideoCallback {
    public void handleH264VideoData(byte[] rtpPacketData);
}
