/*
 * The point where one MINA session is turned into a communication handle with its handler chain.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;

import org.apache.mina.core.session.IoSession;

/**
 * 为一条 TCP 连接创建通讯句柄（含处理器链）。
 */
public interface TCPCommunicationHandleFactory {

	/**
	 * Receives the session together with the reply factory, action lookup and timeout pool that
	 * the handle's layers need; the common factory builds a new chain on every call.
	 */
	CommunicationHandle createCommunicationHandle(IoSession session, HMPResponseSenderFactory responseSenderFactory,
			ServiceActionGetter actionGetter, TimeoutObjectPool timeoutObjectPool);
}
