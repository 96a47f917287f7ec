/*
 * Receives lane events, queues them per lane, and turns plate recognitions, card, OBU, code and
 * manual reads, and ground-sensor arrival and leave signals into PassSession changes on the lane's
 * PassChannel. handleEvent finds the lane from the event's channelNo property and hands the event
 * to that lane's ChannelExecutor. Events sent from outside a worker thread run one at a time, in
 * order, on the lane's single worker thread, and each one reaches handleEvent0, which dispatches
 * on the event class. The handlers find a session to reuse, or cancel and invalidate older ones,
 * open a new one, attach the events and start it. checkDiscardPlate blocks a vehicle when a
 * configured minimum interval since its last entry or exit has not passed. The static eventsMap
 * holds one executor per lane for the whole process, and closeAllChannelEx empties it.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.InvalidPassportNumberKey;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PlateRecognizedEventListener;
import com.brasavo.carpark.dto.CarparkArea;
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
import com.brasavo.carpark.event.app.CarLeftEvent;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ParkingFullReStartSessionEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.impl.remote.CommonRemoteServiceImpl;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 机动车车道放行业务事件处理
 */
public class CarChannelPassProcessEventListener implements CarparkEventListener {
	
	/**
	 * Names worker threads with a fixed prefix and a running number. ChannelExecutor.handle looks
	 * for the same prefix to tell whether it is already on a lane worker thread, so the two
	 * strings must match.
	 */
	private static class DefaultThreadFactory implements ThreadFactory{


