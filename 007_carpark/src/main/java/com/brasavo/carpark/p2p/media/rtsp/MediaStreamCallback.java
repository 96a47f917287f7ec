/*
 * Extends RtpDataHandler with connection lifecycle, error, SDP text and ready-to-play
 * notifications for one stream.
 */
package com.brasavo.carpark.p2p.media.rtsp;

public interface MediaStreamCallback extends RtpDataHandler {

    void onException(int connectErrorCode, Throwable ioe);

    void onConnect();

    void onDisconnect();

    void onSdp(String sdp);

    void onReadyPlay();
}
