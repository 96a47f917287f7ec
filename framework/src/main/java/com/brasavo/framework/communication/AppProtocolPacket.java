package com.brasavo.framework.communication;

/**
 * 应用层协议包：由协议处理器链写出或读出的一个完整的应用层报文，带有属性。
 * 写出时，包的属性（如 send.target.address、send.need.ack）作为 {@link ProtocolContext} 的属性供处理器读取。
 */
public interface AppProtocolPacket {

	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
