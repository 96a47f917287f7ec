/*
 * Immutable key for a point-to-point session made of remote address, session id and local port.
 * equals and hashCode both use all three fields and accept a null address or id, so instances work
 * as keys in hash-based lookups.
 */
package com.brasavo.framework.p2p;

import java.net.InetSocketAddress;

/**
 * 会话的标识：对端地址、会话id和本地端口
 */
public class P2pSessionId {

	private final InetSocketAddress remoteAddress;

	private final String sessionId;

	private final int localPort;

	public P2pSessionId(InetSocketAddress remoteAddress, String sessionId, int localPort) {
		this.remoteAddress = remoteAddress;
		this.sessionId = sessionId;
		this.localPort = localPort;
	}

	@Override
	public int hashCode() {
		// Starting from 31 + localPort and folding in each field with factor 31 gives equal hashes
		// for any two instances that equals treats as equal.
		int result = 31 + localPort;
		result = 31 * result + (remoteAddress == null ? 0 : remoteAddress.hashCode());
		return 31 * result + (sessionId == null ? 0 : sessionId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof P2pSessionId)) {
			return false;
		}
		P2pSessionId o = (P2pSessionId) obj;
		return localPort == o.localPort && eq(remoteAddress, o.remoteAddress) && eq(sessionId, o.sessionId);
	}

	/**
	 * Null-tolerant equality, also used by WaitReverseConnectSessionKey. Two nulls are equal, and
	 * null never equals a non-null value.
	 */
	static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return remoteAddress + "/" + sessionId + "/" + localPort;
	}

}
