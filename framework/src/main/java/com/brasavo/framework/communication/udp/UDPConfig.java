/*
 * Describes one UDP listener; UDPEndpoint.bind copies its port, ACK timeout and resend count into
 * the handle's string configuration.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.ProtocolHandlerChain;

/**
 * {@link UDPEndpoint#bind} 绑定的一个 UDP 侦听：名字、端口、处理器链和确认参数。
 */
public interface UDPConfig {

	/**
	 * 绑定时调用一次，为该侦听创建处理器链。
	 */
	ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint udpEndpoint);

	/**
	 * 等待确认的默认时间，毫秒
	 */
	int getACKTimeoutMills();

	/**
	 * 通讯句柄的名字
	 */
	String getAcceptName();

	/**
	 * Port to bind. 0 lets the system choose, and the endpoint then files the handle under the
	 * port actually bound.
	 */
	int getAcceptPort();

	/**
	 * 未收到确认时的默认重发次数
	 */
	int getReSendTimes();
}
