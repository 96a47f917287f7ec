/*
 * Wraps a P2pSessionId in its own key type; equals accepts only another P2pAcceptUseKey, so a bare
 * P2pSessionId never matches it.
 */
package com.brasavo.framework.p2p;

/**
 * 超时池中的键：接受方握手成功的会话，须在超时前被使用(移除此键)，否则关闭
 */
public class P2pAcceptUseKey {

	private final P2pSessionId sessionId;

	public P2pAcceptUseKey(P2pSessionId sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 17.
		return 17 + (sessionId == null ? 0 : sessionId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof P2pAcceptUseKey && P2pSessionId.eq(sessionId, ((P2pAcceptUseKey) obj).sessionId);
	}

}
