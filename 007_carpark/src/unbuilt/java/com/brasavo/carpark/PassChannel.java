/*
 * Manages one car park channel: it keeps the channel's queue of pass sessions, drives the barrier,
 * display and camera equipment bound to the channel, and works out the passport, passport type,
 * car type and areas that apply to a passing vehicle. A session is appended by openSession or
 * openSessionBefore and must be PROCESSING when startSession is called. startSession then wraps
 * doStartSession, which looks up the passport, presence records, exit area and car type, stores
 * them as session attributes, and hands the session to the pass filter chain. checkSession and
 * checkSessionAndConfirmTimout remove sessions past their timeouts, and only the latter closes
 * sessions waiting in a confirm dialog. Static helpers derive car or passport types from plate
 * text and build temporary passports for unregistered vehicles, reading most settings from the
 * service context's DB config cache.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.PassSession.SessionStateChangeListener;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent.MediaType;
import com.brasavo.carpark.event.equipment.VehicleTypeEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.pass.filter.PassSuccessFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.impl.remote.CommonRemoteServiceImpl;
import com.brasavo.carpark.vo.PassVo;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFuture.CompleteListener;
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
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ibatis.session.SqlSession;

/**
 * Holds state for the channel record passed to the constructor. setCarparkChannel can swap in a
 * refreshed record. Every equipment and strategy lookup goes through getChannelNo() at call time,
 * so it always follows the current record.
 */
public class PassChannel {

	private CarparkChannel channel;
	/**
	 * Only stored and returned through its accessors; nothing in this class interprets it.
	 */
	private volatile long notHandleRegPlateTimeMills;
	/**
	 * Copy-on-write, so listeners can be added or removed while another thread iterates the set.
	 * The add and remove methods ignore null listeners.
	 */
	private final CopyOnWriteArraySet<PlateRecognizedEventListener> plateRecognizedEventListeners;
	/**
	 * Sessions in pass order. openSession appends, openSessionBefore can insert ahead of a given
	 * session, and the invalidate methods remove entries. Only the reordering in openSessionBefore
	 * is synchronized on this queue; plain removals and iterations rely on the concurrent queue
	 * itself.
	 */
	private final ConcurrentLinkedQueue<PassSession> sessinQueue;
	/**不能修改的集合，供外部只读访问会话*/
	private final Collection<PassSession> unModifySessionList;
	/**
	 * Last detected OBU event for the channel, stored and returned as is.
	 */
	private volatile DetectedPassEvent detectedObuEvent;
	/**
	 * Kept together with the plate field below; this class only stores and returns both values.
	 */
	private volatile long lasetSaveUploadRegPlateMills;
	private volatile String lasetSaveUploadRegPlate;
	/**
	 * Vehicle type events, newest first because addVehicleTypeEvent uses addFirst. Entries one
	 * minute old or more are pruned only when an event is added, so a stale entry can remain until
	 * the next add.
	 */
	private ConcurrentLinkedDeque<VehicleTypeEvent> vehicleTypeEventDeque ;
	/**
	 * Created once in the constructor with a reference back to this channel.
	 */
	private PassEventHandler passEventHandler;
	public PassChannel(CarparkChannel channel) {
		this.channel = channel;
		this.plateRecognizedEventListeners = new CopyOnWriteArraySet<PlateRecognizedEventListener>();
		this.sessinQueue = new ConcurrentLinkedQueue<PassSession>();
		// A read-only view over the live queue, not a copy: callers of getSessions see later
		// additions and removals.
		this.unModifySessionList = Collections.unmodifiableCollection(sessinQueue);
		vehicleTypeEventDeque=new ConcurrentLinkedDeque<VehicleTypeEvent>();
		passEventHandler=new PassEventHandler(this);
	}
	public PassEventHandler getPassEventHandler() {
		return passEventHandler;
	}
	
	/**
	 * Null events are dropped. Pruning runs before the insert, so the new event is never
	 * considered for removal.
	 */
	public void addVehicleTypeEvent(VehicleTypeEvent event){
		if(event==null){
			return;
		}
		checkVehicleTypeEvent();
		vehicleTypeEventDeque.addFirst(event);
	}
	
	/**
	 * Removal goes through the deque's weakly consistent iterator, so concurrent adds during the
	 * scan do no harm. Example: an event stamped at 10 000 ms is removed by the first add at 70
	 * 000 ms or later.
	 */
	private void checkVehicleTypeEvent(){
		//移除超过一分钟的车型事件
		long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
		Iterator<VehicleTypeEvent> it=vehicleTypeEventDeque.iterator();
		while(it.hasNext()){
			VehicleTypeEvent e=it.next();
			if(currentMills-e.getNonTimeMills() >= 60000){
				it.remove();
			}
		}
	}
	
	/**
	 * Only the query is normalized: either no-plate spelling becomes '无牌车', so events stored under
	 * that spelling match both query spellings. Because the deque is newest first, the first hit
	 * is the most recent event for that plate.
	 */
	public VehicleTypeEvent findVehicleTypeEvent(String plateNumber){
		if(plateNumber==null||plateNumber.length()==0){
			return null;
		}
		if("无牌车".equals(plateNumber)||"无车牌".equals(plateNumber)){
			plateNumber="无牌车";
		}
		Iterator<VehicleTypeEvent> it=vehicleTypeEventDeque.iterator();
		while(it.hasNext()){
			VehicleTypeEvent e=it.next();
			if(plateNumber.equals(e.getPlateNumber())){
				return e;
			}
		}
		return null;
	}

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
	 * Linear scan by id. Returns null once the session has left the queue, including after it was
	 * invalidated.
	 */
	public PassSession getPassSession(long sessionId){
		Iterator<PassSession> it=sessinQueue.iterator();
		while(it.hasNext()){
			PassSession session=it.next();
			if(session.getSessionId() == sessionId){
				return session;
			}
		}
		return null;
	}
	
	/**
	 * Expired non-dialog sessions are evicted first, so the live view holds only sessions within
	 * their timeout at the moment of the call.
	 */
	public Collection<PassSession> getSessions(){
		checkSession();
		return unModifySessionList;
	}
	
	/**
	 * Head of the queue after eviction: the oldest surviving session, unless openSessionBefore
	 * moved another one ahead of it.
	 */
	public PassSession getFirstSession(){
		checkSession();
		return sessinQueue.peek();
	}
	
	/**
	 * First session in queue order that has an open confirm dialog; getLastConfirmDialogSession
	 * returns the last one instead. Neither method evicts expired sessions.
	 */
	public PassSession getConfirmDialogSession(){
		Iterator<PassSession> it=sessinQueue.iterator();
		while(it.hasNext()){
			PassSession s=it.next();
			if(s.getSessionState()==SessionState.OPEN_DIALOG){
				return s;
			}
		}
		return null;
	}
	
	public PassSession getLastConfirmDialogSession(){
		PassSession last=null;
		for(PassSession s : sessinQueue){
			if(s.getSessionState()==SessionState.OPEN_DIALOG){
				last=s;
			}
		}
		return last;
	}
	
	public DetectedPassEvent getDetectedObuEvent() {
		return detectedObuEvent;
	}

	public void setDetectedObuEvent(DetectedPassEvent detectedObuEvent) {
		this.detectedObuEvent = detectedObuEvent;
	}

	/**
	 * Walks the whole queue after eviction to reach its tail; null when the queue is empty.
	 */
	public PassSession getLastSession(){
		checkSession();
		PassSession s0=null;
		for(PassSession s : sessinQueue){
			s0=s;
		}
		return s0;
	}
	
