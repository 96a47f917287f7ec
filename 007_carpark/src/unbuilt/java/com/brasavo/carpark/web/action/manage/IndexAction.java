/*
 * Serves the management home page, password changes and a switch into formal operation. index
 * reads the permission set and the left-menu tree that doLogin stores in the session. It redirects
 * to the first menu path other than the home page, and otherwise renders the home page.
 * modifyLoginPwd checks the trimmed passwords and maps the service's numeric result to a JSON
 * status. formalOperation checks the admin user code, the deploy type, an initialised carpark and
 * a marker row in ck_dbsql_version, in that order; it shows a confirmation form until posted with
 * op=doFormalOperation, then writes the marker so later requests stop early.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class IndexAction {
	
	/**
	 * Depth-first search for a usable path. It returns the first item whose path is non-empty and
	 * not the home page; otherwise it returns whatever the search of that item's children gives,
	 * so only the first non-null item at each level is examined. A null or empty list gives null.
	 * Example: [{path "/manage/index.action", children [{path "/manage/a"}]}] yields "/manage/a".
	 */
	private String findCanShowPage(List<LeftMenuVo> listvo){
		if(listvo == null || listvo.isEmpty()) return null;
		LeftMenuVo t;
		for(Iterator<LeftMenuVo> iter = listvo.iterator();iter.hasNext();){
			t = iter.next();
			// Null entries are skipped so a sparse menu list does not end the search.
			if(t == null) continue;
			// The home page path is excluded, since redirecting to it would send index back to
			// itself.
			if(t.getPath() != null && t.getPath().length() > 0 && !"/manage/index.action".equals(t.getPath())){
				return t.getPath();
			}
			return this.findCanShowPage(t.getChildren());
		}
		return null;
	}

	@Path("/index.action")
	public void index(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// The session and permission set read here are the ones stored by doLogin.
		Set<?> ps = (Set<?>) request.getSession(false).getAttribute("MANAGE_USER_PERMISSIONS");
		boolean havePermission = ps.contains("visit_web_manage_index_page");
		havePermission = false;
		// Without the home-page view, the user is sent to the first menu entry they can reach.
		if(!havePermission){
			List<?> listvo = (List<?>) request.getSession(false).getAttribute("MANAGE_USER_LEFT_MENU");
			if(listvo != null && !listvo.isEmpty()){
				boolean f = false;
				// Top-level items are checked in order, and an item's own path is preferred over
				// its children. f records that a redirect was sent, so nothing else is written to
				// the response.
				for(Iterator<?> iter = listvo.iterator();iter.hasNext();){
					LeftMenuVo t = (LeftMenuVo) iter.next();
					if(t == null) continue;
					if(t.getPath() != null && t.getPath().length() > 0 && !"/manage/index.action".equals(t.getPath())){
						// Menu paths start below the context root, so the context path is
						// prepended.
						response.sendRedirect(new StringBuilder(request.getContextPath()).append(t.getPath()).toString());
						f = true;
						break;
					}
					String path = this.findCanShowPage(t.getChildren());
					if(path != null && path.length() > 0){
						response.sendRedirect(new StringBuilder(request.getContextPath()).append(path).toString());
						f = true;
						break;
					}
				}
				
				// The redirect has committed the response, so returning here avoids also rendering
				// the page.
				if(f) return;
			}
			// No reachable menu page was found, so the home shell is rendered with no content
			// name; the other branch passes "index".
			WebUtil.showMainContentWithHead("首页", null, request, response);
		}else{
			WebUtil.showMainContentWithHead("首页", "index", request, response);
		}
	}
	
	@WritePermission
	@Path("/modifyLoginPwd.action")
	public void modifyLoginPwd(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String oldPwd = request.getParameter("old_login_pwd");
		String newPwd = request.getParameter("new_login_pwd");
		
		// Both passwords are trimmed before the checks and before they reach the service, so
		// leading and trailing spaces never count as part of a password.
		if(oldPwd == null || (oldPwd=oldPwd.trim()).length() == 0){
			WebUtil.printFinshJson(1,"操作失败，当前登录密码不能为空",response);
			return;
		}
		
		if(newPwd == null || (newPwd=newPwd.trim()).length() == 0){
			WebUtil.printFinshJson(1,"操作失败，新登录密码不能为空",response);
			return;
		}
		
		CarparkUser user = WebUtil.getLoginManageUser(request);
		if(user == null){
			WebUtil.printFinshJson(1,"操作失败，未登录，请重新登录",response);
			return;
		}
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// Per the messages, code 0 is success and 3 is a wrong current password. Any other code is
		// sent back to the client unchanged with a generic failure message.
		int result = appService.modifyUserPwd(user.getUser_code(), oldPwd, newPwd);
		if(result == 0){
			WebUtil.printFinshJson(0,"操作成功，密码已成功修改",response);
		}else if(result == 3){
			WebUtil.printFinshJson(3,"操作失败，当前登录密码不正确",response);
		}else{
			WebUtil.printFinshJson(result,"操作失败！",response);
		}
	}
	
	@WritePermission
	@Path("/formalOperation.action")
	public void formalOperation(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// Only the user code "admin" may go on; other users get a static page linking back home.
		if(!"admin".equals(WebUtil.getLoginManageUser(request).getUser_code())){
			WebUtil.printFinshHtml(response, new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><div align='center' style='margin-top:50px;font-size:16px;'>需要超级管理员权限  <a href='").append(request.getContextPath()).append("/manage/index.action'>返回首页</a></div></body></html>").toString());
			return;
		}
		
		// With deploy type 1 the page only points the user to the server host, so the switch can
		// only run under other deploy types.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1){
			WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><div align='center' style='margin-top:50px;font-size:16px;'>请访问服务器主机</div></body></html>");
			return;
		}
		
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
		if(carpark == null){
			WebUtil.printFinshHtml(response, new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><div align='center' style='margin-top:50px;font-size:16px;'>系统未初始化  <a href='").append(request.getContextPath()).append("/manage/index.action'>返回首页</a></div></body></html>").toString());
			return;
		}

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		// The marker row, keyed by sql_file_name "formalOperation.sql", stores in current_version
		// the seconds from a fixed base instant to the moment formal operation began.
		SearchParam p = new SearchParam("ck_dbsql_version");
		p.addEQ("sql_file_name", "formalOperation.sql");
		Map<String, Object> pmap = commonDaoService.selectOne(p);
		
		if(pmap != null && pmap.get("current_version") != null){
			// Rebuilds the switch time as the base instant plus the stored seconds, to the second.
			// For example, 86400 shows one day after the base.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(2020, 0, 1, 0, 0, 0);
			calendar.add(Calendar.SECOND, (Integer)pmap.get("current_version"));
			WebUtil.printFinshHtml(response, new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><div align='center' style='margin-top:50px;font-size:16px;'>系统已在").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime())).append("正式运营  <a href='").append(request.getContextPath()).append("/manage/index.action'>返回首页</a></div></body></html>").toString());
			return;
		}
		
		// A carpark created 90 or more days ago (7,776,000,000 ms) is treated as already
		// operating, so the switch is offered only within its first 90 days.
		if(System.currentTimeMillis() - carpark.getCreated_time().getTime() >= TimeUnit.DAYS.toMillis(90)){
			WebUtil.printFinshHtml(response, new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><div align='center' style='margin-top:50px;font-size:16px;'>系统已正式运营 <a href='").append(request.getContextPath()).append("/manage/index.action'>返回首页</a> </div></body></html>").toString());
			return;
		}
		
		String op = request.getParameter("op");
		// Only a request with op=doFormalOperation performs the switch. Any other request gets the
		// confirmation form, which posts that value.
		if("doFormalOperation".equals(op)){
			RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			Calendar calendar = Calendar.getInstance();
			// Milliseconds are zeroed so the time passed to doFormalOperation and the stored
			// seconds describe the same whole second.
			calendar.set(Calendar.MILLISECOND, 0);
			Date now = calendar.getTime();
			recordSaveService.doFormalOperation(true, now);

			Map<String, Object> inertMap = new HashMap<>();
			inertMap.put("sql_file_name", "formalOperation.sql");
			// now is captured before the calendar is reset to the base below. Example: a switch
			// ten days after the base stores 864000. An int holds about 68 years of seconds.
			long nowSeconds = calendar.getTimeInMillis()/1000L;
			calendar.set(2020, 0, 1, 0, 0, 0);
			long baseSeconds = calendar.getTimeInMillis()/1000L;
			int versionSeconds = (int) (nowSeconds - baseSeconds);
			inertMap.put("current_version", versionSeconds);
			// Inserting the marker makes later requests stop at the already-operating check above.
			commonDaoService.insert(inertMap, "ck_dbsql_version");
			
			// Removes this carpark's fee report rows as part of clearing the earlier history.
			commonDaoService.delete(new SearchParam("ck_carpark_fee_report").addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()));
			
			WebUtil.insertCarparkOperationLog(null, request, Constants.LOG_OP_CAT_3, Constants.LOG_OP_TYPE_CAT_3_1, "删除之前所有历史记录, 系统启动正式运营");
			WebUtil.printFinshHtml(response, new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><div align='center' style='margin-top:50px;font-size:16px;'>操作成功, 系统已正式运营  <a href='").append(request.getContextPath()).append("/manage/index.action'>返回首页</a></div></body></html>").toString());
			return;
		}
		
		// The form posts back to this action with the hidden op field; the other button returns to
		// the home page.
		StringBuilder sbr = new StringBuilder(256);
		sbr.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>");
		sbr.append("<div align='center' style='margin-top:50px;font-size:16px;'><form action='").append(request.getContextPath()).append("/manage/formalOperation.action' method='post'><input type='hidden' name='op' value='doFormalOperation'><p>您确定要启用正式运营功能吗?</p><p>如果启用, 系统将删除之前运行的所有历史记录</p><p>该操作不可逆，而且只允许使用一次</p><p>如果希望继续此操作，请点击确定，如果放弃，请点击返回首页</p><div><input type='button' value='返回首页'  onclick=\"location.href='").append(request.getContextPath()).append("/manage/index.action'\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type='submit' value='确定启用'> </div></form></div>");
		sbr.append("</body></html>");
		WebUtil.printFinshHtml(response, sbr.toString()); 
	}
}
