package com.brasavo.framework.communication;

/**
 * 协议处理器链。
 */
public interface ProtocolHandlerChain {

	/**
	 * @return 消息是否走完全链
	 */
	boolean handleRead(ProtocolContext ctx) throws Exception;

	/**
	 * @return 消息是否走完全链
	 */
	boolean handleWrite(ProtocolContext ctx) throws Exception;
}
