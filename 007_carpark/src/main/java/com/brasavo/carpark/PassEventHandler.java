/*
 * Tracks what the detection cameras report about vehicles on one pass channel and ties those
 * reports to the channel's release sessions and plate recognitions. handleVehiclePassEvent keeps a
 * small queue of entries per camera, keyed by the camera's pass id. It links entries to
 * PassSession objects through the eventPassId held on each side, and reacts to stays,
 * pass-throughs, leaves and reversals by re-emitting plates, saving unconfirmed passes, reopening
 * gates or cancelling sessions. handlePlateRecognized attaches recognised plates to those entries;
 * an unmatched plate is parked in waitingNewCarEvent with a 7 s timeout, while currentNewCarEntry
 * holds a detected car still waiting for its plate. Reversals of passes already saved are undone
 * in the database by the static rollbackPassRecord.
 */
package com.brasavo.carpark;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.VehiclePassDetectedAction;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateSupport;
import com.brasavo.carpark.event.app.CarLeftEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.event.listener.CarChannelPassProcessEventListener;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.JavaBeanUtil;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.ibatis.session.SqlSession;
import com.brasavo.carpark.event.app.CarLeftEvent.OriginalSourceType;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.pass.filter.SavePassDataFilterInterceptor;
import com.brasavo.carpark.vo.SavePassData;
import java.util.Calendar;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.TimeoutObjectPool;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.Iterator;

/**
 * Handles camera pass events for one channel, keeping a short per-camera queue of vehicle entries
 * keyed by pass id and linking them to release sessions of the channel.
 *
 * Reacts to a vehicle reversing out of a pass channel ("折返") by closing or rolling back the pass
 * session it was bound to.
 *
 * 车辆进出事件处理
 */
public class PassEventHandler {

    /**
     * Public marker for an unrecognised plate. The type 0 branch of handleVehiclePassEvent
     * compares camera text against the same literal inline and rewrites it to the no-plate value,
     * and handPassThroughEntry ignores pass-throughs whose plate equals it.
     */
    public static final String UN_REG = "未识别";

    /**
     * Maps each camera equipment number to the queue of entries built from that camera's pass
     * events. The map is locked while queues are created, pruned or scanned across cameras. Each
     * queue has its own lock, taken around most scans and changes of its entries. getList creates
     * every queue as a LinkedList.
     */
    private final Map<String, List<VehiclePassEventEntry>> eqPassEventMap;

    /**
     * Channel whose sessions this handler binds to. handleVehiclePassEvent ignores events that
     * carry any other channel number.
     */
    private final PassChannel passChannel;

    /**
     * Starts with an empty map; getList creates a camera's queue lazily when its first event
     * arrives.
     */
    public PassEventHandler(PassChannel passChannel) {
        this.passChannel = passChannel;
        this.eqPassEventMap = new HashMap<>();
    }



    /**
     * One vehicle as seen by one camera, identified by that camera's eventPassId. An entry stays
     * open until a through, leave or back event is stored on it. Open entries are the candidates
     * for session binding and plate assignment. Each entry holds at most one bound PassSession,
     * whose eventPassId normally points back to this entry.
     */
    private static class VehiclePassEventEntry {
        /**
         * Camera-assigned pass id. Events, and PassSession.getEventPassId values, are matched to
         * entries by this number; duplicates in a queue resolve to the last one found.
         */
        private long eventPassId;

        /**
         * 初次传入的事件
         */
        private VehiclePassEvent beginDetectedEvent;

        /**
         * 最近一次传入的检测事件
         */
        private VehiclePassEvent latestDetectedEvent;

        /**
         * 同一事件号的发送次数
         */
        private int detectedTimes;

        /**
         * Set when a type 1 pass-through is handled for this entry; it is one of the three events
         * that make isFinish true.
         */
        private VehiclePassEvent thoughEvent;

        /**
         * Stored by type 3 leave events and also by type 2 reversals in handleVehiclePassEvent, so
         * either one finishes the entry.
         */
        private VehiclePassEvent carLeaveEvent;

        /**
         * Checked by isFinish; cleared together with the other finishing events when a finished
         * entry is reopened by findVehiclePassEventEntry.
         */
        private VehiclePassEvent backEvent;

        /**
         * Session this entry is linked to. While set, the session's eventPassId is normally this
         * entry's eventPassId. Unbinding paths clear the entry side and usually the session side
         * too, so the link can be rebuilt cleanly later.
         */
        private PassSession bindSession;

        /**
         * Expiry time that findVehiclePassEventEntry compares against the service clock. A new
         * entry gets its first event's receive time plus 60 minutes, and a repeat stay pushes it
         * to at least now plus 5 minutes. A finishing event caps it at now plus 15 s, or 15
         * minutes for an exit channel with a dialog open.
         */
        private long validMills;

        /**
         * Set once a recognised plate has been matched to this entry. A later unbound stay with
         * detectedTimes above 1 then goes through the re-emit rule instead of new-car selection.
         */
        private boolean bindRegPlateEvent;

        private boolean bindIo;

        /**
         * Set on earlier open entries when a later pass-through suggests the car already left.
         * Such entries are skipped as plate-assignment candidates, and the mark is cleared if the
         * same id reports a stay again.
         */
        private boolean maybeLeave;

