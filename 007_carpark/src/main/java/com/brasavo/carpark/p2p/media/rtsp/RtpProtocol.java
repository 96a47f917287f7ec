/*
 * Parses RTP packets for one SDP media description and reports their payloads to an
 * RtpDataHandler. The F_ constants identify stream types, and getRtpType returns one of them.
 */
package com.brasavo.carpark.p2p.media.rtsp;

public interface RtpProtocol {

    public final static int F_VIDEO_RTP = 0;
    public final static int F_VIDEO_RTCP = 1;
    public final static int F_AUDIO_RTP = 2;
    public final static int F_AUDIO_RTCP = 3;

    void parseRtpData(byte[] data, int offset, int length, int channelFlag, RtpDataHandler callback);

    int getRtpType();

    SDPMedia getSdpMedia();

    void setSdpMedia(SDPMedia sdpMedia);
}
