/*
 * Bridges a proxy TCP connection to a P2P session with a remote peer and moves bytes in both
 * directions. connect() checks the parameters, then opens the P2P link and the proxy socket at the
 * same time. The P2P link is a direct TCP socket for transport type 1 or a P2pPeerConnector
 * session for type 0. Whichever connect listener finishes second sees both sides set and runs
 * doP2pHandShake. Bytes from the proxy pass through messageReceived into a DiskCacheBuffer, and
 * trySend and directSend drain it to the peer one 8192-byte request at a time, while service()
 * writes the peer's signed data requests to the proxy session. The listeners, the handshake and
 * close(int) all synchronize on this object, and the close event type decides whether cached bytes
 * are flushed before teardown.
 */
package com.brasavo.carpark.p2p;

import com.brasavo.carpark.DiskCacheBuffer;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.p2p.IoSessionP2pConnSession;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pConnSessionCloseListener;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pTransferTool;
import com.brasavo.framework.p2p.action.P2pConnectionAction;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * Serves as the MINA IoHandler for the proxy session, as the close listener of the P2P session and
 * as the ServiceAction that receives the peer's data. One instance serves a single proxy-to-peer
 * pairing: closed is never reset, so the object cannot be reconnected after it closes.
 */
public class ProxyP2pConnection extends IoHandlerAdapter implements P2pConnSessionCloseListener, ServiceAction {
    /**
     * 毫秒
     */
    private static final long proxyMsgWaitTimeout = 10000L;
    /**
     * The P2P side of the bridge, null until a P2P connect listener succeeds; it then either wraps
     * the direct TCP socket or holds the session returned by P2pPeerConnector.
     */
    private P2pConnSession p2pConnSession;
    /**
     * Set by the proxy connect listener on success; messageReceived and service() read it without
     * taking the monitor.
     */
    private IoSession proxySession;
    /**
     * Holds bytes from the proxy until they can go to the peer; created only when the proxy
     * connects, so it also keeps everything that arrives before the handshake reply.
     */
    private DiskCacheBuffer diskCacheBuffer;
    private String proxyIp;
    private int proxyPort;
    private String p2pPeerId;
    private String p2pPeerName;
    /**
     * 1 selects a direct TCP connection to p2pIp:p2pPort, 0 a connection through P2pPeerConnector;
     * connect() fails on any other value.
     */
    private int p2pTransportType;
    private String p2pIp;
    private int p2pPort;
    /**
     * Sent as the connectId header on the handshake request and on every outgoing data request.
     */
    private String p2pIpConnId;
    /**
     * Only the TCP path passes this key on, to the IoSessionP2pConnSession it builds.
     */
    private String p2pSigKey;
    /**
     * Set once and never cleared; after that connect() hands back a failed future and close(int)
     * only tears down what is still open.
     */
    private volatile boolean closed;
    /**
     * Created by the first connect() call and returned by every later one; only a SUCCESS
     * handshake reply completes it with TRUE, every other outcome fails it.
     */
    private OperationFutureHandler<Boolean> connectFutureHandler;
    /**
     * Pending connect operations are kept so that a failure on one side, or a close, can cancel
     * the others; only one of the two P2P futures is ever non-null.
     */
    private ConnectFuture proxyConnectFuture;
    private ConnectFuture p2pTcpConnectFuture;
    private OperationFuture<P2pConnSession> p2pUdpConnectFuture;
    /**
     * Ensures the handshake is sent at most once even though both connect listeners and close
     * paths may reach doP2pHandShake.
     */
    private volatile boolean p2pHandShake;
    /**
     * The op value that service() accepts for data coming from the peer; outgoing data uses
     * OP_dispatchProxyData instead.
     */
    private static final String op_dispatch_data = "d";
    /**
     * 直接发送缓冲区
     */
    protected byte[] sendBytes;

    /**
     * 标识是否正在发送数据，是则不能进行下一次写
     */
    protected volatile boolean sending = false;

    /**
     * 与服务端握手，连接成功标志
     */
    private volatile boolean connectSuccess = false;