        /**
         * An entry counts as finished as soon as any through, leave or back event has been stored.
         * Finished entries are no longer treated as waiting for a plate, and
         * findVehiclePassEventEntry can reopen them when a type 0 event reuses their id.
         */
        public boolean isFinish() {
            if (thoughEvent == null && carLeaveEvent == null && backEvent == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the first equipment action that is an InputIoDetectedAction and a
     * PlateRegCameraAction but not a VehiclePassDetectedAction, is connected to this channel's
     * ground input and reports working properly. Returns null when none matches.
     * handleVehiclePassEvent only tests the result for null, to decide how a re-detected entry at
     * the front of the queue is treated.
     */
    public InputIoDetectedAction getWorkNormalGrandAction() {
        List<Equipment> eqList = ServiceUtil.getServiceContext().getEquipmentManager()
                .getEquipmentsByActionClass(InputIoDetectedAction.class);

        if (eqList == null || eqList.isEmpty()) {
            return null;
        }
        for (Equipment eq : eqList) {
            if (eq.getEquipmentAction() instanceof InputIoDetectedAction
                    && !(eq.getEquipmentAction() instanceof VehiclePassDetectedAction)
                    && ((InputIoDetectedAction) eq.getEquipmentAction()).isConnGround(passChannel.getChannelNo())
                    && eq.getEquipmentAction().isWorkingProperly()
                    && (eq.getEquipmentAction() instanceof PlateRegCameraAction)) {

                return (InputIoDetectedAction) eq.getEquipmentAction();
            }
        }

        return null;
    }

    /**
     * 1、若车牌识别结果一致，则替换原来的eventPassId，清除旧session原有的eventPassId，再绑定到当前条目
     * 2、若车牌识别结果为无牌车，找之前等待的那个，若那个的eventPassId为空，则设置为相同
     * 3、若还找不到，则检测当次是否有新的等待识别事件
     */
    private void bindSession(VehiclePassEventEntry entry, List<VehiclePassEventEntry> entryList) {
        // An entry that is already bound keeps its session; rebinding happens only after a caller
        // has cleared the link.
        if (entry.bindSession != null) {
            // 已经绑定过了
            return;
        }


        // Normalised through getPlate, so every no-plate spelling compares equal below.
        String alarmPlate = getPlate(entry.latestDetectedEvent.getPlateNumber());
        // A no-plate reading cannot be matched to a session by plate text, so only the recognition
        // event still waiting for a detection can be paired with it.
        if ("无牌车".equals(alarmPlate)) {
            PlateRecognizedEvent regPlateEvent = this.waitingNewCarEvent;
            if (regPlateEvent == null) {
                return;
            }
            // Allowed gap between recognition and detection: 10 s when the waiting recognition is
            // also no-plate, otherwise 7 s. For example, recognition at 1000 ms and detection at
            // 9000 ms give 8000 ms, which is accepted only when the recognition was no-plate too.
            long maxWaitMills = "无牌车".equals(getPlate(regPlateEvent.getPlateNumber())) ? 10000L : 7000L;
            if (entry.latestDetectedEvent.getRevNonTimeMills() - regPlateEvent.getRegTimeMills() >= maxWaitMills) {
                return;
            }
            PassSession session = findPlateRecognizedEventSession(regPlateEvent.getPlateNumber());
            if (session == null) {
                return;
            }
            // A session already tied to another pass id is left alone, so one session never points
            // at two entries.
            if (session.getEventPassId() != null) {
                return;
            }
            session.setEventPassId(entry.eventPassId);
            entry.bindSession = session;
        } else {


            // Plate branch: a session whose recognised plate matches exactly (like is false) wins
            // even when it is currently bound to another entry; that older entry is unbound first.
            PassSession passSession = findSamePlatePassSession(alarmPlate, false);
            if (passSession != null) {
                Long oldId = passSession.getEventPassId();
                // Looks up the entry holding the old pass id; the whole queue is scanned and the
                // last match wins.
                if (oldId != null && entryList != null) {
                    VehiclePassEventEntry e = null;
                    for (VehiclePassEventEntry eventEntry : entryList) {
                        if (eventEntry.eventPassId == oldId.longValue()) {
                            e = eventEntry;
                        }
                    }
                    // Both sides of the old link are cleared before the new link is made, keeping
                    // session and entry consistent.
                    if (e != null && e.bindSession != null) {
                        e.bindSession.setEventPassId(null);
                        e.bindSession = null;
                    }
                }

                passSession.setEventPassId(entry.eventPassId);
                entry.bindSession = passSession;
            } else {
                // No session carries this plate, so the code falls back to the recognition still
                // waiting for a detection, using the same 10 s / 7 s window. Here the 10 s window
                // applies when the waiting plate equals this entry's plate.
                PlateRecognizedEvent regPlateEvent = this.waitingNewCarEvent;
                if (regPlateEvent == null) {// 无需等待新车
                    return;
                }
                // 看是否刚好是新车事件，可是识别结果对不上
                long maxWaitMills = alarmPlate.equals(getPlate(regPlateEvent.getPlateNumber())) ? 10000L : 7000L;
                if (entry.latestDetectedEvent.getRevNonTimeMills() - regPlateEvent.getRegTimeMills() >= maxWaitMills) {
                    return;
                }

                PassSession session = findPlateRecognizedEventSession(regPlateEvent.getPlateNumber());
                if (session == null) {
                    return;
                }
                if (session.getEventPassId() != null) {
                    return;
                }

                session.setEventPassId(entry.eventPassId);
                entry.bindSession = session;
            }
        }
    }

    /**
     * 在通道的会话中查找识别车牌与给定车牌一致的最后一个会话；
     * 无牌车时取最后一个带识别事件的会话，且其识别结果也须为无牌车
     */
    private PassSession findPlateRecognizedEventSession(String plate) {

        // Normalises the plate once; the no-plate and plate branches then walk the channel
        // sessions in their collection order.
        String regPlate = getPlate(plate);
        Collection<PassSession> cls = passChannel.getSessions();
        PassSession passSession;

        if ("无牌车".equals(regPlate)) {
            passSession = null;
            PassSession p1 = null;
            // Keeps the last session that has any recognition event, then accepts it only if that
            // recognition is no-plate. An earlier no-plate session further back in the list is
            // never considered.
            for (PassSession passSession1 : cls) {
                if (passSession1.getPlateRecognizedEvent() != null) {
                    p1 = passSession1;
                }
            }

            if (p1 != null) {
                if ("无牌车".equals(getPlate(p1.getPlateRecognizedEvent().getPlateNumber()))) {
                    passSession = p1;
                }
            }
            return passSession;
        }


        passSession = null;
        // A real plate is compared against the raw recognised plate text, which is not normalised,
        // and the last matching session in order wins.
        for (PassSession passSession1 : cls) {
            if (passSession1.getPlateRecognizedEvent() != null) {
                if (regPlate.equals(passSession1.getPlateRecognizedEvent().getPlateNumber())) {
                    passSession = passSession1;
                }
            }

        }
        return passSession;
    }

    /**
     * Plate recognition still waiting for a matching stay event. handlePlateRecognized sets it
     * when no open entry can take the plate. removeWaitNewCarEvent clears it and also cancels the
     * 7 s timeout registered by logDiscardPlate. It is volatile because the timeout callback reads
     * it from another thread.
     */
    private volatile PlateRecognizedEvent waitingNewCarEvent = null;

    /**
     * Entry picked as the next new vehicle when no recognition was waiting. handlePlateRecognized
     * uses it as a fallback target for a plate recognised within 11 s of the entry's latest
     * detection, then clears it.
     */
    private volatile VehiclePassEventEntry currentNewCarEntry = null;


	/**
	 * Entry point for camera pass events. After dropping events for other channels and pruning
	 * stale queues, it finds or creates the entry for the event's pass id and branches on event
	 * type. Type 0 updates, queues and binds entries and may re-emit a plate; type 1 marks earlier
	 * entries as likely gone and records a pass-through; type 3 records a leave; type 2 records a
	 * reversal and cancels or rolls back the bound session. Picture buffers are cleared at the end
	 * unless a branch returned early.
	 */
	public void handleVehiclePassEvent(VehiclePassEvent event, CarChannelPassProcessEventListener listener) {
		if(event == null)
			return;
		if(event.getChannelNo() == null 
				|| !event.getChannelNo().equals(passChannel.getChannelNo())){
			return;
		}
		// Drops the queues of cameras that no longer exist or are no longer assigned to this
		// channel, before the lookup below.
		checkPassEventMap();
		Equipment source = event.getSource();
		if(source == null)
			return;
		// Creates the camera's queue on first use; the result is null only when the source has no
		// equipment number.
		List<VehiclePassEventEntry> listQueue = getList(source.getEquipmentNo());
		if(listQueue == null)
			return;
		VehiclePassEventEntry newCarEntry = null;
		VehiclePassEventEntry entry;
		synchronized (listQueue) {
			// The lookup also prunes expired, orphaned and stale entries, and reopens a finished
			// entry when a type 0 event reuses its id.
			entry = findVehiclePassEventEntry(event.getEventPassId(), listQueue, event.getEventType());
		}
		// Set when the current stay should be re-emitted as a fresh plate recognition through
		// thorwNewRegPlateEvent at the end of the type 0 branch.
		boolean throwNewPlate = false;
		if(event.getEventType() == 0){ // 车辆滞留
			// Reads the source camera's strictlyMatchRegPlate config. When it equals the YES
			// value, session guessing through bindSession is skipped and matching is left to the
			// recognition handoff.
			boolean isStrictlyMatchRegPlate = isStrictlyMatchRegPlate(event.getSource());
			ServiceLog.getLog().info(passChannel.getChannel().getChannel_name()+ ": 收到车辆滞留事件: 通行id: "+event.getEventPassId()+", 车牌号: "+event.getPlateNumber());
			// Camera text equal to the unrecognised marker is rewritten to the no-plate value, so
			// later comparisons treat both alike.
			if(event.getPlateNumber() != null && event.getPlateNumber().length() > 0){
				if("未识别".equals(event.getPlateNumber())){
					event.setPlateNumber("无牌车");
				}
			}
			// Any earlier new-car candidate is dropped, because this stay decides a new one below.
			currentNewCarEntry = null;
			if(entry == null){
				synchronized (listQueue) {
					// First stay for this pass id. Both begin and latest events point at it, and
					// detectedTimes starts at 1.
					entry = new VehiclePassEventEntry();
					entry.eventPassId = event.getEventPassId();
					entry.beginDetectedEvent = event;
					entry.latestDetectedEvent = event;
					entry.detectedTimes = 1;
					entry.validMills = event.getRevNonTimeMills() + TimeUnit.MINUTES.toMillis(60); // 1小时有效期
					// Collects the open entries in queue order. If more than three are open, the
					// oldest are removed until three remain, so adding the new entry leaves at
					// most four open. For example, with five open entries two are polled and
					// removed.
					LinkedList<VehiclePassEventEntry> dx = null;
					for (VehiclePassEventEntry queued : listQueue) {
						if (!queued.isFinish()) {
							if (dx == null) {
								dx = new LinkedList<VehiclePassEventEntry>();
							}
							dx.offer(queued);
						}
					}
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
					// The previous tail is read before the new entry is appended, so the new car
					// can be compared with the vehicle just ahead of it.
					VehiclePassEventEntry lastEntry = null;
					if (!listQueue.isEmpty()) {
						if (listQueue instanceof LinkedList) {
							lastEntry = ((LinkedList<VehiclePassEventEntry>) listQueue).peekLast();
						} else {
							lastEntry = listQueue.get(listQueue.size() - 1);
						}
					}
					listQueue.add(entry);

					// If the vehicle ahead is still open, unbound and was seen within 7 s, it is
					// treated as the new car and this entry's count drops to 0, so it waits its
					// turn. Otherwise the new entry itself becomes the candidate.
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
					// Non-strict cameras try to bind immediately, and the waiting recognition is
					// discarded either way. Once binding succeeds, no new-car handling is needed,
					// so the candidate is cleared.
					if (!isStrictlyMatchRegPlate) {
						bindSession(newCarEntry, listQueue); // 尝试绑定会话
						removeWaitNewCarEvent();
						if (newCarEntry.bindSession != null) { // 已经绑定
							newCarEntry = null;
						}
					}
				}
			} else{
				// Repeat stay for a known id. The entry is kept alive for at least 5 more minutes
				// from now, and any maybeLeave mark is undone because the car is evidently still
				// present.
				long validMills = ServiceUtil.getServiceContext().currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
				if(entry.validMills < validMills){
					entry.validMills = validMills; // 延长 
				}
				if(entry.maybeLeave){
					entry.maybeLeave = false;
				}
				// The previous latest event is kept for plate comparison further down, before it
				// is replaced by this one.
				VehiclePassEvent latestDetectedEvent = entry.latestDetectedEvent;
				// The same event object delivered twice is ignored; it returns before the picture
				// buffers are cleared.
				if(latestDetectedEvent == event)
					return;
				// Looked up once before the queue lock is taken; only whether the result is null
				// matters below.
				InputIoDetectedAction onlineIoAction = getWorkNormalGrandAction();
				synchronized (listQueue) {
					// If a different entry sits at the queue tail, a finished one is removed. An
					// unbound open one has its count reset and is logged as queued, because this
					// earlier vehicle still stays at the lane.
					VehiclePassEventEntry lastEntry;
					if (listQueue instanceof LinkedList) {
						lastEntry = ((LinkedList<VehiclePassEventEntry>) listQueue).peekLast();
					} else if (!listQueue.isEmpty()) {
						lastEntry = listQueue.get(listQueue.size() - 1);
					} else {
						lastEntry = null;
					}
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
				// Counts repeated stays. Entries with bindRegPlateEvent set use this count to
				// allow a re-emit once it exceeds 1.
				entry.detectedTimes++;
				entry.latestDetectedEvent = event;
				// A bound session that was invalidated or dropped from the channel is unlinked on
				// both sides, so the entry can bind again.
				if(entry.bindSession != null){
					if(!entry.bindSession.isValid()){ // 会话已经失效
						entry.bindSession.setEventPassId(null);
						entry.bindSession = null;
					} else if(!passChannel.getSessions().contains(entry.bindSession)){ // 会话不存在
						entry.bindSession.setEventPassId(null);
						entry.bindSession = null;
					}
				}
				// Session still pending, created from this same camera's recognition, and the
				// camera now reports a real plate: the session is invalidated and unlinked so the
				// plate can be processed afresh.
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
				// A waiting recognition with a real plate that matches this stay's plate through
				// plateEquals with argument 1 is consumed here, and the entry is marked
				// bindRegPlateEvent.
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
						// A session with exactly the waiting plate is moved to this entry, taking
						// it from whichever entry held it before.
						if(passSession != null){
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
									// Only the other entry's side is cleared here, because the
									// session's pass id is overwritten just below.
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
							// Strict cameras with no matching session hand the recognition
							// straight to the listener, tagged with this entry's pass id. Picture
							// data is freed before returning because the normal cleanup at the end
							// is skipped.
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
				// Non-strict and still unbound: the first open, not-leaving, unbound entry seen
				// within 7 s of this event is offered to bindSession. That entry may be different
				// from the current one.
				if(!isStrictlyMatchRegPlate && entry.bindSession == null){ // 尝试关联
					VehiclePassEventEntry firstWaitRegEntry = null;
					synchronized (listQueue) {
						for (VehiclePassEventEntry eventEntry : listQueue) {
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
				// Still unbound: decide whether this stay is a new vehicle (newCarEntry) or a
				// repeat to re-emit (run).
				if(entry.bindSession == null){
					boolean run = false;
					// 判断是否为新车辆
					if(entry.bindRegPlateEvent){
						if(entry.detectedTimes > 1){
							run = true;
						}
					} else{
						// Works out first, the entry the queue shows at the barrier. An entry
						// whose session is pending, open in a dialog or waiting for payment
						// overwrites first, so the last such entry wins. Otherwise the earliest
						// entry with a session and no leave event, or the earliest open,
						// not-leaving entry seen within 7 s, is kept. Finished entries count only
						// when their dialog or payment is still open. firstWaitRegEntry is the
						// earliest recent, unbound, open entry.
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
						// No candidate was found, so this entry is treated as the only vehicle
						// present.
						if(first == null)
							first = entry;
						// Another vehicle is ahead. The earliest recent unbound entry, or this
						// one, becomes the new-car candidate, and this entry's count drops to 0 if
						// it is not that candidate.
						if(first != entry){//不是同车辆
							if(firstWaitRegEntry == null)
								firstWaitRegEntry = entry;
							newCarEntry = firstWaitRegEntry; 
							if(firstWaitRegEntry != entry)
								entry.detectedTimes = 0;
						} else{
							// This entry is at the front. With a working ground-input camera it
							// always becomes a new-car candidate with count 1. Otherwise it is
							// re-emitted only when both the previous and the current reading are
							// no-plate, and in every other case it becomes the candidate.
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
								if(cPlate != null && cPlate.length() > 0
										&& cPlate.equals(lastPlate) && cPlate.equals("无牌车")){ // 无牌车
									run = true;
								} else{
									newCarEntry = entry;
								}
							}
						}
					}
					// Re-emit rule: nothing happens when the current plate is empty, and an empty
					// previous plate counts as no-plate. Re-emit when both readings are no-plate,
					// when only the previous one was no-plate, or when both plates are equal. For
					// example, a no-plate reading followed by a real plate re-emits, while two
					// different real plates do not.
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
					// Already bound: the session is prolonged with contineWhenless(30, 30), then
					// the session state decides whether to keep, drop or re-emit.
					entry.bindSession.contineWhenless(30, 30);
					String cPlate = getPlate(event.getPlateNumber());
					if(cPlate != null && cPlate.length() > 0){
						boolean cNoPlate = "无牌车".equals(cPlate);
						// No-plate reading on a pending session. If the session is not the
						// channel's last one, it is unlinked and the plate re-emitted. If it is
						// the last one, the no-plate voice prompt plays at most once a minute, and
						// only when this host handles the channel locally.
						if(cNoPlate){
							PassSession.SessionState bindSessionSate = entry.bindSession.getSessionState();
							if(bindSessionSate == PassSession.SessionState.PENDING){ //待确认
								if(entry.bindSession != passChannel.getLastSession()){
									entry.bindSession.setEventPassId(null);
									entry.bindSession = null;
									throwNewPlate = true;
								} else{
									if(isLocalHandle()){
										long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
										Long lastVoiceMills = (Long)entry.bindSession.getAttribute("PLAY_NOPLATE_VOICE_MILLS");
										// The time of the last prompt is stored on the session;
										// for example, a prompt played at 0 ms allows the next at
										// 60 000 ms or later.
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
							// A real plate on a pending session always unlinks it and re-emits.
							// PROCESSING sessions are deliberately left untouched.
							PassSession.SessionState bindSessionSate = entry.bindSession.getSessionState();
							if(bindSessionSate == PassSession.SessionState.PENDING){ //待确认，解除绑定
								entry.bindSession.setEventPassId(null);
								entry.bindSession = null;
								throwNewPlate = true;
							} else if(bindSessionSate == PassSession.SessionState.PROCESSING){ //处理
								
							} else if(bindSessionSate == PassSession.SessionState.CANCELED){ // 已取消
								// Cancelled session: unlink and re-emit, unless it was a
								// medium-type-6 release read for this very plate. In that case the
								// plate is re-emitted only when the session has no GUI_CANCEL
								// attribute and at least 30 s have passed since its cancellation.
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
								// Dialog or payment still open for this same plate read as medium
								// type 6. On an exit channel, if the car is still reported at
								// least 5 minutes after the plate was read, the dialog is closed,
								// the session cancelled and invalidated, and the plate re-emitted.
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
									// Dialog for a different plate on an exit channel. The
									// do/while(false) block decides whether the stay plate belongs
									// to another car.
									if(channelArea != null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()){
										//出口
										boolean restart = false;
										// A presence record cached on the session for its exit
										// area keeps the dialog. A presence record for the stay
										// plate in that area, or a stored medium-6 passport for
										// it, restarts. A session with a car owner or a real
										// passport number keeps the dialog.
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
											// The exit-area lookup runs only when the session
											// carries an exit area; otherwise it goes straight to
											// the registration checks.
											SearchParam preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
											// exitArea can be null here when the session has no
											// exit area attribute; the area lookup is then skipped.
											if(exitArea != null){
												preseceRecordParam.addEQ("passport_number", cPlate).addEQ("medium_type", 6).addEQ("area_no", exitArea.getArea_no());
												preseceRecordParam.setQueryFields(new String[]{"id","enter_record_no","passport_number","medium_type","enter_time","area_no","enter_plate"});
												
												CarparkPresenceRecord existingRecord = commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class);
												if(existingRecord != null){
													restart = true;
													break;
												}
											}
											
											// A session already tied to a car owner, or to a
											// passport number other than Constants.NO_STR, is
											// trusted as it is, and no further query runs.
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
										// Restart uses the same close, cancel and invalidate
										// sequence as the 5-minute case, then the stay plate is
										// re-emitted as a new recognition.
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
								// Same plate read as medium type 6. The
								// CARSTARY_RESTART_PASS_SUCCESS attribute remembers the stay plate
								// seen last. Seeing that plate again while no pass records were
								// saved invalidates the session and re-emits, so a release that
								// saved nothing gets one more try.
								if(entry.bindSession.getReadPassportNumberEvent() != null
										&& cPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())
										&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType() == 6){
									boolean chekReopen = false;
									// The last session with saved records is eligible for a gate
									// reopen. An earlier session with saved records is eligible
									// only on the second sighting, and only if no later session
									// holds an automatic, non-swipe, non-pending real-plate
									// release, which would mean a new car is queued.
									if(entry.bindSession == passChannel.getLastSession()){ // 是最后一笔放行会话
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
									// Reopen timing is measured from the car-leaving time, else
									// from when records were saved, else from the first time this
									// check ran; that last value is stored on the session.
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
										// Sorts this channel's equipment of kind 9 into barriers
										// that report being open, barriers that report another
										// state, and barriers that cannot report state. Any
										// barrier that is not a working RoadBarrierAction, lacks
										// isSupportDownPole, or is held always open is skipped.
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
												
												// The cast relies on every barrier action here also
												// implementing RoadBarrierStateSupport.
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
											// Only the local host reopens, and barriers reporting
											// a closed state take precedence. For those, the first
											// reopen comes 10 s after the reference time, the next
											// at least 20 s later, the third at least 30 s after
											// that. Barriers without state reporting use 20, 30
											// and 40 s. The counter stops at three opens, checks
											// run only when a stay event arrives, and open
											// barriers alone trigger nothing.
											if(isLocalHandle()){
												do{
													if(supportStateClosedList != null && !supportStateClosedList.isEmpty()){
														int maxReopenTimes = 3;
														String reOpenGateTimes = "carStayReOpenGateTimes";
														String reOpenGateNextMills = "carStayReOpenGateNextMills";
														Integer reopenTimes = (Integer)entry.bindSession.getAttribute(reOpenGateTimes);
														Long nextReopenMills = (Long)entry.bindSession.getAttribute(reOpenGateNextMills);
														if(reopenTimes == null || reopenTimes < maxReopenTimes){
															if(nextReopenMills != null){
																if(ServiceUtil.getServiceContext().currentTimeMillis() >= nextReopenMills){
																	passChannel.openPole();
																	entry.bindSession.setAttribute(reOpenGateTimes, reopenTimes == null ? 2 : reopenTimes + 1);
																	entry.bindSession.setAttribute(reOpenGateNextMills, ServiceUtil.getServiceContext().currentTimeMillis()+30 * 1000);
																	ServiceLog.getLog().info(event.getPlateNumber()+"放行成功，但是连续滞留，检测到道闸未开闸，那么尝试重新开闸");
																}
															} else{
																if(ServiceUtil.getServiceContext().currentTimeMillis() - firstOpenGateMills >= 10 * 1000){ // 车辆滞留。且检测到道闸未开闸
																	passChannel.openPole();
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
																	passChannel.openPole();
																	entry.bindSession.setAttribute(reOpenGateTimes, reopenTimes == null ? 2 : reopenTimes + 1);
																	entry.bindSession.setAttribute(reOpenGateNextMills, ServiceUtil.getServiceContext().currentTimeMillis()+40 * 1000);
																	ServiceLog.getLog().info(event.getPlateNumber()+"放行成功，但是连续滞留，"
																			+ " 由于不支持道闸状态检测，超时30-40秒后，"
																			+ " 那么尝试重新开闸");
																}
															} else{
																if(ServiceUtil.getServiceContext().currentTimeMillis() - firstOpenGateMills >= 20 * 1000){ // 车辆滞留
																	passChannel.openPole();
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
			// The waiting recognition is read and then cleared, so it is used at most once. Same
			// plates pair within 10 s, or 7 s when both are no-plate; different plates pair within
			// 7 s. Otherwise the candidate is parked in currentNewCarEntry. For example, the same
			// real plate recognised 9 s earlier pairs, but 11 s earlier does not.
			if(newCarEntry != null && newCarEntry.latestDetectedEvent != null){
				PlateRecognizedEvent regPlateEvent = waitingNewCarEvent;
				removeWaitNewCarEvent();
				if(regPlateEvent != null){
					String regPlate = getPlate(regPlateEvent.getPlateNumber());
					String alarmPlate = getPlate(newCarEntry.latestDetectedEvent.getPlateNumber());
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
			// Only the first pass-through for an entry is handled; repeats for the same entry are
			// ignored.
			if(entry != null){
				if(entry.thoughEvent == null){
					entry.thoughEvent = event;
					// Exit channel with a dialog or payment still open: the dialog is kept, the
					// entry's life is capped at 15 minutes, and the pass picture is stored as a
					// recognition record with dir 2. Every other case goes to
					// handPassThroughEntry.
					if(entry.bindSession != null
							&& (entry.bindSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG
								|| entry.bindSession.getSessionState() == PassSession.SessionState.WAIT_PAY)) { // 弹框待处理中
						ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
						boolean exit = false;
						if(channelArea != null){
							exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty();
						}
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
								// Picture save failures are swallowed, and the record is then
								// stored without picture paths.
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
				 // With no entry for this id, the pass is still processed so it can be recorded
				 // and matched by plate.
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
				entry.carLeaveEvent = event;
				if(entry.validMills > deadline){
					entry.validMills = deadline;
				}
			}
			// Nothing more is done when the reversal carries no plate text at all.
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
				// Unbound: the channel's sessions are searched by plate, with a message when
				// nothing matches.
				if(entry == null || entry.bindSession == null){ //获取 放行会话
					findSessionAndHanleCarBack(entry, event, plateEvent, true);
				} else{
					PassSession.SessionState bindSessionSate = entry.bindSession.getSessionState();
					// Pending session: it gets a synthetic leave event if no arrival was seen and
					// is cancelled. A real plate also searches other sessions, while a no-plate
					// reversal is only reported.
					if(bindSessionSate == PassSession.SessionState.PENDING){
						//设置车辆离开事件
						if(entry.bindSession.getCarArrivedEvent() == null){
							// The synthetic leave event wraps a VehicleDetectorEvent built from
							// the reversal's source and channel and is marked as coming from plate
							// recognition.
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
						// Released sessions: a matching plate with saved pass records is undone
						// through handleBackSession. Without a passport event, or without saved
						// records, other sessions are searched instead; a mismatched plate is
						// reported and searched quietly.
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
							// A no-plate reversal undoes only a scan-released session with saved
							// records; every other case is only reported.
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
							// A no-plate reversal cancels only sessions with no read passport, or
							// those opened by a user scan.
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
		// Frees the image buffers; any files were already written by savePic.
		event.setPicData(null);
		event.setPlateSmallPicData(null);
		Integer detectedTimes = entry != null ? entry.detectedTimes : null;
	}

    /**
     * 检测是否是本地处理
     */
    private boolean isLocalHandle() {
        // Local when the channel has no LAN manage-host state object. Only then does this handler
        // open gates, play prompts or create one-shot sessions.
        if (passChannel.getLanConnectManageHostState() == null) {
            return true;
        }
        return false;
    }

    /**
     * Undoes a session for a car that reversed. With a dialog or payment open, it notes the
     * reversal on the pending cancel record, cancels the session, closes the dialog and
     * invalidates the session. With records already saved, each record created by this host is
     * rolled back through rollbackPassRecord. In both cases a real plate is then ignored by the
     * channel for 60 s through a timeout-pool key, and other states are left as they are.
     */
    private void handleBackSession(VehiclePassEventEntry passEvent, PlateRecognizedEvent plateEntry, PassSession session) {
        if (session == null) {
            return;
        }
        // Plate from the reversal event, normalised; a null event gives the empty string, which
        // skips the discard key below.
        final String plate = getPlate(plateEntry == null ? null : plateEntry.getPlateNumber());
        final boolean noplate = "无牌车".equals(plate);
        SessionState sessionSatate = session.getSessionState();
        if (sessionSatate == SessionState.WAIT_PAY || sessionSatate == SessionState.OPEN_DIALOG) {
            String msg = passChannel.getChannel().getChannel_name() + ": 检测到" + (noplate ? "无牌车" : plate) + "已折返, ";
            if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
                msg += "扫一扫放行, ";
            }
            String passPlate = session.getPassPlate();
            if (passPlate != null && passPlate.length() > 0 && !passPlate.equals(plate)) {
                msg += "放行车牌(" + passPlate + "), ";
            }
            Cost cost = (Cost) session.getAttribute("pass_cost");
            // The message differs by state: for a dialog, it depends on whether the cost has cash
            // or arrears above zero; for payment, it names the order.
            if (sessionSatate == SessionState.OPEN_DIALOG) {
                if (cost.getCashAndArrears().doubleValue() > 0) {
                    msg += "这将关闭支付确认窗口";
                } else {
                    msg += "这将关闭放行确认窗口";
                }
            } else {
                msg += "这将取消支付订单";
            }
            ServiceLog.getLog().info(msg);
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 10000));

            // The cancel record prepared when the dialog opened gets the reversal remark appended
            // through ServiceUtil.getString with 100, plus the reversal picture. The exit side is
            // used when the record has an exit time, otherwise the enter side. Its record state is
            // set to 32.
            KeyValueEntry<CarparkCancelPassRecord, Collection<String>> kv = session.getOpenDialogCacnelRecord();
            if (kv != null && kv.getKey() != null) {
                if (kv.getKey().getExit_time() != null) {
                    String exitRemark = kv.getKey().getExit_remark();
                    if (exitRemark == null || exitRemark.length() == 0) {
                        kv.getKey().setExit_remark("折返");
                    } else {
                        kv.getKey().setExit_remark(ServiceUtil.getString(exitRemark + "," + "折返", 100));
                    }

                    if (plateEntry != null && plateEntry.getPicDBPath() != null && plateEntry.getPicDBPath().length() > 0) {
                        kv.getKey().setExit_car_trail_pic(plateEntry.getPicDBPath());
                    }
                } else {
                    String enterRemark = kv.getKey().getEnter_remark();
                    if (enterRemark == null || enterRemark.length() == 0) {
                        kv.getKey().setEnter_remark("折返");
                    } else {
                        kv.getKey().setEnter_remark(ServiceUtil.getString(enterRemark + "," + "折返", 100));
                    }
                    if (plateEntry != null && plateEntry.getPicDBPath() != null && plateEntry.getPicDBPath().length() > 0) {
                        kv.getKey().setEnter_car_trail_pic(plateEntry.getPicDBPath());
                    }
                }
                kv.getKey().setRecord_state(32);
            }
            // Cancels the session and closes the dialog only in OPEN_DIALOG, since WAIT_PAY shows
            // none; it is then invalidated and its pass id cleared.
            session.setAttribute("GUI_CANCEL", Boolean.TRUE);
            session.setSessionState(SessionState.CANCELED);

            // 关闭会话对话框
            ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
            if (callback != null && sessionSatate == SessionState.OPEN_DIALOG) {
                callback.doClosePassDialog(session);
            }

            passChannel.invalidateSession(session);
            session.setEventPassId(null);

            if (passEvent != null && passEvent.bindSession == session) {
                passEvent.bindSession = null;
            }

            // 一分钟内不再处理此车牌
            if (!noplate && plate != null && plate.length() > 0) {
                // The key combines channel number and plate and lives 60 s; the value is only a
                // log message.
                String key = "PASS_CHANNEL_DISCARD_PLATE_" + passChannel.getChannelNo() + ":" + plate;
                String value = "检测到该车牌已经倒车折返，1分钟内不再处理此车牌";
                ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, value, null, 60L, TimeUnit.SECONDS);
            }
        } else if (sessionSatate == SessionState.WAIT_CAR_LEAVE || sessionSatate == SessionState.CAR_LEAVING || sessionSatate == SessionState.CAR_LEFT) {
            // Only sessions that actually saved records are rolled back; otherwise only the entry
            // link is cleared below.
            List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>) session.getAttribute("SAVED_PASSRECORD_LIST");
            if (passRecordList != null && !passRecordList.isEmpty()) {
                String msg = passChannel.getChannel().getChannel_name() + ": 检测到" + (noplate ? "无牌车" : plate) + "已折返,  ";
                if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
                    msg += "扫一扫放行, ";
                }
                String passPlate = session.getPassPlate();
                if (passPlate != null && passPlate.length() > 0 && !passPlate.equals(plate)) {
                    msg += "放行车牌(" + passPlate + "), ";
                }
                msg += "该车已放行成功, 这将回滚放行记录。";
                ServiceLog.getLog().info(msg);
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
                //有出口的记录, 由出口主机来处理
                CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
                // Each saved record is rolled back only by the host that created it, judged by
                // exit host when the record has an exit, else by enter host. Pass time falls back
                // to the exit or enter time.
                if (localHost != null) {
                    for (CarparkPassRecord passRecord : passRecordList) {
                        if (passRecord.getExit_time() != null && passRecord.getExit_record_no() != null && passRecord.getExit_record_no().length() > 0) {
                            if (localHost.getHost_no().equals(passRecord.getExit_host_no())) {
                                //删除出口记录
                                rollbackPassRecord(passRecord.getPass_time() == null ? passRecord.getExit_time() : passRecord.getPass_time(), 1, passRecord.getExit_record_no(), passRecord.getCarpark_id(), plateEntry == null ? null : plateEntry.getPicDBPath(), "倒车折返", 32, true);
                            } else {
                                ServiceLog.getLog().info("该折返回滚记录将由创建主机: " + passRecord.getExit_host_no() + " 处理，本机不处理，如果主机离线或未收到此折返消息，将丢弃本次回滚操作");
                            }
                        } else if (passRecord.getEnter_time() != null && passRecord.getEnter_record_no() != null && passRecord.getEnter_record_no().length() > 0) {
                            if (localHost.getHost_no().equals(passRecord.getEnter_host_no())) {
                                //删除入口记录
                                rollbackPassRecord(passRecord.getPass_time() == null ? passRecord.getEnter_time() : passRecord.getPass_time(), 0, passRecord.getEnter_record_no(), passRecord.getCarpark_id(), plateEntry == null ? null : plateEntry.getPicDBPath(), "倒车折返", 32, true);
                            } else {
                                ServiceLog.getLog().info("该折返回滚记录将由创建主机: " + passRecord.getEnter_host_no() + " 处理，本机不处理，如果主机离线或未收到此折返消息，将丢弃本次回滚操作");
                            }
                        }
                    }
                } else {
                    ServiceLog.getLog().error("主机不存在，可能导致无法回滚放行记录");
                }
                // Same 60-second discard key as in the dialog case.
                if (!noplate && plate != null && plate.length() > 0) {
                    String key = "PASS_CHANNEL_DISCARD_PLATE_" + passChannel.getChannelNo() + ":" + plate;
                    String value = "检测到该车牌已经倒车折返，1分钟内不再处理此车牌";
                    ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, value, null, 60L, TimeUnit.SECONDS);
                }
            }
            // The entry is unlinked in every released state, even when nothing was rolled back.
            if (passEvent != null && passEvent.bindSession == session) {
                passEvent.bindSession = null;
            }
        }
    }

    /**
     * 回退收费记录（通过入场记规编号或出场记录编号）
     *
     * @param passTime             收费时间
     * @param enterOrExit          以 入场记录编号=record_no(0) 或 出场记录编号=record_no(1) 进行回退
     * @param recordNo             入场记录编号或出场记录编号
     * @param backDbPicPath        存放在数据库的图片路径
     * @param alsoDispatchToOthers 是否也同步想其它主机
     */
    public static void rollbackPassRecord(Date passTime, int enterOrExit, String recordNo,
                                          Integer carparkId, String backDbPicPath,
                                          String reason, int causeType,
                                          boolean alsoDispatchToOthers
    ) {
        // Both a time and a record number are needed to locate the row; otherwise nothing happens.
        if (passTime == null ||
            (recordNo == null || recordNo.length() == 0)) return;

        // Deletes and inserts are collected first and applied in one SQL session afterwards, so
        // the database change commits or rolls back as a whole.
        List<Object> insertList = new LinkedList<>();
        List<SearchParam> delList = new LinkedList<>();
        LinkedList<CarparkDispatchTask> dispatchTaskList = new LinkedList<>();

        // Serialised per record number through the key lock manager; the lock is released in the
        // finally block whatever happens.
        Object lock = ServiceUtil.getServiceContext().
                getKeyLockManager().getLock("PassEventHandler_rollbackPassRecord_" + recordNo);
        try {

            synchronized (lock) {

                CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);

                //先查找对应的通行记录
                SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
                sp.addEQ("pass_time", passTime);
                if (enterOrExit == 1)
                    sp.addEQ("exit_record_no", recordNo);
                else
                    sp.addEQ("enter_record_no", recordNo);
                if (carparkId != null)
                    sp.addEQ("carpark_id", carparkId);

                CarparkPassRecord passRecord = (CarparkPassRecord) commonDaoService.selectOne(sp, CarparkPassRecord.class);
                if (passRecord == null) return;

                // Exited record: it is archived as a cancel record once per id, the matching entry
                // is restored as a presence record when possible, then the pass record is deleted.
                if (passRecord.getExit_time() != null) {//若已出场，回退出场记录

                    // Archiving is skipped when a cancel record with this id already exists, so
                    // repeated rollbacks do not duplicate it.
                    long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkCancelPassRecord.class))
                            .addEQ("id", passRecord.getId()));

                    if (count == 0) {
                        CarparkCancelPassRecord cancelPassRecord;

                        // A row that is already a cancel record is reused unchanged; otherwise
                        // fields are copied and reason, cause type, picture and creation time are
                        // set on the exit side.
                        if (passRecord instanceof CarparkCancelPassRecord)
                            cancelPassRecord = (CarparkCancelPassRecord) passRecord;
                        else {
                            cancelPassRecord = new CarparkCancelPassRecord();
                            JavaBeanTool.copyTo(passRecord, cancelPassRecord);

                            cancelPassRecord.setRecord_state(causeType);
                            cancelPassRecord.setExit_remark(reason);
                            cancelPassRecord.setExit_car_trail_pic(backDbPicPath);
                            cancelPassRecord.setCreated_time(ServiceUtil.getNow());
                        }
                        insertList.add(cancelPassRecord);

                        // When dispatch is requested, tasks for all hosts are built from the
                        // cancel record's id.
                        if (alsoDispatchToOthers) {
                            dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkCancelPassRecord.class),
                                    cancelPassRecord.getId().toString(), "ALL_HOSTS"));
                        }
                    }

                    //处理入场信息（涉及到重新返修在场记录）
                    if (passRecord.getEnter_time() != null &&
                        (passRecord.getEnter_record_no() != null && passRecord.getEnter_record_no().length() > 0)) {

                        // Finds the original entry row by enter time, enter record number and
                        // carpark.
                        sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
                        sp.addEQ("pass_time", passRecord.getEnter_time());
                        sp.addEQ("enter_record_no", passRecord.getEnter_record_no());
                        sp.addEQ("carpark_id", passRecord.getCarpark_id());
                        CarparkPassRecord enterRecord = (CarparkPassRecord) commonDaoService.selectOne(sp, CarparkPassRecord.class);

                        //若在通行记录表未找到，先拟造一份数据
                        if (enterRecord == null) {
                            ServiceLog.getLog().warn(new StringBuilder("没要找到离场对应的入场记录信息，这将匹配入场记录信息恢复数据, 进场时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(passRecord.getEnter_time()))
                                            .append(", 进场记录编号：").append(passRecord.getEnter_record_no())
                                            .append(", ").append(passRecord.getPassport_number())
                                            .toString());

                            // No entry row exists, so one is rebuilt from the exit row. Every
                            // property with both getter and setter is copied, except names
                            // starting with exit_, discount_ or already_. BigDecimal values other
                            // than enter_balance become Constants.MONEY_ZERO.
                            enterRecord = new CarparkPassRecord();
                            Map<String, JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(CarparkPassRecord.class);
                            Object setV[] = new Object[1];
                            Object getV[] = new Object[0];

                            String ex1 = "exit_", ex2 = "discount_", ex3 = "already_", enter_balance = "enter_balance";

                            for (Map.Entry<String, JavaBeanUtil.GetSetMethod> x : methodsMap.entrySet()) {
                                if (x.getValue().getGetMethod() == null ||
                                    x.getValue().getSetMethod() == null) continue;
                                try {
                                    if (x.getKey().startsWith(ex1) ||
                                        x.getKey().startsWith(ex2) ||
                                        x.getKey().startsWith(ex3)) continue;
                                    Object getValue = x.getValue().getGetMethod().invoke(passRecord, getV);
                                    if (getValue != null) {
                                        if (getValue instanceof BigDecimal &&
                                            !enter_balance.equals(x.getKey())) getValue = Constants.MONEY_ZERO;
                                        setV[0] = getValue;
                                        x.getValue().getSetMethod().invoke(enterRecord, setV);
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e.getMessage(), e);
                                }
                            }

                            enterRecord.setEnter_time(passRecord.getEnter_time());
                            enterRecord.setEnter_record_no(passRecord.getEnter_record_no());

                            //原来的收费记录按车牌作的票据，需重新设置
                            if (enterRecord.getEnter_plate() != null &&
                                enterRecord.getEnter_plate().length() > 0 &&
                                !enterRecord.getEnter_plate().equals(enterRecord.getPassport_number())) {
                                // Reached when the entry plate differs from the passport number.
                                // The entry plate becomes the passport with medium type 6
                                // unconditionally when the recognised entry plate is non-empty and
                                // lacks the character 无; otherwise only when the medium type is
                                // null or already 6.
                                if (enterRecord.getEnter_reg_plate() != null &&
                                    enterRecord.getEnter_reg_plate().length() > 0) {
                                    if (enterRecord.getEnter_reg_plate().indexOf((int) '无') == -1) {
                                        enterRecord.setMedium_type(6);
                                        enterRecord.setPassport_number(enterRecord.getEnter_plate());
                                    } else {
                                        if (enterRecord.getMedium_type() == null ||
                                            enterRecord.getMedium_type() == 6) {
                                            enterRecord.setMedium_type(6);
                                            enterRecord.setPassport_number(enterRecord.getEnter_plate());
                                        }
                                    }
                                } else {
                                    if (enterRecord.getMedium_type() == null ||
                                        enterRecord.getMedium_type() == 6) {
                                        enterRecord.setMedium_type(6);
                                        enterRecord.setPassport_number(enterRecord.getEnter_plate());
                                    }
                                }
                            }
                            // Reshaped as an entry-only record: no exit, pass fields mirrored from
                            // the entry fields, and creation time equal to the enter time.
                            enterRecord.setExit_time(null);
                            enterRecord.setExit_record_no(null);

                            enterRecord.setPass_time(enterRecord.getEnter_time());
                            enterRecord.setPass_car_type_no(enterRecord.getEnter_car_type_no());
                            enterRecord.setPass_plate(enterRecord.getEnter_plate());
                            enterRecord.setPass_host_no(enterRecord.getEnter_host_no());
                            enterRecord.setPass_channel_no(enterRecord.getEnter_channel_no());

                            // record_no is replaced with the enter record number only when it was
                            // already set.
                            if (enterRecord.getRecord_no() != null)
                                enterRecord.setRecord_no(enterRecord.getEnter_record_no());

                            enterRecord.setCreated_time(enterRecord.getEnter_time());

                            Long newId = null;

                            //以 "C" 开头的记录编号直接取其数字部分作为主键
                            try {
                                // A record number starting with C yields its numeric tail as the
                                // id, for example C12345 gives 12345. A non-numeric tail throws,
                                // is ignored, and falls through to a new sequence value.
                                if (enterRecord.getEnter_record_no().startsWith("C"))
                                    newId = Long.parseLong(enterRecord.getEnter_record_no().substring(1));
                            } catch (Exception e) {
                            }

                            if (newId == null) {
                                ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                                //生成新主键
                                newId = appService.createLocalRecordSeq("ck_carpark_pass_record_seq");
                            }
                            enterRecord.setId(newId);
                        }


                        // 查找该车辆是否存在更新且未出场的入场记录
                        sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
                        // Counts later, still-open entries for the same passport and medium in the
                        // same area; any such row means the car re-entered and no presence row is
                        // restored.
                        sp.addEQ("carpark_id", enterRecord.getCarpark_id());
                        sp.addEQ("area_no", enterRecord.getArea_no());
                        sp.addEQ("passport_number", enterRecord.getPassport_number());
                        sp.addEQ("medium_type", enterRecord.getMedium_type());
                        sp.addGT("pass_time", enterRecord.getPass_time());
                        sp.addGT("enter_time", enterRecord.getEnter_time());
                        sp.addEQ("exit_time", null);

                        count = commonDaoService.selectCount(sp);
                        if (count == 0) {  //若还存在其它入场记录，则不再重新返修在场记录
                            sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
                            sp.addEQ("carpark_id", enterRecord.getCarpark_id());
                            sp.addEQ("area_no", enterRecord.getArea_no());
                            sp.addEQ("passport_number", enterRecord.getPassport_number());
                            sp.addEQ("medium_type", enterRecord.getMedium_type());
                            sp.setOrder_by("enter_time DESC");

                            // Newest presence row for the passport in the area. It is replaced
                            // only when missing, undated, or older than the restored entry.
                            CarparkPresenceRecord pr = (CarparkPresenceRecord) commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
                            if (pr == null ||
                                pr.getEnter_time() == null ||
                                pr.getEnter_time().before(enterRecord.getEnter_time())) {

                                if (pr != null && pr.getEnter_time() != null)
                                    delList.add(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("id", pr.getId()));

                                // The restored presence row reuses the entry id, so it is skipped
                                // when that id is already taken, and only logged.
                                count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class))
                                        .addEQ("id", enterRecord.getId()));
                                if (count == 0) {
                                    CarparkPresenceRecord pp = new CarparkPresenceRecord();
                                    JavaBeanTool.copyTo(enterRecord, pp);
                                    insertList.add(pp);
                                }else{
                                    ServiceLog.getLog().info(new StringBuilder("无法回退在场车辆记录，存在相同id的在场车辆记录！计划回退进场记录: ")
                                            .append(enterRecord.getPassport_number()).append(", 编号：")
                                            .append(enterRecord.getEnter_record_no()).append(", 进场时间: ")
                                            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterRecord.getEnter_time())).toString());
                                }
                            } else {
                                ServiceLog.getLog().info(new StringBuilder("无法回退在场车辆记录，此车在场车辆记录存在相等或更新的进场时间！计划回退进场记录: ")
                                        .append(enterRecord.getPassport_number()).append(", 编号：")
                                        .append(enterRecord.getEnter_record_no()).append(", 进场时间: ")
                                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterRecord.getEnter_time())).toString());
                            }
                        } else {
                            ServiceLog.getLog().info(new StringBuilder("无法回退在场车辆记录，该车辆存在更新的进场记录！计划回退进场记录: ")
                                    .append(enterRecord.getPassport_number()).append(", 编号：")
                                    .append(enterRecord.getEnter_record_no()).append(", 进场时间: ")
                                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterRecord.getEnter_time())).toString());
                        }
                    }

                    delList.add(new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class))
                            .addEQ("id", passRecord.getId()));

                } else if (passRecord.getEnter_time() != null) { //若还未出场, 处理入场记录信息

                    // Not yet exited: the row is archived on the enter side, then both the
                    // presence row matching the entry and the pass record are deleted.
                    long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkCancelPassRecord.class))
                            .addEQ("id", passRecord.getId()));
                    if (count == 0) {
                        CarparkCancelPassRecord cancelPassRecord;

                        if (passRecord instanceof CarparkCancelPassRecord)
                            cancelPassRecord = (CarparkCancelPassRecord) passRecord;
                        else {
                            cancelPassRecord = new CarparkCancelPassRecord();
                            JavaBeanTool.copyTo(passRecord, cancelPassRecord);

                            cancelPassRecord.setRecord_state(causeType);
                            cancelPassRecord.setEnter_remark(reason);
                            cancelPassRecord.setEnter_car_trail_pic(backDbPicPath);
                            cancelPassRecord.setCreated_time(ServiceUtil.getNow());
                        }
                        insertList.add(cancelPassRecord);

                        if (alsoDispatchToOthers) {
                            dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkCancelPassRecord.class),
                                    cancelPassRecord.getId().toString(), "ALL_HOSTS"));
                        }

                    }

                    sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
                    sp.addEQ("carpark_id", passRecord.getCarpark_id());
                    sp.addEQ("area_no", passRecord.getArea_no());
                    sp.addEQ("passport_number", passRecord.getPassport_number());
                    sp.addEQ("medium_type", passRecord.getMedium_type());
                    sp.addEQ("enter_time", passRecord.getEnter_time());
                    sp.addEQ("enter_record_no", passRecord.getEnter_record_no());

                    delList.add(sp);

                    delList.add(new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class)).addEQ("id", passRecord.getId()));
                }

