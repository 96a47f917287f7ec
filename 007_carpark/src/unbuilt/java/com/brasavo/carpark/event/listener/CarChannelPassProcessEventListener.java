/*
 * Routes carpark channel events (plate recognitions, passport or card reads, ground-sensor
 * arrivals and departures, vehicle-type events and pass events) to a per-channel worker and turns
 * them into changes to that channel's pass sessions. handleEvent reads the event's channelNo and
 * checks that the PassChannel exists. It then hands the event to the ChannelExecutor kept in the
 * static map, which wraps it in an ExTask whose run calls handleEvent0 to dispatch by event type.
 * Events submitted for one channel run one at a time, in submission order, on that channel's
 * single worker thread; an event raised from inside any channel worker thread runs at once on that
 * thread instead. The handlers keep no state of their own: everything they read and change lives
 * in PassChannel sessions, the DB config cache, equipment actions and the timeout object pool.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.InvalidPassportNumberKey;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.PlateRecognizedEventListener;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.driver.ZSRGCameraAction;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.CarArrivedEvent;
import com.brasavo.carpark.event.app.CarArrivedEvent.OriginalSourceType;
import com.brasavo.carpark.event.app.CarLeftEvent;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ParkingFullReStartSessionEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.event.equipment.VehicleTypeEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.impl.remote.CommonRemoteServiceImpl;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.lang.Thread.State;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 出口和入口的通道放行处理事件
 */
