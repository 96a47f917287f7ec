/*
 * Relays one camera's live video to video servers: it keeps at most one RTSP connection to the
 * camera and a list of push connections, and forwards every RTSP callback to each push connection.
 * doPush validates a request and either answers at once from a connected push connection that
 * already has a push session id, or gathers candidate connections plus a new one. It hands those
 * to a WaitResultEntry, which waits for their connect futures and then obtains a session id,
 * completing the caller's future. check() stops an RTSP stream that has gone 10 s without video,
 * and drops it once no push connection remains and the keep-alive deadline has passed. doPush and
 * incoming RTP data push that deadline 20 s ahead.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.equipment.action.MediaProfile;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.p2p.media.rtsp.MediaStreamCallback;
import com.brasavo.carpark.p2p.media.rtsp.RtspConnection;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.transfer.ResultResponseMap;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class DefaultCameraLivePusher implements CameraLivePusher,MediaStreamCallback,MediaPushConnection.CloseListener {

    private String cameraNo;

    /**
     * Copy-on-write, so doPush can remove entries while iterating and the callback fan-out sees a
     * stable snapshot without locking.
     */
    private CopyOnWriteArrayList<MediaPushConnection> mediaPushConnectionList = new CopyOnWriteArrayList<>();

    /**
     * Volatile so check(), getRtspConnection() and the callbacks read it without the lock; it is
     * replaced or nulled only under the lock on this.
     */
    private volatile RtspConnection rtspConnection;

    /**
     * Service-clock millisecond deadline before which check() will not drop an RTSP connection
     * that has no push connections; set to now plus 20000 by doPush and onHandleRtpData.
     */
    private long allowCloseRtspMills;

    private NioSocketConnector nioSocketConnector;

    /**
     * Set once, under the lock in close(); read without the lock by isClosed() and by the fast
     * path of close().
     */
    private boolean closed;

    /**
     * One instance per doPush call that has candidates; it listens to each candidate's connect
     * future, and the finish flag makes the caller's result be decided at most once.
     */
    private static class WaitResultEntry implements OperationFuture.CompleteListener<Boolean>{
        private OperationFutureHandler<ResultResponseMap> resultSetFuture;
        private List<MediaPushConnection> connectingList;
        private RtspConnection rtspConnection;
        /**
         * Connect completions still expected; starts at the candidate count, and when it reaches
         * zero with no usable connection the caller gets a 403.
         */
        private volatile int count;
        private String groupName;
        private DefaultCameraLivePusher defaultCameraLivePusher;



        private WaitResultEntry(OperationFutureHandler<ResultResponseMap> resultSetFuture, List<MediaPushConnection> connectingList, RtspConnection rtspConnection,String groupName,DefaultCameraLivePusher defaultCameraLivePusher) {
            this.resultSetFuture = resultSetFuture;
            this.connectingList = connectingList;
            this.rtspConnection = rtspConnection;
            this.groupName = groupName;
            count = connectingList.size();
            this.defaultCameraLivePusher = defaultCameraLivePusher;
        }

        /**
         * Sets the 403 only if the future is still open; the finally block closes every listed
         * connection even if setResult throws.
         */
        private void finishCameraConnError(List<MediaPushConnection> list) {
            //视频连接失败，关闭所有的视频协议连接
            try {
                if (!resultSetFuture.isDone()) {
                    resultSetFuture.setResult(new ResultResponseMap("403", "连接相机失败"));
                }
            }finally {
                for(MediaPushConnection c:list) {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        }


        /**
         * Runs on each connect completion. If the RTSP side captured at construction is missing or
         * not started, the whole group fails once. Otherwise a connection is chosen: for the p2p
         * direct group only from this entry's own candidates, and for any other group from all of
         * the pusher's connections in that group through doRequestPushSessionId.
         */
        private void doFishConnect() {
            if (rtspConnection == null || !rtspConnection.isStarted()) {
                //视频连接失败，关闭所有的视频协议连接
                List<MediaPushConnection> list;
                // Only the first failing callback finds candidates, copies them and clears the
                // list; later callbacks see it empty and return, so the error is reported once.
                synchronized (this) {
                    if (connectingList.isEmpty()) {
                        return;
                    }
                    finish = true;
                    list = new LinkedList<>();
                    list.addAll(connectingList);
                    connectingList.clear();
                }
                finishCameraConnError(list);
            }

            // finish may have been set just above, or by another callback that has already decided
            // the result.
            if (finish) {
                return;
            }

            MediaPushConnection connection = null;
            // Among open, connected candidates, one that already has a session id future wins;
            // otherwise the first connected one is asked for an id.
            if (p2pDirConnGroupName.equals(groupName)) {
               MediaPushConnection connected = null;
                for (MediaPushConnection conn : connectingList) {
                    if (conn.isClosed() || !conn.isConnected()) {
                        continue;
                    }
                    if (conn.getPushSessionIdFuture() != null) {
                        connection = conn;
                        break;
                    }else if (connected == null) {
                        connected = conn;
                    }
                }

                if (connected != null) {
                    OperationFuture<String> op = connected.requestPushSessionId();
                    // The returned future must be the one now stored on the connection; any other
                    // value counts as a failed request and the connection is closed.
                    if (op != connected.getPushSessionIdFuture()) {
                        connected.close();
                    }else{
                        connection = connected;
                    }
                }
            }else{
                connection = defaultCameraLivePusher.doRequestPushSessionId(groupName);
            }

            // Example with three candidates: two completions that find nothing bring count to 2
            // and then 1, and a third empty one brings it to 0, sets finish and reports 403. If
            // the second completion finds a connection instead, finish is set and the third
            // returns at the finish check.
            synchronized (this) {
                count--;
                if (finish) {
                    return;
                }
                if (connection != null || count <= 0) {
                    finish = true;
                }
            }
            // The call that set finish either chains the caller's future to the chosen
            // connection's session id future or reports that no video server could be reached.
            if (finish) {
                if (connection != null) {
                    defaultCameraLivePusher.addRequestPushSessionIdResult(connection, resultSetFuture);
                }else {
                    resultSetFuture.setResult(new ResultResponseMap("403", "无法连接指定视频服务器"));
                }
            }
        }

        /**
         * Iterates over a copy, so that doFishConnect clearing connectingList while listeners are
         * being registered cannot disturb the loop.
         */
        private void waitConnectSuccess() {

            List<MediaPushConnection> list = new LinkedList<>();
            list.addAll(connectingList);
            for(MediaPushConnection connection:list) {
                connection.getConnectFuture().addCompleteListener(this);
            }

        }

        /**
         * Becomes true once the caller's result is decided or the group has failed; it is never
         * reset.
         */
        private volatile boolean finish = false;

        @Override
        public void operationComplete(OperationFuture<Boolean> future) {
            doFishConnect();
        }

        /**
         * A timed-out connect future does nothing here: count is not decremented and no result is
         * set.
         */
        @Override
        public void waitCompleteTimeout() {

        }
    }

    public DefaultCameraLivePusher(String cameraNo,NioSocketConnector nioSocketConnector) {
        this.cameraNo = cameraNo;
        this.nioSocketConnector = nioSocketConnector;
    }

    @Override
    public void check() {
        // Works on a local copy, since doPush or close() may replace or null the field meanwhile.
        RtspConnection current = rtspConnection;
        if (current == null || !current.isStarted()) {
            return;
        }
        // Ten seconds or more since the last received video stops the stream. The stopped object
        // stays in the field, and a later doPush looks at it through isStarted().
        if (ServiceUtil.getServiceContext().currentTimeMillis() - current.getLastRevVideoMills() >= 10000L) {
            current.stop();
        }
        // Any push connection left in the list keeps the RTSP connection, whatever the deadline.
        if (!mediaPushConnectionList.isEmpty()) {
            return;
        }

        //无推流连接且已过保留期限时关闭设备连接
        synchronized (this) {
            // Both conditions are checked again under the lock, because doPush may add a
            // connection and move the deadline between the first check and here.
            if (mediaPushConnectionList.isEmpty() && ServiceUtil.getServiceContext().currentTimeMillis() >= allowCloseRtspMills) {
                rtspConnection.stop();
                rtspConnection = null;
            }
        }
    }

    /**
     * pushTransportType 1 gives a TCP push over the shared NIO connector; any other value gives a
     * P2P UDP push. doPush also handles a null return from an override.
     */
    protected MediaPushConnection newVideoPushConnection(CameraLivePushEntry entry) {
        if (entry.getPushTransportType() == 1) {
            return new TcpMediaPushConnection(entry,nioSocketConnector);
        }else {
            return new P2pUdpMediaPushConnection(entry);
        }
    }

    @Override
    public String getCameraNo() {
        return cameraNo;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void doPush(CameraLivePushEntry entry, OperationFutureHandler<ResultResponseMap> resultSetFuture) {

        // With no future, or one already completed, there is nobody to answer, so the request is
        // dropped silently.
        if (resultSetFuture == null || resultSetFuture.isDone()) {
            return;
        }
        if (entry == null) {
            resultSetFuture.setResult(new ResultResponseMap("403", "内部调用参数错误CameraLivePushEntry为NULL"));
            return;
        }
        // Each required string must be non-null and non-empty; the first one that fails ends the
        // call with a 403 naming a parameter.
        if (entry.getPushHostName() == null || entry.getPushHostName().length() == 0) {
            resultSetFuture.setResult(new ResultResponseMap("403", "缺少参数pushHostName"));
            return;
        }
        if (entry.getPushHostAppName() == null || entry.getPushHostAppName().length() == 0) {
            resultSetFuture.setResult(new ResultResponseMap("403", "缺少参数pushHostGroup"));
            return;
        }
        if (entry.getPushHostGroupName() == null || entry.getPushHostGroupName().length() == 0) {
            resultSetFuture.setResult(new ResultResponseMap("403", "缺少参数pushHostGroupName"));
            return;
        }
        if (entry.getPushHSeq() == null || entry.getPushHSeq().length() == 0) {
            resultSetFuture.setResult(new ResultResponseMap("403", "缺少参数pushHSeq"));
            return;
        }
        if (entry.getConnectId() == null || entry.getConnectId().length() == 0) {
            resultSetFuture.setResult(new ResultResponseMap("403", "缺少参数connectId"));
            return;
        }

        List<MediaPushConnection> connectingList = null;
        // From here on the work runs under the lock on this, so the RTSP field, the connection
        // list and the deadline change together with check() and close().
        synchronized (this) {
            if (isClosed()) {
                resultSetFuture.setResult(new ResultResponseMap("501", "connect is closed"));
                return;
            }
            if (!cameraNo.equals(entry.getCameraNo())) {
                resultSetFuture.setResult(new ResultResponseMap("403", "cameraNo error"));
                return;
            }

            // A live camera stream is reused: the deadline moves 20 s ahead and existing push
            // connections are examined before a new one is added.
            if (this.rtspConnection != null && this.rtspConnection.isStarted()) {
                allowCloseRtspMills = ServiceUtil.getServiceContext().currentTimeMillis() + 20000L;
                if (p2pDirConnGroupName.equals(entry.getPushHostGroupName())) {
                    //P2P直连数量达到上限时拒绝新的连接
                    int p2pDirCount = 0;
                    for(MediaPushConnection connection:mediaPushConnectionList) {
                        if (connection.isClosed()) {
                            // Removing during the loop is allowed because the copy-on-write
                            // iterator walks a snapshot.
                            mediaPushConnectionList.remove(connection);
                            continue;
                        }
                        // A connection without a connect future is closed and not counted.
                        if (connection.getConnectFuture() == null) {
                            connection.close();
                            continue;
                        }
                        if (p2pDirConnGroupName.equals(connection.getPushHostGroupName())) {
                            p2pDirCount++;
                        }
                    }
                    if (p2pDirCount >= 50) {
                        resultSetFuture.setResult(new ResultResponseMap("MAX_P2P_CONN_LIMIT", "P2P连接视频数上限,请从视频服务器中加载视频"));
                        return;
                    }
                }else{
                    // First pass: connections to the same host name and app name. With the same
                    // HSeq and group, a connected one that has a session id answers at once, and
                    // one with a pending id future has the caller chained to it. A non-connected
                    // match becomes a candidate. A same-host connection whose HSeq or group
                    // differs is closed.
                    for(MediaPushConnection connection:mediaPushConnectionList) {
                        if (connection.isClosed()) {
                            mediaPushConnectionList.remove(connection);
                            continue;
                        }
                        if (connection.getConnectFuture() == null) {
                            connection.close();
                            continue;
                        }
                        if (entry.getPushHostAppName().equals(connection.getPushHostAppName()) && entry.getPushHostName().equals(connection.getPushHostName())) {
                            if (entry.getPushHSeq().equals(connection.getPushHSeq()) && entry.getPushHostGroupName().equals(connection.getPushHostGroupName())) {
                                if (connection.isConnected()) {
                                    if (connection.getPushSessionId() != null && connection.getPushSessionId().length() > 0) {
                                        // The success map has the same keys in all three places it
                                        // is built. pushHostGroup carries the app name,
                                        // pushHostKey is added only for a non-empty sign key, and
                                        // the address and port only for an InetSocketAddress.
                                        ResultResponseMap responseMap = new ResultResponseMap("0", "SUCCESS");
                                        responseMap.put("pushSessionId", connection.getPushSessionId());
                                        responseMap.put("pushHostGroup", connection.getPushHostAppName());
                                        responseMap.put("pushHostName", connection.getPushHostName());
                                        responseMap.put("pushHostAppName", connection.getPushHostAppName());
                                        responseMap.put("pushHostGroupName", connection.getPushHostGroupName());
                                        responseMap.put("tanTransportType", String.valueOf(connection.getTanTransportType()));
                                        String remoteSignKey = connection.getRemoteSignKey();
                                        if (remoteSignKey != null && remoteSignKey.length() > 0) {
                                            responseMap.put("pushHostKey", remoteSignKey);
                                        }
                                        SocketAddress address = connection.getRemoteAddress();
                                        if (address instanceof InetSocketAddress) {
                                            InetSocketAddress netAddress = (InetSocketAddress) address;
                                            responseMap.put("pushHostAddress",netAddress.getAddress().getHostAddress());
                                            responseMap.put("pushHostPort",String.valueOf(netAddress.getPort()));
                                        }
                                        resultSetFuture.setResult(responseMap);
                                        return;
                                    }else if (connection.getPushSessionIdFuture() != null) {
                                        addRequestPushSessionIdResult(connection,resultSetFuture);
                                        return;
                                    }
                                }
                                if (connectingList== null) {
                                    connectingList = new LinkedList<>();
                                }
                                connectingList.add(connection);
                            }else{
                                //如果设备的发流通道或其他条件发生变化时，需要断开连接
                                LogUtil.getLog().info("连接发生更改：这将关闭连接: " + connection.getPushHSeq());
                                connection.close();
                            }
                        }
                    }

                    // Second pass: connections in the same group but to a different host or app
                    // can also answer the caller or become candidates.
                    for(MediaPushConnection connection:mediaPushConnectionList) {
                        if (connection.isClosed()) {
                            mediaPushConnectionList.remove(connection);
                            continue;
                        }
                        if (connection.getConnectFuture() == null) {
                            connection.close();
                            continue;
                        }
                        // Skips connections already handled in the first pass (same host and app)
                        // and those in other groups.
                        if ((entry.getPushHostAppName().equals(connection.getPushHostAppName()) && entry.getPushHostName().equals(connection.getPushHostName()))
                           || !entry.getPushHostGroupName().equals(connection.getPushHostGroupName()) ) {
                            continue;
                        }


                        if (connection.isConnected()) {
                            if (connection.getPushSessionId() != null && connection.getPushSessionId().length() > 0) {
                                ResultResponseMap responseMap = new ResultResponseMap("0", "SUCCESS");
                                responseMap.put("pushSessionId", connection.getPushSessionId());
                                responseMap.put("pushHostGroup", connection.getPushHostAppName());
                                responseMap.put("pushHostName", connection.getPushHostName());
                                responseMap.put("pushHostAppName", connection.getPushHostAppName());
                                responseMap.put("pushHostGroupName", connection.getPushHostGroupName());
                                responseMap.put("tanTransportType", String.valueOf(connection.getTanTransportType()));
                                String remoteSignKey = connection.getRemoteSignKey();
                                if (remoteSignKey != null && remoteSignKey.length() > 0) {
                                    responseMap.put("pushHostKey", remoteSignKey);
                                }
                                SocketAddress address = connection.getRemoteAddress();
                                if (address instanceof InetSocketAddress) {
                                    InetSocketAddress netAddress = (InetSocketAddress) address;
                                    responseMap.put("pushHostAddress",netAddress.getAddress().getHostAddress());
                                    responseMap.put("pushHostPort",String.valueOf(netAddress.getPort()));
                                }
                                resultSetFuture.setResult(responseMap);
                                return;
                            }else if (connection.getPushSessionIdFuture() != null) {
                                addRequestPushSessionIdResult(connection,resultSetFuture);
                                return;
                            }
                        }
                        if (connectingList== null) {
                            connectingList = new LinkedList<>();
                        }
                        connectingList.add(connection);
                    }
                }
            }else{
                for(MediaPushConnection connection:mediaPushConnectionList) {
                    connection.close();
                }
                mediaPushConnectionList.clear();
                MediaProfile mediaProfile = entry.getCameraMediaProfile();
                if (mediaProfile == null || mediaProfile.getUri() == null || !mediaProfile.getUri().startsWith("rtsp://")) {
                    resultSetFuture.setResult(new ResultResponseMap("501","获取rtsp播放列表失败或不支持的媒体播放路径"));
                    return;
                }
                LogUtil.getLog().info("准备连接设备视频: " + mediaProfile);
                // The deadline is set before the stream starts, so check() cannot drop the new
                // connection straight away.
                allowCloseRtspMills = ServiceUtil.getServiceContext().currentTimeMillis() + 20000L;
                // Passing this as the stream callback sends the camera's SDP, RTP data and
                // connection events to the on* methods below.
                RtspConnection rtspConnection = new RtspConnection(nioSocketConnector,mediaProfile.getUri()
                        ,this,
                         ServiceUtil.getServiceContext().getTimeoutObjectPool(),
                         cameraNo,
                         entry.getCameraUserName(),
                         entry.getCameraUserPwd(),
                         mediaProfile
                );

                rtspConnection.start();
                this.rtspConnection = rtspConnection;
            }

            // Unless an earlier branch returned, each request adds a new push connection, even
            // when existing candidates were found.
            MediaPushConnection connection = newVideoPushConnection(entry);
            if (connection == null) {
                resultSetFuture.setResult(new ResultResponseMap("501", "创建与视频服务连接失败! 连接类型: "+entry.getPushTransportType()));
                return;
            }
            // The close listener is registered before the connection is listed, so closing it
            // takes it out through onClose.
            connection.addCloseListener(this);
            mediaPushConnectionList.add(connection);
            OperationFuture<Boolean> connectFuture = connection.connect();
            // connect() must return the future the connection now holds; anything else counts as a
            // failure, and the connection is closed with a 501.
            if (connection.getConnectFuture() != connectFuture) {
                connection.close();
                resultSetFuture.setResult(new ResultResponseMap("501", "创建与视频服务连接失败! 连接类型: "+entry.getPushTransportType()));
                return;
            }
            if (connectingList== null) {
                connectingList = new LinkedList<>();
            }
            connectingList.add(connection);
        }

        // Waiting starts after the lock is released, and WaitResultEntry holds the RTSP connection
        // as it is now rather than any later replacement.
        if (connectingList != null && !connectingList.isEmpty()) {
            //等待推流连接建立后再返回结果
            WaitResultEntry waitResultEntry = new WaitResultEntry(resultSetFuture, connectingList
                    , this.rtspConnection,entry.getPushHostGroupName(),this);
            waitResultEntry.waitConnectSuccess();
        }else{
            resultSetFuture.setResult(new ResultResponseMap("403", "无法连接指定视频服务器"));
        }
    }


    /**
     * Completes the caller when the connection's session id future completes. Cancellation or an
     * exception closes the connection and gives 501, and so does a timeout. An empty id, or one
     * different from the connection's current id, gives 501 but leaves the connection open.
     * Otherwise the caller gets the success map.
     */
    protected void addRequestPushSessionIdResult(final MediaPushConnection connection, final OperationFutureHandler<ResultResponseMap> resultSetFuture) {
        connection.getPushSessionIdFuture().addCompleteListener(new OperationFuture.CompleteListener<String>() {
            @Override
            public void operationComplete(OperationFuture<String> future) {
                if (future.isCancelled()) {
                    if (!connection.isClosed()) {
                        connection.close();
                    }
                    resultSetFuture.setResult(new ResultResponseMap("501", "获取远程视频服务器地址任务被取消"));
                }else if (future.getException() != null) {
                    if (!connection.isClosed()) {
                        connection.close();
                    }
                    resultSetFuture.setResult(new ResultResponseMap("501", "获取远程视频服务器地址异常！无法获取pushSessionId， 原因: "+future.getException().getMessage()));
                }else if (future.getResult() == null
                 || future.getResult().length() == 0 || !future.getResult().equals(connection.getPushSessionId())) {
                    resultSetFuture.setResult(new ResultResponseMap("501", "获取远程视频服务器地址异常！pushSessionId is null"));
                }else{
                    ResultResponseMap responseMap = new ResultResponseMap("0", "SUCCESS");
                    responseMap.put("pushSessionId", connection.getPushSessionId());
                    responseMap.put("pushHostGroup", connection.getPushHostAppName());
                    responseMap.put("pushHostName", connection.getPushHostName());
                    responseMap.put("pushHostAppName", connection.getPushHostAppName());
                    responseMap.put("pushHostGroupName", connection.getPushHostGroupName());
                    responseMap.put("tanTransportType", String.valueOf(connection.getTanTransportType()));
                    String remoteSignKey = connection.getRemoteSignKey();
                    if (remoteSignKey != null && remoteSignKey.length() > 0) {
                        responseMap.put("pushHostKey", remoteSignKey);
                    }
                    SocketAddress address = connection.getRemoteAddress();
                    if (address instanceof InetSocketAddress) {
                        InetSocketAddress netAddress = (InetSocketAddress) address;
                        responseMap.put("pushHostAddress",netAddress.getAddress().getHostAddress());
                        responseMap.put("pushHostPort",String.valueOf(netAddress.getPort()));
                    }
                    resultSetFuture.setResult(responseMap);
                }
            }

            @Override
            public void waitCompleteTimeout() {
                if (!connection.isClosed()) {
                    connection.close();
                }
                resultSetFuture.setResult(new ResultResponseMap("501", "获取远程视频服务器地址超时"));
            }
        });
    }


    /**
     * Searches the whole list for an open, connected connection in the group. The first with a
     * session id future wins, and other connected ones in the group that hold such futures are
     * closed so that one request remains. Failing that, the first connected one is asked for an
     * id. Returns null for an empty group name or when nothing qualifies.
     */
    protected MediaPushConnection doRequestPushSessionId(String groupName) {
        if (groupName == null || groupName.length() == 0) {
            return null;
        }
        synchronized (this) {
            MediaPushConnection connected = null;
            for (MediaPushConnection conn : mediaPushConnectionList) {
                if (!groupName.equals(conn.getPushHostGroupName()) || conn.isClosed() || !conn.isConnected() ) {
                    continue;
                }
                if (conn.getPushSessionIdFuture() != null) {
                    for (MediaPushConnection conn2 : mediaPushConnectionList) {
                        if ((conn2 != conn) && groupName.equals(conn2.getPushHostGroupName()) &&
                             conn2.isConnected() && conn2.getPushSessionIdFuture() != null ) {
                            conn2.close();
                        }
                    }
                    return conn;
                }else if (connected == null) {
                    connected = conn;
                }
            }


            if (connected != null) {
                // Same identity check as in WaitResultEntry: a returned future that is not the
                // stored one closes the connection and yields null.
                OperationFuture<String> op = connected.requestPushSessionId();
                if (op == connected.getPushSessionIdFuture()) {
                    return connected;
                }else{
                    connected.close();
                }
            }

            return null;
        }
    }

    @Override
    public void onHandleRtpData(int channelType, int dataType, byte[] data, int offset, int length) {
        // Each packet goes to every push connection. An exception from one is logged and the rest
        // still receive it. If any connection is connected, the keep-alive deadline moves 20 s
        // ahead.
        boolean hasConnectedConn = false;
        for(MediaPushConnection connection:mediaPushConnectionList) {
            try {
                connection.onHandleRtpData(channelType,dataType,data,offset,length);
                if (!hasConnectedConn && connection.isConnected()) {
                    hasConnectedConn = true;
                }
            }catch(Throwable e){
                LogUtil.getLog().warn(e.getMessage(),e);
            }
        }
        if (hasConnectedConn) {
            allowCloseRtspMills = ServiceUtil.getServiceContext().currentTimeMillis() + 20000L;
        }
    }

    @Override
    public void onException(int opType, Throwable ex) {
        // Each push connection is told in turn; a failure in one is logged and does not stop the
        // others.
        for(MediaPushConnection connection:mediaPushConnectionList) {
            try {
                connection.onException(opType, ex);
            }catch(Throwable e){
                LogUtil.getLog().warn(e.getMessage(),ex);
            }
        }
    }

    @Override
    public void onConnect() {
        for(MediaPushConnection connection:mediaPushConnectionList) {
            try {
                connection.onConnect();
            }catch(Throwable e){
                LogUtil.getLog().warn(e.getMessage(),e);
            }
        }
    }

    @Override
    public void onDisconnect() {
        for(MediaPushConnection connection:mediaPushConnectionList) {
            try {
                connection.onDisconnect();
            }catch(Throwable e){
                LogUtil.getLog().warn(e.getMessage(),e);
            }
        }
    }

    /**
     * Holds the latest SDP from the camera; set before the fan-out and without the lock.
     */
    String latestSdp;
    @Override
    public void onSdp(String sdp) {
        latestSdp = sdp;
        for(MediaPushConnection connection:mediaPushConnectionList) {
            try {
                connection.onSdp(sdp);
            }catch(Throwable e){
                LogUtil.getLog().warn(e.getMessage(),e);
            }
        }
    }

    @Override
    public void onReadyPlay() {
        for(MediaPushConnection connection:mediaPushConnectionList) {
            try {
                connection.onReadyPlay();
            }catch(Throwable e){
                LogUtil.getLog().warn(e.getMessage(),e);
            }
        }
    }

    @Override
    public void close() {
        // Unlocked fast path; the flag is checked again under the lock so that only one caller
        // tears down.
        if (closed) {
            return;
        }
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            // The finally block closes push connections even if stopping the RTSP connection
            // throws, and errors from either step are ignored.
            try {
                if (rtspConnection != null) {
                    try {
                        rtspConnection.stop();
                    }catch (Exception e) {
                        //skip
                    }
                    rtspConnection = null;
                }
            }finally {
                for (MediaPushConnection connection : mediaPushConnectionList) {
                    try {
                        if (!connection.isClosed()) {
                            connection.close();
                        }
                    }catch (Exception e) {
                        //skip
                    }
                }
                mediaPushConnectionList.clear();
            }
        }
    }

    /**
     * Close-listener callback; removing a connection that is not listed changes nothing, so
     * repeated notifications do no harm.
     */
    @Override
    public void onClose(MediaPushConnection connection) {
        mediaPushConnectionList.remove(connection);
    }


    /**
     * Group name that switches doPush and WaitResultEntry to p2p direct handling: a cap of 50
     * connections and no reuse across hosts.
     */
    private static final String p2pDirConnGroupName = "p2pDirConn";

    /**
     * May return null, or a connection that check() has already stopped.
     */
    @Override
    public RtspConnection getRtspConnection() {
        return rtspConnection;
    }
}
