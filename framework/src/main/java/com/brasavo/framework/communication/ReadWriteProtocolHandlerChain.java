/*
 * Holds handlers in a copy-on-write list, so appending a handler does not disturb a pass that is
 * already running.
 */
package com.brasavo.framework.communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按追加顺序排列的处理器链：写从第一个处理器到最后一个（最后一个通常是 {@link RootWriteProtocolHandler}），
 * 读从最后一个回到第一个。
 */
public class ReadWriteProtocolHandlerChain implements ProtocolHandlerChain {

	private final List<AbstractProtocolHandler> handlers = new CopyOnWriteArrayList<AbstractProtocolHandler>();

	public void appendNextProtocolHandler(AbstractProtocolHandler handler) {
		handlers.add(handler);
	}

	@Override
	public boolean handleRead(ProtocolContext ctx) throws Exception {
		// Reads walk backwards by index. The first handler that returns false stops the walk and
		// makes the chain return false.
		for (int i = handlers.size() - 1; i >= 0; i--) {
			if (!handlers.get(i).handleRead(ctx)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean handleWrite(ProtocolContext ctx) throws Exception {
		for (AbstractProtocolHandler handler : handlers) {
			if (!handler.handleWrite(ctx)) {
				return false;
			}
		}
		return true;
	}
}
