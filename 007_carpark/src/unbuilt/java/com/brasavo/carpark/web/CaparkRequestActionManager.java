/*
 * Checks each request mapping as it is registered and records its details in the shared service
 * context. Only mappings with a path under /manage/ and a known handler method are used. A
 * Permission annotation adds a permission entry, and a LeftMenu annotation with a name adds a menu
 * item. A path becomes a write path through a WritePermission annotation, or when its last segment
 * starts with one of the write prefixes.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.framework.web.RequestActionManager;
import com.brasavo.framework.web.RequestMapping;

public class CaparkRequestActionManager extends RequestActionManager{
	
	/**
	 * Checked against the last path segment only. For example, /manage/user/deleteUser has the
	 * segment deleteUser, which starts with del, so the path is added once and the loop stops.
	 */
	private String[] wirtePrefix = {"add","save","update","modify","del","reset","set","import"};
	
	@Override
	protected void onAddRequestMapping(RequestMapping mapping) {
		String path = mapping.getPath();
		if(path == null)
			return;
		if(!path.startsWith("/manage/"))
			return;
		
		if(mapping.getMethod() != null){					
			
			if(mapping.getMethod().isAnnotationPresent(Permission.class)){
				//处理权限
				Permission permission = mapping.getMethod().getAnnotation(Permission.class);
				String name = permission.name();
				// An empty name falls back to value; if both are empty, no permission is added.
				if(name == null || name.length() == 0){
					name = permission.value();
				}
				if(name != null && name.length() > 0)
				ServiceUtil.getServiceContext().getPermissionManager()
				.addPermission(path, name,permission.type());
			}
			
			if(mapping.getMethod().isAnnotationPresent(LeftMenu.class)){
				//处理菜单
				LeftMenu leftMenu = mapping.getMethod().getAnnotation(LeftMenu.class);
				if(leftMenu != null
						&& leftMenu.name() != null && leftMenu.name().length() > 0){
					LeftMenuVo vo = new LeftMenuVo();
					vo.setIconCssClass(leftMenu.iconCssClass());
					vo.setIconCssStyle(leftMenu.iconCssStyle());
					vo.setMenuLevel(leftMenu.menuLevel());
					vo.setName(leftMenu.name());
					vo.setParent_name(leftMenu.parent_name());
					vo.setPath(path);
					vo.setOrder(leftMenu.order());
					
					ServiceUtil.getServiceContext().getWebContext()
					.getLeftMenuManager().addLeftMenu(vo);
				}
			}
			
			//处理写权限
			if(mapping.getMethod().isAnnotationPresent(WritePermission.class)){
				ServiceUtil.getServiceContext().getWebContext().getWritePermissionPaths().add(path);
			}else {
				// A path under /manage/ always contains a slash, so this exit is reached only in
				// theory.
				int index = path.lastIndexOf('/');
				if(index == -1)
					return;
				String p = path.substring(index + 1);
				for(String xp:wirtePrefix){
					if(p.startsWith(xp)){
						ServiceUtil.getServiceContext().getWebContext().getWritePermissionPaths().add(path);
						break;
					}
				}
			}
		}
		
	}

}
