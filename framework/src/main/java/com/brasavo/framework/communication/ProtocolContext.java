/*
 * CommunicationHandle.send builds the write form and receive builds the read form. Handlers swap
 * the message as it changes shape and leave notes in the attribute map. RootWriteProtocolHandler
 * sets the written flag, which tells send whether the chain actually emitted bytes.
 */
package com.brasavo.framework.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一次读或写在处理器链中传递的上下文：当前消息、属性和所属的通讯句柄。
 * 写出时，找不到的属性再到被写出的应用层包中找。
 */
public class ProtocolContext {

	private final CommunicationHandle communicationHandle;
	private final AppProtocolPacket sendPacket;
	private final SendCallbackHandler sendCallbackHandler;
	/**
	 * ConcurrentHashMap rejects null keys and values, which is why setAttribute turns a null value
	 * into a removal.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private Object message;
	private volatile boolean written;

	/**
	 * 读上下文
	 */
	public ProtocolContext(CommunicationHandle handle, Object message) {
		// Read contexts have no send packet, so attribute lookups see only the context's own
		// entries.
		this(handle, message, null, null);
	}

	/**
	 * 写上下文
	 */
	public ProtocolContext(CommunicationHandle handle, AppProtocolPacket packet, SendCallbackHandler callback) {
		// The packet is both the starting message and the attribute fallback. The message may
		// later be replaced, while the fallback stays.
		this(handle, packet, packet, callback);
	}

	private ProtocolContext(CommunicationHandle handle, Object message, AppProtocolPacket sendPacket,
			SendCallbackHandler callback) {
		this.communicationHandle = handle;
		this.message = message;
		this.sendPacket = sendPacket;
		this.sendCallbackHandler = callback;
	}

	public CommunicationHandle getCommunicationHandle() {
		return communicationHandle;
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public Object getAttribute(String name) {
		Object value = attributes.get(name);
		// An own attribute hides the packet's value. Setting null on the context cannot hide a
		// packet attribute, because it only removes the own entry.
		if (value == null && sendPacket != null) {
			value = sendPacket.getAttribute(name);
		}
		return value;
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * 把本上下文自己的属性复制到包中，例如读出的包带上来源地址。
	 */
	public void copyAttributesTo(AppProtocolPacket packet) {
		// Copies only the context's own entries, not those reached through the send packet.
		for (Map.Entry<String, Object> e : attributes.entrySet()) {
			packet.setAttribute(e.getKey(), e.getValue());
		}
	}

	public SendCallbackHandler getSendCallbackHandler() {
		return sendCallbackHandler;
	}

	boolean isWritten() {
		return written;
	}

	void setWritten(boolean written) {
		this.written = written;
	}
}
