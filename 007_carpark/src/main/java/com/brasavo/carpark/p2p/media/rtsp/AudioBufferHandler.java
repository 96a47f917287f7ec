/*
 * Callback that receives audio data wrapped in a ByteBuffer, one buffer per call.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import java.nio.ByteBuffer;

public interface AudioBufferHandler {
    void onHandleAudioBuffer(ByteBuffer byteBuffer);
}
