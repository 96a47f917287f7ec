/*
 * Value-equality key over five strings, any of which may be null. equals and hashCode use the same
 * fields, so equal keys hash equally. P2pReverseConnectAction builds one from request headers to
 * find the waiting callback, so all five values must match those the waiter registered.
 */
package com.brasavo.framework.p2p;

/**
 * 超时池中的键：等待对端反向连接本端，值为接收会话的{@link com.brasavo.framework.ObjectCreateCallback}
 */
public class WaitReverseConnectSessionKey {

	private final String peerId;

	private final String peerName;

	private final String localPeerId;

	private final String localPeerName;

	private final String connectId;

	public WaitReverseConnectSessionKey(String peerId, String peerName, String localPeerId, String localPeerName,
			String connectId) {
		this.peerId = peerId;
		this.peerName = peerName;
		this.localPeerId = localPeerId;
		this.localPeerName = localPeerName;
		this.connectId = connectId;
	}

	@Override
	public int hashCode() {
		int r = 1;
		// The same 31-based fold as Arrays.hashCode over the five fields, in this order.
		for (Object o : new Object[] { peerId, peerName, localPeerId, localPeerName, connectId }) {
			r = 31 * r + (o == null ? 0 : o.hashCode());
		}
		return r;
	}

	@Override
	public boolean equals(Object obj) {
		// Rejects null and foreign types. Unlike P2pSessionId, there is no identity shortcut.
		if (!(obj instanceof WaitReverseConnectSessionKey)) {
			return false;
		}
		WaitReverseConnectSessionKey o = (WaitReverseConnectSessionKey) obj;
		return P2pSessionId.eq(peerId, o.peerId) && P2pSessionId.eq(peerName, o.peerName)
				&& P2pSessionId.eq(localPeerId, o.localPeerId) && P2pSessionId.eq(localPeerName, o.localPeerName)
				&& P2pSessionId.eq(connectId, o.connectId);
	}

}
