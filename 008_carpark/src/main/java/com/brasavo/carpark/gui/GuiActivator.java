/*
 * Starts the GUI for this carpark host and tells registered GuiListeners when the system stops.
 * start chooses a path from the host_use setting. On the login path, doStart installs a global key
 * listener once per JVM, then finds the users allowed to log in on this host. If this host has an
 * open duty record, it resumes straight into the main frame; otherwise it shows the login frame.
 * doStart reads the project, carpark and services from ServiceUtil.getServiceContext(), not from
 * its serviceContext argument.
 */
package com.brasavo.carpark.gui;

import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.login.CarparkLoginFrame;
import com.brasavo.carpark.gui.login.CarparkMainFrame;
import com.brasavo.carpark.gui.login.CarparkMainServerFrame;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

public class GuiActivator {
	
	/**
	 * A CopyOnWriteArraySet lets stop iterate while other threads add or remove listeners.
	 * Registering the same listener twice has no effect.
	 */
	private CopyOnWriteArraySet<GuiListener> guiListeners = new CopyOnWriteArraySet<GuiListener>();
	
	private static GlobalAWTKeyEventListener globalAWTKeyEventListener;
	
  /**
   * Returns the live set itself, so callers can change the registrations through it.
   */
  public Collection<GuiListener> getGuiListeners() {
		return guiListeners;
	}
  
  public void addGuiListener(GuiListener l){
  	guiListeners.add(l);
  }
  public void removeGuiListener(GuiListener l){
  	guiListeners.remove(l);
  }

  private static final class CloseSlashWindowListener extends WindowAdapter{
  }
  
