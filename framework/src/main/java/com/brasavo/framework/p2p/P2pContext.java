/*
 * Supplies time, keys, the UDP port factory, the session manager, the timeout pool and the TCP
 * connector to the peer classes, which fetch it through P2pContextUtil.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.TimeoutObjectPool;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 点对点通讯的运行环境
 */
public interface P2pContext {

	/**
	 * Sessions and the session-checking job take their activity times from this clock.
	 */
	long currentTimeMillis();

	/**
	 * @return 与云端通讯的加密器
	 */
	CommonCrypto getCloudConnectTransferCrypto();

	LocalHost getLocalHost();

	P2PUDPConnectionFactory getP2PUDPConnectionFactory();

	P2pConnSessionManager getP2pConnSessionManager();

	TimeoutObjectPool getTimeoutObjectPool();

	/**
	 * @return 建立TCP点对点连接的连接器
	 */
	NioSocketConnector getNioSocketConnector();

}
