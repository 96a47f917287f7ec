/*
 * Holds the web-side state: a CaparkRequestActionManager, a LeftMenuManager seeded with fixed menu
 * groups at construction, and the set of paths needing write permission. The payment settings
 * group is not seeded. It is added on demand through addPaymentSettingsMenu, which the request
 * action manager calls when a handler menu names it as parent.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.framework.web.RequestActionManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultWebContext implements WebContext {
	private LeftMenuManager leftMenuManager;
	private RequestActionManager requestActionManager;
	/**
	 * Returned directly by getWritePermissionPaths, and callers such as CaparkRequestActionManager
	 * add paths to this same set.
	 */
	private Set<String> writePermissionPaths = new HashSet<String>();
	
	public DefaultWebContext(){
		requestActionManager=new CaparkRequestActionManager();
		leftMenuManager = new LeftMenuManager();
		init();
	}
	/**
	 * Menus are linked to parents by name when the tree is built, so these group names must match
	 * the parent_name values used in LeftMenu annotations.
	 */
	private void init(){
		leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebSystemSettings}",null,null,0,null,null,1));
		String menuName="{menuWebBasicSettings}";
		leftMenuManager.addLeftMenu(new LeftMenuVo(menuName,"ion-wrench","font-size: 1.3em;",1,"{menuWebSystemSettings}",null,11));
		
		leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebBusinessSettings}","demo-psi-gear-2",null,1,"{menuWebSystemSettings}",null,12));
		leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebBusinessManagement}",null,null,0,null,null,2));	
		leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebVehicleManagement}","ion-model-s",null,1,"{menuWebBusinessManagement}",null,21));
		leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebQueryAndStatistics}",null,null,0,null,null,3));	
		leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebRecordQuery}","demo-psi-receipt-4",null,1,"{menuWebQueryAndStatistics}",null,31));
		leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebChargeStatistics}","fa fa-pie-chart",null,1,"{menuWebQueryAndStatistics}",null,32));
	}
	
	public boolean existPaymentSettingsMenu(){
		Map<String, LeftMenuVo> menuMap=leftMenuManager.getLefMenuMap();
		if(menuMap!=null){
			String paymentMenuName = "{menuWebPaymentSettings}";
			for(LeftMenuVo vo:menuMap.values()){
				// Compares getOriginalName, not the map key, with the payment group name.
				if(paymentMenuName.equals(vo.getOriginalName()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Synchronized so that concurrent callers of this method run the check and the add one at a
	 * time.
	 */
	public synchronized void addPaymentSettingsMenu(){
		if(!existPaymentSettingsMenu())
			leftMenuManager.addLeftMenu(new LeftMenuVo("{menuWebPaymentSettings}","ti-credit-card",null,1,"{menuWebSystemSettings}",null,13));
	}
	
	public LeftMenuManager getLeftMenuManager() {
		return leftMenuManager;
	}
	public void setLeftMenuManager(LeftMenuManager leftMenuManager) {
		this.leftMenuManager = leftMenuManager;
	}
	public RequestActionManager getRequestActionManager() {
		return requestActionManager;
	}
	public void setRequestActionManager(RequestActionManager requestActionManager) {
		this.requestActionManager = requestActionManager;
	}
	public Set<String> getWritePermissionPaths(){
		return writePermissionPaths;
	}

}
