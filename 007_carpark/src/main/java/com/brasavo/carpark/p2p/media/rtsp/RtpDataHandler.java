/*
 * Receives payload bytes tagged with a channel and a data type; H264RtpProtocol delivers each
 * reassembled video frame here.
 */
package com.brasavo.carpark.p2p.media.rtsp;

public interface RtpDataHandler {
    int CHANNEL_VIDEO = 0;
    int CHANNEL_AUDIO = 1;

    int DATA_TYPE_H264 = 0;
    int DATA_TYPE_AUDIO_AAC = 1;

    void onHandleRtpData(int channel, int dataType, byte[] pushVideoData, int pushDataOffset, int pushDataLength);
}
