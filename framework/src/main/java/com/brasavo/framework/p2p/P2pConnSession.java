/*
 * Defines the contract shared by peer sessions over either transport. The session manager keys
 * sessions by remote address, getSessionId and local port, and close listeners receive one of the
 * reason codes.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;

import java.net.SocketAddress;

/**
 * 握手成功后与对端的点对点会话。本端发出的请求以本端签名秘钥签名，对端的请求以对端签名秘钥校验。
 */
public interface P2pConnSession {

	/** 关闭原因：本端关闭 */
	int CLOSE_LOCAL = 0;

	/** 关闭原因：对端通知关闭 */
	int CLOSE_REMOTE = 1;

	/** 关闭原因：无活动超时 */
	int CLOSE_TIMEOUT = 2;

	String getSessionId();

	/**
	 * @return 0 发起连接的一端，1 接受连接的一端
	 */
	int getClientType();

	/**
	 * @return 0 UDP，1 TCP
	 */
	int getTransportType();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	String getRemotePeerId();

	String getRemotePeerName();

	String getLocalPeerId();

	String getLocalPeerName();

	String getRemoteSignKey();

	/**
	 * The TCP implementation returns the same key here as for the remote side.
	 */
	String getLocalSignKey();

	/**
	 * @return 对端的传输加密器，用它加密的数据只有对端能解密
	 */
	CommonCrypto getRemoteTransferCrypto();

	void setAttribute(Object key, Object value);

	Object getAttribute(Object key);

	void addP2pConnSessionCloseListener(P2pConnSessionCloseListener listener);

	/**
	 * 刷新最后活动时间
	 */
	void updateActiveMills();

	/**
	 * In the TCP implementation this also requires the socket to be connected, while isClosed
	 * reflects only this session's own close.
	 */
	boolean isConnected();

	boolean isClosed();

	void close();

}