                // Dispatch tasks are inserted in the same transaction as the data changes.
                if (!dispatchTaskList.isEmpty())
                    insertList.addAll(dispatchTaskList);

                // Deletes run before inserts, so a replaced presence row is gone before the new
                // one is added. Any failure rolls the SQL session back and is rethrown as a
                // RuntimeException.
                if (!(insertList.isEmpty() && delList.isEmpty())) {
                    SqlSession sqlsession = commonDaoService.openSqlSession();
                    try {
                        if (delList != null && !delList.isEmpty()) {
                            for (SearchParam s : delList)
                                commonDaoService.delete(sqlsession, s);
                        }

                        if (insertList != null && !insertList.isEmpty()) {
                            for (Object s : insertList)
                                commonDaoService.insert(sqlsession, s);
                        }

                        sqlsession.commit();

                    } catch (Exception ex) {
                        sqlsession.rollback();
                        if (ex instanceof RuntimeException) throw (RuntimeException) ex;
                        throw new RuntimeException(ex.getMessage(), ex);
                    } finally {
                        sqlsession.close();
                    }
                }

                // After commit, each restored presence row is announced synchronously as a
                // PassRecordEvent; cancel records and tasks are not announced.
                if (!insertList.isEmpty()) {

                    for (Object s : insertList) {
                        if (s instanceof CarparkPresenceRecord) {
                            ServiceUtil.getServiceContext().getCarparkEventListenerManager().
                                    syncThrowEvent(new PassRecordEvent(s, (CarparkPresenceRecord) s));
                        }
                    }
                }

