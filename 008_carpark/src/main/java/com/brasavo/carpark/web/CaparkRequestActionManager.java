/*
 * Runs for each added request mapping under /manage/ that has a method, and feeds the service
 * context from it. A Permission annotation registers the path with the permission manager, and a
 * LeftMenu annotation adds a menu entry for the path. Write paths are collected into the web
 * context's write-permission set.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.framework.web.RequestActionManager;
import com.brasavo.framework.web.RequestMapping;

public class CaparkRequestActionManager extends RequestActionManager {
	/**
	 * A last path segment starting with any of these prefixes counts as a write action even
	 * without WritePermission.
	 */
	private String wirtePrefix[] = { "add", "save", "update", "modify", "del",
			"reset", "set", "import" };

	@Override
	protected void onAddRequestMapping(RequestMapping mapping) {
		String path = mapping.getPath();
		if (path == null || !path.startsWith("/manage/")
				|| mapping.getMethod() == null)
			return;
		if (mapping.getMethod().isAnnotationPresent(Permission.class)) {
			Permission permission = mapping.getMethod().getAnnotation(
					Permission.class);
			String name = permission.name();
			// name takes precedence and value is the fallback; if both are empty, no permission is
			// registered.
			if (name == null || name.length() == 0)
				name = permission.value();
			if (name != null && name.length() > 0)
				ServiceUtil
						.getServiceContext()
						.getPermissionManager()
						.addPermission(path, name,
								permission.type());
		}
		if (mapping.getMethod().isAnnotationPresent(LeftMenu.class)) {
			LeftMenu leftMenu = mapping.getMethod().getAnnotation(
					LeftMenu.class);
			if (leftMenu != null && leftMenu.name() != null
					&& leftMenu.name().length() > 0) {
				LeftMenuVo vo = new LeftMenuVo();
				vo.setIconCssClass(leftMenu.iconCssClass());
				vo.setIconCssStyle(leftMenu.iconCssStyle());
				vo.setMenuLevel(leftMenu.menuLevel());
				vo.setName(leftMenu.name());
				vo.setParent_name(leftMenu.parent_name());
				vo.setPath(path);
				vo.setOrder(leftMenu.order());
				String paymentMenuName = "{menuWebPaymentSettings}";
				// When a menu names the payment settings group as its parent, that group is added
				// first, once, and only if the web context is a DefaultWebContext.
				if (paymentMenuName.equals(leftMenu.parent_name())
						&& ServiceUtil.getServiceContext().getWebContext() instanceof DefaultWebContext
						&& !((DefaultWebContext) ServiceUtil
								.getServiceContext().getWebContext())
								.existPaymentSettingsMenu())
					((DefaultWebContext) ServiceUtil.getServiceContext()
							.getWebContext()).addPaymentSettingsMenu();
				ServiceUtil.getServiceContext().getWebContext()
						.getLeftMenuManager().addLeftMenu(vo);
			}
		}

		if (mapping.getMethod().isAnnotationPresent(WritePermission.class)) {
			ServiceUtil.getServiceContext()
					.getWebContext()
					.getWritePermissionPaths()
					.add(path);
		} else {
			int slashIndex = path.lastIndexOf('/');
			if (slashIndex == -1)
				return;

			// For /manage/car/saveCar the segment saveCar starts with save, so the path is added;
			// /manage/car/list is not. Matching is by prefix only, so settingsPage also matches
			// set.
			String path1 = path.substring(slashIndex + 1);
			for (String wp : wirtePrefix) {
				if (path1.startsWith(wp)) {
					ServiceUtil.getServiceContext()
							.getWebContext()
							.getWritePermissionPaths()
							.add(path);
					break;
				}
			}
		}
	}
}
