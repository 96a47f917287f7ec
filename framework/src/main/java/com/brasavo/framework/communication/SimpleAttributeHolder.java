/*
 * Standalone attribute map backed by ConcurrentHashMap, so a null name throws
 * NullPointerException, and copyAttributesTo pushes every entry into a packet.
 */
package com.brasavo.framework.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程安全的属性容器；设置 null 值即删除该属性。
 */
public class SimpleAttributeHolder {

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * 把全部属性复制到另一个包中。
	 */
	public void copyAttributesTo(AppProtocolPacket packet) {
		// Iteration is weakly consistent: entries changed during the copy may or may not be
		// included.
		for (Map.Entry<String, Object> e : attributes.entrySet()) {
			packet.setAttribute(e.getKey(), e.getValue());
		}
	}
}
