/*
 * Serves the car park management login page and the login and logout actions. showLogin lists the
 * users whose role is granted the doLogin path, always including role "1", chooses which user to
 * preselect, and renders the login template. doLogin checks the form, then the user record,
 * password hash and permission set. On success it replaces the session, stores cookies and
 * redirects to the index page. Every failed check sets errorMsg and calls showLogin again, which
 * reuses the selectedUserCode attribute that doLogin set. logout drops the session and the
 * remember cookie, then returns to the login page.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@Action("/manage/login")
public class LoginoutAction {

	@Path("/show.action")
	public void showLogin(HttpServletRequest request,HttpServletResponse response) throws Exception{

		//名称
		request.setAttribute("systemName", CarparkGuiSkinUtil.getCarparkGuiSkin().getSystemName());
		
		
		//用户集合
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// Role numbers come from role-permission rows that grant the doLogin path, limited to the
		// current carpark and project.
		SearchParam p = new SearchParam().setQueryFields("role_no").addEQ("permission_no", "/manage/login/doLogin.action");
		p.addEQ("carpark_id", carparkId);p.addEQ("project_id", project_id);
		List<CarparkRolePermission> list = commonDaoService.selectList(p,CarparkRolePermission.class,null);
		Set<String> roleNos =  new  HashSet<String>();
		if(list != null && !list.isEmpty()){
			for(CarparkRolePermission rp : list){
				if(rp.getRole_no() == null || rp.getRole_no().length() <= 0) continue;
				roleNos.add(rp.getRole_no());
			}
		}
		
		// Role "1" is always added, so its users appear even without a permission row; the set
		// keeps it from being listed twice.
		if(!roleNos.contains("1")) roleNos.add("1"); //超级权限
		
		SearchParam p1 = new SearchParam().setQueryFields("id","user_code","user_name").addEQ("carpark_id", carparkId).addEQ("project_id", project_id);
		// A single role is matched with equality and several with an IN list; for example, only
		// "1" gives role_no = "1".
		if(roleNos.size() == 1){
			p1.addEQ("role_no", ServiceUtil.getFirstElement(roleNos));
		}else{
			p1.addINList("role_no", roleNos);
		}
		p1.setOrder_by("id");
		List<CarparkUser> userList = commonDaoService.selectList(p1, CarparkUser.class,null);
		
		if(userList == null) userList = new LinkedList<CarparkUser>();
		
		// With deploy type 1 the list shrinks to at most the first user whose code is "admin", and
		// it becomes empty if there is none.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1){ //仅显示admin用户
			List<CarparkUser> adminUserList = new ArrayList<>();
			String adminUserCode = "admin";
			for(CarparkUser u : userList){
				if(adminUserCode.equals(u.getUser_code())){
					adminUserList.add(u);
					break;
				}
			}
			userList = adminUserList;
		}
		
		request.setAttribute("userList", userList);
		
		//选中用户
		String userCode = (String) request.getAttribute("selectedUserCode");
		// Preselection order is the request attribute (set by a failed doLogin), then the
		// last-user cookie from a successful login, then the first listed user, then the empty
		// string.
		if(userCode == null) userCode = WebUtil.getCookieValue(request, "lafsdfsfqw001213");
		if(userCode == null){
			if(!userList.isEmpty()){
				userCode = userList.get(0).getUser_code();
			}else{
				userCode = "";
			}
		}
		
		//验证是否到期
		if(!ServiceUtil.isZvalid()){
			request.setAttribute("zvalidRelogin", "1");
			request.setAttribute("errorMsg", "软件使用已到期！请延期！");
		}
		
		request.setAttribute("selectedUserCode", userCode);
		request.setAttribute("loginbgImagePath", new StringBuilder(request.getContextPath()).append("/getSystemImage.action?name=login_bg").toString());
		WebUtil.dispath("/manage/login/login.html", request,response);
	}
	
	@Permission("服务器停车管理系统登录")
	@Path("/doLogin.action")
	public void doLogin(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String nb = request.getParameter("nb"); //记住登录
		// The remember choice is kept on the request so a re-rendered page can still see it.
		if(nb != null && "on".equals(nb)) request.setAttribute("nb", nb);
		
		String userCode = request.getParameter("user_code");
		// The code is trimmed, and the trimmed value is the one used for the lookup and the
		// cookies.
		if(userCode == null || (userCode=userCode.trim()).length() == 0){
			request.setAttribute("errorMsg", "请选择登陆用户");
			this.showLogin(request, response);
			return;
		}
		// This is set before the remaining checks so that any later failure reselects this user in
		// showLogin.
		request.setAttribute("selectedUserCode", userCode);
		
		String pwd = request.getParameter("pwd");
		if(pwd == null || pwd.length() == 0){
			request.setAttribute("errorMsg", "请输入登录密码");
			this.showLogin(request, response);
			return;
		}

		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam p1 = new SearchParam().addEQ("user_code", userCode);
		p1.addEQ("carpark_id", carparkId);p1.addEQ("project_id", project_id);
		CarparkUser user = (CarparkUser) commonDaoService.selectOne(p1, CarparkUser.class,null);
		if(user == null){
			request.setAttribute("errorMsg", "用户不存在");
			this.showLogin(request, response);
			return;
		}
		
		//MD5
		String md5pwd = CryptoUtil.MD5Encode(pwd).toLowerCase();
		if(!md5pwd.equals(user.getPassword())){
			request.setAttribute("errorMsg", "密码错误");
			this.showLogin(request, response);
			return;
		}
		
		//权限判断
		Set<String> ps = WebUtil.getWebPermission(user.getRole_no());
		// A correct password still fails if the role's permission set lacks the doLogin path.
		if(ps == null || !ps.contains("/manage/login/doLogin.action")){
			request.setAttribute("errorMsg", "无登录权限");
			this.showLogin(request, response);
			return;
		}
		
		//权限的左边菜单
		List<LeftMenuVo> list = null;
		// Roles other than "1" always get a menu filtered by their permissions, and so does role
		// "1" when host_use is 1; otherwise role "1" gets the tree built from the whole menu map.
		if(!"1".equals(user.getRole_no()) || ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() == 1){
			list = ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().gePermissionMenuTree(ps);
		}else{
			list = ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().getMenuTree(ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().getLefMenuMap());
		}
		
		//选用用户，进入系统
		SearchParam p2 = new SearchParam().addEQ("role_no",user.getRole_no());
		p2.addEQ("carpark_id", carparkId);p2.addEQ("project_id", project_id);
		CarparkRole cr = (CarparkRole) commonDaoService.selectOne(p2,CarparkRole.class,null);
		// Any earlier session is invalidated before a new one is created, so attributes from
		// before the login are not carried over.
		HttpSession oldSession = request.getSession(false);
		if(oldSession != null) oldSession.invalidate();
		HttpSession session = request.getSession();
		// The idle timeout is 30 minutes, which is 1800 seconds.
		session.setMaxInactiveInterval(30*60);
		session.setAttribute("WEB_MANAGE_USER", user); //Session记录用户信息
		session.setAttribute("MANAGE_USER_PERMISSIONS", ps); //用户权限
		session.setAttribute("MANAGE_USER_LEFT_MENU", list); //用户Session记录首页菜单
		// The role name is optional; a missing role row only leaves this attribute unset.
		if(cr != null && cr.getRole_name() != null){
			session.setAttribute("MANAGE_USER_ROLE_NAME", cr.getRole_name()); //用户角色名称
		}
		
		//记录上一次的用户
		WebUtil.storeCookie(response,"lafsdfsfqw001213", userCode, 365*86400,null,"/");
		// The remember cookie lasts 12 hours (43,200 seconds) when nb is "on"; otherwise it is
		// written with age 0.
		if(nb != null && "on".equals(nb)){//记住登录
			WebUtil.storeCookie(response,"jlmmhgjslpeurj89",userCode,12*3600,null,"/");
		}else{
			WebUtil.storeCookie(response,"jlmmhgjslpeurj89",userCode,0,null,"/");
		}
		
		response.sendRedirect(new StringBuilder(request.getContextPath()).append("/manage/index.action").toString());
	}

	@Path("/logout.action")
	public void logout(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// getSession(false) avoids creating a session only to invalidate it.
		HttpSession session = request.getSession(false);
		if(session != null) session.invalidate();
		//清除记住登录
		WebUtil.storeCookie(response,"jlmmhgjslpeurj89","",0,null,"/");
		response.sendRedirect(new StringBuilder(request.getContextPath()).append("/manage/login/show.action").toString());
	}
}
