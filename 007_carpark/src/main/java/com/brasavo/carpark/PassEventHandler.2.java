package com.brasavo.carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateSupport;
import com.brasavo.carpark.event.app.CarLeftEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.event.listener.CarChannelPassProcessEventListener;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles camera pass events for one channel, keeping a short per-camera queue of vehicle entries
 * keyed by pass id and linking them to release sessions of the channel.
 */
public class PassEventHandler {
	private final PassChannel passChannel;


	/**
	 * 车辆通行事件记录
	 *
	 */
	private static class VehiclePassEventEntry {
		private long eventPassId; // 通行id
		private VehiclePassEvent beginDetectedEvent;
		private VehiclePassEvent latestDetectedEvent; // 最后一笔识别到的车牌事件
		private int detectedTimes;//检测到有效车辆次数
		private VehiclePassEvent thoughEvent;
		private VehiclePassEvent carLeaveEvent; 
		private VehiclePassEvent backEvent;
		private PassSession bindSession; // 关联绑定的放行弹框
		private long validMills; // 有效的时间
		private boolean bindRegPlateEvent;
		private boolean bindIo;
		private boolean maybeLeave;
		
		/**
		 * An entry counts as finished once any of pass-through, leave or back-out has been
		 * recorded; unfinished entries still compete for sessions and for the three-entry queue
		 * limit.
		 */
		public boolean isFinish(){
			if(thoughEvent == null && carLeaveEvent == null && backEvent == null)
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Both fields are volatile because they are read and cleared outside the queue lock; each is
	 * taken into a local before use so it stays the same within one call.
	 */
	private volatile PlateRecognizedEvent waitingNewCarEvent = null;
	private volatile VehiclePassEventEntry currentNewCarEntry = null;
	
	/**
	 * Events for another channel, or events without a source camera, are dropped; event types are
	 * 0 stay, 1 pass-through, 2 back-out, 3 leave. Picture data is cleared at the end so the event
	 * does not keep large buffers alive.
	 */
	public void handleVehiclePassEvent(VehiclePassEvent event, CarChannelPassProcessEventListener listener) {
		if(event == null)
			return;
		if(event.getChannelNo() == null 
				|| !event.getChannelNo().equals(passChannel.getChannelNo())){
			return;
		}
		// Runs before the lookup so that expired entries are not matched by this event.
		checkPassEventMap();
		Equipment source = event.getSource();
		if(source == null)
			return;
		List<VehiclePassEventEntry> listQueue = getList(source.getEquipmentNo());
		if(listQueue == null)
			return;
		VehiclePassEventEntry newCarEntry = null;
		VehiclePassEventEntry entry;
		synchronized (listQueue) {
			// The lookup runs under the queue lock, but the entry found is changed later without
			// it, so entry fields can be seen part-updated by another thread.
			entry = findVehiclePassEventEntry(event.getEventPassId(), listQueue, event.getEventType());
		}
		boolean throwNewPlate = false;
		if(event.getEventType() == 0){ // 车辆滞留
			// Read once here; in strict mode a stay event is only bound through a recognised plate
			// event, not by guessing a session from the queue.
			boolean isStrictlyMatchRegPlate = isStrictlyMatchRegPlate(event.getSource());
			ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+ ": 收到车辆滞留事件: 通行id: "+event.getEventPassId()+", 车牌号: "+event.getPlateNumber());
			if(event.getPlateNumber() != null && event.getPlateNumber().length() > 0){
				// The camera's unrecognised label is rewritten to the no-plate label, so later
				// comparisons only need to handle that one value.
				if("未识别".equals(event.getPlateNumber())){
					event.setPlateNumber("无牌车");
				}
			}
			// Any earlier candidate for a new car is dropped; the candidate chosen below replaces
			// it.
			currentNewCarEntry = null;
			if(entry == null){
				synchronized (listQueue) {
					entry = new VehiclePassEventEntry();
					entry.eventPassId = event.getEventPassId();
					entry.beginDetectedEvent = event;
					entry.latestDetectedEvent = event;
					entry.detectedTimes = 1;
					// A new entry stays valid for 60 minutes from the receive time; later stay
					// events push this out by 5 minutes at a time and pass, leave or back-out
					// events cut it short.
					entry.validMills = event.getRevNonTimeMills() + TimeUnit.MINUTES.toMillis(60); // 1小时有效期
					LinkedList<VehiclePassEventEntry> dx = null;
					for (VehiclePassEventEntry queued : listQueue) {
						if (!queued.isFinish()) {
							if (dx == null) {
								dx = new LinkedList<VehiclePassEventEntry>();
							}
							dx.offer(queued);
						}
					}
					// When more than three unfinished entries are queued, the oldest are removed
					// until three remain, and then the new entry is added. For example, with 5
					// unfinished entries the first 2 are removed before the new one goes in,
					// giving 4 unfinished entries.
					if (dx != null && dx.size() > 3) { // 大于3笔未处理，移除最早的记录
						while (true) {
							VehiclePassEventEntry rm = dx.poll();
							if (rm == null)
								break;
							listQueue.remove(rm);
							if (dx.size() <= 3) {
								break;
							}
						}
					}
					// The previous tail is taken before the new entry is added, so it refers to
					// the car queued ahead of this one.
					VehiclePassEventEntry lastEntry = null;
					if (!listQueue.isEmpty()) {
						if (listQueue instanceof LinkedList) {
							lastEntry = ((LinkedList<VehiclePassEventEntry>) listQueue).peekLast();
						} else {
							lastEntry = listQueue.get(listQueue.size() - 1);
						}
					}
					listQueue.add(entry);

					// If the car ahead is still unfinished, has no session and was last seen
					// within 7000 ms, it stays the candidate and the new entry's count is reset to
					// 0. For example, if the last stay was at t=10000 and this one is at t=16500,
					// the gap is 6500 ms, so the earlier car keeps priority.
					if (lastEntry != null && !lastEntry.isFinish()) {
						if (lastEntry.bindSession == null
								&& (event.getRevNonTimeMills() - lastEntry.latestDetectedEvent.getRevNonTimeMills() <= 7000)) {
							newCarEntry = lastEntry;
							entry.detectedTimes = 0;
						} else {
							newCarEntry = entry;
						}
					} else {
						newCarEntry = entry;
					}
					if (!isStrictlyMatchRegPlate) {
						bindSession(newCarEntry, listQueue); // 尝试绑定会话
						removeWaitNewCarEvent();
						// A candidate that has just been bound to a session is cleared, so the
						// code below does not also pair it with a plate event.
						if (newCarEntry.bindSession != null) { // 已经绑定
							newCarEntry = null;
						}
					}
				}
			} else{
				// A repeat stay keeps the entry valid for at least 5 more minutes from now; an
				// expiry that is already later is left as it is.
				long validMills = ServiceUtil.getServiceContext().currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
				if(entry.validMills < validMills){
					entry.validMills = validMills; // 延长 
				}
				if(entry.maybeLeave){
					entry.maybeLeave = false;
				}
				VehiclePassEvent latestDetectedEvent = entry.latestDetectedEvent;
				// The same event object delivered twice is ignored, so the detection count is not
				// bumped again.
				if(latestDetectedEvent == event)
					return;
				InputIoDetectedAction onlineIoAction = getWorkNormalGrandAction();
				synchronized (listQueue) {
					VehiclePassEventEntry lastEntry;
					if (listQueue instanceof LinkedList) {
						lastEntry = ((LinkedList<VehiclePassEventEntry>) listQueue).peekLast();
					} else if (!listQueue.isEmpty()) {
						lastEntry = listQueue.get(listQueue.size() - 1);
					} else {
						lastEntry = null;
					}
					// The car at the tail is not this entry, so this car is ahead of it. A
					// finished tail is removed; an unfinished tail without a session has its count
					// reset so it waits in line.
					if (lastEntry != null && lastEntry != entry) {
						if (lastEntry.isFinish()) {
							listQueue.remove(lastEntry);
						} else {
							if (lastEntry.bindSession == null) {
								lastEntry.detectedTimes = 0;
								ServiceLog.getLog().error("暂不处理滞留车牌: " + lastEntry.latestDetectedEvent.getPlateNumber()
										+ ", 原因检测到前车: " + entry.latestDetectedEvent.getPlateNumber() + "未离开，排队中");
							}
						}
					}
				}
				entry.detectedTimes++;
				entry.latestDetectedEvent = event;
				if(entry.bindSession != null){
					// A session that is no longer valid, or no longer held by the channel, is
					// unbound from both sides before any checks below read it.
					if(!entry.bindSession.isValid()){ // 会话已经失效
						entry.bindSession.setEventPassId(null);
						entry.bindSession = null;
					} else if(!passChannel.getSessions().contains(entry.bindSession)){ // 会话不存在
						entry.bindSession.setEventPassId(null);
						entry.bindSession = null;
					}
				}
				// A pending session created from this camera's plate is released when a real plate
				// arrives, so the plate can be judged again.
				if(entry.bindSession != null && entry.bindSession.getSessionState() == PassSession.SessionState.PENDING
						&& entry.bindSession.getPlateRecognizedEvent() != null
						&& event.getSource().getEquipmentNo().equals(entry.bindSession.getPlateRecognizedEvent().getCameraEquipmentNo())
						&& event.getPlateNumber() != null && event.getPlateNumber().length() > 0){
					if(!"无牌车".equals(getPlate(event.getPlateNumber()))){ // 待确认的放行状态， 则解除绑定
						entry.bindSession.setEventPassId(null);
						passChannel.invalidateSession(entry.bindSession);
						entry.bindSession = null;
					}
				}
				PlateRecognizedEvent waitingEvent = waitingNewCarEvent;
				if(waitingEvent != null){
					String rPlate = getPlate(waitingEvent.getPlateNumber());
					ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					// 判断是否为同一车牌
					if(event.getPlateNumber() != null && event.getPlateNumber().length() > 0
							&& !"无牌车".equals(rPlate) && applicationService.plateEquals(event.getPlateNumber(), rPlate, 1)){
						entry.bindRegPlateEvent = true;
						removeWaitNewCarEvent();
						// 验证有否相同车牌的放行弹框
						PassSession passSession = findSamePlatePassSession(waitingEvent.getPlateNumber(),false);
						if(passSession != null){
							// Moving a dialog session to this entry first unbinds it from the
							// entry that owned it before, so a session is never held by two
							// entries.
							if(entry.bindSession == null || entry.bindSession != passSession){
								Long oldSessionId = passSession.getEventPassId();
								if(oldSessionId != null){ // 从旧车辆会话解除这个弹框绑定
									VehiclePassEventEntry oldEntry = null;
									synchronized (listQueue) {
										for (VehiclePassEventEntry eventEntry : listQueue) {
											if(eventEntry.eventPassId == oldSessionId){
												oldEntry = eventEntry;
											}
										}
									}
									if(oldEntry != null && oldEntry != entry){
										if(oldEntry.bindSession == passSession){
											oldEntry.bindSession = null;
										}
									}
								}
								
								passSession.setEventPassId(event.getEventPassId());
								entry.bindSession = passSession;
							}
						} else{
							// In strict mode, with no matching dialog, the waiting plate event is
							// handed on with this entry's pass id and the method returns at once,
							// skipping the new-car checks. Picture data is cleared here because
							// that return skips the cleanup at the end.
							if(isStrictlyMatchRegPlate){
								waitingEvent.setEventPassId(entry.eventPassId);
								listener.handlePlateRecognizedEvent(waitingEvent);
								event.setPicData(null);
								event.setPlateSmallPicData(null);
								return;
							}
						}
					}
				}
				if(!isStrictlyMatchRegPlate && entry.bindSession == null){ // 尝试关联
					VehiclePassEventEntry firstWaitRegEntry = null;
					synchronized (listQueue) {
						for (VehiclePassEventEntry eventEntry : listQueue) {
							// Only unfinished entries not marked as possibly gone, last seen
							// within 7000 ms and without a session can be bound; the first such
							// entry in queue order is taken.
							if(!eventEntry.isFinish() && !eventEntry.maybeLeave && (event.getRevNonTimeMills() - eventEntry.latestDetectedEvent.getRevNonTimeMills() <= 7000)){
								if(eventEntry.bindSession == null && firstWaitRegEntry == null){
									firstWaitRegEntry = eventEntry;
								}
							}
						}
					}
					if(firstWaitRegEntry != null){
						bindSession(firstWaitRegEntry, listQueue);
						removeWaitNewCarEvent();
					}
				}
				if(entry.bindSession == null){
					boolean run = false;
					// 判断是否为新车辆
					if(entry.bindRegPlateEvent){
						// For an entry already bound to a recognised plate, only the second and
						// later detections are judged as a possible new plate.
						if(entry.detectedTimes > 1){
							run = true;
						}
					} else{
						// first becomes the queue entry that has priority: an entry with a session
						// awaiting user action overrides any earlier choice, and otherwise the
						// earliest recent or still-staying entry is used. If that is not this
						// entry, the car ahead has priority and this one is queued.
						VehiclePassEventEntry first = null; // 之前不可以是已经处理过的车牌。
						VehiclePassEventEntry firstWaitRegEntry = null;
						synchronized (listQueue) {
							for (VehiclePassEventEntry eventEntry : listQueue) {
								if(!eventEntry.isFinish()){
									PassSession xSession = eventEntry.bindSession;
									if(xSession != null){
										if(xSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG
												|| xSession.getSessionState() == PassSession.SessionState.WAIT_PAY ||
												xSession.getSessionState() == PassSession.SessionState.PENDING ){ // 待操作的会话
											first = eventEntry;
										} else{
											if(xSession.getCarLeftEvent() == null){ // 检测车辆滞留
												if(first == null){
													first = eventEntry;
												}
											}
										}
									}
									if(!eventEntry.maybeLeave && (event.getRevNonTimeMills() - eventEntry.latestDetectedEvent.getRevNonTimeMills() <= 7000)){
										 if(first == null){
											 first = eventEntry;
										 }
										 if(eventEntry.bindSession == null && firstWaitRegEntry == null){
											 firstWaitRegEntry = eventEntry;
										 }
									}
								} else{
									PassSession xSession = eventEntry.bindSession;
									if(xSession != null){
										if(xSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG
											|| xSession.getSessionState() == PassSession.SessionState.WAIT_PAY){
											first = eventEntry;
										}
									}
								}
							}
						}
						if(first == null)
							first = entry;
						if(first != entry){//不是同车辆
							if(firstWaitRegEntry == null)
								firstWaitRegEntry = entry;
							newCarEntry = firstWaitRegEntry; 
							if(firstWaitRegEntry != entry)
								entry.detectedTimes = 0;
						} else{
							// With a working detection input, the entry is always offered as a
							// new-car candidate and its count is set to 1.
							if(onlineIoAction != null){
								entry.bindIo = false;
								newCarEntry = entry;
								entry.detectedTimes = 1;
							} else{
								if(entry.bindIo){
									entry.bindIo = false;
								}
								String lastPlate = getPlate(latestDetectedEvent.getPlateNumber());
								String cPlate = getPlate(event.getPlateNumber());
								// Without a detection input, a no-plate car that repeats a
								// no-plate stay raises a new plate event; any other plate is
								// offered as a candidate.
								if(cPlate != null && cPlate.length() > 0
										&& cPlate.equals(lastPlate) && cPlate.equals("无牌车")){ // 无牌车
									run = true;
								} else{
									newCarEntry = entry;
								}
							}
						}
					}
					// A new plate event is raised when both readings are no-plate, when the
					// previous one was no-plate or empty, or when both plates are the same. An
					// empty current plate never raises one.
					if(run){
						String lastPlate = getPlate(latestDetectedEvent.getPlateNumber());
						String cPlate = getPlate(event.getPlateNumber());
						if(cPlate == null || cPlate.length() == 0){
						} else{
							if(lastPlate == null || lastPlate.length() == 0){
								lastPlate = "无牌车";
							}
							boolean lastNoPlate = "无牌车".equals(lastPlate);
							boolean cNoPlate = "无牌车".equals(cPlate);
							if(cNoPlate){
								if(lastNoPlate){
									throwNewPlate = true;
								}
							} else if ("无牌车".equals(lastPlate)){ // 最后一笔是 无牌车
								throwNewPlate = true;
							} else if(cPlate.equals(lastPlate)){
								throwNewPlate = true;
							}
						}
					}
				} else{ // 已经绑定
					// Stay events keep an already bound session alive.
					entry.bindSession.contineWhenless(30, 30);
					String cPlate = getPlate(event.getPlateNumber());
					if(cPlate != null && cPlate.length() > 0){
						boolean cNoPlate = "无牌车".equals(cPlate);
						if(cNoPlate){
							PassSession.SessionState bindSessionSate = entry.bindSession.getSessionState();
							if(bindSessionSate == PassSession.SessionState.PENDING){ //待确认
								// A pending no-plate session that is not the channel's latest
								// session is released and a new plate event is raised. If it is
								// the latest, the no-plate voice prompt is replayed at most once
								// every 60 seconds.
								if(entry.bindSession != passChannel.getLastSession()){
									entry.bindSession.setEventPassId(null);
									entry.bindSession = null;
									throwNewPlate = true;
								} else{
									if(isLocalHandle()){
										long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
										Long lastVoiceMills = (Long)entry.bindSession.getAttribute("PLAY_NOPLATE_VOICE_MILLS");
										if(lastVoiceMills == null || nowMills - lastVoiceMills >= 1000 * 60){
											DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
											try {
												displayVoiceService.playWhenNoplate(passChannel);
												entry.bindSession.setAttribute("PLAY_NOPLATE_VOICE_MILLS", ServiceUtil.getServiceContext().currentTimeMillis());
											} catch (Exception ex) {
												ServiceLog.getLog().warn("播报异常", ex);
											}
										}
									}
								}
							}
						} else{
							PassSession.SessionState bindSessionSate = entry.bindSession.getSessionState();
							// A real plate reading releases a session that is still pending, so
							// the car is judged again.
							if(bindSessionSate == PassSession.SessionState.PENDING){ //待确认，解除绑定
								entry.bindSession.setEventPassId(null);
								entry.bindSession = null;
								throwNewPlate = true;
							} else if(bindSessionSate == PassSession.SessionState.PROCESSING){ //处理
								
							} else if(bindSessionSate == PassSession.SessionState.CANCELED){ // 已取消
								// A cancelled session is released at once unless it came from this
								// same plate. In that case it is kept until 30 s after the cancel,
								// and never if the user cancelled it in the GUI.
								if(entry.bindSession.getReadPassportNumberEvent() == null){
									entry.bindSession.setEventPassId(null);
									entry.bindSession = null;
									throwNewPlate = true;
								} else{
									if(cPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())
											&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType() == 6){ // 车牌
										// 是一个车牌放行
										if(entry.bindSession.getAttribute("GUI_CANCEL") == null){
											if(entry.bindSession.getCancelMills() != null
													&& ServiceUtil.getServiceContext().currentTimeMillis() - entry.bindSession.getCancelMills() >= 1000 * 30){
												entry.bindSession.setEventPassId(null);
												entry.bindSession = null;
												throwNewPlate = true;
											}
										}
									} else{ // 非车牌放行
										entry.bindSession.setEventPassId(null);
										entry.bindSession = null;
										throwNewPlate = true;
									}
								}
							} else if(bindSessionSate == PassSession.SessionState.OPEN_DIALOG 
									|| bindSessionSate == PassSession.SessionState.WAIT_PAY){ //待支付
								if(entry.bindSession.getReadPassportNumberEvent() != null
										&& cPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())
										&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType() == 6){
									// 出口通道，读取放行车牌5分钟后仍检测到该车滞留，则取消弹框重新识别
									ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
									if(channelArea != null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()
											&& event.getRevNonTimeMills() - entry.bindSession.getReadPassportNumberEvent().getReadTimeMills() >= TimeUnit.MINUTES.toMillis(5)){
										entry.bindSession.removeCancelPassRecord();// 移除取消记录
										entry.bindSession.setAttribute("GUI_CANCEL", true);entry.bindSession.setSessionState(PassSession.SessionState.CANCELED);
										ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
										if(callback != null){
											callback.doClosePassDialog(entry.bindSession);
										}
										passChannel.invalidateSession(entry.bindSession);
										entry.bindSession.setEventPassId(null);
										entry.bindSession = null;
										throwNewPlate = true;
									}
								} else{
									// 检测滞留车牌是否为重复车辆
									ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
									if(channelArea != null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()){
										//出口
										boolean restart = false;
										// On an exit, a dialog whose plate has no presence record
										// in the exit area is restarted when this stay plate has
										// one there, or when it is a registered passport and the
										// dialog's owner is not registered. A matched presence
										// record keeps the dialog.
										CarparkArea exitArea = (CarparkArea)entry.bindSession.getAttribute("PASS_EXIT_AREA");
										CarparkPresenceRecord presenceRecord = null;
										if(exitArea != null){
											Map<String,CarparkPresenceRecord> areaPresenceRecordMap = (Map<String,CarparkPresenceRecord>)entry.bindSession.getAttribute("areaPresenceRecordMap");
											if(areaPresenceRecordMap != null){
												presenceRecord = areaPresenceRecordMap.get(exitArea.getArea_no());
											}
										}
										do {
											if(presenceRecord != null){
												restart = false;
												ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+": 丢弃环境相机车牌:"+cPlate+", 使用当前放行车牌: "
														+ entry.bindSession.getReadPassportNumberEvent().getPassportNumber()+", 当前放行车牌有匹配入场记录");
												break;
											}
											// 滞留车牌在出口区域有在场记录
											CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
											SearchParam preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
											// exitArea can be null here when the session has no
											// exit area attribute, which makes this line throw.
											preseceRecordParam.addEQ("passport_number", cPlate).addEQ("medium_type", 6).addEQ("area_no", exitArea.getArea_no());
											preseceRecordParam.setQueryFields(new String[]{"id","enter_record_no","passport_number","medium_type","enter_time","area_no","enter_plate"});
											
											CarparkPresenceRecord existingRecord = commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class);
											if(existingRecord != null){
												restart = true;
												break;
											}
											
											boolean register = entry.bindSession.getCarOwner() != null 
													|| (entry.bindSession.getPassport() != null && !Constants.NO_STR.equals(entry.bindSession.getPassport().getPassport_no())); //已经注册了，不判定为重复车辆
											if(register){
												break;
											}
											// 滞留车牌为登记车牌
											SearchParam passportParam = new SearchParam().setQueryFields(new String[]{"id","passport_number"});
											passportParam.addEQ("passport_number", cPlate).addEQ("medium_type", 6).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
											List<CarparkPassport> passportList = commonDaoService.selectList(passportParam, CarparkPassport.class, null);
											if(passportList != null && !passportList.isEmpty()){
												restart = true;
												break;
											}
											
										} while (false);
										if(restart){
											entry.bindSession.removeCancelPassRecord();// 移除取消记录
											entry.bindSession.setAttribute("GUI_CANCEL", true);
											entry.bindSession.setSessionState(PassSession.SessionState.CANCELED);
											ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
											if(callback != null){
												callback.doClosePassDialog(entry.bindSession);
											}
											passChannel.invalidateSession(entry.bindSession);
											entry.bindSession.setEventPassId(null);
											entry.bindSession = null;
											throwNewPlate = true;
										}
									}
								}
							} else if(bindSessionSate == PassSession.SessionState.WAIT_CAR_LEAVE
									|| bindSessionSate == PassSession.SessionState.CAR_LEAVING
									|| bindSessionSate == PassSession.SessionState.CAR_LEFT){ //等待离开
								if(entry.bindSession.getReadPassportNumberEvent() != null
										&& cPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())
										&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType() == 6){
									boolean chekReopen = false;
									if(entry.bindSession == passChannel.getLastSession()){ // 是最后一笔放行会话
										// A session that has reached release is retried in two
										// steps: the first stay with this plate is recorded, and a
										// second stay with the same plate invalidates the session
										// and raises a new plate event. If pass records were
										// already saved, a gate reopen is tried instead.
										List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)entry.bindSession.getAttribute("SAVED_PASSRECORD_LIST");
										if(passRecordList != null && !passRecordList.isEmpty()) {
											chekReopen = true;
										} else { // 需要重新放行一次
											String CARSTARY_RESTART_PASS_SUCCESS = "CARSTARY_RESTART_PASS_SUCCESS";
											String restartPlate = (String)entry.bindSession.getAttribute(CARSTARY_RESTART_PASS_SUCCESS);
											if(restartPlate != null && restartPlate.length() > 0 && restartPlate.equals(cPlate)){
												passChannel.invalidateSession(entry.bindSession);
												entry.bindSession.setEventPassId(null);
												entry.bindSession = null;
												throwNewPlate = true;
											} else{
												entry.bindSession.setAttribute(CARSTARY_RESTART_PASS_SUCCESS, cPlate);
											}
										}
									} else{
										//判断之后的会话是否有新车辆
										List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)entry.bindSession.getAttribute("SAVED_PASSRECORD_LIST");
										if(passRecordList != null && !passRecordList.isEmpty()) {
											String CARSTARY_RESTART_PASS_SUCCESS = "CARSTARY_RESTART_PASS_SUCCESS";
											String restartPlate = (String)entry.bindSession.getAttribute(CARSTARY_RESTART_PASS_SUCCESS);
											// 车牌相同，重复车辆
											if(restartPlate != null && restartPlate.length() > 0 && restartPlate.equals(cPlate)){
												entry.bindSession.removeAttribute(CARSTARY_RESTART_PASS_SUCCESS);
												// No reopen is done if any later session on this
												// channel came from an automatic, non-card read of a
												// real plate, because that means another car is
												// already being served.
												Collection<PassSession> sessions = passChannel.getSessions();
												for (PassSession session : sessions) {
													if(session == entry.bindSession){
														chekReopen = true;
														continue;
													}
													if(chekReopen){
														if(session.getReadPassportNumberEvent() != null && (!session.getReadPassportNumberEvent().isManualTrigger() && !session.getReadPassportNumberEvent().isUserScan())
																&& session.getSessionState() != PassSession.SessionState.PENDING
																&& !passChannel.isSwipeCard(session)
																&& session.getPlateRecognizedEvent() != null
																&& session.getPlateRecognizedEvent().getPlateNumber() != null
																&& session.getPlateRecognizedEvent().getPlateNumber().length() != 0
																&& !"无牌车".equals(getPlate(session.getPlateRecognizedEvent().getPlateNumber()))){
															chekReopen = false; // 将不触发重开闸
															break;//有新车进场，不放行
														}
													}
												}
											} else{ // 需要重新放行一次
												entry.bindSession.setAttribute(CARSTARY_RESTART_PASS_SUCCESS, cPlate);
											}
										} else{//需要重新放行一次
											String CARSTARY_RESTART_PASS_SUCCESS = "CARSTARY_RESTART_PASS_SUCCESS";
											String restartPlate = (String)entry.bindSession.getAttribute(CARSTARY_RESTART_PASS_SUCCESS);
											if(restartPlate != null && restartPlate.length() > 0 && restartPlate.equals(cPlate)){
												passChannel.invalidateSession(entry.bindSession);
												entry.bindSession.setEventPassId(null);
												entry.bindSession = null;
												throwNewPlate = true;
											} else{
												entry.bindSession.setAttribute(CARSTARY_RESTART_PASS_SUCCESS, cPlate);
											}
										}
									}
									if(chekReopen && entry.bindSession != null){
										// 再次检测到放行车辆滞留，尝试重新开闸
										Long firstOpenGateMills = entry.bindSession.getCarLeavingMills();
										if(firstOpenGateMills == null){
											//第一次开闸时间
											firstOpenGateMills = (Long)entry.bindSession.getAttribute("SAVED_PASSRECORD_MILLS");
										}
										if(firstOpenGateMills == null){
											String passRecheckOpenFirstTimeMills = "passRecheckOpenFirstTimeMills";
											firstOpenGateMills = (Long)entry.bindSession.getAttribute(passRecheckOpenFirstTimeMills);
											if(firstOpenGateMills == null){
												firstOpenGateMills = ServiceUtil.getServiceContext().currentTimeMillis();
												entry.bindSession.setAttribute(passRecheckOpenFirstTimeMills, firstOpenGateMills);
											}
										}
										List<Equipment> roadGateList = passChannel.getEquipmentList(9);
										// 支持道闸底部检测 的道闸
										List<Equipment> supportStateClosedList = null;
										//  不支持道闸底部检测 的道闸
										List<Equipment> notSupportStateList = null;
										//  支持道闸底部检测 的道闸，已经开闸了
										List<Equipment> supportStateOpenedList = null;
										if(roadGateList != null && !roadGateList.isEmpty()){
											for (Equipment equipment : roadGateList) {
												EquipmentAction roadGateAction = equipment.getEquipmentAction();
												// Only working barriers that can lower the pole and
												// are not held always open are considered; they are
												// grouped by whether they report their barrier
												// state.
												if(!(roadGateAction instanceof RoadBarrierAction) || !roadGateAction.isWorkingProperly()){
													continue;
												}
												RoadBarrierAction roadBarrierAction = ((RoadBarrierAction)roadGateAction);
												if(!roadBarrierAction.isSupportDownPole()){
													continue;
												}
												if(roadGateAction instanceof AlwaysOpenAction){
													if(((AlwaysOpenAction)roadGateAction).isAlwaysOpen()){
														continue;
													}
												}
												
												if((((RoadBarrierStateSupport)roadGateAction).isSupportBarrierStateDetected())){
													if(roadGateAction.getEquipmentState() == EquipmentState.BARRIER_RAISED_IN_PLACE ||
															roadGateAction.getEquipmentState() == EquipmentState.BARRIER_RAISING){ // 已开闸状态
														if(supportStateOpenedList == null){
															supportStateOpenedList = new LinkedList<Equipment>();
														}
														supportStateOpenedList.add(equipment);
													} else{
														if(supportStateClosedList == null){
															supportStateClosedList = new LinkedList<Equipment>();
														}
														supportStateClosedList.add(equipment);
													}
												} else{
													if(notSupportStateList == null){
														notSupportStateList = new LinkedList<Equipment>();
													}
													notSupportStateList.add(equipment);
												}
											}
											if(isLocalHandle()){
												do{
													// Barriers that report their state get a first
													// reopen 10 s after opening and then every 30 s;
													// barriers that do not report state get one 20 s
													// after opening and then every 40 s. At most 3
													// reopens happen in total, and only when this node
													// handles the channel locally.
													if(supportStateClosedList != null && !supportStateClosedList.isEmpty()){
														int maxReopenTimes = 3;
														String reOpenGateTimes = "carStayReOpenGateTimes";
														String reOpenGateNextMills = "carStayReOpenGateNextMills";
														Integer reopenTimes = (Integer)entry.bindSession.getAttribute(reOpenGateTimes);
														Long nextReopenMills = (Long)entry.bindSession.getAttribute(reOpenGateNextMills);
														if(reopenTimes == null || reopenTimes < maxReopenTimes){
															if(nextReopenMills != null){
																if(ServiceUtil.getServiceContext().currentTimeMillis() >= nextReopenMills){
																	passChannel.openPole(entry.bindSession);
																	entry.bindSession.setAttribute(reOpenGateTimes, reopenTimes == null ? 2 : reopenTimes + 1);
																	entry.bindSession.setAttribute(reOpenGateNextMills, ServiceUtil.getServiceContext().currentTimeMillis()+30 * 1000);
																	ServiceLog.getLog().info(event.getPlateNumber()+"放行成功，但是连续滞留，检测到道闸未开闸，那么尝试重新开闸");
																}
															} else{
																if(ServiceUtil.getServiceContext().currentTimeMillis() - firstOpenGateMills >= 10 * 1000){ // 车辆滞留。且检测到道闸未开闸
																	passChannel.openPole(entry.bindSession);
																	entry.bindSession.setAttribute(reOpenGateTimes, 1);
																	entry.bindSession.setAttribute(reOpenGateNextMills, ServiceUtil.getServiceContext().currentTimeMillis()+20 * 1000);
																	ServiceLog.getLog().info(event.getPlateNumber()+"放行成功，但是连续滞留，检测到道闸未开闸，那么尝试重新开闸");
																}
															}
														}
														break;
													}
													//不支持道闸状态检测
													if(notSupportStateList != null && !notSupportStateList.isEmpty()){
														int maxReopenTimes = 3;
														String reOpenGateTimes = "carStayReOpenGateTimes";
														String reOpenGateNextMills = "carStayReOpenGateNextMills";
														Integer reopenTimes = (Integer)entry.bindSession.getAttribute(reOpenGateTimes);
														Long nextReopenMills = (Long)entry.bindSession.getAttribute(reOpenGateNextMills);
														if(reopenTimes == null || reopenTimes < maxReopenTimes){
															if(nextReopenMills != null){
																if(ServiceUtil.getServiceContext().currentTimeMillis() >= nextReopenMills){
																	passChannel.openPole(entry.bindSession);
																	entry.bindSession.setAttribute(reOpenGateTimes, reopenTimes == null ? 2 : reopenTimes + 1);
																	entry.bindSession.setAttribute(reOpenGateNextMills, ServiceUtil.getServiceContext().currentTimeMillis()+40 * 1000);
																	ServiceLog.getLog().info(event.getPlateNumber()+"放行成功，但是连续滞留，"
																			+ " 由于不支持道闸状态检测，超时30-40秒后，"
																			+ " 那么尝试重新开闸");
																}
															} else{
																if(ServiceUtil.getServiceContext().currentTimeMillis() - firstOpenGateMills >= 20 * 1000){ // 车辆滞留
																	passChannel.openPole(entry.bindSession);
																	entry.bindSession.setAttribute(reOpenGateTimes, 1);
																	entry.bindSession.setAttribute(reOpenGateNextMills, ServiceUtil.getServiceContext().currentTimeMillis()+30 * 1000);
																	ServiceLog.getLog().info(event.getPlateNumber()+"放行成功，但是连续滞留，"
																			+ " 由于不支持道闸状态检测，超时20秒后，"
																			+ " 那么尝试重新开闸");
																}
															}
														}
														break;
													}
												}while(false);
											}
										}
									}
								} else if(entry.bindSession.getReadPassportNumberEvent() == null){
									String CARSTARY_RESTART_PASS_SUCCESS = "CARSTARY_RESTART_PASS_SUCCESS";
									String restartPlate = (String)entry.bindSession.getAttribute(CARSTARY_RESTART_PASS_SUCCESS);
									if(restartPlate != null && restartPlate.length() > 0 && restartPlate.equals(cPlate)){
										passChannel.invalidateSession(entry.bindSession);
										entry.bindSession.setEventPassId(null);
										entry.bindSession = null;
										throwNewPlate = true;
									} else{
										entry.bindSession.setAttribute(CARSTARY_RESTART_PASS_SUCCESS, cPlate);
									}
								} else{
									ServiceLog.getLog().warn("检测到放行成功车辆车牌: "+entry.bindSession.getPassPlate()
											+", 与滞留车牌: "+cPlate+"不一致，这里不做任何处理，如果车辆通过再判定");
								}
							}
						}
					}
				}
			}
			// A candidate is paired with the waiting plate event if the plate arrived within 10 s
			// (for the same real plate) or within 7 s (otherwise). If it did not, the candidate is
			// kept in currentNewCarEntry for a later plate event.
			if(newCarEntry != null && newCarEntry.latestDetectedEvent != null){
				PlateRecognizedEvent regPlateEvent = waitingNewCarEvent;
				removeWaitNewCarEvent();
				if(regPlateEvent != null){
					String regPlate = getPlate(regPlateEvent.getPlateNumber());
					String alarmPlate = getPlate(newCarEntry.latestDetectedEvent.getPlateNumber());
					// regPlate is dereferenced without a null check, so this relies on getPlate
					// returning non-null for a waiting event.
					if(regPlate.equals(alarmPlate)){
						if("无牌车".equals(regPlate)){
							if(newCarEntry.latestDetectedEvent.getRevNonTimeMills() - regPlateEvent.getRegTimeMills() < 1000 * 7){
								onRegPlateAndDetected(regPlateEvent, newCarEntry, listener); // 与车牌识别关联
							} else{
								currentNewCarEntry = newCarEntry;
							}
						} else{ // 有车牌
							if(newCarEntry.latestDetectedEvent.getRevNonTimeMills() - regPlateEvent.getRegTimeMills() < 1000 * 10){
								onRegPlateAndDetected(regPlateEvent, newCarEntry, listener); // 与车牌识别关联
							} else{
								currentNewCarEntry = newCarEntry;
							}
						}
					} else{
						if(newCarEntry.latestDetectedEvent.getRevNonTimeMills() - regPlateEvent.getRegTimeMills() < 1000 * 7){
							onRegPlateAndDetected(regPlateEvent, newCarEntry, listener); // 与车牌识别关联
						} else{
							currentNewCarEntry = newCarEntry;
						}
					}
				} else{
					currentNewCarEntry = newCarEntry;
				}
			} else if(throwNewPlate){
				removeWaitNewCarEvent();
				thorwNewRegPlateEvent(event, listener);
			}
		}
		else if(event.getEventType() == 1){ // 车辆通过
			synchronized (listQueue) {
				if(!listQueue.isEmpty()){
					if(entry == null){
						for (VehiclePassEventEntry xE : listQueue) {
							// A pass-through event marks older unfinished entries as possibly gone
							// and cuts their expiry to at most 15 s from now. With no matching
							// entry, only entries not seen for more than 7000 ms are marked; with
							// a match, every older entry queued ahead of it is.
							if(!xE.isFinish() && xE.eventPassId < event.getEventPassId() && xE.latestDetectedEvent != null
									&& (event.getRevNonTimeMills() - xE.latestDetectedEvent.getRevNonTimeMills() > 7000)){
								long deadline = ServiceUtil.getServiceContext().currentTimeMillis() + 15 * 1000;
								if(xE.validMills > deadline){
									xE.validMills = deadline;
								}
								xE.maybeLeave = true;
							}
						}
					} else{
						for (VehiclePassEventEntry xE : listQueue) {
							if(xE == entry)
								break;
							if(!xE.isFinish() && xE.eventPassId < event.getEventPassId()){
								long deadline = ServiceUtil.getServiceContext().currentTimeMillis() + 15 * 1000;
								if(xE.validMills > deadline){
									xE.validMills = deadline;
								}
								xE.maybeLeave = true;
							}
						}
					}
				}
			}
			if(entry != null){
				// Only the first pass-through of an entry is processed; repeats are ignored.
				if(entry.thoughEvent == null){
					entry.thoughEvent = event;
					if(entry.bindSession != null
							&& (entry.bindSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG
								|| entry.bindSession.getSessionState() == PassSession.SessionState.WAIT_PAY)) { // 弹框待处理中
						ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
						boolean exit = false;
						if(channelArea != null){
							exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty();
						}
						// At an exit, a pass-through while a dialog is open keeps the dialog and
						// only saves a plate record. The entry is kept for up to 15 minutes so
						// payment can finish.
						if(exit) { // 车辆出口
							String passPlate = getPlate(event.getPlateNumber());
							if(passPlate != null && passPlate.length() > 0 && !"未识别".equals(passPlate)){
								long deadline = ServiceUtil.getServiceContext().currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
								if(entry.validMills > deadline){
									entry.validMills = deadline;
								}
								// 需要保存车辆过车记录
								String bigPicPath = null;
								String smallPicPath = null;
								try {
									if(event.getPicData() != null && event.getPicData().length > 0){
										bigPicPath = savePic(event.getSource().getEquipmentNo(), event.getPicFormatType(), event.getPicData(), false, event.getPlateNumber());
									}
									if(event.getPlateSmallPicData() != null && event.getPlateSmallPicData().length > 0){
										smallPicPath = savePic(event.getSource().getEquipmentNo(), event.getPlateSmallPicFormatType(), event.getPlateSmallPicData(), true, event.getPlateNumber());
									}
								} catch (Exception ex) {
								}
								PlateRecognizedEvent plateEvent = new PlateRecognizedEvent(this, event.getChannelNo(), event.getPlateNumber(), bigPicPath, event.getRevNonTimeMills(), event.getRevSysTimeMills());
								plateEvent.setCarmeraRegTimeMills(event.getRevDeviceMills()); // 相机识别请求时间
								plateEvent.setPlateSmallPath(smallPicPath);
								plateEvent.setPlateColor(event.getPlateColor());
								plateEvent.setPlateConfidence(event.getPlateConfidence());
								plateEvent.setPlateType(event.getPlateType());
								plateEvent.setPlateTypeDes(event.getPlateTypeDes());
								plateEvent.setCameraEquipmentNo(event.getSource().getEquipmentNo());
								plateEvent.setDir(2);
								plateEvent.setDirDes("通过闸机"); //事件来源
								try {
									RecordSaveService recrodserive = (RecordSaveService) ServiceUtil.getServiceContext()
											.getService(RecordSaveService.class);
									recrodserive.savePlateRecognizedEvent(plateEvent, true);
								} catch (Exception ex) {
									ServiceLog.getLog().error("保存车牌识别通过日志失败!", ex);
								}
								
								ServiceLog.getLog().warn("离场弹框中收到车辆"+passPlate+"通过事件，保留弹框不处理");
							}
						} else{
							handPassThroughEntry(entry, event);
						}
					} else{
						handPassThroughEntry(entry, event);
					}
				}
			} else{
				 handPassThroughEntry(null, event);
			}
		} else if(event.getEventType() == 3){ // 停车离开事件, 15秒超时
			if(entry != null){
				long deadline = ServiceUtil.getServiceContext().currentTimeMillis() + 15 * 1000;
				if(entry.bindSession != null
						&& (entry.bindSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG
							|| entry.bindSession.getSessionState() == PassSession.SessionState.WAIT_PAY)) { // 弹框待处理中
					ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
					boolean exit = false;
					if(channelArea != null){
						exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty();
					}
					if(exit) { // 车辆出口
						deadline = ServiceUtil.getServiceContext().currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
					}
				}
				entry.carLeaveEvent = event;
				if(entry.validMills > deadline){
					entry.validMills = deadline;
				}
			}
		}
		else if(event.getEventType() == 2){ // 倒车折返
			if(entry != null ){
				long deadline = ServiceUtil.getServiceContext().currentTimeMillis() + 15 * 1000;
				// A back-out is stored in carLeaveEvent, not backEvent, which still finishes the
				// entry.
				entry.carLeaveEvent = event;
				if(entry.validMills > deadline){
					entry.validMills = deadline;
				}
			}
			// A back-out with a plate is always saved as a plate record with direction 1 before
			// any session is handled.
			String backPlate = getPlate(event.getPlateNumber());
			if(backPlate != null && backPlate.length() > 0){ // 车牌有效
				boolean hasPlate = false; //是否有车牌
				if(!"无牌车".equals(backPlate)){
					hasPlate = true;
				}
				String bigPicPath = null;
				String smallPicPath = null;
				try {
					if(event.getPicData() != null && event.getPicData().length > 0){
						bigPicPath = savePic(event.getSource().getEquipmentNo(), event.getPicFormatType(), event.getPicData(), false, event.getPlateNumber());
					}
					if(event.getPlateSmallPicData() != null && event.getPlateSmallPicData().length > 0){
						smallPicPath = savePic(event.getSource().getEquipmentNo(), event.getPlateSmallPicFormatType(), event.getPlateSmallPicData(), true, event.getPlateNumber());
					}
				} catch (Exception ex) {
				}
				PlateRecognizedEvent plateEvent = new PlateRecognizedEvent(this, event.getChannelNo(), event.getPlateNumber(), bigPicPath, event.getRevNonTimeMills(), event.getRevSysTimeMills());
				plateEvent.setCarmeraRegTimeMills(event.getRevDeviceMills()); // 相机识别请求时间
				plateEvent.setPlateSmallPath(smallPicPath);
				plateEvent.setPlateColor(event.getPlateColor());
				plateEvent.setPlateConfidence(event.getPlateConfidence());
				plateEvent.setPlateType(event.getPlateType());
				plateEvent.setPlateTypeDes(event.getPlateTypeDes());
				plateEvent.setCameraEquipmentNo(event.getSource().getEquipmentNo());
				plateEvent.setDir(1);
				plateEvent.setDirDes("倒车折返"); //事件来源
				try {
					RecordSaveService recrodserive = (RecordSaveService) ServiceUtil.getServiceContext()
							.getService(RecordSaveService.class);
					recrodserive.savePlateRecognizedEvent(plateEvent, true);
				} catch (Exception ex) {
					ServiceLog.getLog().error("保存车牌识别通过日志失败!", ex);
				}
				if(entry == null || entry.bindSession == null){ //获取 放行会话
					findSessionAndHanleCarBack(entry, event, plateEvent, true);
				} else{
					PassSession.SessionState bindSessionSate = entry.bindSession.getSessionState();
					// A pending session whose car backs out is cancelled; it gets a left event
					// only if no arrival was recorded. Only a car with a real plate is then
					// matched against other sessions.
					if(bindSessionSate == PassSession.SessionState.PENDING){
						//设置车辆离开事件
						if(entry.bindSession.getCarArrivedEvent() == null){
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent carLeftEvent = new CarLeftEvent(this, CarLeftEvent.OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(carLeftEvent);
						}
						entry.bindSession.setSessionState(PassSession.SessionState.CANCELED);
						if(hasPlate){// 有车牌
							findSessionAndHanleCarBack(entry, event, plateEvent, true);
						} else{ // 无车牌
							String msg = passChannel.getChannel().getChannel_name() + ": 检测到无牌车已折返, 但是该车并没有放行成功, 不用做任何处理";
							ServiceLog.getLog().info(msg);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
									new InformationEvent(this, msg, 2, 10000));
						}
					} else if(bindSessionSate == PassSession.SessionState.CANCELED){ // 已取消
						if(entry.bindSession.getCarArrivedEvent() == null){
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent carLeftEvent = new CarLeftEvent(this, CarLeftEvent.OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(carLeftEvent);
						}
						if(hasPlate){ // 有车牌
							if(entry.bindSession.getReadPassportNumberEvent() != null
									&& backPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())){
								String msg = passChannel.getChannel().getChannel_name() + ": 检测到"+backPlate+"已折返, 但是该车并没有放行成功(已取消), 不用做任何处理";
								ServiceLog.getLog().info(msg);
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
										new InformationEvent(this, msg, 2, 10000));
								findSessionAndHanleCarBack(entry, event, plateEvent, false);
							} else{
								findSessionAndHanleCarBack(entry, event, plateEvent, true);
							}
						} else{ //无车牌
							String msg = passChannel.getChannel().getChannel_name() + ": 检测到无牌车已折返, 但是该车并没有放行成功(已取消), 不用做任何处理";
							ServiceLog.getLog().info(msg);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
									new InformationEvent(this, msg, 2, 10000));
						}
					} else if(bindSessionSate == PassSession.SessionState.PROCESSING){ // 已选择车次
					} else if(bindSessionSate == PassSession.SessionState.WAIT_CAR_LEAVE
							|| bindSessionSate == PassSession.SessionState.CAR_LEAVING
							|| bindSessionSate == PassSession.SessionState.CAR_LEFT){
						if(entry.bindSession.getCarArrivedEvent() == null){
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent carLeftEvent = new CarLeftEvent(this, CarLeftEvent.OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(carLeftEvent);
						}
						if(hasPlate){ // 有车牌
							if(entry.bindSession.getReadPassportNumberEvent() == null){
								findSessionAndHanleCarBack(entry, event, plateEvent, true);
							} else{ // 有放行关联
								if(backPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())){  //检测到折返车牌与当前车牌一致
									//需要验证这个车辆的已保存停车记录是否为空
									List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)entry.bindSession.getAttribute("SAVED_PASSRECORD_LIST");
									if(passRecordList != null && !passRecordList.isEmpty()){
										handleBackSession(entry, plateEvent, entry.bindSession);
									} else{
										findSessionAndHanleCarBack(entry, event, plateEvent, true);
									}
								} else{
									String msg = passChannel.getChannel().getChannel_name() + ": 检测到"+backPlate+"已折返, 但关联的放行车辆: "+entry.bindSession.getReadPassportNumberEvent().getPassportNumber()+" 不一致， 暂不做处理";
									ServiceLog.getLog().info(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
											new InformationEvent(this, msg, 2, 10000));
									findSessionAndHanleCarBack(entry, event, plateEvent, false);
								}
							}
						} else{ //无车牌
							if(entry.bindSession.getReadPassportNumberEvent() != null
									&& entry.bindSession.getReadPassportNumberEvent().isUserScan()){
								List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)entry.bindSession.getAttribute("SAVED_PASSRECORD_LIST");
								if(passRecordList != null && !passRecordList.isEmpty()){
									handleBackSession(entry, plateEvent, entry.bindSession);
								} else{ // 未匹配到, 不进行处理
									String msg = passChannel.getChannel().getChannel_name() + ": 检测到无牌已折返, 但无关联的放行车辆， 暂不做处理";
									ServiceLog.getLog().info(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
											new InformationEvent(this, msg, 2, 10000));
								}
							} else{
								String msg;
								if(entry.bindSession.getReadPassportNumberEvent() == null){
									msg = passChannel.getChannel().getChannel_name() + ": 检测到无牌已折返, 但无关联的放行车辆， 暂不做处理";
								} else{
									msg = passChannel.getChannel().getChannel_name() + ": 检测到无牌已折返, 但关联的放行车辆: "+entry.bindSession.getReadPassportNumberEvent().getPassportNumber()+" 不一致， 暂不做处理";
								}
								ServiceLog.getLog().info(msg);
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
										new InformationEvent(this, msg, 2, 10000));
							}
						}
					} else if(bindSessionSate == PassSession.SessionState.WAIT_PAY
							|| bindSessionSate == PassSession.SessionState.OPEN_DIALOG){
						if(entry.bindSession.getCarArrivedEvent() == null){
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent carLeftEvent = new CarLeftEvent(this, CarLeftEvent.OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(carLeftEvent);
						}
						if(hasPlate){//有车牌
							if(entry.bindSession.getReadPassportNumberEvent() == null){ // 无放行关联
								entry.bindSession.setAttribute("GUI_CANCEL", true);
								entry.bindSession.setSessionState(PassSession.SessionState.CANCELED);
								ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
								// The dialog is closed only when it is actually open; a session
								// waiting for payment is still cancelled and invalidated.
								if(callback != null && bindSessionSate == PassSession.SessionState.OPEN_DIALOG){
									callback.doClosePassDialog(entry.bindSession);
								}
								passChannel.invalidateSession(entry.bindSession);
								entry.bindSession.setEventPassId(null);
								entry.bindSession = null;
								findSessionAndHanleCarBack(entry, event, plateEvent, true);
							
							} else{ // 有放行关联
								if(backPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())){  //检测到折返车牌与当前车牌一致
									handleBackSession(entry, plateEvent, entry.bindSession);
								} else{
									String msg = passChannel.getChannel().getChannel_name() + ": 检测到折返车牌 "+backPlate+"与放行弹框"+entry.bindSession.getReadPassportNumberEvent().getPassportNumber()+"不一致, 但可能为同一辆车, 暂不做处理。";
									ServiceLog.getLog().info(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
											new InformationEvent(this, msg, 2, 10000));
									findSessionAndHanleCarBack(entry, event, plateEvent, false);
								}
								
							}
						} else{ //无车牌
							boolean closedDialog = false;
							if(entry.bindSession.getReadPassportNumberEvent() == null){ // 无放行关联
								closedDialog = true;
							} else{ // 有放行关联
								if(entry.bindSession.getReadPassportNumberEvent().isUserScan()) { // 由扫码识别会话框
									closedDialog = true;
								} else{
									String msg = passChannel.getChannel().getChannel_name() + ": 检测到无牌车已折返, 但关联的会话框不是扫码放行: "+entry.bindSession.getPassPlate()+", 暂不做处理";
									ServiceLog.getLog().info(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
											new InformationEvent(this, msg, 2, 10000));
								}
							}
							if(closedDialog){
								handleBackSession(entry, plateEvent, entry.bindSession);
							}
						}
					}
				}
			}
		}
		event.setPicData(null);
		event.setPlateSmallPicData(null);
		Integer detectedTimes = entry != null ? entry.detectedTimes : null;
	}
}
