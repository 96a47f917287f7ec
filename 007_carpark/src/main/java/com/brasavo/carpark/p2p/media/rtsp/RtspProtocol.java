/*
 * Parses the byte stream an RTSP server sends on one MINA session and serializes outgoing
 * requests. Until the session is marked as playing, bytes are read as text responses: status line,
 * headers, then an optional body of Content-Length bytes, with the handler told as each stage
 * completes. Once the PLAYING_FLAG attribute is true, bytes are read as interleaved frames ('$',
 * channel byte, 16-bit length, payload). Channel 0 frames go to the video RtpProtocol and channel
 * 2 frames to the audio one. Channel 1 RTCP sender reports and video RTP headers feed a receiver
 * report written back on channel 1. All parse state lives in instance fields carried across calls,
 * so one instance must see one session's bytes in arrival order.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class RtspProtocol {
    /**
     * States of the text-response parser kept in parseType.
     */
    private static final int WAIT_STATUS = 0;
    private static final int WAIT_HEADER = 1;
    private static final int WAIT_BODY = 2;
    private static final char BLANK_SPACE = ' ';
    private static final char CR = '\r';
    private static final char LF = '\n';
    private static final char COLON = ':';
    /**
     * Holds the current line's bytes, including its CR; its length also caps the Content-Length
     * that will be read as a body.
     */
    private byte[] cacheBuffer = new byte[65550]; //缓存的长度
    /**
     * ASCII '$', which starts every interleaved frame.
     */
    private static final byte RTP_INTERLEAVED_MAGIC = (byte) 0x24;
    /**
     * States of the interleaved-frame parser kept in rtpFrameParseType.
     */
    private static final int WAIT_MAGIC = 0;
    private static final int WAIT_CHANNEL_TYPE = 1;
    private static final int WAIT_LENGTH_HIGH = 2;
    private static final int WAIT_LENGTH_LOW = 3;
    private static final int WAIT_PAYLOAD = 4;
    /**
     * Holds one whole frame: the 4 header bytes at indexes 0-3, then the payload from index 4.
     * rtpFrameLengthIndex is the fill count.
     */
    private byte[] rtpFrameBufer = new byte[65550];
    private int rtpFrameLengthIndex = 0;
    private int rtpFrameLength = 0;//rtp 数据的长度.
    private int rtpFrameParseType = 0;
    /**
     * Shared position: while reading lines it is the write index into cacheBuffer, and in
     * WAIT_BODY it is the write index into the body.
     */
    private volatile int index = 0;
    private volatile int parseType = 0;

    /**
     * After a CR the state moves to WAIT_LF, and only an LF right after it ends the line.
     */
    private static final int WAIT_CR = 0;
    private static final int WAIT_LF = 1;
    private volatile int wait_line_end = 0;
    private static final String CHARSET = "UTF-8";
    /**
     * Response being assembled; it is null between responses and created lazily.
     */
    private volatile RtspResponseModel response;
    private RtpProtocol rtpVideoProtocol;
    private RtpProtocol rtpAudioProtocol;

    public RtpProtocol getRtpVideoProtocol() {
        return rtpVideoProtocol;
    }

    public void setRtpVideoProtocol(RtpProtocol rtpVideoProtocol) {
        this.rtpVideoProtocol = rtpVideoProtocol;
    }

    public RtpProtocol getRtpAudioProtocol() {
        return rtpAudioProtocol;
    }

    public void setRtpAudioProtocol(RtpProtocol rtpAudioProtocol) {
        this.rtpAudioProtocol = rtpAudioProtocol;
    }

    /**
     * Clears only the text-parser state. Interleaved-frame progress and the RTP/RTCP tracking
     * fields are kept.
     */
    public synchronized void reset() {
        response = null;
        wait_line_end = WAIT_CR;
        parseType = WAIT_STATUS;
        index = 0;
    }

    /**
     * Consumes bytes until the buffer is empty or the session is flagged as playing, keeping
     * partial lines and bodies in fields between calls.
     */
    private synchronized void handleRtspData(IoSession session, IoBuffer buffer, RtspResponseModelHandler responseModelHandler) {
        while (buffer.hasRemaining()) {
            // Checked on every pass so that once the flag is set (a handler callback receives the
            // session), no further bytes are taken as text.
            if (Boolean.TRUE.equals(session.getAttribute(PLAYING_FLAG))) {
                // The remaining bytes are interleaved frames; parse hands them to the RTP loop.
                return;
            }
            if (parseType == WAIT_STATUS) {
                if (response == null) {
                    response = new RtspResponseModel();
                }
                String line = readLine(buffer);
                if (line == null) {
                    return;
                }
                // Lines that are not a valid status line are dropped and the state stays
                // WAIT_STATUS, so stray bytes before a response are skipped line by line.
                if (parseStatusLine(response, line)) {
                    parseType = WAIT_HEADER;
                    index = 0;
                    if (responseModelHandler != null) {
                        responseModelHandler.onReceiveStatusFinish(session, response);
                    }
                }
            } else if (parseType == WAIT_HEADER) {
                String line = readLine(buffer);
                if (line == null) {
                    return;
                }
                line = line.trim();
                // A non-empty line is a header; one with no colon is ignored. An empty line ends
                // the header block.
                if (line.length() > 0) {
                    int x = line.indexOf(COLON);
                    if (x == -1) {
                        continue;
                    }
                    String key = line.substring(0, x).trim();
                    String value = line.substring(x + 1).trim();
                    response.getHeaders().put(key, value);
                } else {
                    if (responseModelHandler != null) {
                        responseModelHandler.onReceiveHeaderFinish(session, response);
                    }
                    String len = response.getHeaders().get("Content-Length");
                    if (len != null && len.length() > 0) {
                        int contentLength = Integer.parseInt(len);
                        // A zero length or one larger than cacheBuffer ends the response without a
                        // body. A 0-to-65550 range is therefore the only one read as a body.
                        if (contentLength == 0 || contentLength > cacheBuffer.length) {
                            //no body, or body too large to read
                            try {
                                if (responseModelHandler != null) {
                                    responseModelHandler.onReceiveFinish(session, response);
                                }
                            } finally {
                                reset();
                            }
                            // Remaining bytes are processed as the start of the next response.
                            continue;
                        }
                        // The body array is sized to Content-Length, and index now counts body
                        // bytes.
                        response.setBody(new byte[contentLength]);
                        index = 0;
                        parseType = WAIT_BODY;
                    } else {
                        // Without Content-Length, the blank line completes the response.
                        try {
                            if (responseModelHandler != null) {
                                responseModelHandler.onReceiveFinish(session, response);
                            }
                        } finally {
                            reset();
                        }
                    }
                }
            } else if (parseType == WAIT_BODY) {
                // Copies one byte per loop pass. The response finishes when index reaches the body
                // length.
                response.getBody()[index++] = buffer.get();
                if (index == response.getBody().length) {
                    // The nested finally blocks make sure onReceiveFinish is still attempted and
                    // reset still runs if an earlier callback throws.
                    try {
                        if (responseModelHandler != null) {
                            responseModelHandler.onReceiveBodyFinish(session, response);
                        }
                    } finally {
                        try {
                            if (responseModelHandler != null) {
                                responseModelHandler.onReceiveFinish(session, response);
                            }
                        } finally {
                            reset();
                        }
                    }
                }
            } else {
                // An unknown state restarts the text parser.
                reset();
            }
        }
    }

    /**
     * Entry point for every received buffer. It either runs the frame loop or the text parser; the
     * text parser recurses back here if it stops with bytes left.
     */
    public synchronized void parse(IoSession session, IoBuffer buffer, RtspResponseModelHandler responseModelHandler) {
        Boolean PLAYING = (Boolean) session.getAttribute(RtspProtocol.PLAYING_FLAG);
        if (PLAYING == null || !PLAYING) {
            // While a PLAY reply is awaited, the first byte is peeked without consuming it,
            // because the server may start streaming frames without sending a text reply.
            if (session.getAttribute(WAIT_PLAY_RESPONSE) != null) {
                int pos = buffer.position();
                byte b = buffer.get();
                buffer.position(pos);
                // Only when no frame is half-parsed does a '$' mean the stream switched. A 200 OK
                // is then synthesized from the CSeq stored in the attribute and the current Date,
                // and the handler callbacks are driven as for a real reply.
                if (rtpFrameParseType == WAIT_MAGIC && b == RTP_INTERLEAVED_MAGIC) {
                    Object cseQ = session.getAttribute(WAIT_PLAY_RESPONSE);
                    if (responseModelHandler != null && cseQ != null) {
                        if (response == null) {
                            response = new RtspResponseModel();
                        }
                        response.setVersion("RTSP/1.0");
                        response.setCode("200");
                        response.setStatus("OK");
                        responseModelHandler.onReceiveStatusFinish(session, response);
                        response.getHeaders().put("CSeq", cseQ.toString());
                        response.getHeaders().put("Date", new Date().toString());
                        responseModelHandler.onReceiveHeaderFinish(session, response);
                        responseModelHandler.onReceiveFinish(session, response);
                        reset();
                        // Re-read because the handler calls may have set the flag; if it is still
                        // not true, the bytes go to the text parser.
                        PLAYING = (Boolean) session.getAttribute(PLAYING_FLAG);
                    }
                }
            }
        }
        if (PLAYING != null && PLAYING) {
            while (buffer.hasRemaining()) {
                // Guards the next write into rtpFrameBufer; the frame collected so far is dropped.
                if (rtpFrameLengthIndex >= rtpFrameBufer.length) {
                    //缓冲区满了仍然没找发现帧头,重置.
                    rtpFrameLengthIndex = 0;
                    rtpFrameLength = 0;
                    rtpFrameParseType = WAIT_MAGIC;
                }
                byte b = buffer.get();
                // Bytes before a '$' are discarded, which resynchronizes on the next frame start.
                if (rtpFrameParseType == WAIT_MAGIC) {
                    if (b == RTP_INTERLEAVED_MAGIC) {
                        rtpFrameBufer[rtpFrameLengthIndex++] = b;
                        rtpFrameParseType = WAIT_CHANNEL_TYPE;
                    } else {
                        rtpFrameLengthIndex = 0;
                        rtpFrameLength = 0;
                    }
                } else if (rtpFrameParseType == WAIT_CHANNEL_TYPE) {
                    rtpFrameBufer[rtpFrameLengthIndex++] = b;
                    rtpFrameParseType = WAIT_LENGTH_HIGH;
                } else if (rtpFrameParseType == WAIT_LENGTH_HIGH) {
                    rtpFrameBufer[rtpFrameLengthIndex++] = b;
                    rtpFrameParseType = WAIT_LENGTH_LOW;
                } else if (rtpFrameParseType == WAIT_LENGTH_LOW) {
                    rtpFrameBufer[rtpFrameLengthIndex++] = b;
                    // Big-endian payload length from header bytes 2 and 3, e.g. 0x01 0x2C gives
                    // 300. A zero length drops the header and resynchronizes.
                    int len = ((rtpFrameBufer[2] & 0xff) << 8) | (rtpFrameBufer[3] & 0xff);
                    if (len <= 0 || len > rtpFrameBufer.length - 4) {
                        rtpFrameLengthIndex = 0;
                        rtpFrameLength = 0;
                        rtpFrameParseType = WAIT_MAGIC;
                    } else {
                        rtpFrameLength = len;
                        rtpFrameParseType = WAIT_PAYLOAD;
                    }
                } else if (rtpFrameParseType == WAIT_PAYLOAD) {
                    rtpFrameBufer[rtpFrameLengthIndex++] = b;
                    // A frame is complete when the header plus payload is filled, e.g. 300 + 4 =
                    // 304 bytes.
                    if (rtpFrameLengthIndex == rtpFrameLength + 4) {
                        try {
                            // Channel byte from the frame header: 0 routes to video, 2 to audio,
                            // and any other channel reaches only preHandleRtpData.
                            int channelFlag = rtpFrameBufer[1] & 0xff;
                            preHandleRtpData(session, rtpFrameBufer, 4, rtpFrameLengthIndex - 4, channelFlag);
                            RtpProtocol rtpProtocol = null;
                            if (channelFlag == 0) {
                                rtpProtocol = getRtpVideoProtocol();
                            } else if (channelFlag == 2) {
                                rtpProtocol = getRtpAudioProtocol();
                            }
                            if (rtpProtocol != null) {
                                rtpProtocol.parseRtpData(rtpFrameBufer, 4, rtpFrameLengthIndex - 4, rtpFrameBufer[1] & 0xff, responseModelHandler);
                            }
                        } finally {
                            rtpFrameLengthIndex = 0;
                            rtpFrameLength = 0;
                            rtpFrameParseType = WAIT_MAGIC;
                        }
                    }
                }
            }
        } else {
            handleRtspData(session, buffer, responseModelHandler);
            // readLine returns null only on an empty buffer, so bytes remain only when the PLAYING
            // check stopped the text parser; the recursion sends them to the frame loop.
            if (buffer.hasRemaining()) {
                parse(session, buffer, responseModelHandler);
            }
        }
    }

    /**
     * Inspects the frame payload (offset 4) before it reaches RtpProtocol. Channel 0 is video RTP,
     * and channel 1 is treated as the RTCP channel paired with it.
     */
    private void preHandleRtpData(IoSession session, byte[] data, int offset, int length, int channelFlag) {
        if (channelFlag == 0) {
            parseVideoRtpHeadData(session, data, offset, length);
        } else if (channelFlag == 2) {
            //audio RTP headers are not inspected
        } else if (channelFlag == 1) {
            parseRtcpVideoData(data, offset, length);
        }
    }

    /**
     * PT (packet type): 8 bits
     * Identifies the RTCP packet type.  The value is constant and defined
     * to be PT = 200 for an SR packet.
     */
    private void parseRtcpVideoData(byte[] data, int offset, int length) {
        if (length < 4) {
            return;
        }
        int type = data[offset + 1] & 0xff;
        if (type == 200) {
            if (length >= 20) {
                //SR 类型
                lastLSR = BytesTool.bytesToInt(data, offset + 10);
                this.lastRevRtcpC8Mills = ServiceUtil.getServiceContext().currentTimeMillis();
            }
        }

    }

    /**
     * Tracking state for the video RTP stream, used to build receiver reports.
     */
    private volatile long lastRevRtpFrameMills;
    private volatile int rtpFrameSSRC;//报头中的SSRC
    /**
     * -1 means no video packet has been seen yet.
     */
    private volatile int latestRtpFrameSeq = -1;
    /**
     * Counts wraps of the 16-bit sequence number.
     */
    private volatile int resetRtpFrameSeqCount;//序号重置次数
    private volatile int latestRtpFrameTimestamp;
    /**
     * The previous packet's timestamp and sequence, visible within the package.
     */
    volatile int lastRtpFrameTimestamp;
    volatile int lastRtpFrameSeq;
    /**
     * Zero until the first video packet starts the report timer.
     */
    private volatile long lastSendRtcpFramemills;
    /**
     * Created lazily, then reused for every report.
     */
    private volatile int localSsrc;

    private volatile long lastRevRtcpC8Mills;
    private volatile int lastLSR;

    /**
     * Reads the 12-byte RTP fixed header: sequence at bytes 2-3, timestamp at 4-7, SSRC at 8-11.
     * Payloads shorter than 12 bytes are ignored.
     */
    public void parseVideoRtpHeadData(IoSession session, byte[] data, int offset, int length) {
        if (length < 12) {
            return;
        }
        lastRevRtpFrameMills = ServiceUtil.getServiceContext().currentTimeMillis();
        int seq = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
        int timestamp = BytesTool.bytesToInt(data, offset + 4);
        rtpFrameSSRC = BytesTool.bytesToInt(data, offset + 8);
        if (latestRtpFrameSeq >= 0) {
            // A drop of 255 or more counts as a wrap: 65530 followed by 3 is a drop of 65527, so
            // the count rises. 100 followed by 90 is a drop of 10, so it does not.
            if (seq < latestRtpFrameSeq && latestRtpFrameSeq - seq >= 255) {//认为发生一次循环
                resetRtpFrameSeqCount++;
            }
            // The previous values are copied before the latest ones are overwritten.
            lastRtpFrameTimestamp = latestRtpFrameTimestamp;
            lastRtpFrameSeq = latestRtpFrameSeq;
        }
        this.latestRtpFrameSeq = seq;
        this.latestRtpFrameTimestamp = timestamp;
        // The first packet only starts the timer; no report is sent.
        if (lastSendRtcpFramemills == 0) {
            lastSendRtcpFramemills = lastRevRtpFrameMills;
        } else {
            long currentTimeMillis = lastRevRtpFrameMills;
            long gz = currentTimeMillis - lastSendRtcpFramemills;
            // The timer restarts every five seconds, but a report is written only once a sender
            // report has been received.
            if (gz >= 5 * 1000) {//时间间隔超过5秒,发送一次RTCP
                lastSendRtcpFramemills = currentTimeMillis;
                if (lastRevRtcpC8Mills > 0) {

                    if (localSsrc == 0) {
                        localSsrc = RtpProtocolFactory.createLocalSsrc();
                    }
                    // Framed as interleaved channel 1 with a big-endian length, e.g. a 32-byte
                    // report gives header 24 01 00 20.
                    ByteBuffer buffer = RtpProtocolFactory.createRtcpBuf(localSsrc, rtpFrameSSRC, latestRtpFrameSeq, resetRtpFrameSeqCount, lastLSR, lastRevRtcpC8Mills);
                    int sendDataLen = buffer.remaining();
                    IoBuffer sendBuf = IoBuffer.allocate(4 + sendDataLen);
                    sendBuf.put(RTP_INTERLEAVED_MAGIC);
                    sendBuf.put((byte) 1);
                    sendBuf.put((byte) (sendDataLen >> 8));
                    sendBuf.put((byte) (sendDataLen));
                    while (buffer.hasRemaining()) {
                        sendBuf.put(buffer.get());
                    }
                    // Flip sets the limit to the written bytes and the position to 0 so write
                    // sends the whole frame.
                    sendBuf.flip();
                    session.write(sendBuf);
                }
            }
        }
    }

    /**
     * Returns the bytes before a CR that is directly followed by LF. A CR followed by anything
     * else stays in the line, and a bare LF does not end it. It returns null when the buffer runs
     * out, keeping the partial line in cacheBuffer for the next call.
     */
    private String readLine(IoBuffer buffer) {
        while (buffer.hasRemaining()) {
            // reset also drops the response in progress and returns the parser to WAIT_STATUS, so
            // an overlong line restarts response parsing.
            if (index >= cacheBuffer.length) {
                //缓冲区满了仍然没找到行尾,重置.
                reset();
            }
            byte b = buffer.get();
            if (wait_line_end == WAIT_CR) {
                if (b == CR) {
                    wait_line_end = WAIT_LF;
                }
                cacheBuffer[index++] = (byte) b;
            } else if (wait_line_end == WAIT_LF) {
                if (b == LF) {
                    String line;
                    try {
                        // index - 1 excludes the stored CR from the text.
                        line = new String(cacheBuffer, 0, index - 1, CHARSET);
                    } catch (UnsupportedEncodingException e) {
                        line = new String(cacheBuffer, 0, index - 1);
                    }
                    index = 0;
                    wait_line_end = WAIT_CR;
                    return line;
                }
                cacheBuffer[index++] = (byte) b;
                wait_line_end = WAIT_CR;
            }
        }
        return null;
    }

    /**
     * Writes "METHOD URI VERSION\r\n", one "Key: value\r\n" per header in map iteration order, a
     * blank line, then the body. Content-Length is not added here, so it must already be in the
     * headers when a body is sent.
     */
    public static IoBuffer toSendBufer(RtspRequestModel request) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(request.getMethod()).append(BLANK_SPACE).append(request.getUri()).append(BLANK_SPACE).append(request.getVersion()).append(CR).append(LF);
        Map<String, String> headers = request.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> en : headers.entrySet()) {
                sb.append(en.getKey()).append(COLON).append(BLANK_SPACE).append(en.getValue()).append(CR).append(LF);
            }
        }
        sb.append(CR).append(LF);
        byte[] v;
        try {
            v = sb.toString().getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            v = sb.toString().getBytes();
        }
        IoBuffer buf;
        if (request.getBody() != null && request.getBody().length > 0) {
            buf = IoBuffer.allocate(v.length + request.getBody().length);
            buf.put(v);
            buf.put(request.getBody());
            buf.flip();
        } else {
            // A wrapped array already has position 0 and limit at its end, so no flip is needed.
            buf = IoBuffer.wrap(v);
        }
        return buf;
    }

    /**
     * Splits e.g. "RTSP/1.0 200 OK" into "RTSP/1.0", "200" and "OK". The version prefix check
     * ignores case, the code must parse as an integer, and the status keeps any inner spaces.
     * "RTSP/1.0 200" with no reason phrase is rejected because the trimmed line has no second
     * space. The response is modified only on success.
     */
    private static boolean parseStatusLine(RtspResponseModel response, String line) {
        if (line == null || line.length() == 0) {
            return false;
        }
        line = line.trim();
        int x = line.indexOf(BLANK_SPACE);
        if (x == -1) {
            return false;
        }
        String version = line.substring(0, x);
        if (!version.toUpperCase().startsWith("RTSP/")) {
            return false;
        }
        line = line.substring(x + 1);
        x = line.indexOf(BLANK_SPACE);
        if (x == -1) {
            return false;
        }
        String code = line.substring(0, x);
        try {
            Integer.parseInt(code);
        } catch (Exception ex) {
            return false;
        }
        String status = line.substring(x + 1);
        response.setVersion(version);
        response.setCode(code);
        response.setStatus(status);
        return true;
    }

    /**
     * Session attribute keys: PLAYING_FLAG holds a Boolean, and WAIT_PLAY_RESPONSE holds the
     * awaited CSeq, whose toString is copied into the synthesized reply.
     */
    public static final String PLAYING_FLAG = "PLAYING";

    public static final String WAIT_PLAY_RESPONSE = "WAIT_PLAY_RESPONSE";
    public static final String SessionTimeoutSecs_LAG = "SessionTimeoutSecs";

}