	/**
	 * Considers only sessions in OPEN_DIALOG or WAIT_PAY, skipping a manual trigger whose passport
	 * number is still the '请输入车牌' placeholder. Among the rest it keeps the one with the largest
	 * PLAY_HANDLE_SESSION_MILLS attribute, treating a missing value as 0. Because the comparison
	 * is >=, a tie goes to the later session in the queue. Example: values 500, missing, 500 in
	 * queue order select the third session.
	 */
	public PassSession getCurrentHandleSession(){
		PassSession handleSession=null;
		//判断当前处在会话中的车辆
		for(PassSession session : sessinQueue){
			if((session.getSessionState()==SessionState.OPEN_DIALOG ||
				session.getSessionState()==SessionState.WAIT_PAY) &&
				(session.getReadPassportNumberEvent()==null||
				session.getReadPassportNumberEvent().isManualTrigger()==false||
				!"请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber()))){
				Long playMills=(Long)session.getAttribute("PLAY_HANDLE_SESSION_MILLS");
				if(playMills==null){
					playMills=0l;
				}
				if(handleSession==null){
					handleSession=session;
				} else{
					Long handlePlayMills=(Long)handleSession.getAttribute("PLAY_HANDLE_SESSION_MILLS");
					if(handlePlayMills==null){
						handlePlayMills=0l;
					}
					//取播报处理时间最新的会话
					if(playMills>=handlePlayMills){
						handleSession=session;
					}
				}
			}
		}
		return handleSession;
	}
	
	/**
	 * Null is ignored, so the channel record is never cleared.
	 */
	public void setCarparkChannel(CarparkChannel channel) {
		if(channel==null){
			return;
		}
		this.channel = channel;
	}
	
	public String getChannelNo(){
		return channel.getChannel_no();
	}
	
	public CarparkChannel getChannel() {
		return channel;
	}
	
	/**
	 * Returns true whenever the manager host number cannot be resolved. A channel with no managed
	 * host, or with an unknown host number, therefore counts as belonging to another host.
	 */
	public boolean isOtherHostChannel(){
		String manageHostNo=getManagerHostNo();
		if(manageHostNo!=null && manageHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			return false;
		}
		return true;
	}
	
	public boolean isLocalHostChannel(){
		return !isOtherHostChannel();
	}
	
	/**
	 * Resolves managed_host_no against the cached hosts map. Returns null when the map or the
	 * number is missing, or when the number is not in the map.
	 */
	public CarparkHost getManagerHost(){
		Map<String,CarparkHost> map=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		String hostNo=getChannel().getManaged_host_no();
		if(map==null || hostNo==null){
			return null;
		}
		return map.get(hostNo);
	}
	
	public String getManagerHostNo(){
		CarparkHost host=getManagerHost();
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
	
	public Collection<PlateRecognizedEventListener> getPlateRecognizedEventListeners() {
		return plateRecognizedEventListeners;
	}

	public void removePlateRecognizedEventListener(PlateRecognizedEventListener l){
		if(l!=null){
			plateRecognizedEventListeners.remove(l);
		}
	}
	
	public void addPlateRecognizedEventListener(PlateRecognizedEventListener l){
		if(l!=null){
			plateRecognizedEventListeners.add(l);
		}
	}

	/**
	 * Before appending, detaches from every live session the state listener stored under the
	 * display-clear key. After that, an older session's state changes no longer reach that
	 * listener once a new session exists. The attribute is removed too, so each session is
	 * detached at most once.
	 */
	public PassSession openSession(){
		String[] keys=new String[]{
				"DisplayVoiceServiceImpl.clearDisplayMessageSessionStateChangeListener"
		};
		Collection<PassSession> cls=getSessions();
		for(PassSession p : cls){
			for(String key : keys){
				SessionStateChangeListener l1=(SessionStateChangeListener)p.removeAttribute(key);
				if(l1!=null){
					p.removeSessionStateChangeListener(l1);
				}
			}
		}
		return openSessionBefore(null);
	}
	
	private PassSession createSession(){
		return new PassSession(this);
	}
	
	/**
	 * With s null the new session goes to the tail. Otherwise s and every session after it are
	 * lifted out, the new session is appended, and they are put back in order; example: queue A,
	 * B, C with s = B becomes A, new, B, C. If s is not queued, nothing is lifted and the new
	 * session goes to the tail. The whole rebuild holds the queue's monitor, so two concurrent
	 * inserts cannot interleave.
	 */
	public PassSession openSessionBefore(PassSession s){
		PassSession session=createSession();
		synchronized(sessinQueue) {
			if(s!=null){
				LinkedList<PassSession> slist=new LinkedList<PassSession>();
				Iterator<PassSession> its=sessinQueue.iterator();
				while(its.hasNext()){
					PassSession s1=its.next();
					if(s1==s){
						slist.offer(s1);
						its.remove();
						continue;
					}
					if(!slist.isEmpty()){
						slist.offer(s1);
						its.remove();
					}
				}
				sessinQueue.offer(session);
				if(!slist.isEmpty()){
					PassSession s1=null;
					while((s1=slist.poll())!=null){
						sessinQueue.offer(s1);
					}
				}
			} else{
				sessinQueue.offer(session);
			}
		}
		return session;
	}
	
	/**
	 * True in two cases. The first is an exit-only channel (no entry areas) when the carpark
	 * strategy CARPARK_DIALOG_EXIT_CANCEL_STRATEGY equals Constants.NO_STR. The second is when the
	 * channel strategy CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE equals Constants.YES_STR. A channel
	 * missing from the channel-area map never counts as exit-only.
	 */
	public boolean getTimeoutAutoPassOk(){
		Map<String,ChannelArea> chananleAreamap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		boolean isExit=false;
		if(chananleAreamap!=null){
			ChannelArea channelArea=chananleAreamap.get(getChannelNo());
			if(channelArea!=null){
				if(channelArea.getEnterAreas()==null||channelArea.getEnterAreas().isEmpty()){
					isExit=true;
				}
			}
		}
		if(isExit && Constants.NO_STR.equals(ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY"))){
			return true;
		}
		return Constants.YES_STR.equals(ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(getChannelNo(), "CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE"));
	}
	
	/**
	 * Makes two passes over the queue. Non-dialog sessions older than their own timeout are
	 * invalidated, as in checkSession. Dialog sessions that came from a passport read and are
	 * older than the confirm timeout are closed: passed and saved when getTimeoutAutoPassOk allows
	 * it and the read was not manual, otherwise cancelled. Candidates are collected first and
	 * their state is checked again before acting, since a dialog may be answered between the scan
	 * and the handling.
	 */
	public void checkSessionAndConfirmTimout(){
		
		//确认窗体的超时分钟数
		int minus=10;
		try{
			String timeoutValue=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(getChannelNo(), "CHANEL_CONFIRM_DIALOGTIMEOUT");
			if(timeoutValue!=null&&timeoutValue.length()>0){
				int parsedMinutes=Integer.parseInt(timeoutValue);
				if(parsedMinutes>0 && parsedMinutes<=15){
					minus=parsedMinutes;
				}
			}
		}catch(Exception ex){
			
		}
		// Minutes to milliseconds; example: 10 gives 600 000 ms, so a dialog session created 10
		// minutes ago or earlier qualifies.
		long confiremMills=minus*60*1000;
		List<PassSession> noDialogInValidSessions=null;
		List<PassSession> dialogInValidSessions=null;
		long currentTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();
		for(PassSession s : sessinQueue){
			long gbaMills=currentTimeMills-s.getCreatedTimeMills();
			if(s.getSessionState()==SessionState.OPEN_DIALOG){
				// A dialog session without a read event is never closed by this timeout.
				if(gbaMills>=confiremMills && s.getReadPassportNumberEvent()!=null){
					if(dialogInValidSessions==null){
						dialogInValidSessions=new LinkedList<PassSession>();
					}
					dialogInValidSessions.add(s);
				}
				continue;
			}
			if(gbaMills>=s.getSessionTimeoutMills()){
				if(noDialogInValidSessions==null){
					noDialogInValidSessions=new LinkedList<PassSession>();
				}
				noDialogInValidSessions.add(s);
			}
		}
		if(noDialogInValidSessions!=null && !noDialogInValidSessions.isEmpty()){
			Iterator<PassSession> it=noDialogInValidSessions.iterator();
			while(it.hasNext()){
				PassSession s=it.next();
				// Checked again because the session may have opened a dialog after it was
				// collected.
				if(s.getSessionState()!=SessionState.OPEN_DIALOG){
					invalidateSession(s);
				}
				it.remove();
			}
		}
		if(dialogInValidSessions!=null && !dialogInValidSessions.isEmpty()){
			int count=0;
			boolean handleOk=false;
			PassSession lastSaveSession=null;
			try{
				// Computed once for the whole batch, before any session is handled.
				handleOk=getTimeoutAutoPassOk();
				PassFilter saveFilter=ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter();
				for(PassSession s : dialogInValidSessions){
					try{
						
						// Skips dialogs answered after collection. Only sessions still in
						// OPEN_DIALOG count toward the reported total.
						if(s.getSessionState()!=SessionState.OPEN_DIALOG){
							continue;
						}
						count++;
						try{
							// Auto-pass path: the session is marked so the save filter can tell a
							// timeout pass, then saved through that filter. CAR_LEFT is set in
							// finally, so the state changes even when saving fails. A manually
							// triggered read is never passed this way.
							if(handleOk && s.getReadPassportNumberEvent()!=null && (!s.getReadPassportNumberEvent().isManualTrigger())){
								s.setAttribute("TIMEOUT_AUTO_PASS", Boolean.TRUE);
								try{
									if(saveFilter!=null){
										saveFilter.doFilter(s);
									}
								}catch(Exception ex){
									ServiceLog.getLog().warn("保存数据异常", ex);
								}finally{
									s.setSessionState(SessionState.CAR_LEFT);
								}
								// Remembered so that only the last auto-passed session refreshes
								// the record UI after the loop.
								lastSaveSession=s;
								continue;
							}
							// Cancel path. When a LAN manage host is connected and the dialog data
							// came from the box, the cancel record is removed; otherwise an
							// existing cancel record is saved. GUI_CANCEL and CANCELED are set in
							// finally, whatever the save outcome.
							try{
								if(s.getPassChannel().getLanConnectManageHostState()!=null && s.getAttribute("CONFIRM_SESSION_DATA_FROM_BOX")!=null){
									s.removeCancelPassRecord();
								}else if(s.getOpenDialogCacnelRecord()!=null){
									s.doSaveCancelPassRecrodIfExist(false, false);
								}
							}catch(Exception ex){
								ServiceLog.getLog().warn("保存取消放行数据异常", ex);
							}finally{
								s.setAttribute("GUI_CANCEL",Boolean.TRUE);
								s.setSessionState(SessionState.CANCELED);
							}
						}finally{
							// Whichever path ran, the dialog callback is asked to close the
							// window, and the session is then removed from the queue. The removal
							// sits in an inner finally, so a failing callback still evicts the
							// session.
							try{
								ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
								if(callback!=null){
									callback.doClosePassDialog(s);
								}
							}finally{
								invalidateSession(s);
							}
						}
					}catch(Exception ex){
						// A failure on one session is logged, and the loop goes on with the next
						// one.
						ServiceLog.getLog().warn(ex.getMessage(), ex);
					}
				}
			}finally{
				// One summary per batch: the outcome chosen by handleOk and the number of closed
				// dialogs. It is logged and raised synchronously as an information event of level
				// 3.
				if(count>0){
					String value=handleOk?"放行成功":"取消放行";
					String msg=new StringBuilder("检测到有超时未处理放行窗体，已当成").append(value).append("处理，并关闭窗体，本次关闭窗体数：").append(count).toString();
					ServiceLog.getLog().warn(msg);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,3));
				}
				// Runs in finally after every dialog was handled, passing the last saved session
				// as both arguments.
				if(lastSaveSession!=null){
					PassSuccessFilter.throwUpdateRecrodUI(lastSaveSession,lastSaveSession);
				}
			}
		}
	}
	
	/**
	 * Evicts non-dialog sessions whose age has reached their own timeout. Dialog sessions stay
	 * until checkSessionAndConfirmTimout or an explicit invalidate. Called by getSessions,
	 * getFirstSession and getLastSession. Example: a session created at 1 000 ms with a 5 000 ms
	 * timeout is evicted by any call at 6 000 ms or later.
	 */
	public void checkSession(){
		long currentTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();
		List<PassSession> noDialogInValidSessions=null;
		for(PassSession s : sessinQueue){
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
		if(noDialogInValidSessions!=null && !noDialogInValidSessions.isEmpty()){
			Iterator<PassSession> it=noDialogInValidSessions.iterator();
			while(it.hasNext()){
				PassSession s=it.next();
				// Checked again because a session may have opened a dialog between collection and
				// removal.
				if(s.getSessionState()!=SessionState.OPEN_DIALOG){
					invalidateSession(s);
				}
			}
		}
	}
	
	/**
	 * Shortens the timeout of every non-dialog session ahead of session, so each expires at most
	 * timeMills from now. Sessions from session onward are untouched, and a null session applies
	 * the cut to the whole queue. Negative delays count as 0, and timeouts already shorter are
	 * kept. Example: a session created 3 000 ms ago with a 30 000 ms timeout and timeMills 2 000
	 * gets a 5 000 ms timeout. It is removed by the first check two seconds later.
	 */
	public void invalidateAllSessionDelayBefore(int timeMills,PassSession session){
		if(timeMills < 0){
			timeMills=0;
		}
		long currentTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();
		for(PassSession s : sessinQueue){
			if(session!=null&&s==session){
				break;
			}
			if(s.getSessionState()!=SessionState.OPEN_DIALOG){
				int sessionTimeoutMills = (int)(currentTimeMills - s.getCreatedTimeMills()) +timeMills;
				if(s.getSessionTimeoutMills() > sessionTimeoutMills){
					s.resetSessionTimeoutMills(sessionTimeoutMills);
				}
			}
		}
	}
	
	/**
	 * Compares by identity. A session still PROCESSING is set to CANCELED before removal, so its
	 * listeners see the cancellation. Sessions in other states leave without a state change, and
	 * an unqueued session is ignored.
	 */
	public void invalidateSession(PassSession session){
		Iterator<PassSession> it=sessinQueue.iterator();
		while(it.hasNext()){
			PassSession se=it.next();
			if(se==session){
				if(session.getSessionState()==SessionState.PROCESSING){
					session.setSessionState(SessionState.CANCELED);
				}
				it.remove();
				break;
			}
		}
	}
	
	public List<OperationFuture<Integer>> openPole(){
		return openPole(null);
	}
	
	/**
	 * Raises the barriers without success messages. When a session is given, its car type decides
	 * whether each barrier is lowered again right after raising.
	 */
	public List<OperationFuture<Integer>> openPole(PassSession passSession){
		return openPole(false, passSession);
	}
	
	/**
	 * Turns the lights green on type-10 equipment of this channel whose action is a
	 * CarChannelDisplayAction that supports traffic lights. Errors are only logged, because
	 * openPole calls this from finally.
	 */
	public void lightGreen(){
		try{
			List<Equipment> clist=this.getEquipmentList(10);
			if(clist==null || clist.isEmpty()){
				return;
			}
			for(Equipment eq : clist){
				Object action=eq.getEquipmentAction();
				if(action!=null && action instanceof CarChannelDisplayAction){
					CarChannelDisplayAction c=(CarChannelDisplayAction)action;
					if(c.isSupportTrafficLights()){
						c.lightGreen(10);
					}
				}
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn(ex.getMessage());
		}
	}
	
	public List<OperationFuture<Integer>> downPole(){
		return downPole(false);
	}
	
	/**
	 * Sends a lower command to each type-9 equipment of the channel, casting its action to
	 * RoadBarrierAction. Failures and timeouts always raise a failure message; the success and
	 * no-barrier messages appear only when thowOpenSuccesMsg is set. Returns null when there is no
	 * barrier; otherwise one future per barrier, with an already-failed future for a barrier whose
	 * command threw.
	 */
	public List<OperationFuture<Integer>> downPole(boolean thowOpenSuccesMsg){
		List<Equipment> roadGateList=this.getEquipmentList(9);
		if(roadGateList ==null || roadGateList.isEmpty()){
			if(thowOpenSuccesMsg){
				String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(", 未配置道闸, 关闸失败!").toString();
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
			}
			return null;
		}
		boolean logCancelAlwaysOpenLog=false;
		List<OperationFuture<Integer>>  list=new ArrayList<OperationFuture<Integer>>(roadGateList.size());
		for(Equipment eq : roadGateList){
			try{
				RoadBarrierAction action=(RoadBarrierAction)eq.getEquipmentAction();
				// A barrier currently held open means this call cancels its always-open mode,
				// which is recorded after all commands are sent.
				if(action instanceof AlwaysOpenAction){
					if(((AlwaysOpenAction)action).isAlwaysOpen()){
						logCancelAlwaysOpenLog=true;
					}
				}
				OperationFuture<Integer> operation=action.doDownPoleAction();
				operation.addCompleteListener(new CompleteListener<Integer>() {
			
					public void operationComplete(
							OperationFuture<Integer> future) {

						// An exception, a missing result or a result other than 0 all count as
						// failure.
						if(future.getException()!=null||future.getResult()==null||future.getResult().intValue()!=0){
							doErr();
							return;
						}
						if(thowOpenSuccesMsg){
							String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",关闸成功!").toString();
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,1));
						}
					}
	
					public void waitCompleteTimeout() {
						doErr();
					}
					
					private void doErr(){
						String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",关闸失败!").toString();
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
					}
				});
				list.add(operation);
			}catch(Exception ex){
				OperationFutureHandler<Integer>  failedFuture=ServiceUtil.getServiceContext().createOperationFuture();
				failedFuture.setException(ex);
				list.add(failedFuture);
				ServiceLog.getLog().warn("", ex);
			}
		}
		// Saves the illegal-pass record for closing an always-open barrier on the work thread
		// pool. The capture and the database write therefore do not delay returning the futures;
		// errors are only logged.
		if(logCancelAlwaysOpenLog){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				
				public void run() {
					try{
						RecordSaveService recordService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
						recordService.saveIllegalPassRecord(0,"0","关闭道闸常开",null, getChannelNo(), captureOne(8),null,null);
					}catch(Throwable ex){
						String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(":保存关闭道闸常开数据错误!").toString();
						ServiceLog.getLog().warn(msg, ex);
					}
				}
			});
		}
		return list;
	}
	
	/**
	 * Raises every type-9 barrier on the channel and returns one future per barrier, or null when
	 * none is configured. lightGreen runs in finally, so the lights switch even when there is no
	 * barrier or a command throws.
	 */
	public List<OperationFuture<Integer>> openPole(boolean thowOpenSuccesMsg,PassSession passSession){
		try{
			List<Equipment> roadGateList=this.getEquipmentList(9);
			if(roadGateList ==null || roadGateList.isEmpty()){
				return null;
			}
			boolean downAfterRaise=false;
			// The YELLOW_PLATE_OPEN_IO2 channel strategy lists car type names separated by commas;
			// an empty value or Constants.NO_STR disables it. When a trimmed entry equals the
			// session's car type name, a lower command follows each raise. Example: the value ' A
			// , B ' matches car type B.
			if(passSession!=null){
				String io2Value=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(getChannelNo(), "YELLOW_PLATE_OPEN_IO2");
				if(io2Value!=null&&io2Value.length()>0&&!Constants.NO_STR.equals(io2Value)){
					String[] carTyps=io2Value.split(",");
					CarparkCarType carType=passSession.getCarType();
					if(carType!=null){
						for(String name : carTyps){
							if(name!=null&&(name=name.trim()).length()>0 && name.equals(carType.getCar_type_name())){
								downAfterRaise=true;
								break;
							}
						}
					}
				}
			}
			List<OperationFuture<Integer>>  list=new ArrayList<OperationFuture<Integer>>(roadGateList.size());
			for(Equipment eq : roadGateList){
				try{
					RoadBarrierAction action=(RoadBarrierAction)eq.getEquipmentAction();
					OperationFuture<Integer> operation=action.doRaisePoleAction();
					operation.addCompleteListener(new CompleteListener<Integer>() {
				
						public void operationComplete(
								OperationFuture<Integer> future) {

							if(future.getException()!=null||future.getResult()==null||future.getResult().intValue()!=0){
								doErr();
								return;
							}
							if(thowOpenSuccesMsg){
								String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",开闸成功!").toString();
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,1));
							}
						}
		
						public void waitCompleteTimeout() {
							doErr();
						}
						
						private void doErr(){
							String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",开闸失败!").toString();
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
						}
					});
					list.add(operation);
					// The lower command is sent without waiting for the raise future, and its own
					// result is not tracked.
					if(downAfterRaise){
						action.doDownPoleAction();
					}
				}catch(Exception ex){
					OperationFutureHandler<Integer>  failedFuture=ServiceUtil.getServiceContext().createOperationFuture();
					failedFuture.setException(ex);
					list.add(failedFuture);
					ServiceLog.getLog().warn("", ex);
				}
			}
			return list;
		}finally{
			lightGreen();
		}
	}
	
	/**
	 * Removes every session created strictly earlier than session, except those in OPEN_DIALOG.
	 * Sessions still PENDING, PROCESSING or WAIT_PAY are set to CANCELED first; others leave
	 * without a state change. Sessions with the same creation time stay. session must not be null.
	 */
	public void invalidateSessionBefore(PassSession session){
		Iterator<PassSession> it=sessinQueue.iterator();
		while(it.hasNext()){
			PassSession s=it.next();
			if(s.getCreatedTimeMills()<session.getCreatedTimeMills() && s!=session&& s.getSessionState()!=SessionState.OPEN_DIALOG){
				if(s.getSessionState()==SessionState.PENDING||
						s.getSessionState()==SessionState.PROCESSING||
						s.getSessionState()==SessionState.WAIT_PAY){
					s.setSessionState(SessionState.CANCELED);
				}
				it.remove();
			}
		}
	}
	
	/**
	 * Entry point for handling a session, which must already be PROCESSING or an
	 * IllegalStateException is thrown. For a user scan with a remote handler, a state listener is
	 * attached first, so each later state change, including the cancel below, produces a reply to
	 * the remote caller. A Throwable from doStartSession is not rethrown. It is logged and raised
	 * as a level-4 information event, voiced locally when no LAN manage host is connected, and
	 * leaves the session CANCELED.
	 */
	void startSession(final PassSession session){
		if(session.getSessionState()!=SessionState.PROCESSING){
			throw new IllegalStateException("session 状态错误！");
		}
		try{
			if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getRemoteExeHandler()!=null){
				session.addSessionStateChangeListener(new SessionStateChangeListener(){
		
					public void sessionStateChanged(PassSession session,SessionState oldState, SessionState newState) {
						// On cancel the remote caller gets a message for each forbid code recorded
						// by doStartSession. The codes are: 1 no permission, 2 duplicate entry, 3
						// not entered, 4 monthly card expired, 5 car park full, 6 blacklisted. A
						// generic cancelled message follows only if the handler is still open.
						if(newState==SessionState.CANCELED){
						    session.removeAttribute("PRE_ENTRY_RECORD_ID");
							if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
								if(session.getForbidPassExceptions()!=null){
									for(Integer exception : session.getForbidPassExceptions()){
										if( exception == 1){ 
											session.getReadPassportNumberEvent().triggerPassError("无权限，禁止通行");
										}else if(exception == 2){
											session.getReadPassportNumberEvent().triggerPassError("车/卡重复入场");
										}else if(exception == 3){
											session.getReadPassportNumberEvent().triggerPassError("车/卡未入场");
										}else if(exception == 4){
											session.getReadPassportNumberEvent().triggerPassError("月卡已过期");
										}else if(exception == 5){
											session.getReadPassportNumberEvent().triggerPassError("停车位已满，禁止入场");
										}else if(exception == 6){
											session.getReadPassportNumberEvent().triggerPassError("黑名单车，禁止通行");
										}
									}
								}
								if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
									session.getReadPassportNumberEvent().triggerPassError("放行已取消");
								}
							}
						}else if(newState==SessionState.OPEN_DIALOG){
							// An open dialog answers success when the channel exits some area or
							// the stored cost is positive. Otherwise the caller is told to wait
							// for the attendant, with error code 1.
							ChannelArea channelArea=(ChannelArea)session.getAttribute("channelArea");
							Cost cost=(Cost)session.getAttribute("pass_cost");
							if((channelArea!=null&&channelArea.getExitAreas()!=null&&!channelArea.getExitAreas().isEmpty())||(cost!=null&&cost.getActualCharge().doubleValue()>0)){
								Map<String,Object> result=new LinkedHashMap<String,Object>();
								result.put("responseCode", "0");
								result.put("responseMsg", "success");
								CommonRemoteServiceImpl.setQueryPassSessionResult(session, result);
								if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
									session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
								}
							}else{
								if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
									session.getReadPassportNumberEvent().triggerPassErrorAndCode("值班员正在确认您的信息，请耐心等候...", "1");
								}
							}
						}else if(newState==SessionState.WAIT_PAY){
							// Waiting for payment always answers success, with the session's query
							// result filled in.
							Map<String,Object> result=new LinkedHashMap<String,Object>();
							result.put("responseCode", "0");
							result.put("responseMsg", "success");
							CommonRemoteServiceImpl.setQueryPassSessionResult(session, result);
						    if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
						    	session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
						    }
						}else if(newState==SessionState.WAIT_CAR_LEAVE||newState==SessionState.CAR_LEAVING){
							// Once the car is let through, an entry channel sends the welcome
							// message, the pass time, and areaOut1 = 1 when the first entry area
							// is level 1. It also sends the entry record number and time from the
							// saved pass records. An exit channel sends the farewell message with
							// the exit cost. Both replies are sent only while the handler is open.
							if(!session.getReadPassportNumberEvent().getRemoteExeHandler().isDone()){
							    ChannelArea channelArea=(ChannelArea)session.getAttribute("channelArea");
							    if(channelArea!=null && channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
							    	Map<String,Object> result=new HashMap<String,Object>();
							    	result.put("responseCode", "0");
							    	result.put("responseMsg", "欢迎光临，请入场");
							    	Date passTime=(Date)session.getAttribute("passTime");
							    	if(passTime!=null){
								    	result.put("enterMills1",String.valueOf(passTime.getTime()));
							    	}
									if(channelArea.getEnterAreas().get(0).getArea_level()==1){
										result.put("areaOut1","1");
									}
									List<CarparkPassRecord> passRecordList=(List<CarparkPassRecord>)session.getAttribute("SAVED_PASSRECORD_LIST");
							    	if(passRecordList!=null && !passRecordList.isEmpty()){
							    		CarparkPassRecord r=passRecordList.get(0);
							    		// With several saved records, the one still open (entered,
							    		// not exited) in the first entry area is preferred;
							    		// otherwise the first record is used.
							    		if(passRecordList.size() > 1){
							    			String outAreaNo=channelArea.getEnterAreas().get(0).getArea_no();
							    			outAreaFind:{
							    			for(CarparkPassRecord r1 : passRecordList){
							    				if( r1.getEnter_time()!=null && r1.getExit_time()==null && outAreaNo.equals(r1.getArea_no())){
							    					r=r1;
							    					break outAreaFind;
							    				}
							    			}
							    			}
							    		}
							    		result.put("enter_record_no", r.getEnter_record_no());
								    	// A record without an entry time reports the current time
								    	// instead.
								    	result.put("pass_enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.getEnter_time()==null?(new Date()):r.getEnter_time()));	
							    	}
							        session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
							    }else{
							    	Map<String,Object> result=new HashMap<String,Object>();
							    	result.put("responseCode", "0");
							    	result.put("responseMsg", "一路顺风，请离场");
							        CommonRemoteServiceImpl.setExitCostPassSessionResult(session, result);
							        Date passTime=(Date)session.getAttribute("passTime");
							        if(passTime!=null){
								    	result.put("exitMills1",String.valueOf(passTime.getTime()));
							        }
							    	session.getReadPassportNumberEvent().getRemoteExeHandler().setResult(result);
							    }
							}
					    }
					}
				});
			}
			doStartSession(session);
		}catch(Throwable ex){
			try{
			String msg="";
			if(session.getReadPassportNumberEvent()!=null){
				msg=Constants.getMediumTypeDes(session.getReadPassportNumberEvent().getPassportMediumType())+"："+session.getReadPassportNumberEvent().getPassportNumber();
			}
			msg=getChannel().getChannel_name()+"："+"放行异常！内部错误！"+msg;
			LogUtil.getLog().error(msg, ex);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session, msg, 4));
			DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			try{
				// Local voice is skipped while a LAN manage host is connected.
				if(this.getLanConnectManageHostState()==null){
					displayVoiceService.playPassError(session);
				}
			}catch(Exception ex1){
				ServiceLog.getLog().warn("播报异常", ex1);
			}
			session.setSessionState(SessionState.CANCELED);
			}finally{
				session.setSessionState(SessionState.CANCELED);
			}
		}
	}
	
	/**
	 * Runs the carpark's cartype_script template with plateNumber, cameraType, plateColor,
	 * plateTypeDes and carTypeDes, each defaulting to an empty string. Output starting with
	 * 'plateType:' or 'carType:' has its remainder trimmed and matched against passport type names
	 * or car type names. Example: output 'carType: X' returns the car type named X. No script,
	 * other output, no match or an exception all give null; exceptions are logged as warnings.
	 */
	public static Object getScriptDefineType(String plate,PlateRecognizedEvent event){
		if(plate==null||plate.length()==0){
			return null;
		}
		String cartype_script=ServiceUtil.getServiceContext().getCarpark().getCartype_script();
		if(cartype_script!=null && cartype_script.length()!=0){
			try{
				Map<Object,Object> eMap=new HashMap<Object,Object>();
				eMap.put("plateNumber", plate);
				
				String cameraType="";
				String plateColor="";
				String plateTypeDes="";
				String carTypeDes="";
				
				if(event!=null){
					// cameraType comes from the driver name of the equipment that raised the
					// event; other drivers leave it empty.
					if(event.getSource() instanceof Equipment){
						Equipment eq=(Equipment)event.getSource();
						if(eq.getDriver()!=null&& eq.getDriver()!=null){
							if("brasavo_ice_ip_camera_driver".equals(eq.getDriver().getName())){
								cameraType="HX";
							} else if("brasavo_qy_ip_camera_driver".equals(eq.getDriver().getName())){
								cameraType="QY";
							} else if("brasavo_zhenshi_ip_camera_driver".equals(eq.getDriver().getName())){
								cameraType="ZS";
							}
						}
					}
					if(event.getPlateColor()!=null&& event.getPlateColor().length()>0){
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
				eMap.put("plateColor", plateColor);
				eMap.put("plateTypeDes", plateTypeDes);
				eMap.put("carTypeDes", carTypeDes);
				
				String plateTypePX="plateType:";
				String carTypePX="carType:";
				String exeResult=ServiceUtil.getServiceContext().getDynStringTemplate().createOneLineString(cartype_script, eMap).toString();
				if(exeResult==null||exeResult.length()==0){
					return null;
				}
				if(exeResult.startsWith("plateType:")){
					exeResult=exeResult.substring(plateTypePX.length()).trim();
					Map<String,CarparkPassportType> typeMap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
					for(CarparkPassportType c : typeMap.values()){
						if(exeResult.equals(c.getPassport_type_name())){
							return c;
						}
					}
					return null;
				} else if(exeResult.startsWith("carType:")){
					exeResult=exeResult.substring(carTypePX.length()).trim();
					Map<String,CarparkCarType> carTypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
					for(CarparkCarType c : carTypeMap.values()){
						if(exeResult.equals(c.getCar_type_name())){
							return c;
						}
					}
					return null;
				} else{
					return null;
				}
			}catch(Exception ex){
				ServiceLog.getLog().warn("类型脚本判断错误: "+ex.getMessage());
			}
		} 
		return null;
	}
		
	/**
	 * Looks up a type-2 attribute by name; its value must be exactly two comma-separated parts.
	 * '1,key' returns the passport type stored under key, and '2,key' the car type under key.
	 * Example: '2,C01' yields the car type keyed C01, while '1,a,b' or a value without a comma
	 * yields null.
	 */
	public static Object getCarTypeOrPlateType(String bindName){
		if(bindName==null||bindName.length()==0){
			return null;
		}
		Map<String,CarparkAttribute> bindMap=ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(2);
		if(bindMap!=null){
			CarparkAttribute attr=bindMap.get(bindName);
			if(attr==null)	{
				return null;
			}
			if(attr.getAttribute_value()==null||attr.getAttribute_value().length()==0){
				return null;
			}
			int comma=attr.getAttribute_value().indexOf(',');
			if(comma==-1){
				return null;
			}
			String[] typeParts=attr.getAttribute_value().split(",");
			if(typeParts.length!=2){
				return null;
			}
			if("1".equals(typeParts[0])){
				return ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(typeParts[1]);
			} else if("2".equals(typeParts[0])){
				return ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(typeParts[1]);
			}
		}
		return null;
	}
	
	/**
	 * Classifies the plate text in a fixed order and returns the type bound to the first matching
	 * category through the attribute lookup above. If a category has no binding, checking goes on
	 * with the eight-character rules, then the event's plate type text and colour. Plates shorter
	 * than three characters give null. Only one prefix or keyword category is tried, since those
	 * checks form an else-if chain.
	 */
	public static Object getCarTypeOrPlateType(String plate,PlateRecognizedEvent event){
		if(plate==null||plate.length()<3){
			return null;
		}
		Object carType=null;
		String thirdChar=null;
		//武警车牌
		if(plate.startsWith("WJ")||plate.indexOf("武警")!=-1){
			if((carType=getCarTypeOrPlateType("武警车"))!=null){
				return carType;
			}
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
			if((carType=getCarTypeOrPlateType("军车"))!=null){
				return carType;
			}
		}else if(plate.indexOf("警")!=-1){
			if((carType=getCarTypeOrPlateType("警车"))!=null){
				return carType;
			}
		}else if(plate.indexOf("学")!=-1){
			if((carType=getCarTypeOrPlateType("教练车"))!=null){
				return carType;
			}
		}else if(plate.indexOf('使')!=-1){
			if((carType=getCarTypeOrPlateType("大使馆车"))!=null){
				return carType;
			}
		}else if(plate.indexOf('领')!=-1){
			if((carType=getCarTypeOrPlateType("领事馆车"))!=null){
				return carType;
			}
		}else if(plate.charAt(1)=='O'){
			if((carType=getCarTypeOrPlateType("O牌车"))!=null){
				return carType;
			}
		}else if(plate.indexOf('港')!=-1){
			if((carType=getCarTypeOrPlateType("香港牌车"))!=null){
				return carType;
			}
		}else if(plate.indexOf('澳')!=-1){
			if((carType=getCarTypeOrPlateType("澳门牌车"))!=null){
				return carType;
			}
		}
		// For eight-character plates, the third character selects electric (D, A, B, C, E) or
		// hybrid (F, G, H, J, K) small cars. Otherwise the last character selects electric or
		// hybrid large cars. An unmatched or unbound case falls back to the general
		// eight-character binding. Example: a plate whose third character is F tries the hybrid
		// small car binding first.
		if(plate.length()==8){
			thirdChar=plate.substring(2, 3);
			if(thirdChar.equals("D")||thirdChar.equals("A")||thirdChar.equals("B")||thirdChar.equals("C")||thirdChar.equals("E")){
				if((carType=getCarTypeOrPlateType("纯电动小车"))!=null){
					return carType;
				}
			} else if(thirdChar.equals("F")||thirdChar.equals("G")||thirdChar.equals("H")||thirdChar.equals("J")||thirdChar.equals("K")){
				if((carType=getCarTypeOrPlateType("混动小车"))!=null){
					return carType;
				}
			}else if(plate.endsWith("D")||plate.endsWith("A")||plate.endsWith("B")||plate.endsWith("C")||plate.endsWith("E")){
				if((carType=getCarTypeOrPlateType("纯电动大车"))!=null){
					return carType;
				}
			} else if(plate.endsWith("F")||plate.endsWith("G")||plate.endsWith("H")||plate.endsWith("J")||plate.endsWith("K")){
				if((carType=getCarTypeOrPlateType("混动大车"))!=null){
					return carType;
				}
			}
			if((carType=getCarTypeOrPlateType("8位数车牌"))!=null){
				return carType;
			}
		}
		// Event data comes last: first the plate type text (military, armed police, police,
		// coach), then the colour (white, yellow, black, green). The first keyword found decides
		// which binding is tried.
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
					if((carType=getCarTypeOrPlateType("军车"))!=null){
						return carType;
					}
				}else if(plateTypeDes.indexOf("武警")!=-1){
					if((carType=getCarTypeOrPlateType("武警车"))!=null){
						return carType;
					}
				}else if(plateTypeDes.indexOf("警车")!=-1){
					if((carType=getCarTypeOrPlateType("警车"))!=null){
						return carType;
					}
				}else if(plateTypeDes.indexOf("教练")!=-1){
					if((carType=getCarTypeOrPlateType("教练车"))!=null){
						return carType;
					}
				}
			}
			if(plateColor!=null&&plateColor.length()>0){
				if(plateColor.indexOf("白")!=-1){
					if((carType=getCarTypeOrPlateType("白牌车"))!=null){
						return carType;
					}
				}  else if(plateColor.indexOf("黄")!=-1){
					if((carType=getCarTypeOrPlateType("黄牌车"))!=null){
						return carType;
					} 
				} else if(plateColor.indexOf("黑")!=-1){
					if((carType=getCarTypeOrPlateType("黑牌车"))!=null){
						return carType;
					}
				} else if(plateColor.indexOf("绿")!=-1){
					if((carType=getCarTypeOrPlateType("绿牌车"))!=null){
						return carType;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same classification order as getCarTypeOrPlateType, but returns the category name and stops
	 * at the first matching category. An eight-character plate that passes the earlier checks
	 * therefore always yields one of the five eight-character names and never reaches the event
	 * checks.
	 */
	public static String getCarTypeString(String plate,PlateRecognizedEvent event){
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
	
	/**
	 * Builds an unsaved passport for a plate: id 0, passport_no '0', medium type 6, the plate as
	 * both number and registered plate, zero balances and the current time for every timestamp.
	 * Passport type and car type start as the first cached entries numbered 0. A script or
	 * plate-based type may then replace one of them, and with needqueryDefaultCarType the most
	 * recent remembered car type for the plate may override the car type.
	 */
	public static CarparkPassport createTempDynCarparkPassport(String plate,boolean needqueryDefaultCarType,SqlSession session){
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
		
		Map<String,CarparkPassportType> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		
		//设置临停类型
		for(Map.Entry<String, CarparkPassportType> e: vmap.entrySet()){
			// Map iteration order decides which entry wins when several are numbered 0.
			if(e.getValue().getPassport_type_number()==0){
				passport.setPassport_type_no(e.getKey());
				break;
			}
		}
		
		Map<String,CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		for(Map.Entry<String,CarparkCarType> e : cartypeMap.entrySet()){
			if(e.getValue().getCar_type_number()==0){
				passport.setCar_type_no(e.getKey());
				break;
			}
		}
		Object typeObject=getScriptDefineType(plate,null);
		if(typeObject==null){
			typeObject=getCarTypeOrPlateType(plate,null);
		}
		if(typeObject!=null){
			if(typeObject instanceof CarparkPassportType){
				CarparkPassportType t=(CarparkPassportType)typeObject;
				// A derived passport type is rejected when its pass type is 1, 2 or 5, or 0 with
				// use_muti_car 1, which keeps the default temporary type.
				if(t.getPass_type().intValue()==2||
				   t.getPass_type().intValue()==1||
				   t.getPass_type().intValue()==5||
				   (t.getPass_type().intValue()==0&&t.getUse_muti_car().intValue()==1)){
						t=null;
				}
				if(t!=null){
					passport.setPassport_type_no(t.getPassport_type_no());
				}
			} else if(typeObject instanceof CarparkCarType){
				passport.setCar_type_no(((CarparkCarType)typeObject).getCar_type_no());
			}
		}
		
		// Memory window in days: 180 when unset, clamped to 0..365, and 0 when unparsable, which
		// turns the lookup off. Example: '400' becomes 365, '-3' becomes 0.
		String mendDaysValue=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
		if(mendDaysValue==null || mendDaysValue.length()==0){
			mendDaysValue="180";
		}
		int mendDays=0;
		try{
			mendDays=Integer.parseInt(mendDaysValue);
			if(mendDays<0){
				mendDays=0;
			} else if(mendDays>365){
				mendDays=365;
			}
		}catch(Exception ex){
			mendDays=0;
		}
		if(needqueryDefaultCarType && mendDays>0 && passport.getRegister_plate()!=null && passport.getRegister_plate().length()>0){
			CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CarparkPlateCarType type=null;
			Pagination pagination=new Pagination();
			pagination.setNeedQueryCount(false);
			pagination.setRecordsCount(1L);
			pagination.setPageSize(1);
			pagination.setGotoPage(1);
			// The cutoff is now minus the window, with milliseconds cleared. Only plate car type
			// rows updated after it count; they are ordered newest id first and a single row is
			// fetched without a count query.
			Calendar cutoff=Calendar.getInstance();
			cutoff.set(Calendar.MILLISECOND, 0);
			cutoff.add(Calendar.DAY_OF_YEAR, 0-mendDays);
			SearchParam searchParam=new SearchParam().setQueryFields(new String[]{"car_type_no","id"})//
			.addEQ("plate_number", passport.getRegister_plate())//
			.addGT("last_updated_time", cutoff.getTime())//
			.setOrerbySql("id DESC");
			// A given SqlSession keeps the query inside the caller's session; otherwise the DAO
			// runs it on its own.
			if(session==null){
				type=commonDaoService.selectOne(searchParam,CarparkPlateCarType.class,pagination);
			}else{
				type=commonDaoService.selectOne(session,searchParam,CarparkPlateCarType.class,pagination);
			}
			// The remembered car type is applied only if it still exists in the cache.
			if(type!=null && type.getCar_type_no()!=null && type.getCar_type_no().length()>0){
				CarparkCarType t=cartypeMap.get(type.getCar_type_no());
				if(t!=null){
					passport.setCar_type_no(type.getCar_type_no());
				}
			}
		}
		return passport;
	}
	
	/**
	 * Session variant of the static builder. Number and medium type come from the read event. The
	 * registered plate is the number for medium type 6, else the plate event's plate, else the
	 * read event's plate. It also copies vehicle colour and logo, takes the temporary type through
	 * getTempPassportType, and skips type derivation for user scans. It always consults the car
	 * type memory and falls back to YELLOW_PLATE_CAR_TYPE for yellow plates. The resulting car
	 * type number is stored as DEFAULT_SYSTEM_TEMP_CARTYPE_NO.
	 */
	private CarparkPassport createTempDynCarparkPassport(PassSession session){
		CarparkPassport passport=new CarparkPassport();
		passport.setId(0L);
		passport.setPassport_no("0");
		passport.setCar_owner_no(null);
		
		passport.setPassport_number(session.getReadPassportNumberEvent().getPassportNumber());
		passport.setMedium_type(session.getReadPassportNumberEvent().getPassportMediumType());
		if(session.getReadPassportNumberEvent().getPassportMediumType()==6){
			passport.setRegister_plate(session.getReadPassportNumberEvent().getPassportNumber());
		} else{
			if(session.getPlateRecognizedEvent()!=null){
				passport.setRegister_plate(session.getPlateRecognizedEvent().getPlateNumber());
			} else if(session.getReadPassportNumberEvent().getPlateNumber()!=null&&session.getReadPassportNumberEvent().getPlateNumber().length()>0){
				passport.setRegister_plate(session.getReadPassportNumberEvent().getPlateNumber());
			}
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
		
		//设置临停类型
		CarparkPassportType carparkPassportType=getTempPassportType(getChannelNo(),passport.getPassport_number(),passport.getMedium_type());
		if(carparkPassportType!=null){
			passport.setPassport_type_no(carparkPassportType.getPassport_type_no());
		}
		
		Map<String,CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		for(Map.Entry<String,CarparkCarType> e : cartypeMap.entrySet()){
			if(e.getValue().getCar_type_number()==0){
				passport.setCar_type_no(e.getKey());
				break;
			}
		}
		
		Object typeObject=null;
		if(session.getReadPassportNumberEvent()!=null&&!session.getReadPassportNumberEvent().isUserScan()){
			// getPassPlate, not the read number, feeds the type rules, and the plate event
			// supplies colour and type text.
			String plate=session.getPassPlate();
			typeObject=getScriptDefineType(plate,null);
			if(typeObject==null){
				typeObject=getCarTypeOrPlateType(plate,session.getPlateRecognizedEvent());
			}
		}
		if(typeObject!=null){
			if(typeObject instanceof CarparkPassportType){
				CarparkPassportType t=(CarparkPassportType)typeObject;
				if(t.getPass_type().intValue()==2||
				   t.getPass_type().intValue()==1||
				   t.getPass_type().intValue()==5||
				   (t.getPass_type().intValue()==0&&t.getUse_muti_car().intValue()==1)){
						t=null;
				}
				if(t!=null){
					passport.setPassport_type_no(t.getPassport_type_no());
				}
			} else if(typeObject instanceof CarparkCarType){
				passport.setCar_type_no(((CarparkCarType)typeObject).getCar_type_no());
			}
		}
		
		String mendDaysValue=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
		if(mendDaysValue==null || mendDaysValue.length()==0){
			mendDaysValue="180";
		}
		int mendDays=0;
		try{
			mendDays=Integer.parseInt(mendDaysValue);
			if(mendDays<0){
				mendDays=0;
			} else if(mendDays>365){
				mendDays=365;
			}
		}catch(Exception ex){
			mendDays=0;
		}
		boolean findSeted=false;
		if(mendDays>0 && passport.getRegister_plate()!=null && passport.getRegister_plate().length()>0){
			CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CarparkPlateCarType type=null;
			Pagination pagination=new Pagination();
			pagination.setNeedQueryCount(false);
			pagination.setRecordsCount(1L);
			pagination.setPageSize(1);
			pagination.setGotoPage(1);
			Calendar cutoff=Calendar.getInstance();
			cutoff.set(Calendar.MILLISECOND, 0);
			cutoff.add(Calendar.DAY_OF_YEAR, 0-mendDays);
			type=commonDaoService.selectOne(new SearchParam().setQueryFields(new String[]{"car_type_no","id"})//
				.addEQ("plate_number", passport.getRegister_plate())//
				.addGT("last_updated_time", cutoff.getTime())//
				.setOrerbySql("id DESC")
				,CarparkPlateCarType.class,pagination);
			if(type!=null && type.getCar_type_no()!=null && type.getCar_type_no().length()>0){
				CarparkCarType t=cartypeMap.get(type.getCar_type_no());
				if(t!=null){
					passport.setCar_type_no(type.getCar_type_no());
					findSeted=true;
				}
			}
		}
		//没有记忆车型时，黄牌车使用策略配置的黄牌车车型
		if(!findSeted){
			// Needs a plate event whose colour contains the yellow character, and is skipped for a
			// manual trigger still showing the '请输入车牌' placeholder. The strategy value is a car
			// type key and is ignored when not cached.
			if((session.getReadPassportNumberEvent()==null||!session.getReadPassportNumberEvent().isManualTrigger()||!"请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber()))&&session.getPlateRecognizedEvent()!=null&& session.getPlateRecognizedEvent().getPlateColor()!=null&&
				session.getPlateRecognizedEvent().getPlateColor().length()>0&&session.getPlateRecognizedEvent().getPlateColor().indexOf('黄')!=-1){
				String yellowCarTypeValue=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("YELLOW_PLATE_CAR_TYPE");
				if(yellowCarTypeValue!=null&&yellowCarTypeValue.length()>0){
					CarparkCarType t=cartypeMap.get(yellowCarTypeValue);
					if(t!=null){
						passport.setCar_type_no(t.getCar_type_no());
					}
				}
			}
		}
		if(passport.getCar_type_no()!=null){
			session.setAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO", passport.getCar_type_no());
		}
		return passport;
	}
	
	/**
	 * First cached car type numbered 0, or null. Used as the default whenever a passport's car
	 * type is not cached.
	 */
	public static CarparkCarType getTimepDynCarType(){
		Map<String,CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		for(Map.Entry<String,CarparkCarType> e : cartypeMap.entrySet()){
			if(e.getValue().getCar_type_number()==0){
				return e.getValue();
			}
		}
		return null;
	}
	
	/**
	 * A scanned passport (medium type 1 with one of the four scan prefixes) may use the temporary
	 * type named by CHANNEL_SCAN_PASSPORT_TEMP_TYPE_NO, but only if that type has pass type 0 and
	 * use_muti_car 0. Every other case falls back to getTempDynPassportType. Example: 'wx-123' on
	 * medium 1 qualifies, 'WX-123' does not.
	 */
	public static CarparkPassportType getTempPassportType(String channelNo,String passportNumber,Integer mediaType){
		//扫码通行证可按通道策略使用指定的临停类型
		if(mediaType!=null && mediaType.intValue()==1&&passportNumber!=null&&passportNumber.length()>0&&channelNo!=null&&channelNo.length()>0){
			boolean isScan=passportNumber.startsWith("wx-")||passportNumber.startsWith("WX_")||passportNumber.startsWith("AL_")||passportNumber.startsWith("al-");
			if(isScan){
				String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo,"CHANNEL_SCAN_PASSPORT_TEMP_TYPE_NO");
				if(sv!=null&&sv.length()>0){
					CarparkPassportType p=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(sv);
					if(p!=null&&p.getPass_type().intValue()==0&&p.getUse_muti_car().intValue()==0){
						return p;
					}
				}
			}
		}
		return getTempDynPassportType();
	}
	
	/**
	 * First cached passport type numbered 0, which this class uses as the temporary type; null if
	 * there is none.
	 */
	public static CarparkPassportType getTempDynPassportType(){
		Map<String,CarparkPassportType> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		//设置临停类型
		for(Map.Entry<String, CarparkPassportType> e: vmap.entrySet()){
			if(e.getValue().getPassport_type_number()==0){
				return e.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Builds a PassVo for a plate without a session. It takes the newest medium-type-6 passport
	 * with that number in the project, or a temporary one when none exists or its type is not
	 * cached. The car type falls back to the default, and the car owner is loaded when referenced.
	 * A pass-type-2 passport that has not started, or was stopped before passTime, is switched to
	 * the temporary type. A null sqlSession runs the queries outside any caller session; an empty
	 * plate returns null.
	 */
	public static PassVo getPassVo(String plateNumber,SqlSession sqlSession,Date passTime){
		if(plateNumber==null||plateNumber.length()==0){
			return null;
		}
		CommonDaoService daoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam searchParam=new SearchParam().addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
				.addEQ("passport_number", plateNumber)
				.addEQ("medium_type", 6)
				.setOrerbySql("created_time DESC");
		
		CarparkPassport passport=null;
		if(sqlSession==null){
			passport=daoService.selectOne(searchParam,CarparkPassport.class);
		}else{
			passport=daoService.selectOne(sqlSession,searchParam,CarparkPassport.class);
		}
		if(passport==null){
			passport=createTempDynCarparkPassport(plateNumber,true,sqlSession);
		} else{
			CarparkPassportType passportType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
			if(passportType==null){
				ServiceLog.getLog().warn("注册车牌的车牌/卡类型无法找到! 编号:"+passport.getPassport_type_no()+",注册车牌："+passport.getRegister_plate());
				passport=createTempDynCarparkPassport(plateNumber,true,sqlSession);
			}
		}
		CarparkPassportType passportType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
		CarparkCarType carType=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
		if(carType==null){
			carType=getTimepDynCarType();
		}
		
		CarparkCarOwner carOwner=null;
		if(passport.getCar_owner_no()!=null&&passport.getCar_owner_no().length()>0){
			searchParam=new SearchParam().addEQ("project_id", ServiceUtil.getServiceContext().getProjectId()).addEQ("car_owner_no", passport.getCar_owner_no());
			if(sqlSession==null){
				carOwner=daoService.selectOne(searchParam,CarparkCarOwner.class);
			}else{
				carOwner=daoService.selectOne(sqlSession,searchParam,CarparkCarOwner.class);
			}
		}
		//检查月租车有效期
		if(passportType!=null && passTime!=null){
			boolean isNotStart=false;
			boolean isStop=false;
			// Not started means the start date is after passTime; stopped means state 2 with a
			// stop date before passTime. Example: a start date of tomorrow gives not started
			// whatever the state.
			if(passportType.getPass_type().intValue()==2){
				//判断未启用
				isNotStart=passport.getStart_date()!=null&&passport.getStart_date().after(passTime);
				//判断是否已停用
				isStop=passport.getPassport_state()==2&&passport.getStop_date()!=null&&passport.getStop_date().before(passTime);
				if(isNotStart||isStop){
					CarparkPassportType passportType1=getTempDynPassportType();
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
	
	/**
	 * True only when the read event carries a detected pass event of media type IC or ID.
	 */
	public boolean isSwipeCard(PassSession session){
		if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().getDetectedPassEvent()!=null&&
		  (session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType()==MediaType.IC||
		  session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType()==MediaType.ID)){
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves everything the pass filters need, then runs the filter chain. The passport and its
	 * type are fixed first, then validity, blacklist, owner, presence records, exit area,
	 * multi-car handling and car type; only then are the session attributes written. Early returns
	 * cancel the session after recording a forbid code. Missing configuration throws
	 * IllegalStateException, which startSession turns into a cancel. Per-run state is reset at the
	 * top so a repeated call starts clean.
	 */
	public void doStartSession(final PassSession session) throws Throwable{
		session.setDsiplay1MsgWhenMoney(null);
		// Cancels a pending redisplay task left by an earlier run; errors from cancel are ignored.
		ScheduledFuture<?> displayTask=session.getReDisplayPayMsg1Task();
		if(displayTask!=null){
			try{
				displayTask.cancel(true);
			}catch(Exception ex0){
				
			}
			session.setReDisplayPayMsg1Task(null);
		}
		session.removeAttribute("NO_ENTRY_MARCH_RECORD");
		// New sets on each run. Below, codes 1, 6, 7 and 8 are added as forbid, 6 as confirm, and
		// 7, 8 and 9 as allow.
		session.setAllowPassExcetpions(new CopyOnWriteArraySet<Integer>());
		session.setForbidPassExceptions(new CopyOnWriteArraySet<Integer>());
		session.setConfirmPassExceptions(new CopyOnWriteArraySet<Integer>());
		
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		boolean isInputPlate=false;
		// A manual trigger whose number is still the placeholder means the plate must be typed in,
		// so the passport and presence lookups are skipped.
		if(session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger()&&"请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			isInputPlate=true;
		}
		if(session.getAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO")!=null){
			session.removeAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO");
		}
		
		CarparkPassport passport=null;
		CarparkCarType carType=null;
		CarparkPassportType passportType=null;
		boolean userScan=false;
		boolean forceTemp=false;
		boolean isSwipeCard=isSwipeCard(session);
		if(session.getReadPassportNumberEvent()!=null){
			userScan=session.getReadPassportNumberEvent().isUserScan();
			forceTemp=session.getReadPassportNumberEvent().isForceTemp();
		}
		
		if(isInputPlate){
			//手工输入车牌时不查询通行证
		} else if(isSwipeCard){
			passport=commonDaoService.selectOne(new SearchParam().addEQ("carpark_id", carpark_id)
		    .addEQ("passport_number", session.getReadPassportNumberEvent().getPassportNumber())
		    .addEQ("medium_type", session.getReadPassportNumberEvent().getPassportMediumType())
		    .setOrerbySql("created_time DESC"), CarparkPassport.class);
			if(passport==null){
				session.getForbidPassExceptions().add(1);
			    DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					if(this.getLanConnectManageHostState()==null){
						displayVoiceService.unRegisterCard(session);
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("播报异常", ex);
				}
				session.setSessionState(SessionState.CANCELED);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, getChannel().getChannel_name()+"："+"卡号【"+session.getReadPassportNumberEvent().getPassportNumber()+"】未注册", 4));
				return;
			}
		} else{
			// A user scan uses the medium-type-6 passport for its plate unless forceTemp is set.
			// It then takes the scanned number and medium type, so the presence lookups use the
			// scan identity.
			if(userScan){
				if(session.getReadPassportNumberEvent().getPlateNumber()!=null && session.getReadPassportNumberEvent().getPlateNumber().length()>0 && !forceTemp){
					passport=commonDaoService.selectOne(new SearchParam().addEQ("carpark_id", carpark_id).addEQ("passport_number", session.getReadPassportNumberEvent().getPlateNumber())
					.addEQ("medium_type",6).setOrerbySql("created_time DESC"),CarparkPassport.class);
					//使用扫码的通行证号
					if(passport!=null){
						passport.setPassport_number(session.getReadPassportNumberEvent().getPassportNumber());
						passport.setMedium_type(session.getReadPassportNumberEvent().getPassportMediumType());
					}
				}
			} else{
			    // Other reads are looked up by number and medium type; a plate read that misses is
			    // retried against register_plate.
			    passport=commonDaoService.selectOne(new SearchParam().addEQ("carpark_id", carpark_id)
			    .addEQ("passport_number", session.getReadPassportNumberEvent().getPassportNumber())
			    .addEQ("medium_type", session.getReadPassportNumberEvent().getPassportMediumType())
			    .setOrerbySql("created_time DESC"),CarparkPassport.class);
			    if(passport==null && session.getReadPassportNumberEvent().getPassportMediumType()==6){
				    passport=commonDaoService.selectOne(new SearchParam().addEQ("carpark_id", carpark_id)
				    .addEQ("register_plate", session.getReadPassportNumberEvent().getPassportNumber())
									    .setOrerbySql("created_time DESC"),CarparkPassport.class);
			    }
			    //车牌模糊匹配
				    try{
					    // Fuzzy matching runs only after the exact lookups fail, and only for an
					    // automatic plate read whose plate equals the recognized plate event.
					    // CHANNEL_PLATE_LIKE picks mode 1 or 2; any error just logs a warning.
					    if(passport==null&&!session.getReadPassportNumberEvent().isManualTrigger()&&session.getReadPassportNumberEvent().getPlateNumber()!=null&&
							    session.getReadPassportNumberEvent().getPassportMediumType()==6&&
							    session.getPlateRecognizedEvent()!=null&&
							    session.getReadPassportNumberEvent().getPlateNumber().equals(session.getPlateRecognizedEvent().getPlateNumber())){
						    String strv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(session.getPassChannel().getChannelNo(),"CHANNEL_PLATE_LIKE");
						    if(strv!=null && strv.length()>0){
							    if("1".equals(strv)){
								    String regPlate=session.getPlateRecognizedEvent().getPlateNumber();
								    String first=regPlate.substring(0, 1);
								    String last=regPlate.substring(1);
								    // Mode 1 needs a first character encoded as two GBK bytes. A
								    // candidate of the same length as the recognized plate ranks
								    // 0, one equal to the plate without its first character ranks
								    // 1, and others are dropped. Lowest rank wins, then lowest id.
								    // Example: for a seven-character plate, a seven-character
								    // candidate beats a six-character one equal to the tail.
								    if(first.getBytes("GBK").length==2){
									    List<CarparkPassport> plist=commonDaoService.selectList(new SearchParam().addEQ("carpark_id", carpark_id)
									    .addLeftLike("passport_number", last).addEQ("medium_type", 6),CarparkPassport.class,null);
									    if(plist!=null && !plist.isEmpty()){
										    PriorityQueue<KeyValueEntry<CarparkPassport,Integer>> pq=new PriorityQueue<KeyValueEntry<CarparkPassport,Integer>>(10,new Comparator<KeyValueEntry<CarparkPassport,Integer>>(){

											    @Override
											    public int compare(
													    KeyValueEntry<CarparkPassport, Integer> o1,
													    KeyValueEntry<CarparkPassport, Integer> o2) {
												    int result=o1.getValue().compareTo(o2.getValue());
												    if(result==0){
													    result=o1.getKey().getId().compareTo(o2.getKey().getId());
												    }
												    return result;
											    }
										    
										    });
										    for(CarparkPassport p : plist){
											    if(p.getPassport_number().length()==regPlate.length()){
												    pq.offer(new KeyValueEntry<CarparkPassport,Integer>(p, 0));
											    }else {
												    if(last.equals(p.getPassport_number())){
													    pq.offer(new KeyValueEntry<CarparkPassport,Integer>(p, 1));
												    }
											    }
										    }
										    if(!pq.isEmpty()){
											    KeyValueEntry<CarparkPassport,Integer> entry=pq.poll();
											    if(entry!=null){
												    passport=entry.getKey();
												    if(passport!=null){
														// The read event is rewritten to the matched
														// passport, so later lookups and records use it.
														session.getReadPassportNumberEvent().setPassportNumber(passport.getPassport_number());
														session.getReadPassportNumberEvent().setPassportMediumType(passport.getMedium_type());
														session.getReadPassportNumberEvent().setPlateNumber(passport.getRegister_plate());
													}
												    
											    }
										    }
									    }
								    }
							    }else if ("2".equals(strv)){
								    // Mode 2 checks every plate passport with
								    // ApplicationService.plateEquals and the argument 1. Matches
								    // whose first character differs from the plate's rank ahead of
								    // those with the same first character, then lowest id wins.
								    // Only id and number are loaded, so the winner is reloaded in
								    // full by id.
								    String regPlate=session.getPlateRecognizedEvent().getPlateNumber();
								    SearchParam sp=new SearchParam().addEQ("carpark_id", carpark_id).addEQ("medium_type", 6);
								    sp.setQueryFields(new String[]{"id","passport_number"});
								    List<CarparkPassport> plist=commonDaoService.selectList(sp,CarparkPassport.class,null);
								    if(plist!=null && !plist.isEmpty()){
									    PriorityQueue<KeyValueEntry<CarparkPassport,Integer>> pq=new PriorityQueue<KeyValueEntry<CarparkPassport,Integer>>(10,new Comparator<KeyValueEntry<CarparkPassport,Integer>>(){

										    @Override
										    public int compare(
												    KeyValueEntry<CarparkPassport, Integer> o1,
												    KeyValueEntry<CarparkPassport, Integer> o2) {
											    int result=o1.getValue().compareTo(o2.getValue());
											    if(result==0){
												    result=o1.getKey().getId().compareTo(o2.getKey().getId());
											    }
											    return result;
										    }
								    
									    });
									    ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
									    String first=regPlate.substring(0, 1);
									    for(CarparkPassport p : plist){
										    if(applicationService.plateEquals(regPlate, p.getPassport_number(), 1)){
											    if(!p.getPassport_number().substring(0,1).equals(first)){
												    pq.add(new KeyValueEntry<CarparkPassport,Integer>(p, 0));
											    }else {
												    pq.add(new KeyValueEntry<CarparkPassport,Integer>(p, 1));
											    }
										    }
									    }
									    if(!pq.isEmpty()){
										    KeyValueEntry<CarparkPassport,Integer> entry=pq.poll();
										    if(entry!=null){
											    passport=commonDaoService.selectOne(new SearchParam().addEQ("id", entry.getKey().getId()),CarparkPassport.class);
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
					    ServiceLog.getLog().warn("模糊匹配算法异常！"+ex);
				    }
			}
		}
		// No passport, or one whose type is not cached, falls back to a temporary passport, and
		// the database passport is cleared. A found passport stores passport.clone() as the
		// database passport.
		if(passport==null){
			passport=createTempDynCarparkPassport(session);
			session.setDatabasePassport(null);
		} else{
			CarparkPassportType passportType1=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
			if(passportType1==null){
				ServiceLog.getLog().warn("注册车牌的车牌/卡类型无法找到! 编号:"+passport.getPassport_type_no()+",注册车牌："+passport.getRegister_plate());
				passport=createTempDynCarparkPassport(session);
				session.setDatabasePassport(null);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(new InformationEvent(this, "注册车牌的车牌/卡类型无法找到！这将使用临停车放行！注册车牌："+passport.getRegister_plate(),3));
			} else{
				session.setDatabasePassport(passport.clone());
			}
		}
		session.setPassport(passport);
		// Even the temporary passport needs a cached type; otherwise the run aborts.
		passportType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
		if(passportType==null){
			throw new IllegalStateException("无法找到通行证类型，编号:"+passport.getPassport_type_no());
		}
		
		if(session.getDatabasePassport()!=null){
			session.setDatabasePassportType(passportType);
		}else{
			session.setDatabasePassportType(null);
		}
		Date passTime=null;
		// After a dialog confirmation or an unpaid or unconfirmed pass-through, the earlier pass
		// time is reused, so the repeated run works with the same moment. Otherwise the current
		// time with milliseconds cleared is used.
		if(session.getAttribute("GUI_CONFIRM")!=null || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null){
			passTime=(Date)session.getAttribute("passTime");
		}
		if(passTime==null){
			//当前时间，去掉毫秒
			Calendar cl=Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			passTime=cl.getTime();
		}
		boolean isNotStart=false;
		boolean isStop=false;
		// Pass type 2 validity. A card outside its valid window is refused with forbid code 7 (not
		// started) or 8 (stopped). Other media are switched to the temporary type and later get
		// allow code 7 or 8.
		if(passportType.getPass_type().intValue()==2){
			//判断未启用
			isNotStart=passport.getStart_date()!=null&&passport.getStart_date().after(passTime);
			//判断是否已停用
			isStop=passport.getPassport_state()==2&&passport.getStop_date()!=null&&passport.getStop_date().before(passTime);
			if(isNotStart||isStop){
				if(isSwipeCard){
					session.getForbidPassExceptions().add(isNotStart?7:8);
					DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					try{
						if(this.getLanConnectManageHostState()==null){
							if(isNotStart){
								displayVoiceService.monthCardNotStarted(session);
							}else{
								displayVoiceService.monthCardStopped(session);
							} 
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn("播报异常", ex);
					}
					session.setSessionState(SessionState.CANCELED);
					String txt=isNotStart?"月卡未启用【"+passport.getPassport_number()+"】":"月卡已停用【"+passport.getPassport_number()+"】";
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, getChannel().getChannel_name()+"："+txt+"禁止通行！", 4));
					return;
				}else{
					passportType=getTempPassportType(getChannelNo(),passport.getPassport_number(),passport.getMedium_type());
					if(passportType==null){
						throw new IllegalStateException("无法找到临时通行证类型，数据存在丢失？请检查!");
					}
					passport.setPassport_type_no(passportType.getPassport_type_no());
				}
			}
		}
		
		session.setPassportType(passportType);
		boolean isBlackList=false;
		// Passport state 1 is handled as a blacklist entry. Manual triggers and confirmed passes
		// only get confirm code 6 further down. Automatic reads are refused with forbid code 6,
		// voiced locally and cancelled.
		if(passport.getPassport_state()!=null&&passport.getPassport_state().intValue()==1){
			//手工触发或人工确认时只标记黑名单
			if(session.getReadPassportNumberEvent().isManualTrigger()||session.getAttribute("GUI_CONFIRM")!=null||session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null){
				isBlackList=true;
			}else{
				session.getForbidPassExceptions().add(6);
			    DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					if(this.getLanConnectManageHostState()==null){
						displayVoiceService.blacklistCar(session);
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("播报异常", ex);
				}
				session.setSessionState(SessionState.CANCELED);
				
				String txt=isSwipeCard?"黑名单卡，或已挂失【"+passport.getPassport_number()+"】":"黑名单车【"+passport.getRegister_plate()+"】";
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, getChannel().getChannel_name()+"："+txt+"禁止通行！", 4));
				return;
			}
		}
		CarparkCarOwner carOwner=null;
		if(passport.getCar_owner_no()!=null&&passport.getCar_owner_no().length()>0){
			carOwner=commonDaoService.selectOne(new SearchParam().addEQ("project_id", project_id).addEQ("car_owner_no", passport.getCar_owner_no()), CarparkCarOwner.class);
		}
		// Every channel must have an area mapping; without one the run aborts.
		ChannelArea channelArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(getChannelNo());
		if(channelArea==null){
			throw new IllegalStateException("没有找到通道，编号:"+getChannelNo()+","+getChannel().getChannel_name()+" 所属区域。。。");
		}
		// Open presence records keyed by area number, filled in query order (enter time, then area
		// level), so a later record for the same area replaces an earlier one. Nothing is queried
		// for typed-in plates.
		Map<String,CarparkPresenceRecord> areaPresenceRecordMap=new LinkedHashMap<String,CarparkPresenceRecord>();
		if(!isInputPlate){
			SearchParam preseceRecordParam=new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).addEQ("medium_type",passport.getMedium_type());
			// When the read event gives an override number, it replaces the passport number in the
			// presence and pass record queries.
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
		CarparkArea exitArea=null;
		List<CarparkArea> exitAreaList=null;
		
		//多车场景中已在场的记录
		List<CarparkPresenceRecord> existMutiCarEnterRecords=new LinkedList<CarparkPresenceRecord>();
		CarparkPresenceRecord takeSpaceRecord=null;
		CarparkPresenceRecord occupyChargeRecord=null;
		CarparkPresenceRecord changePassTypeRecord=null;
		
		// Exit side: find the open record in this channel's exit areas, trying other identities
		// when the passport itself has none there.
		if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
			List<CarparkArea> areaList=channelArea.getExitAreas();
			boolean hasExitRcord=false;
			exitRecordCheck:{
				if(!areaPresenceRecordMap.isEmpty()){
					for(CarparkArea area : areaList){
						if(areaPresenceRecordMap.containsKey(area.getArea_no())){
							hasExitRcord=true;
							break exitRecordCheck;
						}
					}
				}
			}
			// For a plate passport, open records entered under this plate with medium type 1 are
			// grouped by passport number. The first group with a record in an exit area takes
			// over, switching the passport to medium type 1 and that number. Groups come from a
			// HashMap, so which one wins among several is not ordered.
			if((!hasExitRcord) && (!isInputPlate)){
				if(passport.getMedium_type().intValue()==6){
					SearchParam preseceRecordParam=new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
					if(session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber()!=null && session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber().length()>0){
						preseceRecordParam.addEQ("enter_plate", session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber());
					}else{
						preseceRecordParam.addEQ("enter_plate", passport.getPassport_number());
					}
					preseceRecordParam.addEQ("medium_type",1);
					preseceRecordParam.setOrerbySql("enter_time,area_level");
					List<CarparkPresenceRecord> presenceRecordList=commonDaoService.selectList(preseceRecordParam,CarparkPresenceRecord.class,null);
					if(presenceRecordList!=null&& !presenceRecordList.isEmpty()){
						Map<String,List<CarparkPresenceRecord>> zlistMap=new HashMap<String,List<CarparkPresenceRecord>>();
						for(CarparkPresenceRecord r : presenceRecordList){
							if(r.getPassport_number()!=null && r.getPassport_number().length() >0&&r.getEnter_time()!=null&&r.getExit_time()==null){
								List<CarparkPresenceRecord> recordList=zlistMap.get(r.getPassport_number());
								if(recordList==null){
									recordList=new LinkedList<CarparkPresenceRecord>();
									zlistMap.put(r.getPassport_number(), recordList);
								}
								recordList.add(r);
							}
						}
						if(!zlistMap.isEmpty()){
							for(Entry<String, List<CarparkPresenceRecord>> en : zlistMap.entrySet()){
								boolean foundExitArea=false;
								checkFound:{
									for(CarparkPresenceRecord r : en.getValue()){
										for(CarparkArea area : areaList){
											if(area.getArea_no().equals(r.getArea_no())){
												foundExitArea=true;
												break checkFound;
											}
										}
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
				}else if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan() && (
						session.getReadPassportNumberEvent().getPlateNumber() == null 
						|| session.getReadPassportNumberEvent().getPlateNumber().length() <= 0)==false){
					// For a user scan with a plate, open records entered under the plate are
					// grouped the same way. Any group under another number that resolves to a scan
					// name cancels the pass, with a message asking the user to scan with the
					// account used on entry.
					SearchParam preseceRecordParam=new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
					String queryPlate=null;
					if(session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber()!=null && session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber().length()>0){
						queryPlate=session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber();
						preseceRecordParam.addEQ("enter_plate", queryPlate);
					}else{
						queryPlate=session.getReadPassportNumberEvent().getPlateNumber();
						preseceRecordParam.addEQ("enter_plate", queryPlate);
					}
					preseceRecordParam.setOrerbySql("enter_time,area_level");
					List<CarparkPresenceRecord> presenceRecordList=commonDaoService.selectList(preseceRecordParam,CarparkPresenceRecord.class,null);
					if(presenceRecordList!=null&& !presenceRecordList.isEmpty()){
						Map<String,List<CarparkPresenceRecord>> zlistMap=new HashMap<String,List<CarparkPresenceRecord>>();
						for(CarparkPresenceRecord r : presenceRecordList){
							if(r.getPassport_number()!=null && r.getPassport_number().length() >0&&r.getEnter_time()!=null&&r.getExit_time()==null){
								List<CarparkPresenceRecord> recordList=zlistMap.get(r.getPassport_number());
								if(recordList==null){
									recordList=new LinkedList<CarparkPresenceRecord>();
									zlistMap.put(r.getPassport_number(), recordList);
								}
								recordList.add(r);
							}
						}
						if(!zlistMap.isEmpty()){
							//入场与离场扫码账号冲突判断
							for(String psa :zlistMap.keySet()){
								// The group keyed by the queried plate itself is exempt from the
								// account check.
								if(psa.equals(queryPlate)){
									continue;
								}
								String scanName=Constants.getScanName(psa);
								if( scanName!=null && scanName.length()>0){
									String currentScanName=Constants.getScanName(session.getReadPassportNumberEvent().getPassportNumber());
					            	if(!scanName.equals(currentScanName)){
										session.getReadPassportNumberEvent().triggerPassError("车牌号 "+session.getReadPassportNumberEvent().getPlateNumber()+" 入场时使用"+scanName+"扫一扫！离场也请使用 "+scanName+"扫一扫");
										session.setSessionState(SessionState.CANCELED);
										return;
					            	}else{
										session.getReadPassportNumberEvent().triggerPassError("车牌号 "+session.getReadPassportNumberEvent().getPlateNumber()+" 绑定的"+currentScanName+"号错误，请使用您入场时登录微信号重新扫一扫！");
										session.setSessionState(SessionState.CANCELED);
									    return;
					            	}
								}
							}
							for(Entry<String, List<CarparkPresenceRecord>> en : zlistMap.entrySet()){
								boolean foundExitArea=false;
								checkFound:{
									for(CarparkPresenceRecord r : en.getValue()){
										for(CarparkArea area : areaList){
											if(area.getArea_no().equals(r.getArea_no())){
												foundExitArea=true;
												break checkFound;
											}
										}
									}
								}
								// The passport takes medium type and number from the group's
								// records; with several records, the last one in list order
								// decides.
								if(foundExitArea){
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
			
			//外层区域无在场记录时，按近期短时停车的放行记录补一条虚拟的在场记录
			if((!isInputPlate)){
				boolean hasOutExitRcord=false;
				List<String> outAreaNoList=null;
				for(CarparkArea area : areaList){
					if(area.getArea_level().intValue()==1){
						if(outAreaNoList==null){
							outAreaNoList=new LinkedList<String>();
						}
						outAreaNoList.add(area.getArea_no());
						if(areaPresenceRecordMap.containsKey(area.getArea_no())){
							hasOutExitRcord=true;
						}
					}
				}
				if(outAreaNoList!=null && !outAreaNoList.isEmpty() && passportType!=null&&hasOutExitRcord==false){
					int filterPassRecordHours=0;
					int matchPakingDurationMins=0;
					String filterHoursValue=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passportType.getPassport_type_no(), "PASSTYPE_NOENTRY_FILTER_HOUS");
					String matchMinsValue=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passportType.getPassport_type_no(), "PASSTYPE_NOENTRY_MATCH_MINS");
					if(filterHoursValue!=null && filterHoursValue.length()>0 && matchMinsValue!=null && matchMinsValue.length()>0){
						try{
							filterPassRecordHours=Integer.parseInt(filterHoursValue);
							matchPakingDurationMins=Integer.parseInt(matchMinsValue);
						}catch(Exception ex1){
						}
					}
					if(filterPassRecordHours > 0 && matchPakingDurationMins>0){
						// The look-back window is capped at 8760 hours.
						if(filterPassRecordHours>8760){
							filterPassRecordHours=8760;
						}
						Calendar cl=Calendar.getInstance();
						cl.setTime(passTime);
						cl.add(Calendar.HOUR_OF_DAY, 0-filterPassRecordHours);
						Date beginTime=cl.getTime();
						// Newest pass record in [passTime minus the hours, passTime) in the outer
						// exit areas, for this medium type and number, fetched as a single row.
						SearchParam passRecordParam=new SearchParam().addGTE("pass_time", beginTime).addLT("pass_time", passTime)
								.addEQ("project_id",project_id).addEQ("carpark_id",carpark_id).addEQ("medium_type", passport.getMedium_type());
						if(outAreaNoList.size() == 1){
							passRecordParam.addEQ("area_no", outAreaNoList.get(0));
						}else{
							passRecordParam.addINList("area_no", outAreaNoList);
						}
						if(session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber()!=null && session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber().length()>0){
							passRecordParam.addEQ("passport_number", session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber());
						}else{
							passRecordParam.addEQ("passport_number", passport.getPassport_number());
						}
						passRecordParam.setOrerbySql("pass_time DESC");
						Pagination pagination=new Pagination();
						pagination.setNeedQueryCount(false);
						pagination.setRecordsCount(1L);
						pagination.setGotoPage(1);
						pagination.setPageSize(1);
						CarparkPassRecord passRecord=commonDaoService.selectOne(passRecordParam, CarparkPassRecord.class, pagination);
						// The record needs both times, plus an exit plate from recognition or OBU
						// or exit plate source 5, and its stay must be positive and at most the
						// match minutes. Example: with 5 minutes, entry at 10:00:00 and exit at
						// 10:03:00 give 180 000 ms, within 300 000 ms, so it matches.
						if(passRecord!=null && passRecord.getExit_time()!=null && passRecord.getEnter_time()!=null&&
								((passRecord.getExit_reg_plate()!=null&&passRecord.getExit_reg_plate().length()>0)||	
								(passRecord.getExit_obu_plate()!=null&&passRecord.getExit_obu_plate().length()>0)||
								(passRecord.getExit_plate_source()!=null&&passRecord.getExit_plate_source().intValue()==5))){
							long gapMills=passRecord.getExit_time().getTime()-passRecord.getEnter_time().getTime();
							if(gapMills >0  &&  gapMills <= TimeUnit.MINUTES.toMillis(matchPakingDurationMins)){
								session.setAttribute("NO_ENTRY_MARCH_RECORD", passRecord);
								session.getAllowPassExcetpions().add(9);
								// The virtual presence record copies the pass record and sets
								// every exit_ key to null in a JavaBeanMap over it. It then
								// mirrors the enter_ fields into the pass_ fields. Its id is
								// enter_record_no without the first character, or 0 when that is
								// not a number. Allow code 9 and NO_ENTRY_MARCH_RECORD mark the
								// session.
								CarparkPresenceRecord precord=new CarparkPresenceRecord();
								JavaBeanTool.copyTo(passRecord, precord);
								JavaBeanMap pMap=new JavaBeanMap(precord);
								for(String key : pMap.keySet()){
									if(key.startsWith("exit_")){
										pMap.put(key, null);
									}
								}
								precord.setPass_car_type_no(precord.getEnter_car_type_no());
								precord.setPass_channel_no(precord.getEnter_channel_no());
								precord.setPass_duty_user_code(precord.getEnter_duty_no());
								precord.setPass_host_no(precord.getEnter_host_no());
								precord.setPass_plate(precord.getEnter_plate());
								precord.setPass_time(precord.getEnter_time());
								try{
									precord.setId(Long.valueOf(precord.getEnter_record_no().substring(1)));
								}catch(Exception ex){
									precord.setId(0L);
								}
								areaPresenceRecordMap.put(precord.getArea_no(), precord);
							}
						}
					}
				}
			}
			// The exit area defaults to the last configured exit area. When other exit areas share
			// its level, the area of the last open record among them, in map order, is used
			// instead. Example: exit areas P1 and P2 both at level 2, with the only open record in
			// P1, give P1.
			exitArea=areaList.get(areaList.size()-1);
			//同级出口区域有多个时，取最后一条在场记录所在的区域
			if(areaList.size()>1){
				CarparkPresenceRecord lastRecord=null;
				Map<String,CarparkArea> vset=new HashMap<String,CarparkArea>();
				for(CarparkArea a : areaList){
					if(a.getArea_level().intValue()==exitArea.getArea_level().intValue()){
						vset.put(a.getArea_no(), a);
					}
				}
				if(vset.size()>1){
					LinkedList<CarparkPresenceRecord> recList=new LinkedList<CarparkPresenceRecord>();
					for(CarparkPresenceRecord r : areaPresenceRecordMap.values()){
						if(vset.containsKey(r.getArea_no())){
							recList.add(r);
						}
					}
					lastRecord=recList.peekLast();
					if(lastRecord!=null && (!exitArea.getArea_no().equals(lastRecord.getArea_no()))){
						CarparkArea v=vset.get(lastRecord.getArea_no());
						if(v!=null){
							exitArea=v;
						}
					}
				}
			}
		}
		// Exit areas that are sub-areas of the chosen one, in configured order, with the chosen
		// area itself appended last.
		if(exitArea!=null){
			List<CarparkArea> list=channelArea.getExitAreas();
			exitAreaList=new ArrayList<CarparkArea>(list.size());
			if(list.size()>1){
				List<String> subList=ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(exitArea.getArea_no());
				if(subList!=null&&!subList.isEmpty()){
					for(CarparkArea ar : list){
						if(subList.contains(ar.getArea_no())){
							exitAreaList.add(ar);
						}
					}
				}
			}
			exitAreaList.add(exitArea);
		}
		// Multi-car handling runs only for a passport with an owner and no no-entry match. At exit
		// the algorithm is called with 1 and the exit area. At entry it is called with 0 and the
		// first entry area, or with the area named by CHANNEL_ENTER_MUTI_CAR_AREA when there are
		// several. A returned passport and type replace the session's, and records of the owner's
		// other cars collect in existMutiCarEnterRecords.
		if(carOwner!=null){
			session.setCarOwner(carOwner);
			if(session.getAttribute("NO_ENTRY_MARCH_RECORD")==null){
				if(channelArea.getExitAreas()!=null&& !channelArea.getExitAreas().isEmpty()){
					//出口区域处理
					AtomicReference<CarparkPresenceRecord> enterDateSetter=new AtomicReference<CarparkPresenceRecord>();
					KeyValueEntry<CarparkPassportType,CarparkPassport> newPassport=ServiceUtil.getServiceContext().getMutiSpaceCarAlgorithm().getPassportAndTypeByMutiCar(
							passport, passportType,1, exitArea, enterDateSetter,existMutiCarEnterRecords);
					if(newPassport!=null&&newPassport.getKey()!=null&&newPassport.getValue()!=null){
						passport=newPassport.getValue();
						passportType=newPassport.getKey();
						session.setPassport(passport);
						session.setPassportType(passportType);
					}
					CarparkPresenceRecord takeChargeRecord0=enterDateSetter.get();
					//处理多车标识
					if(passport.getSpace_reg_no()==null||passport.getSpace_reg_no().length()==0){
						// space_reg_no defaults to the registered plate when unset.
						passport.setSpace_reg_no(passport.getRegister_plate());
					}
					// occupyChargeRecord is kept only at an outermost exit, when the record
					// returned by the algorithm has pass type 0 while the current type does not.
					if(takeChargeRecord0!=null&& takeChargeRecord0.getPass_type().intValue() == 0
							&& passportType.getPass_type().intValue() != 0
							&& exitArea.getArea_level().intValue()==1){
						occupyChargeRecord=takeChargeRecord0;
					}
				} else {
					if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
						CarparkArea enterArea=channelArea.getEnterAreas().get(0);
						if(channelArea.getEnterAreas().size()>1){
							String v=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(getChannelNo(), "CHANNEL_ENTER_MUTI_CAR_AREA");
							if(v!=null && v.length()>0){
								for(CarparkArea c : channelArea.getEnterAreas()){
									if(v.equals(c.getArea_no())){
										enterArea=c;
										break;
									}
								}
							}
						}
						
						AtomicReference<CarparkPresenceRecord> enterRecordSetter=new AtomicReference<CarparkPresenceRecord>();
						KeyValueEntry<CarparkPassportType,CarparkPassport> newPassport=ServiceUtil.getServiceContext().getMutiSpaceCarAlgorithm().getPassportAndTypeByMutiCar(
								passport, passportType,0, enterArea, enterRecordSetter,existMutiCarEnterRecords);
						if(newPassport!=null&&newPassport.getKey()!=null&&newPassport.getValue()!=null){
							passport=newPassport.getValue();
							passportType=newPassport.getKey();
							session.setPassport(passport);
							session.setPassportType(passportType);
						}
						takeSpaceRecord=enterRecordSetter.get();
						//处理多车标识
						if(passport.getSpace_reg_no()==null||passport.getSpace_reg_no().length()==0){
							passport.setSpace_reg_no(passport.getRegister_plate());
						}
						// At entry, a returned record matters only for a non-zero pass type. It
						// becomes changePassTypeRecord when the entry area is an inner one and the
						// record's area level is lower; takeSpaceRecord itself is dropped.
						if(takeSpaceRecord!=null&&passportType.getPass_type().intValue() != 0){
							CarparkPresenceRecord takeSpaceRecord0=takeSpaceRecord;
							takeSpaceRecord=null;
							if(channelArea.getEnterAreas().get(0).getArea_level()>1&&takeSpaceRecord0.getArea_level()<channelArea.getEnterAreas().get(0).getArea_level()){
								changePassTypeRecord=takeSpaceRecord0;
							}
						}
					}
				}
			}
		} else{
			session.setCarOwner(null);
		}
		
		// The passport's car type is used, else the default type; if neither exists the run
		// aborts.
		carType=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
		if(carType==null){
			carType=getTimepDynCarType();
			if(carType==null){
				throw new IllegalStateException("无法找到默认小车辆类型，数据存在丢失？请检查");
			}
		}
		session.setCarType(carType);
		// At exit, the car type recorded on entry into the chosen exit area wins when it is
		// cached. After that, an unsaved passport (id null or 0) at an outermost exit takes the
		// channel's CHANNEL_EXIT_BIND_CARTYPE, unless it is Constants.NO_STR or not cached, and
		// the passport is updated too.
		if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
			CarparkPresenceRecord r=areaPresenceRecordMap.get(exitArea.getArea_no());
			if(r!=null&&r.getEnter_car_type_no()!=null && !r.getEnter_car_type_no().equals(carType.getCar_type_no())){
				CarparkCarType carType0=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(r.getEnter_car_type_no());
				if(carType0!=null){
					carType=carType0;
					session.setCarType(carType);
				}
			}
			//未注册车辆在外层出口使用通道绑定的车型
			if((session.getPassport().getId()==null||session.getPassport().getId()==0)&&channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1).getArea_level()==1){
				String bindCarTypeNo=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(getChannelNo(), "CHANNEL_EXIT_BIND_CARTYPE");
				if(bindCarTypeNo!=null && !Constants.NO_STR.equals(bindCarTypeNo)){
					CarparkCarType channelCarType=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(bindCarTypeNo);
					if(channelCarType!=null){
						session.getPassport().setCar_type_no(channelCarType.getCar_type_no());
						session.setCarType(channelCarType);
					}
				}
			}
		} else if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
			CarparkArea passArea=channelArea.getEnterAreas().get(0);
			if(passArea.getArea_level().intValue()>1){
				CarparkPresenceRecord r=areaPresenceRecordMap.get(passArea.getParent_area_no());
				if(r!=null && r.getEnter_car_type_no()!=null && !r.getEnter_car_type_no().equals(carType.getCar_type_no())){
					CarparkCarType carType0=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(r.getEnter_car_type_no());
					if(carType0!=null){
						carType=carType0;
						session.setCarType(carType);
					}
				}
			}else{
				if((session.getPassport().getId()==null||session.getPassport().getId()==0)){
					String bindCarTypeNo=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(getChannelNo(), "CHANNEL_ENTER_BIND_CARTYPE");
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
		// A stored vehicle type event for the pass plate overrides the car type. The type-2
		// attribute binding for the reported name is tried first, then the first car type whose
		// name contains it. Only an unsaved passport has its car type number updated.
		String plateNumber=session.getPassPlate();
		//根据检测到的车型事件设置车辆类型
		if(plateNumber!=null && plateNumber.length()>0){
			VehicleTypeEvent vehicleTypeEvent=this.findVehicleTypeEvent(plateNumber);
			if(vehicleTypeEvent!=null&&vehicleTypeEvent.getVehicleType()!=null&&vehicleTypeEvent.getVehicleType().length()>0){
				CarparkCarType bindType=null;
				Object otType=getCarTypeOrPlateType(vehicleTypeEvent.getVehicleType());
				if(otType!=null&&otType instanceof CarparkCarType){
					bindType=(CarparkCarType)otType;
				}
				//没有绑定时按车型名称匹配
				if(bindType==null){
					Map<String,CarparkCarType> cartypeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
					for(CarparkCarType carType1 : cartypeMap.values()){
						if(carType1.getCar_type_name()!=null && carType1.getCar_type_name().indexOf(vehicleTypeEvent.getVehicleType())!=-1){
							carType=carType1;
							session.setCarType(carType);
							if(passport.getId()==null||passport.getId()==0){
								passport.setCar_type_no(carType.getCar_type_no());
							}
							break;
						}
					}
				} else{
					carType=bindType;
					session.setCarType(carType);
					if(passport.getId()==null||passport.getId()==0){
						passport.setCar_type_no(carType.getCar_type_no());
					}
				}
			}
		}
		//车牌前缀绑定临停类型
		try{
			// PARKING_PLATE_PREFIX_TYPE_BIND holds semicolon-separated rules 'prefix1,prefix2:type
			// name', split at the last colon. For an unsaved passport, the first rule with a
			// matching prefix sets the passport type, provided that type name exists with pass
			// type 0 and use_muti_car 0. Example: 'A,B:Visitor' applies Visitor to plates starting
			// with A or B. Errors are logged and ignored.
			if((passport.getId()==null||passport.getId()==0)&&passport.getRegister_plate()!=null && passport.getRegister_plate().length()>0){
				String v=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("PARKING_PLATE_PREFIX_TYPE_BIND");
				if(v!=null && (v=v.trim()).length()>0 && !"0".equals(v)){
					//plate_prefix:plate_type_name;plate_prefix:plate_type_name;
					String[] prefixRules=v.split(";");
					for(String rule : prefixRules){
						rule=rule.trim();
						if(rule.length()==0){
							continue;
						}
						int colon=rule.lastIndexOf(':');
						if(colon==-1){
							continue;
						}
						String plate_prefix=rule.substring(0, colon);// 多个前缀以逗号分隔
						String bandPlateTypeName=rule.substring(colon+1).trim();
						if(bandPlateTypeName.length()==0){
							continue;
						}
						CarparkPassportType bindPassportType=null;
						for(CarparkPassportType t :ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().values()){
							if(bandPlateTypeName.equals(t.getPassport_type_name())&& t.getPass_type().intValue()==0&&t.getUse_muti_car().intValue()==0){
								bindPassportType=t;
								break;
							}
						}
						if(bindPassportType==null){
							continue;
						}
						boolean stop=false;
						String[] prefixs=plate_prefix.split(",");
						for(String px : prefixs){
							px=px.trim();
							if(px.length()==0){
								continue;
							}
							if(passport.getRegister_plate().startsWith(px)){
								passportType=bindPassportType;
								session.setPassportType(passportType);
								passport.setPassport_type_no(bindPassportType.getPassport_type_no());
								stop=true;
								break;
							}
						}
						if(stop){
							break;
						}
					}
				}
			}
		}catch(Exception ex0){
			ServiceLog.getLog().error(ex0.getMessage(),ex0);
		}
		
		// Attributes from earlier runs are cleared or replaced here, so the session reflects only
		// this run's results.
		if(session.getAttribute("takeChargeRecord")!=null){
			session.removeAttribute("takeChargeRecord");
		}
		if(changePassTypeRecord!=null){
			session.setAttribute("changePassTypeRecord", changePassTypeRecord);
		}else{
			session.removeAttribute("changePassTypeRecord");
		}
		if(occupyChargeRecord!=null){
			session.setAttribute("occupyChargeRecord", occupyChargeRecord);
		}else{
			session.removeAttribute("occupyChargeRecord");
		}
		// Counts only the owner's other cars still present (entered, not exited, different plate).
		// Only the first such record is kept for the session, and the count goes to
		// EXIST_MUTI_CAR_COUNT.
		int mutiCarPresenceCount=0;
		if(existMutiCarEnterRecords!=null && !existMutiCarEnterRecords.isEmpty()){
			CarparkPresenceRecord precord=null;
			for(CarparkPresenceRecord r : existMutiCarEnterRecords){
				if(r.getEnter_plate()!=null&&r.getEnter_plate().length()>0&&r.getExit_time()==null&&r.getEnter_time()!=null
						&&(!r.getEnter_plate().equals(session.getPassport().getRegister_plate()))){
					if(precord==null){
						precord=r;
					}
					mutiCarPresenceCount++;
				}
			}
			if(precord==null){
				existMutiCarEnterRecords=null;
			}else{
				existMutiCarEnterRecords=new ArrayList<CarparkPresenceRecord>(1);
				existMutiCarEnterRecords.add(precord);
			}
		}
		if(existMutiCarEnterRecords==null||existMutiCarEnterRecords.isEmpty()){
			//清除
			session.removeAttribute("existMutiCarEnterRecords");
		}else{
			session.setAttribute("existMutiCarEnterRecords", existMutiCarEnterRecords);
		}
		if(exitArea==null){
			session.removeAttribute("PASS_EXIT_AREA");
		}else{
			session.setAttribute("PASS_EXIT_AREA", exitArea);
		}
		if(exitAreaList==null){
			session.removeAttribute("PASS_EXIT_AREA_LIST");
		}else{
			session.setAttribute("PASS_EXIT_AREA_LIST", exitAreaList);
		}
		session.setAttribute("EXIST_MUTI_CAR_COUNT", mutiCarPresenceCount);
		session.setAttribute("passTime", passTime);
		session.setAttribute("channelArea", channelArea);
		session.setAttribute("areaPresenceRecordMap", areaPresenceRecordMap);
		//这里存默认的车类型
		session.setAttribute("DEFAULT_CARTYPE_NO", session.getCarType().getCar_type_no());
		if(isBlackList){
			session.getConfirmPassExceptions().add(6);
		}
		if(isNotStart){
			session.getAllowPassExcetpions().add(7);
		}
		if(isStop){
			session.getAllowPassExcetpions().add(8);
		}
		// For pass type 1, with CAR_OWNER_ACCOUNT_BALANCE and the type's STOREAGE_DECUNT_AOUHNT
		// both '1', the owner's account balance becomes the passport balance; a missing balance
		// counts as zero.
		if(carOwner!=null && passportType.getPass_type().intValue()==1
			&& "1".equals(ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CAR_OWNER_ACCOUNT_BALANCE")) &&
			"1".equals(ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passportType.getPassport_type_no(), "STOREAGE_DECUNT_AOUHNT"))){
			if(carOwner.getAccount_balance()==null){
				passport.setBalance(Constants.MONEY_ZERO);
			}else{
				passport.setBalance(carOwner.getAccount_balance());
			}
		}
		// Hands the prepared session to the pass filter chain, which makes every later decision.
		ServiceUtil.getServiceContext().getPassFilterChain().execute(session);
	}
	
	/**
	 * Delegates to the equipment manager with this channel's number.
	 */
	public List<Equipment> getEquipmentList(Class<?>... actionClass){
		return ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClasses(getChannelNo(), actionClass);
	}
	
	/**
	 * All equipment whose channel list contains this channel. Null only when the manager returns
	 * no enumeration.
	 */
	public List<Equipment> getEquipmentList(){
		Enumeration<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
		if(eqs==null){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=getChannelNo();
		while(eqs.hasMoreElements()){
			Equipment eq=eqs.nextElement();
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				eqsList.add(eq);
			}
		}
		return eqsList;
	}
	
	/**
	 * Picks one type-33 camera on this channel whose action is a CameraAction. Working cameras
	 * come first, then plate recognition cameras, then the lowest equipment number. With
	 * onlyConnected, non-working cameras are left out; null when none qualifies.
	 */
	public Equipment getCamera(boolean onlyConnected){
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
	
	/**
	 * Equipment of the given type bound to this channel. Null when the type has no equipment at
	 * all; an empty list when none of it is on this channel.
	 */
	public List<Equipment> getEquipmentList(int equipmentType){
		Collection<Equipment> eqs= ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(equipmentType);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=getChannelNo();
		for(Equipment eq : eqs){
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				eqsList.add(eq);
			}
		}
		return eqsList;
	}
	
	/**
	 * Plate recognition cameras with use 1 on this channel.
	 */
	public List<Equipment> getPlateRegCameras(){
		Collection<Equipment> eqs= ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=getChannelNo();
		for(Equipment eq : eqs){
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				EquipmentAction action=eq.getEquipmentAction();
				if(action!=null && action instanceof PlateRegCameraAction&&eq.getUse() == 1){
					eqsList.add(eq);
				}
			}
		}
		return eqsList;
	}
	
	/**
	 * Groups the channel's cameras by capture use type 1, 2 or 16. A plate recognition camera with
	 * use 1 counts as type 1, but only when containsRegPlate is set. Other cameras take
	 * capture_use_type from their configuration; those without a config or with another value are
	 * left out.
	 */
	public Map<Integer,List<Equipment>> getCaptureCamerasByUseType(boolean containsRegPlate){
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
	
	/**
	 * Cameras usable for capture: plate recognition cameras with use 2, and other cameras that
	 * have capture_use_type configured.
	 */
	public List<Equipment> getCaptureCameras(){
		Collection<Equipment> eqs= ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=getChannelNo();
		EquipmentAction action=null;
		for(Equipment eq : eqs){
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				action=eq.getEquipmentAction();
				if(action==null){
					continue;
				}
				if(action instanceof PlateRegCameraAction){
					if(eq.getUse() == 2){
						eqsList.add(eq);
					}
					continue;
				}
				if(action instanceof CameraAction){
					EquipmentConfig config=eq.getEquipmentConfig();
					if(config!=null && config.getConfigIntValue("capture_use_type")!=null){
						eqsList.add(eq);
					}
				}
			}
		}
		return eqsList;
	}
	
	/**
	 * Working plate recognition cameras with use 1 on this channel.
	 */
	public List<Equipment> getWorkNormalPlateRegCameras(){
		Collection<Equipment> eqs= ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=getChannelNo();
		for(Equipment eq : eqs){
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				EquipmentAction action=eq.getEquipmentAction();
				if(action!=null && action instanceof PlateRegCameraAction&& action.isWorkingProperly()&&eq.getUse() == 1){
					eqsList.add(eq);
				}
			}
		}
		return eqsList;
	}
	
	public List<Equipment> getWorkNomalEquipmentList(int equipmentType){
		Collection<Equipment> eqs= ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(equipmentType);
		if(eqs==null || eqs.isEmpty()){
			return null;
		}
		List<Equipment> eqsList=new LinkedList<Equipment>();
		String chanelNo=getChannelNo();
		for(Equipment eq : eqs){
			if(eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
				EquipmentAction action=eq.getEquipmentAction();
				if(action!=null&& action.isWorkingProperly()){
					eqsList.add(eq);
				}
			}
		}
		return eqsList;
	}

	/**
	 * Returns at most one capture: the first camera whose capture starts, trying use types in the
	 * order 1, 2, 16 and then list order. Groups are removed from the map as they are tried, so
	 * the second loop only sees groups outside those three.
	 */
	public CaptureEvent captureOne(int triggerMethod) {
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
	
	/**
	 * At most one capture per requested use type, from the first camera of that type that starts
	 * one; types without cameras are skipped. Null when no types are given or there is no capture
	 * camera.
	 */
	public List<CaptureEvent> captureByUseType(boolean usePlateReg,int triggerMethod,int ... useTypes) {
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
	
	@Deprecated
	public CaptureEvent capture() {
		return captureOne(8);
	}

	/**
	 * Starts a capture on the named camera into
	 * PathFinder.findLocalPicDir()/yyyyMMdd/cameraNo/snapshot_<millis>_<6 random chars>.jpg. It
	 * returns at once an event holding that path and the capture future. Null for an unknown
	 * camera, one not working properly, a non-camera action, no future or any exception.
	 */
	public CaptureEvent capture(int picture_use,int trigger_method,String camreaNo) {
		try{
			Equipment eq=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camreaNo);
			if(eq==null){
				return null;
			}
			EquipmentAction action=eq.getEquipmentAction();
			if(!action.isWorkingProperly()){
				return null;
			}
			if(action instanceof CameraAction){
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
				File dateFile=new File(PathFinder.findLocalPicDir(),dateFormat.format(new Date()));
				File camDir=new File(dateFile,camreaNo);
				
				if(!camDir.exists()){
					camDir.mkdirs();
				}
				String fileName=new StringBuilder("snapshot_")
				.append(System.currentTimeMillis()).append("_").append(RandomStringGenerator.getDefaultInstance().getNewString(6))
				.append(".jpg").toString();
				File picFile=new File(camDir, fileName);
				String savePath=picFile.getAbsolutePath();
				CameraAction cameraAction=(CameraAction)action;
				Map<String, Object> paramMap=new HashMap<String, Object>();
				paramMap.put("savePath", savePath);
				OperationFuture<Integer> captureHandle=cameraAction.capture(paramMap);
				if(captureHandle==null){
					return null;
				}
				CaptureEvent event=new CaptureEvent(eq,
				savePath,trigger_method,picture_use,captureHandle,System.currentTimeMillis(),getChannelNo());
				return event;
			}
			return null;
		}catch(Exception ex){
			ServiceLog.getLog().warn("", ex);
		}
		return null;
	}
	
	public void exceptionPass(boolean openPole,int record_type,String reason_code,String des,String plateNumber){
		exceptionPass(openPole,record_type, reason_code, des, plateNumber,null,null);
	}
	
	/**
	 * Optionally raises the barriers with result messages, reporting when no barrier is
	 * configured. It always saves an illegal pass record with a capture, trigger method 8. Save
	 * errors are logged and raised as a level-4 event; the barrier command is not undone.
	 */
	public void exceptionPass(boolean openPole,int record_type,String reason_code,String des,String plateNumber,String userCode,String userName){
		if(openPole){
			List<OperationFuture<Integer>> list=openPole(true,null);
			if(list==null||list.isEmpty()){
				String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(":未配置道闸，开闸失败!").toString();
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
			}
		}
		try{
			RecordSaveService recordService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			recordService.saveIllegalPassRecord(record_type ,reason_code, des,plateNumber, getChannelNo(), captureOne(8),userCode,userName);
		}catch(Throwable ex){
			ServiceLog.getLog().warn("", ex);
			String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(":保存开闸数据错误!").toString();
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
		}
	}
	
	/**
	 * Connected state of the LAN manage host; null when there is none or it is not connected. The
	 * session code voices messages locally only when this is null.
	 */
	public HostSate getLanConnectManageHostState(){
		CarparkHost host=getLanManageHost();
		if(host!=null){
			return getLanConnectManageHostState(host.getHost_no());
		}
		return null;
	}
	
	/**
	 * A returned state that lacks a host number gets the queried one filled in.
	 */
	public HostSate getLanConnectManageHostState(String hostNo){
		if(hostNo==null || hostNo.length()<=0){
			return null;
		}
		HostSate state=ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(hostNo);
		if(state!=null){
			if(state.getHostNo()==null || state.getHostNo().length()==0){
				state.setHostNo(hostNo);
			}
		}else{
			return null;
		}
		return state;
	}
	
	/**
	 * A LAN manage host exists only when the local config has host_use 1, net_mode 2 and deploy
	 * type 1. The channel must also name a slave managed host other than this host, and that host
	 * must be cached with host_use 1 and net_mode 2.
	 */
	public CarparkHost getLanManageHost(){
		CarparkLocalConfig config=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config==null||config.getHost_use().intValue()!=1 || config.getNet_mode().intValue()!=2
		|| config.getCarpark_deploy_type().intValue()!=1){
			return null;
		}
		String slaveHostNo=getChannel().getSlave_managed_host_no();
		if(slaveHostNo==null||slaveHostNo.length()<=0||slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			return null;
		}
		CarparkHost host=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
		if(host==null||host.getHost_use().intValue()!=1 || host.getNet_mode().intValue()!=2){
			return null;
		}
		return host;
	}
	
	/**
	 * Triggers a software plate read on each working plate recognition camera, reporting when
	 * there is none or none is connected. For each camera, the timeout pool holds a key made of
	 * channel number, equipment number and '_triggerRegPlate'. The callback stored under it
	 * reports the read result, and the pool reports 'no plate detected' if 4 000 ms pass first.
	 */
	public void triggerRegPlate(){
		List<Equipment> cameraList=getPlateRegCameras();
		if(cameraList==null || cameraList.isEmpty()){
			String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(":未配置车牌识别相机,操作失败!").toString();
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
			return;
		}
		Iterator<Equipment> its=cameraList.listIterator();
		while(its.hasNext()){
			Equipment eqItem=its.next();
			if(!(eqItem.getEquipmentAction() instanceof PlateRegCameraAction)){
				its.remove();
			}
		}
		if(cameraList.isEmpty()){
			String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(":未配置车牌识别相机,操作失败!").toString();
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
			return;
		}
		Iterator<Equipment> its1=cameraList.listIterator();
		while(its1.hasNext()){
			Equipment eqItem=its1.next();
			PlateRegCameraAction regPlate=(PlateRegCameraAction)eqItem.getEquipmentAction();
			if(!regPlate.isWorkingProperly()){
				its1.remove();
			}
		}
		if(cameraList.isEmpty()){
			String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(":相机未连接,操作失败!").toString();
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
			return;
		}
		for(final Equipment eq : cameraList){
			try{
				final String key=new StringBuilder(String.valueOf(getChannelNo())).append("_").append(eq.getEquipmentNo()).append("_triggerRegPlate").toString();
				// A trigger still pending for the same camera makes this one a no-op.
				if(ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key)!=null){
					continue;
				}
				
				ObjectCreateCallback<String> regPlateCallback=new ObjectCreateCallback<String>(){

					@Override
					public void createSuccess(String plateNo) {
						eq.removeAttribute("waitTriggerRegPlate");
						// Either no-plate spelling is reported as no plate detected.
						if("无牌车".equals(plateNo)||"无车牌".equals(plateNo)){
							String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",未能检测到车牌!").toString();
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,2));
						}else{
							String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",成功识别车牌:").append(plateNo).toString();
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,1));
						}
					}

					public void onException(Throwable error) {
						eq.removeAttribute("waitTriggerRegPlate");
					}
					
				};
				
				PlateRegCameraAction regPlateAction=(PlateRegCameraAction)eq.getEquipmentAction();
				//超时未收到识别结果则提示未检测到车牌
				ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, regPlateCallback, 
				new TimeoutObjectPool.TimeoutCallback(){
					public void onTimeout(Object timeoutKey, Object timeoutValue) throws Exception {
						String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",未能检测到车牌!").toString();
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,2));
						eq.removeAttribute("waitTriggerRegPlate");
					}
				}, 4000L, TimeUnit.MILLISECONDS);
				// The waitTriggerRegPlate attribute holds the trigger time. It is removed on a
				// reported result, an exception, a timeout or a failed command.
				eq.setAttribute("waitTriggerRegPlate", ServiceUtil.getServiceContext().currentTimeMillis());
				OperationFuture<Integer> operation=regPlateAction.triggerRegPlate();
				operation.addCompleteListener(new CompleteListener<Integer>() {
				
					public void operationComplete(OperationFuture<Integer> future) {
						if(future.getException()==null&&future.getResult()!=null&&future.getResult().intValue()==0){
							return;
						}
						doErr();
					}

					public void waitCompleteTimeout() {
						doErr();
					}
					
					// The failure message appears only when the pool entry is still present at
					// removal.
					private void doErr(){
						eq.removeAttribute("waitTriggerRegPlate");
						Object obj=ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
						if(obj!=null){
							String msg=new StringBuilder(String.valueOf(getChannel().getChannel_name())).append(",").append(eq.getName()).append(",触发软识别失败!").toString();
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg,4));
						}
					}
				});
			}catch(Exception ex){
				ServiceLog.getLog().warn("", ex);
			}
		}
	}
	
}
