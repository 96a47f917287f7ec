/*
 * An immutable key of six fields, compared by value, so a key rebuilt from a peer's request finds
 * the entry stored under an equal one. hashCode and equals use the same six fields, so equal keys
 * always hash alike.
 */
package com.brasavo.framework.p2p;

/**
 * 超时池中的键：允许对端以此会话id向本地端口发起握手，值为对端的RSA公钥
 */
public class AcceptP2pConnectKey {

	private final String sessionId;

	private final int acceptPort;

	private final String connId;

	private final String connName;

	private final String peerId;

	private final String peerName;

	/**
	 * @param connId 发起方id
	 * @param connName 发起方名称
	 * @param peerId 本端id
	 * @param peerName 本端名称
	 */
	public AcceptP2pConnectKey(String sessionId, int acceptPort, String connId, String connName, String peerId,
			String peerName) {
		this.sessionId = sessionId;
		this.acceptPort = acceptPort;
		this.connId = connId;
		this.connName = connName;
		this.peerId = peerId;
		this.peerName = peerName;
	}

	@Override
	public int hashCode() {
		// Gives the same result as Objects.hash(acceptPort, sessionId, connId, connName, peerId,
		// peerName), with null fields counting as 0.
		int r = 31 + acceptPort;
		for (Object o : new Object[] { sessionId, connId, connName, peerId, peerName }) {
			r = 31 * r + (o == null ? 0 : o.hashCode());
		}
		return r;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AcceptP2pConnectKey)) {
			return false;
		}
		AcceptP2pConnectKey o = (AcceptP2pConnectKey) obj;
		// The port is compared first; each string field is then compared pairwise through
		// P2pSessionId.eq.
		return acceptPort == o.acceptPort && P2pSessionId.eq(sessionId, o.sessionId) && P2pSessionId.eq(connId, o.connId)
				&& P2pSessionId.eq(connName, o.connName) && P2pSessionId.eq(peerId, o.peerId)
				&& P2pSessionId.eq(peerName, o.peerName);
	}

}
