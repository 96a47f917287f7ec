/*
 * Handles the management home page and the logged-in user's password change. index reads the
 * permission set and left-menu tree that the login step stored in the session. Because the
 * index-page flag is forced off, it redirects to the first reachable menu path, using
 * findCanShowPage to search children, and renders a plain head page only when no path is found.
 * modifyLoginPwd checks both passwords, asks ApplicationService to change them, and answers with a
 * JSON status and a localized message.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 后台-首页Action类
 * <br>
 * 类名称：IndexAction
 * <br>
 * 
 */
@Action(value="/manage")
public class IndexAction {
	
	//只看第一个非空菜单项：有页面则返回其路径，否则返回其子菜单中的结果
	private String findCanShowPage(List<LeftMenuVo> listvo){
		if(listvo==null||listvo.isEmpty()){
			return null;
		}
		for(LeftMenuVo vo:listvo){
			if(vo!=null){
				// A path equal to this action's own URL is skipped, otherwise index would redirect
				// to itself; e.g. [A(path "", children [B(path "/manage/x")])] yields "/manage/x".
				if(vo.getPath()!=null&&vo.getPath().length()>0&&!"/manage/index.action".equals(vo.getPath())){
					return vo.getPath();
				}
				return findCanShowPage(vo.getChildren());
			}
		}
		return null;
	}
	@Path(value="/index.action")
	public void index(HttpServletRequest request,HttpServletResponse response) throws Exception{
		@SuppressWarnings("unchecked")
		Set<String> permissions=(Set<String>) request.getSession(false).getAttribute("MANAGE_USER_PERMISSIONS");
		
		boolean haveIndexPage=permissions.contains("visit_web_manage_index_page");
		haveIndexPage=false;//固定跳过管理后台
		
		if(!haveIndexPage){
			@SuppressWarnings("unchecked")
			List<LeftMenuVo> list=(List<LeftMenuVo>) request.getSession(false).getAttribute("MANAGE_USER_LEFT_MENU");
			
			if(list!=null&&!list.isEmpty()){
				for(LeftMenuVo vo:list){
					if(vo!=null){
						if(vo.getPath()!=null&&vo.getPath().length()>0&&!"/manage/index.action".equals(vo.getPath())){
							// Menu paths are joined to the context path to form the redirect URL.
							response.sendRedirect(request.getContextPath()+vo.getPath());
							return;
						}else{
							// Used only when the top-level item has no usable path; a null result
							// moves the loop on to the next top-level item.
							String path= findCanShowPage(vo.getChildren());
							if(path!=null&&path.length()>0){
								response.sendRedirect(request.getContextPath()+path);
								return;
							}
						}
					}
				}
			}
			// Reached when the session holds no menu or no item leads to a page; null is passed
			// where the other branch passes "index".
			WebUtil.showMainContentWithHead(L.get("indexPageName"), null, request, response);
		}else{
			WebUtil.showMainContentWithHead(L.get("indexPageName"), "index", request, response);
		}
	}
	
	@WritePermission
	@Path(value="/modifyLoginPwd.action")
	public void modifyLoginPwd(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String old_login_pwd=request.getParameter("old_login_pwd");
		String new_login_pwd=request.getParameter("new_login_pwd");
		// Both inputs are trimmed before the checks and before being sent to the service, so
		// surrounding spaces never count.
		if(old_login_pwd==null||(old_login_pwd=old_login_pwd.trim()).length()==0){
			WebUtil.printFinshJson(1, L.get("modifyPwdTip1"), response);
			return;
		}
		if(new_login_pwd==null||(new_login_pwd=new_login_pwd.trim()).length()==0){
			WebUtil.printFinshJson(1, L.get("modifyPwdTip2"), response);
			return;
		}
		CarparkUser manage_user=WebUtil.getLoginManageUser(request);
		if(manage_user==null){
			WebUtil.printFinshJson(1, L.get("webCommonError401"), response);
			return;
		}
		ApplicationService appService=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		int result=appService.modifyUserPwd(manage_user.getUser_code(), old_login_pwd, new_login_pwd);
		// 0 means success and 3 has its own message; any other code is echoed back as the JSON
		// status with a generic failure text.
		if(result==0){
			WebUtil.printFinshJson(0, L.get("modifyPwdTip6"), response);
			return;			
		}else if(result==3){
			WebUtil.printFinshJson(3, L.get("modifyPwdTip5"), response);
			return;
		}else{
			WebUtil.printFinshJson(result, L.get("operationFailed"), response);
			return;
		}
	}
}
