/*
 * Static registry of started handles keyed by name, filled by CommunicationHandle.start and
 * emptied by shutdown.
 */
package com.brasavo.framework.communication;

import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已启动的通讯句柄，按名字登记。
 */
public class CommunicationHandleManger {

	private static final ConcurrentHashMap<String, CommunicationHandle> handles = new ConcurrentHashMap<String, CommunicationHandle>();

	public static CommunicationHandle getCommunicationHandle(String name) {
		return handles.get(name);
	}

	public static Enumeration<CommunicationHandle> getCommunicationHandles() {
		return Collections.enumeration(handles.values());
	}

	static void register(CommunicationHandle handle) {
		// A later handle with the same name replaces the earlier one.
		handles.put(handle.getName(), handle);
	}

	static void unregister(CommunicationHandle handle) {
		// The two-argument remove drops the entry only if it still maps to this handle, so
		// shutting down a replaced handle leaves its successor registered.
		handles.remove(handle.getName(), handle);
	}
}
