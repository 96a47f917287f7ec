/*
 * Maps action names to ServiceAction instances in a concurrent map, so lookups and registrations
 * can run on different threads; one action can sit under several names.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 动作登记表。
 */
public class HMPServiceActionManager implements ServiceActionManager {

	private final ConcurrentHashMap<String, ServiceAction> actions = new ConcurrentHashMap<String, ServiceAction>();

	@Override
	public void register(String actionName, ServiceAction action) {
		// A later registration under the same name replaces the earlier one; ConcurrentHashMap
		// rejects a null name or action with NullPointerException.
		actions.put(actionName, action);
	}

	@Override
	public void unRegister(String actionName) {
		actions.remove(actionName);
	}

	@Override
	public void register(ServiceAction action) {
		ActionMapping mapping = action.getClass().getAnnotation(ActionMapping.class);
		if (mapping == null) {
			throw new IllegalArgumentException(action.getClass().getName() + " has no @ActionMapping");
		}
		// Every name listed in the annotation points to the same action instance.
		for (String name : mapping.value()) {
			register(name, action);
		}
	}

	@Override
	public ServiceAction getAction(String actionName) {
		// Null is checked here because ConcurrentHashMap.get throws on a null key.
		return actionName == null ? null : actions.get(actionName);
	}
}
