package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CarparkMainFrame extends JFrame implements CarparkEventListener, GuiListener{
	private JPanel rootPanel;
	private JLayeredPane centerLeftPanel;
	private XYConstraints centerLeftPanelXYConstraints;
	private Map<String, CarparkMainLayerPanel> layerPanelMap;
	private JLabel timeLabel;
	private MainVersionDialog mainVersionDialog;
	private BlackWhilteListTerminalDialog blackWhilteListTerminalDialog;
	private MainMessgePopManager mainMessgePopManager;
	private int confirmDialogLineX;
	private volatile boolean doDisponsed=false;
	private boolean realExitSystem;
	private MacOptionDialog upgradeAlertDialog;
	private AtomicBoolean exiting=new AtomicBoolean(false);
	private Dimension screenDimension;
	private boolean hideChargeFeeDialog;
	private volatile long currentDisplayPaySessionId;
	private LinkedHashMap<Long, ConfirmPassEvent> confirmEventList=new LinkedHashMap<Long, ConfirmPassEvent>();
	//定时任务，在窗体启动之后执行
	private ScheduledFuture<?> timeRateHandler;

	private AtomicBoolean resizeInit=new AtomicBoolean(false);

	protected void doWindowOpened() {
		if(timeRateHandler==null){
			//每隔1秒刷新一次
			timeRateHandler=ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(new Runnable(){
				volatile long counter=0;
				@Override
				public void run() {
					SwingUtil.invokeLater(new Runnable(){
						@Override
						public void run() {
							SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							if(timeLabel!=null&&CarparkMainFrame.this.isVisible()){
								timeLabel.setText(df.format(new Date()));// new Date()为获取当前系统时间
							}
							// A pay session is only kept on display while its event is still
							// queued, its session is valid and it is still in OPEN_DIALOG;
							// otherwise the display is cleared. The event is removed from the
							// queue on every check.
							if(currentDisplayPaySessionId>0){
								ConfirmPassEvent event=null;
								synchronized (confirmEventList) {
									event=confirmEventList.remove(currentDisplayPaySessionId);
								}
								if(event==null||(!event.getPassSession().isValid())
										||event.getPassSession().getSessionState()!=PassSession.SessionState.OPEN_DIALOG){
									displayPaySessionInfo(null);
								}
							}
							// The first tick records the screen size; any later change in width or
							// height rebuilds the whole frame.
							Dimension currentScreenSize=SwingUtil.getScreenSize();
							if(screenDimension==null){
								screenDimension=currentScreenSize;
							}else{
								if(currentScreenSize.width!=screenDimension.width||currentScreenSize.height!=screenDimension.height){
									reInitFrame();
								}
							}
						}
					});
					// The counter is reset if it ever wraps negative, so the modulo checks below
					// keep working instead of yielding negative remainders.
					if(counter<0){
						counter=0;
					}
					// Duty cash is refreshed on the first tick and then every 60 ticks (about once
					// a minute); the check is taken before the increment so that tick 0 counts.
					boolean firstTrigger=(counter%60==0);
					counter++;
					if(firstTrigger){
						refreshTotalDutyCash();
					}
					// After the increment, info is refreshed on ticks 5, 10, 15 and so on, roughly
					// every 5 seconds.
					if((counter%5)==0){//每5秒钟刷新一次
						 setRereshInfo();
					}
				}
			}, 1,1, TimeUnit.SECONDS);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(this);
			// Open pass sessions from all channels are ordered by creation time so the oldest
			// dialog is shown first.
			final PriorityQueue<PassSession> sessionQueue=new PriorityQueue<PassSession>(16, new Comparator<PassSession>(){
				//按顺序排序,先到的先显示
				@Override
				public int compare(PassSession session1, PassSession session2) {
					return Long.compare(session1.getCreatedTimeMills(), session2.getCreatedTimeMills());
				}
			});
			Enumeration<PassChannel> chs=ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
			if(chs!=null){
				while(chs.hasMoreElements()){
					 PassChannel c=chs.nextElement();
					 Collection<PassSession> sessions=c.getSessions();
					 if(sessions==null||sessions.isEmpty()){
						 continue ;
					 }
					 for(PassSession s:sessions){
						 if(s.getSessionState()==PassSession.SessionState.OPEN_DIALOG){
							 sessionQueue.offer(s);
						 }
					 }
				}
			}
			if(!sessionQueue.isEmpty()){
				PassSession passSession=null;
				List<PassSession> hideList=null;
				while((passSession=sessionQueue.poll())!=null){
					try {
						if(passSession.getSessionState()==PassSession.SessionState.OPEN_DIALOG){
							// When fee dialogs are hidden, plain plate payments are not shown as
							// dialogs; they are queued and the last one in creation order becomes
							// the displayed pay session.
							if((hideChargeFeeDialog)&&isNormalPlatePay(passSession)){
								if(hideList==null){
									hideList=new LinkedList<PassSession>();
								}
								hideList.add(passSession);
							}else{
								addToConfirmDilog(new ConfirmPassEvent(passSession.getPassChannel(), passSession));
							}
						}
					} catch (Exception e1) {
						GuiLog.getLog().warn("", e1);
					}
				}
				if(hideList!=null&&(!hideList.isEmpty())){
					PassSession displaySession=null;
					for(PassSession hideSession:hideList){
						synchronized (confirmEventList) {
							confirmEventList.put(hideSession.getSessionId(), new ConfirmPassEvent(hideSession.getPassChannel(), hideSession));
						}
						// The listener is added only once per session so that a reopened window
						// does not register it twice.
						if(!hideSession.containsSessionStateChangeListener(confirmListStateListenr)){
							hideSession.addSessionStateChangeListener(confirmListStateListenr);
						}
						displaySession=hideSession;
					}
					displayPaySessionInfo(displaySession);
				}
			}
		}
	}
	private void reInitFrame(){
		// The flag is never reset here, so only one rebuild is started per frame instance even if
		// the size keeps changing; the new frame starts with its own flag.
		if(resizeInit.compareAndSet(false, true)){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				@Override
				public void run() {
					do{
						try {
							Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
							List<OperationFuture<Integer>> futures=new LinkedList<OperationFuture<Integer>>();
							if(eqs!=null&&(!eqs.isEmpty())){
								for(Equipment eq:eqs){
									Object obj=eq.getEquipmentAction();
									if(obj!=null&&(obj instanceof CameraAction)){
										final CameraAction action=(CameraAction)obj;
										Long playingComponentId=action.getPlayingComponentID();
										if(playingComponentId!=null){
											// The stop call is made for every playing camera, but
											// only cameras that report working properly are waited
											// on, so a broken camera cannot stall the rebuild.
											final OperationFuture<Integer> stopFuture=action.stopPlay(null);
											if(action.isWorkingProperly()){
												futures.add(stopFuture);
											}
										}
									}
								}
							}
							if(futures!=null&&(!futures.isEmpty())){
								for(OperationFuture<Integer> future:futures){
									try {
										// Each stop is waited on for at most 3 seconds and
										// failures are ignored, so the rebuild always continues.
										future.get(3, TimeUnit.SECONDS);
									} catch (Exception e) {
									}
								}
							}
						} catch (Exception ex) { } 
					}while(false);
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							// The old frame is disposed without closing pass sessions (false), so
							// open pass dialogs survive the rebuild and are picked up again when
							// the new window opens.
							CarparkMainFrame.this.doWindowDisponse(false);
							CarparkMainFrame.this.dispose();
							CarparkMainFrame.showWindow(null, null,CarparkMainFrame.this.realExitSystem);
						}
					});
				}});
		}
	}
	public int getConfirmDialogLineX() {
		return confirmDialogLineX;
	}
	public void setConfirmDialogLineX(int confirmDialogLineX) {
		this.confirmDialogLineX = confirmDialogLineX;
	}
	private void doExit(){
		// Guards against running exit twice at once. The flag is cleared only on the path with no
		// pending sessions; on the asynchronous path it stays set.
		if(exiting.compareAndSet(false, true)){
			List<PassSession> passSessionlist=MainPassConfirmDialog.getAllRegPassPassSession();
			if(passSessionlist!=null&&(!passSessionlist.isEmpty())){
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try{
							PassFilter saveFilter=ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter();
							for(PassSession session:passSessionlist){
								try{
									try{
										// On exit, sessions on channels that auto-pass on timeout
										// are saved and marked as left; all others are cancelled
										// and tagged with EXIT_CANCEL.
										if(session.getPassChannel().getTimeoutAutoPassOk()){
											if(saveFilter!=null){
												saveFilter.doFilter(session);
											}
											session.setSessionState(PassSession.SessionState.CAR_LEFT);
										}else{
											session.setAttribute("EXIT_CANCEL",Boolean.TRUE);
											session.setSessionState(PassSession.SessionState.CANCELED);
											if((session.getOpenDialogCacnelRecord()!=null)){
												// The cancel record is saved locally only when the
												// channel has no LAN host state.
												if(session.getPassChannel().getLanConnectManageHostState()==null){
													session.doSaveCancelPassRecrodIfExist(true, false);
												}
											}
										}
									}catch (Exception ex) {
										ServiceLog.getLog().warn("保存数据异常", ex);
									}
									finally{
										// The dialog is closed for each session even if saving
										// failed, and the session is always invalidated
										// afterwards.
										ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
										if(callback!=null){
											callback.doClosePassDialog(session);
										}
									}
								}catch(Exception ex){
									ServiceLog.getLog().warn(ex.getMessage(), ex);
								}finally{
									try{
										session.getPassChannel().invalidateSession(session);
									}catch(Exception ex){
									}
								}
							}
						}finally{
							// Exit continues after all sessions are handled, whether or not any of
							// them failed.
							doExit0();
						}
					}
				});
			}else{
				try{
					doExit0();
				}
				finally{
					exiting.set(false);
				}
			}
		}
	}
	private void doClosePlayAllCamera(){
		try {
			Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
			List<OperationFuture<Integer>> futures=new LinkedList<OperationFuture<Integer>>();
			if(eqs!=null&&(!eqs.isEmpty())){
				for(Equipment eq:eqs){
					Object obj=eq.getEquipmentAction();
					if(obj!=null&&(obj instanceof CameraAction)){
						final CameraAction action=(CameraAction)obj;
						Long playingComponentId=action.getPlayingComponentID();
						if(playingComponentId!=null){
							final OperationFuture<Integer> stopFuture=action.stopPlay(null);
							if(action.isWorkingProperly()){
								futures.add(stopFuture);
							}
						}
					}
				}
			}
			if(futures!=null&&(!futures.isEmpty())){
				for(OperationFuture<Integer> future:futures){
					try {
						future.get(3, TimeUnit.SECONDS);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception ex) { } 
	}
	private void doExit0(){
		// The exit work includes camera stops that wait and a database update, so it is moved off
		// the event dispatch thread.
		if(SwingUtilities.isEventDispatchThread()){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				@Override
				public void run() {
					doExit01();
				}
			});
		}else{
			doExit01();
		}
	}
	private void doExit01(){
		do{
			// Playback is stopped before logout; each stop is waited on for at most 3 seconds.
			doClosePlayAllCamera();//先停止播放
			try {
				ApplicationService appSerivce = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				UserSession userSession=appSerivce.getUserSession();
				if(userSession!=null&&userSession.getDutyNumber()!=null){
					CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					CommonParam uparam = new CommonParam(commonDaoService.getTableName(CarparkDutyNumber.class));
					uparam.addEQ("id",userSession.getDutyNumber().getId());
					// Marks the current duty number with state 1 before the user session is
					// dropped.
					uparam.addUpdate("state",1);
					commonDaoService.update(uparam);
				}
				SwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						doExit2();
					}
				});
				break;
			}catch (final Throwable ex) {
				ServiceLog.getLog().error("保存用户退出状态失败！",ex);
				SwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							ServiceLog.getLog().warn("登出异常", ex);
						}finally{
							MacOptionDialog.showAlertDialog(CarparkMainFrame.this, "注销异常", "注销异常，点击关闭将直接退出系统", new Runnable(){
								@Override
								public void run() {
									System.exit(0);
								}}, "关闭");
						}
					}
				});
				break;
			}
		}while(false);
	}
	private void doExit2(){
		do{
			try {
				// Pass sessions are closed here (true), unlike during a screen-size rebuild.
				doWindowDisponse(true);
				ApplicationService appSerivce = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				appSerivce.setUserSession(null);
				// Starts the GUI again with no user session, then disposes this frame.
				ServiceUtil.getServiceContext().getGuiActivator().doStart(ServiceUtil.getServiceContext(), null,realExitSystem);
				dispose();
				break;
			}catch (final Exception ex) {
				try {
					ServiceLog.getLog().warn("登出异常", ex);
				}finally{
					MacOptionDialog.showAlertDialog(CarparkMainFrame.this, "注销异常", "注销异常，点击关闭将直接退出系统", new Runnable(){
						@Override
						public void run() {
							System.exit(0);
						}}, "关闭");
				}
			}
		}while(false);
	}
	/**
	 * Runs at most once per frame; later calls return at once, so dispose() after an earlier call
	 * does nothing more here.
	 */
	protected void doWindowDisponse(boolean closeSession){
		if(this.doDisponsed){
			return;
		}
		this.doDisponsed=true;
		if(timeRateHandler!=null){
			// The periodic task is cancelled first so that no tick touches components that are
			// being torn down.
			timeRateHandler.cancel(true);
			timeRateHandler=null;
		}
		if(layerPanelMap!=null){
			for(CarparkMainLayerPanel p:layerPanelMap.values()){
				p.onMainWindowDispose();
			}
		}
		if(mainMessgePopManager!=null){
			mainMessgePopManager.closeAllDialog();
		}
		if(ServiceUtil.getServiceContext().getTRTCCloudContext()!=null
				&&ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager()!=null
				&&ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager().isCalling()){
			try {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						// The call state is checked again on the worker thread because it may have
						// ended since the check above.
						if(ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager().isCalling()){
							ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager().hangUp();
						}
					}
				});
			} catch (Exception e) {
			}
		}
		// Unregistered so this frame no longer receives parking events after it is closed.
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
		SpaceSettingDialog.colseIfShow();
		ChangeShiftsDialog.colseIfShow();
		DutyChargeSearchDialog.colseIfShow();
		RegisterPassportSearchDialog.colseIfShow();
		MainRecordSearchDialog.colseIfShow();
		SetVolumeDialog.colseIfShow();
		ModifyPasswordDialog.closeIfShow();
		SetRemainSpaceDialog.closeIfShow();
		ModifyServerHostPortDialog.closeIfShow();
		MainPassConfirmDialog.closeAllDialog(closeSession);
		TrtcConfigSettingDialog.closeIfShow();
		Collection<MainMoreItemUI> mainMoreItemUIList=ServiceUtil.getServiceContext().getMainUIPluginManager().getMainMoreItemUIs();
		if(mainMoreItemUIList!=null){
			for(MainMoreItemUI ui:mainMoreItemUIList){
				ui.onWindowClose(this);
			}
		}
		Collection<BottomButtonDefine.BottomButton> buttons=ServiceUtil.getServiceContext().getBottomButtonDefine().getBottomButtons();
		if(buttons!=null){
			for(BottomButtonDefine.BottomButton button:buttons){
				button.oncarparkMainFrameDisponse();
			}
		}
		if(mainVersionDialog!=null&&mainVersionDialog.isVisible()){
			mainVersionDialog.dispose();
		}
		if(this.upgradeAlertDialog!=null&&upgradeAlertDialog.isVisible()){
			upgradeAlertDialog.dispose();
		}
		if(this.blackWhilteListTerminalDialog!=null&&blackWhilteListTerminalDialog.isVisible()){
			blackWhilteListTerminalDialog.dispose();
		}
	}
	@Override
	public void dispose() {
		try{
			// The pass dialog callback is cleared before tear-down.
			ServiceUtil.getServiceContext().setConfirmPassDialogCallback(null);
			ServiceUtil.getServiceContext().getGuiActivator().removeGuiListener(this);
			doWindowDisponse(true);
			List<ConfirmPassEvent> list=null;
			// Queued events are drained under the lock, and their listeners are removed outside it
			// so the lock is not held while calling into sessions.
			synchronized (confirmEventList) {
				if(!confirmEventList.isEmpty()){
					list=new LinkedList<ConfirmPassEvent>();
					for(Iterator<Map.Entry<Long, ConfirmPassEvent>> it=confirmEventList.entrySet().iterator();it.hasNext();){
						list.add(it.next().getValue());
						it.remove();
					}
				}
			}
			if(list!=null&&(!list.isEmpty())){
				for(ConfirmPassEvent event:list){
					if(event!=null&&event.getPassSession()!=null){
						event.getPassSession().removeSessionStateChangeListener(confirmListStateListenr);
					}
				}
			}
		}
		finally{
			// The frame is always disposed, even if a step above throws.
			super.dispose();
		}
	}
	public static void showWindow(Dimension size,final WindowListener windowListener,final boolean realExitSystem){
		SwingUtil.invokeLater(new Runnable(){
			@Override
			public void run() {	
				CarparkMainFrame frame=new CarparkMainFrame(realExitSystem);
				// The frame is maximised when a background executor exists or the system is marked
				// all-in-one; a null all-in-one flag counts as false.
				boolean isMax=ServiceUtil.getServiceContext().getSimpleSystemInfo().getBackgroundExcuter()!=null||(ServiceUtil.getServiceContext().getSimpleSystemInfo().getIsCarparkAllInOne()!=null&&ServiceUtil.getServiceContext().getSimpleSystemInfo().getIsCarparkAllInOne());
				GuiUtil.showMainFrame(frame, isMax, windowListener);
				ServiceUtil.getServiceContext().setMainFrame(frame);
				frame.setFocusable(true);
			}
		});
	}
	/**
	 * Creates a layer through its no-argument constructor, sizes it to the center-left area, and
	 * registers it under name; a name already in the map is replaced. Creation failures are
	 * rethrown unchecked.
	 */
	private CarparkMainLayerPanel initLayerPanel(Class<? extends CarparkMainLayerPanel> layerClass,int addIndex,String name){
		CarparkMainLayerPanel panel=null;
		try{
			panel=layerClass.newInstance();
		}catch(Exception ex){
			throw new RuntimeException(ex.getMessage(),ex);
		}
		Component component=panel.getLayerComponent();
		component.setBackground(rootPanel.getBackground());
		Dimension size=new Dimension(centerLeftPanelXYConstraints.getWidth(), centerLeftPanelXYConstraints.getHeight());
		panel.init(size, this);
		component.setBounds(0, 0, this.centerLeftPanelXYConstraints.getWidth(), this.centerLeftPanelXYConstraints.getHeight());
		centerLeftPanel.add(component,addIndex);
		layerPanelMap.put(name, panel);
		return panel;
	}
}
