/*
 * Runs one carpark lane: it holds the lane's CarparkChannel configuration, a concurrent queue of
 * PassSession objects, and helpers that drive the lane's equipment, such as barriers, channel
 * displays, cameras and the read board's ground sensors. Sessions are created by openSession or
 * openSessionBefore and started through startSession, which calls doStartSession to resolve
 * passport, passport type, owner, car type and open presence records before handing the session to
 * the pass filter chain. Expired sessions are pruned lazily by checkSession, which getSessions,
 * getFirstSession and getLastSession call first, while checkSessionAndConfirmTimout also settles
 * confirmation dialogs that ran too long. Static helpers build temporary passports and PassVo
 * objects for plates without a usable registration. Most settings come from the service context's
 * DB config cache, keyed by the lane's channel number.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.driver.DnctChannelBoardActtion;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.pass.filter.PassSuccessFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.impl.remote.CommonRemoteServiceImpl;
import com.brasavo.carpark.vo.PassVo;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ibatis.session.SqlSession;

/**
 * 收费通道（车道)
 * 管理通道中的通行会话，以及通道所关联的设备，如：道闸，显示屏，车牌识别摄像头，刷卡设备等。
 */
public class PassChannel {

	/**与真实操作的通道相关联的通道对象，从数据库的配置而来*/
	private CarparkChannel channel;
	
	/**
	 * Live sessions of this lane, oldest first unless openSessionBefore has inserted one ahead of
	 * an existing session. ConcurrentLinkedQueue lets one thread iterate while another offers or
	 * removes without ConcurrentModificationException; only openSessionBefore synchronizes on it,
	 * to keep its remove-and-reappend reordering in one block.
	 */
	private final ConcurrentLinkedQueue<PassSession> sessinQueue;
	/**
	 * Read-only view created once over sessinQueue and returned by getSessions; being a view, it
	 * shows later additions and removals instead of a snapshot taken at call time.
	 */
	private final Collection<PassSession> unModifySessionList;
	/**
	 * Timestamp kept only for callers through its getter and setter; nothing else in this class
	 * reads or writes it.
	 */
	private volatile long notHandleRegPlateTimeMills;
	/**
	 * Listeners registered by callers and handed out by getPlateRecognizedEventListeners. The
	 * copy-on-write set lets iteration run while listeners are added or removed, and adding the
	 * same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<PlateRecognizedEventListener> plateRecognizedEventListeners;
	
	/**
	 * Last detected pass event stored through setDetectedObuEvent; volatile so a value written by
	 * one thread is seen by others without locking. This class reads it only through the getter.
	 */
	private volatile DetectedPassEvent detectedObuEvent;
	
	/**上次上传车牌缓存的时间*/
	private volatile long lasetSaveUploadRegPlateMills;
	/**上次上传车牌的车牌号*/
	private volatile String lasetSaveUploadRegPlate;
	
	
	/**
	 * The view must wrap the same queue instance assigned just before it, so these two assignments
	 * keep their order; the channel can be replaced later through setCarparkChannel.
	 */
	public PassChannel(CarparkChannel channel){
		this.channel=channel;
		this.plateRecognizedEventListeners=new CopyOnWriteArraySet<PlateRecognizedEventListener>();
		this.sessinQueue=new ConcurrentLinkedQueue<PassSession>();
		this.unModifySessionList=Collections.unmodifiableCollection(sessinQueue);
	}
	
	/**
	 * The two lasetSave fields are only stored and returned here; volatile writes make the latest
	 * plate and time visible to other threads.
	 */
	public long getLasetSaveUploadRegPlateMills() {
		return lasetSaveUploadRegPlateMills;
	}

	public void setLasetSaveUploadRegPlateMills(long lasetSaveUploadRegPlateMills) {
		this.lasetSaveUploadRegPlateMills = lasetSaveUploadRegPlateMills;
	}

	public String getLasetSaveUploadRegPlate() {
		return lasetSaveUploadRegPlate;
	}

	public void setLasetSaveUploadRegPlate(String lasetSaveUploadRegPlate) {
		this.lasetSaveUploadRegPlate = lasetSaveUploadRegPlate;
	}

	/**
	 * Linear search by id; unlike getSessions it does not prune first, so a session past its
	 * timeout is still found here until checkSession removes it. Returns null when no session has
	 * the id.
	 */
	public PassSession getPassSession(long sessionId){
		for(PassSession p : sessinQueue){
			if(p.getSessionId()==sessionId){
				return p;
			}
		}
		return null;
	}


	public Collection<PassSession> getSessions(){
		// Pruning first means callers do not see non-dialog sessions whose timeout has passed; the
		// returned view is still live, so later removals show through it.
		this.checkSession();
		return unModifySessionList;
	}
	
	public PassSession getFirstSession(){
		this.checkSession();
		// peek returns null on an empty queue rather than throwing, so callers get null when the
		// lane has no session.
		return this.sessinQueue.peek();
	}


	
	public PassSession getConfirmDialogSession(){
		// Returns the oldest session in OPEN_DIALOG state in queue order, with no pruning;
		// checkSession would not remove dialog sessions anyway.
		for(PassSession s : this.sessinQueue){
			if(s.getSessionState()==SessionState.OPEN_DIALOG){
				return s;
			}
		}
		return null;
	}

	
	public PassSession getLastConfirmDialogSession(){
		// Keeps overwriting the candidate while walking the queue, so the newest OPEN_DIALOG
		// session wins; null when none is open.
		PassSession lastDialogSession=null;
		for(PassSession s : this.sessinQueue){
			if(s.getSessionState()==SessionState.OPEN_DIALOG){
				lastDialogSession=s;
			}
		}
		return lastDialogSession;
	}

	public DetectedPassEvent getDetectedObuEvent() {
		return detectedObuEvent;
	}

	public void setDetectedObuEvent(DetectedPassEvent detectedObuEvent) {
		this.detectedObuEvent = detectedObuEvent;
	}

	/**
	 * 获取队列中最后一个会话
	 */
	public PassSession getLastSession(){
		// ConcurrentLinkedQueue offers no tail accessor, so after pruning the whole queue is
		// walked and the last element seen is returned, or null if the queue is empty.
		this.checkSession();
		PassSession s=null;
		for(PassSession s1 : this.sessinQueue){
			s=s1;
		}
		return s;
	}
	
	
	/**
	 * 获取当前可操作的会话：在确认对话框或等待支付状态的会话中（手动输入车牌的会话除外），
	 * 返回PLAY_HANDLE_SESSION_MILLS最大的一个，没有则返回null。
	 */
	public PassSession getCurrentHandleSession(){
		// Ties go to the later session in the queue because of the x>=x1 test. Example: A
		// (OPEN_DIALOG, PLAY_HANDLE_SESSION_MILLS 500) then B (WAIT_PAY, attribute absent, read as
		// 0): A stays chosen since 0<500; if B also had 500, B would replace A.
		PassSession handleSession=null;
		for(PassSession session : this.sessinQueue){
			// Sessions whose read event is a manual trigger carrying the passport number
			// ManualPlateNumber are skipped even in a handled state; sessions with no read event
			// at all are eligible.
			if((session.getSessionState()==SessionState.OPEN_DIALOG || session.getSessionState()==SessionState.WAIT_PAY) && (session.getReadPassportNumberEvent()==null || !(session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) )){
				Long x=(Long)session.getAttribute("PLAY_HANDLE_SESSION_MILLS");
				if(x==null){
					x=0L;
				}
				if(handleSession==null){
					handleSession=session;
				}else{
					Long x1=(Long)handleSession.getAttribute("PLAY_HANDLE_SESSION_MILLS");
					if(x1==null){
						x1=0L;
					}
					if(x>=x1){
						handleSession=session;
					}
				}
			}
		}
		return handleSession;
	}


	/**
	 * A null argument is ignored, so the lane keeps its previous configuration instead of losing
	 * it.
	 */
	public void setCarparkChannel(CarparkChannel channel){
		if(channel!=null){
			this.channel=channel;
		}
	}
	
	public String getChannelNo(){
		// Assumes channel is non-null; most strategy and equipment lookups in this class are keyed
		// by this value.
		return channel.getChannel_no();
	}

	public CarparkChannel getChannel() {
		return channel;
	}
	