    /**
     * Action name shared by the handshake request and every outgoing data request.
     */
    private static final String P2pReverseProxyAction = "/P2pReverseProxyAction";
    private static final String OP_proxyConnect = "proxyConnect";
    private static final String OP_dispatchProxyData = "dispatchProxyData";

    /**
     * Only stores the arguments; nothing is checked or opened until connect() is called.
     */
    public ProxyP2pConnection(String proxyIp, int proxyPort,
                              String p2pPeerId, String p2pPeerName, int p2pTransportType, String p2pIp, int p2pPort,
                              String p2pIpConnId, String p2pSigKey) {
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
        this.p2pPeerId = p2pPeerId;
        this.p2pPeerName = p2pPeerName;
        this.p2pTransportType = p2pTransportType;
        this.p2pIp = p2pIp;
        this.p2pPort = p2pPort;
        this.p2pIpConnId = p2pIpConnId;
        this.p2pSigKey = p2pSigKey;
    }

    /**
     * Each failed parameter check sets closed, so the instance cannot be reused, and returns the
     * future already failed. Ports are accepted only in the range 1 to 65534.
     */
    public synchronized OperationFuture<Boolean> connect() {
        // Repeated calls return the same future, whether it is still pending, already failed or
        // done.
        if (connectFutureHandler != null) {
            return connectFutureHandler;
        }
        // A close() before the first connect() still yields a future, failed straight away with
        // ConnectException.
        if (closed) {
            connectFutureHandler = ServiceUtil.getServiceContext().createOperationFuture();
            connectFutureHandler.setException(new ConnectException("Connection closed"));
            return connectFutureHandler;
        }
        connectFutureHandler = ServiceUtil.getServiceContext().createOperationFuture();
        if (proxyIp == null || proxyIp.length() == 0) {
            connectFutureHandler.setException(new NullPointerException("Parameter proxyIp is null or empty"));
            closed = true;
            return connectFutureHandler;
        }
        if (proxyPort <= 0 || proxyPort >= 65535) {
            connectFutureHandler.setException(new IllegalArgumentException("Parameter proxyPort value is invalid"));
            closed = true;
            return connectFutureHandler;
        }
        if (p2pPeerId == null || p2pPeerId.length() == 0) {
            connectFutureHandler.setException(new NullPointerException("Parameter p2pPeerId is null or empty"));
            closed = true;
            return connectFutureHandler;
        }
        if (p2pPeerName == null || p2pPeerName.length() == 0) {
            connectFutureHandler.setException(new NullPointerException("Parameter p2pPeerName is null or empty"));
            closed = true;
            return connectFutureHandler;
        }
        if (p2pIpConnId == null || p2pIpConnId.length() == 0) {
            connectFutureHandler.setException(new NullPointerException("Parameter p2pIpConnId is null or empty"));
            closed = true;
            return connectFutureHandler;
        }
        InetSocketAddress proxySocketAddress;
        InetSocketAddress tcpDestAddress = null;
        try {
            // Any exception while building the address is reported as IllegalArgumentException
            // that shows the host and port.
            proxySocketAddress = new InetSocketAddress(proxyIp, proxyPort);
        } catch (Exception e) {
            connectFutureHandler.setException(new IllegalArgumentException("Parameter proxyIp, proxyPort error! " + proxyIp + ":" + proxyPort));
            closed = true;
            return connectFutureHandler;
        }
        // The P2P side is started before the proxy side; only transport type 1 needs p2pIp and
        // p2pPort.
        if (p2pTransportType == 1) {
            if (p2pIp == null || p2pIp.length() == 0) {
                connectFutureHandler.setException(new NullPointerException("Parameter p2pIp is null or empty"));
                closed = true;
                return connectFutureHandler;
            }
            if (p2pPort <= 0 || p2pPort >= 65535) {
                connectFutureHandler.setException(new IllegalArgumentException("Parameter p2pPort value is invalid"));
                closed = true;
                return connectFutureHandler;
            }
            try {
                tcpDestAddress = new InetSocketAddress(p2pIp, p2pPort);
            } catch (Exception e) {
                connectFutureHandler.setException(new IllegalArgumentException("Parameter p2pIp, p2pPort error! " + p2pIp + ":" + p2pPort));
                closed = true;
                return connectFutureHandler;
            }
            // A plain MINA socket connect; the socket is wrapped as a P2P session only once it
            // succeeds, in the listener below.
            p2pTcpConnectFuture = P2pContextUtil.getContext()
                    .getNioSocketConnector().connect(tcpDestAddress);
        } else if (p2pTransportType == 0) {
            // Connects by peer id and name; no address is needed on this path.
            p2pUdpConnectFuture = P2pPeerConnector.connect(p2pPeerId, p2pPeerName);
        } else {
            connectFutureHandler.setException(new IllegalArgumentException("Unsupported transport type: " + p2pTransportType));
            closed = true;
            return connectFutureHandler;
        }
        // Created before any listener is attached: MINA runs a listener added to an already
        // completed future at once in the calling thread, and the P2P listeners below use
        // proxyConnectFuture. Because connect() holds the monitor, listeners that fire on other
        // threads wait until it returns.
        proxyConnectFuture = P2pContextUtil.getContext()
                .getNioSocketConnector().connect(proxySocketAddress);
        // Exactly one of the two P2P futures is set here, since every other transport type
        // returned above.
        if (p2pTcpConnectFuture != null) {
            p2pTcpConnectFuture.addListener(new IoFutureListener<ConnectFuture>() {
                @Override
                public void operationComplete(ConnectFuture ioFuture) {
                    synchronized (ProxyP2pConnection.this) {
                        // Every failure outcome follows one pattern: mark closed, fail the connect
                        // future unless already done, and in finally cancel or close the proxy
                        // side and the disk cache, so cleanup still runs if setException throws.
                        if (ioFuture.getException() != null) {
                            closed = true;
                            try {
                                if (!connectFutureHandler.isDone()) {
                                    connectFutureHandler.setException(ioFuture.getException());
                                }
                            } finally {
                                if (!proxyConnectFuture.isDone()) {
                                    proxyConnectFuture.cancel();
                                }
                                if (proxySession != null && proxySession.isConnected()) {
                                    proxySession.close(true);
                                }
                                closeDiskCacheBuffer();
                            }
                        } else if (ioFuture.isCanceled()) {
                            closed = true;
                            try {
                                if (!connectFutureHandler.isDone()) {
                                    connectFutureHandler.setException(new ConnectException("Connect cancelled"));
                                }
                            } finally {
                                if (!proxyConnectFuture.isDone()) {
                                    proxyConnectFuture.cancel();
                                }
                                if (proxySession != null && proxySession.isConnected()) {
                                    proxySession.close(true);
                                }
                                closeDiskCacheBuffer();
                            }
                        } else {
                            // A completed connect can still deliver no session or one that has
                            // already dropped; both count as a lost connection.
                            IoSession ioSession = ioFuture.getSession();
                            if (ioSession == null || !ioSession.isConnected()) {
                                closed = true;
                                try {
                                    if (!connectFutureHandler.isDone()) {
                                        connectFutureHandler.setException(new ConnectException("Connection closed"));
                                    }
                                } finally {
                                    if (!proxyConnectFuture.isDone()) {
                                        proxyConnectFuture.cancel();
                                    }
                                    if (proxySession != null && proxySession.isConnected()) {
                                        proxySession.close(true);
                                    }
                                    closeDiskCacheBuffer();
                                }
                            } else {
                                // A close that ran while this connect was pending leaves closed
                                // set, so the fresh socket is dropped and the proxy side
                                // cancelled.
                                if (closed) {
                                    ioSession.close(true);
                                    try {
                                        if (!connectFutureHandler.isDone()) {
                                            connectFutureHandler.setException(new ConnectException("Connection closed"));
                                        }
                                    } finally {
                                        if (!proxyConnectFuture.isDone()) {
                                            proxyConnectFuture.cancel();
                                        }
                                        if (proxySession != null && proxySession.isConnected()) {
                                            proxySession.close(true);
                                        }
                                    }
                                } else {
                                    // Wraps the raw socket as a P2P session with id 0, the service
                                    // action manager of P2pConnectionAction and p2pSigKey.
                                    IoSessionP2pConnSession p2pSession = new IoSessionP2pConnSession(0,
                                            ioSession, P2pConnectionAction.getServiceActionManager(), p2pSigKey);
                                    p2pSession.setRemotePeerId(p2pPeerId);
                                    p2pSession.setRemotePeerName(p2pPeerName);
                                    // 必须置属性
                                    p2pSession.setAttribute("BRASAVO_TCPCONNECTIOHANLER", p2pSession);
                                    p2pConnSession = p2pSession;
                                    // From here on a close of the P2P session reaches onClose and
                                    // so close(2), and this object is stored as the session's
                                    // DISPATCH_SERVICE_ACTION for service() to handle peer
                                    // requests.
                                    p2pConnSession.addP2pConnSessionCloseListener(ProxyP2pConnection.this);
                                    p2pConnSession.setAttribute("DISPATCH_SERVICE_ACTION", ProxyP2pConnection.this);
                                    // While the proxy connect is still pending nothing more
                                    // happens here; the proxy listener starts the handshake once
                                    // it sees p2pConnSession set.
                                    if (proxySession != null) {
                                        // The proxy connected but has dropped since, so the new
                                        // P2P session is closed and the connect fails.
                                        if (!proxySession.isConnected()) {
                                            closed = true;
                                            p2pConnSession.close();
                                            if (!connectFutureHandler.isDone()) {
                                                connectFutureHandler.setException(new ConnectException("Connection closed"));
                                            }
                                        } else if (!p2pHandShake) {
                                            doP2pHandShake();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else if (p2pUdpConnectFuture != null) {
            p2pUdpConnectFuture.addCompleteListener(new OperationFuture.CompleteListener<P2pConnSession>() {
                @Override
                public void operationComplete(OperationFuture<P2pConnSession> future) {
                    synchronized (ProxyP2pConnection.this) {
                        // The outcomes mirror the TCP listener above, with a null or already
                        // closed session treated as a lost connection.
                        if (future.isCancelled()) {
                            closed = true;
                            try {
                                if (!connectFutureHandler.isDone()) {
                                    connectFutureHandler.setException(new ConnectException("Connect cancelled"));
                                }
                            } finally {
                                if (!proxyConnectFuture.isDone()) {
                                    proxyConnectFuture.cancel();
                                }
                                if (proxySession != null && proxySession.isConnected()) {
                                    proxySession.close(true);
                                }
                                closeDiskCacheBuffer();
                            }
                        } else if (future.getException() != null) {
                            // Errors share the teardown in onException with the wait timeout.
                            onException(future.getException());
                        } else {
                            P2pConnSession session = future.getResult();
                            if (session == null || session.isClosed()) {
                                closed = true;
                                try {
                                    if (!connectFutureHandler.isDone()) {
                                        connectFutureHandler.setException(new ConnectException("Connection closed"));
                                    }
                                } finally {
                                    if (!proxyConnectFuture.isDone()) {
                                        proxyConnectFuture.cancel();
                                    }
                                    if (proxySession != null && proxySession.isConnected()) {
                                        proxySession.close(true);
                                    }
                                    closeDiskCacheBuffer();
                                }
                            } else {
                                if (closed) {
                                    session.close();
                                    try {
                                        if (!connectFutureHandler.isDone()) {
                                            connectFutureHandler.setException(new ConnectException("Connection closed"));
                                        }
                                    } finally {
                                        if (!proxyConnectFuture.isDone()) {
                                            proxyConnectFuture.cancel();
                                        }
                                        if (proxySession != null && proxySession.isConnected()) {
                                            proxySession.close(true);
                                        }
                                    }
                                } else {
                                    // The session from P2pPeerConnector is used as it is; unlike
                                    // the TCP path, no remote peer id or name is set here.
                                    p2pConnSession = session;
                                    p2pConnSession.addP2pConnSessionCloseListener(ProxyP2pConnection.this);
                                    p2pConnSession.setAttribute("DISPATCH_SERVICE_ACTION", ProxyP2pConnection.this);
                                    if (proxySession != null) {
                                        if (!proxySession.isConnected()) {
                                            closed = true;
                                            p2pConnSession.close();
                                            if (!connectFutureHandler.isDone()) {
                                                connectFutureHandler.setException(new ConnectException("Connection closed"));
                                            }
                                        } else if (!p2pHandShake) {
                                            doP2pHandShake();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void waitCompleteTimeout() {
                    synchronized (ProxyP2pConnection.this) {
                        onException(new IOException("Connect timeout"));
                    }
                }

                // Failure teardown shared by the exception and timeout paths: fail the connect
                // future, cancel the proxy connect or close its session, and close the disk cache.
                private void onException(Throwable ex) {
                    closed = true;
                    try {
                        if (!connectFutureHandler.isDone()) {
                            connectFutureHandler.setException(ex);
                        }
                    } finally {
                        if (!proxyConnectFuture.isDone()) {
                            proxyConnectFuture.cancel();
                        }
                        if (proxySession != null && proxySession.isConnected()) {
                            proxySession.close(true);
                        }
                        closeDiskCacheBuffer();
                    }
                }
            });
        }
        /**
         * proxy
         */
        proxyConnectFuture.addListener(new IoFutureListener<ConnectFuture>() {
            @Override
            public void operationComplete(ConnectFuture ioFuture) {
                // On proxy-side failure the pending P2P connect is cancelled and an open P2P
                // session closed; the disk cache does not exist yet on these paths, so it is not
                // touched.
                synchronized (ProxyP2pConnection.this) {
                    if (ioFuture.getException() != null) {
                        closed = true;
                        try {
                            if (!connectFutureHandler.isDone()) {
                                connectFutureHandler.setException(ioFuture.getException());
                            }
                        } finally {
                            if (p2pUdpConnectFuture != null && !p2pUdpConnectFuture.isDone()) {
                                p2pUdpConnectFuture.cancel(true);
                            }
                            if (p2pTcpConnectFuture != null && !p2pTcpConnectFuture.isDone()) {
                                p2pTcpConnectFuture.cancel();
                            }
                            if (p2pConnSession != null && p2pConnSession.isConnected()) {
                                p2pConnSession.close();
                            }
                        }
                    } else if (ioFuture.isCanceled()) {
                        closed = true;
                        try {
                            if (!connectFutureHandler.isDone()) {
                                connectFutureHandler.setException(new ConnectException("Connect cancelled"));
                            }
                        } finally {
                            if (p2pUdpConnectFuture != null && !p2pUdpConnectFuture.isDone()) {
                                p2pUdpConnectFuture.cancel(true);
                            }
                            if (p2pTcpConnectFuture != null && !p2pTcpConnectFuture.isDone()) {
                                p2pTcpConnectFuture.cancel();
                            }
                            if (p2pConnSession != null && p2pConnSession.isConnected()) {
                                p2pConnSession.close();
                            }
                        }
                    } else {
                        IoSession ioSession = ioFuture.getSession();
                        if (ioSession == null || !ioSession.isConnected()) {
                            closed = true;
                            try {
                                if (!connectFutureHandler.isDone()) {
                                    connectFutureHandler.setException(new ConnectException("Connection closed"));
                                }
                            } finally {
                                if (p2pUdpConnectFuture != null && !p2pUdpConnectFuture.isDone()) {
                                    p2pUdpConnectFuture.cancel(true);
                                }
                                if (p2pTcpConnectFuture != null && !p2pTcpConnectFuture.isDone()) {
                                    p2pTcpConnectFuture.cancel();
                                }
                                if (p2pConnSession != null && p2pConnSession.isConnected()) {
                                    p2pConnSession.close();
                                }
                            }
                        } else {
                            // A close that raced with the proxy connect leaves closed set; the new
                            // socket is closed and the P2P side cancelled.
                            if (closed) {
                                ioSession.close(true);
                                try {
                                    if (!connectFutureHandler.isDone()) {
                                        connectFutureHandler.setException(new ConnectException("Connection closed"));
                                    }
                                } finally {
                                    if (p2pUdpConnectFuture != null && !p2pUdpConnectFuture.isDone()) {
                                        p2pUdpConnectFuture.cancel(true);
                                    }
                                    if (p2pTcpConnectFuture != null && !p2pTcpConnectFuture.isDone()) {
                                        p2pTcpConnectFuture.cancel();
                                    }
                                    if (p2pConnSession != null && p2pConnSession.isConnected()) {
                                        p2pConnSession.close();
                                    }
                                }
                            } else {
                                // The buffer exists before proxySession is published; until then
                                // messageReceived finds no buffer and closes the session it was
                                // called for.
                                diskCacheBuffer = new DiskCacheBuffer();
                                proxySession = ioSession;
                                // Stores this object under the same attribute key that the TCP
                                // path uses for its P2P session.
                                proxySession.setAttribute("BRASAVO_TCPCONNECTIOHANLER",
                                        ProxyP2pConnection.this);
                                // If the P2P side is still pending, its listener starts the
                                // handshake when it completes.
                                if (p2pConnSession != null) {
                                    if (p2pConnSession.isClosed()) {
                                        closed = true;
                                        proxySession.close(true);
                                        if (!connectFutureHandler.isDone()) {
                                            connectFutureHandler.setException(new ConnectException("Connection closed"));
                                        }
                                    } else if (!p2pHandShake) {
                                        doP2pHandShake();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Returned before either connection has to complete; callers wait on it for the handshake
        // result.
        return connectFutureHandler;
    }

    /**
     * Sends the signed proxyConnect request over the P2P session and completes
     * connectFutureHandler when the peer answers with header c equal to SUCCESS. A send error, any
     * other reply, no reply within proxyMsgWaitTimeout (10000 ms) or an exception while building
     * the request all end in close(0).
     */
    private synchronized void doP2pHandShake() {
        if (p2pHandShake) {
            return;
        }
        // Set before the request goes out, so a second caller returns above even when this attempt
        // fails.
        p2pHandShake = true;
        try {
            RequestSender sender = newRequestSender();
            sender.setRequestActionName(P2pReverseProxyAction);
            sender.setHeader("op", OP_proxyConnect);
            sender.setHeader("connectId", p2pIpConnId);
            // Header e carries the current time in milliseconds and is added before setSign is
            // called.
            sender.setHeader("e", String.valueOf(System.currentTimeMillis()));
            P2pTransferTool.setSign(sender, p2pConnSession.getLocalSignKey());
            sender.doRequest(new SendCallback() {
                @Override
                public void onException(Throwable exception) {
                    close(0);
                }

                @Override
                public void onCompleted() {
                }
            }, new ReceiveCallback() {
                @Override
                public void doReceiver(Receiver receiver, int sendId) throws Exception {
                    if ("SUCCESS".equals(receiver.getHeaderValue("c"))) {
                        connectSuccess = true;
                        // A close during the round trip already failed the connect future, so
                        // close(0) only tears down whatever is still open.
                        if (closed) {
                            close(0);
                        } else if (!connectFutureHandler.isDone()) {
                            connectFutureHandler.setResult(Boolean.TRUE);
                            trySend();
                        }
                    } else {
                        close(0);
                    }
                }

                @Override
                public void onWaitTimeout() throws Exception {
                    close(0);
                }

                @Override
                public long getWaitTimeoutMills() {
                    return proxyMsgWaitTimeout;
                }
            });
        } catch (Throwable ex) {
            close(0);
        }
    }

    /**
     * Copies the readable bytes of each proxy message into the disk cache and wakes the sender;
     * empty buffers are ignored. A missing or closed cache, or a failed write, closes the session
     * instead of forwarding anything.
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        IoBuffer buf = (IoBuffer) message;
        if (buf.hasRemaining()) {
            if (diskCacheBuffer == null || diskCacheBuffer.isClosed()) {
                // 不正常情况直接关闭
                session.close(true);
                return;
            }
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            // write returning false means the cache did not take the bytes, so the message is
            // dropped together with its session.
            if (!diskCacheBuffer.write(data)) {
                session.close(true);
                return;
            }
            trySend();
        }
    }

    /**
     * Moves at most one chunk from the disk cache to the peer. Only one data request is in flight
     * at a time: sending stays true while sendBytes holds the chunk, and directSend clears it on
     * completion and calls trySend again. Example: with 20000 bytes cached, successive calls send
     * 8192, 8192 and 3616 bytes, and the next call reads nothing.
     */
    private void trySend() {
        int sendLength = 0;
        synchronized (this) {
            // No forwarding before the handshake reply says SUCCESS. Bytes that arrive earlier
            // stay in diskCacheBuffer and go out once the SUCCESS reply arrives.
            if (p2pConnSession == null || p2pConnSession.isClosed() || (!connectSuccess)) {
                return;
            }
            // While a request is in flight sendBytes must not be refilled; the completion callback
            // calls trySend again later.
            if (!sending) {
                if (sendBytes == null) {
                    // 8192-byte chunk buffer, allocated on first use and reused for every send.
                    sendBytes = new byte[4096 * 2];
                }
                sendLength = diskCacheBuffer.read(sendBytes, 0, sendBytes.length);
                if (sendLength > 0) {
                    sending = true;
                } else if (closed) {
                    close(2);
                }
            }
        }
        // The request is issued after the monitor is released; sending being true keeps other
        // callers from reading into sendBytes in the meantime.
        if (sendLength > 0 && sendBytes != null) {
            directSend(sendBytes, 0, sendLength);
        }
    }

    /**
     * A direct TCP P2P session builds its own sender; any other session type, such as one from
     * P2pPeerConnector, gets a UDP sender from the connection factory.
     */
    private RequestSender newRequestSender() throws IOException {
        if (p2pConnSession instanceof IoSessionP2pConnSession) {
            return ((IoSessionP2pConnSession) p2pConnSession).newRequestSender();
        }
        return P2pContextUtil.getContext().getP2PUDPConnectionFactory().createUdpRequestSender(p2pConnSession);
    }

    /**
     * Sends one chunk as a signed dispatchProxyData request without a receive callback. A send
     * error, or an exception while building the request, ends the bridge with close(2), leaving
     * sending set.
     */
    protected void directSend(byte[] data, int offset, int length) {
        try {
            RequestSender sender = newRequestSender();
            sender.setRequestActionName(P2pReverseProxyAction);
            sender.setHeader("op", OP_dispatchProxyData);
            sender.setHeader("connectId", p2pIpConnId);
            sender.setSendData(data, offset, length);
            P2pTransferTool.setSign(sender, p2pConnSession.getLocalSignKey());
            sender.doRequest(new SendCallback() {
                @Override
                public void onException(Throwable exception) {
                    close(2);
                }

                @Override
                public void onCompleted() {
                    synchronized (ProxyP2pConnection.this) {
                        // Cleared under the monitor so the following trySend sees it before
                        // reading the next chunk.
                        sending = false;
                    }
                    trySend();
                }
            }, null);
        } catch (Exception ex) {
            close(2);
        }
    }

    /**
     * The proxy socket closed; event type 1 lets close flush cached bytes to the peer before the
     * P2P session ends.
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        close(1);
    }

    /**
     * The P2P session closed and there is nowhere left to forward to, so event type 2 tears
     * everything down.
     */
    @Override
    public void onClose(P2pConnSession session, int reason) {
        close(2);
    }

    /**
     * Explicit close, event type 0; service() also uses it when a request fails its checks.
     */
    public void close() {
        close(0);
    }

    /**
     * Closes the disk cache if it is still open. The connect failure paths, which set closed
     * themselves, call it, since a later close(1) then returns early.
     */
    private void closeDiskCacheBuffer() {
        if (diskCacheBuffer != null && !diskCacheBuffer.isClosed()) {
            diskCacheBuffer.close();
        }
    }

    /**
     * Event types are 0 for close() and handshake failures, 1 for the proxy socket closing, and 2
     * for the P2P side closing, a send failure or the end of a flush. The first call cancels
     * pending connects, fails the connect future and releases resources; later calls with type 1
     * do nothing, and later calls of any other type close whatever is still open.
     */
    public void close(int closeEventType) {
        synchronized (this) {
            if (closed) {
                // A repeated proxy close must not cut short a flush that the first close(1)
                // started.
                if (closeEventType != 1) {
                    if (p2pConnSession != null && !p2pConnSession.isClosed()) {
                        p2pConnSession.close();
                    }
                    if (proxySession != null && proxySession.isConnected()) {
                        proxySession.close(true);
                    }
                    if (diskCacheBuffer != null && !diskCacheBuffer.isClosed()) {
                        diskCacheBuffer.close();
                    }
                }
                return;
            }
            closed = true;
            if (proxyConnectFuture != null && !proxyConnectFuture.isDone()) {
                proxyConnectFuture.cancel();
            }
            if (p2pTcpConnectFuture != null && !p2pTcpConnectFuture.isDone()) {
                p2pTcpConnectFuture.cancel();
            }
            if (p2pUdpConnectFuture != null && !p2pUdpConnectFuture.isDone()) {
                p2pUdpConnectFuture.cancel(true);
            }
            try {
                // The teardown sits in finally so it still runs if completing the future throws.
                if (connectFutureHandler != null && !connectFutureHandler.isDone()) {
                    connectFutureHandler.setException(new ConnectException("Connection closed"));
                }
            } finally {
                // Cached proxy bytes can only be flushed when both sides exist.
                if (p2pConnSession != null && proxySession != null) {
                    // isClosing keeps the proxy session from being closed a second time when it is
                    // already going down, as it is for type 1.
                    if (proxySession.isConnected() && !proxySession.isClosing()) {
                        proxySession.close(true);
                    }
                    // proxy side closed: flush cached data to the peer before closing it
                    if (closeEventType == 1 && diskCacheBuffer != null &&
                            !diskCacheBuffer.isClosed() && diskCacheBuffer.availableSize() > 0 && !p2pConnSession.isClosed()) {
                        // The P2P session and the cache stay open here; trySend keeps sending
                        // until the cache is empty and then calls close(2).
                        trySend();
                    } else {
                        if (!p2pConnSession.isClosed()) {
                            p2pConnSession.close();
                        }
                        if (diskCacheBuffer != null && !diskCacheBuffer.isClosed()) {
                            diskCacheBuffer.close();
                        }
                    }
                } else {
                    // At most one side exists, so there is nothing to flush; whatever is open is
                    // closed at once.
                    if (p2pConnSession != null && !p2pConnSession.isClosed()) {
                        p2pConnSession.close();
                    }
                    if (proxySession != null && proxySession.isConnected()) {
                        proxySession.close(true);
                    }
                    if (diskCacheBuffer != null && !diskCacheBuffer.isClosed()) {
                        diskCacheBuffer.close();
                    }
                }
            }
        }
    }

    /**
     * Handles requests from the peer; anything before the P2P session is set, and any op other
     * than d, is ignored. A data request goes to the proxy only if the proxy session is connected
     * and the signature checks out against the peer's remote key, otherwise the whole bridge
     * closes.
     */
    @Override
    public void service(Receiver request) throws Exception {
        if (p2pConnSession == null) {
            return;
        }
        String op = request.getHeaderValue("op");
        if (op_dispatch_data.equals(op)) {
            if (proxySession == null || !proxySession.isConnected()) {
                close();
                return;
            }
            if (!P2pTransferTool.checkSign(request, p2pConnSession.getRemoteSignKey())) {
                close();
                return;
            }
            // Requests without data pass the checks but write nothing.
            if (request.getData() != null && request.getData().length > 0 && request.getDataLength() > 0) {
                IoBuffer ioBuffer = IoBuffer.wrap(request.getData(), request.getDataOffset(), request.getDataLength());
                // The write is asynchronous; when it fails, the listener closes only the proxy
                // session rather than calling close directly.
                proxySession.write(ioBuffer).addListener(new IoFutureListener<IoFuture>() {
                    @Override
                    public void operationComplete(IoFuture ioFuture) {
                        WriteFuture s = (WriteFuture) ioFuture;
                        if (s.getException() != null) {
                            if (proxySession.isConnected()) {
                                proxySession.close(true);
                            }
                        }
                    }
                });
            }
        }
    }
}
