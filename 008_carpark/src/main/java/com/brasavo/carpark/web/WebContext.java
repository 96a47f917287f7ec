/*
 * Declares access to the web layer's left menu manager, its request action manager and the set of
 * write-permission paths.
 */
package com.brasavo.carpark.web;

import com.brasavo.framework.web.RequestActionManager;

import java.util.Set;

public interface WebContext {

	public LeftMenuManager getLeftMenuManager();
	
	public void setLeftMenuManager(LeftMenuManager leftMenuManager);
	
	public RequestActionManager getRequestActionManager();
	
	public void setRequestActionManager(RequestActionManager requestActionManager);
	
	public Set<String> getWritePermissionPaths();
	
}
