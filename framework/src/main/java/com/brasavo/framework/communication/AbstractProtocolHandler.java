/*
 * Base type for one stage of ReadWriteProtocolHandlerChain. Both methods work on the shared
 * ProtocolContext, usually by replacing its message.
 */
package com.brasavo.framework.communication;

/**
 * 处理器链中的一个协议处理器。读时由链尾向链头传递（字节 → 应用层包），写时由链头向链尾传递
 * （应用层包 → 字节）；返回 false 则不再向后传递。
 */
public abstract class AbstractProtocolHandler {

	protected abstract boolean handleRead(ProtocolContext ctx) throws Exception;

	protected abstract boolean handleWrite(ProtocolContext ctx) throws Exception;
}