                // Committed dispatch tasks are handed over to run asynchronously.
                if (!dispatchTaskList.isEmpty()) {
                    ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                    appService.asynTryRunDispatchTask(dispatchTaskList);
                }
            }

        } finally {
            ServiceUtil.getServiceContext().getKeyLockManager().releaseLock(lock);
        }
    }

	/**
	 * Handles a car that passed the gate. It stores the picture as a recognition record, caps the
	 * entry's life at 15 s, and uses the bound session's state to choose between three outcomes.
	 * The pass may be saved as unconfirmed through handleSavePassThrough. The dialog may be closed
	 * so the plate seen is handled by findSessionAndHanleCarThrough. Or an existing release is
	 * kept. A channel with neither enter nor exit areas only stores the record.
	 */
	private void handPassThroughEntry(VehiclePassEventEntry entry, VehiclePassEvent event) {
		String passPlate = getPlate(event.getPlateNumber());
		// Empty or unrecognised plates are ignored entirely, so no picture or record is saved.
		if (passPlate == null || passPlate.length() <= 0 || "未识别".equals(passPlate)) {
			return;
		}
		// Enter and exit are derived from whether the channel's area lists are non-empty; both can
		// be true on one channel.
		ChannelArea channelArea = (ChannelArea) (ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas()).get(passChannel.getChannelNo());
		boolean enter = false, exit = false;
		if (channelArea!=null) {
			enter = channelArea.getEnterAreas()!=null&&!channelArea.getEnterAreas().isEmpty();
			exit = channelArea.getExitAreas()!=null&&!channelArea.getExitAreas().isEmpty();
		}
		String bigPicPath = null, smallPicPath = null;
		try{
			if (event.getPicData()!=null && event.getPicData().length>0){
				bigPicPath = savePic(event.getSource().getEquipmentNo(), event.getPicFormatType(),
						 event.getPicData(), false, event.getPlateNumber());
			} 
			if (event.getPlateSmallPicData()!=null && event.getPlateSmallPicData().length>0){
				smallPicPath = savePic(event.getSource().getEquipmentNo(), event.getPlateSmallPicFormatType(),
						 event.getPlateSmallPicData(), true, event.getPlateNumber());
			}
		}catch(Exception x){}
		PlateRecognizedEvent plateEvent = new PlateRecognizedEvent(this, event.getChannelNo(), 
				event.getPlateNumber(), bigPicPath, event.getRevNonTimeMills(), event.getRevSysTimeMills());
		
		plateEvent.setCarmeraRegTimeMills(event.getRevDeviceMills());
		plateEvent.setPlateSmallPath(smallPicPath);
		plateEvent.setPlateColor(event.getPlateColor());
		plateEvent.setPlateConfidence(event.getPlateConfidence());
		plateEvent.setPlateType(event.getPlateType());
		plateEvent.setPlateTypeDes(event.getPlateTypeDes());
		plateEvent.setCameraEquipmentNo(event.getSource().getEquipmentNo());
		plateEvent.setDir(2);
		plateEvent.setDirDes("通过闸机");
		try{
			RecordSaveService recrodserive = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			recrodserive.savePlateRecognizedEvent(plateEvent, true);
		}catch(Exception ex){
			ServiceLog.getLog().error("保存车牌识别通过日志失败!", ex);
		}
		boolean hasPlate = false;
		if(passPlate != null && passPlate.length() > 0 && !"无牌车".equals(passPlate)){
			hasPlate = true;
		}
		if (entry != null){
			long x = ServiceUtil.getServiceContext().currentTimeMillis()+15000;
			entry.thoughEvent = event;
			if (entry.validMills > x){
				entry.validMills = x;
			}
			if (enter || exit){
				// Unbound entries with a real plate look for, or create, a session; no-plate
				// passes are only recorded.
				if (entry.bindSession == null){
					if (hasPlate){
						findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
					}
				}else{ //已经绑定会话
					SessionState bindSessionSate = entry.bindSession.getSessionState();
					// Pending: the session gets a synthetic leave event if no arrival was seen, is
					// cancelled, and a real plate is handled afresh.
					if (bindSessionSate == SessionState.PENDING){
						if (entry.bindSession.getCarArrivedEvent() == null){ //模拟车辆到达，车辆离开事件！
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent e = new CarLeftEvent(this, OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(e);
						}
						entry.bindSession.setSessionState(SessionState.CANCELED);
						if (hasPlate){
							findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
						}
					}else if (bindSessionSate == SessionState.PROCESSING){
						//处理中的会话不做处理
					}else if (bindSessionSate == SessionState.CANCELED){
						if (entry.bindSession.getCarArrivedEvent() == null){ //模拟车辆到达，车辆离开事件！
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent e = new CarLeftEvent(this, OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(e);
						}
						if (hasPlate){
							findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
						}
					}else if (bindSessionSate == SessionState.WAIT_PAY || bindSessionSate == SessionState.OPEN_DIALOG){
						if (entry.bindSession.getCarArrivedEvent() == null){ //模拟车辆到达，车辆离开事件！
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent e = new CarLeftEvent(this, OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(e);
						}
						// Dialog or payment open with a real plate. Without a read passport, the
						// session is discarded and the plate processed anew. A plate matching the
						// read passport saves the session as passed.
						if (hasPlate){
							if (entry.bindSession.getReadPassportNumberEvent() == null){
								entry.bindSession.removeCancelPassRecord();
								entry.bindSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
								entry.bindSession.setSessionState(SessionState.CANCELED);
								if (bindSessionSate == SessionState.OPEN_DIALOG){
									ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
									if (callback != null){
										callback.doClosePassDialog(entry.bindSession);
									}
								}
								passChannel.invalidateSession(entry.bindSession);
								entry.bindSession.setEventPassId(null);
								entry.bindSession = null;
								findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
							}else if (exit){ //出场
								if (passPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())){
									handleSavePassThrough(entry, entry.bindSession);
								}else{
									String sesssionPassPlate = null;
									if (!entry.bindSession.getReadPassportNumberEvent().isManualTrigger() && !entry.bindSession.getReadPassportNumberEvent().isUserScan() 
											&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType()==6){
										sesssionPassPlate = getPlate(entry.bindSession.getReadPassportNumberEvent().getPassportNumber());
									}
									String saveplate = passPlate;
									boolean dirSaveSession = false;
									if (sesssionPassPlate!=null&&sesssionPassPlate.length()>0){
										CarparkPresenceRecord pR = null;
										CarparkArea exitArea = (CarparkArea)entry.bindSession.getAttribute("PASS_EXIT_AREA");
										if (exitArea != null){
											Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)entry.bindSession.getAttribute("areaPresenceRecordMap");
											if (areaPresenceRecordMap != null){
												pR = areaPresenceRecordMap.get(exitArea.getArea_no());
											}
										}
										if (pR != null){ //离场区域有弹框车牌的在场记录，以弹框车牌核销
											dirSaveSession = true;
											saveplate = sesssionPassPlate;
										}
									}
									String msg = new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": 检测到确认放行框车牌: ").append(entry.bindSession.getPassPlate()).append("与实际已离场的车牌: ").append(passPlate).append("不一致, 但系统判定为同一辆车, 这将关闭弹框，并以").append(saveplate).append("核销进场记录").toString();
									ServiceLog.getLog().info(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
									if (dirSaveSession){
										handleSavePassThrough(entry, entry.bindSession);
									}else{
										entry.bindSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
										entry.bindSession.setSessionState(SessionState.CANCELED);
										if (bindSessionSate == SessionState.OPEN_DIALOG){
											ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
											if (callback != null){
												callback.doClosePassDialog(entry.bindSession);
											}
										}
										passChannel.invalidateSession(entry.bindSession);
										entry.bindSession.setEventPassId(null);
										entry.bindSession = null;
										findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
									}
								}
							}else if (passPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())){
								handleSavePassThrough(entry, entry.bindSession);
							}else{ //进场
								// Entry with mismatching plates: stored medium-6 passports are
								// looked up for both plates. A registered dialog plate is saved as
								// it is. Otherwise the dialog closes and the plate seen is
								// entered, whether or not that plate is registered. Manual and
								// scan dialogs always close.
								String sesssionPassPlate = null;
								if (!entry.bindSession.getReadPassportNumberEvent().isManualTrigger() && !entry.bindSession.getReadPassportNumberEvent().isUserScan() 
										&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType()==6){
									sesssionPassPlate = getPlate(entry.bindSession.getReadPassportNumberEvent().getPassportNumber());
								}
								boolean closeSessionReOpen = false;
								if (sesssionPassPlate!=null&&sesssionPassPlate.length()>0){
									SearchParam sp = new SearchParam().setQueryFields(new String[]{"id", "passport_number"})
											.addINList("passport_number", new Object[]{passPlate, sesssionPassPlate}).addEQ("medium_type", 6)
											.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
									CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
									List<CarparkPassport> passportList = commonDaoService.selectList(sp, CarparkPassport.class, null);
									boolean passDb = false;
									boolean sessionDb = false;
									if (passportList != null && !passportList.isEmpty()){
										for (CarparkPassport p : passportList){
											if (passPlate.equals(p.getPassport_number())){
												passDb = true;
												continue;
											}
											if (sesssionPassPlate.equals(p.getPassport_number())){
												sessionDb = true;
											}
										}
									}
									if (!sessionDb){
										if (passDb){
											ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": 弹框的是注册车牌: ").append(sesssionPassPlate).append("(临停), 环境监控相机通过给的: ").append(passPlate).append("(已注册), 取消并丢弃弹框车牌, 保存").append(passPlate).append("为在场车辆").toString());
											closeSessionReOpen = true;
										}else{
											ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": 弹框的车牌: ").append(sesssionPassPlate).append(", 环境监控相机通过给的: ").append(passPlate).append(", 都是临停, 使用环境相机给的车牌为在场车辆").toString());
											closeSessionReOpen = true;
										}
									}else{
										ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": 丢弃环境监控相机识别离场通过车牌：").append(passPlate).append(", 弹框的车牌: ").append(sesssionPassPlate).append(", 直接使用弹框车牌保存").toString());
										handleSavePassThrough(entry, entry.bindSession);
									}
								}else{
									closeSessionReOpen = true;
								}
								if (closeSessionReOpen){
									String msg = new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": 检测到确认放行框车牌: ").append(entry.bindSession.getPassPlate()).append("与实际已进场的车牌: ").append(passPlate).append("不一致, 但系统判定为同一辆车, 这将关闭弹框，并以").append(passPlate).append("生成进场记录").toString();
									ServiceLog.getLog().info(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
									entry.bindSession.removeCancelPassRecord();
									entry.bindSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
									entry.bindSession.setSessionState(SessionState.CANCELED);
									if (bindSessionSate == SessionState.OPEN_DIALOG){
										ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
										if (callback != null){
											callback.doClosePassDialog(entry.bindSession);
										}
									}
									passChannel.invalidateSession(entry.bindSession);
									entry.bindSession.setEventPassId(null);
									entry.bindSession = null;
									findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
								}
							}
						}else{ //无牌车
							// No-plate pass: closes dialogs with no read passport or those opened
							// by a user scan; others stay open.
							boolean closedDialog;
							if (entry.bindSession.getReadPassportNumberEvent() == null){
								closedDialog = true;
							}else if (entry.bindSession.getReadPassportNumberEvent().isUserScan()){
								closedDialog = true;
								String msg = new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": 检测到无牌车").append(enter ? "已进场" : "已离场").append(", 这将关闭用户自助扫码确认框: ").append(entry.bindSession.getPassPlate()).toString();
								ServiceLog.getLog().info(msg);
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2,  10000)); //throw this information
							}else{
								closedDialog = false;
							}
							if (closedDialog){
								entry.bindSession.removeCancelPassRecord();
								entry.bindSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
								entry.bindSession.setSessionState(SessionState.CANCELED);
								ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
								if (callback != null){
									callback.doClosePassDialog(entry.bindSession);
								}
								passChannel.invalidateSession(entry.bindSession);
								entry.bindSession.setEventPassId(null);
								entry.bindSession = null;
							}
						}
					}else if (bindSessionSate == SessionState.WAIT_CAR_LEAVE 
							|| bindSessionSate == SessionState.CAR_LEAVING 
							|| bindSessionSate == SessionState.CAR_LEFT){
						// Released sessions. A real plate with no passport event, or with no saved
						// records, is handled afresh. A plate differing from the released one is
						// handled on exit only when a presence row exists for it in the session's
						// exit area, found by passport number or newest by entry plate, and is
						// dropped otherwise. On entry it is handled only if the release was
						// manual, scan or not medium 6, and is dropped otherwise.
						if (entry.bindSession.getCarArrivedEvent() == null){ //模拟车辆到达，车辆离开事件！
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent e = new CarLeftEvent(this, OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(e);
						}
						if (hasPlate){
							if (entry.bindSession.getReadPassportNumberEvent() == null){
								findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
							}else{
								List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)entry.bindSession.getAttribute("SAVED_PASSRECORD_LIST");
								if (passRecordList == null || passRecordList.isEmpty()){
									findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
								}else{
									if (!passPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())){
										if (exit){ //出场
											boolean hasEnter = false;
											CarparkArea exitArea = (CarparkArea)entry.bindSession.getAttribute("PASS_EXIT_AREA");
											if (exitArea != null){
												CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
												SearchParam preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
												preseceRecordParam.addEQ("passport_number", passPlate).addEQ("medium_type", 6).addEQ("area_no", exitArea.getArea_no());
												preseceRecordParam.setQueryFields(new String[]{"id", "enter_record_no", "passport_number", "medium_type", "enter_time", "area_no", "enter_plate"});
												CarparkPresenceRecord rr = (CarparkPresenceRecord) commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class);
												if (rr == null || rr.getEnter_time() == null){
													preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
													preseceRecordParam.setQueryFields(new String[]{"id", "enter_record_no", "passport_number", "medium_type", "enter_time", "area_no", "enter_plate"});
													preseceRecordParam.addEQ("area_no", exitArea.getArea_no()).addEQ("enter_plate", passPlate).setOrder_by("enter_time DESC");
													rr = (CarparkPresenceRecord) commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class);
												}
												if (rr != null && rr.getEnter_time() != null){
													hasEnter = true;
												}
											}
											if (hasEnter){ 
												findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
											}else{
												ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append("丢弃环境监控相机识别离场通过车牌：").append(passPlate).append(", 没有找到匹配的入场记录").toString());
												return;
											}
										}else{ //进场
											String sessionPassPlate = null;
											if (!entry.bindSession.getReadPassportNumberEvent().isManualTrigger() && !entry.bindSession.getReadPassportNumberEvent().isUserScan() 
													&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType()==6){
												sessionPassPlate = getPlate(entry.bindSession.getReadPassportNumberEvent().getPassportNumber());
											}
											boolean sessionDb = false;
											if (sessionPassPlate!=null&&sessionPassPlate.length()>0){
												for (CarparkPassRecord r : passRecordList){
													if (r.getEnter_time()!=null && r.getExit_time()==null && r.getPass_time()!= null && ((r.getCar_owner_no()!=null&&r.getCar_owner_no().length()>0) || (r.getPassport_no()!=null&&r.getPassport_no().length()>0) && !Constants.NO_STR.equals(r.getPassport_no()))){
														sessionDb = true;
														break;
													}
												}
												if (!sessionDb){
													ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append("丢弃环境监控相机识别离场通过车牌：").append(passPlate).append(", 保留已经入场放行(注册)车牌: ").append(entry.bindSession.getPassPlate()).toString());
													return;
												}else{
													ServiceLog.getLog().info(new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append("丢弃环境监控相机识别离场通过车牌：").append(passPlate).append(", 保留已经入场放行(注册)车牌: ").append(entry.bindSession.getPassPlate()).toString());
													return;
												}
											}else{
												findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}else{
			// Without an entry, only a real plate on a channel with areas is processed.
			if ((enter||exit) && hasPlate){
				findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
			}
		}
	}

	/**
	 * Searches the channel's sessions for the reversing plate and undoes the match with
	 * handleBackSession. Scan or manual dialogs naming the plate are cancelled outright. Automatic
	 * sessions whose read passport equals the plate, and released sessions with saved records, are
	 * candidates. When several match, each earlier one still in a dialog or payment is closed and
	 * the last one wins. throwMsg controls the no-match message.
	 */
	private void findSessionAndHanleCarBack(VehiclePassEventEntry entry, VehiclePassEvent event, PlateRecognizedEvent plateEvent, boolean throwMsg) {

		//获取已识别的plate 
		String passPlate = getPlate(event.getPlateNumber());

		//如果passPlate没有值则退出
		if (passPlate == null || passPlate.length()==0) {
			return;
		}

		// A no-plate reversal cannot be matched by plate text, so at most a message is raised.
		if ("无牌车".equals(passPlate)) {
			if (throwMsg) {
				String msg = passChannel.getChannel().getChannel_name() + ": 检测到无牌车已折返, 但无关联的放行车辆， 暂不做处理";
				ServiceLog.getLog().info(msg);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
			}
			return;
		}

		//从通道中获取当前正处理的放行Session Collection , 放行Session 就是模块在内存中根据各各识别违车辆识的具体对应
		PassSession sameSession = null;
		// Sessions match when the read passport or the session's pass plate equals the reversing
		// plate; a session with no read event never matches.
		Collection<PassSession> cls = passChannel.getSessions();

		for (PassSession s : cls) {
			//Session Event不为空 且 车牌与passport_number或放行车牌相同
			if (s.getReadPassportNumberEvent() != null 
					&& (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber()) || passPlate.equals(s.getPassPlate()))) {
				// In WAIT_PAY no dialog is shown, so manual and scan sessions are only cancelled;
				// the OPEN_DIALOG branch below also closes the dialog.
				if (s.getSessionState() == SessionState.WAIT_PAY) {
					if (s.getReadPassportNumberEvent().isManualTrigger() || s.getReadPassportNumberEvent().isUserScan()) {
						//删除取消的放行记录
						s.removeCancelPassRecord();
						s.setAttribute("GUI_CANCEL", Boolean.TRUE);
						s.setSessionState(SessionState.CANCELED);
						s.setEventPassId(null);
					} else if (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber())) {
						closeSessionWhenOpenDilag(sameSession);
						sameSession = s;
					}
				} else if (s.getSessionState() == SessionState.OPEN_DIALOG) {
					if (s.getReadPassportNumberEvent().isManualTrigger() || s.getReadPassportNumberEvent().isUserScan()) {
						//删除取消的放行记录
						s.removeCancelPassRecord();
						s.setAttribute("GUI_CANCEL", Boolean.TRUE);
						s.setSessionState(SessionState.CANCELED);
						s.setEventPassId(null);
						ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
						if (callback != null) {
							callback.doClosePassDialog(s);
						}
					} else if (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber())) {
						closeSessionWhenOpenDilag(sameSession);
						sameSession = s;
					}
				} else if (s.getSessionState() == SessionState.WAIT_CAR_LEAVE 
						|| s.getSessionState() == SessionState.CAR_LEAVING
						|| s.getSessionState() == SessionState.CAR_LEFT) {
					if (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber())) {
						@SuppressWarnings("unchecked")
						List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)s.getAttribute("SAVED_PASSRECORD_LIST");
						if (passRecordList != null && !passRecordList.isEmpty()) {
							closeSessionWhenOpenDilag(sameSession);
							sameSession = s;
						}
					}
				}
			}
		}
		
		// With no match, the message is raised only when throwMsg is true.
		if  (sameSession != null) {
			handleBackSession(entry, plateEvent, sameSession);
		} else if (throwMsg) {
			String msg = passChannel.getChannel().getChannel_name() + ": 检测到车辆" + passPlate + "已折返, 但无关联的放行车辆， 暂不做处理";
			ServiceLog.getLog().info(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
				.syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
		}
	}

	/**
	 * Finds the session of a car that passed without confirmation and saves it. When none exists
	 * and this host is local, it opens a one-shot session for the plate so the entry or exit is
	 * recorded.
	 */
	private void findSessionAndHanleCarThrough(VehiclePassEventEntry entry, VehiclePassEvent event, String passPlate, PlateRecognizedEvent plateEvent) {
		passPlate = getPlate(passPlate);
		if (passPlate == null || passPlate.length()==0) {
			return;
		}
		if ("无牌车".equals(passPlate)) {
			return;
		}

		//通道区域
		ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
		//是否进出标识
		boolean enter = false , exit = false;

		
		if (channelArea != null) {
			enter = channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty();
			exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty();
		}
		
		// Channels without enter or exit areas have nothing to record.
		if (!enter && !exit) {
			return;
		}
		
		// Same matching rules as for reversals, but an automatic match is saved instead of rolled
		// back.
		PassSession sameSession = null;
		Collection<PassSession> cls = passChannel.getSessions();
		for (PassSession s : cls) {
			if (s.getReadPassportNumberEvent() != null 
					&& (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber()) || passPlate.equals(s.getPassPlate()))) {
				if (s.getSessionState() == SessionState.WAIT_PAY) {
					if (s.getReadPassportNumberEvent().isManualTrigger() || s.getReadPassportNumberEvent().isUserScan()) {
						//remove cancel pass record
						s.removeCancelPassRecord();
						s.setAttribute("GUI_CANCEL", Boolean.TRUE);
						s.setSessionState(SessionState.CANCELED);
						s.setEventPassId(null);
					} else if (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber())) {
						closeSessionWhenOpenDilag(sameSession);
						sameSession = s;
					}
				} else if (s.getSessionState() == SessionState.OPEN_DIALOG) {
					if (s.getReadPassportNumberEvent().isManualTrigger() || s.getReadPassportNumberEvent().isUserScan()) {
						//remove cancel pass record
						s.removeCancelPassRecord();
						s.setAttribute("GUI_CANCEL", Boolean.TRUE);
						s.setSessionState(SessionState.CANCELED);
						s.setEventPassId(null);
						ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
						if (callback != null) {
							callback.doClosePassDialog(s);
						}
					} else if (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber())) {
						closeSessionWhenOpenDilag(sameSession);
						sameSession = s;
					}
				} else if (s.getSessionState() == SessionState.WAIT_CAR_LEAVE 
						|| s.getSessionState() == SessionState.CAR_LEAVING
						|| s.getSessionState() == SessionState.CAR_LEFT) {
					@SuppressWarnings("unchecked")
					List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>) s.getAttribute("SAVED_PASSRECORD_LIST");
					if (passRecordList!=null && !passRecordList.isEmpty()) {
						if (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber())) {
							closeSessionWhenOpenDilag(sameSession);
							sameSession = s;
						}
					}
				}
			}
		}
		
		// Fallback through findSamePlatePassSession with loose matching. A session found that way
		// only suppresses further action; it is never saved.
		boolean discard = false;
		
		if (sameSession == null) {
			sameSession = findSamePlatePassSession(passPlate, true);
			discard = sameSession != null;
		}
		
		// An exact match is saved only while its dialog or payment is open; a released match needs
		// nothing more.
		if (sameSession !=null) {
			if (!discard) {
				if (sameSession.getSessionState() == SessionState.WAIT_PAY || sameSession.getSessionState() == SessionState.OPEN_DIALOG) {
					handleSavePassThrough(entry, sameSession);
				}
			}
			return;
		}
		
		// Only the local host creates one-shot sessions.
		if (!isLocalHandle()) {
			return;
		}
		
		// Times are truncated to whole seconds. Pass time is the entry's latest stay time, else
		// the event's receive time.
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND, 0);
		Date now = cl.getTime();
		
		Date passTime;

		if (entry != null && entry.latestDetectedEvent != null) {
			cl.setTimeInMillis(entry.latestDetectedEvent.getRevSysTimeMills());
			cl.set(Calendar.MILLISECOND, 0);
			passTime = cl.getTime();
		} else {
			cl.setTimeInMillis(event.getRevSysTimeMills());
			// For events from the driver with this exact name, pass time is moved 10 s earlier.
			if ("wlyk_zsrg_ip_camera_driver".equals(event.getSource().getDriver().getName())) {
				cl.add(Calendar.SECOND, -10);
			}
			cl.set(Calendar.MILLISECOND, 0);
			passTime = cl.getTime();
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		boolean needOpenSession = false;
		// Entry channel: a new session is needed unless the first entry area already has a
		// presence row for the plate that entered at or after the pass time, or entered through
		// this channel within the last 60 s. For example, the same channel 45 s earlier opens no
		// session, while 90 s earlier does.
		if (enter) {
			String areaNo = channelArea.getEnterAreas().get(0).getArea_no();
			SearchParam preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			preseceRecordParam.addEQ("passport_number", passPlate).addEQ("medium_type", 6)
				.addEQ("area_no", areaNo).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
			preseceRecordParam.setQueryFields(new String[]{ "id", "enter_record_no", "passport_number", "medium_type", "enter_time", "area_no", "enter_plate", "enter_channel_no"});
			CarparkPresenceRecord rr = commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class);
			if (rr!=null && rr.getEnter_time()!=null) {
				if (rr.getEnter_time().getTime() < passTime.getTime()) {
					//同一通道一分钟内的进场视为同一次通行
					if (passChannel.getChannelNo().equals(rr.getEnter_channel_no())) {
						if (passTime.getTime() - rr.getEnter_time().getTime() > 60000) {
							needOpenSession = true;
						}
					} else {
						needOpenSession = true;
					}
				}
			} else {
				needOpenSession = true;
			}
		} else {
			// Exit channel: a presence row in any exit area means the car must be checked out.
			// Otherwise a recent exit record, with pass time from 15 minutes before now to 1
			// minute after, decides. A session opens when none is found, or when its exit time is
			// before the pass time on another channel or over 60 s earlier on this one.
			SearchParam preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			preseceRecordParam.addEQ("passport_number", passPlate).addEQ("medium_type", 6)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
			// With several exit areas, each area number is added through addIN; with exactly one,
			// an equality test is used.
			if (channelArea.getExitAreas().size() != 1) {
				for (CarparkArea area : channelArea.getExitAreas()) {
					preseceRecordParam.addIN("area_no", area.getArea_no());
				}
			} else {
				preseceRecordParam.addEQ("area_no", channelArea.getExitAreas().get(0).getArea_no());
			}
			preseceRecordParam.setQueryFields(new String[]{ "id", "enter_record_no", "passport_number", "medium_type", "enter_time", "area_no", "enter_plate", "enter_channel_no"});
			preseceRecordParam.setOrder_by("enter_time DESC");
			CarparkPresenceRecord rr = commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class);
			if (rr!=null) {
				needOpenSession = true;
			} else {
				SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
				searchParam.addEQ("passport_number", passPlate).addEQ("medium_type", 6)
					.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
				
				// Both passport_number and pass_plate must equal the plate for a row to count.
				searchParam.addEQ("pass_plate", passPlate);
				if (channelArea.getExitAreas().size() != 1) {
					for (CarparkArea area : channelArea.getExitAreas()) {
						searchParam.addIN("area_no", area.getArea_no());
					}
				} else {
					searchParam.addEQ("area_no", channelArea.getExitAreas().get(0).getArea_no());
				}
				// The window is computed from now, not from the pass time; for example, with now
				// at 12:00:00 it spans 11:45:00 to 12:01:00.
				cl.setTime(now);
				cl.add(Calendar.MINUTE, -15);
				searchParam.addGTE("pass_time", cl.getTime());
				cl.add(Calendar.MINUTE, 16);
				searchParam.addLTE("pass_time", cl.getTime());
				searchParam.addNotEQ("exit_time", null);
				searchParam.setQueryFields(new String[]{"id",  "enter_record_no","exit_record_no", "passport_number", "medium_type", "area_no", "pass_time", "pass_plate",
						"enter_time", "enter_channel_no", "enter_plate", "exit_time", "exit_channel_no", "exit_plate"});
				searchParam.setOrder_by("pass_time DESC");
				CarparkPassRecord passRecord =  commonDaoService.selectOne(searchParam, CarparkPassRecord.class);
				if (passRecord!=null) {
					if (passRecord.getExit_time()!=null) {
						if (passRecord.getExit_time().getTime() < passTime.getTime()) {
							if (passChannel.getChannelNo().equals(passRecord.getExit_channel_no())) {
								if (passTime.getTime() - passRecord.getExit_time().getTime() > 60000) {
									needOpenSession = true;
								}
							} else {
								needOpenSession = true;
							}
						}
					} else {
						needOpenSession = true;
					}
				} else {
					needOpenSession = true;
				}
			}
		}
		
		// The plate text is forced to the normalised value, and a medium-type-6 read event is
		// built around the recognition, which has its pass id cleared.
		if (needOpenSession) {
			if (!passPlate.equals(plateEvent.getPlateNumber())) {
				plateEvent.setPlateNumber(passPlate);
			}
			
			ReadPassportNumberEvent revent = new ReadPassportNumberEvent(plateEvent.getSource(), plateEvent.getPlateNumber(), 6, passChannel.getChannelNo());
			revent.setPlateNumber(plateEvent.getPlateNumber());
			revent.setPlateRecognizedEvent(plateEvent);
			plateEvent.setEventPassId(null);
			
			// The session is started and then always invalidated in finally, so it never stays in
			// the channel afterwards.
			PassSession newSession = passChannel.openSessionBefore(null);
			
			try {
				newSession.setReadPassportNumberEvent(revent);
				newSession.setPlateRecognizedEvent(plateEvent);
				newSession.setAttribute("passTime", passTime);
				newSession.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH", Boolean.TRUE);
				// Runs before the pass data is saved and reports the unconfirmed pass. On exit
				// with cash due, it saves a cancel record with state 31; an exit-only channel then
				// cancels instead of saving, while a combined channel saves only the entry-area
				// record. Entry channels save with a fresh Cost.
				newSession.setAttribute(SavePassDataFilterInterceptor.class.getName(), new SavePassDataFilterInterceptor() {
					
					@Override
					public void onSetSaveDataValue(SavePassData saveData, PassSession session) {
						
					}
					
					// Reads the channel area from the session's channelArea attribute and returns
					// false to stop saving.
					@Override
					public boolean onFilterBefore(PassSession session) {
						ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
						boolean exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty();
						boolean enter = channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty();
						String msg = null;
						
						if (exit) {
							Cost cost = (Cost)session.getAttribute("pass_cost");
							if (cost != null && cost.getCash().doubleValue() > 0) {
								msg = session.getPassChannel().getChannel().getChannel_name() + ": 检测"+ session.getPassPlate() +"未支付" + cost.getCash() + "元离场, ";
								 msg += "这将核销场内记录并列入逃费订单";
							} else {
								msg = session.getPassChannel().getChannel().getChannel_name() + ": 检测"+ session.getPassPlate() +"未处理直接离场";
								msg += "这将核销场内记录";
							}
							
							ServiceLog.getLog().info(msg);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(session.getPassChannel(), msg, 2, 10000));
						} else {
							msg = passChannel.getChannel().getChannel_name() + ": 检测"+ session.getPassPlate() +"未处理直接进场, ";
							 msg += "这将生成进场记录";
							ServiceLog.getLog().info(msg);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
						}
						
						// The second exit check acts on the cost, after the first only reported
						// it.
						if (exit) 
						{
							Cost cost = (Cost) session.getAttribute("pass_cost");
							if (cost != null && cost.getCash().doubleValue() > 0) 
							{
								KeyValueEntry<CarparkCancelPassRecord, Collection<String>> kv = session.getOpenDialogCacnelRecord();
								RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
								if (kv == null) 
								{
									kv = recordSaveService.createCancelPassRecrod(session);
								}
								
								if (kv != null && kv.getKey() != null) 
								{
									CarparkCancelPassRecord r = kv.getKey();
									r.setExit_remark("未支付直接离场");
									r.setRecord_state(31);
									r.setCreated_time(ServiceUtil.getNow());
									session.doSaveCancelPassRecrodIfExist0(kv);
								}
								if (!enter) 
								{
									session.setAttribute("GUI_CANCEL", Boolean.TRUE);
									session.setSessionState(SessionState.CANCELED);
									return false;
								}
								
								session.setAttribute("ONLY_SAVE_ENTER_AREA_RECORD", Boolean.TRUE);
							} 
							else 
							{
								session.removeAttribute("ESCAPE_ORDER");
								session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
							}
						}
						// Entry channels drop escape-order state and save with an empty Cost, so
						// no charge is recorded on entry.
						if (enter) 
						{
							session.removeAttribute("ESCAPE_ORDER");
							session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
							session.setAttribute("pass_cost", new Cost());
						}
						
						return true;
					}
				});
				newSession.start();
			} finally {
				passChannel.invalidateSession(newSession);
			}
		}
	}

    /**
     * Cancels a session still waiting for payment or confirmation and clears its pass id. The
     * dialog is closed only in OPEN_DIALOG. Null or any other state is ignored.
     */
    private void closeSessionWhenOpenDilag(PassSession sameSession) {
        if (sameSession != null &&
                (sameSession.getSessionState() == SessionState.WAIT_PAY ||
                        sameSession.getSessionState() == SessionState.OPEN_DIALOG)) {
            boolean closeDilog = sameSession.getSessionState() == SessionState.OPEN_DIALOG;
            sameSession.removeCancelPassRecord();
            sameSession.setAttribute("GUI_CANCEL", true);
            sameSession.setSessionState(SessionState.CANCELED);
            sameSession.setEventPassId(null);
            if (closeDilog) {
                ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                if (callback != null)
                    callback.doClosePassDialog(sameSession);
            }
        }
    }

    /**
     * Records a pass made without confirmation. It logs what will happen, then, when handled
     * locally, runs the pass filter chain either from the save filter or after the session's
     * confirm filter. On exit with cash due it saves a cancel record, and exit-only channels
     * cancel. Entry channels save with zero cost. Non-local sessions are only cancelled. The
     * session is always unlinked and invalidated in the finally block.
     */
    private void handleSavePassThrough(VehiclePassEventEntry entry, PassSession session) {
        try {
            ChannelArea channelArea = (ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
            boolean enter = false;
            boolean exit = false;
            if (channelArea != null) {
                enter = channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty() ? false : true;
                exit = channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty() ? false : true;
            }
            String passPlate = session.getPassPlate();
            SessionState beforeState = session.getSessionState();
            boolean onlySaveEnterIfNeed = false;
            boolean passed = false;
            // Local when the channel has no manage-host state, or when the session lacks the
            // CONFIRM_SESSION_DATA_FROM_BOX attribute.
            boolean localHandle = passChannel.getLanConnectManageHostState() == null ||
                    session.getAttribute("CONFIRM_SESSION_DATA_FROM_BOX") == null;
            // This first step only builds and raises the information message; the state changes
            // follow below.
            if (exit) {
                Cost cost = (Cost) session.getAttribute("pass_cost");
                String msg;
                if (cost != null && cost.getCash().doubleValue() > 0) {
                    msg = passChannel.getChannel().getChannel_name() + ": 检测" + passPlate + "未支付"
                            + cost.getCash() + "元离场, ";
                    if (beforeState == SessionState.OPEN_DIALOG) {
                        msg += "这将关闭待支付确认窗口, 核销场内记录并列入逃费订单";
                    } else
                        msg += "这将核销场内记录并列入逃费订单";
                }
                else {
                    msg = passChannel.getChannel().getChannel_name() + ": 检测" + passPlate + "未经确认离场";
                    if (beforeState == SessionState.OPEN_DIALOG)
                        msg += "这将关闭弹框并核销场内记录";
                    else
                        msg += "这将核销场内记录";
                }
                ServiceLog.getLog().info(msg);
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                        new InformationEvent(this, msg, 2, 10000));
            } else {
                String msg = passChannel.getChannel().getChannel_name() + ": 检测" + passPlate;
                if (beforeState == SessionState.OPEN_DIALOG)
                    msg += "未经确认进场, 这将关闭确认窗口并生成进场记录";
                else
                    msg += "未处理直接入场, 这将生成进场记录";

                ServiceLog.getLog().info(msg);
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                        new InformationEvent(this, msg, 2, 10000));
            }

            // The escape-order attributes are removed and UNPAY_OR_UNCONFIRM_THROUGH marked before
            // deciding by cost.
            if (localHandle) {
                if (exit) {
                    Cost cost = (Cost) session.getAttribute("pass_cost");
                    session.removeAttribute("ESCAPE_ORDER");
                    session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
                    session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH", true);
                    // Cash due: a cancel record marked 31 is saved, and created first if needed.
                    // onlySaveEnterIfNeed makes a combined channel save only the entry-area record
                    // below, while exit-only channels cancel here.
                    if (cost != null && cost.getCash().doubleValue() > 0) {
                        KeyValueEntry<CarparkCancelPassRecord, Collection<String>> cancelEntry = session.getOpenDialogCacnelRecord();
                        RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
                        if (cancelEntry == null)
                            cancelEntry = recordSaveService.createCancelPassRecrod(session);

                        if (cancelEntry != null && cancelEntry.getKey() != null) {
                            CarparkCancelPassRecord cancelRecord = (CarparkCancelPassRecord) cancelEntry.getKey();
                            cancelRecord.setExit_remark("未支付直接离场");
                            cancelRecord.setRecord_state(31);
                            cancelRecord.setCreated_time(ServiceUtil.getNow());
                            session.doSaveCancelPassRecrodIfExist0(cancelEntry);
                        }
                        onlySaveEnterIfNeed = true;
                        if (!enter) {
                            session.removeCancelPassRecord();
                            session.setAttribute("GUI_CANCEL", true);
                            session.setSessionState(SessionState.CANCELED);
                            if (beforeState == SessionState.OPEN_DIALOG) {
                                ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                                if (callback != null) {
                                    callback.doClosePassDialog(session);
                                }
                            }
                        }
                    } else {
                        // Nothing due: the exit is saved, and passed skips the entry step below.
                        passed = true;

                        if (beforeState == SessionState.OPEN_DIALOG) {
                            session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未确认直接离场");
                        } else
                            session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未处理直接离场");
                        // A failing filter chain cancels the session, but the dialog is still
                        // closed afterwards.
                        try {
                            if (session.getConfirmPassFilter() == null)
                                ServiceUtil.getServiceContext().getPassFilterChain().excecutePassFilterAndBehind(session, ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter());
                            else
                                ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session, session.getConfirmPassFilter());
                        } catch (Exception ex) {
                            ServiceLog.getLog().warn("放行异常", ex);
                            session.setAttribute("GUI_CANCEL", true);
                            session.setSessionState(SessionState.CANCELED);
                        }
                        if (beforeState == SessionState.OPEN_DIALOG) {
                            ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                            if (callback != null) {
                                callback.doClosePassDialog(session);
                            }
                        }
                    }
                }
                // Entry step: it runs for entry channels unless the exit was already saved, and
                // always with a fresh Cost.
                if (enter && !passed) {
                    if (onlySaveEnterIfNeed)
                        session.setAttribute("ONLY_SAVE_ENTER_AREA_RECORD", true);
                    session.removeAttribute("ESCAPE_ORDER");
                    session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
                    session.setAttribute("pass_cost", new Cost());
                    session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH", true);
                    if (beforeState == SessionState.OPEN_DIALOG) {
                        session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未确认直接进场");
                    } else
                        session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未处理直接入场");
                    try {
                        if (session.getConfirmPassFilter() == null)
                            ServiceUtil.getServiceContext().getPassFilterChain().excecutePassFilterAndBehind(session, ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter());
                        else
                            ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session, session.getConfirmPassFilter());
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn("放行异常", ex);
                        session.setAttribute("GUI_CANCEL", true);
                        session.setSessionState(SessionState.CANCELED);
                    }
                    if (beforeState == SessionState.OPEN_DIALOG) {
                        ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                        if (callback != null) {
                            callback.doClosePassDialog(session);
                        }
                    }
                }
            } else {
                // Another host owns the confirmation, so this host only cancels and closes its
                // dialog.
                session.removeCancelPassRecord();
                session.setAttribute("GUI_CANCEL", true);
                session.setSessionState(SessionState.CANCELED);
                if (beforeState == SessionState.OPEN_DIALOG) {
                    ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                    if (callback != null) {
                        callback.doClosePassDialog(session);
                    }
                }
            }
        } finally {
            // Runs whatever happened above, so neither the entry nor the channel keeps a link to a
            // session that is already finished.
            if (entry != null && entry.bindSession != null && entry.bindSession == session) {
                entry.bindSession = null;
            }
            session.setEventPassId(null);
            this.passChannel.invalidateSession(session);
        }
    }

    /**
     * Turns a stay event into a fresh plate recognition tagged with the event's pass id and dir 0,
     * stores it, and hands it to the listener. Picture save errors are ignored, and record save
     * errors are logged without stopping the handoff.
     */
    private void thorwNewRegPlateEvent(VehiclePassEvent event, CarChannelPassProcessEventListener listener) {
        String bigPicPath = null;
        String smallPicPath = null;
        try {
            if (event.getPicData() != null && event.getPicData().length > 0)
                bigPicPath = savePic(event.getSource().getEquipmentNo(), event.getPicFormatType(), event.getPicData(), false, event.getPlateNumber());
            if (event.getPlateSmallPicData() != null && event.getPlateSmallPicData().length > 0)
                smallPicPath = savePic(event.getSource().getEquipmentNo(), event.getPlateSmallPicFormatType(), event.getPlateSmallPicData(), true,
                        event.getPlateNumber());
        } catch (Exception e1) {
        }

        PlateRecognizedEvent event2 = new PlateRecognizedEvent(this, event.getChannelNo(), event.getPlateNumber(), bigPicPath,
                event.getRevNonTimeMills(), event.getRevSysTimeMills());
        event2.setCarmeraRegTimeMills(event.getRevDeviceMills());
        event2.setPlateSmallPath(smallPicPath);
        event2.setPlateColor(event.getPlateColor());
        event2.setCameraEquipmentNo(event.getSource().getEquipmentNo());
        event2.setPlateConfidence(event.getPlateConfidence());
        event2.setPlateType(event.getPlateType());
        event2.setPlateTypeDes(event.getPlateTypeDes());
        event2.setEventPassId(event.getEventPassId());
        event2.setDir(0);
        event2.setDirDes("检测到车辆(来车或滞留)");
        try {
            RecordSaveService recrodserive = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
            recrodserive.savePlateRecognizedEvent(event2, true);
        } catch (Exception ex) {
            ServiceLog.getLog().error("保存车牌识别日志失败!", ex);
        }
        listener.handlePlateRecognizedEvent(event2);
    }

    /**
     * Writes one picture into today's folder for the camera and returns its absolute path, or null
     * on empty data or any failure. The name is plate_ or plateSmall_ followed by the plate's
     * bytes in hex, or snapshot_ when there is no plate, then the time and a random number. Data
     * from ServiceUtil.compressPic with 1024x576 or 105x35 at 0.75 is written as .jpg. Otherwise
     * the original bytes are written with .jpg for type 0 and .png for any other type.
     */
    private String savePic(String eqNo, int imgType, byte[] imgData, boolean small, String plate) {
        if (imgData == null || imgData.length == 0) return null;
        try {
            long nowMillis = System.currentTimeMillis();
            Random random = new Random();
            int randomPart = Math.abs(random.nextInt());
            String baseName;
            if (plate != null && plate.length() > 0) {
                byte[] plateBytes;
                try {
                    // GB2312 is tried first, and the platform charset is used if that fails.
                    plateBytes = plate.getBytes("GB2312");
                } catch (Exception ex) {
                    plateBytes = plate.getBytes();
                }
                String plateHex = BytesTool.byteArrayToHexString(plateBytes);
                if (small)
                    baseName = new StringBuilder("plateSmall_").append(plateHex).toString();
                else
                    baseName = new StringBuilder("plate_").append(plateHex).toString();
            } else
                baseName = "snapshot_";

            int width, height;
            if (small) {
                width = 105;
                height = 35;
            } else {
                width = 1024;
                height = 576;
            }

            StringBuilder fileNameBtr = new StringBuilder(128).append(baseName).append('_')
                    .append(nowMillis).append('_').append(randomPart);
            byte[] saveImageData;
            try {
                byte[] compressed = ServiceUtil.compressPic(new ByteArrayInputStream(imgData), width, height, 0.75F);
                if (compressed != null && compressed.length > 0) {
                    saveImageData = compressed;
                    fileNameBtr.append(".jpg");
                } else {
                    if (imgType == 0) {
                        fileNameBtr.append(".jpg");
                    } else
                        fileNameBtr.append(".png");
                    saveImageData = imgData;
                }
            } catch (Exception ex) {
                if (imgType == 0) {
                    fileNameBtr.append(".jpg");
                } else
                    fileNameBtr.append(".png");
                saveImageData = imgData;
            }

            // Millisecond time plus a random number keeps names apart when one camera saves
            // several pictures of the same plate.
            File saveF = new File(getPicSaveDir(eqNo), fileNameBtr.toString());
            FileOutputStream out = new FileOutputStream(saveF);
            try {
                out.write(saveImageData);
            } finally {
                out.close();
            }

            return saveF.getAbsolutePath();
        } catch (Exception ex) {
            ServiceLog.getLog().warn("处理图片异常: ", ex);
            return null;
        }
    }

    /**
     * Returns PathFinder.findLocalPicDir()/yyyyMMdd/eqNo for today's date, creating the folders
     * when they do not exist yet.
     */
    public File getPicSaveDir(String eqNo) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        File dateDir = new File(PathFinder.findLocalPicDir(), df.format(new Date()));
        File eqFile = new File(dateDir, eqNo);
        if (!eqFile.exists())
            eqFile.mkdirs();
        return eqFile;
    }

    /**
     * Normalises plate text. Null or empty input gives the empty string. The spellings 无牌车 and
     * 无车牌, or any text containing _无_, become 无牌车, and other text is returned unchanged. Most
     * no-plate checks in this class compare against this result.
     */
    public String getPlate(String plateNumber) {
        if (plateNumber == null) return "";
        if (plateNumber.length() == 0) return "";
        boolean noPlate = plateNumber.equals("无牌车") || plateNumber.equals("无车牌") || plateNumber.indexOf("_无_") != -1;
        if (noPlate) return "无牌车";
        return plateNumber;
    }

    /**
     * Finds a channel session for a real plate. It prefers the last session whose recognised plate
     * equals it exactly, then the last session without a recognition whose pass plate equals it.
     * When like is true it falls back to the last session whose recognised plate matches through
     * plateEquals with argument 1. Empty or no-plate input returns null.
     */
    public PassSession findSamePlatePassSession(String plateNumber, boolean like) {
        if (plateNumber == null) return null;
        if (plateNumber.length() == 0) return null;
        plateNumber = getPlate(plateNumber);
        if ("无牌车".equals(plateNumber)) return null;
        PassSession samePlate = null;
        PassSession samePlateByName = null;
        PassSession likePlate = null;
        Collection<PassSession> sessions = this.passChannel.getSessions();
        if (sessions != null) {
            ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            for (PassSession s : sessions) {
                if (s.getPlateRecognizedEvent() != null) {
                    String sessionPlate = getPlate(s.getPlateRecognizedEvent().getPlateNumber());
                    if (plateNumber.equals(sessionPlate)) {
                        samePlate = s;
                    } else if (applicationService.plateEquals(plateNumber, sessionPlate, 1)) {
                        likePlate = s;
                    }
                } else {
                    // Sessions without a recognition are compared only by pass plate and never by
                    // the loose match.
                    if (plateNumber.equals(s.getPassPlate())) {
                        samePlateByName = s;
                    }
                    continue;
                }
            }
        }
        if (samePlate != null) return samePlate;
        if (samePlateByName != null) return samePlateByName;
        if (like && likePlate != null) return likePlate;
        return null;
    }

    /**
     * Registers the waiting recognition in the timeout pool for 7 s, keyed by channel, camera and
     * recognition time, the same key removeWaitNewCarEvent removes. If it is still the waiting
     * recognition when the timeout fires, it is thrown asynchronously when no working detection
     * camera remains; otherwise it is only logged as discarded.
     */
    private void logDiscardPlate() {
        final PlateRecognizedEvent waitingEvent = this.waitingNewCarEvent;
        if (waitingEvent != null) {
            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject("PassEventHandler." + this.passChannel.getChannelNo() +
                            "." + waitingEvent.getCameraEquipmentNo() + waitingEvent.getRegTimeMills(),
                    waitingEvent, new TimeoutObjectPool.TimeoutCallback() {
                        public void onTimeout(Object key, Object value) throws Exception {
                            // Identity check: a recognition replaced or cleared in the meantime is
                            // ignored by its own timeout.
                            if (value == PassEventHandler.this.waitingNewCarEvent) {
                                if (PassEventHandler.this.getWorkNormalVehiclePassDetectedAction() == null) {
                                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(waitingEvent);
                                } else {
                                    ServiceLog.getLog().error(PassEventHandler.this.passChannel.getChannel().getChannel_name() + ": 丢弃车牌识别： " + ((PlateRecognizedEvent) value).getPlateNumber() + ", 原因5s内没有收到环境相机车辆滞留事件");
                                }
                            }
                        }
                    }, 7000L, TimeUnit.MILLISECONDS);
        }
    }

	/**
	 * Clears the waiting recognition and cancels its timeout, so it is neither thrown nor logged
	 * as discarded later.
	 */
	private void removeWaitNewCarEvent () {
		PlateRecognizedEvent waitingNewCarEvent = this.waitingNewCarEvent;
		if (waitingNewCarEvent != null) {
			this.waitingNewCarEvent = null;
			ServiceUtil.getServiceContext().getTimeoutObjectPool()
					.removeObject("PassEventHandler." + passChannel.getChannelNo() 
							+ "." + waitingNewCarEvent.getCameraEquipmentNo()
							+ waitingNewCarEvent.getRegTimeMills());
		}
	}

	/**
	 * 判断车牌识别设备是否要严格匹配车牌识别与车辆进出的车牌
	 */
	private boolean isStrictlyMatchRegPlate(EquipmentAction vehiclePassDetectedAction) {
		// Null action gives false; otherwise the decision is delegated to the action's equipment.
		if (vehiclePassDetectedAction == null) {
			return false;
		}
		return isStrictlyMatchRegPlate(vehiclePassDetectedAction.getEquipment());
	}

	/**
	 * 判断车牌识别设备是否要严格匹配车牌识别与车辆进出的车牌
	 */
	private boolean isStrictlyMatchRegPlate(Equipment equipment) {
		// True only when the equipment config value strictlyMatchRegPlate equals
		// Constants.YES_STR; a missing or empty value means false.
		if (equipment == null) {
			return false;
		}
		final String value = equipment.getEquipmentConfig().getConfigValue("strictlyMatchRegPlate"); 
		if (value == null || value.length() <= 0 || !Constants.YES_STR.equals(value)) {
			return false;
		}
		return true;
	}

	/**
	 * 车牌识别发现车牌
	 */
	public void handlePlateRecognized (PlateRecognizedEvent plateRecognizedEvent, CarChannelPassProcessEventListener listener) {
		// Routes a recognised plate to the listener with the pass id of its vehicle; an empty
		// plate is ignored. Without a working detection camera, the plate is passed on unchanged.
		// Otherwise it tries a bound session with the same plate, then the newest open entry whose
		// detected plate matches loosely, then the last pending session's entry. After that it
		// tries the parked new-car entry, then a recent open entry of the detection camera. When
		// none fits, the plate is parked as waitingNewCarEvent.
		final String plateNumber = plateRecognizedEvent.getPlateNumber();
		if (plateNumber == null || plateNumber.length() == 0) {
			return;
		}
		
		ServiceLog.getLog().info(passChannel.getChannel().getChannel_name() + ": 车牌识别检测到车牌: " + plateRecognizedEvent.getPlateNumber());
		
		// A new recognition replaces any waiting one and cancels its timeout.
		removeWaitNewCarEvent();
		
		EquipmentAction vehiclePassDetectedAction = getWorkNormalVehiclePassDetectedAction();
		if (vehiclePassDetectedAction == null) {
			currentNewCarEntry = null;
			listener.handlePlateRecognizedEvent(plateRecognizedEvent);
			return;
		}
		final boolean noPlate = plateRecognizedEvent.getPlateNumber().equals("无牌车") 
				|| plateRecognizedEvent.getPlateNumber().equals("无车牌")
				|| plateRecognizedEvent.getPlateNumber().indexOf("_无_") != -1;
				
		// No-plate recognition: dropped when a different plate camera produced the last session's
		// recognition within 4 s. If the last session is pending and bound to an entry, the plate
		// is attached to that entry only when at least 10 s have passed since the entry's latest
		// detection, and dropped otherwise.
		if (noPlate) {
			PassSession lastSession = passChannel.getLastSession();
			if (lastSession != null) {
				if (lastSession.getPlateRecognizedEvent() != null 
						&& plateRecognizedEvent.getCameraEquipmentNo() != null
						&& !plateRecognizedEvent.getCameraEquipmentNo()
							.equals(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo())) {
					//相机不同，4秒内无车牌的如果已经有车牌了，则丢弃无车牌的输出
					Equipment eq = ServiceUtil.getServiceContext()
									.getEquipmentManager()
									.getByEquipmentNo(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo());
					if (eq != null && eq.getEquipmentAction() instanceof PlateRegCameraAction
							&& plateRecognizedEvent.getRegTimeMills() - lastSession.getPlateRecognizedEvent().getRegTimeMills() <= 4 * 1000) {
						ServiceLog.getLog().info(passChannel.getChannel().getChannel_name() + ": 丢弃无牌车输出, 原因相同车道不同相机4秒内已经输出车牌:" + lastSession.getPlateRecognizedEvent().getPlateNumber());
						return;
					}
				}

				if (lastSession.getSessionState() == PassSession.SessionState.PENDING &&
						lastSession.getEventPassId() != null && 
						lastSession.getPlateRecognizedEvent() != null) {
					List<VehiclePassEventEntry> list = eqPassEventMap.get(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo()); 
					Long passId = lastSession.getEventPassId();
					if (list != null && passId != null) {
						VehiclePassEventEntry _temp = null;
						synchronized (list) {
							for (VehiclePassEventEntry v : list) {
								if (v.eventPassId == passId) {
									_temp = v;
								}
							}
						}
						if (_temp != null) {
							if (_temp.latestDetectedEvent != null) {
								//距离最近检测事件10秒及以上才绑定
								if (plateRecognizedEvent.getRegTimeMills() - _temp.latestDetectedEvent.getRevNonTimeMills() >= 10 * 1000) {
									plateRecognizedEvent.setEventPassId(_temp.eventPassId);
									listener.handlePlateRecognizedEvent(plateRecognizedEvent);
								}
								return;
							}
						}
					}
				}
			}
		} else {
			// Real plate: a session with the same plate that is already bound lends its pass id to
			// the recognition.
			PassSession session = findSamePlatePassSession(plateRecognizedEvent.getPlateNumber(), false);
			if (session != null) {
				if (session.getEventPassId() != null) {
					plateRecognizedEvent.setEventPassId(session.getEventPassId());
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
					return;
				}
				//session没有绑定Entry，继续按后续流程处理
			} else {
				// No such session: among open entries of all cameras whose detected plate matches
				// loosely, the most recently seen one takes the plate and is marked
				// bindRegPlateEvent.
				VehiclePassEventEntry _temp = null;
				synchronized (eqPassEventMap) {
					//找到update时间最大的那个entry
					ApplicationService applicationService = 
						(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					for (List<VehiclePassEventEntry> eqEntries : eqPassEventMap.values()) {
						synchronized (eqEntries) {
							for (VehiclePassEventEntry _entry : eqEntries) {
								//未完成的事件视为等待注册
								if (!_entry.isFinish() && _entry.latestDetectedEvent != null
									 && _entry.latestDetectedEvent.getPlateNumber() != null
									 && applicationService.plateEquals(plateRecognizedEvent.getPlateNumber(), _entry.latestDetectedEvent.getPlateNumber(), 1) 
									 ) {
									if (_temp == null) {
										_temp = _entry;
									} else {
										if (_temp.latestDetectedEvent.getRevNonTimeMills() < _entry.latestDetectedEvent.getRevNonTimeMills()) {
											_temp = _entry;
										}
									}
								}
							}
						}
					}
				}
				if (_temp != null) {
					if (currentNewCarEntry == _temp) {
						this.currentNewCarEntry = null;
					}
					_temp.bindRegPlateEvent = true;
					plateRecognizedEvent.setEventPassId(_temp.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
					return;
				} else {
					// Otherwise a pending last session that is bound to an entry receives the
					// plate directly.
					PassSession lastSession = passChannel.getLastSession();
					if (lastSession != null && lastSession.getSessionState() == PassSession.SessionState.PENDING &&
							lastSession.getEventPassId() != null && 
							lastSession.getPlateRecognizedEvent() != null) {
						List<VehiclePassEventEntry> list = eqPassEventMap.get(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo()); 
						Long passId = lastSession.getEventPassId();
						if (list != null && passId != null) {
							VehiclePassEventEntry _temp2 = null;
							synchronized (list) {
								for (VehiclePassEventEntry v : list) {
									if (v.eventPassId == passId) {
										_temp2 = v;
									}
								}
							}
							if (_temp2 != null) {
								if (_temp2.latestDetectedEvent != null) {
									//直接绑定
									plateRecognizedEvent.setEventPassId(_temp2.eventPassId);
									listener.handlePlateRecognizedEvent(plateRecognizedEvent);
									return;
								}
							}
						}
					}
				}
			}
		}
		// The parked new-car entry is used if the plate came within 11 s of its latest detection.
		// For example, detection at 20 000 ms and recognition at 30 500 ms give 10 500 ms, which
		// is accepted.
		VehiclePassEventEntry waitRegEntry = this.currentNewCarEntry;
		if (waitRegEntry != null) {
			this.currentNewCarEntry = null;
			if (waitRegEntry.latestDetectedEvent == null || plateRecognizedEvent.getRegTimeMills() - waitRegEntry.latestDetectedEvent.getRevNonTimeMills() > 11 * 1000) {
				//11秒内才作为候补注册
				waitRegEntry = null;
			}
		}
		// Next fallback: the first open, not-leaving entry of the detection camera seen within 7
		// s. It must be unbound, or bound to a pending session created from this same camera's
		// recognition.
		if (waitRegEntry == null) {
			//找一个未完成的事件队列, 等待车牌事件
			List<VehiclePassEventEntry> listQueue = eqPassEventMap.get(vehiclePassDetectedAction.getEquipment().getEquipmentNo());
			if (listQueue != null) {
				synchronized (listQueue) {
					for (VehiclePassEventEntry v : listQueue) {
						if (!v.isFinish() && !v.maybeLeave) {		//没有完成视为等待注册, 如果是maybeLeave，不允许注册车牌
							if (plateRecognizedEvent.getRegTimeMills() - v.latestDetectedEvent.getRevNonTimeMills() <= 7 * 1000) {
								if (v.bindSession == null) {
									if (waitRegEntry == null) {
										waitRegEntry = v;
									}
								} else if (v.bindSession.getSessionState() == PassSession.SessionState.PENDING && v.bindSession.getPlateRecognizedEvent() != null
										  && ((Equipment) v.latestDetectedEvent.getSource()).getEquipmentNo()
										  		.equals(v.bindSession.getPlateRecognizedEvent().getCameraEquipmentNo()) ) { 	//当前session还没有完成
									if (waitRegEntry == null) {
										waitRegEntry = v;
									}
								}
							}
						}
					}
				}
			}
		}
		// Nothing fits, so the recognition is parked as waiting if it is under 10 s old. A
		// no-plate one is parked only when no pending session exists, when the last pending
		// session is not the channel's last session, or when that last session has no recognition.
		// It is also parked, without the age check, when that recognition has a real plate.
		if (waitRegEntry == null) {
			//找不到待分配车牌的车辆进出事件, 等待事件
			if (noPlate) {
				PassSession latestPassSession = null;
				PassSession _seconLatestPassSession = null;
				Collection<PassSession> sessions = passChannel.getSessions();
				if (sessions != null) {
					for (PassSession session : sessions) {
						if (session.getSessionState() == PassSession.SessionState.PENDING) {
							latestPassSession = session;
						}
						_seconLatestPassSession = session;
					}
				}
				if (latestPassSession != null) {	//目前有车辆在流程中
					if (_seconLatestPassSession != latestPassSession) {		//之前有车，并且有一辆未完成的车
						if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
							waitingNewCarEvent = plateRecognizedEvent;
							logDiscardPlate();
						} 
					} else {
						if (latestPassSession.getPlateRecognizedEvent() == null) {
							if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
								waitingNewCarEvent = plateRecognizedEvent;
								logDiscardPlate();
							} 
						} else if (!"无牌车".equals(
								getPlate(latestPassSession.getPlateRecognizedEvent().getPlateNumber())
						)) {
							waitingNewCarEvent = plateRecognizedEvent;
							logDiscardPlate();
						}
					}
				} else if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
					waitingNewCarEvent = plateRecognizedEvent;
					logDiscardPlate();
				}
				
			} else if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
				waitingNewCarEvent = plateRecognizedEvent;
				logDiscardPlate();
			}
			// Non-strict cameras still pass the plate on, without setting a pass id.
			if (!isStrictlyMatchRegPlate(vehiclePassDetectedAction)) {
				//如果不强制匹配，直接输出该车牌
				listener.handlePlateRecognizedEvent(plateRecognizedEvent);
			}
		} else {
			// Strict cameras go through onRegPlateAndDetected instead of direct assignment.
			if (!isStrictlyMatchRegPlate(vehiclePassDetectedAction)) {
				//如果不强制匹配，直接使用该车牌
				plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
				listener.handlePlateRecognizedEvent(plateRecognizedEvent);
			} else {
				onRegPlateAndDetected (plateRecognizedEvent, waitRegEntry, listener);
			}
		}
	}

	/**
	 * Decides whether a recognition may take the entry's pass id by comparing it with the detected
	 * plate. With no detected plate, it is passed on untagged. When the detected plate is
	 * no-plate, it is tagged. A no-plate recognition against a detected real plate is withheld and
	 * the entry marked, so a later stay can re-emit. Equal real plates are tagged and marked.
	 * Different real plates are tagged only if no session already has the recognised plate.
	 */
	private void onRegPlateAndDetected(PlateRecognizedEvent plateRecognizedEvent, VehiclePassEventEntry waitRegEntry, 
			CarChannelPassProcessEventListener listener) {
		final boolean noPlate = plateRecognizedEvent.getPlateNumber().equals("无牌车") 
				|| plateRecognizedEvent.getPlateNumber().equals("无车牌")
				|| plateRecognizedEvent.getPlateNumber().indexOf("_无_") != -1;
		//和相机计算的车辆事件分配
		final String waitPlate = waitRegEntry.latestDetectedEvent.getPlateNumber();
		//已经检测到车辆事件的，直接分配车牌
		if (waitPlate == null || waitPlate.length() == 0) {
			listener.handlePlateRecognizedEvent(plateRecognizedEvent);
		} else {
			final boolean waitNoPlate = waitPlate.equals("无牌车") || waitPlate.equals("无车牌")
					|| waitPlate.indexOf("_无_") != -1;
			if (noPlate) {
				if (waitNoPlate) {
					plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
				} else {
					ServiceLog.getLog().info(passChannel.getChannel().getChannel_name() + ": 车牌识别给出无牌车! 但是环境相机给出滞留车牌: " + waitPlate + ", 这将继续等待, 如果滞留继续给出车牌，直接启动流程处理");
					waitRegEntry.bindRegPlateEvent = true;
				}
			} else {
				if (waitNoPlate) {
					plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
				} else if (plateRecognizedEvent.getPlateNumber().equals(waitRegEntry.latestDetectedEvent.getPlateNumber())) {
					//相同车牌
					waitRegEntry.bindRegPlateEvent = true;
					plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
				} else {
					//车牌不同
					PassSession session = findSamePlatePassSession(plateRecognizedEvent.getPlateNumber(), false);
					//已经存在相同车牌号的session时不输出
					if (session == null) {
						//仅仅告诉给停车管理系统最新车牌是什么
						plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
						listener.handlePlateRecognizedEvent(plateRecognizedEvent);
					}
				}
			}
		}
	}

	/**
	 * 后续绑定车辆进出session
	 */
	public void bindPassSession(PassSession passSession, long eventPassId) {
		// Links a session to the open, unbound entry with this pass id across all camera queues.
		// If several cameras have such an entry, the most recently seen wins, and nothing changes
		// when none qualifies.
		if (passSession == null) {
			return;
		}
		VehiclePassEventEntry _temp = null;
		synchronized (eqPassEventMap) {
			for (List<VehiclePassEventEntry> listQueue : eqPassEventMap.values()) {
				VehiclePassEventEntry _v = null;
				synchronized (listQueue) {
					for (VehiclePassEventEntry v : listQueue) {
						if (v.eventPassId == eventPassId) {
							_v = v;
						}
					}
				}
				if (_v != null) {
					if (_v.bindSession == null) {
						if (_v.latestDetectedEvent != null && !_v.isFinish()) {
							if (_temp == null) {
								_temp = _v;
							} else {
								if (_v.latestDetectedEvent.getRevNonTimeMills() > _temp.latestDetectedEvent.getRevNonTimeMills()) {
									_temp = _v;
								}
							}
						}
					}
				}
			}
			if (_temp != null) {
				// Both sides are set under the map lock so a concurrent scan sees a consistent
				// link.
				passSession.setEventPassId(eventPassId);
				_temp.bindSession = passSession;
			}
		}
	}

	/**
	 * 获取一个工作正常的车辆检测动作设备
	 */
	public EquipmentAction getWorkNormalVehiclePassDetectedAction() {
		// Returns the first VehiclePassDetectedAction that supports pass detection, works properly
		// and lists this channel, or null when none does. Without one, handlePlateRecognized
		// forwards plates untouched, and timed-out waiting plates are thrown instead of discarded.
		List<Equipment> eqList = ServiceUtil.getServiceContext()
			.getEquipmentManager().getEquipmentsByActionClass(VehiclePassDetectedAction.class);
		if (eqList != null && !eqList.isEmpty()) {
			for (Equipment eq : eqList) {
				if (eq.getEquipmentAction() instanceof VehiclePassDetectedAction) {
					if (((VehiclePassDetectedAction) (eq.getEquipmentAction())).isPassDetectedSupported()) {
						if (eq.getEquipmentAction().isWorkingProperly()) {
							List<String> channelNos = eq.getChannelNos();
							if (channelNos != null && channelNos.contains(passChannel.getChannelNo())) {
								return eq.getEquipmentAction();
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 查找未结束的车辆事件
	 */
	private VehiclePassEventEntry findVehiclePassEventEntry(long eventPassId, List<VehiclePassEventEntry> listQueue, int eventType) {
		// Scans the queue once, pruning as it goes, and returns the last entry with this pass id.
		// It removes entries missing events, entries expired by validMills, entries bound under
		// another id to an invalid or vanished session, and open entries not detected for 10
		// minutes. The caller holds the queue lock while the iterator removes entries.
		if (listQueue.isEmpty()) {
			return null;
		}
		VehiclePassEventEntry result = null;
		long currentMills = ServiceUtil.getServiceContext().currentTimeMillis(); 

		VehiclePassEventEntry entry;
		for (Iterator<VehiclePassEventEntry> itr = listQueue.iterator(); itr.hasNext(); ) {
			entry = itr.next();
			if (entry.beginDetectedEvent != null && entry.latestDetectedEvent != null) {
				if (currentMills >= entry.validMills) {		//过期后移除
					itr.remove();
					continue;
				}
				// The entry for the current id keeps its session even when that session is
				// invalid, because handleVehiclePassEvent unlinks it itself.
				if (eventPassId != entry.eventPassId && entry.bindSession != null) {
					if (!entry.bindSession.isValid()) {		//被绑定后，必须是valid的
						itr.remove();
						continue;
					}
					if (!passChannel.getSessions().contains(entry.bindSession)) { //bindSession必须在列表中
						itr.remove();
						continue;
					}
				}
				if (!entry.isFinish()) {
					if (currentMills - entry.latestDetectedEvent.getRevNonTimeMills() >= 10 * 60 * 1000) {
						//10分钟后的未结束事件应该清除
						itr.remove();
						continue;
					}
				}
				
				if (eventPassId == entry.eventPassId) {
					// A type 0 event for a finished entry reopens it: finishing events and
					// maybeLeave are cleared and it gets a 15-minute life.
					if (eventType == 0) { //重新开始一辆进出车辆
						if (entry.isFinish()) {
							entry.thoughEvent = null;
							entry.carLeaveEvent = null;
							entry.backEvent = null;
							entry.maybeLeave = false;
							entry.validMills = ServiceUtil.getServiceContext().currentTimeMillis()
								+ TimeUnit.MINUTES.toMillis(15); //15分钟后移除
						}
					}
					result = entry;
				}
			} else {
				itr.remove();
			}
		}
		return result;
	}

	/**
	 * 获取对应相机的车辆进出事件
	 */
	private List<VehiclePassEventEntry> getList (String eqNo) {
		// Returns the camera's queue, creating an empty LinkedList under the map lock on first
		// use; an empty equipment number gives null.
		if (eqNo == null || eqNo.length() == 0) {
			return null;
		}
		List<VehiclePassEventEntry> list;
		synchronized (eqPassEventMap) {
			list = eqPassEventMap.get(eqNo);
			if (list == null) {
				list = new LinkedList<VehiclePassEventEntry>();
				eqPassEventMap.put(eqNo, list);
			}
		}
		return list;
	}

	/**
	 * Removes queues whose camera no longer exists, has no channels, or is no longer assigned to
	 * this channel, discarding all of their entries.
	 */
	private void checkPassEventMap () {
		synchronized (eqPassEventMap) {
			if (!eqPassEventMap.isEmpty()) {
				for (Iterator<Map.Entry<String, List<VehiclePassEventEntry>>> itr = eqPassEventMap.entrySet().iterator(); itr.hasNext(); ) {
					Map.Entry<String, List<VehiclePassEventEntry>> entry = itr.next();
					Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(entry.getKey());
					if (eq == null) {
						itr.remove();
						continue;
					}
					List<String> chanelNos = eq.getChannelNos();
					if (chanelNos != null && !chanelNos.isEmpty()) {
						if (!chanelNos.contains(passChannel.getChannelNo())) {
							itr.remove();
							continue;
						}
					} else {
						itr.remove();
						continue;
					}
					
				}
			}
		}
	}
}
