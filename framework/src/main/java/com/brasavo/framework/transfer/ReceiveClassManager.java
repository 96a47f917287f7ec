/*
 * Process-wide registry from a command to its payload class, shared by every connection; adding a
 * class again for the same command replaces the earlier one.
 */
package com.brasavo.framework.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 命令字到其数据域类型的全局映射，解析{@link DataProtocol}时按此类型还原数据
 */
public class ReceiveClassManager {

	private static final ReceiveClassManager instance = new ReceiveClassManager();

	/**
	 * ConcurrentHashMap rejects null keys, so each add needs a non-null command, while
	 * getDataClass guards a null lookup itself.
	 */
	private final Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();

	public static ReceiveClassManager getInstance() {
		return instance;
	}

	public void addDataClass(String cmd, Class<?> dataClass) {
		classMap.put(cmd, dataClass);
	}

	public Class<?> getDataClass(String cmd) {
		return cmd == null ? null : classMap.get(cmd);
	}

}
