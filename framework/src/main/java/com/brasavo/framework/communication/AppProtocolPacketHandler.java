/*
 * Callback interface that takes one decoded application packet at a time.
 */
package com.brasavo.framework.communication;

/**
 * 应用层协议包的处理者，例如按包的来源地址找到的设备动作。
 */
public interface AppProtocolPacketHandler {

	void handleAppProtocolPacket(AppProtocolPacket receivePacket) throws Exception;
}
