/*
 * Wraps one MINA TCP connection as a peer session and also acts as its IoHandler. Incoming buffers
 * are split into frames by a per-session TcpFrameProtocolHandler and passed to a
 * P2pTcpActionProtocolHandler, which builds its replies through createResponseSender. Outgoing
 * requests and replies are P2pMinaSender objects that share those two handlers and the IoSession.
 * Each complete frame refreshes activeMills from the P2pContext clock. Closing is guarded by an
 * AtomicBoolean, so the MINA session is closed and listeners are notified once, with the reason of
 * the first close path taken.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.tcp.ParseDataResult;
import com.brasavo.framework.communication.tcp.TcpFrameProtocolHandler;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * TCP点对点会话：MINA连接上的HMP包，双方以同一签名秘钥签名。
 * 会话的属性存于IoSession，属性BRASAVO_TCPCONNECTIOHANLER置为本对象后，连接器的
 * {@link com.brasavo.framework.communication.tcp.DispathConnectIoHandler}把连接事件交给本对象。
 */
public class IoSessionP2pConnSession extends IoHandlerAdapter implements P2pConnSession, HMPResponseSenderFactory {

	private final int clientType;

	private final IoSession ioSession;

	private final String signKey;

	/**
	 * One framer per connection; it parses received bytes and, through every sender created here,
	 * frames outgoing packets.
	 */
	private final TcpFrameProtocolHandler frameProtocolHandler = new TcpFrameProtocolHandler();

	private final P2pTcpActionProtocolHandler actionProtocolHandler;

	private String remotePeerId;

	private String remotePeerName;

	/**
	 * Copy-on-write, so listeners can be added from other threads while close is iterating over
	 * them.
	 */
	private final List<P2pConnSessionCloseListener> closeListeners = new CopyOnWriteArrayList<P2pConnSessionCloseListener>();

	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Volatile, so a time written by the IO thread is visible to readers on other threads.
	 */
	private volatile long activeMills;

	/**
	 * @param clientType 0 发起连接的一端，1 接受连接的一端
	 * @param serviceActionManager 处理会话上的请求
	 * @param signKey 双方的签名秘钥
	 */
	public IoSessionP2pConnSession(int clientType, IoSession ioSession, ServiceActionManager serviceActionManager,
			String signKey) {
		this.clientType = clientType;
		this.ioSession = ioSession;
		this.signKey = signKey;
		this.actionProtocolHandler = new P2pTcpActionProtocolHandler(this, serviceActionManager,
				PlainCryptoFactory.getInstance());
		// Starts at the current time so a fresh session does not look idle. P2pContextUtil must
		// already hold a context, or this throws NullPointerException.
		this.activeMills = P2pContextUtil.getContext().currentTimeMillis();
	}

	public RequestSender newRequestSender() {
		// Each call returns a new sender bound to this connection and sharing its two handlers.
		return new P2pMinaSender(ioSession, frameProtocolHandler, actionProtocolHandler);
	}

	@Override
	public ResponseSender createResponseSender(HMPAppPacket receiverPacket) {
		P2pMinaSender sender = new P2pMinaSender(ioSession, receiverPacket, frameProtocolHandler, actionProtocolHandler);
		// The reply reuses the request's action name, encryption flag and remote send id, as set
		// up in P2pMinaSender's reply constructor.
		sender.setRemoteSendId(receiverPacket.getRemoteSendId());
		return sender;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IoBuffer buf = (IoBuffer) message;
		while (buf.hasRemaining()) {
			// One buffer can hold several frames, so parsing repeats until the buffer is drained.
			// A result of 0 stops without closing, and any result other than 0 or 1 is treated as
			// a framing error and closes the session.
			ParseDataResult result = frameProtocolHandler.parse(buf);
			if (result.getResult() == 0) {
				break;
			}
			if (result.getResult() != 1) {
				LogUtil.getLog().warn("p2p tcp data error! " + getRemoteAddress());
				close();
				break;
			}
			// Activity is refreshed for each complete frame, before its action runs.
			updateActiveMills();
			try {
				// Any exception while handling a frame closes the connection and discards the rest
				// of the buffer.
				actionProtocolHandler.handleRead((byte[]) result.getMessage(), getRemoteAddress(), getLocalAddress(), this);
			} catch (Exception ex) {
				LogUtil.getLog().warn("p2p tcp data error! " + getRemoteAddress() + ": " + ex.getMessage());
				close();
				break;
			}
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// Reported as CLOSE_REMOTE only if no earlier close happened; if this fires after a local
		// close, the guard in close(int) ignores it.
		close(CLOSE_REMOTE);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		LogUtil.getLog().warn("p2p tcp session error! " + getRemoteAddress() + ": " + cause.getMessage());
		// Errors close the session with reason CLOSE_LOCAL.
		close();
	}

	@Override
	public String getSessionId() {
		// The id is the MINA IoSession id written in decimal.
		return String.valueOf(ioSession.getId());
	}

	@Override
	public int getClientType() {
		return clientType;
	}

	@Override
	public int getTransportType() {
		// 1 means TCP in P2pConnSession's coding.
		return 1;
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return ioSession.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() {
		return ioSession.getLocalAddress();
	}

	@Override
	public String getRemotePeerId() {
		return remotePeerId;
	}

	public void setRemotePeerId(String remotePeerId) {
		this.remotePeerId = remotePeerId;
	}

	@Override
	public String getRemotePeerName() {
		return remotePeerName;
	}

	public void setRemotePeerName(String remotePeerName) {
		this.remotePeerName = remotePeerName;
	}

	@Override
	public String getLocalPeerId() {
		return P2pContextUtil.getContext().getLocalHost().getAppId();
	}

	@Override
	public String getLocalPeerName() {
		return P2pContextUtil.getContext().getLocalHost().getAppName();
	}

	@Override
	public String getRemoteSignKey() {
		// Both directions use the single sign key passed to the constructor.
		return signKey;
	}

	@Override
	public String getLocalSignKey() {
		return signKey;
	}

	/**
	 * @return null，TCP会话不交换传输秘钥
	 */
	@Override
	public CommonCrypto getRemoteTransferCrypto() {
		return null;
	}

	@Override
	public void setAttribute(Object key, Object value) {
		// Attributes are stored on the IoSession itself, so they share its lifetime and key space.
		ioSession.setAttribute(key, value);
	}

	@Override
	public Object getAttribute(Object key) {
		return ioSession.getAttribute(key);
	}

	@Override
	public void addP2pConnSessionCloseListener(P2pConnSessionCloseListener listener) {
		closeListeners.add(listener);
	}

	@Override
	public void updateActiveMills() {
		activeMills = P2pContextUtil.getContext().currentTimeMillis();
	}

	public long getActiveMills() {
		return activeMills;
	}

	@Override
	public boolean isConnected() {
		// Connected only while this session is not closed and MINA still reports the socket as
		// connected.
		return !closed.get() && ioSession.isConnected();
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	@Override
	public void close() {
		close(CLOSE_LOCAL);
	}

	/**
	 * 关闭连接，通知监听器一次
	 */
	private void close(int reason) {
		// compareAndSet lets exactly one caller through; repeated or concurrent closes return at
		// once without notifying anyone.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		// close(true) asks MINA to close immediately rather than after flushing pending writes.
		ioSession.close(true);
		for (P2pConnSessionCloseListener l : closeListeners) {
			try {
				// A failing listener is logged, and the remaining listeners are still called.
				l.onClose(this, reason);
			} catch (Throwable ex) {
				LogUtil.getLog().warn("p2p session close listener error", ex);
			}
		}
	}

}
