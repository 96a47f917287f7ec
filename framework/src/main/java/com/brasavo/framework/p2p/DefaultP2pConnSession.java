/*
 * A session holds the addresses, ids, names, sign key and transfer crypto set through its setters,
 * plus a concurrent attribute map and the last activity time from the context's clock. Closing is
 * one-way: an AtomicBoolean flips once, and only the call that flips it runs the close listeners.
 * close() first sends a close request to the peer over UDP, then calls close(CLOSE_LOCAL);
 * close(int) sends nothing.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.p2p.action.P2pSessionCloseAction;

import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDP点对点会话。本端关闭时通知对端，关闭后通知监听器一次。
 */
public class DefaultP2pConnSession implements P2pConnSession {

	private final int clientType;

	private final String sessionId;

	/**
	 * These two are volatile, unlike the peer and key fields, so an address change made on one
	 * thread is seen by the others.
	 */
	private volatile SocketAddress remoteAddress;

	private volatile SocketAddress localAddress;

	private String remotePeerId;

	private String remotePeerName;

	private String localPeerId;

	private String localPeerName;

	private String remoteSignKey;

	private CommonCrypto remoteTransferCrypto;

	/**
	 * ConcurrentHashMap rejects null keys and values, so setAttribute with a null value throws
	 * NullPointerException instead of removing the entry.
	 */
	private final Map<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();

	/**
	 * close iterates over a snapshot, so a listener added during or after closing is never called.
	 */
	private final List<P2pConnSessionCloseListener> closeListeners = new CopyOnWriteArrayList<P2pConnSessionCloseListener>();

	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Read from the context's clock, not System.currentTimeMillis, both here and in
	 * updateActiveMills.
	 */
	private volatile long activeMills;

	/**
	 * @param clientType 0 发起连接的一端，1 接受连接的一端
	 */
	public DefaultP2pConnSession(int clientType, String sessionId) {
		this.clientType = clientType;
		this.sessionId = sessionId;
		// Creation counts as activity.
		this.activeMills = P2pContextUtil.getContext().currentTimeMillis();
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public int getClientType() {
		return clientType;
	}

	@Override
	public int getTransportType() {
		return 0;
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(SocketAddress localAddress) {
		this.localAddress = localAddress;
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
		return localPeerId;
	}

	public void setLocalPeerId(String localPeerId) {
		this.localPeerId = localPeerId;
	}

	@Override
	public String getLocalPeerName() {
		return localPeerName;
	}

	public void setLocalPeerName(String localPeerName) {
		this.localPeerName = localPeerName;
	}

	@Override
	public String getRemoteSignKey() {
		return remoteSignKey;
	}

	public void setRemoteSignKey(String remoteSignKey) {
		this.remoteSignKey = remoteSignKey;
	}

	@Override
	public String getLocalSignKey() {
		// Read from the local host on each call, not stored in the session.
		return P2pContextUtil.getContext().getLocalHost().getSignKey();
	}

	@Override
	public CommonCrypto getRemoteTransferCrypto() {
		return remoteTransferCrypto;
	}

	public void setRemoteTransferCrypto(CommonCrypto remoteTransferCrypto) {
		this.remoteTransferCrypto = remoteTransferCrypto;
	}

	@Override
	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}

	@Override
	public Object getAttribute(Object key) {
		return attributes.get(key);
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
		// True from construction until close, even before any address is set.
		return !closed.get();
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	/**
	 * 通知对端后关闭
	 */
	@Override
	public void close() {
		// Skips the notice when already closed; the compareAndSet in close(int) decides which
		// caller runs the listeners.
		if (closed.get()) {
			return;
		}
		try {
			RequestSender sender = P2pContextUtil.getContext().getP2PUDPConnectionFactory().createUdpRequestSender(this);
			// The action name is the first value of P2pSessionCloseAction's ActionMapping, so
			// changing that mapping changes what is sent.
			sender.setRequestActionName(P2pSessionCloseAction.class.getAnnotation(ActionMapping.class).value()[0]);
			// Carries the wall-clock time, not the context clock used for activity.
			sender.setHeader("e", String.valueOf(System.currentTimeMillis()));
			P2pTransferTool.setSign(sender, getLocalSignKey());
			// The outcome is ignored; errors thrown while sending are logged below and closing
			// goes on.
			sender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
				}

				@Override
				public void onCompleted() {
				}
			}, null);
		} catch (Throwable ex) {
			LogUtil.getLog().warn("send p2p session close error! " + ex.getMessage());
		}
		// Runs whether or not the notice was sent.
		close(CLOSE_LOCAL);
	}

	/**
	 * 关闭，不通知对端
	 *
	 * @param reason 关闭原因，交给监听器
	 */
	public void close(int reason) {
		// Only the first caller gets past this, so listeners see only the first reason, and later
		// calls return at once.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		for (P2pConnSessionCloseListener l : closeListeners) {
			try {
				// Listeners run on the closing thread in the order they were added; a throwing one
				// is logged and the rest still run.
				l.onClose(this, reason);
			} catch (Throwable ex) {
				LogUtil.getLog().warn("p2p session close listener error", ex);
			}
		}
	}

}
