/*
 * Base for a named endpoint. Subclasses supply doStart, doShutdown and write, while send and
 * receive push a ProtocolContext through the configured chain. Settings come from a string map
 * that is read on demand, and the timeout pool is shared with the handlers that wait for acks and
 * replies. The chain and the pool are expected to be set before start, because send, receive and
 * the handlers use them directly.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 一个通讯端点（一个 UDP 套接字或一条 TCP 连接）：写出的应用层包经处理器链变成字节写出，
 * 收到的字节经处理器链反向处理。启动后以名字登记在 {@link CommunicationHandleManger}。
 * 配置项 ack.timeout.mills 与 resend.times 是等待确认的默认时间和重发次数。
 */
public abstract class CommunicationHandle {

	private final String name;
	private final Logger logger;
	private Map<String, String> config = new HashMap<String, String>();
	private TimeoutObjectPool timeoutObjectPool;
	private ProtocolHandlerChain protocolHandlerChain;
	/**
	 * Volatile so that send, which does not lock, sees changes made by start and shutdown under
	 * the monitor.
	 */
	private volatile boolean start;

	public CommunicationHandle(String name) {
		this.name = name;
		// Each handle logs under its own child logger, named after this class plus a dot and the
		// handle name.
		this.logger = Logger.getLogger(CommunicationHandle.class.getName() + "." + name);
	}

	public String getName() {
		return name;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	public String getConfig(String key) {
		// If setConfig was given null, every key reads as missing.
		return config == null ? null : config.get(key);
	}

	public TimeoutObjectPool getTimeoutObjectPool() {
		return timeoutObjectPool;
	}

	public void setTimeoutObjectPool(TimeoutObjectPool timeoutObjectPool) {
		this.timeoutObjectPool = timeoutObjectPool;
	}

	public ProtocolHandlerChain getProtocolHandlerChain() {
		return protocolHandlerChain;
	}

	public void setProtocolHandlerChain(ProtocolHandlerChain protocolHandlerChain) {
		this.protocolHandlerChain = protocolHandlerChain;
	}

	public int getACKTimeoutMills() {
		return getIntConfig("ack.timeout.mills", 1000);
	}

	public int getReSendTimes() {
		return getIntConfig("resend.times", 0);
	}

	private int getIntConfig(String key, int defaultValue) {
		String v = getConfig(key);
		try {
			// Missing or unparsable values fall back to the default, and surrounding spaces are
			// trimmed first, so " 3 " yields 3 and "3s" yields the default.
			return v == null ? defaultValue : Integer.parseInt(v.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public synchronized void start() throws IOException {
		if (start) {
			return;
		}
		// The flag is set only after doStart returns, so a failed start throws, leaves the handle
		// unregistered and allows another start.
		doStart();
		start = true;
		CommunicationHandleManger.register(this);
	}

	public synchronized void shutdown() throws IOException {
		// Clearing the flag and unregistering come before doShutdown, so new sends fail at once
		// while the endpoint closes. doShutdown also runs when the handle was never started.
		start = false;
		CommunicationHandleManger.unregister(this);
		doShutdown();
	}

	public boolean isStart() {
		return start;
	}

	protected abstract void doStart() throws IOException;

	protected abstract void doShutdown() throws IOException;

	/**
	 * 把一段字节写到目的地址（TCP 连接忽略地址）。
	 */
	public abstract void write(ByteArrayPacket packet, SocketAddress target) throws IOException;

	/**
	 * 经处理器链写出一个应用层包；结果由回调告知，不抛出异常。
	 */
	public void send(AppProtocolPacket packet, SendCallbackHandler callback) {
		ProtocolContext ctx = new ProtocolContext(this, packet, callback);
		try {
			if (!start) {
				throw new IOException(name + " is not started!");
			}
			protocolHandlerChain.handleWrite(ctx);
			// A chain that stops early, or whose last handler never marks the context written, is
			// reported as an error instead of dropping the packet silently.
			if (!ctx.isWritten()) {
				throw new IOException(name + ": the packet was not written!");
			}
		} catch (Throwable ex) {
			if (callback != null) {
				callback.onSendException(ex, this);
			} else {
				logger.log(Level.WARNING, name + " send error!", ex);
			}
		}
	}

	/**
	 * 收到的消息经处理器链向上处理。
	 */
	public void receive(Object message, SocketAddress sourceAddress) {
		ProtocolContext ctx = new ProtocolContext(this, message);
		// Handlers read the sender's address from this attribute, and the HMP layer copies it onto
		// the decoded packet.
		ctx.setAttribute("receive.source.address", sourceAddress);
		try {
			protocolHandlerChain.handleRead(ctx);
		} catch (Throwable ex) {
			logger.log(Level.WARNING, name + " handle received data error! from " + sourceAddress, ex);
		}
	}
}