public class CarChannelPassProcessEventListener implements CarparkEventListener{
	/**
	 * Names every worker thread with the shared prefix plus a counter, so the first thread is
	 * "...channelEX-1", the next "-2", and so on. ChannelExecutor keeps one static instance of
	 * this factory, so the numbers stay unique across all channels. ChannelExecutor.handle checks
	 * the prefix to tell whether the calling thread is already a channel worker.
	 */
	private static class DefaultThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        /**
         * The prefix is also the marker ChannelExecutor.handle tests for, so changing it changes
         * which threads run events inline.
         */
        private static final String namePrefix = "carpark-work-thread-channelEX-";

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            return t;
        }
    }
	
	/**
	 * One instance per channel number. It owns a single-thread executor, so events submitted for
	 * that channel queue up and run strictly one after another. It also records the task in
	 * progress, so a later event can detect a handler that has been busy too long.
	 */
	private static class ChannelExecutor{
		private final String channelNo;
		private final ExecutorService channelWorkThread;
		private final CarChannelPassProcessEventListener listener;
		/**
		 * Written by the worker thread in ExTask.run and cleared in its finally block. Read by the
		 * threads that submit events, so it is volatile. It is null while the worker is idle.
		 */
		private volatile ExTask currentTask;
		/**
		 * Shared by every ChannelExecutor, so one counter numbers the worker threads of all
		 * channels.
		 */
		private static final DefaultThreadFactory threadFactory=new DefaultThreadFactory();
		
		private ChannelExecutor(String channelNo,CarChannelPassProcessEventListener listener){
			this.channelNo=channelNo;
			this.listener=listener;
			channelWorkThread = Executors.newSingleThreadExecutor(threadFactory);
		}
		
		public void handle(CarparkEvent<?> event){
			final String  name=Thread.currentThread().getName();
			// When the caller is already a channel worker, for example because a handler raised
			// another event synchronously, the event runs immediately on the current thread rather
			// than being queued behind the running task. This applies even if the event belongs to
			// a different channel. The ExTask gets a null executor, so currentTask and the
			// watchdog are left untouched.
			if (name!=null && name.startsWith(DefaultThreadFactory.namePrefix)){//本身已经是一个通道业务执行线程
				 new ExTask(event,listener,channelNo,null).run();
			}else{
				// Watchdog check, done only when a new event arrives; no timer drives it. It
				// inspects the task currently running on this channel before queuing the new one,
				// so a stuck handler gets reported at the latest when the next event for its lane
				// comes in.
				ExTask running=currentTask;
				if (running!=null){
					Thread thread = running.runThread;
					if (thread!=null && thread != Thread.currentThread()){//当前进行中的应用事件处理线程不是自己
						long startMills=running.handleTimeMills;//获取线程处理开始时间
						// A start time of 0 means the task has not started or has finished. For
						// example, a task that started at 10 000 ms is reported when an event
						// arrives at 75 000 ms, because 65 000 exceeds 60 000; an event at 50 000
						// ms leaves it alone.
						if (startMills>0 && ServiceUtil.getServiceContext().currentTimeMillis()-startMills>60000){//线程处理超过了60秒，可能异常了，中断这些线程
							State state = thread.getState();
							StringBuilder sbr=new StringBuilder(128);
							StackTraceElement[] trace = thread.getStackTrace();
							sbr.append("车通道业务放行流程对一个应用事件处理超过了60秒，处理线程状态:").append(state);
							// Only a thread that is blocked or waiting gets interrupted, so that a
							// wait in the handler can end. A RUNNABLE thread is only logged with
							// its stack trace, and an interrupt only has an effect if the handler
							// code reacts to it.
							if (state==State.BLOCKED || state==State.WAITING || state==State.TIMED_WAITING){//阻塞，中断这些线程
								thread.interrupt();
								sbr.append(", 中断此线程运行！");
							}
							sbr.append("\r\n");
							sbr.append(thread.toString()).append(":");
							for(int i=0;i<trace.length;i++)
								sbr.append("\r\n\tat ").append(trace[i]);
							ServiceLog.getLog().warn(sbr.toString());
							ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
							if (applicationService.getMessageLog().hasHandlers()){
								applicationService.getMessageLog().error(channelNo, sbr.toString());
							}
						}
					}
				}
				// Queued behind any running task. Passing this executor lets run record itself as
				// currentTask for the watchdog above.
				ExTask task=new ExTask(event,listener,channelNo,this);
				channelWorkThread.submit(task);
			}
		}
	}
	
	/**
	 * Carries one event to the listener's handleEvent0 and records when and on which thread it
	 * runs, for ChannelExecutor's watchdog. channelExecutor is null for tasks run inline on a
	 * worker thread, and those tasks never touch currentTask.
	 */
	private static class ExTask implements Runnable{
		/**
		 * 0 means the task is not running. It is set when run starts and reset in finally, and the
		 * watchdog ignores 0.
		 */
		private volatile long handleTimeMills=0;//处理开始时间
		private CarparkEvent<?> event;
		private CarChannelPassProcessEventListener listener;
		private String channelNo;
		private final ChannelExecutor channelExecutor;
		/**
		 * Stays set after run ends, but the watchdog only reaches it through currentTask, which
		 * finally clears.
		 */
		private volatile Thread runThread;
		private ExTask(CarparkEvent<?> event,CarChannelPassProcessEventListener listener,String channelNo,ChannelExecutor channelExecutor){
			this.event=event;
			this.listener=listener;
			this.channelNo=channelNo;
			this.channelExecutor=channelExecutor;
		}
		public void run(){
			try{
				// runThread and currentTask are published before the start time. A watchdog that
				// sees the task in the window before the start time is set reads 0 and skips it
				// rather than timing it wrongly.
				runThread=Thread.currentThread();
				if (channelExecutor!=null)
					channelExecutor.currentTask=this;
				this.handleTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();//线程处理开始时间
				listener.handleEvent0(event);
			}catch(Throwable ex){
				ServiceLog.getLog().error("处理车辆通道放行流程异常!", ex);
				ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				if (applicationService.getMessageLog().hasHandlers()){
					applicationService.getMessageLog().error(channelNo, "处理车辆通道放行流程异常!" , ex);
				}
			}finally{
				// Resetting both values means a finished task is never measured against the
				// 60-second limit.
				this.handleTimeMills=0;
				if (channelExecutor!=null)
					channelExecutor.currentTask=null;
			}
		}
	}
	
	/**
	 * Static, so every listener instance shares it. The executor created first for a channel keeps
	 * a reference to the listener instance that created it, and later events for that channel run
	 * through that instance.
	 */
	private static final ConcurrentHashMap<String,ChannelExecutor> eventsMap=new ConcurrentHashMap<String,ChannelExecutor>();
	
	/**
	 * shutdown stops new submissions; shutdownNow then discards queued events and interrupts the
	 * running one. Each entry is removed even if shutting it down threw, so the next event for
	 * that channel makes getEventExcutor create a fresh executor and thread.
	 */
	public static void closeAllChannelEx(){
		try{
			Iterator<Entry<String, ChannelExecutor>> its=eventsMap.entrySet().iterator();
			while(its.hasNext()){
				Entry<String, ChannelExecutor> en=its.next();
				if (en.getValue().channelWorkThread!=null){
					try{
						en.getValue().channelWorkThread.shutdown();
						en.getValue().channelWorkThread.shutdownNow();
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(), ex);
					}
				}
				its.remove();
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn(ex.getMessage(), ex);
		}
	}
	
	@Override
	public int[] getIntestEventId() {
		return new int[]{4604, 4092, 4348, 1276, 5372, 105, 112};
	}
	
	
	
	/**
	 * Double-checked creation: a lock-free read for the common case, then a second read under the
	 * map's monitor. Two threads racing on a new channel therefore end up with the same executor,
	 * and the channel gets only one worker thread.
	 */
	private ChannelExecutor getEventExcutor(String channelNo){
		ChannelExecutor channelExecutor=eventsMap.get(channelNo);
		if (channelExecutor==null){
			synchronized(eventsMap){
				channelExecutor=eventsMap.get(channelNo);
				if (channelExecutor==null){
					channelExecutor=new ChannelExecutor(channelNo,this);
					eventsMap.put(channelNo, channelExecutor);
				}
			}
		}
		return channelExecutor;
	}
	
	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		if (event==null)
			return;
		// Reads the channelNo property by bean introspection, so any event class with a channelNo
		// getter can be routed without a common interface. A missing or empty value drops the
		// event with a warning.
		JavaBeanMap eventMap=new JavaBeanMap(event);
		String channelNo=(String)eventMap.get("channelNo");//通道号
		if (channelNo==null || channelNo.length()==0){
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			if (ServiceLog.getLog().isWarnEnabled()){
				ServiceLog.getLog().warn("通道号为空，错误的通道事件！缺少通道编号！ ");
			}
			if (applicationService.getMessageLog().hasHandlers()){
				applicationService.getMessageLog().warn("通道号为空，错误的通道事件 ");
			}
			return;
		}
		// The channel is validated before getEventExcutor runs, so a bad channel number never gets
		// an executor or thread of its own.
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (passChannel==null){
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			if (ServiceLog.getLog().isWarnEnabled()){
				ServiceLog.getLog().warn("错误的通道编号"+channelNo+"，无法找到管理通道！无法处理此通道事件！\ufe0f ");
			}
			if (applicationService.getMessageLog().hasHandlers()){
				applicationService.getMessageLog().warn("错误的通道编号"+channelNo+"，无法找到管理通道！无法处理此通道事件！\ufe0f ");
			}
			return;	
		}
		ChannelExecutor channelExecutor=getEventExcutor(channelNo);
		channelExecutor.handle(event);
	}
	
	
	/**
	 * Runs on the channel worker, or inline on one. It dispatches on the runtime type of the event
	 * and checks the types in a fixed order, so an event matching an earlier instanceof never
	 * reaches a later branch. Event types not listed here are ignored.
	 */
	private void handleEvent0(CarparkEvent<?> event) throws Exception {
		if (event instanceof PlateRecognizedEvent){//车牌识别事件
			PlateRecognizedEvent plateEvent=(PlateRecognizedEvent)event;
			PassChannel hChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(((PlateRecognizedEvent) event).getChannelNo());//获取通道
			try{
				if (hChannel!=null){
					// Each registered listener is told before processing. An exception from one
					// listener is logged and does not stop the others or the processing itself.
					Iterator<PlateRecognizedEventListener> it=hChannel.getPlateRecognizedEventListeners().iterator();
					while(it.hasNext()){
						PlateRecognizedEventListener listener=it.next();
						try{
							listener.onRecognizedBeforeProcess((PlateRecognizedEvent) event);
						}catch(Exception ex){
							ServiceLog.getLog().error("", ex);
						}
					}
				}
				// Without an event pass id, the channel's own pass-event handler decides what to
				// do and receives this listener with the event. With an id, the event goes
				// straight into this class's plate flow.
				if (plateEvent.getEventPassId()==null){
					hChannel.getPassEventHandler().handlePlateRecognized(plateEvent, this);
				}else{
					handlePlateRecognizedEvent(plateEvent);
				}
			}finally{
				if (hChannel!=null){
					Iterator<PlateRecognizedEventListener> it=hChannel.getPlateRecognizedEventListeners().iterator();
					while(it.hasNext()){
						PlateRecognizedEventListener listener=it.next();
						try{
							listener.onRecognizedWhenProcess((PlateRecognizedEvent) event);
						}catch(Exception ex){
							ServiceLog.getLog().error("", ex);
						}
					}
				}
			}
		}else if (event instanceof ReadPassportNumberEvent){
			ReadPassportNumberEvent rev=(ReadPassportNumberEvent)event;
			try{
				handleReadPassportNumberEvent(rev);
			}catch(Exception ex){
				// The nested finally makes sure triggerPassError still reports the failure back to
				// the reader's caller even if logging fails. The exception is not rethrown, so
				// ExTask does not report it a second time.
				try{
					ServiceLog.getLog().error("处理放行流程异常", ex);
				}finally{
					rev.triggerPassError("处理放行流程异常");
				}
			}
		}else if (event instanceof CarArrivedEvent){//车辆到达事件
			handleCarArrivedEvent(((CarArrivedEvent) event));
		}else if (event instanceof CarLeftEvent){//车辆离开事件
			handleCarLeftEvent(((CarLeftEvent) event));
		}else if (event instanceof ParkingFullReStartSessionEvent){//停车位空闲了（重新启动一个已经取消的会话事件）
			handleParkingFullReStartSessionEvent((ParkingFullReStartSessionEvent)event);
		}else if (event instanceof VehicleTypeEvent){//车辆类型事件
			handleVehicleTypeEvent((VehicleTypeEvent)event);
		}else if (event instanceof VehiclePassEvent){//车辆放行事件
			handleVehiclePassEvent((VehiclePassEvent)event);
		}
	}
	
	/**
	 * 车辆放行事件
	 * @param event
	 */
	@SuppressWarnings("unused")
	private void  handleVehiclePassEvent(VehiclePassEvent event){
		// Delegates to the channel's pass-event handler, passing this listener. An unknown channel
		// is dropped silently.
		final String  channelNo=event.getChannelNo();
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (passChannel==null){
			return;
		}
		passChannel.getPassEventHandler().handleVehiclePassEvent(event,this);
	}
	
	/**
	 * 处理车辆类型事件
	 * @param event
	 */
	@SuppressWarnings("unused")
	private void handleVehicleTypeEvent(VehicleTypeEvent event){
		// A vehicle-type event can only be tied to sessions and presence records through its
		// plate, so one without a plate is ignored.
		if (event.getPlateNumber()==null || event.getPlateNumber().length()==0)
			return;
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(event.getChannelNo());
		if (passChannel==null){
			return;
		}
		if (event.getVehicleType()==null || event.getVehicleType().length()==0){
			return;
		}
		// The first lookup resolves the reported type text. It may return an object that is not a
		// CarparkCarType, and in that case the fuzzy search below runs.
		Object otType=PassChannel.getCarTypeOrPlateType(event.getVehicleType());
		CarparkCarType carType=null;
		if (otType!=null && otType instanceof CarparkCarType){
			carType=(CarparkCarType)otType;
		}
		
		// Fuzzy fallback: takes the first cached car type whose name contains the reported text,
		// in the iteration order of the cache's values. If two names contain the text, which one
		// wins depends on that order.
		if (carType==null && event.getVehicleType()!=null && event.getVehicleType().length()>0){
			//模糊查询车辆类型
			DBConfigCache dbCache=ServiceUtil.getServiceContext().getDBConfigCache();
			for(CarparkCarType carx:dbCache.getCarTypeMap().values()){
				if (carx.getCar_type_name()!=null && carx.getCar_type_name().indexOf(event.getVehicleType())!=-1){
					carType=carx;
					break;
				}
			}
		}
		// Without a resolved type nothing is changed: an information event (level 3) is raised and
		// the method returns before addVehicleTypeEvent, so the channel does not store the event.
		if (carType==null){
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,passChannel.getChannel().getChannel_name()+": 未找到车辆类型为："+event.getVehicleType()+" 定义，系统将使用默认车辆类型。", 3));
			return;
		}
		
		//查找本车道区域车辆
		Collection<PassSession> sessions=passChannel.getSessions();
		PassSession sameSession=null;
		for(PassSession session:sessions){
			boolean samePlate=false;
			if (session.getPlateRecognizedEvent()!=null && event.getPlateNumber().equals(session.getPlateRecognizedEvent().getPlateNumber())){
				samePlate=true;
			}
			if (!samePlate){
				ReadPassportNumberEvent readEvent=session.getReadPassportNumberEvent();
				if (readEvent!=null){
					if (readEvent.getPlateRecognizedEvent()!=null && event.getPlateNumber().equals(readEvent.getPlateRecognizedEvent().getPlateNumber())){
						samePlate=true;
					}
					if (!samePlate){
						if (readEvent.getPlateNumber()!=null && readEvent.getPlateNumber().length()>0 && readEvent.getPlateNumber().equals(event.getPlateNumber())){
							samePlate=true;
						}
					}
				}
			}
			if (samePlate){//车牌相同
				sameSession=session;
			}
		}
		boolean handled=false;
		// Acts only when the session has no car type yet or a different one. A repeated event with
		// the same type leaves handled false and goes on to the presence-record fallback.
		if (sameSession!=null && (sameSession.getCarType()==null || !carType.getCar_type_no().equals(sameSession.getCarType().getCar_type_no()))){//存在相同车牌不同车型，更新车型
			if (sameSession.getSessionState()==SessionState.OPEN_DIALOG){//更新弹出的对话框
				sameSession.setCarType(carType);
				// Re-running the charge filter after setting the type recalculates the fee for the
				// new type before the open dialog is refreshed. A charging failure is only logged,
				// and the dialog is still updated.
				if (sameSession.getChargeFilter()!=null){//执行费用计算
					try{
						sameSession.getChargeFilter().doFilter(sameSession);
					}catch(Exception ex){
						ServiceLog.getLog().warn("计费错误", ex);
					}
				}
				//更新对话框
				ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
				if (callback!=null)
					callback.doUpdateSession(sameSession);
				handled=true;
			}else if (sameSession.getSessionState()==SessionState.WAIT_CAR_LEAVE || sameSession.getSessionState()==SessionState.CAR_LEAVING || sameSession.getSessionState()==SessionState.CAR_LEFT){//更新车辆在场记录
				ChannelArea channelArea_session=(ChannelArea)sameSession.getAttribute("channelArea");//场内区域数据
				Date passTime=(Date)sameSession.getAttribute("passTime");//场内时间
				if (channelArea_session!=null && passTime!=null){
					if (channelArea_session.getEnterAreas()!=null && !channelArea_session.getEnterAreas().isEmpty()){
						// handled is set before the query, so the fallback below is skipped even
						// if no matching record is found.
						handled=true;
						CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						SearchParam serachP=new SearchParam().setQueryFields(new String[]{"id","enter_record_no","enter_car_type_no","enter_time","enter_plate","passport_number","medium_type","enter_channel_no"}).addEQ("enter_time", passTime).addEQ("enter_channel_no",passChannel.getChannelNo());
						// Prefers the passport number and medium type when the session has a
						// complete passport. Otherwise it matches by plate, using the session's
						// pass plate or, failing that, the event's plate.
						if (sameSession.getPassport()!=null && sameSession.getPassport().getMedium_type()!=null && sameSession.getPassport().getPassport_number()!=null && sameSession.getPassport().getPassport_number().length()>0){
							serachP.addEQ("passport_number", sameSession.getPassport().getPassport_number());
							serachP.addEQ("medium_type", sameSession.getPassport().getMedium_type());
						}else{
							String passPlate=sameSession.getPassPlate()==null?event.getPlateNumber():sameSession.getPassPlate();
							serachP.addEQ("enter_plate", passPlate);
						}
						CarparkPresenceRecord record=(CarparkPresenceRecord)commonDaoService.selectOne(serachP, CarparkPresenceRecord.class);
						// Written only when the stored type differs or is missing. The
						// modification is tagged with the source label "车型识别器" and the current
						// time.
						if (record!=null && (record.getEnter_car_type_no()==null || !carType.getCar_type_no().equals(record.getEnter_car_type_no()))){
							RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
							recordSaveService.modifyPresenceCarType(record.getId(), record.getEnter_car_type_no(), carType.getCar_type_no(), "0", "车型识别器", ServiceUtil.getNow(), true);
						}
					}
				}
			}
		}
		// Fallback for plates with no usable session: the presence record with this plate in the
		// channel's first enter area. Channels without enter areas, such as pure exits, skip it.
		if (!handled){//未处理
			//直接在场记录
			ChannelArea channelAreas=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());//通道区域
			if (channelAreas!=null && channelAreas.getEnterAreas()!=null && !channelAreas.getEnterAreas().isEmpty()){
				CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam serachP=new SearchParam().setQueryFields(new String[]{"id","enter_record_no","enter_car_type_no","enter_time","enter_plate","passport_number","medium_type","enter_channel_no"}).addEQ("enter_plate", event.getPlateNumber()).addEQ("area_no", channelAreas.getEnterAreas().get(0).getArea_no());
				CarparkPresenceRecord record=(CarparkPresenceRecord)commonDaoService.selectOne(serachP, CarparkPresenceRecord.class);
				if (record!=null && (record.getEnter_car_type_no()==null || !carType.getCar_type_no().equals(record.getEnter_car_type_no()))){
					RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					recordSaveService.modifyPresenceCarType(record.getId(), record.getEnter_car_type_no(), carType.getCar_type_no(), "0", "车型识别器", ServiceUtil.getNow(), true);
				}
			}
		}
		// Stored on the channel whenever a car type was resolved, whatever the session and record
		// updates did.
		passChannel.addVehicleTypeEvent(event);
	}
	
	/**
	 * 停车位空闲了（重新启动一个已经取消的会话事件）
	 * @param event
	 */
	private void handleParkingFullReStartSessionEvent(ParkingFullReStartSessionEvent event){
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(event.getChannelNo());
		if (passChannel==null){
			return;
		}
		// Only the channel's last session can be restarted. It must still be valid, be CANCELED
		// and carry PARKING_FULL_QUEUE_FLAG. removeAttribute is evaluated last, so the flag is
		// consumed only when every other check passes. A second restart event for the same session
		// then finds no flag and does nothing.
		PassSession session=passChannel.getLastSession();
		//只有最后一个会话有效，并且状态是取消才允许开启
		if (session==null || !session.isValid() || session.getSessionState()!=SessionState.CANCELED || session.removeAttribute("PARKING_FULL_QUEUE_FLAG")==null)
			return;
		session.reStart();
	}
	
	private void handleCarArrivedEvent(CarArrivedEvent event){
		final String  channelNo=event.getChannelNo();
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (passChannel==null){
			return;
		}
		// Only raw ground-sensor signals with detector type 0 are handled. Arrivals derived from
		// plate recognition are made inside the plate flow and would otherwise be counted twice.
		if (event.getOriginalSourceType()!=OriginalSourceType.GROUND_SENSE)//只处理地磁原始事件
			return;
		if (event.getVehicleDetectorEvent()==null)
			return;
		if (event.getVehicleDetectorEvent().getType()!=0){
			return;
		}
		Collection<PassSession> sessions=passChannel.getSessions();
		if (sessions!=null){
			PassSession matchedSession=null;
			for(PassSession session:sessions){
				if (session.isTempSession() || session.getCarLeftEvent()!=null || session.getSessionState()==SessionState.CAR_LEFT)
					continue;
				// The first PENDING session met ends the scan, whatever was done with it. A
				// PENDING session is waiting for a plate, so the ground signal is attached to it
				// instead of opening anything new.
				if (session.getSessionState()==SessionState.PENDING){
					if (session.getCarArrivedEvent()!=null){//本次地感信号和上次的地感信号小3秒抖动信号去过滤
						// Debounce of sensor chatter: a second signal less than 3000 ms after the
						// stored one replaces it and carries over its plate and capture. For
						// example, stored at 1 000 ms and new at 2 500 ms gives 1 500, which is
						// replaced; new at 4 500 ms gives 3 500, so nothing changes, but the
						// method still returns.
						if (event.getCarArrivedTimeMills()-session.getCarArrivedEvent().getCarArrivedTimeMills()<3000){//小于3秒间隔
							if (session.getCarArrivedEvent().getPlateNumber()!=null && session.getCarArrivedEvent().getPlateNumber().length()>0){
								event.setPlateNumber(session.getCarArrivedEvent().getPlateNumber());
							}
							if (session.getCarArrivedEvent().getCaptureEvent()!=null){
								event.setCaptureEvent(session.getCarArrivedEvent().getCaptureEvent());
							}
							session.setCarArrivedEvent(event);
							// 1 200 000 ms is 20 minutes of waiting for a plate once a car is
							// known to be on the sensor.
							session.resetSessionTimeoutMills(1200000);//重置等待地感信号超时时间20分钟
						}
					}else{
						session.setCarArrivedEvent(event);
						session.resetSessionTimeoutMills(1200000);//重置等待地感信号超时时间20分钟
					}
					return;
				}else if (session.getReadPassportNumberEvent()!=null && (!session.getReadPassportNumberEvent().isManualTrigger() || session.getCarArrivedEvent()!=null)){//非人工触发或已经存在到达事件
					if (session.getPlateRecognizedEvent()!=null || session.getReadPassportNumberEvent().getDetectedPassEvent()!=null){//有车牌
						matchedSession=session;
					}
				}
			}
			// If the candidate already has an arrival, that arrival is kept and only promoted from
			// plate-recognized to ground-sense, so the leave logic treats the car as detected on
			// the ground. Otherwise this event becomes its arrival.
			if (matchedSession!=null){//存在车牌的会话
				if (matchedSession.getCarArrivedEvent()!=null){//存在相同车通道车牌
					if (matchedSession.getCarArrivedEvent().getOriginalSourceType()==OriginalSourceType.PLATE_RECOGNIZED){
						matchedSession.getCarArrivedEvent().setOriginalSourceType(OriginalSourceType.GROUND_SENSE);
					}
					return;
				}
				matchedSession.setCarArrivedEvent(event);
			}
		}
	}
	
	private void handleCarLeftEvent(CarLeftEvent event){
		final String  channelNo=event.getChannelNo();
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (passChannel==null){
			if (ServiceLog.getLog().isWarnEnabled()){
				ServiceLog.getLog().warn("channel 为空，错误的通道编号: "+channelNo+" 不处理本次有车来事件! ");
			}
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			if (applicationService.getMessageLog().hasHandlers()){
				applicationService.getMessageLog().warn("错误通道编号: "+channelNo+" 不处理本次有车来事件!");
			}
			return;	
		}
		// Same filter as arrivals: only raw ground-sensor signals of detector type 0.
		if (event.getOriginalSourceType()!=CarLeftEvent.OriginalSourceType.GROUND_SENSE)//只处理地磁原始事件
			return;
		if (event.getVehicleDetectorEvent()==null)
			return;
		if (event.getVehicleDetectorEvent().getType()!=0){
			return;
		}
		Collection<PassSession> sessions=passChannel.getSessions();
		if (sessions!=null){
			PassSession session=null;
			for(PassSession session_:sessions){
				if (session_.isTempSession())
					continue;
				// A car leaving while its session still waits for a plate cancels that session.
				// The first PENDING session in iteration order is taken and nothing else is
				// examined.
				if (session_.getSessionState()==SessionState.PENDING){
					session_.setCarLeftEvent(event);
					session_.setSessionState(SessionState.CANCELED);
					return;
				}else if (session_.getReadPassportNumberEvent()!=null && (session_.getPlateRecognizedEvent()!=null || session_.getReadPassportNumberEvent().getDetectedPassEvent()!=null)){
					if (session_.getCarArrivedEvent()!=null && session_.getCarArrivedEvent().getOriginalSourceType()==OriginalSourceType.GROUND_SENSE && session_.getCarLeftEvent()==null && (session_.getSessionState()==SessionState.PROCESSING || session_.getSessionState()==SessionState.WAIT_PAY || session_.getSessionState()==SessionState.OPEN_DIALOG || session_.getSessionState()==SessionState.CANCELED || session_.getSessionState()==SessionState.WAIT_CAR_LEAVE || session_.getSessionState()==SessionState.CAR_LEAVING)){//有车离开
						session=session_;
						break;
					}
				}
			}
			if (session==null){
				return;
			}
			// The departure is recorded in every state. Only CANCELED and the leaving states also
			// shorten the timeout below, while PROCESSING, WAIT_PAY and OPEN_DIALOG just keep the
			// event.
			session.setCarLeftEvent(event);
			if (session.getSessionState()==SessionState.CANCELED){//会话已经取消的状态
				//已经取消的状态, 确定车辆离开才会处理.这里移除掉此标志
				if ( session.getAttribute("PARKING_FULL_QUEUE_FLAG")!=null){//停车位满在空出来时,加入到队列等待;在状态变化检测线程调度
					session.removeAttribute("PARKING_FULL_QUEUE_FLAG");
				}
				// The timeout is only ever shortened. For example, a session created 40 000 ms ago
				// with a timeout of 1 200 000 ms gives 40 000 + 15 000 = 55 000, which is below 1
				// 200 000, so it is reset to 15 s. A session already at 50 000 keeps its value.
				int newtimeoutMills=15000;
				long sessionTimeoutMills=(int)(ServiceUtil.getServiceContext().currentTimeMillis()-session.getCreatedTimeMills())+newtimeoutMills;
				if (sessionTimeoutMills<session.getSessionTimeoutMills()){
					session.resetSessionTimeoutMills(newtimeoutMills);
				}
				return;
			}else if (session.getSessionState()==SessionState.WAIT_CAR_LEAVE || session.getSessionState()==SessionState.CAR_LEAVING){
				if (session.getSessionState()==SessionState.WAIT_CAR_LEAVE){
					session.setSessionState(SessionState.CAR_LEAVING);
				}
				// Defaults to 60 s. A configured value is clamped to 10–1200 s, so "5" becomes 10
				// 000 ms and "3000" becomes 1 200 000 ms. A value that does not parse keeps the
				// default.
				int newtimeoutMills=60000;
				try{
					String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(session.getPassChannel().getChannelNo(), "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC");
					if (sv!=null && sv.length()>0){
						int t=Integer.parseInt(sv);
						if (t<10)
							t=10;
						else if (t>1200)
							t=1200;
						newtimeoutMills=t*1000;
					}
				}catch(Exception ex){
				}
				long sessionTimeoutMills=(int)(ServiceUtil.getServiceContext().currentTimeMillis()-session.getCreatedTimeMills())+newtimeoutMills;
				if (sessionTimeoutMills<session.getSessionTimeoutMills()){
					session.resetSessionTimeoutMills(newtimeoutMills);
				}
				return;
			}
		}
	}
	
	/**
	 * Reads FAKE_PLATE_FILTER as comma-separated "HH:mm:ss-HH:mm:ss" time-of-day windows and
	 * returns true when the current clock time falls inside one of them. An empty value, the NO
	 * constant, or any parsing failure yields false.
	 */
	private boolean isEnableFakePlate(String channelNo){
		try{
			String fakePlateConfig=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "FAKE_PLATE_FILTER");
			if (fakePlateConfig==null || fakePlateConfig.length()==0 || Constants.NO_STR.equals(fakePlateConfig))
				return false;
			String[] ranges=fakePlateConfig.split(",");
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Both the window bounds and the current time are moved onto the same fixed day, so
			// only the time of day is compared.
			final String date="2000-01-01 ";
			Calendar calendar=Calendar.getInstance();
			// set(year, month, day) leaves the hour, minute and second of getInstance untouched,
			// so currentMills is today's clock time on that fixed day.
			calendar.set(2000, 0, 1);
			long currentMills=calendar.getTimeInMillis();
			
			for(String range:ranges){
				range=range.trim();
				if (range.length()==0)
					continue;
				int ind=range.indexOf('-');
				if (ind==-1)
					continue;
				String begin=range.substring(0,ind).trim();
				String end=range.substring(ind+1).trim();
				// Each bound must be exactly 8 characters. For example, "08:00:00-20:00:00" at
				// 09:30:00 matches, and both bounds are inclusive. Entries without a '-', with
				// other lengths or that fail to parse are skipped.
				if (begin.length()==8 && end.length()==8){
					try{
						Date d1=df.parse(date+begin);
						Date d2=df.parse(date+end);
						if (currentMills>=d1.getTime() && currentMills<=d2.getTime()){//存在可判断此车牌为假车牌的定义
							return true;
						}
					}catch(Exception ex){
					}
				}
			}
			return false;
		}catch(Exception ex){
			return false;
		}
	}
	
	@SuppressWarnings("unused")
	public void handlePlateRecognizedEvent(PlateRecognizedEvent event){
		final String  channelNo=event.getChannelNo();
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (passChannel==null){
			ServiceLog.getLog().warn("无法找到管理通道！通道编号："+channelNo+", 丢弃该车牌识别事件，识别车牌："+event.getPlateNumber());
			return;
		}
		String plateNumber=event.getPlateNumber();
		if (plateNumber==null){//车牌为null
			if (ServiceLog.getLog().isWarnEnabled())
				ServiceLog.getLog().warn("车牌识别事件中车牌号码居然为空！");
		    return;
		}
		//车道临时性检查
		if (ServiceUtil.getServiceContext().currentTimeMillis()<passChannel.getNotHandleRegPlateTimeMills()){//该通道目前不再处理识别车牌
			ServiceLog.getLog().info("该通道目前不再处理识别车牌，丢弃车牌:"+plateNumber+", 还剩: "+((passChannel.getNotHandleRegPlateTimeMills()-ServiceUtil.getServiceContext().currentTimeMillis())/1000)+"秒将解除此状态");
			return;
		}
		
		// Exact no-plate texts or the "_无_" fragment take the no-plate path below. Other plates
		// that merely start with "无" are flagged as noPlatex further down and go through the
		// normal session logic instead.
		boolean noPlate=plateNumber.equals("无牌车") || plateNumber.equals("无车牌") || plateNumber.indexOf("_无_")!=-1;//车牌是否是无车牌
		boolean noPlatex=false;
		if (noPlate){//无车牌
			PassSession lastSession=passChannel.getLastSession();
			if (lastSession!=null ){//存在最后一个会话
				// A no-plate result from a second camera in the same lane is dropped if a plate
				// camera reported a real plate within 4 s. For example, last plate at 10 000 ms
				// and no-plate at 13 000 ms gives 3 000, which is at most 4 000, so it is dropped.
				if (lastSession.getPlateRecognizedEvent()!=null && event.getCameraEquipmentNo()!=null && !event.getCameraEquipmentNo().equals(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo())){//存在相同车道不同相机输出的车牌
					Equipment eq=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo());
					if (eq!=null && eq.getEquipmentAction() instanceof PlateRegCameraAction){
						if (event.getRegTimeMills()-lastSession.getPlateRecognizedEvent().getRegTimeMills()<=4000){//4秒内拥有车牌
							ServiceLog.getLog().info("当前车道，丢弃无牌车输出, 原因相同车道不同相机4秒内已经输出车牌:"+lastSession.getPlateRecognizedEvent().getPlateNumber());
							return;
						}
					}
				}
				SessionState s=lastSession.getSessionState();
				// A PENDING last session means a car is on the sensor waiting for a plate.
				if (s==SessionState.PENDING){//等待识别车牌
					CarArrivedEvent existArrivedEvent=lastSession.getCarArrivedEvent();
					if (existArrivedEvent!=null){
						// A ground-sensed car with no plate yet absorbs the no-plate result: its
						// arrival is marked as no-plate, the picture becomes a capture, and the
						// recognition is attached. The method returns here without opening a new
						// session.
						if (existArrivedEvent.getOriginalSourceType()==OriginalSourceType.GROUND_SENSE){
							existArrivedEvent.setPlateNumber("无车牌");
							if (event.getPicPath()!=null && event.getPicPath().length()>0){
								try{
									OperationFutureHandler<Integer> captureHandle=ServiceUtil.getServiceContext().createOperationFuture();
									captureHandle.setResult(0);;
									// The picture is wrapped as a capture whose future is already
									// resolved, so consumers of the arrival's capture do not wait
									// on a camera. A failure to build it only leaves the capture
									// out.
									CaptureEvent captureEvent=new CaptureEvent((Equipment)event.getSource(), event.getPicPath(), 16, 1, captureHandle, System.currentTimeMillis(), channelNo);
									existArrivedEvent.setCaptureEvent(captureEvent);
								}catch(Exception ex){
								}
							}
							lastSession.setPlateRecognizedEvent(event);
							DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try{
								// A null LAN manage-host state means this machine manages the lane
								// itself, so only then is the no-plate prompt played. The play
								// time is stored on the session.
								if (passChannel.getLanConnectManageHostState()==null){//本地管理模式
									displayVoiceService.playWhenNoplate(passChannel);
									lastSession.setAttribute("PLAY_NOPLATE_VOICE_MILLS", ServiceUtil.getServiceContext().currentTimeMillis());
								}
							}catch(Exception ex){
								ServiceLog.getLog().warn("播报异常", ex);
							}
							if (event.getEventPassId() != null && lastSession.getEventPassId() == null){
								passChannel.getPassEventHandler().bindPassSession(lastSession, event.getEventPassId());
							}
							return;
						}else if (existArrivedEvent.getOriginalSourceType()==OriginalSourceType.PLATE_RECOGNIZED && "无车牌".equals(existArrivedEvent.getPlateNumber()) && ServiceUtil.getServiceContext().currentTimeMillis()-existArrivedEvent.getCarArrivedTimeMills()<=3000){//3秒内重复无车牌，忽略
							return;
						}
					}
					// Any other PENDING session is cancelled and invalidated together with
					// everything before it, and a fresh no-plate session replaces it below.
					lastSession.setSessionState(SessionState.CANCELED);
					passChannel.invalidateSessionBefore(lastSession);//使会话无效
					passChannel.invalidateSession(lastSession);//使会话无效
				}else{
					// A session left waiting for payment is cancelled when a no-plate car comes
					// next. Other states only have their earlier sessions invalidated, so the last
					// session itself stays valid.
					if (s==SessionState.WAIT_PAY){//等待支付的间隔太长，
						lastSession.setSessionState(SessionState.CANCELED);
					}
					passChannel.invalidateSessionBefore(lastSession);//使会话无效
				}
			}
			//有车辆冲入无牌车事件
			VehicleDetectorEvent vehicleDetectorEvent=null;
			// The first detector that is connected to this channel's ground input and currently
			// under pressure becomes the evidence of a car on the ground; the scan stops there.
			List<Equipment> eqList=ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
			if (eqList!=null && !eqList.isEmpty()){//存在有地磁设备
				for(Equipment eq:eqList){
					if (eq.getEquipmentAction() instanceof InputIoDetectedAction){
						if (((InputIoDetectedAction)eq.getEquipmentAction()).isConnGround(event.getChannelNo())){//接地地感
							if (((InputIoDetectedAction)eq.getEquipmentAction()).isGroundPressure(event.getChannelNo())){//地感有压力
								vehicleDetectorEvent=new VehicleDetectorEvent(eq, 0, 1, event.getChannelNo());//输入通道号为该车道号(接地地感)
								break;
							}
						}
					}
				}
			}
			// With sensor pressure the arrival counts as ground-sensed and the session waits up to
			// 20 minutes. Without it, the arrival is marked as coming from plate recognition and
			// keeps the default timeout.
			CarArrivedEvent newArrivedEvent;
			if (vehicleDetectorEvent==null)//地感没有
				newArrivedEvent=new CarArrivedEvent(event.getSource(), OriginalSourceType.PLATE_RECOGNIZED, channelNo, null);
			else
				newArrivedEvent=new CarArrivedEvent(event.getSource(), OriginalSourceType.GROUND_SENSE, channelNo, vehicleDetectorEvent);
			newArrivedEvent.setPlateNumber("无车牌");
			try{
				OperationFutureHandler<Integer> captureHandle=ServiceUtil.getServiceContext().createOperationFuture();
				captureHandle.setResult(0);;
				CaptureEvent captureEvent=new CaptureEvent((Equipment)event.getSource(), event.getPicPath(), 16, 1, captureHandle, System.currentTimeMillis(), channelNo);
				newArrivedEvent.setCaptureEvent(captureEvent);
			}catch(Exception ex){
			}
			PassSession newSession=passChannel.openSession();//开启会话
			newSession.setPlateRecognizedEvent(event);//设置车牌事件
			newSession.setCarArrivedEvent(newArrivedEvent);//有车事件
			if (newArrivedEvent.getOriginalSourceType()==OriginalSourceType.GROUND_SENSE){
				newSession.resetSessionTimeoutMills(1200000);//重置等待地感信号超时时间20分钟
			}
			DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			if (passChannel.getLanConnectManageHostState()==null){
				displayVoiceService.playWhenNoplate(passChannel);//无牌车
				newSession.setAttribute("PLAY_NOPLATE_VOICE_MILLS", ServiceUtil.getServiceContext().currentTimeMillis());
			}
			if (event.getEventPassId() != null && newSession.getEventPassId() == null){
				passChannel.getPassEventHandler().bindPassSession(newSession, event.getEventPassId());
			}
			// This no-plate path opens the session but does not call start(), unlike the plated
			// path at the end of the method.
			return;
		}
		if (plateNumber.startsWith("无")){//中文检测到无牌车
			noPlatex=true;
		}
		ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if (!noPlatex){//车牌不是无车牌
			// The fake-plate, discard, suffix and area checks below apply only to plates that do
			// not start with "无".
			if (isEnableFakePlate(channelNo)){//启用了假车牌过滤
				if (event.getPlateJudgeDes()!=null && event.getPlateJudgeDes().indexOf("假车牌")!=-1){//此车牌被识别器定义成假车牌
					ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+": 车牌识别相机判断此车牌为假车牌，这将丢弃该车牌: "+event.getPlateNumber());
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, passChannel.getChannel().getChannel_name()+": 丢弃车牌: "+plateNumber+"，原因: 假车牌", 2));
					return;
				}
			}
			//无效车牌号，被上级忽略了
			Object discardReson=ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject("PASS_CHANNEL_DISCARD_PLATE_"+channelNo+":"+plateNumber);
			// Keyed as "PASS_CHANNEL_DISCARD_PLATE_" + channel + ":" + plate. Any entry still held
			// by the timeout pool drops the plate, and the stored value is printed as the reason.
			if (discardReson!=null){
				ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+": 丢弃车牌: "+plateNumber+"，原因: "+discardReson);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, passChannel.getChannel().getChannel_name()+": 丢弃车牌: "+plateNumber+"，原因: "+discardReson, 2));
				return;
			}
			DBConfigCache dbcache=ServiceUtil.getServiceContext().getDBConfigCache();
			String plateFilter=dbcache.getChannelStrategyValue(channelNo, "CHANNEL_PLATE_FILTER");
			if (plateFilter==null || plateFilter.length()==0){
				// With no CHANNEL_PLATE_FILTER configured, the suffixes "TTTTT" and "ZZZZZ" are
				// filtered.
				plateFilter="TTTTT,ZZZZZ";//默认
			}
			if (plateFilter!=null && plateFilter.length()>0){
				String[] filterParts=plateFilter.split(",");
				for(String filterPart:filterParts){
					filterPart=filterPart.trim();
					if (filterPart.length()<=0)
						continue;
					// The match is a plain suffix test. With the default filter, a plate ending in
					// "ZZZZZ" is dropped, while "A12345" continues.
					if (plateNumber.endsWith(filterPart)){//忽略此车牌
						ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+": 丢弃车牌: "+plateNumber+"，原因: 车牌:"+plateNumber+"被定义成无效!");
						if (applicationService.getMessageLog().hasHandlers()){
							applicationService.getMessageLog().debug(channelNo,"车牌:"+plateNumber+"被定义成无效!");
						}
						return;
					}
				}
			}
			
			ChannelArea channelArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);//通道区域
			if (channelArea!=null){
				// On an exit lane, CHANNEL_EXIT_NOT_REG_SECS refuses exits for cars that entered
				// fewer than that many seconds ago. A value that is missing, does not parse, or is
				// 0 or less disables the check.
				if (channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){//出口
					//校验这辆车进场后短时间内不能出场
					String noHanleSec1=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo,"CHANNEL_EXIT_NOT_REG_SECS");
					if (noHanleSec1!=null && noHanleSec1.length()>0){
						int noHanleSec=0;
						try{
							noHanleSec=Integer.parseInt(noHanleSec1);
						}catch(Exception ex){
						}
						if (noHanleSec>0){
							try{
								//查询车辆进场记录
								SearchParam preseceRecordParam=new SearchParam().addEQ("project_id", ServiceUtil.getServiceContext().getProjectId()).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
								preseceRecordParam.addEQ("enter_plate", plateNumber);
								//查询限制进场通道
								String filterPassChannelNo=null;//限制进场通道
								String filterEnterChannelNo=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_EXIT_NOT_REG_REF_ENTER");
								// A referenced entry channel is used only if it differs from this
								// one and one of its enter areas matches one of this lane's exit
								// areas. Only then is the entry record searched by that channel
								// rather than by area.
								if (filterEnterChannelNo!=null && filterEnterChannelNo.length()>0 && !Constants.NO_STR.equals(filterEnterChannelNo) && !channelNo.equals(filterEnterChannelNo)){//启用了引用入口通道 检查入口通道和当前通道区域是否一致
									CarparkChannel channel=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterEnterChannelNo);//入口通道
									if (channel!=null){//入口通道
										ChannelArea filterArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(filterEnterChannelNo);//通道区域,找到一样的区域，待查场内记录
										if (filterArea!=null && filterArea.getEnterAreas()!=null && !filterArea.getEnterAreas().isEmpty()){
											boolean found=false;
											for(CarparkArea area:channelArea.getExitAreas()){
												for(CarparkArea area1:filterArea.getEnterAreas()){
													if (area.getArea_no().equals(area1.getArea_no())){
														found=true;
														break;
													}
												}
												if (found)
													break;
											}
											if (found){
												filterPassChannelNo=filterEnterChannelNo;//限制进场通道
											}
										}
									}
								}
								// Scope of the entry record: the referenced channel, or the single
								// exit area, or IN over all exit areas when there are several.
								if (filterPassChannelNo!=null && filterPassChannelNo.length()>0){
									preseceRecordParam.addEQ("enter_channel_no", filterPassChannelNo);
								}else if (channelArea.getExitAreas().size()!=1){
										for(CarparkArea area:channelArea.getExitAreas())
											preseceRecordParam.addIN("area_no", area.getArea_no());
								}else{
									preseceRecordParam.addEQ("area_no",channelArea.getExitAreas().get(0).getArea_no());
								}
								// Only one row is fetched, with no count query. The order has no
								// DESC, unlike the entry-side pass-record query below, which asks
								// for the newest row.
								preseceRecordParam.setQueryFields(new String[]{"enter_time","enter_plate"});
								preseceRecordParam.setOrder_by("enter_time");
								Pagination pagination=new Pagination();
								pagination.setNeedQueryCount(false);
								pagination.setRecordsCount(1);
								pagination.setGotoPage(1);
								pagination.setPageSize(1);
								CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
								CarparkPresenceRecord presence=(CarparkPresenceRecord)commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class,pagination);
								if (presence!=null && presence.getEnter_time()!=null){//此车牌存在进场记录
									// A negative age, meaning an entry time in the future, does
									// not block. For example, noHanleSec 300 and an entry 120 s
									// ago gives 120, which is inside the window, so the exit is
									// refused.
									int sec=(int)((System.currentTimeMillis()-presence.getEnter_time().getTime())/1000);
									if (sec>=0 && sec<noHanleSec){//进场不超过指定秒
										// Builds the minutes-and-seconds text for the messages.
										// For example, 150 s gives min 2 and sec1 30, and either
										// part is left out when it is zero.
										int min=noHanleSec/60;
										int sec1=noHanleSec%60;
										String z="";
										if (min>0){
											z+=min+"分钟";
										}
										if (sec1>0){
											z+=sec1+"秒";
										}
										if (filterPassChannelNo!=null){
											CarparkChannel channel=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterPassChannelNo);//入口通道
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, passChannel.getChannel().getChannel_name()+": "+plateNumber+"，从"+channel.getChannel_name()+"进场不超过: "+z+", 本车道暂不处理此车牌离场", 2));
										}else{
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, passChannel.getChannel().getChannel_name()+": "+plateNumber+"，进场不超过: "+z+", 禁止从本车道离场", 2));
										}
										DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
										try{
											if (passChannel.getLanConnectManageHostState()==null){
												displayVoiceService.displayMsg(passChannel, "停车不足"+z+", 请稍后再从本车道离场", plateNumber, false);
											}
										}catch(Exception ex){
											ServiceLog.getLog().warn("播报异常", ex);
										}
										return;
									}
								}
							}catch(Exception ex){
								ServiceLog.getLog().warn("", ex);
							}
						}
					}
				}else if (channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){//入口检测车辆是否在上个方向出口出场 或 通道区域是多个、并是一个方向同时有满足出口待确认对话框存在
					//校验该车多长时间内在对面车道出场不足了指定的秒
					String noHanleSec1=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo,"CHANNEL_ENTER_NOT_REG_SECS");
					if (noHanleSec1!=null && noHanleSec1.length()>0){
						int noHanleSec=0;
						try{
							noHanleSec=Integer.parseInt(noHanleSec1);
						}catch(Exception ex){
						}
						if (noHanleSec>0){
							try{
								//查询车辆出场记录
								SearchParam passRecordParam=new SearchParam().addEQ("project_id", ServiceUtil.getServiceContext().getProjectId()).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
								passRecordParam.addEQ("pass_plate", plateNumber);
								//最近24小时内的出场记录
								Calendar cl=Calendar.getInstance();
								cl.set(Calendar.MILLISECOND,0);
								cl.add(Calendar.HOUR_OF_DAY, -24);
								passRecordParam.addGT("pass_time", cl.getTime());
								passRecordParam.addNotEQ("exit_time",null);
								//查询限制出场通道
								String filterPassChannelNo=null;//限制出场通道
								String filterExitChannelNo=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_ENTER_NOT_REG_REF_EXIT");
								if (filterExitChannelNo!=null && filterExitChannelNo.length()>0 && !Constants.NO_STR.equals(filterExitChannelNo) && !channelNo.equals(filterExitChannelNo)){//启用了引用出口通道 检查出口通道和当前通道区域是否一致
									CarparkChannel channel=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterExitChannelNo);//出口通道
									if (channel!=null){//出口通道
										ChannelArea filterArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(filterExitChannelNo);//通道区域
										if (filterArea!=null && filterArea.getExitAreas()!=null && !filterArea.getExitAreas().isEmpty()){
											boolean found=false;
											// Only the lane's first enter area is compared with
											// the referenced exit channel's exit areas.
											CarparkArea area=channelArea.getEnterAreas().get(0);//只比较第一个入口区域
											for(CarparkArea area1:filterArea.getExitAreas()){
												if (area.getArea_no().equals(area1.getArea_no())){
													found=true;
													break;
												}
											}
											if (found){
												filterPassChannelNo=filterExitChannelNo;//限制出场通道
											}
										}
									}
								}
								if (filterPassChannelNo!=null && filterPassChannelNo.length()>0){
									passRecordParam.addEQ("exit_channel_no", filterPassChannelNo);
								}else{
									passRecordParam.addEQ("area_no",channelArea.getEnterAreas().get(0).getArea_no());
								}
								passRecordParam.setQueryFields(new String[]{"pass_time","exit_time","pass_plate"});
								// Newest pass first, so the most recent exit decides.
								passRecordParam.setOrder_by("pass_time DESC");
								Pagination pagination=new Pagination();
								pagination.setNeedQueryCount(false);
								pagination.setRecordsCount(1);
								pagination.setPageSize(1);
								pagination.setGotoPage(1);
								CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
								CarparkPassRecord passRecord=(CarparkPassRecord)commonDaoService.selectOne(passRecordParam, CarparkPassRecord.class,pagination);
								if (passRecord!=null && passRecord.getExit_time()!=null){//此车牌存在出场记录
									int sec=(int)((System.currentTimeMillis()-passRecord.getExit_time().getTime())/1000);
									if (sec>=0 && sec<noHanleSec){//离场不超过指定秒
										int min=noHanleSec/60;
										int sec1=noHanleSec%60;
										String z="";
										if (min>0){
											z+=min+"分钟";
										}
										if (sec1>0){
											z+=sec1+"秒";
										}
										if (filterPassChannelNo!=null){
											CarparkChannel channel=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterPassChannelNo);//出口通道
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, passChannel.getChannel().getChannel_name()+": "+plateNumber+"，该车牌从"+channel.getChannel_name()+"离场不超过: "+z+", 本车道暂不处理此车牌入场", 2));
										}else{
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, passChannel.getChannel().getChannel_name()+": "+plateNumber+"，离场不超过: "+z+", 禁止从本车道入场", 2));
										}
										DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
										try{
											if (passChannel.getLanConnectManageHostState()==null){
												displayVoiceService.displayMsg(passChannel, "离场不足"+z+", 请稍后再从本车道入场", plateNumber, false);
											}
										}catch(Exception ex){
											ServiceLog.getLog().warn("播报异常", ex);
										}
										return;
									}
								}
							}catch(Exception ex){
								ServiceLog.getLog().warn("", ex);
							}
						}
					}
				
					//查询上个出口通道待支付并且本车道地感是否在压信号,如果正在压信号，是否是对面的车，是就忽略此车入场
					String filterExitChannelNo=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_ENTER_NOT_REG_EXIT_PAY");
					// Shared-gate check against CHANNEL_ENTER_NOT_REG_EXIT_PAY: if the referenced
					// exit lane has a dialog or payment in progress for an automatically read
					// vehicle, this entry plate may belong to a car on the exit side of the same
					// gate.
					if (filterExitChannelNo!=null && filterExitChannelNo.length()>0 && !Constants.NO_STR.equals(filterExitChannelNo) && !filterExitChannelNo.equals(channelNo)){
						CarparkChannel channel=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterExitChannelNo);//出口通道
						if (channel!=null){//出口通道
							ChannelArea filterArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(filterExitChannelNo);//通道区域
							if (filterArea!=null && filterArea.getExitAreas()!=null && !filterArea.getExitAreas().isEmpty()){
								PassChannel exPassChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(filterExitChannelNo);
								if (exPassChannel!=null){
									Collection<PassSession> sessionList=exPassChannel.getSessions();//等待确认中的对话框
									PassSession plateConfirmSession=null;//正在确认对话框
									if (sessionList!=null){
										for(PassSession s:sessionList){
											// The loop keeps the last matching session, and only
											// its plate appears in the log lines below.
											if ((s.getSessionState()==SessionState.WAIT_PAY || s.getSessionState()==SessionState.OPEN_DIALOG) && s.getReadPassportNumberEvent()!=null && !s.getReadPassportNumberEvent().isManualTrigger()){//弹出等待通道
												plateConfirmSession=s;
											}
										}
									}
									if (plateConfirmSession!=null){
										boolean discard=true;
										int connGroudCount=0;//共闸机数量
										int pesureCount=0;//共闸机压感数量
										//查询对向通道是否有压信号
										Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
										if (eqs!=null && !eqs.isEmpty()){
											for(Equipment eq:eqs){
												EquipmentAction ac=eq.getEquipmentAction();
												if (ac!=null && ac instanceof InputIoDetectedAction){
													InputIoDetectedAction act=(InputIoDetectedAction)ac;
													if (act.isConnGround(filterExitChannelNo)){
														connGroudCount++;
														if (act.isGroundPressure(filterExitChannelNo)){
															pesureCount++;
														}
													}
												}
											}
										}
										// Decision: if the exit lane has no ground sensors, the
										// entry plate is dropped. If it has sensors and none is
										// pressed, the exit dialog is treated as stale and the
										// entry proceeds. If any sensor is pressed, the entry
										// plate is dropped.
										if (connGroudCount>0 ){//对面存在地感
											if (pesureCount==0 ){//对面压感为0
												discard=false;
												ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+": 识别到车牌: "+event.getPlateNumber()+", 共闸车道："+plateConfirmSession.getPassChannel().getChannel().getChannel_name()+", 正在弹框确认车牌："+plateConfirmSession.getPassPlate()+", 但是没有检测到出口地感信号，弹框无效, 这将处理入口车牌" );
											}else{//对面有地感压力
												discard=true;
												ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+": 识别到车牌: "+event.getPlateNumber()+", 共闸车道："+plateConfirmSession.getPassChannel().getChannel().getChannel_name()+", 正在弹框确认车牌："+plateConfirmSession.getPassPlate()+", 出口地感被压着了，弹框有效, 这将丢弃入口车牌" );
											}
										}else{//对面没有地感
											discard=true;
											ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+": 识别到车牌: "+event.getPlateNumber()+", 共闸车道："+plateConfirmSession.getPassChannel().getChannel().getChannel_name()+", 正在弹框确认车牌："+plateConfirmSession.getPassPlate()+", 出口没有地感，弹框有效, 这将丢弃入口车牌直到弹框超时" );
										}
										
										if (discard){//忽略
											DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
											try{
												if (passChannel.getLanConnectManageHostState()==null){
													// The prompt says the leaving car is paying when the
													// pending cost has a positive cash amount, and
													// otherwise that it is being processed.
													Cost cost=(Cost)plateConfirmSession.getAttribute("pass_cost");
													if (cost!=null && cost.getCash().doubleValue()>0){
														displayVoiceService.displayMsg(passChannel, "离场车辆正在支付中，请等待其先离场再进场", plateNumber, true);
													}else{
														displayVoiceService.displayMsg(passChannel, "离场车辆正在处理中，请等待其先离场再进场", plateNumber, true);
													}
												}
											}catch(Exception ex){
												ServiceLog.getLog().warn("播报异常", ex);
											}
											return;
										}
									}
								}
							}
						}
					}
				}
			}
			// A dialog for the same plate older than CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC is
			// closed, so the new recognition can open a fresh session. The value is in seconds,
			// with a floor of 60.
			String discardSecStr=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo,"CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC");
			long discardTime=60;
			try{
				if (discardSecStr!=null && discardSecStr.length()>0){
					discardTime=Long.parseLong(discardSecStr);
				}
			}catch(Exception ex){
				discardTime=60;
			}
			// For example, "30" gives 30 000, which is raised to 60 000; "90" gives 90 000. A
			// missing or unparsable value gives 60 000.
			discardTime=discardTime*1000;
			if (discardTime<60000)
				discardTime=60000;
			Collection<PassSession> sessionList=passChannel.getSessions();//等待确认中的对话框
			if (sessionList!=null){
				for(PassSession s:sessionList){
					// Only open dialogs from automatic plate reads with medium type 6, the
					// plate-as-passport type, are candidates. Dialogs opened by hand are never
					// closed here.
					if (s.getSessionState()==SessionState.OPEN_DIALOG && s.getReadPassportNumberEvent()!=null && !s.getReadPassportNumberEvent().isManualTrigger() && s.getReadPassportNumberEvent().getPassportMediumType()==6){//弹出等待通道
						PlateRecognizedEvent recordedPlate=s.getPlateRecognizedEvent();
						if (recordedPlate==null)
							recordedPlate=s.getReadPassportNumberEvent().getPlateRecognizedEvent();
						if (recordedPlate!=null && recordedPlate.getPlateNumber()!=null && recordedPlate.getPlateNumber().equals(plateNumber)){//同一车牌的弹框超过丢弃时间
							// The age is measured between recognition times, not wall-clock time.
							// The closed session is marked as cancelled by the GUI, and processing
							// continues to create the new session.
							if (event.getRegTimeMills()-recordedPlate.getRegTimeMills()>discardTime){
								s.removeCancelPassRecord();
								s.setAttribute("GUI_CANCEL", true);//人为手动取消
								s.setSessionState(SessionState.CANCELED);//取消了
								ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
								if (callback!=null){
									callback.doClosePassDialog(s);//手动关闭会话
								}
							}
						}
					}
				}
			}
		}
		// noPlatex plates are logged with the no-plate label instead of the raw text. The camera's
		// name and IP are added when the equipment is known.
		if (applicationService.getMessageLog().hasHandlers()){
			StringBuilder sbr=new StringBuilder(128);
			sbr.append(",识别到车牌：").append(noPlatex?"无牌车":plateNumber).append(", 颜色:").append(event.getPlateColor()).append(", 设备:");
			Equipment eqm=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(event.getCameraEquipmentNo());
			if (eqm!=null){
				sbr.append(eqm.getName());
				sbr.append(" [").append(eqm.getIp()).append("]");
			}
			sbr.append("。");
			applicationService.getMessageLog().debug(channelNo, sbr.toString());
		}
		
		if (ServiceLog.getLog().isDebugEnabled()){
			ServiceLog.getLog().debug(passChannel.getChannel().getChannel_name()+"识别到车牌: "+event.getPlateNumber());
		}
		CarArrivedEvent existArrivedEvent;
		PassSession newSession=null;
		PassSession lastSession=passChannel.getLastSession();
		if (lastSession!=null){
			// Repeated no-plate recognitions are ignored if they come within 3 s, or within 60 s
			// while the last session still shows its dialog. For example, 45 000 ms after a
			// no-plate session opened its dialog, a new one is dropped.
			if (noPlatex && lastSession.getPlateRecognizedEvent()!=null && lastSession.getPlateRecognizedEvent().getPlateNumber()!=null && lastSession.getPlateRecognizedEvent().getPlateNumber().startsWith("无")){//新纪录也是无车牌
				long elapsedMills=event.getRegTimeMills()-lastSession.getPlateRecognizedEvent().getRegTimeMills();
				if (elapsedMills<3000 || (lastSession.getSessionState()==SessionState.OPEN_DIALOG && elapsedMills<=60000))//弹框中的1分钟内忽略此车牌
					return;
			}
			SessionState s=lastSession.getSessionState();
			// A PENDING session that has a ground-sense arrival but no plate yet takes this plate
			// and becomes newSession. A PENDING session that cannot take it is cancelled and
			// invalidated instead.
			if (s==SessionState.PENDING){//等待识别车牌
				existArrivedEvent=lastSession.getCarArrivedEvent();
				if (existArrivedEvent!=null && lastSession.getPlateRecognizedEvent()==null &&  existArrivedEvent.getOriginalSourceType()==OriginalSourceType.GROUND_SENSE){
					lastSession.setPlateRecognizedEvent(event);//合并车牌
					existArrivedEvent.setPlateNumber(plateNumber);//车牌
					newSession=lastSession;
				}	
				passChannel.invalidateSessionBefore(lastSession);//使之前会话无效
				if (newSession==null){	
					lastSession.setSessionState(SessionState.CANCELED);
					passChannel.invalidateSession(lastSession);//使会话无效
				}
			}else{
				// Stays null when the last session has neither a plate event nor a no-plate
				// arrival. In that case none of the same-plate handling below applies.
				Boolean samePlate=null;//上次一样车牌
				if (lastSession.getPlateRecognizedEvent()!=null){
					if (lastSession.getPlateRecognizedEvent().getPlateNumber().equals(event.getPlateNumber())){//上次同样车牌
						samePlate=true;
						// The same plate again within 3 s is a repeat read of the same pass and is
						// ignored.
						if (event.getRegTimeMills()-lastSession.getPlateRecognizedEvent().getRegTimeMills()<3000)//3秒内重复识别，忽略
							return;
					}else{//上次不同车牌
						samePlate=false;
					}
				}else if (lastSession.getCarArrivedEvent()!=null && lastSession.getCarArrivedEvent().getPlateNumber()!=null && lastSession.getCarArrivedEvent().getPlateNumber().equals("无车牌")){
					samePlate=false;//上次不同车牌
				}
				passChannel.invalidateSessionBefore(lastSession);//使之前会话无效
				
				if (samePlate!=null && samePlate == true){
					CarparkArea area=null;//进场场内区域
					boolean enter=false;
					// For the same plate: a cancelled session is dropped and a new one opens
					// below, while a session still in payment or dialog absorbs the repeat.
					if (s==SessionState.CANCELED){
						passChannel.invalidateSession(lastSession);//使会话无效
					}else if (s==SessionState.WAIT_PAY || s==SessionState.OPEN_DIALOG){//同一车牌正在确认中，忽略
						return;
					}else if(s==SessionState.WAIT_CAR_LEAVE ||s==SessionState.CAR_LEAVING){//已放行的车牌再次被识别
						//获取进场区域
						if (lastSession.getPlateRecognizedEvent()!=null){
							// The elapsed time is measured from when the pass record was saved, or
							// from the earlier recognition if no save time was stored.
							Long savedMills=(Long)lastSession.getAttribute("SAVED_PASSRECORD_MILLS");
							if (savedMills==null){
								savedMills=lastSession.getPlateRecognizedEvent().getRegTimeMills();
							}
							long elapsedMills=event.getRegTimeMills()-savedMills;
							ChannelArea chanenlArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
							if (chanenlArea!=null){
								// Same clamp as in the car-left handling: default 60 s, configured
								// values limited to 10–1200 s.
								int newtimeoutMills=60000;
								try{
									String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC");
									if (sv!=null && sv.length()>0){
										int t=Integer.parseInt(sv);
										if (t<10)
											t=10;
										else if (t>1200)
											t=1200;
										newtimeoutMills=t*1000;
									}
								}catch(Exception ex){
								}
								// Seeing a car that was just let through again, within the
								// pass-success timeout, is handled as a special case. Outside that
								// window it opens a new session like any other plate.
								if (elapsedMills<newtimeoutMills){//连续两辆车同样车牌
									String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_PASS_SUCCESS_HANDLE_METHOD");
									// CHANNEL_PASS_SUCCESS_HANDLE_METHOD "0" always drops the
									// repeat. Any other value or none goes on to the presence
									// check, which may re-open the barrier.
									boolean discard=sv!=null && "0".equals(sv);
									if (discard){
										String msg=passChannel.getChannel().getChannel_name()+": "+(newtimeoutMills/1000)+"秒内连续重新识别到放行成功车牌! 这将丢弃此车牌: "+event.getPlateNumber();
										ServiceLog.getLog().info(msg);
										ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
										return;
									}
									// An entry lane checks its first enter area. An exit lane
									// checks the area stored on the session as PASS_EXIT_AREA, or
									// else its last exit area.
									if (chanenlArea.getEnterAreas()!=null && !chanenlArea.getEnterAreas().isEmpty()){
										area=chanenlArea.getEnterAreas().get(0);
										enter=true;
									}else if (chanenlArea.getExitAreas()!=null && !chanenlArea.getExitAreas().isEmpty()){
										area=(CarparkArea)lastSession.getAttribute("PASS_EXIT_AREA");
										if (area==null){
											area=chanenlArea.getExitAreas().get(chanenlArea.getExitAreas().size()-1);
										}
									}
									if (area!=null){//根据区域判断车是否进场
										CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
										SearchParam serachP=new SearchParam().setQueryFields(new String[]{"enter_time"}).addEQ("enter_plate", plateNumber).addNotEQ("enter_time", null).addEQ("area_no",area.getArea_no()).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
										CarparkPresenceRecord record=(CarparkPresenceRecord)commonDaoService.selectOne(serachP, CarparkPresenceRecord.class);
										if (enter){
											// Entry lane: a presence record younger than the
											// timeout shows the car really entered. After more
											// than 10 s the barrier is opened again on the last
											// session, on the assumption it closed on a following
											// car; sooner than that, the plate is dropped. Either
											// way the method returns.
											if (record!=null && record.getEnter_time()!=null && System.currentTimeMillis()-record.getEnter_time().getTime()<newtimeoutMills){
												if (elapsedMills>10000){//防止重复压强行出来的
													boolean localOpen=false;
													if (passChannel.getLanConnectManageHostState()==null){
														passChannel.openPole(lastSession);//开闸放行
														localOpen=true;
													}
													String msg=(passChannel.getChannel().getChannel_name()+": "+(newtimeoutMills/1000)+"秒内连续重新识别到放行成功车牌!  这将重新开闸放行: "+event.getPlateNumber()+", "+(localOpen?"本机开闸处理":"由盒子开闸处理"));
													ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
													ServiceLog.getLog().info(msg+", 可能是前车在未离开道闸，道闸未落杆，后车直接开闸放行，前车离开落杆导致后车无法离开");
												}else{
													String msg=passChannel.getChannel().getChannel_name()+": 10秒内连续重新识别到放行成功车牌! 这将丢弃此车牌: "+event.getPlateNumber();
													ServiceLog.getLog().info(msg);
													ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
												}
												return;
											}
										}else if (record==null){//已经出场
											if (elapsedMills>10000){//防止重复压强行出来的
												boolean localOpen=false;
												if (passChannel.getLanConnectManageHostState()==null){
													passChannel.openPole(lastSession);//开闸放行
													localOpen=true;
												}
												String msg=(passChannel.getChannel().getChannel_name()+": "+(newtimeoutMills/1000)+"秒内连续重新识别到放行成功车牌!  这将重新开闸放行: "+event.getPlateNumber()+(localOpen?"本机开闸处理":"由盒子开闸处理"));
												ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
												ServiceLog.getLog().info(msg+", 可能是前车在未离开道闸，道闸未落杆，后车直接开闸放行，前车离开落杆导致后车无法离开");
											}else{
												String msg=passChannel.getChannel().getChannel_name()+": 10秒内连续重新识别到放行成功车牌! 这将丢弃此车牌: "+event.getPlateNumber();
												ServiceLog.getLog().info(msg);
												ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
											}
											return;
										}
									}
								}
							}
						}
					}
				}
				
				// While an exit lane shows a dialog or waits for payment, a different plate
				// arriving shortly afterwards is dropped if the car has no presence record in the
				// carpark. Sessions whose confirmation or allow exceptions include code 3 skip
				// this check.
				if (s==SessionState.WAIT_PAY || s==SessionState.OPEN_DIALOG){//处理弹出只有车牌会话,第二辆车放行时
					ChannelArea channelArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);//通道区域
					if (channelArea!=null && ((channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()) )){//出口
						//判断为切换了车牌识别
						if (lastSession.getPlateRecognizedEvent()!=null && !lastSession.getPlateRecognizedEvent().getPlateNumber().equals(event.getPlateNumber())){//车牌不一样了
							boolean noEnter=false;
							//强制禁止的进场车牌不验证
							if (lastSession.getConfirmPassExceptions()!=null && lastSession.getConfirmPassExceptions().contains(3)){
								noEnter=true;
							}else if (lastSession.getAllowPassExcetpions()!=null && lastSession.getAllowPassExcetpions().contains(3)){
								noEnter=true;
							}
							if (!noEnter){
								String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_DI_ORTHR_REG_NO_ENTER_DIS_TIME");
								// CHANNEL_DI_ORTHR_REG_NO_ENTER_DIS_TIME defaults to 120 s, and 0
								// or a negative value disables the check. For example, a dialog
								// plate at t and a new plate at t + 50 s with a presence count of
								// 0 is dropped.
								int timeoutSecs=120;
								try{
									if (sv!=null && sv.length()>0){
										int z=Integer.parseInt(sv);
										timeoutSecs=z;
									}
								}catch(Exception ex){
								}
								if (timeoutSecs>0){
									long gapMills=event.getRegTimeMills()-lastSession.getPlateRecognizedEvent().getRegTimeMills();
									if (gapMills<timeoutSecs*1000){//在timeoutSecs秒内
										SearchParam preseceRecordParam=new SearchParam().addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
										preseceRecordParam.addEQ("enter_plate", plateNumber);
										CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
										preseceRecordParam.setTableName(commonDaoService.getTableName(CarparkPresenceRecord.class));
										long count=commonDaoService.selectCount(preseceRecordParam);
										if (count==0){//无此车在场记录
											String msg=passChannel.getChannel().getChannel_name()+": "+(lastSession.getPlateRecognizedEvent().getPlateNumber())+" 正在确认中! " +timeoutSecs+ "秒内收到一个无入场记录车牌："+event.getPlateNumber()+", 这将丢弃此车牌 ";
											ServiceLog.getLog().info(msg);
											msg=passChannel.getChannel().getChannel_name()+": "+(lastSession.getPlateRecognizedEvent().getPlateNumber())+" 正在确认中! 收到一个无入场记录车牌："+event.getPlateNumber()+", 这将丢弃此车牌 ";
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
											return;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Any open dialog already showing this plate, either from recognition or from the read
		// event's plate, absorbs the recognition, and nothing more is done.
		Collection<PassSession> cl=passChannel.getSessions();
		if (cl!=null){
			for(PassSession s:cl){
				if (s.getSessionState()==SessionState.OPEN_DIALOG){
					if (s.getPlateRecognizedEvent()!=null && plateNumber.equals(s.getPlateRecognizedEvent().getPlateNumber())){
						return;
					}
					if (s.getReadPassportNumberEvent()!=null && s.getReadPassportNumberEvent().getPlateNumber()!=null && s.getReadPassportNumberEvent().getPlateNumber().equals(plateNumber)){//车主扫码如果已经有对话框了
						return;
					}
				}
			}
		}
		
		ReadPassportNumberEvent revent=null;
		// Pairs the plate with an OBU read stored on the channel by handleReadPassportNumberEvent.
		// The OBU read must be at most 5 s older and its plate must equal this plate or match it
		// under plateEquals at level 1. The session then runs with the OBU's number and medium
		// type.
		DetectedPassEvent obuEvent=passChannel.getDetectedObuEvent();
		if (obuEvent!=null && obuEvent.getPlateNumber()!=null && obuEvent.getMediaType()==DetectedPassEvent.MediaType.OBU){
			if (event.getRegTimeMills()-obuEvent.getReadTimeMills()<=5000){//5秒内的OBU事件
				if (plateNumber.equals(obuEvent.getPlateNumber()) || applicationService.plateEquals(plateNumber, obuEvent.getPlateNumber(),1)){//相机识别车牌与OBU车牌一致
					revent=new ReadPassportNumberEvent(obuEvent.getSource(), obuEvent.getPlateNumber(), obuEvent.toIntMediaType(), passChannel.getChannelNo());
					revent.setDetectedPassEvent(obuEvent);
					revent.setPlateRecognizedEvent(event);
					revent.setPlateNumber(obuEvent.getPlateNumber());
				}
			}
		}
		// Without an OBU match, the plate itself becomes the passport with medium type 6.
		if (revent==null){
			revent=new ReadPassportNumberEvent(event.getSource(), event.getPlateNumber(), 6, passChannel.getChannelNo());
			revent.setPlateNumber(event.getPlateNumber());
			revent.setPlateRecognizedEvent(event);
		}
		
		// A PENDING session merged above is reused; otherwise a new session is opened.
		if (newSession==null)
			newSession=passChannel.openSession();//开启会话
		newSession.setReadPassportNumberEvent(revent);
		newSession.setPlateRecognizedEvent(event);//设置车牌事件
		
		VehicleDetectorEvent vehicleDetectorEvent=null;
		List<Equipment> eqList=ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
		if (eqList!=null && !eqList.isEmpty()){//存在有地磁设备
			for(Equipment eq:eqList){
				if (eq.getEquipmentAction() instanceof InputIoDetectedAction){
					if (((InputIoDetectedAction)eq.getEquipmentAction()).isConnGround(event.getChannelNo())){//接地地感
						if (((InputIoDetectedAction)eq.getEquipmentAction()).isGroundPressure(event.getChannelNo())){//地感有压力
							vehicleDetectorEvent=new VehicleDetectorEvent(eq, 0, 1, event.getChannelNo());//输入通道号为该车道号(接地地感)
							break;
						}
					}
				}
			}
		}
		
		// A fresh session gets an arrival built from the sensor state. A merged session either has
		// its arrival replaced by a ground-sense one when a sensor is pressed, or just has the
		// plate added to the arrival it already has.
		if (newSession.getCarArrivedEvent()==null){
			CarArrivedEvent newArrivedEvent;
			if (vehicleDetectorEvent==null)//地感没有
				newArrivedEvent=new CarArrivedEvent(event.getSource(), OriginalSourceType.PLATE_RECOGNIZED, channelNo, null);
			else
				newArrivedEvent=new CarArrivedEvent(event.getSource(), OriginalSourceType.GROUND_SENSE, channelNo, vehicleDetectorEvent);
			newArrivedEvent.setPlateNumber(plateNumber);
			newSession.setCarArrivedEvent(newArrivedEvent);
		}else{
			if (vehicleDetectorEvent!=null){//地感覆盖车牌识别通知
				CarArrivedEvent newArrivedEvent=new CarArrivedEvent(event.getSource(), OriginalSourceType.GROUND_SENSE, channelNo, vehicleDetectorEvent);
				newArrivedEvent.setPlateNumber(plateNumber);
				newSession.setCarArrivedEvent(newArrivedEvent);
			}else{
				newSession.getCarArrivedEvent().setPlateNumber(plateNumber);
			}
		}
		
		// The event pass id is bound only if the session has none yet, so an id already bound to a
		// merged session is kept.
		if (event.getEventPassId() != null && newSession.getEventPassId() == null){
			passChannel.getPassEventHandler().bindPassSession(newSession, event.getEventPassId());
		}
		//启动会话线程
		newSession.start();
	}
	
	/**
	 * Turns a passport, card, scan or OBU read into a pass session, or answers the reader through
	 * triggerPassError or the remote handler's result. Steps run in order: validation; forced
	 * reopen when session data is supplied; conflicts with open dialogs and pending payments;
	 * repeat suppression; OBU buffering; plate-medium handling; cancelled and repeated reads; and
	 * a presence check whose rules depend on CHANNEL_SWIPE_CARD_PASS for detector reads and
	 * CHANNEL_SCAN_PASS for user scans. Reads that survive join a PENDING session or open a new
	 * one.
	 */
	private void handleReadPassportNumberEvent(ReadPassportNumberEvent event){
		final String channelNo=event.getChannelNo();
		
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (passChannel==null){
			ServiceLog.getLog().warn("无法找到管理通道！通道编号："+channelNo+", 丢弃该读卡事件，(" +Constants.getMediumTypeDes(event.getPassportMediumType())+ ")："+event.getPassportNumber());
			event.triggerPassError("无效放行通道");
			return;
		}
		String passportNumber=event.getPassportNumber();
		if (passportNumber==null || passportNumber.length()==0 ){//卡号为空
			if (ServiceLog.getLog().isWarnEnabled())
				ServiceLog.getLog().warn("通行证号为空，丢弃该事件! 介质类型: "+event.getPassportMediumType()+" "+Constants.getMediumTypeDes(event.getPassportMediumType()));
		    ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		    if (applicationService.getMessageLog().hasHandlers()){
		    	applicationService.getMessageLog().warn(channelNo, "无效通行证号!");
		    }
		    event.triggerPassError("卡号为空");
		    return;
		}
		final boolean exit;
		// A read that carries session data forces a restart. Every session without a read event,
		// and every session with the same number and medium type, is cancelled and invalidated,
		// with open dialogs closed first. A new session then opens whatever state the lane is in.
		if (event.getPassSessionData()!=null ){//存在会话数据，取消同卡号会话后重新开启
			Collection<PassSession> sessions=passChannel.getSessions();
			if (sessions!=null){
				for(PassSession session:sessions){
					if (session.getReadPassportNumberEvent()==null){//非有效会话
						session.setAttribute("GUI_CANCEL", true);//人为手动取消
						session.setSessionState(SessionState.CANCELED);//取消了
						passChannel.invalidateSession(session);//此会话无效
					}else if (session.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)){
						if (event.getPassportMediumType()==session.getReadPassportNumberEvent().getPassportMediumType()){//卡号类型一样
							PassSession.SessionState st=session.getSessionState();
							session.removeCancelPassRecord();
							session.setAttribute("GUI_CANCEL", true);//人为手动取消
							session.setSessionState(SessionState.CANCELED);//取消了
							if (st==SessionState.OPEN_DIALOG){//等待显示的确认支付对话框，自动关闭
								ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
								if (callback!=null)
									callback.doClosePassDialog(session);//手动关闭会话
							}
							passChannel.invalidateSession(session);//此会话无效
						}
					}
				}
			}
		
			//是否存在地感等待事件
			VehicleDetectorEvent vehicleDetectorEvent=null;
			List<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
			if (eqs!=null && !eqs.isEmpty()){
				String chanelNo=passChannel.getChannelNo();
				for(Equipment eq:eqs){
					Object ac=eq.getEquipmentAction();
					if (ac instanceof InputIoDetectedAction){
						InputIoDetectedAction act=(InputIoDetectedAction)ac;
						if (act.isConnGround(chanelNo)){
							if (act.isGroundPressure(chanelNo)){//存在压力
								vehicleDetectorEvent=new VehicleDetectorEvent(eq, 0, 1, chanelNo);//输入通道号为该车道号
								break;
							}
						}
					}
				}
			}
			PassSession passSession=passChannel.openSession();
			passSession.setReadPassportNumberEvent(event);
			if (vehicleDetectorEvent!=null){//增加一个车到达事件
				CarArrivedEvent newArrivedEvent=new CarArrivedEvent(vehicleDetectorEvent.getSource(), OriginalSourceType.GROUND_SENSE, channelNo, vehicleDetectorEvent);
				passSession.setCarArrivedEvent(newArrivedEvent);
			}
			//启动会话线程
			passSession.start();
			return;
		}
		// exit is true for lanes with exit areas. It decides below whether a same-number read
		// during a dialog still gets session details.
		ChannelArea channelArea=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);//通道区域
		exit=channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty();
		Collection<PassSession> sessions=passChannel.getSessions();
		if (sessions!=null){
			for(PassSession s:sessions){
				if (s.getSessionState()==SessionState.OPEN_DIALOG){
					// A detector read whose number is already in an open dialog is dropped. For
					// medium types 0 and 1, a short-range read replays the confirmation prompt. A
					// dialog holding a different number is skipped by continue, so a detector read
					// is not blocked by it.
					if (!event.isUserScan() && event.getDetectedPassEvent()!=null){//识别器检测到的通行事件
						if (s.getReadPassportNumberEvent()!=null && s.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)){
							ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
							if (applicationService.getMessageLog().hasHandlers()){
								applicationService.getMessageLog().debug(channelNo, "通行证号正在弹出框中，丢弃卡号:"+event.getPassportNumber());
							}
							if (event.getPassportMediumType()==0 || event.getPassportMediumType()==1){
								ServiceLog.getLog().info("该卡号正在人工处理中，丢弃卡号: "+event.getPassportNumber());
								if (event.getDetectedPassEvent()!=null && !event.getDetectedPassEvent().isLongDistance()){//长距离的车辆不播
									DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									try{
										if (passChannel.getLanConnectManageHostState()==null){
											displayVoiceService.playConfirmPass(s);
										}
									}catch(Exception ex){
										ServiceLog.getLog().warn("播报异常", ex);
									}
								}
							}
							// A remote caller still waiting gets error code "1" with a please-wait
							// message instead of a plain failure.
							if (event.getRemoteExeHandler()!=null && !event.getRemoteExeHandler().isDone()){//远程执行器不为null，同时在等待,设置提示用户为值班人员正在确认用户的身份信息
								event.triggerPassError("值班人员正在确认您的身份信息，请稍后...", "1");
							}
							return;
						}
						continue;
					}else{
						// User scans: an entry lane whose pending cost has no positive actual
						// charge only gets a please-wait error. Otherwise a waiting remote caller
						// receives the session details, so the user can see and pay the amount
						// being confirmed.
						if (s.getReadPassportNumberEvent()!=null && s.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)){//代表正在确认卡片缴费
							Cost cost=(Cost)s.getAttribute("pass_cost");
							//判断卡号已经缴费了
							if (!exit && (cost==null || !(cost.getActualCharge().doubleValue()>0))){//不显示弹框了
								event.triggerPassError("值班人员正在确认您的身份信息，请稍后...", "1");
							}else if (event.getRemoteExeHandler()!=null && !event.getRemoteExeHandler().isDone()){//远程执行器不为null，设置值班人员正在确认用户的身份信息,可见会话内容
								Map<String,Object> result=new HashMap<String, Object>();
								result.put("responseCode", "0");
								result.put("responseMsg", "success");
								CommonRemoteServiceImpl.setQueryPassSessionResult(s, result);//会话相关信息
								event.getRemoteExeHandler().setResult(result);
							}
							return;
						}
						// A scanned read whose plate is the dialog's pass plate is answered with
						// the session details too, on exit lanes or when the cost is positive.
						if (s.getPassPlate()!=null && event.getPlateNumber()!=null && event.getPlateNumber().equals(s.getPassPlate())){//通行卡号的车牌就是正在通行的的车牌
							Cost cost=(Cost)s.getAttribute("pass_cost");
							if (exit || (cost!=null && cost.getActualCharge().doubleValue()>0)){//未缴费
								if (event.getRemoteExeHandler()!=null && !event.getRemoteExeHandler().isDone()){//远程执行器不为null，设置值班人员正在确认用户的身份信息,可见会话内容
									Map<String,Object> result=new HashMap<String, Object>();
									result.put("responseCode", "0");
									result.put("responseMsg", "success");
									CommonRemoteServiceImpl.setQueryPassSessionResult(s, result);//会话相关信息
									event.getRemoteExeHandler().setResult(result);
								}
								return;
							}
						}
					}
					// Any other open dialog blocks user scans. The error names the manual release,
					// the pass plate or the dialog's passport number.
					if (s.getReadPassportNumberEvent()!=null && s.getReadPassportNumberEvent().isManualTrigger()){//人工触发放行事件
						event.triggerPassError("值班人员正在进行人工放行，请稍后重试", "1");
						return;
					}
					String passPlate=s.getPassPlate();
					if (passPlate!=null && passPlate.length()>0){
						event.triggerPassError("值班人员正在确认车牌 "+passPlate+" 放行信息，请稍后重试", "1");
					}else{
						event.triggerPassError("值班人员正在确认卡号 "+s.getReadPassportNumberEvent().getPassportNumber()+" 放行信息，请稍后重试", "1");
					}
					return;
				}else if (s.getSessionState()==SessionState.WAIT_PAY){//等待支付中
					if (event.isUserScan() || event.getDetectedPassEvent()==null){//只对通行卡生效
						if (event.getRemoteExeHandler()!=null && !event.getRemoteExeHandler().isDone()){//远程执行器不为null，设置值班人员正在确认用户的身份信息,可见会话内容
							Map<String,Object> result=new HashMap<String, Object>();
							result.put("responseCode", "0");
							result.put("responseMsg", "success");
							CommonRemoteServiceImpl.setQueryPassSessionResult(s, result);//会话相关信息
							event.getRemoteExeHandler().setResult(result);
						}
						return;
					}
				}
			}
		}
		
		// Automatic reads with the same channel, number and medium key as an entry still held by
		// the timeout pool are refused. Manual triggers bypass this check.
		if (!event.isManualTrigger()){//非人工手动触发
			InvalidPassportNumberKey invalidkey=new InvalidPassportNumberKey(channelNo, event.getPassportNumber(),InvalidPassportNumberKey.getCacheMediumType(event));
			if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(invalidkey)!=null){//存在最近缓存中
				ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				if (applicationService.getMessageLog().hasHandlers()){
					boolean isObu=(event.getDetectedPassEvent()!=null && event.getDetectedPassEvent().getMediaType()==DetectedPassEvent.MediaType.OBU);//是否是OBU
					String mediumDes=isObu?"OBU":Constants.getMediumTypeDes(event.getPassportMediumType());
					applicationService.getMessageLog().debug(channelNo, "该通行证已经处理过，将被丢弃，"+mediumDes+":"+event.getPassportNumber());
				}
				event.triggerPassError("该卡号已被处理过，短时间内不再重复处理");
				ServiceLog.getLog().info("该卡号已被处理过，短时间内不再重复处理: "+event.getPassportNumber());
				return;
			}
		}
		// An OBU read only stores itself on the channel and tells the reader to wait.
		// handlePlateRecognizedEvent pairs it with a plate recognized within 5 s.
		if (event.getDetectedPassEvent()!=null && event.getDetectedPassEvent().getMediaType()==DetectedPassEvent.MediaType.OBU){//OBU识别事件
			passChannel.setDetectedObuEvent(event.getDetectedPassEvent());
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			if (applicationService.getMessageLog().hasHandlers()){
				applicationService.getMessageLog().debug(channelNo, "已成功识别obu车牌:"+event.getDetectedPassEvent().getPlateNumber()+"，等待车牌识别...");
			}
			event.triggerPassError("等待车牌识别...");
			return;
		}
		
		// Media other than 0 and 1 that are not user scans end here. Type 6 triggered by hand is
		// processed below; any other type returns silently.
		if (event.getPassportMediumType()!=0 && event.getPassportMediumType()!=1 && !event.isUserScan()){
			if (event.getPassportMediumType()==6){//车牌作为通行证号
				if (event.isManualTrigger()){//人工触发
					// A manual plate trigger joins a PENDING session. Otherwise it invalidates
					// older sessions and, for the same plate, re-opens a session waiting for
					// payment as a dialog with a 15-minute timeout. A session cancelled without
					// the GUI flag is restarted as manual, and a GUI-cancelled one is invalidated
					// before a new session opens.
					PassSession passSession=passChannel.getLastSession();
					if (passSession!=null && passSession.getSessionState()==SessionState.PENDING){
						passSession.setReadPassportNumberEvent(event);
						passSession.start();
					}else{
						if (passSession!=null){
							passChannel.invalidateSessionBefore(passSession);//使之前会话无效
							if (passSession.getReadPassportNumberEvent()!=null && passSession.getReadPassportNumberEvent().getPassportMediumType()==6 && passSession.getReadPassportNumberEvent().getPlateNumber()!=null && passSession.getReadPassportNumberEvent().getPlateNumber().equals(event.getPlateNumber())){//同一车牌
								if (passSession.getSessionState()==SessionState.WAIT_PAY){//重新弹出确认对话框
									passSession.setAttribute("GUI_CAN_CANCEL", Boolean.TRUE);
									passSession.setSessionState(SessionState.OPEN_DIALOG);
									passSession.resetSessionTimeoutMills((int)TimeUnit.MINUTES.toMillis(15));
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new ConfirmPassEvent(passSession.getPassChannel(), passSession));
									return;
								}
								if (passSession.getSessionState()==SessionState.CANCELED){
									if (passSession.getAttribute("GUI_CANCEL")==null){//非人为取消，重新启动
										passSession.getReadPassportNumberEvent().setManualTrigger(true);
										passSession.reStart();
										return;
									}
									passChannel.invalidateSession(passSession);//使会话无效
								}
							}
						}
						passSession=passChannel.openSession();//开启会话
						passSession.setReadPassportNumberEvent(event);
						passSession.start();
					}
				}else{
					ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					if (applicationService.getMessageLog().hasHandlers()){
						applicationService.getMessageLog().debug(channelNo, "程序逻辑错误，识别车牌事件应该在识别车牌事件处理者中处理，请检测程序，车牌:"+event.getPlateNumber());
					}
					ServiceLog.getLog().warn("程序逻辑错误，识别车牌事件应该在识别车牌事件处理者中处理，请检测程序，车牌:"+event.getPlateNumber());
				}
			}
			return;
		}
			
		PassSession passSession=passChannel.getLastSession();
		// A user scan after an automatic plate session was cancelled is refused while a ground
		// sensor on the lane is still pressed, because the cancelled car is still standing there.
		// This applies only to real plates (not the no-plate texts) and only when the session has
		// no departure recorded.
		if (passSession!=null && passSession.getSessionState()==SessionState.CANCELED && passSession.getReadPassportNumberEvent()!=null && (event.isUserScan() || event.getDetectedPassEvent()==null)){
			if (passSession.getCarLeftEvent()==null && passSession.getPlateRecognizedEvent()!=null && passSession.getReadPassportNumberEvent().getPassportMediumType()==6 && !"无牌车".equals(passSession.getPlateRecognizedEvent().getPlateNumber()) && !"无车牌".equals(passSession.getPlateRecognizedEvent().getPlateNumber())){//取消状态的
				List<Boolean> xeqList=null;
				List<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
				if (eqs!=null && !eqs.isEmpty()){
					String chanelNo=passChannel.getChannelNo();
					for(Equipment eq:eqs){
						Object ac=eq.getEquipmentAction();
						if (ac instanceof InputIoDetectedAction){
							InputIoDetectedAction act=(InputIoDetectedAction)ac;
							if (act.isConnGround(chanelNo) ){
								if (xeqList==null){
									xeqList=new LinkedList<Boolean>();
								}
								xeqList.add(act.isGroundPressure(chanelNo));
							}
						}
					}
				}
				if (xeqList!=null && !xeqList.isEmpty()){
					boolean isGroundPressure=false;
					for(Boolean pressed:xeqList){
						if (pressed){
							isGroundPressure=pressed;
							break;
						}
					}
					if (isGroundPressure){
						event.triggerPassError(passSession.getPlateRecognizedEvent().getPlateNumber()+", 禁止通行");
						return;
					}
				}
			}
		}
		
		// The same number as the last session: a read within 60 s of a cancelled one restarts that
		// session as PENDING, a read during WAIT_PAY is ignored, and a scan within 60 s of a
		// successful pass is told it has already been let through.
		if (passSession!=null && passSession.getReadPassportNumberEvent()!=null && passSession.getReadPassportNumberEvent().getPassportNumber().equals(event.getPassportNumber())){//同一个相同卡号
			if (passSession.getSessionState()==SessionState.CANCELED){//会话已经取消的状态
				if (event.getReadTimeMills()-passSession.getReadPassportNumberEvent().getReadTimeMills()<60000){//一分钟以内，重启这个会话处理
					passSession.setReadPassportNumberEvent(event);
					passSession.setSessionState(SessionState.PENDING);
					passSession.start();
					return;
				}
			}else if (passSession.getSessionState()==SessionState.WAIT_PAY){//正在处理中
				return;
			}else if (passSession.getSessionState()==SessionState.WAIT_CAR_LEAVE || passSession.getSessionState()==SessionState.CAR_LEAVING || passSession.getSessionState()==SessionState.CAR_LEFT){
				if (event.getReadTimeMills()-passSession.getReadPassportNumberEvent().getReadTimeMills()<60000 && (event.isUserScan() || event.getDetectedPassEvent()==null)){
					//已经放行成功
					event.triggerPassError("已放行成功！请不要重复扫一扫！");
					return;
				}
			}
		}
		
		// The first pressed ground detector on this lane ends the scan. hasLineConnGroud records
		// whether the lane has any ground sensor at all, for CHANNEL_SCAN_PASS rule "1".
		VehicleDetectorEvent vehicleDetectorEvent=null;
		boolean hasLineConnGroud=false;//检测到共闸地感
		ZSRGCameraAction zsRGCameraAction=null;
		
		List<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
		if (eqs!=null && !eqs.isEmpty()){
			String chanelNo=passChannel.getChannelNo();
			for(Equipment eq:eqs){
				Object ac=eq.getEquipmentAction();
				if (ac instanceof ZSRGCameraAction && eq.getChannelNos()!=null && eq.getChannelNos().contains(chanelNo)){
					ZSRGCameraAction aa=(ZSRGCameraAction)ac;
					if (aa.isWorkingProperly() && aa.isEnableGroundStatusDetect())//工作中
						zsRGCameraAction=aa;
				}
				if (ac instanceof InputIoDetectedAction){
					InputIoDetectedAction act=(InputIoDetectedAction)ac;
					if (act.isConnGround(chanelNo)){
						hasLineConnGroud=true;
						if (act.isGroundPressure(chanelNo)){//存在压力
							vehicleDetectorEvent=new VehicleDetectorEvent(eq, 0, 1, chanelNo);//输入通道号为该车道号
							break;
						}
					}
				}
			}
		}
		// Detector reads follow CHANNEL_SWIPE_CARD_PASS, which defaults to "2". Under "1", a
		// short-range read with no pressed sensor is refused with a voice prompt, while long-range
		// reads continue.
		if (!event.isUserScan() && event.getDetectedPassEvent()!=null){//识别器检测到的通行事件
			String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_SWIPE_CARD_PASS");
			if (sv==null || sv.length()==0){//缺省2
				sv="2";
			}
			if ("1".equals(sv) && vehicleDetectorEvent==null){//地面有车放行 并且无地感
				if (event.getDetectedPassEvent()!=null && !event.getDetectedPassEvent().isLongDistance()){//长距离的车辆不播
					DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					try{
						if (passChannel.getLanConnectManageHostState()==null){
							displayVoiceService.notDetectedCar(passChannel);//未检测到车辆
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn("播报异常", ex);
					}
					event.triggerPassError("未检测到车辆");
					return;
				}
			}
			// A detector read takes over from a non-PENDING session. An open dialog stays valid,
			// and a new session is opened.
			if (passSession!=null && passSession.getSessionState()!=SessionState.PENDING){//非等待状态下以当前车辆覆盖处理
				passChannel.invalidateSessionBefore(passSession);//使之前会话无效
				if (passSession.getSessionState()!=SessionState.OPEN_DIALOG )
					passChannel.invalidateSession(passSession);//使会话无效
				passSession=null;
			}
			//开始新会话线程
			if (passSession==null)
				passSession=passChannel.openSession();//开启会话
			passSession.setReadPassportNumberEvent(event);
			if (vehicleDetectorEvent!=null){//增加一个车到达事件
				if (passSession.getCarArrivedEvent()==null){
					CarArrivedEvent newArrivedEvent=new CarArrivedEvent(vehicleDetectorEvent.getSource(), OriginalSourceType.GROUND_SENSE, channelNo, vehicleDetectorEvent);
					passSession.setCarArrivedEvent(newArrivedEvent);
				}else{//压力事件优先于摄像机车牌触发事件
					if (passSession.getCarArrivedEvent().getOriginalSourceType()!=OriginalSourceType.GROUND_SENSE){
						passSession.getCarArrivedEvent().setOriginalSourceType(OriginalSourceType.GROUND_SENSE);
					}
				}
			}
			// Long-range reads register their key in the timeout pool for 30 s, so the repeat
			// check above ignores the same tag while the car approaches.
			if (event.getDetectedPassEvent()!=null && event.getDetectedPassEvent().isLongDistance()){//长距离识别
				InvalidPassportNumberKey invalidkey=new InvalidPassportNumberKey(channelNo, event.getPassportNumber(),InvalidPassportNumberKey.getCacheMediumType(event));
				ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(invalidkey, invalidkey, null, 30, TimeUnit.SECONDS);//30秒内不再重复处理
			}
			//启动会话线程
			passSession.start();
			return;
		}
		// User scans follow CHANNEL_SCAN_PASS, which defaults to "1". Rule "1" needs a PENDING
		// session or a pressed sensor, and a lane that has sensors always needs a pressed one.
		// Rule "3" admits only no-plate cars. Other values apply no gate.
		String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_SCAN_PASS");
		if (sv==null || sv.length()==0){//缺省1
			sv="1";
		}
		if ("1".equals(sv)){
			if ((passSession==null || passSession.getSessionState()!=SessionState.PENDING) && vehicleDetectorEvent==null){
				ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				if (applicationService.getMessageLog().hasHandlers()){
					applicationService.getMessageLog().debug(channelNo, "未能检测到车辆，丢弃卡号:"+event.getPassportNumber());
				}
				DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					if (passChannel.getLanConnectManageHostState()==null){
						displayVoiceService.notDetectedCar(passChannel);//未检测到车辆
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("播报异常", ex);
				}
				event.triggerPassError("未检测到车辆");
				return;
			}
			if (hasLineConnGroud && vehicleDetectorEvent==null){//通道有接地地感，但是未检测到车辆
				ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				if (applicationService.getMessageLog().hasHandlers()){
					applicationService.getMessageLog().debug(channelNo, "未能检测到车辆，丢弃卡号:"+event.getPassportNumber());
				}
				DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					if (passChannel.getLanConnectManageHostState()==null){
						displayVoiceService.notDetectedCar(passChannel);//未检测到车辆
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("播报异常", ex);
				}
				event.triggerPassError("未检测到车辆");
				return;
			}
		}else if ("3".equals(sv)){//必须是无牌车才允许扫码放行
			boolean allow=false;//是否允许刷卡
			if (passSession!=null && passSession.getCarLeftEvent()==null ){//无离开事件,获取无车牌车识别
				
				if (passSession.getSessionState()==SessionState.PENDING){//还未开启弹框放行
					if (passSession.getPlateRecognizedEvent()!=null ){
						String plateNumber=passSession.getPlateRecognizedEvent().getPlateNumber();
						if (plateNumber!=null && plateNumber.length()>0){
							boolean noPlate=plateNumber.equals("无牌车") || plateNumber.equals("无车牌") || plateNumber.indexOf("_无_")!=-1;//车牌是否是无车牌
							if (noPlate){//无车牌外观事件
								allow=true;
							}
						}
					}
				}else if (passSession.getSessionState()==SessionState.CANCELED && passSession.getPlateRecognizedEvent()!=null ){//人工取消的禁止刷卡
					String plateNumber=passSession.getPlateRecognizedEvent().getPlateNumber();
					if (plateNumber!=null && plateNumber.length()>0){
						boolean noPlate=plateNumber.equals("无牌车") || plateNumber.equals("无车牌") || plateNumber.indexOf("_无_")!=-1;//车牌是否是无车牌
						if (noPlate){//无车牌外观事件
							if (passSession.getAttribute("GUI_CANCEL")!=null && passSession.getReadPassportNumberEvent()!=null ){
								event.triggerPassError("您已被取消(禁止)通行，如果有疑问，请联系车场管理员");
								return;
							}
							if (vehicleDetectorEvent==null){//未触发地感
								if (event.getReadTimeMills()-passSession.getPlateRecognizedEvent().getRegTimeMills()<180000){//3分钟内有效期
									allow=true;
									passSession.clearAllAttributes();//初始化处理标志，允许新的处理流程
									passSession.setSessionState(SessionState.PENDING);//待弹框放行
								}
							}else{//触发地感,新的放行
								allow=true;
								passSession.clearAllAttributes();//初始化处理标志，允许新的处理流程
								passSession.setSessionState(SessionState.PENDING);//待弹框放行
							}
						}
					}
				}
			}
			if (!allow){
				event.triggerPassError("未检测到无牌车，必须无牌车才允许扫码放行");
				return;
			}
		}
		
		// A PENDING session receives the read, has its arrival added or promoted to ground-sense,
		// has earlier sessions invalidated, and is started.
		if (passSession!=null && passSession.getSessionState()==SessionState.PENDING ){//等待车牌放行的情形
			passSession.setReadPassportNumberEvent(event);
			if (vehicleDetectorEvent!=null){//增加一个车到达事件, 修改
				if (passSession.getCarArrivedEvent()==null){
					CarArrivedEvent newArrivedEvent=new CarArrivedEvent(vehicleDetectorEvent.getSource(), OriginalSourceType.GROUND_SENSE, channelNo, vehicleDetectorEvent);
					passSession.setCarArrivedEvent(newArrivedEvent);
				}else{//压力事件优先于摄像机车牌触发事件
					if (passSession.getCarArrivedEvent().getOriginalSourceType()!=OriginalSourceType.GROUND_SENSE){
						passSession.getCarArrivedEvent().setOriginalSourceType(OriginalSourceType.GROUND_SENSE);
					}
				}
			}
			passChannel.invalidateSessionBefore(passSession);//使之前会话无效
			//启动会话线程
			passSession.start();
			return;
		}
		// Otherwise the last session and those before it are invalidated, except that an open
		// dialog stays valid. A new session with the read and any ground arrival is then opened
		// and started.
		if (passSession!=null){
			passChannel.invalidateSessionBefore(passSession);//使之前会话无效
			if (passSession.getSessionState()!=SessionState.OPEN_DIALOG)//当前存在放行对话框
				passChannel.invalidateSession(passSession);//使会话无效
		}
		//开始新会话线程
		passSession=passChannel.openSession();//开启会话
		passSession.setReadPassportNumberEvent(event);
		if (vehicleDetectorEvent!=null){//增加一个车到达事件
			CarArrivedEvent newArrivedEvent=new CarArrivedEvent(vehicleDetectorEvent.getSource(), OriginalSourceType.GROUND_SENSE, channelNo, vehicleDetectorEvent);
			passSession.setCarArrivedEvent(newArrivedEvent);
		}
		//启动会话线程
		passSession.start();
	}
}
