/*
 * Serves camera operations over a request/response transport. service reads the "op" header, finds
 * the public method of the same name that takes one Receiver, and runs it on the transport's
 * worker pool. Open connections live in a static map keyed by cameraId. Each entry wraps a native
 * SDK connection handle plus the current live-video handle. connect opens or reuses entries, play
 * and stopPlay start and stop video into the window given by componentID, and release closes
 * entries. The static manager lock guards map membership, each wrapper's own monitor guards its
 * playback and released state, and a transport close listener closes every entry.
 */
package com.brasavo.camera.drive.zs;

import com.sun.jna.Pointer;
import com.brasavo.camera.drive.zs.sdk.VzLPRSDKLibraryFactory;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZSCameraAction implements ServiceAction {
    public final static String ACTION_NAME = "/ZSCameraAction";
    /**
     * Filled only in the static initializer and only read afterwards by service, so requests never
     * modify it.
     */
    private static Map<String, Method> methodsMap = new HashMap<String, Method>();

    /**
     * One open camera connection. handle is the value returned by VzLPRClient_Open, and
     * componentId is the window id currently showing video. Once released is set, play0 refuses to
     * start video on the wrapper.
     */
    private static class CameraWrap {
        String ip;
        String cameraId;
        int port;
        String userName, userPwd;
        int handle;
        /**
         * -1 means no live video; any other value is the handle returned by
         * VzLPRClient_StartRealPlay, which stopPlay hands back to the SDK.
         */
        volatile int nPayHandle = -1;
        volatile Long componentId;
        /**
         * Set to true only by release, by connect when the connection details change, or by the
         * close listener, each time just before closeConnect.
         */
        volatile boolean released;
    }

    /**
     * Maps cameraId to its open connection. Every put and remove happens under carmeraManagerLock,
     * while the request handlers read it without that lock.
     */
    private static ConcurrentHashMap<String, CameraWrap> camerasMap = new ConcurrentHashMap<String, CameraWrap>();
    /**
     * Marks cameraIds whose VzLPRClient_Open call is in progress. A second connect for the same id
     * returns false instead of opening a second native connection. The marker is removed whether
     * the open succeeds or fails.
     */
    private static ConcurrentHashMap<String, Boolean> connectingMap = new ConcurrentHashMap<String, Boolean>();
    static {
        try {
            // Public methods taking a single Receiver are dispatched by the "op" header
            Method[] mehtods = ZSCameraAction.class.getMethods();
            String service = "service";
            for (Method m : mehtods) {
                String name = m.getName();
                Class<?>[] cls = m.getParameterTypes();
                // getMethods lists public methods only, so the private stopPlay(CameraWrap)
                // overload is never registered. The public stopPlay(Receiver) is registered under
                // the op name "stopPlay".
                if (cls != null && cls.length == 1 && Receiver.class.equals(cls[0])) {
                    // Excluding service stops an "op=service" request from dispatching back into
                    // the dispatcher.
                    if (!service.equals(name)) {
                        methodsMap.put(name, m);
                    }
                }
            }
            // When the transport closes, each wrapper not yet released is marked released and
            // closed. Every entry is then removed from the map, leaving it empty.
            TransportUtil.addTransportCloseListener(new TransportCloseListener() {
                @Override
                public void onClose() throws Exception {
                    try {
                        // Takes the manager lock before the wrapper lock, the same order used by
                        // release and connect. closeConnect then re-enters the wrapper monitor
                        // through stopPlay, which Java's reentrant monitors allow.
                        synchronized (carmeraManagerLock) {
                            Iterator<Map.Entry<String, CameraWrap>> it = camerasMap.entrySet().iterator();
                            while (it.hasNext()) {
                                try {
                                    CameraWrap rm = it.next().getValue();
                                    synchronized (rm) {
                                        if (!rm.released) {
                                            rm.released = true;
                                            closeConnect(rm);
                                        }
                                    }
                                } catch (Exception ex) {

                                } finally {
                                    // Removal sits in finally, so an entry whose close threw an
                                    // exception is still dropped from the map.
                                    it.remove();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        TransportUtil.getLog().error("Shutdown failed!" + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            TransportUtil.getLog().error(ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing and returns true when no video is playing. Otherwise it asks the SDK to stop,
     * then clears componentId and the play handle before checking the result. The wrapper
     * therefore reads as idle even when the SDK returns a nonzero code, and in that case this
     * method returns false.
     */
    private static boolean stopPlay(final CameraWrap wrap) {
        synchronized (wrap) {
            if (wrap.nPayHandle != -1) {
                int result = VzLPRSDKLibraryFactory.getSDKLibrary().VzLPRClient_StopRealPlay(wrap.nPayHandle);
                wrap.componentId = null;
                wrap.nPayHandle = -1;
                if (result != 0) {
                    TransportUtil.getLog().error("Stop playing camera " + wrap.ip +  "Failed! error code：" + result);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Holding the wrapper lock across the check and the start keeps two requests from both
     * starting video on one connection. For example, if the wrapper is playing into window 7, a
     * request for 7 returns true at once, while a request for 9 stops the current video and then
     * starts it into 9.
     */
    private boolean play0(final CameraWrap wrap, Long componentID0) {
        if (wrap == null || componentID0 == null) {
            return false;
        }
        synchronized (wrap) {
            if (wrap.released) {
                return false;
            }
            if (wrap.nPayHandle != -1) {
                // Already playing on the same component
                if (wrap.componentId != null && wrap.componentId.longValue() == componentID0.longValue()) {
                    return true;
                }
                stopPlay(wrap);
            }
            // The component id is used as the native window handle
            Pointer hWnd = new Pointer(componentID0);
            int result = VzLPRSDKLibraryFactory.getSDKLibrary().VzLPRClient_StartRealPlay(wrap.handle, hWnd);
            // StartRealPlay signals failure only with -1. Any other value is kept as the play
            // handle.
            if (result == -1) {
                TransportUtil.getLog().error("Play Camera" + wrap.ip + " Video failed! " + result);
                return false;
            }
            wrap.componentId = componentID0;
            wrap.nPayHandle = result;
            return true;
        }
    }

    private boolean play(final CameraWrap wrap, Long componentID0) {
        boolean success = play0(wrap, componentID0);
        return success;
    }

    /**
     * Stops video first so the play handle is released before the connection handle is closed.
     * Returns true only when VzLPRClient_Close returns 0.
     */
    private static boolean closeConnect(final CameraWrap wrap) {
        stopPlay(wrap);
        synchronized (wrap) {
            int result = VzLPRSDKLibraryFactory.getSDKLibrary().VzLPRClient_Close(wrap.handle);
            return result == 0;
        }
    }
    private static final Object carmeraManagerLock = new Object();

    @Override
    public void service(final Receiver request) throws Exception {
        // The handler runs on the worker pool, so service returns before the operation finishes
        // and the handler sends its own response. If a handler throws, the exception is only
        // logged and no error response is sent.
        String op = request.getHeaderValue("op");
        if (op == null || op.length() == 0) {
            responseError(request, "missing op!", null);
            return;
        }
        try {
            final Method method = methodsMap.get(op);
            if (method == null) {
                responseError(request, "invalid op: " + op, null);
                return;
            }
            final Object invokeObj = this;
            TransportUtil.getWorkThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(invokeObj, request);
                    } catch (Exception ex) {
                        TransportUtil.getLog().error("Abnormal execution!", ex);
                    }
                }
            });
        } catch (Throwable e) {
            TransportUtil.getLog().error("Abnormal execution!", e);
        }
    }

    /**
     * Validates every header, connects or reuses the connection, then plays into componentID. A
     * port of "0" or "70000" fails the range check, and "abc" fails parsing. The error text
     * appends port, which is still 0 after a parse failure, so "abc" produces "Parameter:port
     * error0".
     */
    public void playVisible(final Receiver request) throws Exception {
        //cameraId=1&ip=192.168.200.22&port=5001&userName=admin&userPwd=md5&componentID=1
        String cameraId = request.getHeaderValue("cameraId");
        if (cameraId == null || cameraId.length() == 0) {
            responseError(request, "Missing parameter:cameraId", null);
            return;
        }

        String ip = request.getHeaderValue("ip");
        if (ip == null || ip.length() == 0) {
            responseError(request, "Missing parameter:ip", null);
            return;
        }
        String userName = request.getHeaderValue("userName");
        if (userName == null || userName.length() == 0) {
            responseError(request, "Missing parameter:userName", null);
            return;
        }
        String userPwd = request.getHeaderValue("userPwd");
        if (userPwd == null || userPwd.length() == 0) {
            responseError(request, "Missing parameter:userPwd", null);
            return;
        }
        String _port = request.getHeaderValue("port");

        if (_port == null || _port.length() == 0) {
            responseError(request, "Missing parameter:port", null);
            return;
        }
        int port = 0;
        try {
            if (_port != null && _port.length() > 0) {
                port = Integer.parseInt(_port);
            }
            if (port > 65535 || port <= 0) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            responseError(request, "Parameter:port error" + port, null);
            return;
        }
        String componentID = request.getHeaderValue("componentID");
        if (componentID == null || componentID.length() == 0) {
            responseError(request, "Missing parameter:componentID", null);
            return;
        }
        long componentID0;
        try {
            componentID0 = Long.parseLong(componentID);
        } catch (Exception ex) {
            responseError(request, "componentID Not an integer:" + componentID, null);
            return;
        }
        // tipMsg stays empty, so responseError leaves out the tipMsg header.
        StringBuilder tipMsg = new StringBuilder();
        // connect reads the headers from the request again. It also returns false while another
        // thread is still opening the same cameraId.
        if (!this.connect(request)) {
            responseError(request, "Playback failed!" + ip, tipMsg.toString(), null);
            return;
        }
        // The map is read again because connect does not return the wrapper. A release on another
        // thread between the two calls can leave this null.
        CameraWrap wrap = camerasMap.get(cameraId);
        if (wrap == null) {
            responseError(request, "Not connected", null);
            return;
        }
        boolean rsult = play(wrap, componentID0);
        if (!rsult) {
            responseError(request, "Playback failed!" + ip, null);
            return;
        }
        // rsult can only be true here, so the response carries result "true".
        try {
            ResponseSender response = request.createResponse();
            response.setHeader("cameraId", cameraId);
            response.setHeader("result", String.valueOf(rsult));
            response.doResponse(null, null);
        } catch (IOException e) {
            TransportUtil.getLog().error("", e);
        }
    }

    private static void responseError(Receiver request, String message, Throwable e) {
        responseError(request, message, null, e);
    }

    /**
     * Every error reply carries result "error". The cameraId is echoed from the request, and msg,
     * msg1 and tipMsg are added only when they are non-empty. A failure to send is logged, not
     * rethrown.
     */
    private static void responseError(Receiver request, String message, String tipMsg, Throwable e) {
        try {
            String cameraId = request.getHeaderValue("cameraId");
            ResponseSender response = request.createResponse();
            response.setHeader("result", "error");
            if (cameraId != null && cameraId.length() > 0) {
                response.setHeader("cameraId", cameraId);
            }
            if (message != null && message.length() > 0) {
                response.setHeader("msg", message);
            }
            if (e != null) {
                String e1 = e.getMessage();
                if (e1 != null && e1.length() > 0) {
                    response.setHeader("msg1", e1);
                }
            }
            if (tipMsg != null && tipMsg.length() > 0) {
                response.setHeader("tipMsg", tipMsg);
            }
            response.doResponse(null, null);
        } catch (IOException e1) {
            TransportUtil.getLog().error("", e1);
        }
    }

    /**
     * An unknown cameraId is answered as success. When the wrapper exists, the reply is "true"
     * whenever no exception escapes, even if stopPlay(wrap) returned false.
     */
    public void stopPlay(final Receiver request) throws Exception {
        String cameraId = request.getHeaderValue("cameraId");
        if (cameraId == null || cameraId.length() == 0) {
            responseError(request, "Missing parameter:cameraId", null);
            return;
        }
        CameraWrap wrap = camerasMap.get(cameraId);
        if(wrap == null) {
            //没有连接，直接返回成功
            ResponseSender response = request.createResponse();
            response.setHeader("cameraId", cameraId);
            response.setHeader("result", "true");
            response.doResponse(null, null);
            return;
        }
        try {
            stopPlay(wrap);
            ResponseSender response = request.createResponse();
            response.setHeader("cameraId", cameraId);
            response.setHeader("result", "true");
            try {
                response.doResponse(null, null);
            } catch (IOException e) {
                TransportUtil.getLog().error("", e);
            }
        } catch (Exception ex) {
            responseError(request, "Failed to close the camera:" + wrap.ip, ex);
        }
    }

    /**
     * Takes the same headers as playVisible, but componentID is optional. An existing wrapper with
     * the same address, port and credentials counts as unchanged when the component ids match.
     * That means both absent, or componentID equal to the playing id's decimal text. For example,
     * with video playing into 5, "5" is unchanged but "05" counts as changed, because the
     * comparison is on strings.
     */
    public void connectIfNotConnect(final Receiver request) throws Exception {
        //cameraId=1&ip=192.168.200.22&port=5001&userName=admin&userPwd=md5&componentID=1
        String cameraId = request.getHeaderValue("cameraId");
        if (cameraId == null || cameraId.length() == 0) {
            responseError(request, "Missing parameter:cameraId", null);
            return;
        }
        String ip = request.getHeaderValue("ip");
        if (ip == null || ip.length() == 0) {
            responseError(request, "Missing parameter:ip", null);
            return;
        }
        String userName = request.getHeaderValue("userName");
        if (userName == null || userName.length() == 0) {
            responseError(request, "Missing parameter:userName", null);
            return;
        }
        String userPwd = request.getHeaderValue("userPwd");
        if (userPwd == null || userPwd.length() == 0) {
            responseError(request, "Missing parameter:userPwd", null);
            return;
        }
        String _port = request.getHeaderValue("port");
        if (_port == null || _port.length() == 0) {
            responseError(request, "Missing parameter:port", null);
            return;
        }
        int port = 0;
        try {
            if (_port != null && _port.length() > 0) {
                port = Integer.parseInt(_port);
            }
            if (port > 65535 || port <= 0) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            responseError(request, "Parameter:portError" + port, null);
            return;
        }
        String componentID = request.getHeaderValue("componentID");
        boolean c;
        CameraWrap wrap = camerasMap.get(cameraId);
        if (wrap != null) {
            boolean changed = false;
            if (!ip.equals(wrap.ip) || port != wrap.port
                    || !userName.equals(wrap.userName) || !userPwd.equals(wrap.userPwd)) {
                changed = true;
            }
            if (!changed) {
                Long x1 = wrap.componentId;
                if (componentID != null || x1 != null) {
                    if (componentID == null || x1 == null || !componentID.equals(x1.toString())) {
                        changed = true;
                    }
                }
            }
            if (!changed) {
                //连接信息、组件id都没变，直接返回成功
                ResponseSender response = request.createResponse();
                response.setHeader("cameraId", cameraId);
                response.setHeader("result", "true");
                try {
                    response.doResponse(null, null);
                } catch (IOException e) {
                    TransportUtil.getLog().error("", e);
                }
                return;
            }
        }

        // The reply reports only the connect result. Video is started after the reply is sent, and
        // any failure to start is not reported back.
        try {
            c = this.connect(request);
            ResponseSender response = request.createResponse();
            response.setHeader("cameraId", cameraId);
            response.setHeader("result", String.valueOf(c));
            try {
                response.doResponse(null, null);
            } catch (IOException e) {
                TransportUtil.getLog().error("", e);
            }
        } catch (Exception ex) {
            responseError(request, "operation failed!" + request.getHeaderValue("ip"), ex);
            return;
        }

        if (c) {
            //componentID 可能为null,如果修改的时候，就让他们断开预览吧
            if (componentID != null && componentID.length() > 0) {
                try {
                    long componentID0 = Long.parseLong(componentID);
                    wrap = camerasMap.get(cameraId);
                    if (wrap != null) {
                        this.play(wrap, componentID0);
                    }
                } catch (Exception ex) {
                    //忽视吧
                }
            }
        }
    }

    /**
     * An unknown cameraId is answered as success without calling release. For a known id the reply
     * is "true" even when another thread released the entry in between, because release then just
     * returns.
     */
    public void disConnect(final Receiver request) throws Exception {
        String cameraId = request.getHeaderValue("cameraId");
        if (cameraId == null || cameraId.length() == 0) {
            responseError(request, "Missing parameter:cameraId", null);
            return;
        }
        CameraWrap wrap = camerasMap.get(cameraId);
        if (wrap == null) {
            //没有连接，直接返回成功
            ResponseSender response = request.createResponse();
            response.setHeader("cameraId", cameraId);
            response.setHeader("result", "true");
            response.doResponse(null, null);
            return;
        }
        release(cameraId);
        try {
            ResponseSender response = request.createResponse();
            response.setHeader("cameraId", cameraId);
            response.setHeader("result", "true");
            response.doResponse(null, null);
        } catch (IOException e) {
            TransportUtil.getLog().error("", e);
        }
    }

    /**
     * Marking the wrapper released and removing it from the map both happen under the manager
     * lock, so no later lookup finds an entry that is being closed. The native close runs outside
     * that lock. A wrapper that is already released makes this return without closing it a second
     * time.
     */
    private static void release(String cameraId) {
        if (cameraId == null) {
            return;
        }
        final CameraWrap wrap;
        synchronized (carmeraManagerLock) {
            wrap = camerasMap.get(cameraId);
            if (wrap == null) {
                return;
            }
            synchronized (wrap) {
                if (wrap.released) {
                    return;
                }
                wrap.released = true;
            }
            camerasMap.remove(cameraId);
        }
        closeConnect(wrap);
    }

    /**
     * Validates the headers again because it reads them straight from the request. It returns
     * false for bad input, an open already in progress, or a failed open. It returns true with no
     * SDK call when a matching wrapper already exists. When the stored details differ, the old
     * connection is closed and a new one is opened.
     */
    private static boolean connect(Receiver request) {
        String cameraId = request.getHeaderValue("cameraId");
        String ip = request.getHeaderValue("ip");
        String _port = request.getHeaderValue("port");
        String userName = request.getHeaderValue("userName");
        String userPwd = request.getHeaderValue("userPwd");
        String osdText = request.getHeaderValue("osdText");

        int port = 0;
        try {
            if (_port != null && _port.length() > 0) {
                port = Integer.parseInt(_port);
            }
            if (port > 65535 || port <= 0) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            return false;
        }

        if (cameraId == null || cameraId.length() == 0 || ip == null || ip
                .length() == 0 || userName == null || userName.length() == 0 || userPwd == null || userPwd.length() == 0) {
            return false;
        } else {
            CameraWrap wrap = null;
            synchronized (carmeraManagerLock) {
                wrap = camerasMap.get(cameraId);
                if (wrap != null) {
                    //连接过的，信息不对了，需要改一下
                    if (!ip.equals(wrap.ip) || port != wrap.port
                            || !userName.equals(wrap.userName) || !userPwd.equals(wrap.userPwd)) {
                        camerasMap.remove(wrap.cameraId);
                        synchronized (wrap) {
                            wrap.released = true;
                        }
                        // Unlike release, this closes the connection while still holding the
                        // manager lock.
                        closeConnect(wrap);
                        wrap = null;
                    }
                }
                if (wrap == null) {
                    if (connectingMap.get(cameraId) != null) {
                        //正在连接
                        return false;
                    }
                    connectingMap.put(cameraId, Boolean.TRUE);
                }
            }
            // The native open runs outside the manager lock so other cameras are not blocked. The
            // connectingMap marker keeps this id from being opened twice.
            if (wrap == null) {
                //还没登录，SDK 需要以 \0 结尾的字符串
                String ip1 = ip + "\0";
                String userName1 = userName + "\0";
                String userPwd1 = userPwd + "\0";
                // getBytes uses the platform default charset. The cast keeps the low 16 bits, so
                // port 40000 is passed as the short value -25536.
                int tHandle = VzLPRSDKLibraryFactory.getSDKLibrary().VzLPRClient_Open(ByteBuffer.wrap(ip1.getBytes()), (short) port,
                        ByteBuffer.wrap(userName1.getBytes()), ByteBuffer.wrap(userPwd1.getBytes()));
                // A handle of 0 means the open failed. Clearing the marker lets a later request
                // try again.
                if (tHandle == 0) {
                    TransportUtil.getLog().warn("Load Camera：" + ip + " fail！");
                    connectingMap.remove(cameraId);
                    return false;
                }
                // The put and the marker removal happen in one locked block, so other callers
                // always see either the marker or the entry.
                synchronized (carmeraManagerLock) {
                    CameraWrap wrap0 = new CameraWrap();
                    wrap0.ip = ip;
                    wrap0.cameraId = cameraId;
                    wrap0.port = port;
                    wrap0.userName = userName;
                    wrap0.userPwd = userPwd;
                    wrap0.handle = tHandle;
                    camerasMap.put(cameraId, wrap0);
                    connectingMap.remove(cameraId);
                    wrap = wrap0;
                }
            }
            // Applied on every successful connect, including when an existing connection is
            // reused.
            if (osdText != null && osdText.length() > 0) {
                setOsdText(osdText, wrap);
            }
            return true;
        }
    }

    private static boolean setOsdText(String osdText, CameraWrap wrap) {
        return true;
    }
}
