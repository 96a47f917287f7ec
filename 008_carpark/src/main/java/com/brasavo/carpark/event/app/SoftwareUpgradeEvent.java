/*
 * Event describing a software upgrade: it holds the current version string, the latest version
 * string and whether the update is forced. All three fields stay mutable through setters after
 * construction.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;

public class SoftwareUpgradeEvent extends DefaultCarparkEvent<Object>{
	private static final long serialVersionUID = 3660884853898516591L;
	
	/**
	 * Nothing here relates forceUpdate to the version strings; the constructor stores all three as
	 * given, without comparing them.
	 */
	private boolean forceUpdate;
	
	private String currentVerson;
	private String latestestVersion;

	public SoftwareUpgradeEvent(Object source,boolean forceUpdate,String currentVerson,String latestestVersion) {
		super(source,5116);
		this.forceUpdate = forceUpdate;
		this.currentVerson = currentVerson;
		this.latestestVersion = latestestVersion;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getCurrentVerson() {
		return currentVerson;
	}

	public void setCurrentVerson(String currentVerson) {
		this.currentVerson = currentVerson;
	}

	public String getLatestestVersion() {
		return latestestVersion;
	}

	public void setLatestestVersion(String latestestVersion) {
		this.latestestVersion = latestestVersion;
	}
	
}
