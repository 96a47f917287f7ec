/*
 * Builds RtpProtocol parsers for SDP media and produces RTCP feedback packets. createRtpProtocol
 * looks up a parser class by encoding name in a per-kind registry, instantiates it by reflection
 * and attaches the media description. createLocalSsrc hands out identifiers from a shared atomic
 * counter. createRtcpBuf builds a receiver report plus an SDES packet, using a CNAME generated
 * once when the class loads.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.RandomStringGenerator;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RtpProtocolFactory {
    public final static String H264 = "H264";
    /**
     * Maps an exact encoding name to a parser class; lookups are case-sensitive, and only "H264"
     * is registered, for video.
     */
    private final static Map<String, Class<?>> rtpProtocolVideoMap = new HashMap<>();
    /**
     * Nothing is registered here, so audio media always yields null.
     */
    private final static Map<String, Class<?>> rtpProtocolAudioMap = new HashMap<>();

    /**
     * Seeded with the low 32 bits of the current time in milliseconds, so the starting point
     * depends on when the class loads.
     */
    private static AtomicInteger LOCALSSRC = new AtomicInteger((int) System.currentTimeMillis());
    public final static byte[] CNAME;

    static {
        rtpProtocolVideoMap.put(H264, H264RtpProtocol.class);

        // Eight random characters, generated once and reused in every SDES packet.
        CNAME = RandomStringGenerator.getDefaultInstance().getNewString(8).getBytes();
    }

    /**
     * Returns null for a null or empty encoding, for media that is neither video nor audio, or for
     * an unregistered encoding; failure to instantiate the class becomes a RuntimeException.
     */
    public static RtpProtocol createRtpProtocol(SDPMedia sdpMedia) {
        if (sdpMedia == null || sdpMedia.getEncoding() == null || sdpMedia.getEncoding().length() == 0) {
            return null;
        }

        Class<?> rtpClass = null;
        if (sdpMedia.isVideo()) {
            rtpClass = rtpProtocolVideoMap.get(sdpMedia.getEncoding());
        } else if (sdpMedia.isAudio()) {
            rtpClass = rtpProtocolAudioMap.get(sdpMedia.getEncoding());
        } else {
            return null;
        }

        if (rtpClass != null) {
            try {
                RtpProtocol protocol = (RtpProtocol) rtpClass.newInstance();
                protocol.setSdpMedia(sdpMedia);
                return protocol;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            return null;
        }
    }

    /**
     * A 0 from the counter is skipped by incrementing again, so 0 is not handed out as an SSRC.
     */
    public static int createLocalSsrc() {
        int newValue = LOCALSSRC.incrementAndGet();
        if (newValue == 0) {
            newValue = LOCALSSRC.incrementAndGet();
        }

        return newValue;
    }

    // RTCP receiver report followed by an SDES packet carrying CNAME
    public static ByteBuffer createRtcpBuf(int localSsrc, int rtpFrameSSRC, int latestRtpFrameSeq, int resetRtpFrameSeqCount, int lastLSR, long lastRevRtcpMills) {
        // The 52 bytes are a 32-byte receiver report followed by a 20-byte SDES packet. In the
        // report header, the first byte 0x81 means version 2 with one report block, 0xC9 is type
        // 201, and the length is 7 words.
        ByteBuffer buffer = ByteBuffer.allocate(52);
        buffer.put((byte) 0x81);
        buffer.put((byte) 0xc9);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x07);
        buffer.putInt(localSsrc );

        buffer.putInt(rtpFrameSSRC);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xFF);
        // Adds 65536 for each sequence wrap; for example, sequence 100 after 2 resets gives
        // 131172.
        int extended_seq_num = latestRtpFrameSeq +
                65536 * resetRtpFrameSeqCount;
        buffer.putInt(extended_seq_num);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) (System.currentTimeMillis() % 7 + 0xf1));
        buffer.putInt(lastLSR);
        long time = ServiceUtil.getServiceContext().currentTimeMillis() - lastRevRtcpMills;
        // Converts the delay since the last received RTCP from milliseconds to 1/65536-second
        // units; for example, 500 ms gives 32768.
        time = time * 65536 / 1000;
        buffer.putInt((int) time);
        // The SDES header 0x81/0xCA means version 2, one chunk, type 202, and a length of 4 words.
        buffer.put((byte) 0x81);
        buffer.put((byte) 0xCA);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x04);
        buffer.putInt(rtpFrameSSRC);
        // Item type 1 (CNAME) with length 8 is followed by two zero bytes that end the chunk and
        // pad it to a 4-byte boundary.
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x08);
        buffer.put(RtpProtocolFactory.CNAME);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        // flip readies the buffer for reading all 52 bytes from position 0.
        buffer.flip();

        return buffer;
    }
}