		/**
		 * Starts at 1 and is shared by every lane, because ChannelExecutor keeps a single static
		 * factory. Thread numbers therefore show creation order across all lanes, not a count
		 * within one lane.
		 */
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private static final String namePrefix = "carpark-work-thread-channelEX-";
		
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
			return t;
		}
		
	}
	
	/**
	 * Wraps one event for one run of handleEvent0. It publishes its thread and start time so the
	 * watchdog in ChannelExecutor.handle can see a task that is stuck. Any Throwable is logged
	 * here, because an exception thrown inside a task given to submit would otherwise stay in a
	 * Future that nothing reads.
	 */
	private static class ChannelTask implements Runnable{
		/**
		 * Zero means the task is not running. The watchdog measures elapsed time only when this is
		 * above zero. It is volatile because the thread that submits events reads it.
		 */
		private volatile long handleTimeMills = 0L;
		private CarparkEvent<?> event;
		private CarChannelPassProcessEventListener listener;
		private String channelNo;
		private final ChannelExecutor channelExecutor;
		/**
		 * Read by the submitting thread to take a stack trace and to interrupt a stuck task, hence
		 * volatile.
		 */
		private volatile Thread runThread;
		
		/**
		 * channelExecutor is null for tasks run inline on a worker thread, so an inline task never
		 * replaces or clears the executor's record of its queued task.
		 */
		private ChannelTask(CarparkEvent<?> event,CarChannelPassProcessEventListener listener,String channelNo,ChannelExecutor channelExecutor) {
			this.event = event;
			this.listener = listener;
			this.channelNo = channelNo;
			this.channelExecutor = channelExecutor;
		}
		
		public void run() {
			try {
				// Thread and task are published before the start time is set. A watchdog that sees
				// a nonzero start time therefore also has the thread to inspect.
				this.runThread = Thread.currentThread();
				if(this.channelExecutor != null) {
					this.channelExecutor.currentTask = this;
				}
				// Uses the service context clock, the same clock the watchdog subtracts from, so
				// the 60-second limit compares like with like.
				this.handleTimeMills =ServiceUtil.getServiceContext().currentTimeMillis();
				this.listener.handleEvent0(this.event);
			}
			catch(Throwable ex) {
				ServiceLog.getLog().error("process error!", ex);
				// The lane-tagged message log gets the exception only when handlers are
				// registered, which matches how the rest of this class reports to it.
				ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				if (applicationService.getMessageLog().hasHandlers()) {
					applicationService.getMessageLog().error(this.channelNo, "Handling process exception!",ex);
				}
			}
			finally {
				// Always reset, even after a failure, so the next watchdog check does not measure
				// a finished task. currentTask is cleared only for queued tasks, since inline
				// tasks never set it.
				this.handleTimeMills = 0L;
				if(this.channelExecutor != null) {
					this.channelExecutor.currentTask = null;
				}
			}
		}
		
	}
	
	/**
	 * One per lane number. Its single-thread executor runs queued events for the lane one after
	 * another in submission order. currentTask points at the queued task that is running, if any,
	 * for the watchdog in handle.
	 */
	private static class ChannelExecutor {
		private final String channelNo;
		private final ExecutorService channelWorkThread;
		private final CarChannelPassProcessEventListener listener;
		/**
		 * Set and cleared by ChannelTask.run on the worker thread, and read by handle on
		 * submitting threads.
		 */
		private volatile ChannelTask currentTask;
		private static final DefaultThreadFactory channelThreadFactory = new DefaultThreadFactory();
		private ChannelExecutor(String channelNo,CarChannelPassProcessEventListener listener) {
			this.channelNo = channelNo;
			this.listener = listener;
			this.channelWorkThread = Executors.newSingleThreadExecutor(channelThreadFactory);
		}
		
		/**
		 * handle never waits for the event to finish. The only blocking work is the watchdog's
		 * stack capture when a task has been running too long.
		 */
		public void handle(CarparkEvent<?> event) {
			String name = Thread.currentThread().getName();
			// When the caller is already any lane's worker thread (for example, an event thrown
			// synchronously while another is being handled), the event runs inline, so it finishes
			// before the caller continues instead of waiting behind it in a queue.
			if(name != null && name.startsWith("carpark-work-thread-channelEX-")) {
				new ChannelTask(event,this.listener,channelNo,null).run();
			}
			else {
				// Watchdog: it runs only when a new event is queued from outside the worker, and
				// only inspects a task that is running on another thread.
				ChannelTask runningTask = this.currentTask;
				if(runningTask != null) {
					Thread thread = runningTask.runThread;
					if(thread != null && thread != Thread.currentThread()) {
						long startTime = runningTask.handleTimeMills;
						if(startTime > 0) {
							long duration = ServiceUtil.getServiceContext().currentTimeMillis() - startTime;
							// Example: a task that began at 1,000,000 ms is checked when the next
							// event arrives at 1,061,000 ms. The duration is 61,000, above 60,000,
							// so it is reported. It is checked again on every later event until it
							// finishes.
							if(duration > 1000L * 60) {
								Thread.State state = thread.getState();
								StringBuilder sb = new StringBuilder(128);
								// The stack is captured before any interrupt, so the report shows
								// where the thread was waiting.
								StackTraceElement[] trace = thread.getStackTrace();
								sb.append("Lane Business release process processes an application event for more than 60 seconds, processing thread status:").append(state);
								// Only threads that are blocked or waiting are interrupted. A
								// RUNNABLE thread is reported but left running, since an interrupt
								// would not stop a busy loop.
								if(state == Thread.State.BLOCKED || state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
									thread.interrupt();
									sb.append(", Interrupt this thread！");
								}
								sb.append("\r\n").append(thread.toString()).append(":");
								for(int i = 0; i < trace.length; i++) {
									sb.append("\r\n\tat ").append(trace[i]);
								}
								
								ServiceLog.getLog().warn(sb.toString());
								ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
								if (applicationService.getMessageLog().hasHandlers()) {
									applicationService.getMessageLog().error(this.channelNo, sb.toString());
								}
							}
						}
					}
				}
				// The new event is queued whatever the watchdog found. It runs once the current
				// task returns or gives up after the interrupt.
				ChannelTask task = new ChannelTask(event,this.listener,this.channelNo,this);
				this.channelWorkThread.submit(task);
			}
		}
	}

	
	/**
	 * Shuts down every lane executor and removes it from the map, so the next event for a lane
	 * creates a fresh executor through getEventExcutor. shutdownNow interrupts a running task, and
	 * queued events that have not started are dropped.
	 */
	public static void closeAllChannelEx() {
		try {
			Iterator<Map.Entry<String, ChannelExecutor>> iterator = eventsMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, ChannelExecutor> entry = iterator.next();
				if(entry.getValue().channelWorkThread != null) {
					try {
						entry.getValue().channelWorkThread.shutdown();
						entry.getValue().channelWorkThread.shutdownNow();
					}
					catch(Exception ex) {
						// A failure on one executor is logged, and that entry is still removed
						// before the loop moves on.
						ServiceLog.getLog().warn(ex.getMessage(), ex);
					}
				}
				// Removing through the iterator is supported by ConcurrentHashMap and does not
				// disturb the iteration.
				iterator.remove();
			}
		}
		catch(Exception ex) {
			ServiceLog.getLog().warn(ex.getMessage(), ex);
		}
		
	}
	
	
	/**
	 * Static and shared by every listener instance, keyed by lane number. Each executor keeps the
	 * listener that created it, so a lane's events always run through that first instance's
	 * handleEvent0.
	 */
	private static final ConcurrentHashMap<String, ChannelExecutor> eventsMap = new ConcurrentHashMap<String, ChannelExecutor>();
	
	/**
	 * 返回当前监听器监听的事件ID
	 * 
	 * @return 当前监听器监听的事件ID
	 */
	public int[] getIntestEventId(){
		// The IDs are returned as they stand. handleEvent0 dispatches on the event class, and
		// events of any other class reach it and are ignored.
		return new int[]{
				4604,
				4092,
				4348,
				1276,
				5372
				};
	}
	
	
	/**
	 * 获取车道的事件执行器，不存在则创建
	 *
	 * @param channelNo	车道编号
	 * @return 车道事件执行器
	 */
	private ChannelExecutor getEventExcutor(String channelNo) {
		// Double-checked creation: a plain get serves the usual case, and the locked re-check
		// makes sure two racing threads cannot create two executors, and so two worker threads,
		// for one lane.
		ChannelExecutor channelExecutor = eventsMap.get(channelNo);
		if(channelExecutor == null) {
			synchronized (eventsMap) {
				channelExecutor = eventsMap.get(channelNo);
				if(channelExecutor == null) {
					channelExecutor = new ChannelExecutor(channelNo,this);
					eventsMap.put(channelNo, channelExecutor);
				}
			}
		}
		return channelExecutor;
	}
	
	/**
	 *  处理进行一般事件通知处理接口
	 * 
	 * @param event		需要处理的事件
	 */
	public void handleEvent(CarparkEvent<?> event)  throws Exception{
		if(event == null) {
			return;
		}
		
		// The lane number is read through the bean property channelNo, so any event class that
		// exposes getChannelNo can be routed. Events without one are logged and dropped.
		JavaBeanMap eventMap = new JavaBeanMap(event);
		final String channelNo = (String)eventMap.get("channelNo");
		if(channelNo == null || channelNo.length() == 0) {
			if(ServiceLog.getLog().isWarnEnabled()) {	
				ServiceLog.getLog().warn("Lane number is empty, wrong lane event! ");
			}
			ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			if (applicationService.getMessageLog().hasHandlers()) {
				applicationService.getMessageLog().warn("Lane number is empty, wrong lane event! ");
			}
			return;
		}
		
		// The lane lookup and the type check run on the calling thread. Only events that pass them
		// are queued.
		final PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel == null) { 
			if(ServiceLog.getLog().isWarnEnabled()) {	
				ServiceLog.getLog().warn(new StringBuilder("Wrong lane number: ").append(channelNo).append(", Unable to handle this lane event! ").toString());
			}
			ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			if (applicationService.getMessageLog().hasHandlers()) {
				applicationService.getMessageLog().warn(new StringBuilder("Wrong lane number: ").append(channelNo).append(", Unable to handle this lane event! ").toString());
			}
			return;
		}
		// Only lanes whose channel type is 0 are handled. Events for other lanes return silently,
		// with no log.
		if(passChannel.getChannel().getChannel_type().intValue() != 0) {
			return;
		}
		ChannelExecutor channelExecutor = this.getEventExcutor(channelNo);
		channelExecutor.handle(event);
		
	}
	
	
	/**
	 * Dispatches one event by its class on the lane's thread. Plate and read events get their own
	 * exception handling here. Exceptions from the other handlers go up to ChannelTask.run, which
	 * logs them.
	 */
	private void handleEvent0(CarparkEvent<?> event)  throws Exception{
		if(event instanceof PlateRecognizedEvent) {
			
			PlateRecognizedEvent plateEvent = (PlateRecognizedEvent)event;
			// The lane is looked up again because the plate listeners belong to the lane. If it is
			// null, processing still runs but no hooks are called.
			PassChannel hChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(plateEvent.getChannelNo());
			try {
				Iterator<PlateRecognizedEventListener> listeners;		
				
				if(hChannel != null) {
					listeners = hChannel.getPlateRecognizedEventListeners().iterator();
					while(listeners.hasNext()) {
						// Each hook's exception is logged alone, so one failing listener does not
						// stop the others or the processing.
						try {
							listeners.next().onRecognizedBeforeProcess((PlateRecognizedEvent)event);
						}
						catch(Exception ex) {
							ServiceLog.getLog().error("", ex);
						}
					}	
				}
				
				this.handlePlateRecognizedEvent(plateEvent);
			}
			finally {
				// The after-process hooks run in finally, so they fire even when
				// handlePlateRecognizedEvent throws. The exception still propagates once they are
				// done.
				if(hChannel != null) {
					Iterator<PlateRecognizedEventListener> listeners = hChannel.getPlateRecognizedEventListeners().iterator();
					while(listeners.hasNext()) {
						try {
							listeners.next().onRecognizedWhenProcess((PlateRecognizedEvent)event);
						}
						catch(Exception ex) {
							ServiceLog.getLog().error("", ex);
						}
					}
				}
			}
		}
		else if(event instanceof ReadPassportNumberEvent) {
			ReadPassportNumberEvent rev = (ReadPassportNumberEvent)event;
			try {
				this.handleReadPassportNumberEvent(rev);
			}
			catch(Exception ex) {
				// The pass error is raised in finally, so the reading device or remote caller gets
				// a failure even if logging itself throws. The exception is not rethrown.
				try {
					ServiceLog.getLog().error("Process exception", ex);
				}
				finally {
					rev.triggerPassError("Process exception");
				}
			}
		}
		else if(event instanceof CarArrivedEvent) {
			this.handleCarArrivedEvent((CarArrivedEvent)event);
		}
		else if(event instanceof CarLeftEvent) {
			this.handleCarLeftEvent((CarLeftEvent)event);
		}
		else if(event instanceof ParkingFullReStartSessionEvent) {
			this.handleParkingFullReStartSessionEvent((ParkingFullReStartSessionEvent)event);
		}
	}
	
	
	/**
	 * Restarts a lane's last session only if it is valid, CANCELED and flagged by
	 * PARKING_FULL_QUEUE_FLAG. Removing the flag is part of the check, so a second restart event
	 * for the same session does nothing. handleCarLeftEvent clears the flag too, which stops a
	 * restart after the car has gone.
	 */
	private void handleParkingFullReStartSessionEvent(ParkingFullReStartSessionEvent event) {
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(event.getChannelNo());
		if(passChannel != null) { 
			PassSession session = passChannel.getLastSession();
			if(session != null && session.isValid() &&session.getSessionState() == PassSession.SessionState.CANCELED) {
				Object flag = session.removeAttribute("PARKING_FULL_QUEUE_FLAG");
				if(flag != null) {
					session.reStart();
				}
			}
		}
	}
	
	
	/**
	 * Links a ground-sensor arrival to a session. Only arrivals from ground sense whose detector
	 * event has type 0 are used. The first PENDING session absorbs the arrival and ends the
	 * search. Otherwise the last qualifying session in iteration order becomes the candidate.
	 */
	private void handleCarArrivedEvent(CarArrivedEvent event) {
		final String channelNo = event.getChannelNo();
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel == null) { 
			ServiceLog.getLog().warn(new StringBuilder("Invalid lane No : ").append(channelNo).append(", no processing detected vehicle signal ").toString());
			return;
		}
		
		if(event.getOriginalSourceType() != CarArrivedEvent.OriginalSourceType.GROUND_SENSE) {
			return;
		}
		
		if(event.getVehicleDetectorEvent() == null) {
			return;
		}
		
		if(event.getVehicleDetectorEvent().getType() != 0) {
			return;
		}
		
		
		Collection<PassSession> sessions = passChannel.getSessions();
		if(sessions == null) {
			return;
		}
		PassSession candidate = null;
		// Temporary sessions, and sessions whose car has already left by event or by state, never
		// take an arrival.
		for(PassSession session : sessions) {
			if(session.isTempSession()) {
				continue;
			}
			if(session.getCarLeftEvent() != null) {
				continue;
			}
			if(session.getSessionState() == PassSession.SessionState.CAR_LEFT) {
				continue;
			}
			
			if(session.getSessionState() == PassSession.SessionState.PENDING) {
				if(session.getCarArrivedEvent() != null) {
					/**** 多次入场信号 3 秒 ****/
					if(event.getCarArrivedTimeMills() - session.getCarArrivedEvent().getCarArrivedTimeMills() < 3000){
						// Repeat arrival within 3 seconds. Example: a first arrival at 10,000 ms
						// and a second at 12,500 ms differ by 2,500, so the new event takes over
						// the earlier plate and capture, replaces it, and the timeout is reset to
						// 1,200,000 ms (20 minutes). A second signal at 13,000 ms or later changes
						// nothing, but still ends the search.
						if(session.getCarArrivedEvent().getPlateNumber() != null && session.getCarArrivedEvent().getPlateNumber().length() > 0) {
							event.setPlateNumber(session.getCarArrivedEvent().getPlateNumber());
						}
						
						if(session.getCarArrivedEvent().getCaptureEvent() != null) {
							event.setCaptureEvent(session.getCarArrivedEvent().getCaptureEvent());
						}
						
						session.setCarArrivedEvent(event);
						session.resetSessionTimeoutMills(60 * 1000 * 20);
					}
				}
				else {
					// A PENDING session with no arrival yet takes this one and gets the same
					// 20-minute timeout.
					session.setCarArrivedEvent(event);
					session.resetSessionTimeoutMills(60 * 1000 * 20);
				}
				return;
			}
			// Without a read event a session has nothing to match, so it is skipped.
			if(session.getReadPassportNumberEvent() == null) {
				continue;
			}
			// A session qualifies if it was not manually triggered, or already has an arrival, and
			// it holds either a plate recognition or a detected card or OBU event.
			if(!session.getReadPassportNumberEvent().isManualTrigger() || session.getCarArrivedEvent() != null) {
				if(session.getPlateRecognizedEvent() != null || session.getReadPassportNumberEvent().getDetectedPassEvent() != null) {	
					candidate = session;
				}
			}
		}
		if(candidate != null) {
			// An arrival created from the plate is marked as ground-sensed, so handleCarLeftEvent,
			// which accepts only ground-sense arrivals, can later match the session. The new event
			// itself is used only when the candidate has no arrival at all.
			if(candidate.getCarArrivedEvent() != null) {
				if(candidate.getCarArrivedEvent().getOriginalSourceType() == CarArrivedEvent.OriginalSourceType.PLATE_RECOGNIZED) {
					candidate.getCarArrivedEvent().setOriginalSourceType(CarArrivedEvent.OriginalSourceType.GROUND_SENSE);
				}
			}
			else {
				candidate.setCarArrivedEvent(event);
			}
		}
	}
	
	/**
	 * Applies a ground-sensor leave signal (detector type 0 only). The first non-temporary PENDING
	 * session is canceled and the method returns. Otherwise the first session with a read, a plate
	 * or detected pass, a ground-sense arrival, no leave recorded yet, and an active or waiting
	 * state is chosen.
	 */
	private void handleCarLeftEvent(CarLeftEvent event) {
		final String channelNo = event.getChannelNo();
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel == null) {
			return;
		}
		
		if(event.getOriginalSourceType() != CarLeftEvent.OriginalSourceType.GROUND_SENSE) {
			return;
		}
		
		if(event.getVehicleDetectorEvent() == null) {
			return;
		}
		
		if(event.getVehicleDetectorEvent().getType() != 0) {
			return;
		}
		
		Collection<PassSession> sessions = passChannel.getSessions();
		if(sessions == null) {
			return;
		}
		PassSession session = null;
		for(PassSession _session : sessions) {
			if(_session.isTempSession()) {
				continue;
			}
			if(_session.getSessionState() == PassSession.SessionState.PENDING) {
				_session.setCarLeftEvent(event);
				_session.setSessionState(PassSession.SessionState.CANCELED);
				return;
			}
			if(_session.getReadPassportNumberEvent() == null) {
				continue;
			}
			if(_session.getPlateRecognizedEvent() == null && _session.getReadPassportNumberEvent().getDetectedPassEvent() == null) {
				continue;
			}
			if(_session.getCarArrivedEvent() == null) {
				continue;
			}
			if(_session.getCarArrivedEvent().getOriginalSourceType() != CarArrivedEvent.OriginalSourceType.GROUND_SENSE) {
				continue;
			}
			if(_session.getCarLeftEvent() != null) {
				continue;
			}
			// These states cover sessions still in progress, canceled, or released and waiting to
			// clear. Sessions in other states, such as CAR_LEFT, are skipped.
			if(_session.getSessionState() == PassSession.SessionState.PROCESSING || _session.getSessionState() == PassSession.SessionState.WAIT_PAY || _session.getSessionState() == PassSession.SessionState.OPEN_DIALOG
				|| _session.getSessionState() == PassSession.SessionState.CANCELED || _session.getSessionState() == PassSession.SessionState.WAIT_CAR_LEAVE || _session.getSessionState() == PassSession.SessionState.CAR_LEAVING) {
				session = _session;
				break;
			}
		}
		
		if(session == null) {
			return;
		}
		
		// A leave event is recorded once per session. Sessions that already have one are skipped
		// above.
		session.setCarLeftEvent(event);
		if(session.getSessionState() == PassSession.SessionState.CANCELED) {
			// Clearing the parking-full flag stops a later ParkingFullReStartSessionEvent from
			// restarting a session whose vehicle has gone.
			if(session.getAttribute("PARKING_FULL_QUEUE_FLAG") != null) {
				session.removeAttribute("PARKING_FULL_QUEUE_FLAG");
			}
			final int timeoutMills = 1000 * 15;
			// The session timeout is cut to 15 seconds from now, but never lengthened. The
			// comparison treats the timeout as counted from creation. Example: created 40,000 ms
			// ago with a 1,200,000 ms timeout gives 55,000, which is smaller, so it resets. If the
			// remaining time is already shorter, it is left alone.
			long sessionTimeoutMills = (int)(ServiceUtil.getServiceContext().currentTimeMillis() - session.getCreatedTimeMills()) + timeoutMills;
			if(sessionTimeoutMills < session.getSessionTimeoutMills()) {
				session.resetSessionTimeoutMills(timeoutMills);
			}
			return;
		}
		
		if(session != null && (session.getSessionState() == PassSession.SessionState.WAIT_CAR_LEAVE || session.getSessionState() == PassSession.SessionState.CAR_LEAVING)) {
			// The first leave signal after release moves the session to CAR_LEAVING. A session
			// already in CAR_LEAVING stays there and only gets the timeout update.
			if(session.getSessionState() == PassSession.SessionState.WAIT_CAR_LEAVE) {
				session.setSessionState(PassSession.SessionState.CAR_LEAVING);
			}
			
			// The post-pass timeout defaults to 60 seconds. CHANNEL_PASS_SUCCESS_TIMEOUT_SEC is
			// read in seconds and clamped to 10–1200. For example, "5" becomes 10,000 ms, "3000"
			// becomes 1,200,000 ms, and an empty or non-numeric value keeps 60,000.
			int timeoutMills = 1000*60;
			
			try {
				String sv = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(session.getPassChannel().getChannelNo(), "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC");
				if(sv != null && sv.length() > 0) {
					int t = Integer.parseInt(sv);
					if(t < 10) {
						t = 10;
					}
					else if(t > 1200) {
						t = 1200;
					}
					timeoutMills = 1000 * t;
				}
			}
			catch(Exception ex) {
				
			}
			

			try {
				String sv = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(session.getPassChannel().getChannelNo(), "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC");
				if(sv != null && sv.length() > 0) {
					int t = Integer.parseInt(sv);
					if(t < 10) {
						t = 10;
					}
					else if(t > 1200) {
						t = 1200;
					}
					timeoutMills = 1000 * t;
				}
			}
			catch(Exception ex) {
				
			}
			
		
			// Same shorten-only rule as for canceled sessions, using the configured post-pass
			// timeout instead of 15 seconds.
			long sessionTimeoutMills = (int)(ServiceUtil.getServiceContext().currentTimeMillis() - session.getCreatedTimeMills()) + timeoutMills;
			if(sessionTimeoutMills < session.getSessionTimeoutMills()) {
				session.resetSessionTimeoutMills(timeoutMills);
			}
		}
	}
	
	
	
	/**
	 * Turns a plate recognition into a session. The stages are: lane and plate checks, a lane-wide
	 * suppression window, no-plate handling, then, for real plates, discard filters, duplicate
	 * checks against the last session and open dialogs, pairing with a recent OBU read, and
	 * finally reusing a waiting session or opening a new one and starting it.
	 */
	public void handlePlateRecognizedEvent(PlateRecognizedEvent event) {
		final String channelNo =event.getChannelNo();
		final PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel == null) {
			ServiceLog.getLog().warn(new StringBuilder("Can't find management Lane! Lane number：").append(channelNo).append(", Discard the license plate recognition event. reg plate：").append(event.getPlateNumber()).toString());
			return;
		}
		
		final String plateNumber = event.getPlateNumber();
		// Only a null plate is rejected here. Empty strings go on to Constants.isNoPlate and the
		// filters.
		if(plateNumber == null) {
			if(ServiceLog.getLog().isWarnEnabled()) {
				ServiceLog.getLog().warn("The license plate number is empty in the license plate recognition event！");
			}
			return;
		}
		
		// While the lane's suppression deadline is in the future, every plate is dropped. The
		// remaining time is shown in whole seconds by integer division, so 7,500 ms shows as 7.
		if(ServiceUtil.getServiceContext().currentTimeMillis() < passChannel.getNotHandleRegPlateTimeMills()) {
			ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			if (applicationService.getMessageLog().hasHandlers()) {
				applicationService.getMessageLog().debug(channelNo, new StringBuilder("The lane no longer handles license plates，Discard the license plate: ").append(plateNumber).append(", ").append((passChannel.getNotHandleRegPlateTimeMills() - ServiceUtil.getServiceContext().currentTimeMillis()) / 1000L).append(" seconds left to remove this state").toString());
			}
			return;
		}

		boolean noPlate = Constants.isNoPlate(plateNumber);
		if(noPlate){			
			PassSession lastSession = passChannel.getLastSession();
			if(lastSession != null) { 
					// A no-plate result is ignored when a different plate camera already gave the
					// last session a plate within 4 seconds. Example: the other camera at 100,000
					// ms and this one at 103,500 ms differ by 3,500, so it is dropped. At 104,001
					// ms it is processed. A camera number of null never triggers this.
					if(lastSession != null && lastSession.getPlateRecognizedEvent() != null){
						//另一台摄像头4秒内已输出过车牌时，忽略本次无牌车
						if(event.getCameraEquipmentNo() != null && !event.getCameraEquipmentNo().equals(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo())) {
							Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo());
							if(eq != null) {
								// Only devices whose action is a PlateRegCameraAction count as the
								// other camera. Unknown equipment numbers skip the rule.
								if(eq.getEquipmentAction() instanceof PlateRegCameraAction) {
									if(event.getRegTimeMills() - lastSession.getPlateRecognizedEvent().getRegTimeMills() <= 4000 ) {
										ServiceLog.getLog().info(new StringBuilder("Discard the output of the unlicensed vehicle in the current lane, as the same license plate ").append(lastSession.getPlateRecognizedEvent().getPlateNumber()).append(" has already been output by a different camera within 4 seconds in the same lane").toString());
										return;		
									}
								}
							}
						}
					}	
			}
		}
		
		if(noPlate) {
			PassSession lastSession = passChannel.getLastSession();
			if(lastSession != null) { 
				final PassSession.SessionState state = lastSession.getSessionState();
				
				// A waiting session whose vehicle was sensed by the ground loop takes the no-plate
				// result. Its arrival is marked with the "Unlicensed" marker, gets this picture
				// and the no-plate prompt, and no new session is opened.
				if(state == PassSession.SessionState.PENDING) {
					CarArrivedEvent existArrivedEvent = lastSession.getCarArrivedEvent();
					
					if(existArrivedEvent != null ) {
						if(existArrivedEvent.getOriginalSourceType() == CarArrivedEvent.OriginalSourceType.GROUND_SENSE) {
							existArrivedEvent.setPlateNumber("Unlicensed");
							
							if(event.getPicPath() != null && event.getPicPath().length() > 0) {
								try {
									// The capture handle is completed at once with 0, because the
									// picture comes from the recognition event and not from a new
									// capture.
									OperationFutureHandler<Integer> captureHandle = ServiceUtil.getServiceContext().createOperationFuture();
									captureHandle.setResult(0);
									
									CaptureEvent captureEvent = new CaptureEvent(
											(Equipment)event.getSource(), 
											event.getPicPath(), 
											16, 
											1, 
											captureHandle, 
											System.currentTimeMillis(), 
											channelNo
											);
									
									existArrivedEvent.setCaptureEvent(captureEvent);	
								}
								catch(Exception ex) {	
								}
							}
							
							
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try {
								// Prompts play only when getLanConnectManageHostState returns
								// null. The same test guards every prompt in this class.
								if(passChannel.getLanConnectManageHostState() == null) {
									displayVoiceService.playWhenNoplate(passChannel);
								}
							}
							catch(Exception ex) {
								ServiceLog.getLog().warn("play exception",ex);
							}
							return;
						}
						else if(existArrivedEvent.getOriginalSourceType() == CarArrivedEvent.OriginalSourceType.PLATE_RECOGNIZED && "Unlicensed".equals(existArrivedEvent.getPlateNumber())) {
							if(ServiceUtil.getServiceContext().currentTimeMillis() - existArrivedEvent.getCarArrivedTimeMills() <= 1000 * 3) {
								return;
							}
						}
					}

					// Any other waiting session is canceled and invalidated, together with older
					// sessions through invalidateSessionBefore, before the new no-plate session
					// opens.
					lastSession.setSessionState(PassSession.SessionState.CANCELED);
					passChannel.invalidateSessionBefore(lastSession);
					passChannel.invalidateSession(lastSession);
				}
				else {
					// Sessions past PENDING are kept as they are (an open dialog, for example),
					// except that WAIT_PAY is canceled. Only older sessions are invalidated.
					if(state == PassSession.SessionState.WAIT_PAY) {
						lastSession.setSessionState(PassSession.SessionState.CANCELED);
					}	
					passChannel.invalidateSessionBefore(lastSession);
				}
				
			}
			//重新开始会话			
			CarArrivedEvent newArrivedEvent = new CarArrivedEvent(
					event.getSource(),
					CarArrivedEvent.OriginalSourceType.PLATE_RECOGNIZED,
					channelNo,
					null
					);
			// "Unlicensed" is the marker that the checks on no-plate arrivals in this method look
			// for, so the literal must stay the same in all places.
			newArrivedEvent.setPlateNumber("Unlicensed");
			
			
			try {
				OperationFutureHandler<Integer> captureHandle = ServiceUtil.getServiceContext().createOperationFuture();
				captureHandle.setResult(0);
				CaptureEvent captureEvent = new CaptureEvent(
						(Equipment)event.getSource(), 
						event.getPicPath(), 
						16, 
						1, 
						captureHandle, 
						System.currentTimeMillis(), 
						channelNo
						);
				newArrivedEvent.setCaptureEvent(captureEvent);
			}
			catch(Exception ex) {
			}
			//重新打开车道会话
			PassSession newSession = passChannel.openSession();
			// This session carries only an arrival and no read event, and unlike the plate path at
			// the end it is not started here.
			newSession.setCarArrivedEvent(newArrivedEvent);
			DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			if(passChannel.getLanConnectManageHostState() == null) {
				displayVoiceService.playWhenNoplate(passChannel);
			}
			return;
		}
		
		boolean noPlatex = false;
		if(Constants.isNoPlate(plateNumber)) {
			noPlatex = true;
		}
		
		// Needed further down for plateEquals when pairing with an OBU read.
		final ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		
		if(!noPlatex) {
			// Plates recently marked for discard are kept in the timeout pool under
			// "PASS_CHANNEL_DISCARD_PLATE_<lane>:<plate>". The stored value is logged as the
			// reason, and the entry stops applying when the pool expires it.
			Object discardReson = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(new StringBuilder("PASS_CHANNEL_DISCARD_PLATE_").append(channelNo).append(":").append(plateNumber).toString());
			if(discardReson != null) {
				ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": Discard license plate: ").append(plateNumber).append(", cause: ").append(discardReson).toString());
				return;
			}
			

			DBConfigCache dbcache = ServiceUtil.getServiceContext().getDBConfigCache();
			String plateFilter = dbcache.getChannelStrategyValue(channelNo, "CHANNEL_PLATE_FILTER");
			if(plateFilter == null || plateFilter.length() == 0) {
				plateFilter = "";
			}
			// CHANNEL_PLATE_FILTER is a comma-separated list of plate endings, trimmed, with empty
			// items skipped. For example, "AB, 9" drops both "XY123AB" and "XY1239". Matches are
			// dropped with no log.
			if(plateFilter != null && plateFilter.length() > 0) {
				String[] filters = plateFilter.split(",");
				for(String filter : filters) {
					filter = filter.trim();
					if(filter.length() > 0) {
						if(plateNumber.endsWith(filter)) {
							applicationService.getMessageLog().hasHandlers();
							return;
						}
					}
				}
			}
			
			// Collects the other lanes served by equipment from getEquipmentList(9) that covers
			// more than one lane including this one, without duplicates.
			List<Equipment> roadGateList = passChannel.getEquipmentList(9);
			if(roadGateList != null && !roadGateList.isEmpty()) {
				List<String> otherLaneList = null;
				for(Equipment eq : roadGateList) {
					if(eq.getChannelNos() != null && eq.getChannelNos().size() > 1 && eq.getChannelNos().contains(passChannel.getChannelNo())) {
						for(String otherChannelNo : eq.getChannelNos()) {
							if(otherChannelNo != null && otherChannelNo.length() > 0 && !otherChannelNo.equals(passChannel.getChannelNo())) {
								if(otherLaneList == null) {
									otherLaneList = new LinkedList<String>();
								}
								if(!otherLaneList.contains(otherChannelNo)) {
									otherLaneList.add(otherChannelNo);
								}
							}
						}
					}
				}
				
				if(otherLaneList != null && !otherLaneList.isEmpty()) {
					for(String c : otherLaneList) {
						PassChannel otherChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(c);
						if(otherChannel != null) {
							ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
							ChannelArea otherChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(otherChannel.getChannelNo());
							if(channelArea != null && otherChannelArea != null) {
								// && binds tighter than ||, so this reads as (both lanes have
								// enter areas) or (both lanes have exit areas). Lanes facing
								// different ways are not compared.
								if(
										channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty() 
											&&  
										otherChannelArea.getEnterAreas() != null && !otherChannelArea.getEnterAreas().isEmpty()
									||
										channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty() 
											&& 
										otherChannelArea.getExitAreas() != null && !otherChannelArea.getExitAreas().isEmpty()											
										
								) {
									Collection<PassSession> sessionList = otherChannel.getSessions();
									if(sessionList != null) {
										for(PassSession session : sessionList) {
											// On such a lane, an automatic plate dialog
											// (OPEN_DIALOG, not manual, medium type 6) that
											// already shows this plate, either as its recognition
											// or as its pass plate, makes this lane drop the
											// recognition.
											if((session.getSessionState() == PassSession.SessionState.OPEN_DIALOG) && (session.getReadPassportNumberEvent() != null) && !session.getReadPassportNumberEvent().isManualTrigger()  && session.getReadPassportNumberEvent().getPassportMediumType() == 6) {
												PlateRecognizedEvent plateRecognized = session.getPlateRecognizedEvent();
												if(plateRecognized == null){
													plateRecognized =session.getReadPassportNumberEvent().getPlateRecognizedEvent();
												}
												if(plateRecognized != null){
													if(plateRecognized.getPlateNumber() != null && (plateRecognized.getPlateNumber().equals(plateNumber) || plateNumber.equals(session.getPassPlate()))) {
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
				}
			}
			
			
			// A false result blocks the plate. checkDiscardPlate publishes its own reason. If the
			// check throws, the error is logged and processing continues as if allowed.
			try {
				if(checkDiscardPlate(passChannel, event, null) == false){
					return;
				}
			}
			catch(Throwable ex) {	
				ServiceLog.getLog().error(ex.getMessage(), ex);
			}
			
			
			// CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC is in seconds, defaults to 60 and is never
			// below 60 seconds. For example, "30" becomes 30,000 and is raised to 60,000, "120"
			// becomes 120,000, and a non-numeric value becomes 60,000.
			String sameplateSec = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC");
			
			long discardTime = 60L;
			try {
				if(sameplateSec != null && sameplateSec.length() > 0) {
					discardTime = Long.parseLong(sameplateSec);
				}
			}
			catch(Exception ex) {
				discardTime = 60L;
			}
			discardTime = discardTime * 1000L;
			if(discardTime < 60 * 1000) {
				discardTime = 60L * 1000L;
			}
			
			
			Collection<PassSession> sessionList = passChannel.getSessions();
			if(sessionList != null) {
				for(PassSession session : sessionList) {
					if((session.getSessionState() == PassSession.SessionState.OPEN_DIALOG) && (session.getReadPassportNumberEvent() != null) && !session.getReadPassportNumberEvent().isManualTrigger()  && session.getReadPassportNumberEvent().getPassportMediumType() == 6) {
						PlateRecognizedEvent plateRecognized = session.getPlateRecognizedEvent();
						if(plateRecognized == null){
							plateRecognized =session.getReadPassportNumberEvent().getPlateRecognizedEvent();
						}
						if(plateRecognized != null){
							if(plateRecognized.getPlateNumber() != null && plateRecognized.getPlateNumber().equals(plateNumber)){
								// An automatic dialog for the same plate that has been open at
								// least that long is closed. The cancel record is removed,
								// GUI_CANCEL is set and the state becomes CANCELED. The dialog
								// check further down then no longer matches it, and this
								// recognition opens a fresh session. A younger dialog stays, and
								// that check drops this recognition.
								if(event.getRegTimeMills() - plateRecognized.getRegTimeMills() >= discardTime) {
									session.removeCancelPassRecord();
									// GUI_CANCEL is later read by the scan mode "3" path and by
									// the manual plate path in handleReadPassportNumberEvent to
									// refuse or rebuild such sessions.
									session.setAttribute("GUI_CANCEL", Boolean.TRUE);
									session.setSessionState(PassSession.SessionState.CANCELED);
									ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
									if(callback != null) {
										callback.doClosePassDialog(session);
									}
								}
							}
						}
					}
				}
			}
		}

		
		
		
		if(ServiceLog.getLog().isDebugEnabled()) {
			ServiceLog.getLog().debug(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(event.getPlateNumber()).toString());
		}
		
		PassSession newSession = null;
		
		
		
		
		PassSession lastSession = passChannel.getLastSession();
		if(lastSession != null) { 
			if(noPlatex) {
				if(lastSession.getPlateRecognizedEvent() != null && lastSession.getPlateRecognizedEvent().getPlateNumber() != null && Constants.isNoPlate(lastSession.getPlateRecognizedEvent().getPlateNumber())) {
					long elapsed = event.getRegTimeMills() - lastSession.getPlateRecognizedEvent().getRegTimeMills();
					if(elapsed < 1000 * 3 || (lastSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG && elapsed <= 1000L*60)) {
						return;
					}
				}
			}
			final PassSession.SessionState state = lastSession.getSessionState();
			
			//没车检测到，但当前有车牌，放入收费确认
			if(state == PassSession.SessionState.PENDING) {
				// A waiting session whose arrival came from the ground loop and that has no plate
				// yet takes this recognition, and newSession is set so the end of the method
				// reuses it instead of opening one.
				CarArrivedEvent existArrivedEvent = lastSession.getCarArrivedEvent();
				
				if(existArrivedEvent != null && lastSession.getPlateRecognizedEvent() == null ) {
					if(existArrivedEvent.getOriginalSourceType() == CarArrivedEvent.OriginalSourceType.GROUND_SENSE) {
						lastSession.setPlateRecognizedEvent(event);
						existArrivedEvent.setPlateNumber(plateNumber);
						newSession = lastSession;
					}
				}
				
				// Older sessions are invalidated either way. A waiting session that could not take
				// the plate is canceled and invalidated, and a new one is opened at the end.
				passChannel.invalidateSessionBefore(lastSession);
				if(newSession == null) {
					lastSession.setSessionState(PassSession.SessionState.CANCELED);
					passChannel.invalidateSession(lastSession);
				}
			}
			else {
				// samePlate is true when the last session recognized this exact plate, false for a
				// different plate or a no-plate arrival, and null when the last session has
				// nothing to compare.
				Boolean samePlate = null;
				if(lastSession.getPlateRecognizedEvent() != null) {
					if(lastSession.getPlateRecognizedEvent().getPlateNumber().equals(event.getPlateNumber())) {
						//过车牌3秒内的忽略
						samePlate = true;
						// The same plate within 3 seconds is treated as the camera repeating
						// itself. Example: 50,000 ms then 52,900 ms gives 2,900, so it is dropped.
						if(event.getRegTimeMills() - lastSession.getPlateRecognizedEvent().getRegTimeMills() < 1000 * 3) {
							return;
						}
					}
					else {
						samePlate = false;
					}	
				}
				else {
					if(lastSession.getCarArrivedEvent() != null && lastSession.getCarArrivedEvent().getPlateNumber() != null) {
						if("Unlicensed".equals(lastSession.getCarArrivedEvent().getPlateNumber())) {
							samePlate = false;
						}
					}
				}
				
				passChannel.invalidateSessionBefore(lastSession);
				
				// Same plate: a canceled last session is invalidated and replaced. A dialog or
				// WAIT_PAY session means the vehicle is already being handled, so the recognition
				// is dropped.
				if(samePlate != null && samePlate) {
					if(state == PassSession.SessionState.CANCELED) {
						passChannel.invalidateSession(lastSession);
					}
					else {
						if(state == PassSession.SessionState.OPEN_DIALOG || state == PassSession.SessionState.WAIT_PAY) {
							return;
						}
						
						if((state == PassSession.SessionState.WAIT_CAR_LEAVE || state == PassSession.SessionState.CAR_LEAVING) && lastSession.getPlateRecognizedEvent() != null) {
							
							
							// Time since the pass is counted from SAVED_PASSRECORD_MILLS when the
							// session stored it, otherwise from that session's recognition time.
							Long savedMills = (Long)lastSession.getAttribute("SAVED_PASSRECORD_MILLS");
							if(savedMills == null) {
								savedMills = lastSession.getPlateRecognizedEvent().getRegTimeMills();
							}
							
							long elapsed = event.getRegTimeMills() - savedMills;
							int timeoutMills = 1000*60;
							
							// Without area configuration there is no repeat handling, and the
							// recognition goes on to open a new session.
							ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
							if(channelArea != null) {
								try {
									String sv = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC");
									if(sv != null && sv.length() > 0) {
										int t = Integer.parseInt(sv);
										if(t < 10) {
											t = 10;
										}
										else if(t > 1200) {
											t = 1200;
										}
										timeoutMills = 1000 * t;
									}
								}
								catch(Exception ex) {
									
								}
													
								
								
								// Inside the post-pass timeout a repeat is possible.
								// CHANNEL_PASS_SUCCESS_HANDLE_METHOD "0" drops it outright. Any
								// other value, or none, checks presence records and may reopen the
								// gate. Outside the timeout a new session is opened.
								if(elapsed < timeoutMills){
									String sv = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_PASS_SUCCESS_HANDLE_METHOD");
									boolean discard = false;
									if(sv != null) {
										if("0".equals(sv)) {
											discard = true;
										}
									}
									
									if(discard){
										
										// The reported window is 10 seconds when elapsed is 10,000
										// ms or less, otherwise the timeout. For example, elapsed
										// 8,000 reports "10" and elapsed 25,000 with a 60,000
										// timeout reports "60".
										ServiceLog.getLog().warn(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": Discard the license plate: ").append(event.getPlateNumber()).append(", Continuously recognize the successful release of license plate ").append(event.getPlateNumber()).append(" within ").append((elapsed <= 1000 * 10) ? 10 : (timeoutMills/1000L)).append(" seconds").toString());
										return;
									}
									else {
										//判断进出场
										CarparkArea area  = null;
										// Entrance lanes check their first enter area. Exit lanes
										// use the area the session stored as PASS_EXIT_AREA, else
										// the last exit area. With neither, area stays null and a
										// new session is opened.
										boolean enter = false;
 										if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
 											area = channelArea.getEnterAreas().get(0);
 											enter = true;
 										}
 										else if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
 											area = (CarparkArea)lastSession.getAttribute("PASS_EXIT_AREA");
 											if(area == null)
 												area = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
 										}
 										if(area != null) {
 											// Looks for this plate's presence record with an entry
 											// time in that area.
 											CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
 											SearchParam searchParam = new SearchParam()
 													.setQueryFields(new String[]{"enter_time"})
 													.addEQ("enter_plate", plateNumber)
 													.addNotEQ("enter_time", null)
 													.addEQ("area_no", area.getArea_no());
 											CarparkPresenceRecord record = (CarparkPresenceRecord)commonDaoService.selectOne(searchParam, CarparkPresenceRecord.class);
 										
 											if(enter) {
 												// Entrance: a presence record entered less than 60
 												// seconds ago, by the wall clock, means the vehicle
 												// was already let in. After more than 10 seconds the
 												// gate is reopened, for example at elapsed 15,000.
 												// At 5,000 the plate is simply dropped. With no
 												// recent record a new session is opened.
 												if(record != null && record.getEnter_time() != null && System.currentTimeMillis() - record.getEnter_time().getTime() < 1000L*60) {
 													if(elapsed > 1000 * 10) {
 														//开启起落杆
														ServiceLog.getLog().warn(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": Reopen the gate, Continuously recognize the successful release of license plate ").append(event.getPlateNumber()).append(" within ").append(timeoutMills/1000L).append(" seconds").toString());
 														passChannel.openPole();
	 												}
 													return;
 												}
 											}
 											else {
 												// Exit: any presence record still in the area means
 												// the vehicle has not been booked out, so the same
 												// reopen-or-drop rule applies. With no record a new
 												// session is opened.
 												if(record != null) {
 													if(elapsed > 1000 * 10) {
														ServiceLog.getLog().warn(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": Reopen the gate, Continuously recognize the successful release of license plate ").append(event.getPlateNumber()).append(" within ").append(timeoutMills/1000L).append(" seconds").toString());
														passChannel.openPole();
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
				}
			}
		}
		
		
		//确认收费窗口存在已经识别到该车牌的情况
		Collection<PassSession> cl = passChannel.getSessions();
		// Any open dialog on this lane already holding this plate, as recognition or read plate,
		// drops the new recognition.
		if(cl != null) {
			for(PassSession session : cl) {
				if(session.getSessionState() == PassSession.SessionState.OPEN_DIALOG) {
					if(session.getPlateRecognizedEvent() != null && plateNumber.equals(session.getPlateRecognizedEvent().getPlateNumber())) {
						return;
					}
					if(session.getReadPassportNumberEvent() != null) {
						if(session.getReadPassportNumberEvent().getPlateNumber() != null &&  session.getReadPassportNumberEvent().getPlateNumber().equals(plateNumber)) {
							return;
						}
					}
				}
			}
		}
		
		
		
		ReadPassportNumberEvent revent = null;
		
		// An OBU read stored on the lane by handleReadPassportNumberEvent is paired when it has a
		// plate that matches exactly or through plateEquals(…, 1), and was read no more than 5,000
		// ms before this recognition. For example, an OBU at 200,000 and a plate at 204,000 pair.
		// A read time after the recognition also passes.
		DetectedPassEvent obuEvent = passChannel.getDetectedObuEvent();
		if(obuEvent != null) {
			if(obuEvent.getPlateNumber() != null) {
				if(obuEvent.getMediaType() == DetectedPassEvent.MediaType.OBU && event.getRegTimeMills() - obuEvent.getReadTimeMills() <= 5 * 1000) {	
					if(plateNumber.equals(obuEvent.getPlateNumber()) || applicationService.plateEquals(plateNumber, obuEvent.getPlateNumber(), 1)) {
						// The paired read takes the OBU's plate and medium type, and carries both
						// the OBU and the plate recognition, so later steps see a single vehicle
						// identity.
						revent = new ReadPassportNumberEvent(obuEvent.getSource(), obuEvent.getPlateNumber(), obuEvent.toIntMediaType(), passChannel.getChannelNo());
						revent.setDetectedPassEvent(obuEvent);
						revent.setPlateRecognizedEvent(event);
						revent.setPlateNumber(obuEvent.getPlateNumber());
					}
				}
			}
		}
		
		if(revent == null) {
			// Otherwise the plate itself becomes the read event with medium type 6, the value
			// other checks in this class use to recognize plate-based reads.
			revent = new ReadPassportNumberEvent(event.getSource(), event.getPlateNumber(), 6, passChannel.getChannelNo());
			revent.setPlateNumber(event.getPlateNumber());
			revent.setPlateRecognizedEvent(event);
		}
		
		
		
		
		// Reuses the ground-sensed waiting session found above, or opens a new one. Events are
		// attached and a plate-sourced arrival is added when none exists. start() comes last, so
		// the session starts with everything attached.
		if(newSession == null) {
			newSession = passChannel.openSession();
		} 
		
		newSession.setReadPassportNumberEvent(revent);
		newSession.setPlateRecognizedEvent(event);
		if(newSession.getCarArrivedEvent() == null) {
			CarArrivedEvent newArrivedEvent = new CarArrivedEvent(
					event.getSource(),
					CarArrivedEvent.OriginalSourceType.PLATE_RECOGNIZED,
					channelNo,
					null
					);
			newArrivedEvent.setPlateNumber(plateNumber);
			newSession.setCarArrivedEvent(newArrivedEvent);
		}
		newSession.start();
	}
	
	
	/**
	 * Handles card, OBU, code-scan and manual reads. Every rejection reports through
	 * triggerPassError. Some accepted scans answer a pending remote request with the session's
	 * details instead of starting anything new.
	 */
	private void handleReadPassportNumberEvent(ReadPassportNumberEvent event)  {
		final String channelNo = event.getChannelNo();
		final PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel == null) {
			ServiceLog.getLog().warn(new StringBuilder("Invalid lane number: ").append(channelNo).append(", Discard the card reading event，(").append(Constants.getMediumTypeDes(event.getPassportMediumType())).append(")：").append(event.getPassportNumber()).toString());
			// The reason is returned to the reader or caller as well as being logged.
			event.triggerPassError("Invalid lane number");
			return;
		}
		
		
		
		
		final String passportNumber = event.getPassportNumber();
		if(passportNumber == null || passportNumber.length() == 0) {
			if(ServiceLog.getLog().isWarnEnabled()) {
				ServiceLog.getLog().warn(new StringBuilder("Pass number is empty, discard this event! Media type: ").append(event.getPassportMediumType()).append(" ").append(Constants.getMediumTypeDes(event.getPassportMediumType())).toString());
			}
			event.triggerPassError("Card number is empty");
			return;
		}
		
		
		// Automatic reads consult the timeout pool under InvalidPassportNumberKey(lane, number,
		// cache medium type). Entries come from the 30-second cache for long-distance reads below
		// and from checkDiscardPlate. Manual triggers skip this check.
		if(!event.isManualTrigger()) { 
			//先获取是否已经处理过，如果处理过，则不允许放行
			InvalidPassportNumberKey invalidkey = new InvalidPassportNumberKey(channelNo, event.getPassportNumber(), InvalidPassportNumberKey.getCacheMediumType(event));
			Object discardReson = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(invalidkey);
			if(discardReson != null) {
				String reson = null;
				// A String value is logged as the reason, and anything else gets the generic text.
				// The reader is always sent the generic text.
				if(discardReson instanceof String) {
					reson = (String)discardReson;
				}
				else {
					reson = "The card number has been processed and will not be processed again in the short term";
				}
				
				boolean isObu = event.getDetectedPassEvent() != null && event.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU;
				String mediumDes = isObu ? "OBU" : Constants.getMediumTypeDes(event.getPassportMediumType());
				event.triggerPassError("The card number has been processed and will not be processed again in the short term");
				ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": Discard ").append(mediumDes).append(":").append(event.getPassportNumber()).append(", reason: ").append(reson).toString());
				
				return;
			}
		}
		
		
		
		// Only reads that carry a detected card or OBU event are interval-checked here. A false
		// result drops the read, and the reason goes out as an InformationEvent from
		// checkDiscardPlate. An exception is logged and the read continues.
		try {
			if(event.getDetectedPassEvent() != null){
				if(checkDiscardPlate(passChannel, null, event) == false){
					return;
				}
			}
		}
		catch(Throwable ex) {	
			ServiceLog.getLog().error(ex.getMessage(), ex);
		}
		
		
		//是否为出口车道
		ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
		// A lane counts as an exit lane when it has at least one exit area. This decides how reads
		// that match an open dialog are answered.
		final boolean exit = (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty() ? true : false);
		
		//检测当前是否有确认收费窗口，弹个提示
		Collection<PassSession> sessions = passChannel.getSessions();
		// The first open dialog found on the lane decides what happens to the read, and every
		// branch under it returns, except automatic reads for a different number, which skip to
		// the next session.
		if(sessions != null) {
			for(PassSession session : sessions) {
				if(session.getSessionState() == PassSession.SessionState.OPEN_DIALOG) {
					// An automatic card or OBU read for the number already in the dialog gets a
					// "please wait" error with code "1". For medium types 0 or 1 at short range,
					// the confirm prompt is also replayed.
					if(!event.isUserScan() && event.getDetectedPassEvent() != null) {
						if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)) {
							if(event.getDetectedPassEvent() != null && ((event.getPassportMediumType() == 0) || (event.getPassportMediumType() == 1)) && event.getDetectedPassEvent() != null && !event.getDetectedPassEvent().isLongDistance()) {
								DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
								try {
									if(passChannel.getLanConnectManageHostState() == null) {
										displayVoiceService.playConfirmPass(session);
									}
								}
								catch(Exception ex) {
									ServiceLog.getLog().warn("play error",ex);
								}
							}
							event.triggerPassError("The duty officer is confirming your identity information. Please wait a moment","1");
							return;
						}
						continue;
					}
					
					// A scan, or a read without a detected event, for the dialog's own number:
					// entrance lanes reply "please wait", and exit lanes answer a pending remote
					// request with success and the session's data.
					if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)) {
						if(!exit) {
							event.triggerPassError("The duty officer is confirming your identity information. Please wait a moment","1");
						}
						else {
							if(event.getRemoteExeHandler() != null && !event.getRemoteExeHandler().isDone()) {
								Map<String, Object> result = new HashMap<String, Object>();
								result.put("responseCode", "0");
								result.put("responseMsg", "success");
								
								CommonRemoteServiceImpl.setQueryPassSessionResult(session, result);
								
								event.getRemoteExeHandler().setResult(result);
							}
						}
						return;
					}
					
					
					// On an exit lane a scan whose plate equals the dialog's pass plate is
					// answered in the same way, with success and the session's data.
					if(exit) {
						if(session.getPassPlate() != null && ((event.getPlateNumber() != null && event.getPlateNumber().equals(session.getPassPlate())))) {
							if(event.getRemoteExeHandler() != null && !event.getRemoteExeHandler().isDone()) {
								Map<String, Object> result = new HashMap<String, Object>();
								result.put("responseCode", "0");
								result.put("responseMsg", "success");
								CommonRemoteServiceImpl.setQueryPassSessionResult(session, result);
								if(event.getRemoteExeHandler() != null) {
									event.getRemoteExeHandler().setResult(result);
								}
							}
							return;
						}
					}
					
					// Any other read is refused with code "1", naming either the manual
					// confirmation in progress or the plate being confirmed.
					if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()) {
						event.triggerPassError("The operator on duty is making manual confirmation, please try again later","1");
					}
					else {
						String plate = session.getPassPlate();
						event.triggerPassError(new StringBuilder("The duty officer is confirming the license plate ").append(plate).append(" information, please try again later").toString(),"1");
					}
					

					return;
				}
				
				// A scan while a session waits for payment is answered with that session's data,
				// and no new session is started.
				if(session.getSessionState() == PassSession.SessionState.WAIT_PAY && event.isUserScan()) {
					if(event.getRemoteExeHandler() != null && !event.getRemoteExeHandler().isDone()) {
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("responseCode", "0");
						result.put("responseMsg", "success");
						CommonRemoteServiceImpl.setQueryPassSessionResult(session, result);
						if(event.getRemoteExeHandler() != null) {
							event.getRemoteExeHandler().setResult(result);
						}
					}
					return;
				}
			}
		}
		
		// OBU reads do not open sessions. The read is stored on the lane for
		// handlePlateRecognizedEvent to pair with a plate read within 5 seconds, and the reader is
		// told to wait.
		if(event.getDetectedPassEvent() != null && event.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU) {
			passChannel.setDetectedObuEvent(event.getDetectedPassEvent());
			
			event.triggerPassError("Waiting for license plate recognition ...");
			return;
		}

		// Medium types 0 and 1 and all user scans share this path. Scans and automatic reads split
		// further at the strategy lookup below.
		if(event.getPassportMediumType() == 0 || event.getPassportMediumType() == 1 || event.isUserScan()) {
			
			PassSession passSession = passChannel.getLastSession();
			if(passSession != null && passSession.getSessionState() == PassSession.SessionState.CANCELED && passSession.getReadPassportNumberEvent() != null) {
				// A canceled plate session (medium type 6, real plate) whose vehicle has not left
				// blocks scans and reads without a detected event, while any ground detector on
				// this lane reports pressure. If no detector is connected, the block does not
				// apply.
				if((event.isUserScan() || event.getDetectedPassEvent() == null) && passSession.getCarLeftEvent() == null) {
					if(passSession.getPlateRecognizedEvent() != null && passSession.getReadPassportNumberEvent().getPassportMediumType() == 6) {
						if(!Constants.isNoPlate(passSession.getPlateRecognizedEvent().getPlateNumber())) {
							//已取消的车牌车辆仍压着地感时，不允许放行
							List<Boolean> groundStatusList = null;
							List<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
							if(eqs != null && !eqs.isEmpty()) {
								for(Equipment eq : eqs) {
									Object ac = eq.getEquipmentAction();
									if(ac instanceof InputIoDetectedAction) {
										String chanelNo = passChannel.getChannelNo();
										InputIoDetectedAction act = (InputIoDetectedAction)ac;
										if(act.isConnGround(chanelNo)) {
											if(groundStatusList == null) {
												groundStatusList = new LinkedList<Boolean>();
											}
											groundStatusList.add(act.isGroundPressure(chanelNo));
										}
									}
								}
							}

							if(groundStatusList != null && !groundStatusList.isEmpty()) {
								boolean isGroundPressure = false;
								// The loop stops at the first detector that reports pressure. One
								// pressed loop is enough to refuse.
								for(Boolean groundPressure : groundStatusList) {
									if(groundPressure) {
										isGroundPressure = groundPressure;
										break;
									}
								}
								
								if(isGroundPressure) {
									event.triggerPassError(new StringBuilder(String.valueOf(passSession.getPlateRecognizedEvent().getPlateNumber())).append(", no access").toString());
									return;
								}
							}
						}
					}
				}
			}
			
			if(passSession != null && passSession.getReadPassportNumberEvent() != null && passSession.getReadPassportNumberEvent().getPassportNumber().equals(event.getPassportNumber())) {
				/****** 过车完成，1分钟忽略 ****/
				if(passSession.getSessionState() == PassSession.SessionState.CANCELED) {
					// The same number as the last session. A canceled session read again within 60
					// seconds is reused: the new read replaces the old one, the state returns to
					// PENDING and the session starts again. Example: 470,000 then 500,000 gives
					// 30,000, so it restarts.
					if(event.getReadTimeMills() - passSession.getReadPassportNumberEvent().getReadTimeMills() < 1000L*60) {
						passSession.setReadPassportNumberEvent(event);
						passSession.setSessionState(PassSession.SessionState.PENDING);
						passSession.start();
						return;
					}
				}
				else if(passSession.getSessionState() == PassSession.SessionState.WAIT_PAY) {
					// A repeat while that session waits for payment is ignored without an error.
					return;
				}
				else if(passSession.getSessionState() == PassSession.SessionState.WAIT_CAR_LEAVE
					|| passSession.getSessionState() == PassSession.SessionState.CAR_LEAVING || passSession.getSessionState() == PassSession.SessionState.CAR_LEFT) {
					// After release, a scan or read without a detected event within 60 seconds of
					// the first is refused as a duplicate. Automatic detected reads fall through
					// and are handled again.
					if(
							event.getReadTimeMills() - passSession.getReadPassportNumberEvent().getReadTimeMills() < 1000L*60
								&&
							(event.isUserScan() || event.getDetectedPassEvent() == null)
							
					){
						
						event.triggerPassError("Operation successful. Please do not scan again!");
						return;
					}
				}
			}
			
			final int connGroudType = 0;
			
			VehicleDetectorEvent vehicleDetectorEvent = null;
			boolean hasLineConnGroud = false;
			ZSRGCameraAction zsRGCameraAction = null;
			// hasLineConnGroud records whether any ground detector is wired to this lane.
			// vehicleDetectorEvent is built from the first one reporting pressure, and the loop
			// stops there.
			List<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
			if(eqs != null && !eqs.isEmpty()) {
				for(Equipment eq : eqs) {
					Object ac = eq.getEquipmentAction();
					if(ac instanceof ZSRGCameraAction && eq.getChannelNos() != null && eq.getChannelNos().contains(passChannel.getChannelNo())) {
						ZSRGCameraAction zsCamera = (ZSRGCameraAction) ac;
						if(zsCamera.isWorkingProperly() && zsCamera.isEnableGroundStatusDetect()) {
							zsRGCameraAction = zsCamera;
						}
					}
					if(ac instanceof InputIoDetectedAction) {
						String chanelNo = passChannel.getChannelNo();
						InputIoDetectedAction act = (InputIoDetectedAction)ac;
						if(act.isConnGround(chanelNo)) {
							hasLineConnGroud = true;
							if(act.isGroundPressure(chanelNo)) {
								vehicleDetectorEvent = new VehicleDetectorEvent(eq, connGroudType, 1 , chanelNo);
								break;
							}
						}
					}
				}
			}
			
			String sv;
			// Automatic card or OBU reads use CHANNEL_SWIPE_CARD_PASS, default "2". Only "1"
			// demands a pressed detector, and even then only for short-range reads. Long-distance
			// reads and other values skip the check.
			if(!event.isUserScan() && event.getDetectedPassEvent() != null) {
				sv = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_SWIPE_CARD_PASS");
				if(sv == null || sv.length() == 0) {
					sv = "2";
				}
				
				if("1".equals(sv)) {
					if(vehicleDetectorEvent == null) {
						if(event.getDetectedPassEvent() != null && !event.getDetectedPassEvent().isLongDistance()) {
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try {
								if(passChannel.getLanConnectManageHostState() == null) {
									displayVoiceService.notDetectedCar(passChannel);
								}
							}
							catch(Exception ex) {
								ServiceLog.getLog().warn("Play error", ex);
							}
							event.triggerPassError("No vehicle detected");
							return;
						}
					}
				}

				// A waiting last session is reused. Anything else is replaced: older sessions are
				// invalidated, the last one too unless its dialog is open, and a new session is
				// opened.
				if(!(passSession != null && passSession.getSessionState() == PassSession.SessionState.PENDING)) {
					if(passSession != null) {
						passChannel.invalidateSessionBefore(passSession);
						if(passSession.getSessionState() != PassSession.SessionState.OPEN_DIALOG) {
							passChannel.invalidateSession(passSession);
						}
					}
					passSession = null;
				}
				
				if(passSession == null) {
					passSession = passChannel.openSession();
				}
				passSession.setReadPassportNumberEvent(event);
				// A pressed detector gives the session a ground-sense arrival, or upgrades an
				// existing arrival to ground sense, which handleCarLeftEvent requires before it
				// can match the session.
				if(vehicleDetectorEvent != null) {
					
					if(passSession.getCarArrivedEvent() == null) {
						CarArrivedEvent newArrivedEvent = new CarArrivedEvent(
								vehicleDetectorEvent.getSource(),
								CarArrivedEvent.OriginalSourceType.GROUND_SENSE,
								channelNo,
								vehicleDetectorEvent
								);
						passSession.setCarArrivedEvent(newArrivedEvent);
					}
					else {
						if(passSession.getCarArrivedEvent().getOriginalSourceType() != CarArrivedEvent.OriginalSourceType.GROUND_SENSE) {
							passSession.getCarArrivedEvent().setOriginalSourceType(CarArrivedEvent.OriginalSourceType.GROUND_SENSE);
						}
					}
				}
				
				
				// Long-distance reads cache their key for 30 seconds, so the pool check near the
				// top of this method drops automatic repeats of the same card during that time.
				if(event.getDetectedPassEvent() != null && event.getDetectedPassEvent().isLongDistance()) {
					InvalidPassportNumberKey invalidkey = new InvalidPassportNumberKey(channelNo, event.getPassportNumber(), InvalidPassportNumberKey.getCacheMediumType(event));
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(invalidkey, invalidkey, null, 30L, TimeUnit.SECONDS);
				}
				
				passSession.start();
			}
			else {
				// Scans and other reads use CHANNEL_SCAN_PASS, default "1". "1" requires a
				// vehicle, "3" allows only vehicles without plates, and other values allow any
				// scan.
				sv = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_SCAN_PASS");
				if(sv == null || sv.length() == 0) {
					sv = "1";
				}
				//必须要检测到车才允许
				if("1".equals(sv)) {
					// Mode "1" without a waiting session needs a pressed detector. With a waiting
					// session it refuses only when detectors are wired and none is pressed, so
					// lanes without detectors rely on the waiting session.
					if(passSession == null || passSession.getSessionState() != PassSession.SessionState.PENDING) {
						if(vehicleDetectorEvent == null) {
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try {
								if(passChannel.getLanConnectManageHostState() == null) {
									displayVoiceService.notDetectedCar(passChannel);
								}
							}
							catch(Exception ex) {
								ServiceLog.getLog().warn("Play error", ex);
							}
							event.triggerPassError("No vehicle detected");
							return;
						}
					}
					else {
						//地感未检测到有车
						if(hasLineConnGroud && vehicleDetectorEvent == null) 
						{
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try {
								if(passChannel.getLanConnectManageHostState() == null) {
									displayVoiceService.notDetectedCar(passChannel);
								}
							}
							catch(Exception ex) {
								ServiceLog.getLog().warn("Play error", ex);
							}
							event.triggerPassError("No vehicle detected");
							return;
						}
					}
				}
				else if("3".equals(sv)) {
					// Mode "3" allows a waiting session whose recognition is a no-plate result. It
					// also allows a canceled no-plate session not canceled by GUI_CANCEL: with a
					// pressed detector always, otherwise within 180 seconds of recognition. In
					// either case the session's attributes are cleared and it returns to PENDING.
					// Sessions whose car left are refused.
					boolean allow = false;
					if(passSession != null && passSession.getCarLeftEvent() == null) {
						
						if(passSession.getSessionState() == PassSession.SessionState.PENDING) {
							if(passSession.getPlateRecognizedEvent() != null) {
								String plateNumber = passSession.getPlateRecognizedEvent().getPlateNumber();
								if(plateNumber != null && plateNumber.length() > 0) {
									boolean noPlate = Constants.isNoPlate(plateNumber);
									if(noPlate) {
										allow = true;
									}
								}
							}
						}
						else if(passSession.getSessionState() == PassSession.SessionState.CANCELED) {
							if(passSession.getPlateRecognizedEvent() != null) {
								String plateNumber = passSession.getPlateRecognizedEvent().getPlateNumber();
								if(plateNumber != null && plateNumber.length() > 0) {
									boolean noPlate = Constants.isNoPlate(plateNumber);
									if(noPlate) {
										if(passSession.getAttribute("GUI_CANCEL") != null && passSession.getReadPassportNumberEvent() != null) {
											event.triggerPassError("You have been cancelled (prohibited).");
											return;
										}
										else {
											if(vehicleDetectorEvent == null) {
												// Example: recognized at 1,000,000 ms and scanned at
												// 1,150,000 ms gives 150,000, under 180,000, so the
												// scan is allowed. At 1,200,000 ms it is refused.
												if(event.getReadTimeMills() - passSession.getPlateRecognizedEvent().getRegTimeMills() < 1000L * 180) {
													allow = true;
													passSession.clearAllAttributes();
													passSession.setSessionState(PassSession.SessionState.PENDING);
												}
											}
											else {
												allow = true;
												passSession.clearAllAttributes();
												passSession.setSessionState(PassSession.SessionState.PENDING);
											}
										}
									}
								}
							}
						}
					}
					if(!allow) {
						event.triggerPassError("No unlicensed vehicle detected, only unlicensed vehicles are allowed to scan the code");
						return;
					}
				}
			
				// A waiting session, including one just revived by mode "3", takes the scan, gets
				// a ground arrival when a detector is pressed, and starts after older sessions are
				// invalidated.
				if(passSession != null && passSession.getSessionState() == PassSession.SessionState.PENDING) {
					passSession.setReadPassportNumberEvent(event);
					if(vehicleDetectorEvent != null) {
						if(passSession.getCarArrivedEvent() == null) {
							CarArrivedEvent newArrivedEvent = new CarArrivedEvent(
									vehicleDetectorEvent.getSource(),
									CarArrivedEvent.OriginalSourceType.GROUND_SENSE,
									channelNo,
									vehicleDetectorEvent
									);
							passSession.setCarArrivedEvent(newArrivedEvent);
						}
						else {
							if(passSession.getCarArrivedEvent().getOriginalSourceType() != CarArrivedEvent.OriginalSourceType.GROUND_SENSE) {
								passSession.getCarArrivedEvent().setOriginalSourceType(CarArrivedEvent.OriginalSourceType.GROUND_SENSE);
							}
						}
					}
					passChannel.invalidateSessionBefore(passSession);
					passSession.start();
					return;
				}
				else {
					// Otherwise the last session is replaced as on the automatic path, keeping it
					// only when its dialog is open, and a new session is opened.
					if(passSession != null) {
						passChannel.invalidateSessionBefore(passSession);
						if(passSession.getSessionState() != PassSession.SessionState.OPEN_DIALOG) {
							passChannel.invalidateSession(passSession);
						}
					}
				}
				//重新打开车道会话
				passSession = passChannel.openSession();
				passSession.setReadPassportNumberEvent(event);
				if(vehicleDetectorEvent != null) {
					CarArrivedEvent newArrivedEvent = new CarArrivedEvent(
							vehicleDetectorEvent.getSource(),
							CarArrivedEvent.OriginalSourceType.GROUND_SENSE,
							channelNo,
							vehicleDetectorEvent
							);
					passSession.setCarArrivedEvent(newArrivedEvent);
				}
				passSession.start();
			}
			return;
		}
		
		// Medium type 6 reads are plate based. Only manual triggers are handled. Reads of other
		// medium types that reach this point leave sessions unchanged.
		if(event.getPassportMediumType() == 6) {
			
			if(event.isManualTrigger()) {
				PassSession passSession = passChannel.getLastSession();
				// A manual plate entry joins a waiting session directly.
				if(passSession != null && passSession.getSessionState() == PassSession.SessionState.PENDING) {
					passSession.setReadPassportNumberEvent(event);
					passSession.start();
				}
				else {
					if(passSession != null) {
						passChannel.invalidateSessionBefore(passSession);
						// When the last session concerns the same plate: WAIT_PAY is turned into a
						// dialog that can be canceled (GUI_CAN_CANCEL), with a 900,000 ms (15
						// minute) timeout, and ConfirmPassEvent is thrown synchronously. A
						// canceled session is restarted as manual unless the GUI canceled it, in
						// which case it is replaced.
						if(passSession.getReadPassportNumberEvent() != null && passSession.getReadPassportNumberEvent().getPassportMediumType() == 6 && passSession.getReadPassportNumberEvent().getPlateNumber() != null && passSession.getReadPassportNumberEvent().getPlateNumber().equals(event.getPlateNumber())) {
							if(passSession.getSessionState() == PassSession.SessionState.WAIT_PAY) {
								passSession.setAttribute("GUI_CAN_CANCEL", Boolean.TRUE);
								passSession.setSessionState(PassSession.SessionState.OPEN_DIALOG);
								passSession.resetSessionTimeoutMills(1000 * 60 * 15);
								
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new ConfirmPassEvent(passSession.getPassChannel(), passSession));
								return;
							}
							else if(passSession.getSessionState() == PassSession.SessionState.CANCELED) {
								if(passSession.getAttribute("GUI_CANCEL") == null) {
									passSession.getReadPassportNumberEvent().setManualTrigger(true);
									passSession.reStart();
								}
								else {
									passChannel.invalidateSession(passSession);
									passSession = passChannel.openSession();
									passSession.setReadPassportNumberEvent(event);
									passSession.start();
								}
								return;
							}
						}
					}
					
					// Every other case starts a fresh manual session.
					passSession = passChannel.openSession();
					passSession.setReadPassportNumberEvent(event);
					passSession.start();
				}
				return;
			}
			else {
				ServiceLog.getLog().warn(new StringBuilder("The program logic is wrong, the license plate recognition event should be handled in the license plate event handler, please check the program. License plate: ").append(event.getPlateNumber()).toString());
			}
			return;
		}
	}
	
	/**
	 * Returns false to block a vehicle whose last movement is too recent, and publishes the reason
	 * as an InformationEvent. Exit lanes measure time since entry from presence records. Entrance
	 * lanes measure time since the last exit within 24 hours from pass records, and for plates
	 * they also check a pending confirmation on a linked exit lane. Any case without a matching
	 * rule returns true.
	 */
	public static boolean  checkDiscardPlate( final PassChannel passChannel, final PlateRecognizedEvent plateRecognizedEvent,final ReadPassportNumberEvent readPassportNumberEvent) {
		final String channelNo = passChannel.getChannelNo();
		ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
		boolean isLongSwipeCard = false;
		boolean isETCReadPlate = false;
		boolean isPlateReg = false;
		
		int type = 0;
		String plateNumber = null;
		// Classifies the input into a type code: an OBU with a plate is "2" and uses that plate,
		// an IC or ID card is "2" when long distance and "4" otherwise, and a plate recognition is
		// "1". A read takes priority over a plate. Type 0 skips the interval checks.
		if(readPassportNumberEvent != null && readPassportNumberEvent.getDetectedPassEvent() != null) {
			if(readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU) {
				if(readPassportNumberEvent.getDetectedPassEvent().getPlateNumber() != null && readPassportNumberEvent.getDetectedPassEvent().getPlateNumber().length() > 0) {
					isETCReadPlate = true;
					isLongSwipeCard = true;
					plateNumber = readPassportNumberEvent.getDetectedPassEvent().getPlateNumber();
					type = Integer.parseInt("2");
				}
			}
			else if(readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.IC || readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.ID){
				if(readPassportNumberEvent.getDetectedPassEvent().isLongDistance()) {
					isLongSwipeCard = true;
					type = Integer.parseInt("2");
				}
				else {
					type = Integer.parseInt("4");
				}
			}
		}
		else if(plateRecognizedEvent != null) {
			isPlateReg = true;
			type = Integer.parseInt("1");	
			plateNumber = plateRecognizedEvent.getPlateNumber();
		}
		
		// Message prefix: the plate, else the card number, followed by ", " when not empty.
		String describe = plateNumber;
		if(describe == null || describe.length() == 0) {
			if(readPassportNumberEvent != null ) {
				describe = readPassportNumberEvent.getPassportNumber();
			}
		}
		if(describe == null) {
			describe = "";
		}
		else if(describe.length() >0) {
			describe += ", ";
		}
		
		if(channelArea != null) {
			if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
				if(type != 0) {
					// CHANNEL_EXIT_NOT_REG_SECS enables the exit check when it is positive, and
					// only for types that Constants.isContains accepts for
					// CHANNEL_EXIT_NOT_REG_MEDIUM. A parse error leaves it at 0, which disables
					// the check.
					String noHanleSec1 = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_EXIT_NOT_REG_SECS");
					if(noHanleSec1 != null && noHanleSec1.length() > 0) {
						int noHanleSec = 0;
						try {
							noHanleSec = Integer.parseInt(noHanleSec1);
							if(noHanleSec > 0) {
								int dicardType = getDiscardmMeduimType(channelNo, "CHANNEL_EXIT_NOT_REG_MEDIUM");
								if(!Constants.isContains(dicardType, type)) {
									noHanleSec = 0;
								}
							}
						}
						catch(Exception ex) {
							
						}
						
						if(noHanleSec > 0) {
							try {
								SearchParam preseceRecordParam = new SearchParam()
									.addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
									.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
								
								// Plates and OBU plates are matched on enter_plate. Cards are
								// matched on number and medium type.
								if(isPlateReg || isETCReadPlate) {
									preseceRecordParam.addEQ("enter_plate", plateNumber);
								}
								else {
									preseceRecordParam.addEQ("passport_number", readPassportNumberEvent.getPassportNumber());
									preseceRecordParam.addEQ("medium_type", readPassportNumberEvent.getPassportMediumType());
								}
								
								String filterPassChannelNo = null;
								// CHANNEL_EXIT_NOT_REG_REF_ENTER names an entry lane. It is used
								// only if it is not NO_STR, not this lane, exists, and shares an
								// area between its enter areas and this lane's exit areas. Then
								// the query filters on that entry lane instead of areas.
								String filterEnterChannelNo = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_EXIT_NOT_REG_REF_ENTER");
								if(filterEnterChannelNo != null && filterEnterChannelNo.length() > 0) {
									if(!Constants.NO_STR.equals(filterEnterChannelNo) && !channelNo.equals(filterEnterChannelNo)) {
										CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterEnterChannelNo);
										if(channel != null) {
											ChannelArea filterArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(filterEnterChannelNo);
											if(filterArea != null && filterArea.getEnterAreas() != null && !filterArea.getEnterAreas().isEmpty()) {
												boolean found = false;
												for(CarparkArea area : channelArea.getExitAreas()) {
													for(CarparkArea area1 : filterArea.getEnterAreas()) {
														if(area.getArea_no().equals(area1.getArea_no())) {
														found = true;
														break;
														}
													}
													if(found) {
														break;
													}
												}
												if(found) {
													filterPassChannelNo = filterEnterChannelNo;
												}
											}
										}
									}
								}
								
								if(filterPassChannelNo != null && filterPassChannelNo.length() > 0) {
									preseceRecordParam.addEQ("enter_channel_no", filterPassChannelNo);
								}
								else {
									// Without a linked lane the query filters by this lane's exit
									// areas, an equality for one area and addIN per area for
									// several.
									if(channelArea.getExitAreas().size() != 1) {
										for(CarparkArea area : channelArea.getExitAreas()) {
											preseceRecordParam.addIN("area_no", area.getArea_no());
										}
									}
									else {
										preseceRecordParam.addEQ("area_no", channelArea.getExitAreas().get(0).getArea_no());	
									}
								}
								preseceRecordParam.setQueryFields(new String[]{"enter_time","enter_plate"});
								preseceRecordParam.setOrder_by("enter_time");
								// Fetches a single record ordered by enter_time, skipping the
								// count query.
								Pagination pagination = new Pagination();
								pagination.setNeedQueryCount(false);
								pagination.setRecordsCount(1);
								pagination.setGotoPage(1);
								pagination.setPageSize(1);
								
								CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
								CarparkPresenceRecord record = (CarparkPresenceRecord)commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class, pagination);
								if(record != null && record.getEnter_time() != null) {
									// Blocked when 0 ≤ seconds since entry < limit. With a
									// 300-second limit, an entry 120 s ago blocks and 400 s ago
									// passes. An entry time in the future gives a negative value
									// and passes.
									int sec = (int)((System.currentTimeMillis() - record.getEnter_time().getTime()) / 1000L);
									if(sec >= 0 && sec < noHanleSec) {
										String durationDes = ServiceUtil.getTimeDurationDesBySecs(noHanleSec, 13, true, true, false, null);
										if(filterPassChannelNo != null) {
											CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterPassChannelNo);
											String msg = new StringBuilder(describe).append(L.get("laneNotHandleTip1", channel.getChannel_name(), durationDes)).toString();
											ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString());
											
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString(), 2));
										}
										else {
											String msg = new StringBuilder(describe).append(L.get("prohibitExitWhenParkingLess", durationDes)).toString();
											ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString());
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString(), 2));
										}
										
										// For long-distance reads the reason is cached in the
										// timeout pool under the read's key, so the pool check in
										// handleReadPassportNumberEvent refuses repeats early.
										if(!isLongSwipeCard) {
											boolean display = true;
											if(isPlateReg) {
												PassSession dialogSession = passChannel.getConfirmDialogSession();
												if(dialogSession != null){
													display = false;
												}
											}
										}
										else {
											if(readPassportNumberEvent != null) {
												InvalidPassportNumberKey invalidkey = new InvalidPassportNumberKey(passChannel.getChannelNo(), readPassportNumberEvent.getPassportNumber(), readPassportNumberEvent.getPassportMediumType());
												ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(invalidkey, L.get("prohibitExitWhenParkingLess", durationDes), null, sec, TimeUnit.SECONDS);
											}
										}
										return false;
									}
								}
							}
							catch(Exception ex) {
								// A query or configuration failure on the exit check is logged and
								// lets the vehicle through.
								ServiceLog.getLog().warn("", ex);
								return true;
							}
						}
					}
				}
			}
			else if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
				if(type != 0) {
					
					// Entrance check: CHANNEL_ENTER_NOT_REG_SECS and CHANNEL_ENTER_NOT_REG_MEDIUM
					// gate it in the same way as the exit check.
					String noHanleSec1 = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_ENTER_NOT_REG_SECS");
					
					if(noHanleSec1 != null && noHanleSec1.length() > 0) {
						int noHanleSec = 0;
						try {
							noHanleSec = Integer.parseInt(noHanleSec1);
							if(noHanleSec > 0) {
								int dicardType = getDiscardmMeduimType(channelNo, "CHANNEL_ENTER_NOT_REG_MEDIUM");
								if(!Constants.isContains(dicardType, type)) {
									noHanleSec = 0;
								}
							}
						}
						catch(Exception ex) {
							
						}
						
						if(noHanleSec > 0) {
							try {
								SearchParam passRecordParam = new SearchParam()
									.addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
									.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
								
								if(isPlateReg || isETCReadPlate) {
									passRecordParam.addEQ("pass_plate", plateNumber);
								}
								else {
									passRecordParam.addEQ("passport_number", readPassportNumberEvent.getPassportNumber());
									passRecordParam.addEQ("medium_type", readPassportNumberEvent.getPassportMediumType());
								}
								
								// Only pass records with pass_time after exactly 24 hours ago
								// (milliseconds zeroed) and a recorded exit count. A check at
								// 10:15:30.500 looks back to 10:15:30.000 the previous day.
								Calendar calendar = Calendar.getInstance();
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.add(Calendar.HOUR_OF_DAY, -24);
								passRecordParam.addGT("pass_time", calendar.getTime());
								passRecordParam.addNotEQ("exit_time", null);
								
										
								String filterPassChannelNo = null;
								// A linked exit lane from CHANNEL_ENTER_NOT_REG_REF_EXIT is used
								// only when its exit areas include this lane's first enter area.
								String filterExitChannelNo = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_ENTER_NOT_REG_REF_EXIT");
								if(filterExitChannelNo != null && filterExitChannelNo.length() > 0) {
									if(!Constants.NO_STR.equals(filterExitChannelNo) && !channelNo.equals(filterExitChannelNo)) {
										CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterExitChannelNo);
										if(channel != null) {
											ChannelArea filterArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(filterExitChannelNo);
											if(filterArea != null && filterArea.getExitAreas() != null && !filterArea.getExitAreas().isEmpty()) {
												boolean found = false;
												//只比较本车道的第一个入场区域
												Iterator<CarparkArea> enterAreas = channelArea.getEnterAreas().iterator();
												if(enterAreas.hasNext()) {
													CarparkArea area = enterAreas.next();
													for(CarparkArea area1 : filterArea.getExitAreas()) {
														if(area.getArea_no().equals(area1.getArea_no())) {
														found = true;
														break;
														}
													}
												}
												if(found) {
													filterPassChannelNo = filterExitChannelNo;
												}
											}
										}
									}
								}
								
								if(filterPassChannelNo != null && filterPassChannelNo.length() > 0) {
									passRecordParam.addEQ("exit_channel_no", filterPassChannelNo);
								}
								else {
									// Otherwise only this lane's first enter area is matched.
									passRecordParam.addEQ("area_no", channelArea.getEnterAreas().get(0).getArea_no());	
								}
								

								passRecordParam.setQueryFields(new String[]{"pass_time","exit_time","pass_plate"});
								// The newest pass record by pass_time decides.
								passRecordParam.setOrder_by("pass_time DESC");
								Pagination pagination = new Pagination();
								pagination.setNeedQueryCount(false);
								pagination.setRecordsCount(1);
								pagination.setPageSize(1);
								pagination.setGotoPage(1);
								CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
								CarparkPassRecord passRecord = (CarparkPassRecord)commonDaoService.selectOne(passRecordParam, CarparkPassRecord.class, pagination);
								if(passRecord != null && passRecord.getExit_time() != null) {
									// Blocked when the exit was less than the limit ago. With a
									// 60-second limit, an exit 45 seconds ago blocks and 90
									// seconds ago passes.
									int sec = (int)((System.currentTimeMillis() - passRecord.getExit_time().getTime()) / 1000L);
									if(sec >= 0 && sec < noHanleSec) {
										String durationDes = ServiceUtil.getTimeDurationDesBySecs(noHanleSec, 13, true, true, false, null);
										if(filterPassChannelNo != null) {
											CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterPassChannelNo);
											String msg = new StringBuilder(describe).append(L.get("laneNotHandleTip1", channel.getChannel_name(), durationDes)).toString();
											ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString());
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString(), 2));
										}
										else {
											String msg = new StringBuilder(describe).append(L.get("prohibitEnterWhenParkingLess", durationDes)).toString();
											ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString());
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passChannel, new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(msg).toString(), 2));
										}
										
										if(!isLongSwipeCard) {
											boolean display = true;
											if(isPlateReg) {
												PassSession dialogSession = passChannel.getConfirmDialogSession();
												if(dialogSession != null){
													display = false;
												}
											}
										}
										else {
											if(readPassportNumberEvent != null) {
												InvalidPassportNumberKey invalidkey = new InvalidPassportNumberKey(passChannel.getChannelNo(), readPassportNumberEvent.getPassportNumber(), readPassportNumberEvent.getPassportMediumType());
												ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(invalidkey, L.get("prohibitEnterWhenParkingLess", durationDes), null, sec, TimeUnit.SECONDS);
											}
										}
										return false;
									}
								}
							}
							catch(Exception ex) {
								// Failures here are logged, and processing goes on to the
								// shared-exit check instead of returning.
								ServiceLog.getLog().warn("", ex);
							}
						}	
					}
				}
				
				
				// CHANNEL_ENTER_NOT_REG_EXIT_PAY names an exit lane, which must be a different
				// lane with exit areas. Its automatic WAIT_PAY or dialog sessions are examined,
				// and the last one found in iteration order is kept.
				if(isPlateReg) {
					if(plateRecognizedEvent != null) {
						String filterExitChannelNo = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_ENTER_NOT_REG_EXIT_PAY");
						if(filterExitChannelNo != null && filterExitChannelNo.length() > 0) {
							if(!Constants.NO_STR.equals(filterExitChannelNo) && !filterExitChannelNo.equals(channelNo)) {
								CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(filterExitChannelNo);
								if(channel != null) {
									ChannelArea filterArea  = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(filterExitChannelNo);
									if(filterArea != null && filterArea.getExitAreas() != null && !filterArea.getExitAreas().isEmpty()) {
										PassChannel  exPassChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(filterExitChannelNo);
										if(exPassChannel != null) {
											Collection<PassSession> sessionList = exPassChannel.getSessions();
											PassSession plateConfirmSession = null;
											if(sessionList != null) {
												for(PassSession session : sessionList) {
													if((session.getSessionState() == PassSession.SessionState.WAIT_PAY || session.getSessionState() == PassSession.SessionState.OPEN_DIALOG)  &&(session.getReadPassportNumberEvent() !=null) && !session.getReadPassportNumberEvent().isManualTrigger()){
														plateConfirmSession = session;
													}
												}
											}
											
											if(plateConfirmSession != null) {
												int connGroudCount = 0;
												int pesureCount = 0;
												// Counts the ground detectors wired to that exit
												// lane and how many report pressure.
												Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getEquipmentsByActionClass(InputIoDetectedAction.class);
												if(eqs != null && !eqs.isEmpty()) {
													for(Equipment eq : eqs) {
														EquipmentAction ac = eq.getEquipmentAction();
														if(ac != null && ac instanceof InputIoDetectedAction) {
															InputIoDetectedAction act = (InputIoDetectedAction)ac;
															if(act.isConnGround(filterExitChannelNo)) {
																connGroudCount ++;
																if(act.isGroundPressure(filterExitChannelNo)) {
																	pesureCount ++;
																}
															}
														}
													}
												}
												
												// Detectors wired but none pressed means no vehicle
												// at the exit, so the entrance plate is allowed. A
												// pressed detector, or no detectors at all, keeps
												// the exit confirmation and blocks it. For example,
												// 2 wired with 0 pressed passes, and 2 wired with 1
												// pressed blocks.
												boolean discard = true;
												if(connGroudCount > 0) {
													if(pesureCount == 0) {
														discard = false;
														
														ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append("Detected license plate: ").append(plateRecognizedEvent.getPlateNumber()).append(", share gate lane: ").append(plateConfirmSession.getPassChannel().getChannel().getChannel_name()).append(", Confirming license plate: ").append(plateConfirmSession.getPassPlate()).append(", No exit loop detector signal detected, the pop-up box is invalid, this will process the entrance license plate").toString());
														
													}
													else {
														ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append("Detected license plate: ").append(plateRecognizedEvent.getPlateNumber()).append(", share gate lane: ").append(plateConfirmSession.getPassChannel().getChannel().getChannel_name()).append(", Confirming license plate: ").append(plateConfirmSession.getPassPlate()).append(", The exit loop detector coil is pressed, the pop-up box is effective, which will discard the entrance license plate").toString());
													}
												}
												else {
													ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": Detected license plate: ").append(plateRecognizedEvent.getPlateNumber()).append(", share gate lane: ").append(plateConfirmSession.getPassChannel().getChannel().getChannel_name()).append(", Confirming license plate: ").append(plateConfirmSession.getPassPlate()).append(", No exit loop detector signal detected, but the pop-up box is valid. This will discard the entrance license plate until expires").toString());
												}
												
												if(discard) {
													return false;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				
			}
		}
		return true;
	}
	
	/**
	 * Reads a lane strategy as an integer for Constants.isContains. Missing, empty or non-numeric
	 * values give 7.
	 */
	public static int getDiscardmMeduimType(String channelNo,String key) {
		try {	
			String v = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, key);
			if(v != null && v.length() > 0) {
				return Integer.parseInt(v);
			}
		}
		catch(Exception e) {
					
		}
		return Integer.parseInt("7");
	}
	
}
