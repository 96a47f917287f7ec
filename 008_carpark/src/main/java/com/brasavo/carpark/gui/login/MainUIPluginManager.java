/*
 * Registry of MainMoreItemUI objects in a concurrent map keyed by getItemKey, so adding a key that
 * is already present replaces the old item. Lookups, removals and contains checks return null or
 * false for a null key instead of passing it to the map. onMainMindowDisponse calls onWindowClose
 * on each item, and logs and skips any failure so the remaining items still run.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.GuiLog;

import java.awt.Window;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class MainUIPluginManager {

	private ConcurrentHashMap<String, MainMoreItemUI> mainMoreItemUIMap;
	public MainUIPluginManager() {
		mainMoreItemUIMap = new ConcurrentHashMap<>();
	}
	
	public Collection<MainMoreItemUI> getMainMoreItemUIs() {
		// Returns the map's live values view, so later additions and removals show through it.
		return mainMoreItemUIMap.values();
	}
	
	public void addMainMoreItemUI(MainMoreItemUI item) {
		// ConcurrentHashMap rejects nulls, so a null item key throws here.
		mainMoreItemUIMap.put(item.getItemKey(), item);
	}
	
	/**
	 * get MainMoreItemUI
	 * @param itemKey - [can be null]
	 * @return MainMoreItemUI or null 
	 */
	public MainMoreItemUI getMainMoreItemUI(String itemKey) {
		if(itemKey == null) return null;
		return mainMoreItemUIMap.get(itemKey);
	}
	
	/**
	 * remove MainMoreItemUI
	 * @param itemKey - [can be null]
	 * @return removed MainMoreItemUI or null
	 */
	public MainMoreItemUI removeMainMoreItemUI(String itemKey) {
		if(itemKey == null) return null;
		return mainMoreItemUIMap.remove(itemKey);
	}
	
	public boolean contiansMainMoreItemUI(String itemKey) {
		if(itemKey == null) return false;
		return mainMoreItemUIMap.containsKey(itemKey);
	}
	
	public void onMainMindowDisponse(Window rootWindow) {
		for(MainMoreItemUI item : mainMoreItemUIMap.values()) {
			try {
				item.onWindowClose(rootWindow);
			} catch(Exception ex) {
				GuiLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}
	
}
