package com.brasavo.framework.p2p;

/**
 * 点对点会话关闭的监听
 */
public interface P2pConnSessionCloseListener {

	/**
	 * @param reason {@link P2pConnSession#CLOSE_LOCAL}、{@link P2pConnSession#CLOSE_REMOTE}或{@link P2pConnSession#CLOSE_TIMEOUT}
	 */
	void onClose(P2pConnSession session, int reason);

}
