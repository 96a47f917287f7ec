/*
 * Serves the management login page, the login form post and logout. showLogin lists the users
 * whose roles hold the login permission, picks one to preselect and renders the page. doLogin
 * checks the input, password and permission, then starts a fresh session that holds the user,
 * permissions and menu, and writes cookies. Every failed check sets errorMsg and re-renders
 * through showLogin. The one-year user-code cookie written by doLogin is read back by showLogin to
 * preselect that user on the next visit.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 后台-登录登出Action类
 * <br>
 * 类名称：LoginoutAction
 * <br>
 * 
 */
@Action(value="/manage/login")
public class LoginoutAction {
	
	@Path(value="/show.action")
	public void showLogin(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String tx=CarparkGuiSkinUtil.getCarparkGuiSkin().getSystemName();
		if(tx==null||tx.length()==0){
			tx=L.get("titleSystemName");
		}
		request.setAttribute("systemName", tx);
		Integer carparkId=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Finds the role numbers granted the doLogin path for the current carpark and project;
		// these decide who appears in the login list.
		SearchParam p=new SearchParam().setQueryFields("role_no").addEQ("permission_no", "/manage/login/doLogin.action");
		p.addEQ("carpark_id", carparkId);
		p.addEQ("project_id", project_id);
		List<CarparkRolePermission> list=commonDaoService.selectList(p, CarparkRolePermission.class,null);
		Set<String> roleNos=new HashSet<String>();
		if(list!=null&&!list.isEmpty()){
			for(CarparkRolePermission s:list){
				if(s.getRole_no()!=null&&s.getRole_no().length()>0){
					roleNos.add(s.getRole_no());
				}
			}
		}
		// Role "1" is added even when no permission row names it, so its users are always listed.
		if(!roleNos.contains("1")){//必须把系统管理员加进去
			roleNos.add("1");
		}
		SearchParam p1=new SearchParam().setQueryFields("id","user_code","user_name")
				.addEQ("carpark_id", carparkId).addEQ("project_id", project_id);
		// A single role uses an equality match, otherwise an IN list; with no permission rows the
		// set is just {"1"}, so the EQ branch runs.
		if(roleNos.size()==1){
			p1.addEQ("role_no", ServiceUtil.getFirstElement(roleNos));
		}else{
			p1.addINList("role_no", roleNos);
		}
		p1.setOrder_by("id");
		List<CarparkUser> userList=commonDaoService.selectList(p1, CarparkUser.class,null);
		// Empty list instead of null, so the isEmpty check below and the page can rely on a list.
		if(userList==null){
			userList=new LinkedList<CarparkUser>();
		}
		request.setAttribute("userList", userList);
		
		// Preselection order: the code doLogin stored after a failed attempt, then the login
		// cookie, then the lowest-id user, else an empty string.
		String userCode=(String) request.getAttribute("selectedUserCode");
		if(userCode==null){
			userCode=WebUtil.getCookieValue(request,"lafsdfsfqw001213");
		}
		if(userCode==null){
			if(!userList.isEmpty()){
				userCode=userList.get(0).getUser_code();
			}else{
				userCode="";
			}
		}
		// When this check fails the page gets a relogin flag and an expiry message, but rendering
		// still continues.
		if(!ServiceUtil.isZvalid()){
			request.setAttribute("zvalidRelogin", "1");
			request.setAttribute("errorMsg", L.get("softwareExpiredTip5"));
		}
		request.setAttribute("selectedUserCode", userCode);
		request.setAttribute("loginbgImagePath", request.getContextPath()+"/getSystemImage.action?name=login_bg");
		WebUtil.dispath("/manage/login/login.html", request, response);
	}
	
