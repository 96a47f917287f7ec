/*
 * Guards every request path under /manage/ before it reaches its action, and lets all other paths
 * through. Checks run in order: a write-path block that depends on the host_use setting, a free
 * pass for login pages, an expiring encrypted carparkBrowse token for export requests, then the
 * session login and the per-path permission check. It also copies request attributes that later
 * views read: mainnav_option, requestPath and zvalidRelogin. A rejected request gets a 403, a 401,
 * or a redirect to the login page, and the method returns false.
 */
package com.brasavo.carpark.web.intercepter;

import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.web.RequestIntercepter;

import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 管理访问拦截器
 *
 */
public class ManageIntercepter implements RequestIntercepter {
	private final String intercepterPath="/manage/";
	private final String loginPath="/manage/login/";
	
	@Override
	public boolean intercepter(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String path = ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(request);
		if (path.startsWith(this.intercepterPath)){
			int hostUse=ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
			// Any path in the write-permission set is refused with 403 unless host_use is 2 or 3,
			// and this applies even before login.
			if (hostUse!=2&&hostUse!=3&& 					
					ServiceUtil.getServiceContext().getWebContext().getWritePermissionPaths().contains(path)){
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return false;
			}
			
			// Login pages skip every later check so that a user without a session can still sign
			// in.
			if (path.startsWith(loginPath))
				return true;
			String carparkBrowse=request.getParameter("carparkBrowse");
			if (carparkBrowse!=null&&carparkBrowse.length()>0){
				try{
					// The decrypted bytes are read as an expiry time in milliseconds. Any decrypt
					// or parse failure is swallowed, and the request falls through to the session
					// check.
					byte[] b1=CryptoUtil.decrypt(carparkBrowse, ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_CONN"));
					long vliadMills= BytesTool.BytesToLong(b1);
					if (vliadMills>System.currentTimeMillis()&&ServiceUtil.getServiceContext().isLocalIP(WebUtil.getRemoteAddress(request))){
						String op=request.getParameter("op");
						// Because && binds tighter than ||, the template download path passes
						// whatever op is, while other paths need op to start with "export".
						if (op!=null&&op.startsWith("export") || path.indexOf("/downloadImportPlateTemplate.action")!=-1){
							return true;
						}
					}
				}catch (Exception ex){}
			}
						
	        // getSession(false) avoids creating a session; if none holds a user, one is rebuilt
	        // from cookies and fetched again.
	        HttpSession session = request.getSession(false);
	        if (session==null||session.getAttribute("WEB_MANAGE_USER")==null){
	        	WebUtil.reloadSessionFromCookie(request,response);
	        	session = request.getSession(false);
	        }			
	        if (session!=null&&session.getAttribute("WEB_MANAGE_USER")!=null){	
	        	//检查是否有权限访问
	        	if (ServiceUtil.getServiceContext().getPermissionManager().getAllPermison(1).contains(path)){
	        		@SuppressWarnings("unchecked")
					Set<String> permissions= (Set<String>)session.getAttribute("MANAGE_USER_PERMISSIONS");
	        		if (permissions==null||!permissions.contains(path)){	        			
	        			response.sendError(HttpServletResponse.SC_FORBIDDEN);
	        			return false;
	        		}
	        	}
	        	if (path.endsWith(".action")){
	        		Cookie[] cookies=request.getCookies();
	        		String mainnav_option=null;
	        		if (cookies!=null){
	        			for (Cookie c:cookies){
	        				if ("mainnav_option".equals(c.getName())&&c.getValue()!=null&&c.getValue().length()>0){
	        					mainnav_option=c.getValue();
	        					break;
	        				}
	        			}
	        		}
	        		if (mainnav_option!=null){		        			
	        			// The cookie holds "<value>_<userId>", split at the last underscore:
	        			// "menu_a_12" gives "menu_a" and "12", and the value is kept only when 12
	        			// matches the session user's id.
	        			int x = mainnav_option.lastIndexOf('_');
	        			if (x != -1) {
			        		String v = mainnav_option.substring(0, x);
			        		String loginUserId = mainnav_option.substring(x + 1); 
			        		CarparkUser user=(CarparkUser)session.getAttribute("WEB_MANAGE_USER");
			        		if (user!=null&&user.getId().toString().equals(loginUserId)){
			        			request.setAttribute("mainnav_option",v);
			        		}
	        			}
	        		}
	        	}        	
				request.setAttribute("requestPath",path);
				// On a failed validity check, ajax calls get a 401 and stop here;
				// page requests are only flagged for re-login.
				if (!ServiceUtil.isZvalid()){
	                String ajax = request.getParameter("ajax");
	                if (ajax != null) {
	                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	                    return false;
	                } else {
	                	request.setAttribute("zvalidRelogin", "1");
	                }
				}
	        	return true;
	        }else{
                // With no logged-in user, ajax calls get a 401 and page requests are redirected to
                // the login page.
                String ajax = request.getParameter("ajax");
                if (ajax!=null) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }else{
                    response.sendRedirect(request.getContextPath()+loginPath+ "show.action");
                }
                return false;
            }
		}
		// Paths outside /manage/ are never checked.
		return true;
	}

}
