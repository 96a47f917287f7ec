/*
 * Serves the management pages for system users, roles and role permissions, with every query
 * scoped by the carpark_id and project_id taken from the service context. showCarparkSystemAccess
 * renders the page frame and then answers its asynchronous requests, chosen by the op parameter,
 * with role lists, the users of a selected role, or a JSON list of every permission marked
 * selected or not. The write handlers add, update and delete users and roles and grant or revoke
 * permissions. Each one validates input first and answers through WebUtil.printFinshJson with code
 * 0 for success or 1 for a message, or with HTTP 403 when the logged-in user's role or account
 * does not allow the change. Role number "1" and user code "admin" get special rules: role 1
 * cannot be renamed, deleted or have its permissions edited, only admin may create or delete
 * role-1 users or reset their passwords, and other users may edit a role-1 user only when it is
 * their own account.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

@Action("/manage")
public class CarparkSystemAccessSettingAction {
	
	/**
	 * Single entry point for the page: with no op it renders the frame, showSystemUser and
	 * showRoleAndPermission render the template with roles (and users), and showRolePermissions
	 * writes JSON; any other op value makes this method write nothing.
	 */
	@Permission("系统设置-基础设置-系统用户/角色设置(查询)")
	@LeftMenu(name="系统用户/角色设置",parent_name="基础设置",order=115)
	@Path("/showCarparkSystemAccess.action")
	public void showCarparkSystemAccess(final HttpServletRequest request,final HttpServletResponse response) throws Exception {
		// true means read-only; it becomes false only for a role-1 login when host_use is not 1,
		// and showRolePermissions later uses it to decide whether permissions may be modified.
		boolean operationState = true;
		if("1".equals(WebUtil.getLoginManageUser(request).getRole_no())){
			if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() == 1){
				//host_use 为1 时只读
			}else{
				// Only this branch sets hasWriteRolePermission, so the template sees it only for a
				// role-1 login on a host whose host_use is not 1.
				request.setAttribute("hasWriteRolePermission", "1");//1号角色且 host_use 不为1 时可写
				operationState = false;
			}
		}
		final String op =  request.getParameter("op");
		// The frame is rendered first and its parts then call back with op set.
		if(op==null){
			WebUtil.showMainContentWithHead("系统用户与角色设置", "carparkSystemAccess", request, response);//首先显示框架页面，具体内容等待异步加载
			return ;
		}
		// Both ops load the same role list and differ only in which role is selected by default
		// and whether users are loaded.
		if("showSystemUser".equals(op) || "showRoleAndPermission".equals(op)){//显示 系统用户
			final CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			final Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			final Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			// Ordered by id, so index 0 is the role with the lowest id and the last element the
			// one with the highest.
			List<CarparkRole> roleList = commonDaoService.selectList(new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("id"), CarparkRole.class,null);
			if(roleList==null || roleList.isEmpty()){
				// With no roles the template is rendered without roleList or selectedRole
				// attributes.
				WebUtil.dispathTemplatePage("carparkSystemAccess", request, response);//直接显示框架页面，具体内容自行使用ajax加载
				return;
			}else{
				CarparkRole selectedRole;
				// Example: with roles of ids 1, 5 and 9, showRoleAndPermission defaults to id 9
				// and showSystemUser to id 1.
				if("showRoleAndPermission".equals(op)){//显示角色与权限时 默认选择最后一个角色
					selectedRole = roleList.get(roleList.size()-1);
				}else{
					selectedRole = roleList.get(0);
				}
				
				final String role_no = request.getParameter("role_no");//前台可以选择要显示默认选择的角色 
				// The labeled block leaves on the first match; a role_no that matches no role
				// keeps the default chosen above.
				out:if(role_no!=null && role_no.length()>0){
					for(CarparkRole r : roleList){
						if(role_no.equals(r.getRole_no())){
							selectedRole = r;
							break out;
						}
					}
				}
				
				
				request.setAttribute("roleList", roleList);
				request.setAttribute("selectedRole", selectedRole);
				
				// userList is set only when the selected role has users, so the template sees no
				// attribute at all for an empty role.
				if("showSystemUser".equals(op)){
					//所选角色下的用户
					List<CarparkUser> userList = commonDaoService.selectList(new SearchParam().addEQ("role_no", selectedRole.getRole_no()).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("id"), CarparkUser.class,null);
					if(userList!=null && !userList.isEmpty()){
						request.setAttribute("userList", userList);
					}
				}
				
				WebUtil.dispathTemplatePage("carparkSystemAccess", request, response);
			}
		}else if("showRolePermissions".equals(op)){
			String role_no = request.getParameter("role_no");
			// A missing role_no becomes the empty string, which takes the non-role-1 path below
			// and normally matches no stored permissions, so every permission is then reported
			// unselected.
			if(role_no==null) role_no="";
			//同时列出全部权限与角色已有的权限
			Map<String,String>  manageMap = ServiceUtil.getServiceContext().getPermissionManager().getPermissionMap(1);
			Map<String,String>  clientMap = ServiceUtil.getServiceContext().getPermissionManager().getPermissionMap(0);
			
			//合并所有权限 并排序
			Map<String,String> allPerMissionMap = new HashMap<String,String>();
			final String manageTag = "[管理系统]";
			final String clientTag = "[车道系统]";
			for(Entry<String,String> entry : manageMap.entrySet()){
				allPerMissionMap.put(entry.getKey(), manageTag + entry.getValue());
			}
			for(Entry<String,String> entry : clientMap.entrySet()){
				allPerMissionMap.put(entry.getKey(), clientTag + entry.getValue());
			}
			// Orders entries by their full display text, so because the tag starts each value,
			// permissions come out grouped by system and sorted within each group.
			PriorityQueue<Map.Entry<String,String>> queueList = new PriorityQueue<Map.Entry<String,String>>(allPerMissionMap.size(),new Comparator<Entry<String,String>>(){
				public int compare(Entry<String, String> o1,Entry<String, String> o2){
					return o1.getValue().compareTo(o2.getValue());
				};
			});
			for(Entry<String,String> entry : allPerMissionMap.entrySet()){
				queueList.offer(entry);
			}
			// Entries are taken by poll() because iterating a PriorityQueue is not in sorted
			// order; the LinkedHashMap keeps the polled order for the JSON output.
			Map<String,String> allPerMissionMap0 = new LinkedHashMap<String, String>();
			Entry<String,String> polled;
			while((polled = queueList.poll())!=null){
				allPerMissionMap0.put(polled.getKey(), polled.getValue());
			}
			
			
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			
			final Map<String,String> unSelectedMap;
			// Role 1 is treated as holding every permission: unSelectedMap stays null and no
			// permission rows are read.
			if("1".equals( role_no)){
				unSelectedMap = null;
			}else{
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				List<CarparkRolePermission> list = commonDaoService.selectList(new SearchParam().addEQ("role_no", role_no)
					.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkRolePermission.class,null);
				if(list!=null && !list.isEmpty()){
					for(CarparkRolePermission cp : list){
						// This trims the unsorted HashMap, which becomes the set of permissions
						// the role lacks; the sorted full copy was taken above before any removal.
						allPerMissionMap.remove(cp.getPermission_no());//去掉已经在角色中的权限，剩下的为未选中的权限
					}
				}
				unSelectedMap = allPerMissionMap;
			}
			// From here on the loop walks the sorted list of all permissions, not the trimmed one.
			allPerMissionMap = allPerMissionMap0;
			
			// Modification is allowed only when the page is writable, the role shown is not "1"
			// and the login has role "1"; e.g. a role-1 login with host_use 2 viewing role C12
			// gets YES, the same login viewing role "1" gets NO.
			boolean canModifyb = true;
			if(operationState){//只读时不能修改
				canModifyb = false;
			}else{
				if("1".equals(role_no)){//1号角色的权限不能修改
					canModifyb = false;
				}else if(!"1".equals( WebUtil.getLoginManageUser(request).getRole_no())){
					canModifyb = false;
				}
			}
			
			final String canModifyAllValue = canModifyb?Constants.YES_STR : Constants.NO_STR;
			//角色下所有权限
			List<Map<String,String>> alist = new ArrayList<Map<String,String>>(allPerMissionMap.size());
			final String idStr = "id";
			final String permissionValueStr = "permissionValue";
			final String selectedStr = "selected";
			final String canModifyStr = "canModify";
			final String canModifyAllStr = "canModifyAll";//是否可以修改全部权限
			for(Entry<String,String> entry : allPerMissionMap.entrySet()){
				Map<String,String> dataMap = new LinkedHashMap<String, String>();
				// The permission key is sent as BytesTool.compressBytes of its UTF-8 bytes;
				// setSystemRolePermission turns it back with BytesTool.unCompress and UTF-8, so
				// both sides must keep the same encoding.
				dataMap.put(idStr, BytesTool.compressBytes(entry.getKey().getBytes("UTF-8")));
				dataMap.put(permissionValueStr, entry.getValue());
				// A permission is unselected only if it is still in unSelectedMap; for role 1 the
				// map is null, so every row is YES.
				dataMap.put(selectedStr, (unSelectedMap!=null && unSelectedMap.containsKey(entry.getKey()))?Constants.NO_STR:Constants.YES_STR);
				dataMap.put(canModifyStr,canModifyb?Constants.YES_STR : Constants.NO_STR);
				dataMap.put(canModifyAllStr, canModifyAllValue);
				alist.add(dataMap);
			}
			Map<String,Object> rMap = new HashMap<String, Object>();
			// The response body has the form {"data":[...rows...]}.
			rMap.put("data", alist);
			String json = GsonBuilder.create().toJson(rMap);
			WebUtil.printFinshJson(response, json);//json 返回前端
		}
	}
	
	/**
	 * Checks run in a fixed order and the first failure ends the request, either with code 1 and a
	 * message or with 403; only when all pass is the user inserted.
	 */
	@WritePermission
	@Permission("系统设置-基础设置-系统用户/角色设置-新增系统操作用户")
	@Path("/addSystemUser.action")
	public void addSystemUser(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		String user_code = request.getParameter("user_code");
		String user_name = request.getParameter("user_name");
		String role_no = request.getParameter("role_no");
		String user_phone = request.getParameter("user_phone");
		String password = request.getParameter("password");
		
		if(user_code==null || (user_code= user_code.trim()).length() ==0){
			WebUtil.printFinshJson(1, "请输入用户账号", response);
			return ;
		}
		// The limit counts UTF-8 bytes, not characters: 15 Chinese characters use 45 bytes and
		// pass, 16 use 48 and are rejected.
		if(user_code.getBytes("UTF-8").length>45){
			WebUtil.printFinshJson(1, "用户账号过长", response);
			return ;
		}
		if(user_name==null || (user_name= user_name.trim()).length()==0){
			WebUtil.printFinshJson(1, "请输入用户名称", response);
			return ;
		}
		if(user_name.getBytes("UTF-8").length>45){
			WebUtil.printFinshJson(1, "用户名称过长", response);
			return ;
		}
		if(role_no==null || (role_no= role_no.trim()).length()==0){
			WebUtil.printFinshJson(1, "请选择角色", response);
			return ;
		}
		// Creating a role-1 user requires the login user code to be admin; anyone else gets 403
		// before the password is even checked.
		if("1".equals(role_no)){
			CarparkUser currentUser = WebUtil.getLoginManageUser(request);
			if(!"admin".equals(currentUser.getUser_code())){
				response.sendError(403); 
				return;
			}
		}
		
		// The password is trimmed before hashing, so spaces around it are not part of the stored
		// value, the same as in resetSystemUserPasswd.
		if(password==null || (password=password.trim()).length()==0){
			WebUtil.printFinshJson(1, "请输入登录密码", response);
			return ;
		}
		
		//user_phone 可以空
		if(user_phone==null) user_phone = "";
		user_phone = user_phone.trim();
		
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		// The uniqueness checks below count users in this carpark and project: code and name are
		// always checked, phone only when given.
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		//检查用户编码 是否唯一
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id",project_id)
				.addEQ("user_code", user_code));
		if(count>0){
			WebUtil.printFinshJson(1, "用户账号已经存在，请重新设置一个", response);
			return;
		}
		count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id",project_id)
				.addEQ("user_name", user_name));
		if(count>0){
			WebUtil.printFinshJson(1, "用户名称已经存在，请重新设置一个", response);
			return;
		}
		if(user_phone.length()>0){//手机号 不是必填
			count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id",project_id)
					.addEQ("user_phone", user_phone));
			if(count>0){
				WebUtil.printFinshJson(1, "手机号已经存在", response);
				return;
			}
		}
		
		// The same timestamp is used for both created and last-updated time.
		Date now = ServiceUtil.getNow();
		
		CarparkUser user = new CarparkUser();
		user.setCan_del(1);//可以删除
		user.setCarpark_id(carpark_id);
		user.setCreated_time(now);
		// Ids come from the ck_common_seq sequence, the same one used for roles and role
		// permissions in this class.
		user.setId(commonDaoService.getSequece("ck_common_seq"));
		user.setLast_updated_time(now);
		// Stored as CryptoUtil.MD5Encode of the trimmed password; resetSystemUserPasswd compares
		// new passwords in the same form.
		user.setPassword(CryptoUtil.MD5Encode(password));
		user.setProject_id(project_id);
		user.setRole_no(role_no);
		user.setUser_code(user_code);
		user.setUser_name(user_name);
		user.setUser_phone(user_phone);
		user.setUser_state(0);
		commonDaoService.insert(user);
		WebUtil.printFinshJson(0, "操作成功", response);
	}
	
	/**
	 * Only user_name, user_phone and role_no can change here; changed fields are collected into a
	 * bare CarparkUser and written by primary key at the end, and user_code and password are never
	 * touched.
	 */
	@WritePermission
	@Permission("系统设置-基础设置-系统用户/角色设置-修改系统操作用户")
	@Path("/updateSystemUser.action")
	public void updateSystemUser(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		String _id = request.getParameter("id");
		String user_name = request.getParameter("user_name");
		String role_no = request.getParameter("role_no");
		String user_phone = request.getParameter("user_phone");
		if(_id==null || (_id =_id.trim()).length()==0){
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}
		// A non-numeric id makes Long.valueOf throw NumberFormatException, which leaves the
		// method.
		Long id = Long.valueOf(_id);
		if(user_name==null || (user_name= user_name.trim()).length()==0){
			WebUtil.printFinshJson(1, "请输入用户名称", response);
			return ;
		}
		if(user_name.getBytes("UTF-8").length>45){
			WebUtil.printFinshJson(1, "用户名称过长", response);
			return ;
		}
		if(role_no==null || (role_no= role_no.trim()).length()==0){
			WebUtil.printFinshJson(1, "请选择角色", response);
			return ;
		}
		//user_phone 可以空
		if(user_phone==null) user_phone = "";
		user_phone = user_phone.trim();
		
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkUser olduser = commonDaoService.selectOne( new SearchParam().addEQ("id",id), CarparkUser.class);
		if(olduser==null) {
			WebUtil.printFinshJson(1, "用户不存在，可能已被删除", response);
			return;
		}
		
		// The name check runs only when the name changes and also excludes this user's own id.
		if(!user_name.equals(olduser.getUser_name())){
			//检查用户名称 是否唯一
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id",project_id)
					.addEQ("user_name", user_name).addNotEQ("id", id));
			if(count>0){
				WebUtil.printFinshJson(1, "用户名称已经存在，请重新设置一个", response);
				return;
			}
		}
		// An empty phone skips the check, so a phone can be cleared without conflict.
		if(user_phone.length()>0 && !user_phone.equals(olduser.getUser_phone())){//手机号 不是必填
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id",project_id)
					.addEQ("user_phone", user_phone).addNotEQ("id",id));
			if(count>0){
				WebUtil.printFinshJson(1, "手机号已经存在", response);
				return;
			}
		}
		CarparkUser currentUser = WebUtil.getLoginManageUser(request);
		CarparkUser updateUser = new CarparkUser();
		boolean needUpdate = false;
		// Changes are only collected into updateUser; nothing is written until the end, so a later
		// 403 discards them.
		if(!user_phone.equals(olduser.getUser_phone())){
			updateUser.setUser_phone(user_phone);//手机号变更
			needUpdate = true;
		}
		// For the admin account only admin itself may submit, and then only the phone can change;
		// name and role from the request are ignored.
		if(!"admin".equals(olduser.getUser_code())){
			// Both branches apply the name change the same way.
			if(currentUser.getUser_code().equals(olduser.getUser_code())){//当前用户修改自己的名称
				if(!user_name.equals(olduser.getUser_name())){
					updateUser.setUser_name(user_name);
					needUpdate = true;
				}
			}else{//修改其他用户的名称
				if(!user_name.equals(olduser.getUser_name())){
					updateUser.setUser_name(user_name);
					needUpdate = true;
				}
			}
			// Moving a user into role 1 needs the admin login unless the user is already in role
			// 1.
			if("1".equals(role_no)){
				if(!"1".equals(olduser.getRole_no()) && !"admin".equals(currentUser.getUser_code())){//只有admin才能把用户改为1号角色
					response.sendError(403); 
					return;
				}
			}
			// An existing role-1 user may be edited only by admin or by that user; e.g. role-1
			// user opA may edit opA, but opB editing opA gets 403.
			if("1".equals(olduser.getRole_no()) && !"admin".equals(currentUser.getUser_code())
					&& !currentUser.getUser_code().equals(olduser.getUser_code())){//1号角色用户只能被admin修改
				response.sendError(403); 
				return;
			}
			if(!role_no.equals(olduser.getRole_no())){
				updateUser.setRole_no(role_no);
				needUpdate = true;
			}
		}else{
			if(!"admin".equals(currentUser.getUser_code())){
				response.sendError(403); 
				return;
			}
		}
		
		// When nothing differs no write happens, yet success is still reported.
		if(needUpdate){
			updateUser.setId(id);
			updateUser.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateUser);
		}
		
		WebUtil.printFinshJson(0, "操作成功", response);
	}
	
	/**
	 * Checks run in this order: the admin account is refused first, then the login must have role
	 * 1, then role-1 targets need the admin login.
	 */
	@WritePermission
	@Path("/resetSystemUserPasswd.action")
	public void resetSystemUserPasswd(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		String userId = request.getParameter("id");
		if(userId==null || (userId= userId.trim()).length()==0){
			WebUtil.printFinshJson(1, "缺少用户编号", response);
			return ;
		}
		String newPwd = request.getParameter("newPwd");
		if(newPwd==null || (newPwd = newPwd.trim()).length()==0){
			WebUtil.printFinshJson(1, "请输入新密码", response);
			return;
		}
		// The id is parsed only after the password check, so a missing password is reported even
		// if the id is not a number.
		Long id = Long.valueOf(userId);
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkUser olduser = commonDaoService.selectOne( new SearchParam().addEQ("id",id), CarparkUser.class);
		if(olduser==null){
			WebUtil.printFinshJson(1, "用户不存在，可能已被删除", response);
			return;
		}
		
		if("admin".equals(olduser.getUser_code())){//admin账户的密码不能在此重置
			response.sendError(403); 
			return;
		}
		
		CarparkUser currentUser = WebUtil.getLoginManageUser(request);
		if(!"1".equals(currentUser.getRole_no())){//只有1号角色才有权限修改密码
			response.sendError(403); 
			return;
		}
		if("1".equals(olduser.getRole_no())){
			if(!"admin".equals(currentUser.getUser_code())){//1号角色只能被admin修改密码
				response.sendError(403); 
				return;
			}
		}
		
		String pwd = CryptoUtil.MD5Encode(newPwd);
		// If the new hash equals the stored one no write happens, yet success is still reported.
		if(!pwd.equals(olduser.getPassword())){
			CarparkUser uuser = new CarparkUser();
			uuser.setPassword(pwd);
			uuser.setLast_updated_time(ServiceUtil.getNow());
			uuser.setId(id);
			commonDaoService.updateByPrimeryKey(uuser);
		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}
	
	/**
	 * Deleting a user that no longer exists reports success, so repeating the request gives the
	 * same answer.
	 */
	@WritePermission
	@Permission("系统设置-基础设置-系统用户/角色设置-删除系统操作用户")
	@Path("/delSystemUser.action")
	public void delSystemUser(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		String userId = request.getParameter("id");
		if(userId==null || (userId= userId.trim()).length()==0){
			WebUtil.printFinshJson(1, "缺少用户编号", response);
			return ;
		}
		Long id = Long.valueOf(userId);
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkUser olduser = commonDaoService.selectOne( new SearchParam().addEQ("id",id), CarparkUser.class);
		if(olduser==null) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		// The admin account can never be deleted here; other role-1 users only by the admin login.
		if("admin".equals(olduser.getUser_code())){
			response.sendError(403); 
			return ;
		}
		if("1".equals(olduser.getRole_no())){
			if(!"admin".equals(WebUtil.getLoginManageUser(request).getUser_code())){
				response.sendError(403); 
				return ;
			}
		}
		// The delete matches by id only, as the lookup above did.
		commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("id",id));
		WebUtil.printFinshJson(0, "操作成功", response);
	}
	
	/**
	 * Only a role-1 login may add roles; the new role's number is returned as the success message.
	 */
	@WritePermission
	@Path("/addSystemRole.action")
	public void addSystemRole(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		if(!"1".equals(WebUtil.getLoginManageUser(request).getRole_no())){
			response.sendError(403); 
			return ;
		}
		String role_name = request.getParameter("role_name");
		if(role_name==null || (role_name= role_name.trim()).length()==0){
			WebUtil.printFinshJson(1, "请输入角色名", response);
			return ;
		}
		// Same 45-byte UTF-8 limit as user names.
		if(role_name.getBytes("UTF-8").length>45){
			WebUtil.printFinshJson(1, "角色名称过长", response);
			return ;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
				.addEQ("role_name", role_name));
		if(count>0){
			WebUtil.printFinshJson(1, "角色名称已经存在", response);
			return;
		}
		Date now = WebUtil.getNow();
		CarparkRole role = new CarparkRole();
		// can_del 1 is what delSystemRole requires before it will delete a role.
		role.setCan_del(1);//可删除
		role.setCarpark_id(carpark_id);
		role.setCreated_time(now);
		role.setId(commonDaoService.getSequece("ck_common_seq"));
		role.setLast_updated_time(now);
		role.setProject_id(project_id);
		role.setRole_name(role_name);
		// The role number is "C" followed by the id, e.g. id 1024 gives "C1024".
		role.setRole_no("C"+role.getId().toString());//角色编号: C + id
		commonDaoService.insert(role);
		WebUtil.printFinshJson(0, role.getRole_no(), response);
	}
	
	/**
	 * Only the role name can change; the role number stays, and an unchanged name causes no write
	 * but still returns the role number.
	 */
	@WritePermission
	@Path("/updateSystemRole.action")
	public void updateSystemRole(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		if(!"1".equals(WebUtil.getLoginManageUser(request).getRole_no())){
			response.sendError(403); 
			return ;
		}
		String role_no = request.getParameter("role_no");
		if(role_no==null || (role_no= role_no.trim()).length()==0){
			WebUtil.printFinshJson(1, "缺少编号", response);
			return ;
		}
		// Role "1" is refused with a message rather than a 403.
		if("1".equals(role_no)){
			WebUtil.printFinshJson(1, "您不能修改超级管理员的角色名称", response);
			return ;
		}
		
		String role_name = request.getParameter("role_name");
		if(role_name==null || (role_name= role_name.trim()).length()==0){
			WebUtil.printFinshJson(1, "请输入角色名", response);
			return ;
		}
		
		if(role_name.getBytes("UTF-8").length>45){
			WebUtil.printFinshJson(1, "角色名称过长", response);
			return ;
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CarparkRole oldRole = commonDaoService.selectOne( new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
				.addEQ("role_no", role_no), CarparkRole.class);
		
		if(oldRole==null) {
			WebUtil.printFinshJson(1, "角色不存在，或已被删除", response);
			return ;
		}
		if(!role_name.equals(oldRole.getRole_name())){
			// The name check excludes this role's own id.
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
				.addEQ("role_name", role_name).addNotEQ("id", oldRole.getId()));
			if(count>0){
				WebUtil.printFinshJson(1, "角色名称【"+role_name+"】已经存在", response);
				return;
			}
			CarparkRole updateRole= new CarparkRole();
			updateRole.setId(oldRole.getId());
			updateRole.setRole_name(role_name);
			updateRole.setLast_updated_time(WebUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateRole);
		}
		WebUtil.printFinshJson(0, oldRole.getRole_no(), response);
	}

	/**
	 * A missing role reports success with an empty message; a role whose can_del is not 1, or role
	 * "1", gets 403; a role that still has users is refused with a message.
	 */
	@WritePermission
	@Path("/delSystemRole.action")
	public void delSystemRole(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		if(!"1".equals(WebUtil.getLoginManageUser(request).getRole_no())){
			response.sendError(403); 
			return ;
		}
		String role_no = request.getParameter("role_no");
		if(role_no==null || (role_no= role_no.trim()).length()==0){
			WebUtil.printFinshJson(1, "缺少编号", response);
			return ;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CarparkRole oldRole = commonDaoService.selectOne( new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no), CarparkRole.class);
		
		if(oldRole==null){
			WebUtil.printFinshJson(0, "", response);
			return;
		}
		if(oldRole.getCan_del().intValue() != 1){
			response.sendError(403); 
			return ;
		}
		if(oldRole.getRole_no().equals("1")){//不能删除1号角色
			response.sendError(403); 
			return ;
		}
		
		// Users are checked before deleting so no user is left holding a removed role number.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("role_no", role_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if(count>0){
			WebUtil.printFinshJson(1, "角色:"+oldRole.getRole_name()+" 下还有系统用户，请先删除其下的用户。", response);
			return ;
		}
		
		//通过事务 先删除角色，再删除角色下所有权限
		SqlSession session = commonDaoService.openSqlSession();
		// Both deletes share one SqlSession, so the role and its permission rows are committed or
		// rolled back together; the exception is rethrown after rollback and the session is closed
		// in every case.
		try{
			commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no));
			commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no));
			session.commit();
		}catch(Exception ex){
			session.rollback();
			throw ex;
			
		}finally{
			session.close();
		}
		WebUtil.printFinshJson(0, "", response);
	}

	/**
	 * Grants (optype YES) or revokes (optype NO) a comma-separated list of encoded permission keys
	 * for one role; only a role-1 login may do it, and role "1" itself is refused.
	 */
	@WritePermission
	@Path("/setSystemRolePermission.action")
	public void setSystemRolePermission(final HttpServletRequest request,final HttpServletResponse response) throws Exception{
		if(!"1".equals( WebUtil.getLoginManageUser(request).getRole_no())){
			response.sendError(403); 
			return ;
		}
		String role_no = request.getParameter("role_no");
		if(role_no==null || (role_no = role_no.trim()).length()==0){
			WebUtil.printFinshJson(1, "缺少角色编号", response);
			return;
		}
		
		if("1".equals(role_no) ){//超级管理员权限不能被修改
			response.sendError(403); 
			return ;
		}
		
		String ids = request.getParameter("ids");
		if(ids==null || ids.length()==0){
			WebUtil.printFinshJson(1, "缺少要授权的编号", response);
			return;
		}
		String optype = request.getParameter("optype");
		if(optype==null || optype.length()==0){
			WebUtil.printFinshJson(1, "缺少操作类型", response);
			return;
		}
		final boolean enable;
		if(Constants.YES_STR.equals(optype)){
			enable = true;
		}else if(Constants.NO_STR.equals(optype)){
			enable = false;
		}else{
			WebUtil.printFinshJson(1, "未知操作类型", response);
			return;
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		CarparkRole oldRole = commonDaoService.selectOne( new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no), CarparkRole.class);//判断存在
		if(oldRole==null){
			WebUtil.printFinshJson(1, "角色已经被删除,无法设置其权限", response);
			return;
		}
		// The set drops duplicate keys and blank pieces are skipped; any piece that cannot be
		// decoded aborts the request before anything is written.
		Set<String> needOptionNos = new HashSet<String>();
		for(String s :ids.split(",")){
			s = s.trim();
			if(s.length()==0) continue;
			try{
				final String pem = new String(BytesTool.unCompress(s),"UTF-8");
				needOptionNos.add(pem);
			}catch(Exception ex){
				WebUtil.printFinshJson(1, "存在未知权限值, 请刷新页面重新提交",response);
				return;
			}
		}
		
		if(needOptionNos.isEmpty()){
			WebUtil.printFinshJson(1, "缺少需要操作的权限项",response);
			return;
		}
		// Counted before the set is trimmed below, so the reply gives the number of distinct
		// permissions requested, not rows changed; e.g. ids "a,b,a" give "2" even if both were
		// already granted.
		final int oppCouunt = needOptionNos.size();//返回操作个数
		// With one key a single lookup decides: enable inserts only when no row exists, disable
		// deletes only when one does, so repeating either does nothing.
		if(needOptionNos.size()==1){
			CarparkRolePermission permission = commonDaoService.selectOne(
				new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
					.addEQ("role_no", role_no).addEQ("permission_no", ServiceUtil.getFirstElement(needOptionNos)), CarparkRolePermission.class);
			if(enable){
				if(permission==null){
					CarparkRolePermission p = new CarparkRolePermission();
					p.setCarpark_id(carpark_id);
					p.setId(commonDaoService.getSequece("ck_common_seq"));
					p.setLast_updated_time(ServiceUtil.getNow());
					p.setPermission_no(ServiceUtil.getFirstElement(needOptionNos));
					p.setProject_id(project_id);
					p.setRole_no(role_no);
					commonDaoService.insert(p);
				}
			}else{
				if(permission!=null) commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addEQ("id", permission.getId()));
			}
		}else{
			// Only id and permission_no of the role's existing rows are loaded, as nothing else is
			// needed to compare.
			List<CarparkRolePermission> listp = commonDaoService.selectList(
					new SearchParam().setQueryFields(new String[]{"id","permission_no"})
					.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no), CarparkRolePermission.class,null);
			List<Long> delList = null;
			if(listp!=null && !listp.isEmpty()){
				for(CarparkRolePermission p :listp ){
					if(enable){
						// When enabling, keys the role already has are removed, leaving only the
						// ones to insert.
						if(needOptionNos.contains(p.getPermission_no())){
							needOptionNos.remove(p.getPermission_no());//去掉所有已经存在的授权记录,剩下的都是需要新增的
						}
					}else{
						// When disabling, the row ids of requested keys the role holds are
						// collected; requested keys it does not hold are ignored.
						if(needOptionNos.contains(p.getPermission_no())){//需要禁用的授权编号
							if(delList==null) delList = new LinkedList<Long>();
							delList.add(p.getId());
						}
					}
				}
			}
			if(enable){
				if(!needOptionNos.isEmpty()){
					Date now = ServiceUtil.getNow();
					List<CarparkRolePermission> addList = new ArrayList<CarparkRolePermission>(needOptionNos.size());
					for(String s : needOptionNos){
						CarparkRolePermission p = new CarparkRolePermission();
						p.setCarpark_id(carpark_id);
						// Each new row takes its own sequence value, then insertBatch writes them
						// all in one call.
						p.setId(commonDaoService.getSequece("ck_common_seq"));
						p.setLast_updated_time(now);
						p.setPermission_no(s);
						p.setProject_id(project_id);
						p.setRole_no(role_no);
						addList.add(p);
					}
					commonDaoService.insertBatch(addList, commonDaoService.getTableName(CarparkRolePermission.class));
				}
			}else{
				if(delList!=null && !delList.isEmpty()){
					if(delList.size()==1){
						commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addEQ("id", delList.get(0)));
					}else{
						// Up to 100 ids go in a single IN list; more are deleted in chunks of 100,
						// e.g. 250 ids run as 100, 100 and a final 50.
						if(delList.size()>100){
							final int fethSize = 100;
							List<Long> batch = new LinkedList<Long>();
							for(Long delId : delList){
								batch.add(delId);
								if(batch.size()>=fethSize){
									commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addINList("id", batch));
									batch.clear();
								}
							}
							if(!batch.isEmpty()){//剩余的批量删除
								commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addINList("id", batch));
							}
						}else{
							commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addINList("id", delList));
						}
					}
					
				}
			}
		}
		// The message carries the count taken before any keys were removed.
		WebUtil.printFinshJson(0, String.valueOf(oppCouunt), response);
	}
	
}
