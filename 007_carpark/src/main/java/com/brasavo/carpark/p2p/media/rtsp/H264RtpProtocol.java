/*
 * Reassembles H.264 video carried in RTP packets into Annex-B frames, each starting with the start
 * code 00 00 00 01, and hands them to an RtpDataHandler. parseRtpData passes video-channel packets
 * to handleRtpVideo, which strips the RTP header, reads the NAL type and feeds byte runs to
 * pushAndHandleFrame. That method appends them to one shared 1 MiB buffer whose fill level
 * persists between packets, so the fragments of one NAL unit build up across calls until a new
 * start code or a forced flush emits the buffer. Because this state is shared, calls go through
 * the synchronized parseRtpData.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import com.brasavo.framework.LogUtil;

public class H264RtpProtocol implements RtpProtocol {

    private final static int FF = 0xff;
    
    private final static byte[] H264SPLIT = new byte[]{0, 0, 0, 1};
    /**
     * Holds the frame being built; videoRTPBufIndex counts its valid bytes and is reset to 0
     * whenever the buffer is emitted or dropped.
     */
    private byte[] videoRTPBuf = new byte[1024 * 1024];
    private volatile int videoRTPBufIndex = 0;
    /**
     * Each emission allocates a fresh array here, so the callback gets a copy that later packets
     * do not overwrite.
     */
    private byte[] temp;
    /**
     * One-byte scratch array holding the NAL header rebuilt from an FU-A packet.
     */
    private byte[] videoNalTemp = new byte[1];

    private SDPMedia sdpMedia;

    /**
     * Packets for any channel other than CHANNEL_VIDEO are ignored; synchronization keeps
     * concurrent callers from interleaving bytes in the shared buffer.
     */
    public synchronized void parseRtpData(byte[] data, int offset, int length, int channelFlag, RtpDataHandler callback) {
        if (channelFlag == RtpDataHandler.CHANNEL_VIDEO) {
            handleRtpVideo(data, offset, length, callback);
        }
    }

    public int getRtpType() {
        return F_VIDEO_RTP;
    }

    public SDPMedia getSdpMedia() {
        return sdpMedia;
    }

    public void setSdpMedia(SDPMedia sdpMedia) {
        this.sdpMedia = sdpMedia;
    }

    // Accumulates NAL data; a new start code or forcePush hands the buffered frame to the callback
    private void pushAndHandleFrame(RtpDataHandler callback, byte[] pushVideoData, int pushDataOffset, int pushDataLength, boolean forcePush) {
        // A zero-length push returns here, so it neither appends nor flushes, even with forcePush.
        if (pushDataLength == 0) {
            if (pushDataLength < 4) {
                return;
            }

            if (pushVideoData[pushDataOffset] == H264SPLIT[0] && pushVideoData[pushDataOffset + 1] == H264SPLIT[1]
                    && pushVideoData[pushDataOffset + 2] == H264SPLIT[2] && pushVideoData[pushDataOffset + 3] == H264SPLIT[3]) {
                videoRTPBuf[videoRTPBufIndex++] = H264SPLIT[0];
                videoRTPBuf[videoRTPBufIndex++] = H264SPLIT[1];
                videoRTPBuf[videoRTPBufIndex++] = H264SPLIT[2];
                videoRTPBuf[videoRTPBufIndex++] = H264SPLIT[3];
                pushDataOffset += 4;
                pushDataLength -= 4;
            }
        }

        if (pushDataLength > 0) {
            // A chunk that starts with a start code begins a new NAL unit: whatever is already
            // buffered is emitted as one frame first, and the chunk then becomes the start of the
            // buffer.
            if (pushVideoData[pushDataOffset] == H264SPLIT[0] && pushVideoData[pushDataOffset + 1] == H264SPLIT[1]
                    && pushVideoData[pushDataOffset + 2] == H264SPLIT[2] && pushVideoData[pushDataOffset + 3] == H264SPLIT[3]) {
                // Fewer than 6 buffered bytes, such as a lone start code with at most one header
                // byte, are discarded instead of emitted.
                if (videoRTPBufIndex < 6) {
                    videoRTPBufIndex = 0;
                } else {
                    temp = new byte[videoRTPBufIndex];
                    videoRTPBufIndex = 0;
                    System.arraycopy(videoRTPBuf, 0, temp, 0, temp.length);

                    try {
                        callback.onHandleRtpData(RtpDataHandler.CHANNEL_VIDEO, RtpDataHandler.DATA_TYPE_H264, temp, 0, temp.length);
                    } catch (Exception e) {
                        LogUtil.getLog().warn("处理H264帧异常" + e);
                    }
                }

                // After the reset above the buffer is empty, so this drops only a chunk larger
                // than the whole buffer.
                while (pushDataLength > videoRTPBuf.length - videoRTPBufIndex) {
                    return;
                }
                System.arraycopy(pushVideoData, pushDataOffset, videoRTPBuf, videoRTPBufIndex, pushDataLength);
                videoRTPBufIndex += pushDataLength;
            } else {
                // On overflow the partial frame is thrown away together with this chunk, and
                // accumulation restarts from empty.
                if (videoRTPBuf.length - videoRTPBufIndex < pushDataLength) {
                    videoRTPBufIndex = 0;
                } else {
                    System.arraycopy(pushVideoData, pushDataOffset, videoRTPBuf, videoRTPBufIndex, pushDataLength);
                    videoRTPBufIndex += pushDataLength;
                }
            }
        }

        // forcePush emits everything buffered; this is how single-NAL packets and the last FU-A
        // fragment close their frame.
        if (forcePush && videoRTPBufIndex > 0) {
            temp = new byte[videoRTPBufIndex];
            videoRTPBufIndex = 0;
            System.arraycopy(videoRTPBuf, 0, temp, 0, temp.length);

            try {
                callback.onHandleRtpData(RtpDataHandler.CHANNEL_VIDEO, RtpDataHandler.DATA_TYPE_H264, temp, 0, temp.length);
            } catch (Exception e) {
                LogUtil.getLog().warn("处理H264帧异常" + e);
            }
        }
    }

    private void handleRtpVideo(byte[] rtpPackage, int packageOffset, int rtpPackageLength, RtpDataHandler callback) {
        // The minimum is the 12 fixed header bytes plus at least one payload byte.
        if (rtpPackageLength < 13) {
            return;
        }

        int V_P_X_CC = rtpPackage[packageOffset] & 0xff;
        int CSRC_COUNT = V_P_X_CC & 0x0F;

        // The header is 12 bytes plus 4 per CSRC; for example, a first byte of 0x82 has CSRC count
        // 2, giving 20.
        int headSize = 12;

        if (CSRC_COUNT > 0) {
            headSize += CSRC_COUNT * 4;
        }

        if (rtpPackageLength <= headSize) {
            return;
        }

        packageOffset += headSize;
        rtpPackageLength -= headSize;
        // The first payload byte is the NAL header or FU indicator, and its low five bits select
        // the packetization handled below.
        int F_NRI_TYPE = rtpPackage[packageOffset];
        int naluType = F_NRI_TYPE & 0x1f;

        // Type 0 is treated as a payload already in Annex-B form: it is passed on whole and
        // flushed, but only if it begins with a start code.
        if (naluType == 0) {
            if (rtpPackageLength < 6) {
                return;
            }
            if (rtpPackage[packageOffset] == H264SPLIT[0] && rtpPackage[packageOffset + 1] == H264SPLIT[1]
                    && rtpPackage[packageOffset + 2] == H264SPLIT[2] && rtpPackage[packageOffset + 3] == H264SPLIT[3]) {
                pushAndHandleFrame(callback, rtpPackage, packageOffset, rtpPackageLength, true);
            }
        } else if (naluType >= 1 && naluType <= 23) {
            // single NAL unit packet
            if (rtpPackageLength < 2) {
                return;
            }
            // The start code is pushed first, which flushes any previous frame, and then the NAL
            // unit with forcePush, so one packet yields one frame; for example, a 20-byte payload
            // is emitted as 24 bytes. Other types from 1 to 23, apart from the access unit
            // delimiter, are dropped.
            if (naluType == H264Frame.NonIDR || naluType == H264Frame.IDR || naluType == H264Frame.SEI || naluType == H264Frame.SPS
                    || naluType == H264Frame.PPS) {
                pushAndHandleFrame(callback, H264SPLIT, 0, H264SPLIT.length, false);
                pushAndHandleFrame(callback, rtpPackage, packageOffset, rtpPackageLength, true);
            } else if (naluType == H264Frame.AccessUnitDelimiter) {
                if (rtpPackageLength < 7) {
                    return;
                }

                // For an access unit delimiter, the bytes after the header byte are used only if
                // they begin with a start code; the header byte itself is skipped.
                if (rtpPackage[packageOffset + 1] == H264SPLIT[0] && rtpPackage[packageOffset + 2] == H264SPLIT[1]
                        && rtpPackage[packageOffset + 3] == H264SPLIT[2] && rtpPackage[packageOffset + 4] == H264SPLIT[3]) {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 1, rtpPackageLength - 1, true);
                }
            }
        } else if (naluType == 28) {
            // FU-A fragmentation unit
            if (rtpPackageLength < 3) {
                return;
            }
            // In the FU header, bit 7 is S (first fragment), bit 6 is E (last fragment), bit 5 is
            // reserved and must be 0, and the low five bits are the original NAL type.
            int S_E_R_TYPE = rtpPackage[packageOffset + 1] & 0xff;
            int S = S_E_R_TYPE >> 7;
            int E = (S_E_R_TYPE & 0x40) >> 6;
            int R = (S_E_R_TYPE & 0x20) >> 5;
            if (R != 0) {
                return;
            }
            // The original NAL header takes F and NRI from the indicator and the type from the FU
            // header; for example, indicator 0x7C and FU header 0x85 give 0x65, an IDR slice with
            // S=1 and E=0.
            byte NALU = (byte) ((F_NRI_TYPE & 0xE0) | (S_E_R_TYPE & 0x1F));
            int type = NALU & 0x1f;
            // For delimiter and type-0 fragments no start code or header is synthesized: the
            // fragment payload after the two FU bytes is appended as is, and the E fragment
            // flushes.
            if (type == H264Frame.AccessUnitDelimiter) {
                if (S == 1) {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, false);
                } else if (E == 1) {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, true);
                } else {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, false);
                }
            } else if (type == H264Frame.NonIDR || type == H264Frame.IDR || type == H264Frame.SEI || type == H264Frame.SPS || type == H264Frame.PPS) {
                // A first fragment pushes the start code, the rebuilt header and then the payload,
                // none of them forced; middle fragments append, and the end fragment forces
                // emission of the whole reassembled unit.
                if (S == 1) {
                    pushAndHandleFrame(callback, H264SPLIT, 0, H264SPLIT.length, false);
                    videoNalTemp[0] = NALU;
                    pushAndHandleFrame(callback, videoNalTemp, 0, 1, false);
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, false);
                } else if (E == 1) {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, true);
                } else {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, false);
                }
            } else if (type == 0) {
                if (S == 1) {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, false);
                } else if (E == 1) {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, true);
                } else {
                    pushAndHandleFrame(callback, rtpPackage, packageOffset + 2, rtpPackageLength - 2, false);
                }
            }

        }

    }
}
