/*
 * Process-wide registry consulted for every incoming request command. Adding an action again for a
 * command replaces the earlier one, and a null command returns null without reaching the map,
 * which rejects null keys.
 */
package com.brasavo.framework.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 命令字到{@link ServiceAction}的全局映射
 */
public class ServiceActionManager {

	private static final ServiceActionManager instance = new ServiceActionManager();

	private final Map<String, ServiceAction> actionMap = new ConcurrentHashMap<String, ServiceAction>();

	public static ServiceActionManager getInstance() {
		return instance;
	}

	public ServiceAction getServiceAction(String cmd) {
		return cmd == null ? null : actionMap.get(cmd);
	}

	public void addAction(String cmd, ServiceAction action) {
		actionMap.put(cmd, action);
	}

}
