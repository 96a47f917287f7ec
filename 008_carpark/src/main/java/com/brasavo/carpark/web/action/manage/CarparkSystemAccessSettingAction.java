/*
 * Serves the user and role administration screens, backed by the shared DAO service: one read
 * endpoint renders the role list, the users of a chosen role, or a JSON permission grid, and the
 * write endpoints add, edit, re-password and delete users and add, rename and delete roles and
 * grant or revoke role permissions. Carpark and project ids come from the service context, and
 * most queries are filtered by both. Permission identifiers cross to the browser as hex of their
 * UTF-8 bytes: the grid encodes them and setSystemRolePermission decodes them before storing. Role
 * number "1" and user code "admin" get extra restrictions in most write handlers, and failures
 * answer with status 1 and a message or with an HTTP 403.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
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

/**
 * Declares no fields, so each handler fetches the DAO service and the carpark and project ids from
 * the service context on every call and shares no state between requests.
 */
@Action("/manage")
public class CarparkSystemAccessSettingAction {

	/**
	 * Branches on the op parameter: null renders the full page with roles, "showSystemUser"
	 * renders the template with the chosen role's users, and "showRoleAndPermission" writes the
	 * permission grid as JSON. Any other op value matches no branch and writes nothing.
	 */
	@LeftMenu(name = "{menuWebUserAccessSettings}", parent_name = "{menuWebBasicSettings}", order = 115)
	@Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebUserAccessSettings}] - ({permissionQuery})")
	@Path("/showCarparkSystemAccess.action")
	public void showCarparkSystemAccess(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {

		// The same host_use value of 1 that withholds this flag also forces canModify to "no" in
		// the permission grid further down.
		if("1".equals(WebUtil.getLoginManageUser(request).getRole_no()) && ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()!=1) {
			//有该角色下用户的修改权限
			request.setAttribute("hasWriteRolePermission", "1");
		}
		
		String op=request.getParameter("op");

		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		
		CarparkRole selectedRole=null;
		// Both page modes need the role list, ordered by id, to pick a selected role; the JSON
		// grid mode skips this query.
		if(op==null || "showSystemUser".equals(op)) {
			//左边菜单
			List<CarparkRole> roleList=commonDaoService.selectList(new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("id"),CarparkRole.class,null);
			// Returning here also keeps showSystemUser from reaching the user query with a null
			// selectedRole. With op null and no roles, only the template is dispatched, not the
			// page with its heading.
			if(roleList==null || roleList.isEmpty()) {
				WebUtil.dispathTemplatePage("carparkSystemAccess", request, response);
				return;
			}
			
			// Default choice differs by mode. With roles whose ids are 1, 5 and 9, the full page
			// starts on id 9 and the user list on id 1, unless role_no matches a role.
			if(op==null) {
				selectedRole=roleList.get(roleList.size()-1);
			}else {
				selectedRole=roleList.get(0);
			}
			
			// An empty or unmatched role_no keeps the default chosen above.
			String role_no=request.getParameter("role_no");
			if(role_no!=null && role_no.length()>0) {
				for(CarparkRole r:roleList) {
					if(role_no.equals(r.getRole_no())) {
						selectedRole=r;
						break;
					}
				}
			}
			
			request.setAttribute("roleList", roleList);
			request.setAttribute("selectedRole", selectedRole);
		}
		
		if(op==null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			WebUtil.showMainContentWithHead(L.get("menuWebUserAccessSettings"), "carparkSystemAccess", request,response);
		}else if("showSystemUser".equals(op)) {
			// Users are filtered by the selected role's number inside the current carpark and
			// project; an empty result leaves userList unset rather than setting an empty list.
			List<CarparkUser> userList=commonDaoService.selectList(new SearchParam().addEQ("role_no", selectedRole.getRole_no()).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("id"),CarparkUser.class,null);
			if(userList!=null && !userList.isEmpty()) {
				request.setAttribute("userList", userList);
			}
			WebUtil.dispathTemplatePage("carparkSystemAccess", request, response);
		}else if("showRoleAndPermission".equals(op)) {
			String roleNo=request.getParameter("roleNo");
			
			// A missing roleNo still answers with a well-formed body, {"data":[]}, so the grid can
			// render empty.
			if(roleNo==null || roleNo.length()==0) {
				Map<String,Object> rMap=new HashMap<String,Object>();
				rMap.put("data", new LinkedList<>());
				String json=GsonBuilder.create().toJson(rMap);
				WebUtil.printFinshJson(response, json);
				return;
			}
			
			// Merges the maps from getPermissionMap(1) and getPermissionMap(0) into one
			// insertion-ordered map keyed by the hex of each key's UTF-8 bytes, e.g. key "ab"
			// becomes "6162". A key present in both maps keeps its first position but takes the
			// second map's text.
			Map<String,String> manageMap=ServiceUtil.getServiceContext().getPermissionManager().getPermissionMap(1);
			Map<String,String> clientMap=ServiceUtil.getServiceContext().getPermissionManager().getPermissionMap(0);
			Map<String,String> allPerMissionMap=new LinkedHashMap<String,String>();
			for(Entry<String, String> entry:manageMap.entrySet()) {
				allPerMissionMap.put(BytesTool.byteArrayToHexString(entry.getKey().getBytes("UTF-8")), Constants.getLanguageV(entry.getValue()));
			}

			for(Entry<String, String> entry:clientMap.entrySet()) {
				allPerMissionMap.put(BytesTool.byteArrayToHexString(entry.getKey().getBytes("UTF-8")), Constants.getLanguageV(entry.getValue()));
			}
			
			// Counted before any removal below, so it is the total of all known permissions and
			// sizes the queue and result list.
			int totalSize=allPerMissionMap.size();

			Map<String,String> selectedPermissionMap=new LinkedHashMap<String,String>();
			Map<String,String> unSelectedPermissionMap=null;
			// Rows are editable only when the viewer is in role "1", the role shown is not "1" and
			// host_use is not 1; these three checks can only turn the flag off after the first
			// sets it.
			boolean hasPermission=false;
			
			if("1".equals(WebUtil.getLoginManageUser(request).getRole_no())) {
				hasPermission=true;
			}
			
			// Role "1" is shown with every permission selected and none editable, without reading
			// its stored permission rows; unSelectedPermissionMap stays null.
			if("1".equals(roleNo)) {
				//管理员--全部权限
				selectedPermissionMap=allPerMissionMap;
				hasPermission=false;
			}else {
				// Stored permission numbers are re-encoded to hex so they match the map keys.
				// remove() moves each one from the full map into the selected map, so a stored
				// number unknown to the permission manager, or a duplicate row, yields null and is
				// not added.
				List<CarparkRolePermission> list=commonDaoService.selectList(new SearchParam().addEQ("role_no", roleNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),CarparkRolePermission.class,null);
				if(list!=null && !list.isEmpty()) {
					for(CarparkRolePermission cp:list) {
						if(cp.getPermission_no()!=null && cp.getPermission_no().length()>0) {
							cp.setPermission_no(BytesTool.byteArrayToHexString(cp.getPermission_no().getBytes("UTF-8")));
						}
						String name=allPerMissionMap.remove(cp.getPermission_no());
						if(name!=null) {
							selectedPermissionMap.put(cp.getPermission_no(), name);
						}
					}
				}
				// After the removals the full map holds only the permissions this role lacks, and
				// it is reused directly as the unselected set.
				unSelectedPermissionMap=allPerMissionMap;
			}

			if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()==1) {
				hasPermission=false;
			}
			
			// PriorityQueue throws on an initial capacity below 1; the substitute value only sizes
			// the queue and list and does not limit the rows returned.
			if(totalSize==0) {
				//防止异常
				totalSize=16;
			}
		
			final String idStr="id";
			final String permissionValueStr="permissionValue";
			final String selectedStr="selected";
			final String canModifyStr="canModify";
			
			// Orders rows by their display text, treating a null text as an empty string, so
			// selected and unselected rows interleave alphabetically rather than grouping; rows
			// with equal text come out in no guaranteed order.
			PriorityQueue<Map<String,String>> queryList = new PriorityQueue<Map<String,String>>(totalSize, new Comparator<Map<String,String>>() {
				@Override
				public int compare(Map<String,String> o1, Map<String,String> o2) {
					String value1=o1.get(permissionValueStr);
					String value2=o2.get(permissionValueStr);
					if(value1==null) {
						value1="";
					}
					if(value2==null) {
						value2="";
					}
					return value1.compareTo(value2);
				}
			});	
			
			// Every row carries the same canModify value, decided once above, and selected is
			// "yes" for these rows and "no" for the unselected ones added next.
			for(Entry<String, String> entry:selectedPermissionMap.entrySet()) {
				Map<String,String> tm=new HashMap<String,String>();
				tm.put(idStr, entry.getKey());
				tm.put(permissionValueStr, entry.getValue());
				tm.put(selectedStr, Constants.YES_STR);
				tm.put(canModifyStr, hasPermission?Constants.YES_STR:Constants.NO_STR);
				queryList.offer(tm);
			}
						
			if(unSelectedPermissionMap!=null && !unSelectedPermissionMap.isEmpty()) {
				for(Entry<String, String> entry:unSelectedPermissionMap.entrySet()) {
					Map<String,String> tm=new HashMap<String,String>();
					tm.put(idStr, entry.getKey());
					tm.put(permissionValueStr, entry.getValue());
					tm.put(selectedStr, Constants.NO_STR);
					tm.put(canModifyStr, hasPermission?Constants.YES_STR:Constants.NO_STR);
					queryList.offer(tm);
				}
			}
			
			List<Map<String,String>> alist=new ArrayList<Map<String,String>>(totalSize);
	        Map<String,String> tmap;
	        // A PriorityQueue's iterator is not sorted, so rows are drained with poll() to get
	        // them in ascending text order.
	        while ((tmap = queryList.poll()) != null) {  
	        	alist.add(tmap);
	        }  
	        
			// Body shape is {"data":[{"id","permissionValue","selected","canModify"},...]}, where
			// id is the hex key that setSystemRolePermission expects back.
			Map<String,Object> rMap=new HashMap<String,Object>();
			rMap.put("data", alist);
			String json=GsonBuilder.create().toJson(rMap);
			WebUtil.printFinshJson(response, json);
		}
	}

	/**
	 * Validates fields in a fixed order and stops at the first failure, then checks uniqueness of
	 * account, name and optional phone within the carpark and project before inserting one user
	 * row.
	 */
	@WritePermission
	@Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebUserAccessSettings}] - ({permissionAdd})")
	@Path("/addSystemUser.action")
	public void addSystemUser(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		String user_code=request.getParameter("user_code");
		String user_name=request.getParameter("user_name");
		String role_no=request.getParameter("role_no");
		String user_phone=request.getParameter("user_phone");
		String password=request.getParameter("password");
		
		if(user_code!=null && user_code.length()>0) {
			// Account code loses both quote characters and the name only double quotes; stripping
			// runs before trimming, so a value made only of quotes fails the empty check.
			user_code=user_code.replaceAll("\"", "").replaceAll("'", "");
		}
		if(user_code==null || (user_code=user_code.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter",L.get("labelUserAccount") ), response);
			return;
		}
		// Limits are in UTF-8 bytes, not characters: 20 Chinese characters take 60 bytes and fail
		// the 45-byte account limit, while 45 ASCII letters pass.
		if(user_code.getBytes("UTF-8").length>45) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelUserAccount") ), response);
			return;
		}
		if(user_name!=null && user_name.length()>0) {
			user_name=user_name.replaceAll("\"", "");
		}
		if(user_name==null || (user_name=user_name.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter",L.get("labelUserName") ), response);
			return;
		}
		if(user_name.getBytes("UTF-8").length>100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelUserName") ), response);
			return;
		}
		if(role_no==null || (role_no=role_no.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseSelect",L.get("labelUserRole") ), response);
			return;
		}
		// Only the user with code "admin" may create users in role "1"; anyone else gets a bare
		// 403 instead of a JSON message.
		if("1".equals(role_no) && !"admin".equals(WebUtil.getLoginManageUser(request).getUser_code())) {
			response.sendError(403);
			return;
		}
		if(password==null || (password=password.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter",L.get("labelUserLoginPwd") ), response);
			return;
		}
		// A missing phone becomes an empty string, which skips both the length limit and the phone
		// uniqueness check.
		if(user_phone==null) {
			user_phone="";
		}else {
			user_phone=user_phone.replaceAll("\"", "").replaceAll("'", "");
		}
		user_phone=user_phone.trim();
		if(user_phone.length()>0 && user_phone.getBytes("UTF-8").length>100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelUserPhone") ), response);
			return;
		}
		
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Each uniqueness query counts rows matching the value in this carpark and project; any
		// count above zero rejects the request with the offending value echoed in the message.
		long count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("user_code", user_code));
		if(count>0l) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists",L.get("labelUserAccount") + " ["+user_code+"]" ), response);
			return;
		}
		
		count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("user_name", user_name));
		if(count>0l) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", L.get("labelUserName") + " ["+user_name+"]" ), response);
			return;
		}
		
		if(user_phone.length()>0) {
			count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("user_phone", user_phone));
			if(count>0l) {
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists", L.get("labelUserPhone") + " ["+user_phone+"]" ), response);
				return;
			}
		}
		
		Date now=ServiceUtil.getNow();
		CarparkUser user=new CarparkUser();
		// New users start with can_del 1 and user_state 0, and the id is drawn from the
		// ck_common_seq sequence, the same sequence used for roles and permission rows in this
		// class.
		user.setCan_del(1);
		user.setCarpark_id(carpark_id);
		user.setCreated_time(now);
		user.setId(commonDaoService.getSequece("ck_common_seq"));
		user.setLast_updated_time(now);
		// The password is stored only as CryptoUtil.MD5Encode output; resetSystemUserPasswd
		// compares against the same encoding to skip unchanged passwords.
		user.setPassword(CryptoUtil.MD5Encode(password));
		user.setProject_id(project_id);
		user.setRole_no(role_no);
		user.setUser_code(user_code);
		user.setUser_name(user_name);
		user.setUser_phone(user_phone);
		user.setUser_state(0);
		
		commonDaoService.insert(user);
		
		WebUtil.printFinshJson(0, "Success",response);
		return;
	}
	
	/**
	 * Builds a fresh CarparkUser holding only the id, the timestamp and the fields whose values
	 * differ from the stored row, and writes it only when something changed.
	 */
	@WritePermission
	@Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebUserAccessSettings}] - ({permissionModify})")
	@Path("/updateSystemUser.action")
	public void updateSystemUser(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		String _id=request.getParameter("id");
		String user_name=request.getParameter("user_name");
		String role_no=request.getParameter("role_no");
		String user_phone=request.getParameter("user_phone");
		
		if(_id==null || (_id=_id.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		// A non-numeric id makes Long.valueOf throw NumberFormatException, which leaves the
		// handler uncaught instead of producing a JSON error.
		Long id=Long.valueOf(_id);
		
		if(user_name!=null && user_name.length()>0) {
			user_name=user_name.replaceAll("\"", "");
		}
		if(user_name==null || (user_name=user_name.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter",L.get("labelUserName") ), response);
			return;
		}
		if(user_name.getBytes("UTF-8").length>100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelUserName") ), response);
			return;
		}
		if(role_no==null || (role_no=role_no.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseSelect",L.get("labelUserRole") ), response);
			return;
		}
		if(user_phone==null) {
			user_phone="";
		}else {
			user_phone=user_phone.replaceAll("\"", "").replaceAll("'", "");
		}
		user_phone=user_phone.trim();
		
		if(user_phone.length()>0 && user_phone.getBytes("UTF-8").length>100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelUserPhone") ), response);
			return;
		}
		
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The stored user is looked up by id alone, without the carpark or project filter used by
		// the duplicate checks.
		CarparkUser olduser=commonDaoService.selectOne(new SearchParam().addEQ("id",id), CarparkUser.class);
		if(olduser==null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelUser") ), response);
			return;
		}
		
		// Duplicate checks run only when the value actually changes and exclude the edited user's
		// own id, so saving an unchanged name or phone never collides with itself.
		if(!user_name.equals(olduser.getUser_name())) {
			long count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("user_name", user_name).addNotEQ("id", id));
			if(count>0l) {
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists", L.get("labelUserName") + " ["+user_name+"]" ), response);
				return;
			}
		}
		if(user_phone.length()>0 && !user_phone.equals(olduser.getUser_phone())) {
			long count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("user_phone", user_phone).addNotEQ("id", id));
			if(count>0l) {
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists", L.get("labelUserPhone") + " ["+user_phone+"]" ), response);
				return;
			}
		}
		
		CarparkUser currentUser=WebUtil.getLoginManageUser(request);
		CarparkUser updateUser=new CarparkUser();
		boolean needUpdate=false;
		
		// The phone change is staged before the admin checks, but every 403 branch returns before
		// the write, so a rejected request stores nothing.
		if(!user_phone.equals(olduser.getUser_phone())) {
			updateUser.setUser_phone(user_phone);
			needUpdate=true;
		}
		
		// For a non-"admin" target, a changed name is applied the same way whether the caller
		// edits their own account or someone else's.
		if(!"admin".equals(olduser.getUser_code())) {
			if(currentUser.getUser_code().equals(olduser.getUser_code())) {
				if(!user_name.equals(olduser.getUser_name())) {
					updateUser.setUser_name(user_name);
					needUpdate=true;
				}
			}else {
				if(!user_name.equals(olduser.getUser_name())) {
					updateUser.setUser_name(user_name);
					needUpdate=true;
				}
			}
			// Moving a user into or out of role "1" needs the "admin" caller; e.g. another role-1
			// user changing someone from "C12" to "1" gets 403. Keeping role "1" unchanged passes.
			if(("1".equals(role_no) || "1".equals(olduser.getRole_no())) && !role_no.equals(olduser.getRole_no()) && !"admin".equals(currentUser.getUser_code())) {
				response.sendError(403);
				return;
			}
			if(!role_no.equals(olduser.getRole_no())) {
				updateUser.setRole_no(role_no);
				needUpdate=true;
			}
		}else if(!"admin".equals(currentUser.getUser_code())){
			//修改管理员用户信息--only admin
			response.sendError(403);
			return;
		}
		
		// With nothing changed no update is issued, yet the reply is still success.
		if(needUpdate) {
			updateUser.setId(id);
			updateUser.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateUser);
		}
		WebUtil.printFinshJson(0, "Success",response);
		return;
	}
	
	@WritePermission
	//重置用户密码
	@Path("/resetSystemUserPasswd.action")
	public void resetSystemUserPasswd(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		String userId=request.getParameter("id");
		
		if(userId==null || (userId=userId.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		String newPwd=request.getParameter("newPwd");
		
		// Only emptiness is checked for the new password after trimming; no length rule applies.
		if(newPwd==null || (newPwd=newPwd.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter",L.get("labelUserLoginPwd") ), response);
			return;
		}
			
		Long id=Long.valueOf(userId);
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkUser olduser=commonDaoService.selectOne(new SearchParam().addEQ("id",id), CarparkUser.class);
		if(olduser==null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelUser") ), response);
			return;
		}
		
		if("admin".equals(olduser.getUser_code())) {
			//禁止修改管理员用户密码
			response.sendError(403);
			return;
		}
		
		CarparkUser currentUser=WebUtil.getLoginManageUser(request);
		// The caller must belong to role "1"; a target also in role "1" further requires the
		// caller to be "admin".
		if(!"1".equals(currentUser.getRole_no())) {
			response.sendError(403);
			return;
		}
		
		if("1".equals(olduser.getRole_no()) && !"admin".equals(currentUser.getUser_code())) {
			//管理员修改管理员用户密码--只能admin自己修改
			response.sendError(403);
			return;
		}
		
		// Comparing encoded values skips the write when the new password equals the current one,
		// while still replying success.
		String pwd=CryptoUtil.MD5Encode(newPwd);
		if(!pwd.equals(olduser.getPassword())) {
			CarparkUser uuser=new CarparkUser();
			uuser.setPassword(pwd);
			uuser.setLast_updated_time(ServiceUtil.getNow());
			uuser.setId(id);
			commonDaoService.updateByPrimeryKey(uuser);
		}
		
		WebUtil.printFinshJson(0, "Success",response);
		return;
	}
	
	/**
	 * Deletes one user row by id; an id that no longer matches a row is answered as success, so
	 * repeating a delete is harmless.
	 */
	@WritePermission
	@Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebUserAccessSettings}] - ({permissionDelete})")
	@Path("/delSystemUser.action")
	public void delSystemUser(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		String userId=request.getParameter("id");
		
		if(userId==null || (userId=userId.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
			
		Long id=Long.valueOf(userId);
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkUser olduser=commonDaoService.selectOne(new SearchParam().addEQ("id",id), CarparkUser.class);
		if(olduser==null) {
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}
		
		// The "admin" account can never be deleted, and role-1 users can be deleted only by
		// "admin", checked in that order.
		if("admin".equals(olduser.getUser_code())) {
			//禁止删除管理员用户
			response.sendError(403);
			return;
		}
		
		if("1".equals(olduser.getRole_no()) && !"admin".equals(WebUtil.getLoginManageUser(request).getUser_code())) {
			//管理员角色的用户只能由admin删除
			response.sendError(403);
			return;
		}
		
		// The delete is filtered by id only and leaves other tables untouched.
		commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("id", id));
		WebUtil.printFinshJson(0, "Success",response);
	}
	
	//添加角色
	@WritePermission
	@Path("/addSystemRole.action")
	public void addSystemRole(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		
		// Restricted to callers in role "1". Creates a role with a generated number "C" plus its
		// sequence id, e.g. id 1234 gives "C1234", which cannot equal "1", and returns that number
		// as the success message.
		if(!"1".equals(WebUtil.getLoginManageUser(request).getRole_no())) {
			//不是管理员用户--403
			response.sendError(403);
			return;
		}
		
		String role_name=request.getParameter("role_name");//角色名称
		
		// Quote stripping and the 45-byte UTF-8 limit match the account code rules in
		// addSystemUser.
		if(role_name!=null && role_name.length()>0) {
			role_name=role_name.replaceAll("\"", "").replaceAll("'", "");
		}
		if(role_name==null || (role_name=role_name.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter",L.get("labelRoleName") ), response);
			return;
		}
		if(role_name.getBytes("UTF-8").length>45) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelRoleName") ), response);
			return;
		}
		
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		
		// Role names must be unique within the current carpark and project.
		long count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_name", role_name));
		if(count>0) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists" , L.get("labelRoleName") + " ["+role_name+"]"), response);
			return;
		}
		
		Date now=WebUtil.getNow();
		CarparkRole role=new CarparkRole();
		// can_del 1 makes the new role deletable by delSystemRole, whose check requires exactly 1.
		role.setCan_del(1);
		role.setCarpark_id(carpark_id);
		role.setCreated_time(now);
		role.setId(commonDaoService.getSequece("ck_common_seq"));
		role.setLast_updated_time(now);
		role.setProject_id(project_id);
		role.setRole_name(role_name);
		role.setRole_no("C"+role.getId().toString());
		
		commonDaoService.insert(role);
		WebUtil.printFinshJson(0,role.getRole_no(),response);
	}
	
	//修改角色名称（暂不支持修改管理员的角色名称）
	@WritePermission
	@Path("/updateSystemRole.action")
	public void updateSystemRole(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		// Renames a role other than "1" for callers in role "1"; role "1" is refused with a JSON
		// message rather than a 403, and the reply carries the role number.
		if(!"1".equals(WebUtil.getLoginManageUser(request).getRole_no())) {
			response.sendError(403);
			return;
		}
		
		String role_no=request.getParameter("role_no");
		if(role_no==null || (role_no=role_no.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		if("1".equals(role_no)) {
			//不支持修改管理员角色
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}
		
		String role_name=request.getParameter("role_name");
		if(role_name!=null && role_name.length()>0) {
			role_name=role_name.replaceAll("\"", "").replaceAll("'", "");
		}
		if(role_name==null || (role_name=role_name.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter",L.get("labelRoleName") ), response);
			return;
		}
		if(role_name.getBytes("UTF-8").length>45) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelRoleName") ), response);
			return;
		}
		
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		
		// The role is matched by number inside the current carpark and project, so a number from
		// another carpark reads as missing.
		CarparkRole oldRole=commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no),CarparkRole.class);
		if(oldRole==null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist",L.get("labelRole") ), response);
			return;
		}
		
		// An unchanged name skips both the duplicate check and the write but still replies
		// success.
		if(!role_name.equals(oldRole.getRole_name())) {
			long count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_name", role_name).addNotEQ("id", oldRole.getId()));
			if(count>0) {
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists", L.get("labelRoleName") + " ["+role_name+"]"), response);
				return;
			}
			
			CarparkRole updateRole=new CarparkRole();
			updateRole.setId(oldRole.getId());
			updateRole.setRole_name(role_name);
			updateRole.setLast_updated_time(WebUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateRole);
		}
		
		WebUtil.printFinshJson(0, oldRole.getRole_no(),response);
	}
	
	//删除角色
	@WritePermission
	@Path("/delSystemRole.action")
	public void delSystemRole(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		
		// Requires a caller in role "1" and a role with can_del 1 that is not "1" and has no users
		// in this carpark and project; a role that is already gone answers success with an empty
		// message.
		if(!"1".equals(WebUtil.getLoginManageUser(request).getRole_no())) {
			response.sendError(403);
			return;
		}
		
		String role_no=request.getParameter("role_no");
		if(role_no==null || (role_no=role_no.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();

		CarparkRole oldRole=commonDaoService.selectOne(new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no),CarparkRole.class);
		if(oldRole==null) {
			WebUtil.printFinshJson(0, "", response);
			return;
		}
		
		if(oldRole.getCan_del().intValue()!=1) {
			response.sendError(403);
			return;
		}
		
		if(oldRole.getRole_no().equals("1")) {
			//管理员角色不允许删除
			response.sendError(403);
			return;
		}
		
		// Refuses deletion while any user still holds the role, so users must be moved or deleted
		// first.
		long count=commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkUser.class)).addEQ("role_no", role_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if(count>0) {
			WebUtil.printFinshJson(1, L.get("deleteRoleErrorTip") , response);
			return;
		}
		
		// Both deletes share one SqlSession so the role and its permission rows are removed
		// together: commit after both, rollback and rethrow on any failure, and close in every
		// case.
		SqlSession session=commonDaoService.openSqlSession();
		try {
			commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkRole.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no));
			commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no));
			session.commit();
		}catch (Exception ex) {
			session.rollback();
			throw ex;
		}finally {
			session.close();
		}

		WebUtil.printFinshJson(0, "",response);
	}
	
	
	/**
	 * Grants or revokes a set of permissions for one non-"1" role; optype equal to
	 * Constants.YES_STR grants, and any other non-empty value revokes. The reply message is the
	 * role number.
	 */
	@WritePermission
	//设置角色权限
	@Path("/setSystemRolePermission.action")
	public void setSystemRolePermission(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		if(!"1".equals(WebUtil.getLoginManageUser(request).getRole_no())) {
			WebUtil.printFinshJson(1, L.get("webCommonError403"), response);
			return;
		}
		
		String role_no=request.getParameter("role_no");
		if(role_no==null || (role_no=role_no.trim()).length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		if("1".equals(role_no)) {
			//不支持修改管理员角色
			WebUtil.printFinshJson(1, L.get("webCommonError403"), response);
			return;
		}
		
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		
		CarparkRole oldRole=commonDaoService.selectOne(new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no),CarparkRole.class);
		if(oldRole==null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist",L.get("labelRole") ), response);
			return;
		}
		
		String ids=request.getParameter("ids");
		if(ids==null || ids.length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		String optype=request.getParameter("optype");
		if(optype==null || optype.length()==0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		boolean allowed=Constants.YES_STR.equals(optype);
		Set<String> selectedSet=new HashSet<String>();
		try {
			// Splits ids on commas, skips blank pieces and decodes each hex piece back to its
			// UTF-8 string, reversing the grid's encoding: "6162,,6364" yields "ab" and "cd". If
			// any decode throws, the whole request is rejected with status 1.
			for(String s:ids.split(",")) {
				s=s.trim();
				if(s.length()==0) {
					continue;
				}
				selectedSet.add(new String(BytesTool.hexStringToByteArray(s),"UTF-8"));
			}
		}catch (Exception e) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		if(selectedSet.isEmpty()) {
			//不能为空
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		SearchParam sp=new SearchParam(commonDaoService.getTableName(CarparkRolePermission.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("role_no", role_no);
		// One permission uses an equality filter and several use an IN list; the same filter
		// serves the existence query and the delete below.
		if(selectedSet.size()==1) {
			sp.addEQ("permission_no", ServiceUtil.getFirstElement(selectedSet));
		}else {
			sp.addINList("permission_no", selectedSet);
		}

		if(allowed) {
			// Granting first reads which of the requested permissions the role already has and
			// inserts only the others, so re-granting is harmless; each insert runs on its own,
			// outside a shared session.
			List<CarparkRolePermission> listp=commonDaoService.selectList(sp.setQueryFields(new String[] {"permission_no"} ), CarparkRolePermission.class, null);
			Set<String> vset=new HashSet<String>();
			if(listp!=null && !listp.isEmpty()) {
				for(CarparkRolePermission p:listp) {
					vset.add(p.getPermission_no());
				}
				listp=null;
			}
			
			Date now=WebUtil.getNow();
			for(String permission_no:selectedSet) {
				if(vset.contains(permission_no)) {
					//已存在
					continue;
				}
				
				CarparkRolePermission p=new CarparkRolePermission();
				p.setCarpark_id(carpark_id);
				p.setId(commonDaoService.getSequece("ck_common_seq"));
				p.setLast_updated_time(now);
				p.setPermission_no(permission_no);
				p.setProject_id(project_id);
				p.setRole_no(role_no);
				commonDaoService.insert(p);
			}
		}else {
			//删除
			commonDaoService.delete(sp);
		}
		
		WebUtil.printFinshJson(0, role_no,response);
		return;
	}
}
