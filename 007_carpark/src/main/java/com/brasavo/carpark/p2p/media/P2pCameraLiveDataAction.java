/*
 * Handles a signed P2P request asking this host to push a camera's live stream to the remote peer
 * over the direct connection. service checks the session and signature, then dispatches on the
 * "op" header, and only connectCamera is handled. connectCamera validates the camera against the
 * runtime equipment and the config cache, then builds one OperationFutureHandler whose listener
 * turns the final outcome into the reply. An RTSP profile is taken from an existing live pusher
 * when its connection is up. Otherwise ONVIF profiles are fetched, normalized and ranked, and the
 * best one is passed to doPush with the same handler.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.MediaProfile;
import com.brasavo.carpark.equipment.onvif.OnvifMediaProfile;
import com.brasavo.carpark.equipment.onvif.RtspUriTool;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.p2p.media.rtsp.RtspConnection;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pTransferTool;
import com.brasavo.framework.p2p.action.SyncRunAction;
import com.brasavo.framework.transfer.ResultResponseMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * 通过p2p直连的方式，拉取相机数据
 * 1、获取相机 rtsp 地址，如果不支持rtsp，则不支持数据拉取。
 * 2、要求内网穿透的局域网内能访问到相机 ip
 */
@ActionMapping("/p2pCameraLiveDataAction")
public class P2pCameraLiveDataAction implements SyncRunAction {

    /**
     * Value of the "op" header that selects connectCamera; the match is exact and case-sensitive.
     */
    private static final String OP_connectCamera = "connectCamera";

    @Override
    public void service(final Receiver request) throws Exception {
        // Without a session nothing is written back, because every reply here is signed with the
        // session's local key.
        final P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
        if (session == null) {
            return;
        }
        // The signature is checked with the peer's key before any header is trusted, while replies
        // are signed with the local key.
        if (!P2pTransferTool.checkSign(request, session.getRemoteSignKey())) {
            P2pTransferTool.doSimpleResponse(request, "SIGN_ERROR", "签名错误", session.getLocalSignKey());
            return;
        }
        String op = request.getHeaderValue("op");
        if (op == null) {
            P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数OP", session.getLocalSignKey());
            return;
        }

        if (OP_connectCamera.equals(op)) {
            this.connectCamera(request, session);
        } else {
            P2pTransferTool.doSimpleResponse(request, "RESP_CODE_METHOD_NOTFOUND", "操作不支持", session.getLocalSignKey());
        }
    }


