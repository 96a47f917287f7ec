/*
 * A registry of peer sessions, looked up by remote address, session id and local port, together
 * with a scheduled job that ages them; DefaultP2pConnSessionManager keeps them in a concurrent
 * map.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.JobTask;

import java.net.SocketAddress;

/**
 * 管理握手成功的点对点会话
 */
public interface P2pConnSessionManager {

	void addP2pSession(P2pConnSession session);

	/**
	 * @param remoteAddress 对端地址
	 * @param acceptPort 本地端口
	 */
	P2pConnSession getP2pSession(SocketAddress remoteAddress, String sessionId, int acceptPort);

	void closeAllSession();

	/**
	 * @return 定时执行的任务：移除关闭的会话，关闭无活动超时的会话，给空闲的会话发送心跳
	 */
	JobTask getCheckConnectJob();

}
