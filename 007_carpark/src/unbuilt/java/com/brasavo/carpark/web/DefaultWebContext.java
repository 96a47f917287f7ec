/*
 * Holds the shared request action manager, the left menu manager and the set of write permission
 * paths. The constructor installs a CaparkRequestActionManager, whose mapping hook fills the menu
 * manager and the write path set through this context. It also installs a menu manager preset with
 * three top-level groups and their second-level groups.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.framework.web.RequestActionManager;

import java.util.HashSet;
import java.util.Set;

public class DefaultWebContext implements WebContext {

	private LeftMenuManager leftMenuManager;
	private RequestActionManager requestActionManager;
	/**
	 * The getter returns this set itself, so callers add write paths to it in place.
	 */
	private Set<String> writePermissionPaths = new HashSet<>();
	
	public DefaultWebContext() {
		super();
		this.requestActionManager = new CaparkRequestActionManager();
		// Goes through an overridable factory so a subclass can supply other default menus.
		this.leftMenuManager = this.newDefaultLeftMenuManager();
	}
	
	
	protected LeftMenuManager newDefaultLeftMenuManager(){
		LeftMenuManager _leftMenuManager = new LeftMenuManager();
		// Level-0 entries are roots, and level-1 entries name their root as parent. The trailing
		// number sorts siblings, so 11 and 12 place the two setting groups in that order. These
		// entries have no path, so a permission tree includes them only as ancestors of permitted
		// items.
		_leftMenuManager.addLeftMenu(new LeftMenuVo("系统设置", null, null, 0, null, null,1));
		_leftMenuManager.addLeftMenu(new LeftMenuVo("基础设置", "ion-wrench", "font-size: 1.3em;", 1, "系统设置", null,11));
		_leftMenuManager.addLeftMenu(new LeftMenuVo("业务设置", "demo-psi-gear-2", null, 1, "系统设置", null,12));
		
		_leftMenuManager.addLeftMenu(new LeftMenuVo("业务办理", null, null, 0, null, null,2));
		_leftMenuManager.addLeftMenu(new LeftMenuVo("车辆/车主管理", "ion-model-s", null, 1, "业务办理", null,21));
		_leftMenuManager.addLeftMenu(new LeftMenuVo("商户/折扣管理", "fa fa-credit-card", null, 1, "业务办理", null,22));
		
		_leftMenuManager.addLeftMenu(new LeftMenuVo("查询与统计", null, null, 0, null, null,3));
		_leftMenuManager.addLeftMenu(new LeftMenuVo("记录查询", "demo-psi-receipt-4", null, 1, "查询与统计", null,31));
		_leftMenuManager.addLeftMenu(new LeftMenuVo("收费统计", "fa fa-pie-chart", null, 1, "查询与统计", null,32));
		
		return _leftMenuManager;
	}
	
	@Override
	public LeftMenuManager getLeftMenuManager() {
		return leftMenuManager;
	}
	@Override
	public void setLeftMenuManager(LeftMenuManager leftMenuManager) {
		this.leftMenuManager = leftMenuManager;
	}

	@Override
	public RequestActionManager getRequestActionManager() {
		return requestActionManager;
	}

	@Override
	public void setRequestActionManager(RequestActionManager requestActionManager) {
		this.requestActionManager = requestActionManager;
	}

	@Override
	public Set<String> getWritePermissionPaths() {
		return this.writePermissionPaths;
	}

}