  /**
   * Shows exactly one frame, either the main frame or the login frame, and passes windowListener
   * and realExitSystem through to it.
   */
  public void doStart(final ServiceContext serviceContext,
			final WindowListener windowListener,final boolean realExitSystem) {
		if(globalAWTKeyEventListener == null){
			globalAWTKeyEventListener = GlobalAWTKeyEventListener.getInstance();
			java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
			tk.addAWTEventListener(globalAWTKeyEventListener,java.awt.AWTEvent.KEY_EVENT_MASK);
		}
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Collects the roles that hold this host's permission number, "long_host_client_" plus the
		// local host number; host 3, for example, gives "long_host_client_3". DISTINCT keeps one
		// row per role.
		List<CarparkRolePermission> ropList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"DISTINCT role_no AS role_no"}).
				addEQ("permission_no", "long_host_client_"+ServiceUtil.getServiceContext().getLocalHostNo())
				.addEQ("project_id",project_id).addEQ("carpark_id", carpark_id),
				CarparkRolePermission.class,null);
		
		Set<String> roleList = new HashSet<String>();
		if(ropList != null && !ropList.isEmpty()){
			for(CarparkRolePermission r : ropList){
				if(r.getRole_no() != null && r.getRole_no().length() > 0){
					roleList.add(r.getRole_no());
				}
			}
		}
		// Role "1" is always added. Its users can log in on every host, and the IN list is never
		// empty even when no role has the host permission.
		roleList.add("1");
		
		List<CarparkUser> canLoginUserList = commonDaoService.selectList(new SearchParam().
				addINList("role_no", roleList).addEQ("project_id",project_id).addEQ("carpark_id", carpark_id).setOrerbySql("role_no,user_code"),
				CarparkUser.class,null);
		// A null result becomes an empty list, so the login frame always receives a list.
		if(canLoginUserList == null){
			canLoginUserList = new ArrayList<CarparkUser>();
		}
		// Finds the most recent open duty record (end_time IS NULL) for this host. The one-row
		// page keeps only the newest by last_login_time.
		SearchParam p = new SearchParam().addEQ("login_host_no", ServiceUtil.getServiceContext().getLocalHostNo()).addEQ("project_id",project_id).addEQ("carpark_id", carpark_id);
		p.setOrerbySql("last_login_time DESC").setWhereString(" AND end_time IS NULL");
		
		Pagination page = new Pagination();
		page.setGotoPage(1);
		page.setNeedQueryCount(false);
		page.setRecordsCount(1);
		page.setPageSize(1);
		CarparkDutyNumber dutyNumber = (CarparkDutyNumber) commonDaoService.selectOne(p,CarparkDutyNumber.class,page);
		
		String defaultUserCode = null;
		if(dutyNumber != null){
			// A duty is resumed only if it is open, has a user code and has a start time.
			if(dutyNumber.getEnd_time() == null 
					&& dutyNumber.getLogin_duty_user_code() != null 
					&& dutyNumber.getLogin_duty_user_code().length() > 0
					&& dutyNumber.getStart_time() != null){
				CarparkUser user = null;
				
				// The do/while(false) runs once. Each break jumps to the login frame at the end.
				do{
					if(canLoginUserList != null && !canLoginUserList.isEmpty()){
						for(CarparkUser u : canLoginUserList){
							// If the duty's user is not in the allowed list, user stays null and
							// the code falls through to the login frame with no preselected user.
							if(dutyNumber.getLogin_duty_user_code().equals(u.getUser_code())){
								user = u;
								break;
							}
						}
					}
					if(user != null){
						
						// A null or non-zero state does not resume the duty. Instead, that user
						// becomes the default on the login frame; only state 0 logs in
						// automatically.
						if(dutyNumber.getState() == null || dutyNumber.getState().intValue() != 0){
							defaultUserCode = user.getUser_code();
							break;
						}
						
						boolean loginSuccess = false;
						
						UserSession session = new UserSession(user);
						session.setDutyNumber(dutyNumber);
						
						// If the role row is missing, loginSuccess stays false and the login frame
						// is shown.
						CarparkRole role = (CarparkRole) commonDaoService.selectOne(new SearchParam()
								.addEQ("role_no", user.getRole_no()).addEQ("carpark_id", carpark_id).addEQ("project_id",project_id), CarparkRole.class,null);
						if(role != null){
							session.setRole(role);
							
							// Role "1" gets no permission set. For other roles, blank permission
							// numbers are skipped, and setPermissions is never called if the query
							// returns no rows.
							if(!"1".equals(user.getRole_no())){
								List<CarparkRolePermission> pList = commonDaoService.selectList(
										new SearchParam().setQueryFields(new String[]{"permission_no"}).addEQ("role_no", user.getRole_no()).addEQ("project_id",project_id).addEQ("carpark_id", carpark_id), 
										CarparkRolePermission.class,null);
								if(pList != null && !pList.isEmpty()){
									Set<String> permissions = new HashSet<String>();
									for(CarparkRolePermission p1 : pList){
										if(p1.getPermission_no() != null && p1.getPermission_no().length() > 0){
											permissions.add(p1.getPermission_no());
										}
									}
									session.setPermissions(permissions);
								}
							}
							
							loginSuccess = true;
						}
						
						// The session is set in ApplicationService before the main frame opens.
						// The return then skips the login frame.
						if(loginSuccess){
							ApplicationService appSerivce = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
							appSerivce.setUserSession(session);
							
							CarparkMainFrame.showWindow(null,windowListener,realExitSystem);
							return;
						}
					}
				}while(false);
			}
		}
		
		
		// Reached when there is no resumable duty. defaultUserCode is non-null only when the open
		// duty had a non-zero or null state.
		CarparkLoginFrame.showWindow(null,windowListener,canLoginUserList,defaultUserCode,realExitSystem);
		
	}

  /**
   * host_use 1 or 3 runs the login flow with real exit, 2 opens the server frame, and any other
   * value opens no window.
   */
  public void start(final ServiceContext serviceContext) throws Exception {
		try{
			final int hostUse = serviceContext.getCarparkLocalConfig().getHost_use();
			if(hostUse == 1 || hostUse == 3){
				doStart(serviceContext, new CloseSlashWindowListener(), true);
			}else if(hostUse == 2){
				CarparkMainServerFrame.showWindow(null, new CloseSlashWindowListener());
			}
		}catch(final Throwable ex){
			// Any Throwable is logged, then an alert is shown on the Swing event thread. The
			// Runnable passed to the alert exits the system.
			GuiLog.getLog().warn(ex.getMessage(), ex);

			SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run() {
					MacOptionDialog.showAlertDialog(null,"系统异常" , 
							"系统启动异常！原因:"+ex.getMessage()
							, new Runnable(){

								@Override
								public void run() {
									ServiceUtil.getServiceContext().exitSystem(null);
								}
								
							}, null);
				}
				
			});
			
		}
	}

	/**
	 * Each listener is notified in turn. A listener that throws an Exception is logged and does
	 * not stop the remaining listeners from being notified.
	 */
	public void stop(ServiceContext serviceContext) throws Exception {
		for(GuiListener l : this.guiListeners){
			try{
				l.onSystemExit();
			}catch (Exception ex) {
				GuiLog.getLog().warn("", ex);
			}
		}
	}
	
}
