/*
 * Looks up service actions by command in a ConcurrentHashMap; adding an existing command replaces
 * its action, and null commands or actions throw.
 */
package com.brasavo.carpark.cloud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServiceActionManager {

	private Map<String, CloudServiceAction> actionMap = new ConcurrentHashMap<String, CloudServiceAction>();

	public CloudServiceAction getServiceAction(String cmd) {
		return this.actionMap.get(cmd);
	}

	public void addAction(String cmd, CloudServiceAction action) {
		this.actionMap.put(cmd, action);
	}

}
