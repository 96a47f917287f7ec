/*
 * Receives RTSP responses from RtspProtocol in stages: status line, headers, body when one is
 * read, then finish, each time with the same response object.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import org.apache.mina.core.session.IoSession;

public interface RtspResponseModelHandler extends RtpDataHandler
{
    void onReceiveStatusFinish(IoSession session, RtspResponseModel response);

    void onReceiveHeaderFinish(IoSession session, RtspResponseModel response);

    void onReceiveBodyFinish(IoSession session, RtspResponseModel response);
    void onReceiveFinish(IoSession session, RtspResponseModel response);
}