	public boolean isOtherHostChannel(){
		// Returns true whenever the managing host cannot be resolved, either because the channel
		// has no managed host number or because that number is missing from the cached hosts map,
		// so an unconfigured lane is treated as foreign rather than local.
		String manageHostNo=getManagerHostNo();
		if(manageHostNo==null || !manageHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo()) ){
			return true;
		}
		return false;
	}
	
	public boolean isLocalHostChannel(){
		// Exact negation of isOtherHostChannel, so a lane is local only when its resolved managing
		// host number equals the local host number.
		return !isOtherHostChannel();
	}
	
	public CarparkHost getManagerHost(){
		// Looks up managed_host_no in the cached hosts map; a null map or a null host number
		// yields null instead of an exception.
		Map<String,CarparkHost> map=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		String hostNo=this.getChannel().getManaged_host_no();
		if(map!=null && hostNo!=null){
			return map.get(hostNo);
		}
		return null;
	}	
	
	public String getManagerHostNo(){
		// Returns the number stored on the cached host record, so a host number absent from the
		// map gives null even when the channel names one.
		CarparkHost host=this.getManagerHost();
		if(host!=null){
			return host.getHost_no();
		}
		return null;
	}

	public long getNotHandleRegPlateTimeMills() {
		return notHandleRegPlateTimeMills;
	}

	public void setNotHandleRegPlateTimeMills(long notHandleRegPlateTimeMills) {
		this.notHandleRegPlateTimeMills = notHandleRegPlateTimeMills;
	}
	
	public Collection<PlateRecognizedEventListener> getPlateRecognizedEventListeners()
	{
		// Returns the live set itself, so listeners a caller adds through it are seen by this
		// lane.
		return plateRecognizedEventListeners;
	}

	public void removePlateRecognizedEventListener(PlateRecognizedEventListener l)
	{
		// Null listeners are ignored by both remove and add.
		if (l != null)
			this.plateRecognizedEventListeners.remove(l);
	}

	public void addPlateRecognizedEventListener(PlateRecognizedEventListener l)
	{
		if (l != null)
			this.plateRecognizedEventListeners.add(l);
	}
	
	
	public PassSession openSession(){
		// Passing null appends the new session to the end of the queue.
		return openSessionBefore(null);
	}
	private PassSession createSession(){
		// Before a new session is built, every existing session loses the listener stored under
		// this attribute key: the attribute is removed and, if it held a listener, that listener
		// is unregistered from the session.
		String[] keys=new String[]{
				"DisplayVoiceServiceImpl.clearDisplayMessageSessionStateChangeListener"	
				};
		// getSessions prunes expired sessions first, so only sessions still queued are cleaned.
		Collection<PassSession> cls=getSessions();
		for(PassSession p : cls){
			for(String key : keys){
				PassSession.SessionStateChangeListener listener=(PassSession.SessionStateChangeListener)p.removeAttribute(key);
				if(listener!=null){
					p.removeSessionStateChangeListener(listener);
				}
			}
		}
		// The new session is not queued here; openSessionBefore decides its position.
		PassSession session=new PassSession(this);
		
		return session;
	}
	public PassSession openSessionBefore(PassSession s){
		// createSession runs outside the lock; it may prune sessions and detach listeners before
		// the insert below.
		PassSession session=createSession();
		// The lock keeps two reorders from interleaving; readers that do not lock may briefly see
		// the queue without the moved tail.
		synchronized(sessinQueue){
			// Example: queue [A,B,C], s=B. The loop moves B and everything after it into slist and
			// removes them, leaving [A]; the new session N is offered, then B and C are
			// re-offered, giving [A,N,B,C]. If s is not in the queue, slist stays empty and N is
			// simply appended.
			if(s!=null){
				LinkedList<PassSession> slist=new LinkedList<PassSession>();
				Iterator<PassSession> its=sessinQueue.iterator();
				while(its.hasNext()){
					PassSession s1=its.next();
					if(s1==s){
						slist.offer(s1);
						its.remove();
					}else if(!slist.isEmpty()){
						slist.offer(s1);
						its.remove();
					}
				}
				sessinQueue.offer(session);
				if(!slist.isEmpty()){
					while((s=slist.poll())!=null){
						sessinQueue.offer(s);
					}
				}
			}else{
				sessinQueue.offer(session);
			}
		}
		return session;
	}

	
	public boolean getTimeoutAutoPassOk(){
		// An exit-only lane is one whose ChannelArea exists and has no enter areas; a lane missing
		// from the map is not treated as exit-only.
		Map<String,ChannelArea>  chananleAreamap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		boolean isExit=false;
		if(chananleAreamap!=null){
			ChannelArea ca=chananleAreamap.get(this.getChannelNo());
			if(ca!=null){
				if(ca.getEnterAreas()==null || ca.getEnterAreas().isEmpty()){
					isExit=true;
				}
			}
		}
		// For exit-only lanes a carpark-wide CARPARK_DIALOG_EXIT_CANCEL_STRATEGY equal to NO_STR
		// is enough to auto-pass timed-out dialogs; otherwise the answer comes from the channel
		// strategy, true only when it equals YES_STR.
		if(isExit && Constants.NO_STR.equals(ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY"))){
			return true;
		}
		
		return Constants.YES_STR.equals(ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(this.getChannelNo(), "CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE"));
	}
	public void checkSessionAndConfirmTimout() {
		// Dialog timeout in minutes: 10 unless the channel strategy parses to a value from 1 to
		// 15. Example: "5" gives 5*60*1000=300000 ms; "0", "20" or text that fails to parse leaves
		// 10, giving 600000 ms.
		int minus=10;
		try{
			String va=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(this.getChannelNo(), "CHANEL_CONFIRM_DIALOGTIMEOUT");
			if(va!=null && va.length()>0){
				int ax=Integer.parseInt(va);
				if(ax>0 && ax<=15){
					minus=ax;
				}
			}
		}catch(Exception e){
			
		}
		// int arithmetic is enough because the largest allowed value, 15 minutes, is 900000 ms.
		long confiremMills=minus*60*1000;
		
		List<PassSession> noDialogInValidSessions=null;
		List<PassSession> dialogInValidSessions=null;
		List<PassSession> manualInvalidSessions=null;
		
		// Age is measured from session creation, not from when the dialog opened, for both dialog
		// and non-dialog sessions.
		long currentTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();
		for(PassSession s : this.sessinQueue){
			long gbaMills=currentTimeMills-s.getCreatedTimeMills();
			// Dialog sessions older than the confirm timeout are split by how they were triggered:
			// an automatic read event goes to dialogInValidSessions, a manual trigger or missing
			// event to manualInvalidSessions. Non-dialog sessions are judged against their own
			// timeout, as in checkSession.
			if(s.getSessionState()==SessionState.OPEN_DIALOG){
				if(gbaMills>=confiremMills){
					if(s.getReadPassportNumberEvent()!=null && !s.getReadPassportNumberEvent().isManualTrigger()){
						if(dialogInValidSessions==null){
							dialogInValidSessions=new LinkedList<PassSession>();
						}
						dialogInValidSessions.add(s);
					}else{
						if(manualInvalidSessions==null){
							manualInvalidSessions=new LinkedList<PassSession>();
						}
						manualInvalidSessions.add(s);
					}
				}
			}else if(gbaMills>=s.getSessionTimeoutMills()){
				if(noDialogInValidSessions==null){
					noDialogInValidSessions=new LinkedList<PassSession>();
				}
				noDialogInValidSessions.add(s);
			}
		}
		// Candidates are handled after the scan, and each state is read again because it can
		// change between collection and handling; a session that entered OPEN_DIALOG meanwhile is
		// left queued.
		if(noDialogInValidSessions!=null && !noDialogInValidSessions.isEmpty()){
			Iterator<PassSession> it=noDialogInValidSessions.iterator();
			while(it.hasNext()){
				PassSession s=it.next();
				if(s.getSessionState()!=SessionState.OPEN_DIALOG){
					this.invalidateSession(s);
				}
				it.remove();
			}
		}
		// Counts dialogs closed for timeout by both the manual and the automatic pass, reported
		// once at the end.
		int count=0;

		if(manualInvalidSessions!=null && !manualInvalidSessions.isEmpty()){
			Iterator<PassSession> it=manualInvalidSessions.iterator();
			while(it.hasNext()){
				PassSession s=it.next();
				// Manual dialogs are cancelled, never auto-passed: marked GUI_CANCEL, set
				// CANCELED, the dialog closed through the callback if one is registered, then
				// removed. A session that already left OPEN_DIALOG is only removed when it has no
				// read event.
				if(s.getSessionState()==SessionState.OPEN_DIALOG){
					s.setAttribute("GUI_CANCEL", Boolean.TRUE);
					s.setSessionState(SessionState.CANCELED);
					ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
					if(callback!=null){
						callback.doClosePassDialog(s);
					}
					this.invalidateSession(s);
					count++;
				}else if(s.getReadPassportNumberEvent()==null){
					
					this.invalidateSession(s);
				}
				it.remove();
			}
		}
		
		if(dialogInValidSessions!=null && !dialogInValidSessions.isEmpty()){
			// Evaluated once for the whole batch, so every timed-out automatic dialog in this pass
			// is either auto-passed or cancelled alike.
			boolean handleOk=this.getTimeoutAutoPassOk();
			PassSession lastSaveSession=null;
			
			try{
				PassFilter saveFilter=ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter();
				for(PassSession s : dialogInValidSessions){
					try{
						
						// Skipped sessions are not counted and stay queued; they left OPEN_DIALOG
						// after the scan.
						if(s.getSessionState()!=SessionState.OPEN_DIALOG){
							continue;
						}
						count++;
						try{
							// Auto-pass path: TIMEOUT_AUTO_PASS is set before the save filter
							// runs, and the session moves to CAR_LEFT in finally, even if saving
							// throws.
							if(handleOk){
								s.setAttribute("TIMEOUT_AUTO_PASS", Boolean.TRUE);
								try{
									if(saveFilter!=null){
										saveFilter.doFilter(s);
									}
								}catch(Exception ex){
									ServiceLog.getLog().warn("Abnormal saved data",ex);
								}finally{
									s.setSessionState(SessionState.CAR_LEFT);
								}
								lastSaveSession=s;
							}else{
								// Cancel path: the cancel record is saved only when the session
								// holds one; GUI_CANCEL and CANCELED are set in finally regardless
								// of save errors.
								try{
									if(s.getOpenDialogCacnelRecord()!=null){
										s.doSaveCancelPassRecrodIfExist(false,false);
									}
								}catch(Exception ex){
									ServiceLog.getLog().warn("Save Cancel Release Data Abnormal",ex);
								}finally{
									s.setAttribute("GUI_CANCEL", Boolean.TRUE);
									s.setSessionState(SessionState.CANCELED);
								}
							}
						}finally{
							// Whichever path ran, the dialog is closed and the session removed;
							// the inner finally removes it even when the callback throws, and the
							// outer catch logs that so the loop goes on with the next session.
							try{
								ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
								if(callback!=null){
									callback.doClosePassDialog(s);
								}
							}finally {
								this.invalidateSession(s);
							}
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}finally{
				// The record UI refresh runs once, for the last auto-passed session, after the
				// loop ends or aborts.
				if(lastSaveSession!=null){
					PassSuccessFilter.throwUpdateRecrodUI(lastSaveSession, lastSaveSession);
				}
			}	
		}
		if(count>0){
			// A single timeout uses the fixed first message; two or more use the second key filled
			// with the count, e.g. 3 passes "3".
			String msg = count == 1? L.get("confirmTimeoutTip1") : L.get("confirmTimeoutTip2",String.valueOf(count));
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 3));
		}
	}

	public void checkSession() {
		// Removes non-dialog sessions whose age reached their own timeout. Example: created at
		// 1000 ms with a 5000 ms timeout, at 6000 ms the age is 5000, which is >= 5000, so it
		// goes. Dialog sessions are left to checkSessionAndConfirmTimout.
		long currentTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();
		List<PassSession> noDialogInValidSessions=null;
		for(PassSession s : this.sessinQueue){
			if(s.getSessionState()!=SessionState.OPEN_DIALOG){
				long gbaMills=currentTimeMills-s.getCreatedTimeMills();
				if(gbaMills>=s.getSessionTimeoutMills()){
					if(noDialogInValidSessions==null){
						noDialogInValidSessions=new LinkedList<PassSession>();
					}
					noDialogInValidSessions.add(s);
				}
			}
		}
		// Removal happens in a second pass with the state re-checked, so a session that turned
		// into a dialog after the scan survives.
		if(noDialogInValidSessions!=null && !noDialogInValidSessions.isEmpty()){
			Iterator<PassSession> it=noDialogInValidSessions.iterator();
			while(it.hasNext()){
				PassSession s=it.next();
				if(s.getSessionState()!=SessionState.OPEN_DIALOG){
					this.invalidateSession(s);
				}
			}
		}
	}
	
	/**
	 * 把指定会话之前的非对话框会话的超时时间缩短为从现在起timeMills毫秒后
	 */
	public void invalidateAllSessionDelayBefore(int timeMills,PassSession session) {
		// Negative delays become 0, which lets the next checkSession remove the affected sessions
		// straight away.
		if(timeMills<0){
			timeMills=0;
		}
		long currentTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();
		// Walks from the oldest session and stops at the given one, so it and later sessions are
		// untouched; a null session means every session in the queue.
		for(PassSession s : this.sessinQueue){
			if(session!=null && s==session){
				break;
			}
			if(s.getSessionState()!=SessionState.OPEN_DIALOG){
				// New timeout is counted from creation so the session expires timeMills from now.
				// Example: age 3000 ms, timeout 60000, timeMills 2000 gives 5000; since 60000>5000
				// it is reset. A session whose timeout is already 5000 or less keeps it, so
				// timeouts are only shortened.
				int sessionTimeoutMills=(int)(currentTimeMills-s.getCreatedTimeMills())+timeMills;
				if(s.getSessionTimeoutMills()>sessionTimeoutMills){
					s.resetSessionTimeoutMills(sessionTimeoutMills);
				}
			}
		}
	}
	public void invalidateSession(PassSession session) {
		// Matches by identity and stops at the first hit; a session not in the queue is left
		// alone.
		Iterator<PassSession> it=this.sessinQueue.iterator();
		while(it.hasNext()){
			PassSession se=it.next();
			if(se==session){
				// A PROCESSING session is moved to CANCELED before removal so its state listeners
				// see the end; sessions in other states keep their state.
				if(session.getSessionState()==SessionState.PROCESSING){
					session.setSessionState(SessionState.CANCELED);
				}
				it.remove();
				break;
			}
		}
	}
	
	public List<OperationFuture<Integer>> openPole(){
		// No success message; failures still raise an information event.
		return openPole(false);
	}
	public void lightGreen(){
		try{
			// Type-10 equipment on this lane whose action is a CarChannelDisplayAction with
			// traffic lights gets lightGreen(10); exceptions are only logged, so a display failure
			// does not break the barrier call that invokes this.
			List<Equipment> clist=this.getEquipmentList(10);
			if(clist!=null && !clist.isEmpty()){
				for(Equipment eq : clist){
					Object action=eq.getEquipmentAction();
					if(action!=null && action instanceof CarChannelDisplayAction){
						CarChannelDisplayAction c=(CarChannelDisplayAction)action;
						if(c.isSupportTrafficLights()){
							c.lightGreen(10);
						}
					}
				}
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn(ex.getMessage());
		}
	}
	public List<OperationFuture<Integer>> downPole(){
		return this.downPole(false);
	}
	public List<OperationFuture<Integer>> downPole(boolean thowOpenSuccesMsg){
		// Every type-9 device bound to the lane is cast to RoadBarrierAction; null is returned
		// when there is none, otherwise one future per device.
		List<Equipment> roadGateList=this.getEquipmentList(9);
		if(roadGateList==null || roadGateList.isEmpty()){
			return null;
		}else{
			List<OperationFuture<Integer>> list=new ArrayList<OperationFuture<Integer>>(roadGateList.size());
			for(final Equipment eq : roadGateList){
				try{
					final RoadBarrierAction action=(RoadBarrierAction)eq.getEquipmentAction();
					final OperationFuture<Integer>  op1=action.doDownPoleAction();
					op1.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){

						public void operationComplete(OperationFuture<Integer> x) {
							// Success needs no exception and a result of exactly 0; a null result,
							// any non-zero code or a wait timeout all raise the close-failed event
							// at level 4.
							if(x.getException()!=null|| x.getResult()==null || x.getResult()!=0){
								doErr();
							}else{
								// The success event is raised only when the caller asked for it.
								if(thowOpenSuccesMsg){
									String msg=PassChannel.this.getChannel().getChannel_name()+": "+L.get("closeGateSuccess",eq.getName());
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 1));
								}
								
							}
						}

						public void waitCompleteTimeout() {
							this.doErr();
						}
						private void doErr(){
							String msg=PassChannel.this.getChannel().getChannel_name()+": "+L.get("closeGateFailed",eq.getName());
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
						}
						
					});
					list.add(op1);
				}catch(Exception ex){
					// When the cast or the call throws, a future already carrying the exception is
					// added instead, so the list keeps one entry per device and callers see the
					// failure through it.
					final OperationFutureHandler<Integer>  x=ServiceUtil.getServiceContext().createOperationFuture();
					x.setException(ex);
					list.add(x);
					ServiceLog.getLog().warn("",ex);
				}
			}
			return list;
		}
	}
	public List<OperationFuture<Integer>> openPole(boolean thowOpenSuccesMsg){
		try{
			// Same contract as downPole, raising instead of lowering; null when no barrier is
			// bound.
			List<Equipment> roadGateList=this.getEquipmentList(9);
			if(roadGateList==null || roadGateList.isEmpty()){
				return null;
			}else{
				List<OperationFuture<Integer>> list=new ArrayList<OperationFuture<Integer>>(roadGateList.size());
				for(final Equipment eq : roadGateList){
					try{
						RoadBarrierAction action=(RoadBarrierAction)eq.getEquipmentAction();
						final OperationFuture<Integer>  op1=action.doRaisePoleAction();
						op1.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){

							public void operationComplete(OperationFuture<Integer> x) {
								// Result code 0 is the only success; anything else, or a timeout,
								// raises openGateFailed for that device.
								if(x.getException()!=null|| x.getResult()==null || x.getResult()!=0){
									doErr();
								}else{
									if(thowOpenSuccesMsg){
										String msg=PassChannel.this.getChannel().getChannel_name()+": "+L.get("openGateSuccess",eq.getName());
										ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 1));
									}
									
								}
							}

							public void waitCompleteTimeout() {
								this.doErr();
							}
							private void doErr(){
								String msg=PassChannel.this.getChannel().getChannel_name()+": "+L.get("openGateFailed",eq.getName());
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
							}
							
						});
						list.add(op1);
					}catch(Exception ex){
						final OperationFutureHandler<Integer>  x=ServiceUtil.getServiceContext().createOperationFuture();
						x.setException(ex);
						list.add(x);
						ServiceLog.getLog().warn("",ex);
					}
				}
				return list;
			}
		}finally{
			// Turns the lane lights green even when no barrier exists or the loop throws; it runs
			// once the commands are issued, not when they complete.
			this.lightGreen();
		}
	}

	public void invalidateSessionBefore(PassSession session) {
		// Removes every non-dialog session created strictly before the given one. Pending,
		// processing and wait-pay sessions are set CANCELED first; others are removed with their
		// state kept. A session created in the same millisecond stays, because the comparison is
		// strict. session must be non-null.
		Iterator<PassSession> it=this.sessinQueue.iterator();
		while(it.hasNext()){
			PassSession s=it.next();
			if(s.getCreatedTimeMills()<session.getCreatedTimeMills() && s!=session && s.getSessionState()!=SessionState.OPEN_DIALOG){
				if(s.getSessionState()==SessionState.PENDING || s.getSessionState()==SessionState.PROCESSING || s.getSessionState()==SessionState.WAIT_PAY){
					s.setSessionState(SessionState.CANCELED);
				}
				it.remove();
			}
		}
	}

	void startSession(PassSession session) {
		// Only a PROCESSING session may be started; any other state throws before anything is
		// registered.
		if(session.getSessionState()!=SessionState.PROCESSING){
			throw new IllegalStateException("session state error\uff01");
		}
		try{
			// For a user scan with a remote handler, a listener turns later state changes into a
			// reply on that handler, checking isDone before most replies.
			if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getRemoteExeHandler()!=null){
				session.addSessionStateChangeListener(new PassSession.SessionStateChangeListener() {
					
					@Override
					public void sessionStateChanged(PassSession session, SessionState oldState,
							SessionState newState) {
						if(newState==SessionState.CANCELED){
							if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
								// Each forbid code gets its own message; doStartSession adds 1 for
								// an unregistered card and 6 for a blacklisted car. If the handler
								// is still open afterwards, a generic cancellation message is
								// sent.
								if(session.getForbidPassExceptions()!=null){
									for(Integer a : session.getForbidPassExceptions()){
										if(a==1){
											session.getReadPassportNumberEvent().triggerPassError("No permission, no access");
										}else if(a==2){
											session.getReadPassportNumberEvent().triggerPassError("repeat entry");
										}else if(a==3){
											session.getReadPassportNumberEvent().triggerPassError("Entry record not found");
										}else if(a==4){
											session.getReadPassportNumberEvent().triggerPassError("Monthly card has expired");
										}else if(a==5){
											session.getReadPassportNumberEvent().triggerPassError("The parking space is full and no entry is allowed");
										}else if(a==6){
											session.getReadPassportNumberEvent().triggerPassError("Blacklisted cars, no traffic");
										}
									}
								}
								if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
									session.getReadPassportNumberEvent().triggerPassError("Operation cancelled");
								}
							}
						}else if(newState==SessionState.OPEN_DIALOG){
							// On an exit lane the dialog state is answered as success at once, the
							// result also stored through setQueryPassSessionResult; on other lanes
							// the user gets a wait message.
							ChannelArea channelArea=(ChannelArea)session.getAttribute("channelArea");
							if(channelArea!=null && channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
								Map<String,Object> result=new LinkedHashMap<String,Object>();
								result.put("responseCode","0");
								result.put("responseMsg","success");
								CommonRemoteServiceImpl.setQueryPassSessionResult(session, result);
								if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
									session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
								}
							}else{
								if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
									session.getReadPassportNumberEvent().triggerPassError("The duty officer is confirming your information. Please wait patiently");
								}
							}
						}else if(newState==SessionState.WAIT_PAY){
							// Waiting for payment is answered with success, and the result is
							// stored for later queries.
							Map<String,Object> result=new LinkedHashMap<String,Object>();
							result.put("responseCode","0");
							result.put("responseMsg","success");
							CommonRemoteServiceImpl.setQueryPassSessionResult(session, result);
							if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
								session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
							}
						}else if((newState==SessionState.WAIT_CAR_LEAVE || newState==SessionState.CAR_LEAVING)){
							// When the car may move, enter lanes reply with enterMills1 set from
							// passTime in epoch ms and areaOut1=1 when the first enter area is
							// level 1; other lanes reply with exitMills1. A missing passTime omits
							// the time field.
							if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
								ChannelArea channelArea=(ChannelArea)session.getAttribute("channelArea");
								if(channelArea!=null && channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
									Map<String,Object> result=new HashMap<String,Object>();
									result.put("responseCode","0");
									result.put("responseMsg","Welcome. Please enter");
									Date passTime=(Date)session.getAttribute("passTime");
									if(passTime!=null){
										result.put("enterMills1", String.valueOf(passTime.getTime()));
									}
									if(channelArea.getEnterAreas().get(0).getArea_level()==1){
										result.put("areaOut1","1");
									}
									session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
								}else{
									Map<String,Object> result=new HashMap<String,Object>();
									result.put("responseCode","0");
									result.put("responseMsg","Good voyage, please leave");

									Date passTime=(Date)session.getAttribute("passTime");
									if(passTime!=null){
										result.put("exitMills1", String.valueOf(passTime.getTime()));
									}
									session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
								}
							}
						}
					}
				});
			}
			// Runs the lookup and filter chain; any Throwable, Errors included, is caught below so
			// a failure ends with the session CANCELED.
			doStartSession(session);
		}catch(Throwable ex){
			try{
				// The message names the medium type and number when a read event exists, else only
				// the lane and error text.
				String msg=null;
				if(session.getReadPassportNumberEvent()!=null){
					msg=Constants.getMediumTypeDes(session.getReadPassportNumberEvent().getPassportMediumType())+": "+session.getReadPassportNumberEvent().getPassportNumber();
				}else{
					msg="";
				}
				msg=channel.getChannel_name()+": "+L.get("processError1")+" "+msg;
				LogUtil.getLog().error(msg,ex);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,msg, 4));
				DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					// Local voice plays only when getLanConnectManageHostState returns null; a
					// playback failure is logged and does not stop the cancel.
					if(this.getLanConnectManageHostState()==null){
						displayVoiceService.playPassError(session);
					}
				}catch(Exception ex1){
					ServiceLog.getLog().warn("play exception",ex1);	
				}
				
				session.setSessionState(SessionState.CANCELED);
			}finally{
				session.setSessionState(SessionState.CANCELED);
			}
		}
	}

	/**
	 * 按车场配置的车型脚本判定车牌类型或车型。
	 * 脚本输出"plateType:名称"时返回同名的卡类型，输出"carType:名称"时返回同名的车型，
	 * 如：carType:货车，plateType:白车牌。
	 * 其它输出、无脚本或出错时返回null。
	 */
	public static Object getScriptDefineType(String plate,PlateRecognizedEvent event){
		// Empty plates and an empty carpark script both return null before any evaluation.
		if(plate==null || plate.length()==0){
			return null;
		}
		
		String cartype_script=ServiceUtil.getServiceContext().getCarpark().getCartype_script();
		if(cartype_script==null||cartype_script.length()==0){
			return null;
		}
		try{
			Map<Object,Object> eMap=new HashMap<Object,Object>();
			
			eMap.put("plateNumber", plate);
			
			String cameraType="";
			String plateColor="";
			String plateTypeDes="";
			String carTypeDes="";
			if(event!=null){
				if(event.getSource() instanceof Equipment){
					Equipment eq=(Equipment)event.getSource();
					if(eq.getDriver()!=null && eq.getDriver()!=null){
						// cameraType becomes HX only for equipment using this driver name; any
						// other source leaves it empty.
						if("brasavo_ice_ip_camera_driver".equals(eq.getDriver().getName())){
							cameraType="HX";
						}
					}
				}
				if(event.getPlateColor()!=null && event.getPlateColor().length()>0){
					plateColor=event.getPlateColor();
				}
				if(event.getPlateTypeDes()!=null && event.getPlateTypeDes().length()>0){
					plateTypeDes=event.getPlateTypeDes();
				}
				if(event.getCarTypeDes()!=null && event.getCarTypeDes().length()>0){
					carTypeDes=event.getCarTypeDes();
				}
			}
			eMap.put("cameraType", cameraType);
			eMap.put("plateColor",plateColor);
			eMap.put("plateTypeDes",plateTypeDes);
			eMap.put("carTypeDes",carTypeDes);

			final String plateTypePX="plateType:";
			final String carTypePX="carType:";
			
			// The script is rendered as a one-line template and its string output is parsed below.
			String exeResult=ServiceUtil.getServiceContext().getDynStringTemplate().createOneLineString(cartype_script, eMap).toString();
			//如果没有表达式或表达式没有返回，不做车牌营销判断。
			if(exeResult==null || exeResult.length()==0){
				return null;
			}
			
			// Prefix match is case-sensitive and the remainder is trimmed, so "plateType: X "
			// looks for a type named "X". The first type with that exact name in map iteration
			// order is returned; no match gives null.
			if(exeResult.startsWith(plateTypePX)){
				exeResult=exeResult.substring(plateTypePX.length()).trim();
				Map<String, CarparkPassportType> typeMap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
				for(CarparkPassportType c : typeMap.values()){
					if(exeResult.equals(c.getPassport_type_name())){
						return c;
					}
				}
				return null;
			}else if(exeResult.startsWith(carTypePX)){
				exeResult=exeResult.substring(carTypePX.length()).trim();
				Map<String, CarparkCarType> carTypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
				for(CarparkCarType c : carTypeMap.values()){
					if(exeResult.equals(c.getCar_type_name())){
						return c;
					}
				}
				return null;
			}else{
				return null;
			}
		}catch(Exception ex){
			// Any failure in rendering or lookup is logged with its message only and treated as no
			// decision.
			ServiceLog.getLog().warn("Type script judgment error: "+ex.getMessage());
			return null;
		}
	}
	
	
	
	public static CarparkPassport createTempDynCarparkPassport(String plate,boolean needqueryDefaultCarType,SqlSession session){
		// Builds an unsaved passport (id 0, passport_no "0") of medium type 6 whose passport
		// number and registered plate are both the plate, with all balances zero.
		CarparkPassport passport=new CarparkPassport();
	
		passport.setId(0L);
		passport.setPassport_no("0");
		passport.setCar_owner_no(null);
		passport.setPassport_number(plate);
		passport.setMedium_type(6);
		passport.setRegister_plate(plate);
		passport.setSurface_number(null);
		passport.setParking_space_no(null);
		passport.setIc_key(null);
		passport.setIc_sector(null);
		passport.setIc_as_id(0);
		passport.setPassport_state(0);
		passport.setDeadline(null);
		passport.setRemain_hours(0);
		passport.setNumber_times(0);
		passport.setBalance(new BigDecimal(0));
		passport.setCash_pledge(new BigDecimal(0));
		passport.setRemark(null);
		passport.setStart_date(null);
		passport.setStop_date(null);
		passport.setValid_date(null);
		passport.setForbid_online_pay(0);
		passport.setReg_source(0);
		passport.setVehicle_number(null);
		passport.setCreated_time(ServiceUtil.getNow());
		passport.setLast_updated_time(passport.getCreated_time());
		passport.setReg_time(passport.getCreated_time());
		passport.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		
		// Default types are the first passport type and the first car type whose type number is 0,
		// in map iteration order; if none exists the field is left unset.
		Map<String, CarparkPassportType> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		for(Entry<String, CarparkPassportType> e : vmap.entrySet()){
			if(e.getValue().getPassport_type_number()==0){
				passport.setPassport_type_no(e.getKey());
				break;
			}
		}
		Map<String, CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		for(Entry<String, CarparkCarType> e : cartypeMap.entrySet()){
			if(e.getValue().getCar_type_number()==0){
				passport.setCar_type_no(e.getKey());
				break;
			}
		}
		
		//1. 按脚本分类定义
		Object oTtype=getScriptDefineType(plate,null);
		// A script decision overrides only the matching one of the two defaults; the script sees
		// no recognition event here, so its event-based variables are empty.
		if(oTtype!=null){
				if(oTtype instanceof CarparkPassportType){
					passport.setPassport_type_no(((CarparkPassportType)oTtype).getPassport_type_no());
				}else if(oTtype instanceof CarparkCarType){
					passport.setCar_type_no(((CarparkCarType)oTtype).getCar_type_no());
				}
		}
		
		//查找系统主策略
		String vrese=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
		// MEND_CAR_TYPE_MERMERY_DAYS is clamped to 0..365: "400" becomes 365, "-3" or unparsable
		// text becomes 0, and 0 skips the history lookup.
		if(vrese==null || vrese.length()==0){
			vrese="0";
		}
		int arc=0;
		try{
			arc=Integer.parseInt(vrese);
			if(arc<0){
				arc=0;
			}else if(arc>365){
				arc=365;
			}
		}catch(Exception ex){
			arc=0;
		}
		//如果是时效时间范围内，查找未过期的车辆类型记录
		if(needqueryDefaultCarType && arc>0 && passport.getRegister_plate()!=null && passport.getRegister_plate().length()>0){
			// Only when the caller asks for it: fetch at most one CarparkPlateCarType row for this
			// plate updated after the cutoff, newest id first, without a count query.
			CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Pagination p=new Pagination();
			p.setNeedQueryCount(false);
			p.setRecordsCount(1L);
			p.setPageSize(1);
			p.setGotoPage(1);
			// Cutoff is now minus arc days with milliseconds zeroed; with arc 30, only rows
			// updated after that moment 30 days back qualify (strict greater-than).
			Calendar cl1=Calendar.getInstance();
			cl1.set(Calendar.MILLISECOND,0);
			cl1.add(Calendar.DAY_OF_YEAR, 0-arc);
			SearchParam sp=new SearchParam()
				.setQueryFields("car_type_no","id")
				.addEQ("plate_number", passport.getRegister_plate())
				.addGT("last_updated_time", cl1.getTime())
				.setOrerbySql("id DESC");
			CarparkPlateCarType type=null;
			// The query runs on the caller's SqlSession when one is given, otherwise through the
			// DAO service's own call.
			if(session==null){
				type=commonDaoService.selectOne(sp, CarparkPlateCarType.class,p);
			}else{
				type=commonDaoService.selectOne(session,sp, CarparkPlateCarType.class,p);
			}
			// The remembered car type is applied only if it still exists in the cached car types,
			// so a deleted type falls back to the default or script choice.
			if(type!=null&& type.getCar_type_no()!=null && type.getCar_type_no().length()>0){
				CarparkCarType t=cartypeMap.get(type.getCar_type_no());
				if(t!=null){
					passport.setCar_type_no(type.getCar_type_no());
				}
			}
		}
		
		return passport;
	}
	
	
	private  CarparkPassport createTempDynCarparkPassport(PassSession session,String tempPassportTypeNo){
		// Session-based variant: number and medium come from the read event, and the result also
		// carries recognition colour and logo, the carpark id and an optional preset passport
		// type.
		CarparkPassport passport=new CarparkPassport();
	
		passport.setId(0L);
		passport.setPassport_no("0");
		passport.setCar_owner_no(null);
		passport.setPassport_number(session.getReadPassportNumberEvent().getPassportNumber());
		passport.setMedium_type(session.getReadPassportNumberEvent().getPassportMediumType());
		// Registered plate source, first match wins: medium type 6 uses the passport number;
		// otherwise the recognized plate; otherwise the read event's own plate number; otherwise
		// it stays unset and the history lookup is skipped.
		if(session.getReadPassportNumberEvent().getPassportMediumType()==6){
			passport.setRegister_plate(session.getReadPassportNumberEvent().getPassportNumber());
		}else if(session.getPlateRecognizedEvent()!=null){
			passport.setRegister_plate(session.getPlateRecognizedEvent().getPlateNumber());
		}else if(session.getReadPassportNumberEvent().getPlateNumber()!=null && session.getReadPassportNumberEvent().getPlateNumber().length()>0){
			passport.setRegister_plate(session.getReadPassportNumberEvent().getPlateNumber());
		}
		passport.setSurface_number(null);
		passport.setParking_space_no(null);
		passport.setIc_key(null);
		passport.setIc_sector(null);
		passport.setIc_as_id(0);
		passport.setPassport_state(0);
		passport.setDeadline(null);
		passport.setRemain_hours(0);
		passport.setNumber_times(0);
		passport.setBalance(new BigDecimal(0));
		passport.setCash_pledge(new BigDecimal(0));
		passport.setRemark(null);
		passport.setStart_date(null);
		passport.setStop_date(null);
		passport.setValid_date(null);
		passport.setForbid_online_pay(0);
		if(session.getPlateRecognizedEvent()!=null){
			if(session.getPlateRecognizedEvent().getVehicleColor()!=null){
				passport.setCar_color(session.getPlateRecognizedEvent().getVehicleColor());
			}
			if(session.getPlateRecognizedEvent().getCarLogo()!=null){
				passport.setCar_logo(session.getPlateRecognizedEvent().getCarLogo());
			}		
		}
		passport.setReg_source(0);
		passport.setVehicle_number(null);
		passport.setCreated_time(ServiceUtil.getNow());
		passport.setLast_updated_time(passport.getCreated_time());
		passport.setReg_time(passport.getCreated_time());
		passport.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		passport.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		
		Map<String, CarparkPassportType> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		// A non-empty tempPassportTypeNo, taken from a card event, replaces the default passport
		// type lookup; it is not checked against the cache here.
		if(tempPassportTypeNo!=null && tempPassportTypeNo.length()>0){
			passport.setPassport_type_no(tempPassportTypeNo);
		}else{
			for(Entry<String, CarparkPassportType> e : vmap.entrySet()){
				if(e.getValue().getPassport_type_number()==0){
					passport.setPassport_type_no(e.getKey());
					break;
				}
			}
		}
		Map<String, CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		for(Entry<String, CarparkCarType> e : cartypeMap.entrySet()){
			if(e.getValue().getCar_type_number()==0){
				passport.setCar_type_no(e.getKey());
				break;
			}
		}
		//1. 按脚本分类定义
		Object oTtype=getScriptDefineType(passport.getPassport_number(),null);
		// The script is run on the passport number, which for non-plate media is the card number
		// rather than the plate.
		if(oTtype!=null){
			//找到了；
			if(oTtype instanceof CarparkPassportType){
				passport.setPassport_type_no(((CarparkPassportType)oTtype).getPassport_type_no());
			}else if(oTtype instanceof CarparkCarType){
				passport.setCar_type_no(((CarparkCarType)oTtype).getCar_type_no());
			}
		}
		
		//查找系统主策略
		String vrese=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
		if(vrese==null || vrese.length()==0){
			vrese="0";
		}
		int arc=0;
		try{
			arc=Integer.parseInt(vrese);
			if(arc<0){
				arc=0;
			}else if(arc>365){
				arc=365;
			}
		}catch(Exception ex){
			arc=0;
		}
		boolean findSeted=false;
		//如果是时效时间范围内，查找未过期的车辆类型记录
		if(arc>0 && passport.getRegister_plate()!=null && passport.getRegister_plate().length()>0){
			// Same history lookup as the static version, but attempted whenever days > 0 and a
			// plate is known, recording success in findSeted.
			CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Pagination p=new Pagination();
			p.setNeedQueryCount(false);
			p.setRecordsCount(1L);
			p.setPageSize(1);
			p.setGotoPage(1);
			Calendar cl1=Calendar.getInstance();
			cl1.set(Calendar.MILLISECOND,0);
			cl1.add(Calendar.DAY_OF_YEAR, 0-arc);
			CarparkPlateCarType type=commonDaoService.selectOne(
					new SearchParam()
						.setQueryFields("car_type_no","id")
						.addEQ("plate_number", passport.getRegister_plate())
						.addGT("last_updated_time", cl1.getTime())
						.setOrerbySql("id DESC"),
						CarparkPlateCarType.class,p);
			if(type!=null&& type.getCar_type_no()!=null && type.getCar_type_no().length()>0){
				CarparkCarType t=cartypeMap.get(type.getCar_type_no());
				if(t!=null){
					passport.setCar_type_no(type.getCar_type_no());
					findSeted=true;
				}
			}
		}
		
		if(!findSeted){
			if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())){
				//人工输入不被当做识车，不做车型缓存判断
			}else if(session.getPlateRecognizedEvent()!=null && session.getPlateRecognizedEvent().getPlateColor()!=null){
				session.getPlateRecognizedEvent().getPlateColor().length();
			}
		}

		// The chosen car type is stored under DEFAULT_SYSTEM_TEMP_CARTYPE_NO; doStartSession
		// clears that attribute before each run, so a stale value from a previous run does not
		// survive.
		if(passport.getCar_type_no()!=null){
			session.setAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO", passport.getCar_type_no());
		}
		return passport;
	}
	
	public static CarparkCarType getTimepDynCarType(){
		// First car type with type number 0 in map iteration order, or null; used as the fallback
		// car type throughout.
		Map<String, CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		for(Entry<String, CarparkCarType> e : cartypeMap.entrySet()){
			if(e.getValue().getCar_type_number()==0){
				return e.getValue();
			}
		}
		return null;
	}
	
	public static CarparkPassportType getTimepDynPassportType(){
		// Same rule for passport types; doStartSession and getPassVo switch lapsed passports to
		// this type.
		Map<String, CarparkPassportType> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		for(Entry<String, CarparkPassportType> e : vmap.entrySet()){
			if(e.getValue().getPassport_type_number()==0){
				return e.getValue();
			}
		}
		return null;
	}  
	public static CarparkPassportType getTempPassportType(String channelNo,String passportNumber,Integer mediaType){
		// All three arguments are ignored; the result is the type returned by
		// getTimepDynPassportType.
		return getTimepDynPassportType();
	}

	
	public static PassVo getPassVo(String plateNumber,SqlSession sqlSession,Date passTime){
		// Resolves a plate into a PassVo without a session: the newest plate-medium passport of
		// the project, else a temporary one with the history lookup enabled. A null or empty plate
		// gives null.
		if(plateNumber==null ||plateNumber.length()==0){
			return null;
		}
		CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp=new SearchParam()
		.addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
		.addEQ("passport_number", plateNumber)
		.addEQ("medium_type", 6)
		.setOrerbySql("created_time DESC");
		
		CarparkPassport passport=null;
		if(sqlSession==null){
			passport=daoService.selectOne(sp,CarparkPassport.class);
		}else{
			passport=daoService.selectOne(sqlSession,sp,CarparkPassport.class);
		}
		if(passport==null){
			passport=createTempDynCarparkPassport(plateNumber,true,sqlSession);
		}else{
			
			// A stored passport whose type is missing from the cache is logged and replaced by a
			// temporary one rather than used with a null type.
			CarparkPassportType x=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
			if(x==null){
				ServiceLog.getLog().warn("The license plate/card type of the registered license plate cannot be found! no: "+passport.getPassport_type_no()+", Registered license plate\uff1a"+passport.getRegister_plate());
				passport=createTempDynCarparkPassport(plateNumber,true,sqlSession);
			}
		}
		
		CarparkPassportType passportType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
		CarparkCarType carType=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
		// Car type falls back to the type with number 0; it can still be null if none is
		// configured.
		if(carType==null){
			carType=getTimepDynCarType();
		}
		CarparkCarOwner carOwner=null;
		// The owner is loaded only when the passport names one.
		if(passport.getCar_owner_no()!=null && passport.getCar_owner_no().length()>0){
			sp=new SearchParam()
				.addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
				.addEQ("car_owner_no",passport.getCar_owner_no());
			if(sqlSession==null){
				carOwner=daoService.selectOne(sp,CarparkCarOwner.class);
			}else{
				carOwner=daoService.selectOne(sqlSession,sp,CarparkCarOwner.class);
			}
		}
		// With a pass time, a pass type 2 passport that has not started yet, or is in state 2 with
		// a stop date before that time, is switched to the temporary type. Example: a start date
		// one day after passTime sets isNotStart. If no temporary type exists, the original type
		// is kept.
		if(passportType!=null && passTime!=null){
			boolean isNotStart=false;
			boolean isStop=false;
			if(passportType.getPass_type()==2){
				isNotStart=passport.getStart_date()!=null   && passport.getStart_date().after(passTime);
				isStop=passport.getPassport_state()==2 && passport.getStop_date()!=null && passport.getStop_date().before(passTime);
				if(isNotStart||isStop){
					CarparkPassportType passportType1=getTimepDynPassportType();
					if(passportType1!=null){
						passport.setPassport_type_no(passportType1.getPassport_type_no());
						passportType=passportType1;
					}
				}
			}
		}
		PassVo vo=new PassVo();
		vo.setCarOwner(carOwner);
		vo.setCarType(carType);
		vo.setPassport(passport);
		vo.setPassportType(passportType);
		return vo;
	}

	public boolean isSwipeCard(PassSession session){
		// Only IC and ID media count as card swipes; a read event without a detected pass event is
		// not one.
		if( session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().getDetectedPassEvent()!=null &&(session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType()==DetectedPassEvent.MediaType.IC||session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType()==DetectedPassEvent.MediaType.ID)){
			return true;
		}else{
			return false;
		}
	}
	
	
	public void doStartSession(final PassSession session) throws Throwable {
		// Clears any pending pay-message redisplay from a previous run of this session; cancel
		// errors are ignored and the task reference is dropped.
		session.setDsiplay1MsgWhenMoney(null);
		ScheduledFuture<?> sss=session.getReDisplayPayMsg1Task();
		if(sss!=null){
			try{
				sss.cancel(true);
			}catch(Exception ex){
				
			}
			session.setReDisplayPayMsg1Task(null);
		}
		
		
		// Exception sets are replaced each run, so codes from an earlier start of the same session
		// do not carry over.
		session.setAllowPassExcetpions(new CopyOnWriteArraySet<Integer>());
		session.setForbidPassExceptions(new CopyOnWriteArraySet<Integer>());
		session.setConfirmPassExceptions(new CopyOnWriteArraySet<Integer>());
		
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService =(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		//扫码或刷卡触发且没有抓拍图片时，补抓图像
		if(session.getReadPassportNumberEvent()!=null && (session.getReadPassportNumberEvent().isUserScan()||session.getReadPassportNumberEvent().getDetectedPassEvent()!=null)  && session.getAttribute("GUI_CONFIRM")==null && !session.getReadPassportNumberEvent().isManualTrigger() && session.getPlateRecognizedEvent()==null && (session.getReadPassportNumberEvent().getCaptures()==null || session.getReadPassportNumberEvent().getCaptures().isEmpty())){
			// Applies only to scans or card reads that are not manual, not GUI-confirmed, have no
			// plate event and no captures yet. The car-arrived capture is reused when present;
			// otherwise the first working type-33 camera that yields a capture is used, with
			// picture use 1 and trigger method 2.
			if(session.getCarArrivedEvent()!=null && session.getCarArrivedEvent().getCaptureEvent()!=null){
				session.getReadPassportNumberEvent().addCaptureEvent(session.getCarArrivedEvent().getCaptureEvent());
			}else{
				
				CaptureEvent ce=null;
				List<Equipment> camearas=getWorkNomalEquipmentList(33);
				if(camearas!=null && !camearas.isEmpty()){
					for(Equipment e : camearas){
						ce=capture(1,2,e.getEquipmentNo());
						if(ce!=null){
							break;
						}
					}
				}
				if(ce!=null){
					session.getReadPassportNumberEvent().addCaptureEvent(ce);
				}
			}
		}
		
		// Manual plate entry from the dialog skips the passport lookup below and the
		// presence-record query later, so it starts from a temporary passport.
		boolean isInputPlate=false;
		//手动对话框输入触发
		if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			isInputPlate=true;
		}
		// Removed so a value left by an earlier run does not survive; createTempDynCarparkPassport
		// sets it again when used.
		if(session.getAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO")!=null){
			session.removeAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO");
		}
		boolean userScan=false;
		boolean forceTemp=false;
		// Branch order below: manual entry, then card swipe, then user scan, then the plain number
		// lookup; exactly one of them runs.
		boolean isSwipeCard=this.isSwipeCard(session);
		if(session.getReadPassportNumberEvent()!=null){
			userScan=session.getReadPassportNumberEvent().isUserScan();
			forceTemp=session.getReadPassportNumberEvent().isForceTemp();
		}
		CarparkPassportType tempPassportType=null;
		CarparkPassport passport=null;
		if(isInputPlate){
			//手动对话框输入触发
		}else if(isSwipeCard){
			//刷卡在系统有卡号的；
			passport= commonDaoService.selectOne(new SearchParam()
						.addEQ("carpark_id", carpark_id)
						.addEQ("passport_number", session.getReadPassportNumberEvent().getPassportNumber())
						.addEQ("medium_type", session.getReadPassportNumberEvent().getPassportMediumType())
						.setOrerbySql("created_time DESC"),CarparkPassport.class);
			
			// Card lookups filter by carpark_id, while the plate lookups use project_id. A card
			// not in the database may still pass when its event names a temporary passport type
			// that exists in the cache.
			if(passport==null){
				//如果刷卡事件带有临时卡型，使用该卡型
				if(session.getReadPassportNumberEvent().getDetectedPassEvent()!=null && session.getReadPassportNumberEvent().getDetectedPassEvent().getTempPassportTypeNo()!=null && session.getReadPassportNumberEvent().getDetectedPassEvent().getTempPassportTypeNo().length()>0){
					tempPassportType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(session.getReadPassportNumberEvent().getDetectedPassEvent().getTempPassportTypeNo());
				}
				if(tempPassportType!=null){
					//有临时卡型，允许继续处理；
				}else{
					//系统中该卡不存在，不允许刷此卡过行
					session.getForbidPassExceptions().add(1);
					// An unregistered card without such a type gets forbid code 1, the
					// no-permission voice when local playback applies, CANCELED and a level-4
					// event; the method returns before the filter chain.
					DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					try{
						if(this.getLanConnectManageHostState()==null){
							displayVoiceService.noPermissionPass(session);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn("Play error",ex);
					}	
					session.setSessionState(SessionState.CANCELED);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,channel.getChannel_name()+": Card["+session.getReadPassportNumberEvent().getPassportNumber()+"] Unregistered", 4));
					return;
				}
			}
		}else if(userScan){
			// A scan only finds a passport through its plate; forceTemp or an empty plate leaves
			// passport null so a temporary one is built.
			if(session.getReadPassportNumberEvent().getPlateNumber()!=null && session.getReadPassportNumberEvent().getPlateNumber().length()>0){
				if(forceTemp){
					passport=null;
				}else{
					passport= commonDaoService.selectOne(new SearchParam()
						.addEQ("project_id", project_id)
						.addEQ("passport_number", session.getReadPassportNumberEvent().getPlateNumber())
						.addEQ("medium_type", 6)
						.setOrerbySql("created_time DESC"),CarparkPassport.class);
					// The plate's passport is kept, but its number and medium are replaced with
					// the scanned ones, so the later presence lookups use the scan identity.
					if(passport!=null){
						passport.setPassport_number(session.getReadPassportNumberEvent().getPassportNumber());
						passport.setMedium_type(session.getReadPassportNumberEvent().getPassportMediumType());
					}
				}
			}
		}else{
			// Exact lookup on number and medium within the project.
			passport= commonDaoService.selectOne(new SearchParam()
						.addEQ("project_id", project_id)
						.addEQ("passport_number", session.getReadPassportNumberEvent().getPassportNumber())
						.addEQ("medium_type", session.getReadPassportNumberEvent().getPassportMediumType())
						.setOrerbySql("created_time DESC"),CarparkPassport.class);
			
			if(passport==null){
				//未找到完全匹配的车牌时，按通道策略模糊匹配车牌
				// 1：匹配去掉首位后相同的车牌；2：匹配只差一位的车牌
				try{
					// Fuzzy matching runs only for automatic plate reads of medium type 6 whose
					// read plate equals the recognized plate, and only when CHANNEL_PLATE_LIKE is
					// set.
					if(!session.getReadPassportNumberEvent().isManualTrigger() && session.getReadPassportNumberEvent().getPlateNumber()!=null && session.getReadPassportNumberEvent().getPassportMediumType()==6 && session.getPlateRecognizedEvent()!=null && session.getReadPassportNumberEvent().getPlateNumber().equals(session.getPlateRecognizedEvent().getPlateNumber())){
						String strv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(session.getPassChannel().getChannelNo(), "CHANNEL_PLATE_LIKE");
						if(strv!=null && strv.length()>0){
							// Strategy 1 drops the first character and queries medium-6 passports
							// with addLeftLike on the rest. Candidates with the same length as the
							// recognized plate rank 0, one equal to the shortened plate ranks 1,
							// others are dropped; ties go to the lower id. Example: recognized
							// ABC123, shortened BC123; if XBC123 and BC123 come back, XBC123 ranks
							// 0 and wins.
							if("1".equals(strv)){
								String regPlate=session.getPlateRecognizedEvent().getPlateNumber();
								String last=regPlate.substring(1);
								List<CarparkPassport> plist=commonDaoService.selectList(new SearchParam()
										.addEQ("carpark_id", carpark_id)
										.addLeftLike("passport_number", last)
										.addEQ("medium_type", 6)
										, CarparkPassport.class,null);
								if(plist!=null && !plist.isEmpty()){
									PriorityQueue<KeyValueEntry<CarparkPassport, Integer>> pq=new PriorityQueue<KeyValueEntry<CarparkPassport,Integer>>(10,new Comparator<KeyValueEntry<CarparkPassport,Integer>>() {
										@Override
										public int compare(KeyValueEntry<CarparkPassport, Integer> o1,
												KeyValueEntry<CarparkPassport, Integer> o2) {
											int ax=o1.getValue().compareTo(o2.getValue());
											if(ax==0){
												return o1.getKey().getId().compareTo(o2.getKey().getId());
											}else{
												return ax;
											}
										}
									});
									for(CarparkPassport ax : plist){
										if(ax.getPassport_number().length()==regPlate.length()){
											pq.offer(new KeyValueEntry<CarparkPassport, Integer>(ax, 0));
										}else if(last.equals(ax.getPassport_number())){
											pq.offer(new KeyValueEntry<CarparkPassport, Integer>(ax, 1));
										}
									}
									if(!pq.isEmpty()){
										KeyValueEntry<CarparkPassport, Integer> en =pq.poll();
										if(en!=null){
											passport= en.getKey();
											if(passport!=null){
												// A match rewrites the read event's number, medium
												// and plate to the matched passport, so later steps
												// see the registered identity.
												session.getReadPassportNumberEvent().setPassportNumber(passport.getPassport_number());
												session.getReadPassportNumberEvent().setPassportMediumType(passport.getMedium_type());
												session.getReadPassportNumberEvent().setPlateNumber(passport.getRegister_plate());
											}
										}
									}
								}
							}else if("2".equals(strv)){
								// Strategy 2 loads only id and number of all medium-6 passports in
								// the carpark and keeps those that plateEquals(regPlate, number,
								// 1) accepts. A differing first character ranks 0 and the same
								// first character ranks 1, ties by lower id; the winner is
								// reloaded in full by id because only two columns were read.
								String regPlate=session.getPlateRecognizedEvent().getPlateNumber();
								List<CarparkPassport> plist=commonDaoService.selectList(
										new SearchParam()
											.addEQ("carpark_id", carpark_id)
											.addEQ("medium_type", 6)
											.setQueryFields("id","passport_number")	
										, CarparkPassport.class,null);
								if(plist!=null && !plist.isEmpty()){
									PriorityQueue<KeyValueEntry<CarparkPassport, Integer>> pq=new PriorityQueue<KeyValueEntry<CarparkPassport,Integer>>(10,new Comparator<KeyValueEntry<CarparkPassport,Integer>>() {
										@Override
										public int compare(KeyValueEntry<CarparkPassport, Integer> o1,
												KeyValueEntry<CarparkPassport, Integer> o2) {
											int ax=o1.getValue().compareTo(o2.getValue());
											if(ax==0){
												return o1.getKey().getId().compareTo(o2.getKey().getId());
											}else{
												return ax;
											}
										}
									});
									
									ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
									String first=regPlate.substring(0,1);
									for(CarparkPassport p : plist) {
										if(applicationService.plateEquals(regPlate, p.getPassport_number(), 1)) {
											if(!p.getPassport_number().substring(0, 1).equals(first)){
												pq.add(new KeyValueEntry<CarparkPassport, Integer>(p, 0));
											}else{
												pq.add(new KeyValueEntry<CarparkPassport, Integer>(p, 1));
											}
										}
									}
									if(!pq.isEmpty()){
										KeyValueEntry<CarparkPassport, Integer> en =pq.poll();
										if(en!=null){
											passport= commonDaoService.selectOne(new SearchParam().addEQ("id", en.getKey().getId()),CarparkPassport.class);
											if(passport!=null){
												session.getReadPassportNumberEvent().setPassportNumber(passport.getPassport_number());
												session.getReadPassportNumberEvent().setPassportMediumType(passport.getMedium_type());
												session.getReadPassportNumberEvent().setPlateNumber(passport.getRegister_plate());
											}
										}
									}
								}
							}
						}
					}
				}catch(Exception ex){
					// Fuzzy-match errors are logged and processing continues as if nothing
					// matched.
					ServiceLog.getLog().warn(ex.getMessage(),ex);
				}
			}
		}
		
		// Without a usable database passport a temporary one is built, seeded with the card's
		// temporary type if found, and databasePassport is cleared; a stored passport with an
		// unknown type is handled the same way after a warning.
		if(passport==null){
			passport=createTempDynCarparkPassport(session,tempPassportType==null? null:tempPassportType.getPassport_type_no());
			session.setDatabasePassport(null);
		}else{
			
			CarparkPassportType x=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
			if(x==null){
				ServiceLog.getLog().warn("The license plate/card type of the registered license plate cannot be found! no: "+passport.getPassport_type_no()+",Registered license plate\uff1a"+passport.getRegister_plate());
				passport=createTempDynCarparkPassport(session,tempPassportType==null? null:tempPassportType.getPassport_type_no());
				session.setDatabasePassport(null);
			}else{
				// The clone is taken before the type switch and identity rewrites below touch
				// passport.
				session.setDatabasePassport(passport.clone());
			}
		}

		session.setPassport(passport);
		// Even a temporary passport must resolve to a cached type; otherwise this throws, which
		// startSession turns into a cancel.
		CarparkPassportType passportType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
		if(passportType==null){
			throw new IllegalStateException("Cannot find card type, card type no:"+passport.getPassport_type_no());
		}
		// databasePassportType is the type before any lapse switch below, and is set only for a
		// real database passport.
		if(session.getDatabasePassport()!=null){
			session.setDatabasePassportType(passportType);
		}else{
			session.setDatabasePassportType(null);
		}
		Date passTime=null;
		// A GUI-confirmed rerun reuses the stored passTime so times stay those of the first
		// evaluation; otherwise the current time with milliseconds zeroed.
		if(session.getAttribute("GUI_CONFIRM")!=null){
			passTime=(Date)session.getAttribute("passTime");
		}
		if(passTime==null){
			Calendar cl=Calendar.getInstance();
			cl.set(Calendar.MILLISECOND,0);
			passTime=cl.getTime();
		}
		boolean isNotStart=false;
		boolean isStop=false;
		//包月车处理
		if(passportType.getPass_type()==2){
			isNotStart=passport.getStart_date()!=null   && passport.getStart_date().after(passTime);
			isStop=passport.getPassport_state()==2 && passport.getStop_date()!=null && passport.getStop_date().before(passTime);
			if(isNotStart||isStop){
				passportType=getTimepDynPassportType();
				if(passportType==null){
					throw new IllegalStateException("Can't find the temporary card type, there is data loss? Please check!");
				}else{
					passport.setPassport_type_no(passportType.getPassport_type_no());
				}
			}
		}else if(passportType.getPass_type()==1 || passportType.getPass_type()==4){
			isStop=passport.getPassport_state()==2 && passport.getStop_date()!=null && passport.getStop_date().before(passTime);
			if(isStop){
				passportType=getTimepDynPassportType();
				if(passportType==null){
					throw new IllegalStateException("Can't find the temporary card type, there is data loss? Please check!");
				}else{
					passport.setPassport_type_no(passportType.getPassport_type_no());
				}
			}
		}
		session.setPassportType(passportType);

		
		//如果是黑名单
		boolean isBlackList=false;
		// Passport state 1 blocks automatic passes with forbid code 6. A manual trigger or a
		// GUI-confirmed rerun goes on instead and adds confirm code 6 further down.
		if( passport.getPassport_state()!=null && passport.getPassport_state()==1   ){
			if(session.getReadPassportNumberEvent().isManualTrigger() || session.getAttribute("GUI_CONFIRM")!=null){
				isBlackList=true;
			}else{
				session.getForbidPassExceptions().add(6);
				DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					if(this.getLanConnectManageHostState()==null){
						displayVoiceService.blacklistCar(session);
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("play exception",ex);
				}
				session.setSessionState(SessionState.CANCELED);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,channel.getChannel_name()+": "+L.get("processError2",passport.getRegister_plate()), 4));
				return;
			}
		}
		
		//车主处理
		CarparkCarOwner carOwner=null;
		// Owner is read only when the passport names one; it drives the multi-car handling below.
		if(passport.getCar_owner_no()!=null && passport.getCar_owner_no().length()>0){
			carOwner=commonDaoService.selectOne(new SearchParam()
				.addEQ("project_id", project_id)
				.addEQ("car_owner_no",passport.getCar_owner_no()), CarparkCarOwner.class);
		}
		
		ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// A lane without a ChannelArea entry cannot be processed, so the start fails here.
		ChannelArea channelArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(this.getChannelNo());
		if(channelArea==null){
			throw new IllegalStateException("The corresponding parking area for lane ["+this.getChannelNo()+":"+getChannel().getChannel_name()+"] was not found!");
		}
		
		//查询当前的在场记录
		Map<String,CarparkPresenceRecord> areaPresenceRecordMap=new LinkedHashMap<String,CarparkPresenceRecord>();
		// Only open records (entered, not exited) are kept, keyed by area_no. Ordering by
		// enter_time and area_level means a later open record for the same area overwrites the
		// value, while the key keeps the position of its first insertion.
		// QueryPreseceRecordPassportNumber, when set, replaces the passport number in the query.
		if(!isInputPlate){
			SearchParam preseceRecordParam=new SearchParam()
			.addEQ("project_id", project_id)
			.addEQ("carpark_id", carpark_id)
			.addEQ("medium_type", passport.getMedium_type());
			if(session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber()!=null && session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber().length()>0){
				preseceRecordParam.addEQ("passport_number", session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber());
			}else{
				preseceRecordParam.addEQ("passport_number", passport.getPassport_number());
			}
			preseceRecordParam.setOrerbySql("enter_time,area_level");
			List<CarparkPresenceRecord> presenceRecordList=commonDaoService.selectList(preseceRecordParam,CarparkPresenceRecord.class,null);
			if(presenceRecordList==null){
				presenceRecordList=new LinkedList<CarparkPresenceRecord>();
			}
			if(!presenceRecordList.isEmpty()){
				for(CarparkPresenceRecord r : presenceRecordList){
					if(r.getEnter_time()!=null && r.getExit_time()==null){
						areaPresenceRecordMap.put(r.getArea_no(), r);
					}
				}
			}
		}
		//有可能出所停车场，而不出管理处，
		CarparkArea exitArea=null;
		// Exit lanes: if no open record lies in any exit area, the car's entry is looked for under
		// another identity before the exit area is chosen.
		if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
			List<CarparkArea> areaList=channelArea.getExitAreas();
			
			//判断出口区域中是否有在场记录
			boolean hasExitRcord=false;
			if(!areaPresenceRecordMap.isEmpty()){
				for(CarparkArea area : areaList){
					if(areaPresenceRecordMap.containsKey(area.getArea_no())){
						hasExitRcord=true;
						break;
					}
				}
			}
			
			if(!hasExitRcord){
				// For a plate passport, open records whose enter_plate matches and whose medium
				// type is 1 are grouped by passport number. The first group, in HashMap order,
				// with a record in an exit area takes over: the medium becomes 1, the number
				// becomes that group's key, and the presence map is replaced by that group's
				// records.
				if(passport.getMedium_type()==6){
					SearchParam preseceRecordParam=new SearchParam()
					.addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id);
					if(session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber()!=null && session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber().length()>0){
						preseceRecordParam.addEQ("enter_plate", session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber());
					}else{
						preseceRecordParam.addEQ("enter_plate", passport.getPassport_number());
					}
					preseceRecordParam.addEQ("medium_type", 1);
					preseceRecordParam.setOrerbySql("enter_time,area_level");
					List<CarparkPresenceRecord> presenceRecordList=commonDaoService.selectList(preseceRecordParam,CarparkPresenceRecord.class,null);
					if( presenceRecordList!=null && !presenceRecordList.isEmpty()){
						Map<String,List<CarparkPresenceRecord>> zlistMap=new HashMap<String,List<CarparkPresenceRecord>>();
						for(CarparkPresenceRecord r : presenceRecordList){
							if(r.getPassport_number()!=null && r.getPassport_number().length()>0 && r.getEnter_time()!=null && r.getExit_time()==null){
								List<CarparkPresenceRecord> l=zlistMap.get(r.getPassport_number());
								if(l==null){
									l=new LinkedList<CarparkPresenceRecord>();
									zlistMap.put(r.getPassport_number(), l);
								}
								l.add(r);
							}
						}
						if(!zlistMap.isEmpty()){
							for(Entry<String,List<CarparkPresenceRecord>> en : zlistMap.entrySet()){
								boolean foundExitArea=false;
								for(CarparkPresenceRecord r : en.getValue()){
									for(CarparkArea area : areaList){
										if(area.getArea_no().equals(r.getArea_no())){
											foundExitArea=true;
											break;
										}
									}
									if(foundExitArea){
										break;
									}
								}
								if(foundExitArea){
									passport.setMedium_type(1);
									passport.setPassport_number(en.getKey());
									areaPresenceRecordMap.clear();
									for(CarparkPresenceRecord r : en.getValue()){
										areaPresenceRecordMap.put(r.getArea_no(), r);
									}
									break;
								}
							}
						}
					}
				}else if( session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getPlateNumber()!=null && session.getReadPassportNumberEvent().getPlateNumber().length()>0 ){
					SearchParam preseceRecordParam=new SearchParam()
					.addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id);
					String queryPlate;
					if(session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber()!=null && session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber().length()>0){
						queryPlate=session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber();
						preseceRecordParam.addEQ("enter_plate", queryPlate);
					}else{
						queryPlate=session.getReadPassportNumberEvent().getPlateNumber();
						preseceRecordParam.addEQ("enter_plate", queryPlate);
					}
					preseceRecordParam.setOrerbySql("enter_time,area_level");
					List<CarparkPresenceRecord> presenceRecordList=commonDaoService.selectList(preseceRecordParam,CarparkPresenceRecord.class,null);
					if( presenceRecordList!=null && !presenceRecordList.isEmpty()){
						Map<String,List<CarparkPresenceRecord>> zlistMap=new HashMap<String,List<CarparkPresenceRecord>>();
						for(CarparkPresenceRecord r : presenceRecordList){
							if(r.getPassport_number()!=null && r.getPassport_number().length()>0 && r.getEnter_time()!=null && r.getExit_time()==null){
								List<CarparkPresenceRecord> l=zlistMap.get(r.getPassport_number());
								if(l==null){
									l=new LinkedList<CarparkPresenceRecord>();
									zlistMap.put(r.getPassport_number(), l);
								}
								l.add(r);
							}
						}
						if(!zlistMap.isEmpty()){
							for(String psa : zlistMap.keySet()){
								if(!psa.equals(queryPlate)){
									String v1=Constants.getScanName(psa);
									if(v1!=null && v1.length()>0){
										String v2=Constants.getScanName(session.getReadPassportNumberEvent().getPassportNumber());
										if(!v1.equals(v2)){
											//前后字母不一样，不能放行
											session.setSessionState(SessionState.CANCELED);
										}else{
											//找到本车的当前进入记录，但不能允许放行
											session.setSessionState(SessionState.CANCELED);
										}
										return;
									}
								}
							}
							// Otherwise the first group with a record in an exit area supplies the
							// passport's medium and number, taken from the group's last record,
							// and becomes the new presence map.
							for(Entry<String,List<CarparkPresenceRecord>> en : zlistMap.entrySet()){
								boolean foundExitArea=false;
								for(CarparkPresenceRecord r : en.getValue()){
									for(CarparkArea area : areaList){
										if(area.getArea_no().equals(r.getArea_no())){
											foundExitArea=true;
											break;
										}
									}
									if(foundExitArea){
										break;
									}
								}
								if(foundExitArea){
									//使用这些在场记录的账号出场
									areaPresenceRecordMap.clear();
									for(CarparkPresenceRecord r : en.getValue()){
										passport.setMedium_type(r.getMedium_type());
										passport.setPassport_number(r.getPassport_number());
										areaPresenceRecordMap.put(r.getArea_no(), r);
									}
									break;
								}
							}
						}
					}
				}
				
			}
			
			
			//出去区域之前可能由1级相同的区域
			exitArea=areaList.get(areaList.size()-1);
			// The default exit area is the last exit area. When other exit areas share its level,
			// the area of the last such open record in map order is used instead. Example: exit
			// areas [P level 1, A level 2, B level 2] default to B; with open records only in P
			// and A, A is chosen.
			if(areaList.size()>1){
				Map<String,CarparkArea> vset=new HashMap<String,CarparkArea>();
				for(CarparkArea a : areaList){
					if(a.getArea_level().intValue()==exitArea.getArea_level().intValue()){
						vset.put(a.getArea_no(),a);
					}
				}
				if(vset.size()>1){
					LinkedList<CarparkPresenceRecord> recList=new LinkedList<CarparkPresenceRecord>();
					for(CarparkPresenceRecord r : areaPresenceRecordMap.values()){
						if(vset.containsKey(r.getArea_no())){
							recList.add(r);
						}
					}
					CarparkPresenceRecord x=recList.peekLast();
					if(x!=null && !exitArea.getArea_no().equals(x.getArea_no())){
						CarparkArea v=vset.get(x.getArea_no());
						if(v!=null){
							exitArea=v;
						}
					}
				}
			}
		}
		// exitAreaList holds the lane's exit areas that are sub-areas of exitArea per
		// getAllSbuArea, in lane order, followed by exitArea itself; with one exit area it is just
		// that area, and it stays null on enter lanes.
		List<CarparkArea> exitAreaList=null;
		if(exitArea!=null){
			List<CarparkArea> list=channelArea.getExitAreas();
			exitAreaList=new ArrayList<CarparkArea>(list.size());
			if(list.size()>1){
				List<String> subList=ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(exitArea.getArea_no());
				if(subList!=null && !subList.isEmpty()){
					for(CarparkArea ar : list){
						if(subList.contains(ar.getArea_no())){
							exitAreaList.add(ar);
						}
					}
				}
			}
			exitAreaList.add(exitArea);
		} 
		// Filled by getPassportAndTypeByMutiCar when it reports existing entry records, then
		// published as a session attribute.
		List<CarparkPresenceRecord> existMutiCarEnterRecords=new LinkedList<CarparkPresenceRecord>();
		CarparkPresenceRecord takeChargeRecord=null;
		// With an owner, getPassportAndTypeByMutiCar may swap passport and type: exit lanes pass
		// 1, exitArea and a holder for the record to charge from; enter lanes pass 0 and the enter
		// area. The swap happens only when both key and value come back non-null.
		if(carOwner!=null){
			session.setCarOwner(carOwner);
			//处理多卡处理；
			if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
				//出口通道，获取是取下一级别父区域时间，还是本级区域
				AtomicReference<CarparkPresenceRecord> enterDateSetter=new AtomicReference<CarparkPresenceRecord>();
				KeyValueEntry<CarparkPassportType,CarparkPassport> newPassport=applicationService.getPassportAndTypeByMutiCar(passport, passportType, 1,exitArea,enterDateSetter,existMutiCarEnterRecords);
				if(newPassport!=null && newPassport.getKey()!=null && newPassport.getValue()!=null){
					passport=newPassport.getValue();
					passportType=newPassport.getKey();
					session.setPassport(passport);
					session.setPassportType(passportType);
				}
				// takeChargeRecord is whatever record the call placed in the holder, or null.
				takeChargeRecord=enterDateSetter.get();
			}else if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
				//入口通道默认进入第一个入口区域，有多个入口区域时按通道策略选择
				CarparkArea enterArea=channelArea.getEnterAreas().get(0);
				// With several enter areas, CHANNEL_ENTER_MUTI_CAR_AREA may name one by area
				// number; an unknown value keeps the first area.
				if(channelArea.getEnterAreas().size()>1){
					String v=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(this.getChannelNo(), "CHANNEL_ENTER_MUTI_CAR_AREA");
					if(v!=null && v.length()>0){
						for(CarparkArea c : channelArea.getEnterAreas()){
							if(v.equals(c.getArea_no())){
								enterArea=c;
								break;
							}
						}
					}
				}
				KeyValueEntry<CarparkPassportType,CarparkPassport> newPassport=applicationService.getPassportAndTypeByMutiCar(passport, passportType, 0,enterArea,null,existMutiCarEnterRecords);
				if(newPassport!=null && newPassport.getKey()!=null && newPassport.getValue()!=null){
					passport=newPassport.getValue();
					passportType=newPassport.getKey();
					session.setPassport(passport);
					session.setPassportType(passportType);
				}
			}	
		}else{
			session.setCarOwner(null);
		}

		// Car type comes from the possibly swapped passport, falling back to the default type; no
		// default at all fails the start.
		CarparkCarType carType=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
		if(carType==null){
			carType=getTimepDynCarType();
			if(carType==null){
				throw new IllegalStateException("The default vehicle type cannot be found, data is missing? Please check");
			}
		}
		session.setCarType(carType);
		
		//出口区域按第一个进入记录中的车型，入口区属按本级区属中本记录的车型为准
		if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
			// On exit lanes the car type recorded at entry into exitArea wins over the passport's
			// when they differ and the recorded type still exists.
			CarparkPresenceRecord r=areaPresenceRecordMap.get(exitArea.getArea_no());
			if(r!=null && r.getEnter_car_type_no()!=null && !r.getEnter_car_type_no().equals(carType.getCar_type_no())){
				CarparkCarType carType0=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(r.getEnter_car_type_no());
				if(carType0!=null){
					carType=carType0;
					session.setCarType(carType);
				}
			}
			
			//如果是无账号或临时账号，使用通道绑定的车型作为默认车型
			if(session.getPassport().getId()==null || session.getPassport().getId()==0){
				// Temporary passports (id null or 0) leaving through a lane whose last exit area
				// is level 1 take the CHANNEL_EXIT_BIND_CARTYPE type unless it is NO_STR or
				// unknown. This runs after the entry-record override, so the binding wins.
				if(channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1).getArea_level()==1){
					//表示无父区域，肯定是驶出1级的车辆
					String bindCarTypeNo=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(this.getChannelNo(), "CHANNEL_EXIT_BIND_CARTYPE");
					if(bindCarTypeNo!=null && !Constants.NO_STR.equals(bindCarTypeNo) ){
						CarparkCarType channelCarType=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(bindCarTypeNo);
						if(channelCarType!=null){
							session.getPassport().setCar_type_no(channelCarType.getCar_type_no());
							session.setCarType(channelCarType);
						}
					}
				}
			}	
		}else if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
			// Enter lanes: into an area above level 1, the car type recorded at entry into the
			// parent area overrides; into a level-1 area, temporary passports take
			// CHANNEL_ENTER_BIND_CARTYPE instead.
			CarparkArea passArea=channelArea.getEnterAreas().get(0);
			if(passArea.getArea_level()>1){
				CarparkPresenceRecord r=areaPresenceRecordMap.get(passArea.getParent_area_no());
				if(r!=null && r.getEnter_car_type_no()!=null && !r.getEnter_car_type_no().equals(carType.getCar_type_no())){
					CarparkCarType carType0=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(r.getEnter_car_type_no());
					if(carType0!=null){
						carType=carType0;
						session.setCarType(carType);
					}
				}
			}else{
				//如果是无账号或临时账号，使用通道绑定的车型作为默认车型
				if(session.getPassport().getId()==null || session.getPassport().getId()==0){
					String bindCarTypeNo=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(this.getChannelNo(), "CHANNEL_ENTER_BIND_CARTYPE");
					if(bindCarTypeNo!=null && !Constants.NO_STR.equals(bindCarTypeNo)){
						CarparkCarType channelCarType=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(bindCarTypeNo);
						if(channelCarType!=null){
							session.getPassport().setCar_type_no(channelCarType.getCar_type_no());
							session.setCarType(channelCarType);
						}
					}
				}
			}
		}
		
		// Each attribute is set or explicitly removed so values from an earlier run of the same
		// session do not linger.
		if(takeChargeRecord!=null){
			session.setAttribute("takeChargeRecord", takeChargeRecord);
		}else{
			session.removeAttribute("takeChargeRecord");
		}
		if(existMutiCarEnterRecords!=null && !existMutiCarEnterRecords.isEmpty()){
			session.setAttribute("existMutiCarEnterRecords", existMutiCarEnterRecords);
		}else{
			session.removeAttribute("existMutiCarEnterRecords");
		}
		if(exitArea==null){
			//入场缴费或继续；
			session.removeAttribute("PASS_EXIT_AREA");
		}else{
			session.setAttribute("PASS_EXIT_AREA", exitArea);
		}
		if(exitAreaList==null){
			//入场缴费或继续；
			session.removeAttribute("PASS_EXIT_AREA_LIST");
		}else{
			session.setAttribute("PASS_EXIT_AREA_LIST", exitAreaList);
		}
		// passTime, channelArea and the presence map are set on every run that gets this far; the
		// reply listener in startSession reads passTime and channelArea back.
		session.setAttribute("passTime", passTime);
		session.setAttribute("channelArea", channelArea);
		session.setAttribute("areaPresenceRecordMap", areaPresenceRecordMap);
		// DEFAULT_CARTYPE_NO records the car type as resolved by this method.
		session.setAttribute("DEFAULT_CARTYPE_NO", session.getCarType().getCar_type_no());

		
		// The flags computed above become codes: blacklist adds confirm code 6, not-started adds
		// allow code 7, stopped adds allow code 8.
		if(isBlackList){
			session.getConfirmPassExceptions().add(6);
		}
		if(isNotStart){
			session.getAllowPassExcetpions().add(7);
		}
		if(isStop){
			session.getAllowPassExcetpions().add(8);
		}




		if(isSwipeCard){
			// Card reads from a board with a DnctChannelBoardActtion action may have a read
			// condition per lane, passport type and device, under CHTYPEEADEQ_ plus the equipment
			// number. Unparsable values read as 0, which skips the check.
			Equipment readDevice=session.getReadPassportNumberEvent().getDetectedPassEvent().getSource();
			if(readDevice!=null){
				EquipmentAction eqAction=readDevice.getEquipmentAction();
				if(eqAction instanceof DnctChannelBoardActtion){
					DnctChannelBoardActtion boardAction=(DnctChannelBoardActtion)eqAction;
					String readCondition=ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(this.getChannelNo(), session.getPassportType().getPassport_type_no(), "CHTYPEEADEQ_"+readDevice.getEquipmentNo());
					if(readCondition!=null && readCondition.length()>0 ){
						int readConditionValue=0;
						
						try{
							readConditionValue=Integer.parseInt(readCondition);
						}catch(Exception ex){}
						
						//刷卡条件：2:IO1和IO2都有车 3:仅IO1有车 4:仅IO2有车 9:IO1、IO2只有一个有车 其他:不检测
						if(readConditionValue>0){
							// Long-distance reads sample up to 10 times; for conditions 3, 4 and 9
							// a success is confirmed by one more sample after one second.
							boolean longDistance=session.getReadPassportNumberEvent().getDetectedPassEvent().isLongDistance();
							boolean isReadCardOk=isReadCardOk(readConditionValue,boardAction,longDistance?10:1);
							//先延长一秒再检测一次；
							if(isReadCardOk && longDistance && (readConditionValue==3 || readConditionValue==4 || readConditionValue==9)){
								// Sleeps on the calling thread, delaying the session start by a
								// second.
								Thread.sleep(1000L);
								isReadCardOk=isReadCardOk(readConditionValue,boardAction,1);
							}
							//检测刷卡通道，IO1，IO2的状态必须满足刷卡条件。
							if(!isReadCardOk){
								// A failed check cancels, raises a level-4 event, removes the
								// session and returns; for a long-distance card any older pool
								// entry under the same key is removed before the new one is added.
								String cardNo=session.getReadPassportNumberEvent().getPassportNumber();
								session.setSessionState(SessionState.CANCELED);
								if(longDistance){
									//把卡放到过期缓存池，5秒内再刷，则不做处理。
									final InvalidPassportNumberKey invalidkey=new InvalidPassportNumberKey(this.getChannelNo(),session.getReadPassportNumberEvent().getPassportNumber(),InvalidPassportNumberKey.getCacheMediumType(session.getReadPassportNumberEvent()));
									ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(invalidkey);
									ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(invalidkey, invalidkey, null, 5L, TimeUnit.SECONDS);
								}
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,this.getChannel().getChannel_name()+": "+L.get("tipNotMetReadCardCondition",cardNo), 4));
								this.invalidateSession(session);
								return;
							}
						}
					}
				}
			}
		}
		// Everything resolved here is handed to the pass filter chain, which carries the session
		// on from this point.
		ServiceUtil.getServiceContext().getPassFilterChain().execute(session);
	}
	
	private boolean isReadCardOk(int readConditionValue,DnctChannelBoardActtion boardAction,int detectTimes) throws InterruptedException{
		// Samples the two ground sensors up to detectTimes times, 200 ms apart, and returns on the
		// first match. Example: condition 3 with detectTimes 10 succeeds at once if only IO1 is
		// pressed, otherwise gives up after 10 samples, about 1.8 s. Values other than 2, 3, 4 and
		// 9 pass on the first sample.
		boolean isOk=false;
		for(int i=0;i<detectTimes;i++){
			if(i>0){
				Thread.sleep(200L);
			}
			boolean io1=boardAction.isIo1GroundPressure();
			boolean io2=boardAction.isIo2GroundPressure();
			if(readConditionValue==2){
				if(io1 && io2){
					isOk=true;
					break;
				}
			}else if(readConditionValue==3){
				if(io1 && !io2 ){
					isOk=true;
					break;
				}
			}else if(readConditionValue==4){
				if(io2 && !io1 ){
					isOk=true;
					break;
				}
			}else if(readConditionValue!=9){
				isOk=true;
				break;
			}else{
				if( (io1 ==true && io2==false ) || (io1 ==false && io2==true )){
					isOk=true;
					break;
				}
			}
		}
		return isOk;
	}
	public List<Equipment> getEquipmentList(){
		// Every equipment whose channel list contains this lane's number; null only when the
		// manager returns no enumeration, otherwise a possibly empty list.
		Enumeration<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
		if(eqs==null)return null;
		
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=this.getChannelNo();
		while(eqs.hasMoreElements()){
			Equipment eq=eqs.nextElement();
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				eqsList.add(eq);
			}
		}
		return eqsList;
	}
	

	
	public List<Equipment> getEquipmentList(int equipmentType){
		// Returns null when the type has no equipment at all, but an empty list when some exist
		// and none is bound to this lane, so callers check both.
		Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(equipmentType);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=this.getChannelNo();
		Iterator<Equipment> its=eqs.iterator();
		while(its.hasNext()){
			Equipment eq=its.next();
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				eqsList.add(eq);
			}
		}
		return eqsList;
	}
	
	public List<Equipment> getPlateRegCameras(){
		// Type-33 equipment on this lane whose action is a PlateRegCameraAction, regardless of its
		// working state.
		Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=this.getChannelNo();
		Iterator<Equipment> its=eqs.iterator();
		while(its.hasNext()){
			Equipment eq=its.next();
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				EquipmentAction ac=eq.getEquipmentAction();
				if(ac!=null && ac instanceof PlateRegCameraAction){
					eqsList.add(eq);
				}
			}
		}
		return eqsList;
	}
	public List<Equipment> getWorkNormalPlateRegCameras(){
		// Like getPlateRegCameras, but only cameras whose action reports isWorkingProperly.
		Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=this.getChannelNo();
		Iterator<Equipment> its=eqs.iterator();
		while(its.hasNext()){
			Equipment eq=its.next();
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				EquipmentAction ac=eq.getEquipmentAction();
				if(ac!=null && ac instanceof PlateRegCameraAction && ac.isWorkingProperly()){
					eqsList.add(eq);
				}
			}
		}
		return eqsList;
	}
	
	public List<Equipment> getWorkNomalEquipmentList(int equipmentType){
		// Type filter plus isWorkingProperly; equipment without an action is skipped.
		Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(equipmentType);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=this.getChannelNo();
		Iterator<Equipment> its=eqs.iterator();
		while(its.hasNext()){
			Equipment eq=its.next();
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				EquipmentAction ac=eq.getEquipmentAction();
				if(ac!=null && ac.isWorkingProperly()){
				eqsList.add(eq);
				}
			}
		}
		return eqsList;
	}
	
	public CaptureEvent capture(){
		// Tries working type-33 cameras in manager order with picture use 1 and trigger method 32,
		// returning the first capture or null.
		CaptureEvent ce=null;
		List<Equipment> camearas=getWorkNomalEquipmentList(33);
		if(camearas!=null && !camearas.isEmpty()){
			for(Equipment e : camearas){
				ce=capture(1,32,e.getEquipmentNo());
				if(ce!=null){
					break;
				}
			}
		}
		return ce;
	}
	public CaptureEvent capture(int picture_use,int trigger_method,String camreaNo){
		// Builds the save path local picture dir / yyyyMMdd / camera number / snapshot_<millis>_<6
		// random chars>.jpg, creating directories as needed; the returned event carries the
		// capture future. Unknown, non-working or non-camera equipment, a null future or any
		// exception gives null.
		try{
			Equipment eq=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camreaNo);
			if(eq==null){
				return null;
			}
			EquipmentAction ac=eq.getEquipmentAction();
			if(!ac.isWorkingProperly() || !(ac instanceof  CameraAction)){
				return null;
			}
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd"); 
			File dateFile=new File(PathFinder.findLocalPicDir(),df.format(new Date()));
			File xfile=new File(dateFile,camreaNo);
			if(!xfile.exists()){
				xfile.mkdirs();
			}
			String fileName="snapshot_"+System.currentTimeMillis()+"_"+RandomStringGenerator.getDefaultInstance().getNewString(6)+".jpg";
			File picFile=new File(xfile,fileName);
			String savePath=picFile.getAbsolutePath();
			CameraAction action=(CameraAction)ac;
			Map<String,Object> paramMap=new HashMap<String,Object>();
			
			paramMap.put("savePath", savePath);

			OperationFuture<Integer> captureHandle=action.capture(paramMap);
			if(captureHandle==null){
				return null;
			}else{
				CaptureEvent event=new CaptureEvent(eq,savePath,trigger_method,picture_use,captureHandle,System.currentTimeMillis(),this.getChannelNo());
				return event;
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn("",ex);
			return null;
		}
	}


	public static String getCarTypeString(String plate,PlateRecognizedEvent event){
		// Classifies a plate by its text in a fixed order, first match wins: plates shorter than 3
		// give null, then prefix and marker checks, then 8-character plates, then the event's
		// plate type description and colour. The prefix list includes single letters such as B, S
		// and C, so a plate starting with any of them returns at the second branch before later
		// checks.
		if(plate==null||plate.length()<3){
			return null;
		}
		String thirdChar=null;
		//武警车牌
		if(plate.startsWith("WJ")||plate.indexOf("武警")!=-1){
			return "武警车";
		}
		//军车牌
		else if(plate.startsWith("京V")||plate.indexOf("军")!=-1||
				plate.startsWith("北")||plate.startsWith("南")||
				plate.startsWith("广")||plate.startsWith("济")||
				plate.startsWith("沈")||plate.startsWith("兰")||
				plate.startsWith("成")||plate.startsWith("海")||
				plate.startsWith("空")||plate.startsWith("V")||
				plate.startsWith("K")||plate.startsWith("H")||
				plate.startsWith("B")||plate.startsWith("S")||
				plate.startsWith("L")||plate.startsWith("J")||
				plate.startsWith("N")||plate.startsWith("G")||
				plate.startsWith("C")){
			return "军车";
		}else if(plate.indexOf("警")!=-1){
			return "警车";
		}else if(plate.indexOf("学")!=-1){
			return "教练车";
		}else if(plate.indexOf('使')!=-1){
			return "大使馆车";
		}else if(plate.indexOf('领')!=-1){
			return "领事馆车";
		}else if(plate.charAt(1)=='O'){
			return "O牌车";
		}else if(plate.indexOf('港')!=-1){
			return "香港牌车";
		}else if(plate.indexOf('澳')!=-1){
			return "澳门牌车";
		}
		// Eight-character plates: a third character of D, A, B, C or E returns the first label, F,
		// G, H, J or K the second; otherwise the last character is checked against the same two
		// sets, and anything else gets the final fallback label. Example: third char X and last
		// char F returns the fourth label.
		if(plate.length()==8){
			thirdChar=plate.substring(2, 3);
			if(thirdChar.equals("D")||thirdChar.equals("A")||thirdChar.equals("B")||thirdChar.equals("C")||thirdChar.equals("E")){
				return "纯电动小车";
			} else if(thirdChar.equals("F")||thirdChar.equals("G")||thirdChar.equals("H")||thirdChar.equals("J")||thirdChar.equals("K")){
				return "混动小车";
			}else if(plate.endsWith("D")||plate.endsWith("A")||plate.endsWith("B")||plate.endsWith("C")||plate.endsWith("E")){
				return "纯电动大车";
			} else if(plate.endsWith("F")||plate.endsWith("G")||plate.endsWith("H")||plate.endsWith("J")||plate.endsWith("K")){
				return "混动大车";
			}else{
				return "8位数车牌";
			}
		}
		// Reached only by plates that are not 8 characters long; without an event the result is
		// null.
		if(event!=null){
			String plateColor="";
			String plateTypeDes="";
			if(event.getPlateColor()!=null&& event.getPlateColor().length()>0){
				plateColor=event.getPlateColor();
			}
			if(event.getPlateTypeDes()!=null && event.getPlateTypeDes().length()>0){
				plateTypeDes=event.getPlateTypeDes();
			}
			
			if(plateTypeDes!=null && plateTypeDes.length()>0){
				if(plateTypeDes.indexOf("军车")!=-1){
					return "军车";
				}else if(plateTypeDes.indexOf("武警")!=-1){
					return "武警车";
				}else if(plateTypeDes.indexOf("警车")!=-1){
					return "警车";
				}else if(plateTypeDes.indexOf("教练")!=-1){
					return "教练车";
				}
			}
			if(plateColor!=null&&plateColor.length()>0){
				if(plateColor.indexOf("白")!=-1){
					return "白牌车";
				}  else if(plateColor.indexOf("黄")!=-1){
					return "黄牌车";
				} else if(plateColor.indexOf("黑")!=-1){
					return "黑牌车";
				} else if(plateColor.indexOf("绿")!=-1){
					return "绿牌车";
				}
			}
		}
		return null;
	}
	
	public Equipment getCamera(boolean onlyConnected){
		// Among type-33 camera equipment on this lane, picks the best by: working before not
		// working, plate recognition before plain camera, then lowest equipment number. With
		// onlyConnected only working cameras are considered; null when none qualifies.
		Collection<Equipment> eqs= ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		PriorityQueue<Equipment> cameras=new PriorityQueue<Equipment>(10,new Comparator<Equipment>(){

			@Override
			public int compare(Equipment o1, Equipment o2) {
				boolean o1Connected=o1.getEquipmentAction().isWorkingProperly();
				boolean o2Connected=o2.getEquipmentAction().isWorkingProperly();
				if(o1Connected && !o2Connected){
					return -1;
				}
				if(!o1Connected && o2Connected){
					return 1;
				}
				boolean o1PlateReg=o1.getEquipmentAction() instanceof PlateRegCameraAction;
				boolean o2PlateReg=o2.getEquipmentAction() instanceof PlateRegCameraAction;
				if(o1PlateReg && !o2PlateReg){
					return -1;
				}
				if(!o1PlateReg && o2PlateReg){
					return 1;
				}
				return o1.getEquipmentNo().compareTo(o2.getEquipmentNo());
			}
			
		
		});
		String chanelNo=getChannelNo();
		for(Equipment eq : eqs){
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)&&eq.getEquipmentAction()!=null
					&&(eq.getEquipmentAction() instanceof CameraAction)){
				if(onlyConnected){
					if(eq.getEquipmentAction().isWorkingProperly()){
						cameras.offer(eq);
					}
				}else{
					cameras.offer(eq);
				}
			}
		}
		if(cameras==null||cameras.isEmpty()){
			return null;
		}
		return cameras.poll();
	}
	
	public Map<Integer,List<Equipment>> getCaptureCamerasByUseType(boolean containsRegPlate){
		// Groups this lane's cameras by capture use, keeping only uses 1, 2 and 16. A
		// plate-recognition camera with use 1 counts as use 1, or is skipped entirely when
		// containsRegPlate is false; any other camera takes capture_use_type from its config and
		// is skipped without config.
		Collection<Equipment> eqs= ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		Map<Integer,List<Equipment>> cMap=new HashMap<Integer,List<Equipment>>();
		List<Equipment> eqsList=null;
		String chanelNo=getChannelNo();
		EquipmentAction action=null;
		Integer useType=null;
		for(Equipment eq : eqs){
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				action=eq.getEquipmentAction();
				if(action==null || !(action instanceof CameraAction)){
					continue;
				}
				useType=null;
				if(action instanceof PlateRegCameraAction&&eq.getUse() == 1){
					if(!containsRegPlate){
						continue;
					}
					useType=1;
				}
				if(useType==null){
					EquipmentConfig config=eq.getEquipmentConfig();
					if(config==null){
						continue;
					}
					useType=config.getConfigIntValue("capture_use_type");
				}
				if(useType==null || !( useType==1 || useType ==2  || useType == 16)){
					continue;
				}
				eqsList=cMap.get(useType);
				if(eqsList==null){
					eqsList=new LinkedList<Equipment>();
					cMap.put(useType, eqsList);
				}
				eqsList.add(eq);
			}
		}
		return cMap;
	}
	
	public CaptureEvent captureOne(int triggerMethod) {
		// Each use list is removed from the map as it is tried, so the second loop only sees use
		// types not tried yet; the first successful capture ends both loops.
		Map<Integer,List<Equipment>> capturesByUse=getCaptureCamerasByUseType(true);
		if(capturesByUse==null||capturesByUse.isEmpty()){
			return null;
		}
		CaptureEvent captureEvent=null;
		//依次尝试进场、出场、备用抓拍相机
		int[] useTypes={1,2,16};
		List<Equipment> camearas=null;
		captureTypes:for(int useType : useTypes){
			camearas=capturesByUse.remove(useType);
			if(camearas==null){
				continue;
			}
			for(Equipment e : camearas){
				captureEvent=capture(useType,triggerMethod,e.getEquipmentNo());
				if(captureEvent!=null){
					break captureTypes;
				}
			}
		}
		if(captureEvent==null&&!capturesByUse.isEmpty()){
			otherTypes:for(Entry<Integer,List<Equipment>> entry : capturesByUse.entrySet()){
				camearas=entry.getValue();
				if(camearas==null){
					continue;
				}
				for(Equipment e : camearas){
					captureEvent=capture(entry.getKey(),triggerMethod,e.getEquipmentNo());
					if(captureEvent!=null){
						break otherTypes;
					}
				}
			}
		}
		return captureEvent;
	}
	
	public List<CaptureEvent> captureByUseType(boolean usePlateReg,int triggerMethod,int ... useTypes) {
		// At most one capture per requested use type, in the given order; a use type with no
		// camera or no successful capture adds nothing. Null for no use types or no cameras,
		// otherwise a possibly empty list.
		if(useTypes == null || useTypes.length == 0){
			return null;
		}
		Map<Integer,List<Equipment>> capturesByUse=getCaptureCamerasByUseType(usePlateReg);
		if(capturesByUse==null||capturesByUse.isEmpty()){
			return null;
		}
		List<CaptureEvent> capList=new LinkedList<CaptureEvent>();
		CaptureEvent captureEvent=null;
		List<Equipment> camearas=null;
		for(int useType : useTypes){
			camearas=capturesByUse.get(useType);
			if(camearas==null){
				continue;
			}
			for(Equipment e : camearas){
				captureEvent=capture(useType,triggerMethod,e.getEquipmentNo());
				if(captureEvent!=null){
					capList.add(captureEvent);
					break;
				}
			}
		}
		return capList;
	}
	
	public void exceptionPass(boolean openPole,int record_type,String reason_code,String des,String plateNumber){
		// Shorthand without operator code and name.
		exceptionPass(openPole,record_type, reason_code, des, plateNumber,null,null);
	}
	
	public void exceptionPass(boolean openPole,int record_type,String reason_code,String des,String plateNumber,String userCode,String userName) {
		// Barriers are opened first, with success messages; a lane without barriers raises
		// openGateFailed1 but the record is still saved.
		if(openPole){
			List<OperationFuture<Integer>> list=this.openPole(true);
			if(list==null || list.isEmpty()){
				String msg=this.getChannel().getChannel_name()+": "+L.get("openGateFailed1");
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
			}
		}
		try{
			RecordSaveService recordService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			// The record gets a fresh capture taken now, which may be null; a save failure is
			// logged and reported as a level-4 event instead of thrown.
			recordService.saveIllegalPassRecord(record_type, reason_code, des, plateNumber, this.getChannelNo(), this.capture(), userCode, userName);
		}catch(Throwable ex){
			ServiceLog.getLog().warn("",ex);
			String msg=this.getChannel().getChannel_name()+": "+L.get("saveDataError");
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
		}
	}
	
	
	/**
	 * 主主模式下，返回本车道从管理主机的局域网连接状态。
	 * 未连接，或不是主主模式等不满足条件时，返回null
	 */
	public HostSate getLanConnectManageHostState(){
		// Non-null only when the local config has host_use 1, net_mode 2 and deploy type 1, the
		// lane names a slave managing host other than this host, and that cached host has host_use
		// 1 and net_mode 2. The returned state gets the host number filled in when blank. Callers
		// here play local voice only when this returns null.
		CarparkLocalConfig config=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if( config!=null && config.getHost_use()==1 && config.getNet_mode()==2  && config.getCarpark_deploy_type()==1){
			//获取通道主机的从机是否正常。
			String slaveHostNo=this.getChannel().getSlave_managed_host_no();
			if(slaveHostNo!=null && slaveHostNo.length()>0 && !slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
				CarparkHost host= ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
				if(host!=null && host.getHost_use()==1 && host.getNet_mode()==2){
					HostSate state=ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(host.getHost_no());
					if(state!=null){
						if(state.getHostNo()==null || state.getHostNo().length()==0){
							state.setHostNo(host.getHost_no());
						}
					}
					return state;
				}
			}
		}
		return null;
	}

	public void triggerRegPlate() {
		// Reports no camera when the lane has none, or reports a fault when all fail
		// isWorkingProperly; otherwise triggers each working camera that has no pending trigger.
		List<Equipment> cameraList=getPlateRegCameras();
		if(cameraList==null || cameraList.isEmpty()){
			String msg=this.getChannel().getChannel_name()+": "+L.get("processError3");//无识别车牌摄像头
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
			return;
		}else{
			Iterator<Equipment> its=cameraList.listIterator();
			while(its.hasNext()){
				Equipment ac=its.next();
				if(!(ac.getEquipmentAction() instanceof PlateRegCameraAction)){
					its.remove();
				}
			}
			if(cameraList.isEmpty()){
				String msg=this.getChannel().getChannel_name()+": "+L.get("processError3");//无识别车牌摄像头
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
				return;
			}
			its=cameraList.listIterator();
			while(its.hasNext()){
				Equipment ac=its.next();
				PlateRegCameraAction regPlate=(PlateRegCameraAction)ac.getEquipmentAction();
				if(!regPlate.isWorkingProperly()){
					its.remove();
				}
			}
			if(cameraList.isEmpty()){
				String msg=this.getChannel().getChannel_name()+": "+L.get("processError4");//所有识别车牌摄像头故障
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
				return;
			}
			for(final Equipment eq: cameraList){
				try{
					// The pool key per lane and camera guards against double triggering: while an
					// entry exists for it, the camera is skipped. The entry holds the result
					// callback and times out after 4000 ms, reporting no plate.
					final String key=this.getChannelNo()+"_"+eq.getEquipmentNo()+"_triggerRegPlate";
					if(ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key)==null){
						ObjectCreateCallback<String> regPlateCallback=new ObjectCreateCallback<String>(){
							@Override
							public void createSuccess(String plateNo) {
								// A result clears the waiting marker and reports either no plate,
								// per Constants.isNoPlate, or the plate read.
								eq.removeAttribute("waitTriggerRegPlate");
								
								if(Constants.isNoPlate(plateNo)){
									String msg=PassChannel.this.getChannel().getChannel_name()+": "+eq.getName()+", "+L.get("processError5");
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 2));
								}else{
									String msg=PassChannel.this.getChannel().getChannel_name()+": "+eq.getName()+", "+L.get("processTip1")+": "+plateNo;
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 1));
								}
							}
							@Override
							public void onException(Throwable arg0) {
								eq.removeAttribute("waitTriggerRegPlate");
							}
						};
						PlateRegCameraAction action=(PlateRegCameraAction)eq.getEquipmentAction();
						ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, regPlateCallback,new TimeoutObjectPool.TimeoutCallback(){
							@Override
							public void onTimeout(Object arg0, Object arg1)
									throws Exception {
								String msg=PassChannel.this.getChannel().getChannel_name()+": "+eq.getName()+", "+L.get("processError5");
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 2));
								eq.removeAttribute("waitTriggerRegPlate");
							}
							
						}, 4000L, TimeUnit.MILLISECONDS);
						// waitTriggerRegPlate holds the trigger time and is cleared by success,
						// exception, timeout or a failed trigger.
						eq.setAttribute("waitTriggerRegPlate", ServiceUtil.getServiceContext().currentTimeMillis());
						final OperationFuture<Integer>  op1=action.triggerRegPlate();
						op1.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
	
							@Override
							public void operationComplete(OperationFuture<Integer> x) {
								// A trigger fails unless the result is exactly 0; then the pool
								// entry is removed and the error reported only if removeObject
								// returned an entry.
								if(x.getException()!=null|| x.getResult()==null || x.getResult()!=0){
									doErr();
								}
							}
	
							@Override
							public void waitCompleteTimeout() {
								doErr();
							}
							private void doErr(){
								eq.removeAttribute("waitTriggerRegPlate");
								
								Object obj=ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
								if(obj!=null){
									String msg=PassChannel.this.getChannel().getChannel_name()+": "+eq.getName()+", "+L.get("processError6");
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4));
								}
							}
							
						});
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("",ex);
				}
			}
		}
	}

	public static CarparkPassport createByCarparkPresenceRecord(CarparkPresenceRecord r) {
		// Builds an unsaved passport (id 0) from a presence record: number, medium, entry plate,
		// colour, logo, project and carpark come from the record, and the creation times are the
		// entry time.
		CarparkPassport passport=new CarparkPassport();
		
		passport.setId(0L);
		passport.setPassport_no("0");
		passport.setCar_owner_no(null);
		passport.setPassport_number(r.getPassport_number());
		passport.setMedium_type(r.getMedium_type());
		passport.setRegister_plate(r.getEnter_plate());
		passport.setSurface_number(null);
		passport.setParking_space_no(null);
		passport.setIc_key(null);
		passport.setIc_sector(null);
		passport.setIc_as_id(0);
		passport.setPassport_state(0);
		passport.setDeadline(null);
		passport.setRemain_hours(0);
		passport.setNumber_times(0);
		passport.setBalance(new BigDecimal(0));
		passport.setCash_pledge(new BigDecimal(0));
		passport.setRemark(null);
		passport.setStart_date(null);
		passport.setStop_date(null);
		passport.setValid_date(null);
		passport.setCar_color(r.getCar_color());
	    passport.setCar_logo(r.getCar_logo());
		passport.setForbid_online_pay(0);
		passport.setReg_source(0);
		passport.setVehicle_number(null);
		passport.setCreated_time(r.getEnter_time());
		passport.setLast_updated_time(r.getEnter_time());
		passport.setReg_time(passport.getCreated_time());
		passport.setProject_id(r.getProject_id());
		passport.setCarpark_id(r.getCarpark_id());
		
		// Passport type is the first type with type number 0, in map iteration order.
		Map<String, CarparkPassportType> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		for(Entry<String, CarparkPassportType> e : vmap.entrySet()){
			if(e.getValue().getPassport_type_number()==0){
				passport.setPassport_type_no(e.getKey());
				break;
			}
		}
		//以进入时识别的车型为准
		passport.setCar_type_no(r.getEnter_car_type_no());
		Map<String, CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		// The entry car type is kept only if it still exists in the cache; otherwise the first car
		// type with type number 0 replaces it, or the unknown value stays when none exists.
		if(cartypeMap.get(passport.getCar_type_no())==null){
			for(Entry<String, CarparkCarType> e : cartypeMap.entrySet()){
				if(e.getValue().getCar_type_number()==0){
					passport.setCar_type_no(e.getKey());
					break;
				}
			}
		}
		return passport;
	}
}