    /**
     * Either answers at once with an error, or hands the handler to doPush or to the ONVIF lookup,
     * which reply later through the handler's listener.
     */
    private void connectCamera(final Receiver request, final P2pConnSession session) throws Exception {
        String cameraNo = request.getHeaderValue("cameraNo");
        String connectId = request.getHeaderValue("connectId");
        // A missing or empty hseq becomes "0"; the final copy lets the anonymous listeners capture
        // it.
        String hseq = request.getHeaderValue("hseq");
        if (hseq == null || hseq.length() == 0) {
            hseq = "0";
        }
        final String finalHseq = hseq;
        // The runtime equipment record is optional here: its type and health are checked only when
        // it exists, while the config record checked below is required.
        Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(cameraNo);
        if (eq != null) {
            if (eq.getType() != 33) {
                P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "相机编号错误，设备类型不是相机", session.getLocalSignKey());
                return;
            }
            // A known camera that reports it is not working properly is refused before any stream
            // is attempted.
            if (!eq.getEquipmentAction().isWorkingProperly()) {
                P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "无法连接相机，相机工作不正常", session.getLocalSignKey());
                return;
            }
        }
        ChannelEquipmentVo camera = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVo(cameraNo);
        if (camera == null) {
            P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "相机编号错误", session.getLocalSignKey());
            return;
        }
        // The null test comes first so the boxed type is not unboxed when compared with 33; a
        // missing type is rejected like a wrong one.
        if (camera.getEquipment_type() == null || camera.getEquipment_type() != 33) {
            P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "相机编号错误，设备类型不是相机", session.getLocalSignKey());
            return;
        }
        // A missing ONVIF port or an empty IP is refused, since the profile lookup below needs
        // both.
        if (camera.getOnvifPort() == null) {
            P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "相机未配置 Onvif 端口", session.getLocalSignKey());
            return;
        }
        if (camera.getEquipment_ip() == null || camera.getEquipment_ip().length() == 0) {
            P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "相机未配置IP", session.getLocalSignKey());
            return;
        }

        // Both push entries built below use stream type 0 and push type 0.
        int streamType = 0;
        int pushType = 0;
        // This handler is the only path that writes the connect reply: doPush and the ONVIF
        // listener both complete it. Cancelled gives "cancelled", an exception gives its message,
        // a successful map gives SUCCESS, a failed map gives its message, and a null result gives
        // "null response".
        final OperationFutureHandler<ResultResponseMap> handler = ServiceUtil.getServiceContext().createOperationFuture();
        handler.addCompleteListener(new OperationFuture.CompleteListener<ResultResponseMap>() {
            @Override
            public void operationComplete(OperationFuture<ResultResponseMap> future) {
                if (future.isCancelled()) {
                    P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "cancelled", session.getLocalSignKey());
                } else {
                    if (future.getException() != null) {
                        P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", future.getException().getMessage(), session.getLocalSignKey());
                    } else {
                        ResultResponseMap responseMap = future.getResult();
                        if (responseMap != null) {
                            if (responseMap.isSuccess()) {
                                P2pTransferTool.doSimpleResponse(request, "SUCCESS", "SUCCESS", session.getLocalSignKey());
                            } else {
                                P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", responseMap.getResponseMsg(), session.getLocalSignKey());
                            }
                        } else {
                            P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "null response", session.getLocalSignKey());
                        }
                    }
                }
            }

            // Called when waiting on the handler times out; the peer gets a "timeout" service
            // error.
            @Override
            public void waitCompleteTimeout() {
                P2pTransferTool.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "timeout", session.getLocalSignKey());
            }
        });
        // If a pusher for this camera already has a connected or started RTSP connection with a
        // non-empty URI, its profile is reused and the ONVIF query is skipped. If any of these
        // checks fails, control falls through to the lookup below.
        CameraLivePusher livePusher = ServiceUtil.getServiceContext().getCameraLivePushManager().getCameraLivePusher(cameraNo);
        if (livePusher != null) {
            RtspConnection connection = livePusher.getRtspConnection();
            if (connection != null && (connection.isConnected() || connection.isStarted())) {
                MediaProfile mediaProfie = connection.getMediaProfile();
                if (mediaProfie != null && mediaProfie.getUri() != null && mediaProfie.getUri().length() > 0) {
                    // The entry carries the peer's id and name, the local sign key, connectId,
                    // hseq, the camera's ONVIF credentials and the chosen profile, tagged
                    // "p2pDirConn".
                    CameraLivePushEntry pushEntry = new CameraLivePushEntry(session.getRemotePeerId()
                            , session.getRemotePeerName(), null, session.getLocalSignKey()
                            , connectId, streamType, pushType, "p2pDirConn", finalHseq, cameraNo, camera.getOnvifUserName(), camera.getOnvifUserPwd(), mediaProfie);
                    pushEntry.setP2pConnSession(session);
                    ServiceUtil.getServiceContext().getCameraLivePushManager().doPush(pushEntry, handler);
                    return;
                }
            }
        }

        // The profile list comes from a short-lived cache keyed on IP, port and credentials. The
        // listener is registered with a 7 second wait, after which waitCompleteTimeout answers
        // with 601.
        OperationFuture<List<OnvifMediaProfile>> operationFuture = RtspUriTool.getOnvifMediaProfileListUseShortCache(camera.getEquipment_ip(), camera.getOnvifPort(), camera.getOnvifUserName(), camera.getOnvifUserPwd());
        operationFuture.addCompleteListener(new OperationFuture.CompleteListener<List<OnvifMediaProfile>>() {
            @Override
            public void operationComplete(OperationFuture<List<OnvifMediaProfile>> future) {
                // The exception is tested before cancellation, and the failure is logged with the
                // camera IP. Each failure case sets a 601 result, so the peer still gets a reply
                // through the handler.
                if (future.getException() != null) {
                    ServiceLog.getLog().error("无法获取相机：" + camera.getEquipment_ip() + " rtsp 播放路径！" + future.getException());
                    handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径失败,网络异常"));
                } else {
                    if (future.isCancelled()) {
                        handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径操作被取消"));
                    } else if (future.getResult() == null) {
                        handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径失败"));
                    } else {
                        // Profiles with an empty URI are dropped. The rest are bean-copied, with
                        // the encoding upper-cased in the US locale or set to "" when missing.
                        List<MediaProfile> mediaProfileList = null;
                        List<OnvifMediaProfile> list = future.getResult();
                        if (list != null && !list.isEmpty()) {
                            List<MediaProfile> profiles = new ArrayList<MediaProfile>(list.size());
                            for (OnvifMediaProfile ov : list) {
                                if (ov.getUri() != null && ov.getUri().length() > 0) {
                                    MediaProfile profile = new MediaProfile();
                                    JavaBeanTool.copyTo(ov, profile);
                                    if (ov.getVideo_Encoding() != null && ov.getVideo_Encoding().length() > 0) {
                                        profile.setVideo_Encoding(ov.getVideo_Encoding().toUpperCase(Locale.US));
                                    } else {
                                        profile.setVideo_Encoding("");
                                    }
                                    if (ov.getVideo_Width() != null && ov.getVideo_Width().length() > 0) {
                                        try {
                                            // Sizes are parsed as double and truncated, so
                                            // "1920.0" becomes 1920; an unparsable value is
                                            // ignored and the profile keeps its current width.
                                            profile.setWidth((int) Double.parseDouble(ov.getVideo_Width()));
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (ov.getVideo_Height() != null && ov.getVideo_Height().length() > 0) {
                                        try {
                                            // The height is parsed and truncated the same way as
                                            // the width.
                                            profile.setHeight((int) Double.parseDouble(ov.getVideo_Height()));
                                        } catch (Exception e) {
                                        }
                                    }
                                    // Non-positive sizes are clamped to 1, so area ranking never
                                    // sees zero or negatives; a missing height of a 1920-wide
                                    // profile gives area 1920.
                                    if (profile.getWidth() <= 0) {
                                        profile.setWidth(1);
                                    }
                                    if (profile.getHeight() <= 0) {
                                        profile.setHeight(1);
                                    }
                                    profiles.add(profile);
                                }
                            }
                            // mediaProfileList stays null when no profile had a URI, which leads
                            // to a 601 result below.
                            if (!profiles.isEmpty()) {
                                mediaProfileList = profiles;
                            }
                        }
                        if (mediaProfileList != null && !mediaProfileList.isEmpty()) {
                            // With several candidates, the ranking in getInternetMediaProfile
                            // picks one.
                            MediaProfile mediaProfile = getInternetMediaProfile(mediaProfileList);
                            if (mediaProfile != null) {
                                CameraLivePushEntry pushEntry = new CameraLivePushEntry(session.getRemotePeerId()
                                        , session.getRemotePeerName(), null, session.getLocalSignKey()
                                        , connectId, streamType, pushType, "p2pDirConn", finalHseq, cameraNo, camera.getOnvifUserName(), camera.getOnvifUserPwd(), mediaProfile);
                                pushEntry.setP2pConnSession(session);
                                ServiceUtil.getServiceContext().getCameraLivePushManager().doPush(pushEntry, handler);
                            } else {
                                handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径失败"));
                            }
                        } else {
                            handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径失败"));
                        }
                    }
                }
            }

            @Override
            public void waitCompleteTimeout() {
                // Fires if the profile lookup has not completed within 7 seconds.
                handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径超时"));
            }

            /**
             * 外网直接播放的，给到最合适的一个媒体资料
             */
            public MediaProfile getInternetMediaProfile(List<MediaProfile> mediaProfiles) {
                // An empty list yields null, which the caller turns into a 601 result.
                if (mediaProfiles == null || mediaProfiles.isEmpty()) {
                    return null;
                }
                // A single profile is returned without ranking.
                if (mediaProfiles.size() == 1) {
                    return mediaProfiles.get(0);
                }
                // Main stream is assumed unless the camera is configured as "sub_stream"; a null
                // setting also means main.
                final boolean isMainStream = !("sub_stream".equals(camera.getInternetMediaStreamType()));
                // The queue's head is the smallest element under this comparator, so the first
                // ranked profile is the one chosen.
                PriorityQueue<MediaProfile> profiles = new PriorityQueue<MediaProfile>(mediaProfiles.size(), new Comparator<MediaProfile>() {

                    //视频编码格式排序
                    private int getEncodingOrder(String encoding) {
                        // H264 ranks 1, H265 ranks 2, any other value 99 and an empty one 100, so
                        // a value such as "H.264" ranks with unknown encodings.
                        if (encoding == null || encoding.length() == 0) {
                            return 100;
                        }
                        if (H264.equalsIgnoreCase(encoding)) {
                            return 1;
                        } else if (H265.equalsIgnoreCase(encoding)) {
                            return 2;
                        }
                        return 99;
                    }

                    @Override
                    public int compare(MediaProfile o1, MediaProfile o2) {
                        //以 rtsp 开头的路径优先
                        if (o1.getUri().startsWith(rtsp) && !o2.getUri().startsWith(rtsp)) {
                            return -1;
                        } else if (!o1.getUri().startsWith(rtsp) && o2.getUri().startsWith(rtsp)) {
                            return 1;
                        }
                        //编码格式排序，h264 优于 h265
                        int cmp = Integer.compare(getEncodingOrder(o1.getVideo_Encoding()), getEncodingOrder(o2.getVideo_Encoding()));
                        if (cmp != 0) {
                            return cmp;
                        }
                        //找出像素点合适的
                        int area1 = o1.getWidth() * o1.getHeight();
                        int area2 = o2.getWidth() * o2.getHeight();
                        cmp = Integer.compare(area1, area2);
                        if (cmp != 0) {
                            if (isMainStream) {
                                return 0 - cmp;
                            } else {
                                return cmp;
                            }
                        }
                        // "sub" is matched anywhere in the lower-cased URI. Main stream prefers
                        // URIs without it, sub stream prefers URIs with it.
                        int sub1 = o1.getUri().toLowerCase(Locale.US).indexOf("sub");
                        int sub2 = o2.getUri().toLowerCase(Locale.US).indexOf("sub");
                        if (sub1 != -1 && sub2 == -1) {
                            if (isMainStream) {
                                return 1;
                            } else {
                                return -1;
                            }
                        } else if (sub1 == -1 && sub2 != -1) {
                            if (isMainStream) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                        // Profiles that tie on every key compare equal, and which of them the
                        // queue yields is not defined.
                        return 0;
                    }

                    // These fields are set when the comparator is constructed, before offer first
                    // calls compare, even though they are declared below it.
                    private String rtsp = "rtsp://";
                    private String H264 = "H264";
                    private String H265 = "H265";
                });
                // Every profile is offered before one poll takes the best; the remaining entries
                // are discarded.
                for (MediaProfile f : mediaProfiles) {
                    profiles.offer(f);
                }
                return profiles.poll();
            }

        }, 7, TimeUnit.SECONDS);

    }
}