	@Permission(value="({labelWebServerLoginPermission})")
	@Path(value="/doLogin.action")
	public void doLogin(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String nb=request.getParameter("nb");
		// The checkbox value is kept on the request so a re-rendered page can show it checked
		// again.
		if(nb!=null&&"on".equals(nb)){
			request.setAttribute("nb", nb);
		}
		String userCode=request.getParameter("user_code");
		// The trimmed value is assigned back, so the lookup and the cookies below use the trimmed
		// code.
		if(userCode==null||(userCode=userCode.trim()).length()==0){
			request.setAttribute("errorMsg", L.get("pleaseSelectLoginUser"));
			showLogin(request,response);
			return;
		}
		request.setAttribute("selectedUserCode", userCode);
		String pwd=request.getParameter("pwd");
		if(pwd==null||pwd.length()==0){
			request.setAttribute("errorMsg", L.get("pleaseSelectLoginPwd"));
			showLogin(request,response);
			return;
		}
		Integer carparkId=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam p1=new SearchParam().addEQ("user_code", userCode);
		p1.addEQ("carpark_id", carparkId).addEQ("project_id", project_id);
		CarparkUser user=commonDaoService.selectOne(p1, CarparkUser.class,null);
		if(user==null){
			request.setAttribute("errorMsg", L.get("loginUserNotExist"));
			showLogin(request,response);
			return;
		}
		// The stored password must be the lowercase hex MD5 of the plain text; a stored uppercase
		// hash would never match.
		String md5pwd=CryptoUtil.MD5Encode(pwd).toLowerCase();
		if(!md5pwd.equals(user.getPassword())){
			request.setAttribute("errorMsg", L.get("loginpasswordError"));
			showLogin(request,response);
			return;
		}
		Set<String> permissions=WebUtil.getWebPermission(user.getRole_no());
		// A correct password is still refused when the role's permissions lack the doLogin path.
		if(permissions==null||!permissions.contains("/manage/login/doLogin.action")){
			request.setAttribute("errorMsg", L.get("tipNoLoginPermission"));
			showLogin(request,response);
			return;
		}
		List<LeftMenuVo> menuList=null;
		// Role "1" gets the full menu tree unless host_use is 1; then it, like every other role,
		// gets only the menu its permissions allow.
		if("1".equals(user.getRole_no())&&ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()!=1){
			menuList=ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().getMenuTree(ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().getLefMenuMap());
		}else{
			menuList=ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().gePermissionMenuTree(permissions);
		}
		SearchParam p2=new SearchParam().addEQ("role_no", user.getRole_no()).addEQ("carpark_id", carparkId).addEQ("project_id", project_id);
		CarparkRole role=commonDaoService.selectOne(p2, CarparkRole.class,null);
		HttpSession oldSession=request.getSession(false);
		// Invalidating the old session first means nothing from an earlier login carries into the
		// new session, which also gets a new id.
		if(oldSession!=null){
			oldSession.invalidate();
		}
		HttpSession session=request.getSession(true);
		session.setMaxInactiveInterval(30*60);//30分钟超时
		session.setAttribute("WEB_MANAGE_USER", user);
		session.setAttribute("MANAGE_USER_PERMISSIONS", permissions);
		session.setAttribute("MANAGE_USER_LEFT_MENU", menuList);
		if(role!=null&&role.getRole_name()!=null){
			session.setAttribute("MANAGE_USER_ROLE_NAME", role.getRole_name());
		}
		//保存登录用户帐号到cookie
		WebUtil.storeCookie(response, "lafsdfsfqw001213", userCode,60*60*24*365, null, "/");//默认保存一年
		// With the checkbox on, the cookie lasts 43200 seconds (12 hours); otherwise it is written
		// with max age 0.
		if(nb!=null&&"on".equals(nb)){
			WebUtil.storeCookie(response, "jlmmhgjslpeurj89", userCode,60*60*12, null, "/");//浏览器关闭不超时，半天后超时
		}else{
			WebUtil.storeCookie(response, "jlmmhgjslpeurj89", userCode,0, null, "/");//浏览器关闭即超时
		}
		// A redirect, not a forward, so refreshing the index page does not resend the login form.
		response.sendRedirect(request.getContextPath()+"/manage/index.action");
	}
	

	@Path(value="/logout.action")
	public void logout(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// Only the session and the short-lived cookie are cleared; the one-year user-code cookie
		// stays, so the login page preselects that user again.
		HttpSession session=request.getSession(false);
		if(session!=null){
			session.invalidate();
		}
		WebUtil.storeCookie(response, "jlmmhgjslpeurj89", "",0, null, "/");
		response.sendRedirect(request.getContextPath()+"/manage/login/show.action");
	}
}
