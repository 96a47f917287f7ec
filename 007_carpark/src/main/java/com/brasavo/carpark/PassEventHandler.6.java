package com.brasavo.carpark;

import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.SavePassDataFilterInterceptor;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.SavePassData;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class PassEventHandler {

	private final PassChannel passChannel;
	
	private static class VehiclePassEventEntry {

		private long eventPassId;
		
		private VehiclePassEvent beginDetectedEvent;
		
		private VehiclePassEvent latestDetectedEvent;
		
		private int detectedTimes;
		
		private VehiclePassEvent thoughEvent;
		
		private VehiclePassEvent carLeaveEvent;
		
		private VehiclePassEvent backEvent;
		
		private PassSession bindSession;
		
		private long validMills;
		
		private boolean bindRegPlateEvent;
		
		private boolean bindIo;
		
		private boolean maybeLeave;
		
		/**
		 * An entry counts as finished once it has any of the through, leave or back events.
		 */
		public boolean isFinish() {
			if (thoughEvent == null && carLeaveEvent == null && backEvent == null) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Handles a car detected turning back. It finds the session in this channel that released this
	 * plate and passes it to handleBackSession. When throwMsg is set and there is no such session,
	 * or the car has no plate, the operator is told instead.
	 */
	private void findSessionAndHanleCarBack(VehiclePassEventEntry entry, VehiclePassEvent event, PlateRecognizedEvent plateEvent, boolean throwMsg) {

		//获取已识别的plate 
		String passPlate = getPlate(event.getPlateNumber());

		//如果passPlate没有值则退出
		if (passPlate == null || passPlate.length()==0) {
			return;
		}

		// A car without a plate cannot be matched to a session by its plate, so at most a notice
		// is sent.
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
		Collection<PassSession> cls = passChannel.getSessions();

		for (PassSession s : cls) {
			//Session Event不为空 且 车牌与passport_number或放行车牌相同
			if (s.getReadPassportNumberEvent() != null 
					&& (passPlate.equals(s.getReadPassportNumberEvent().getPassportNumber()) || passPlate.equals(s.getPassPlate()))) {
				// A session opened by manual trigger or user scan is cancelled rather than
				// matched, and its cancel pass record is removed first so that cancelling leaves
				// no stale record behind.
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
					// Sessions that have already released the car are matched only when their
					// passport number is the plate and they have saved pass records, so a session
					// that saved nothing is never treated as the one the car turned back from.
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
	 * Handles a car that drove through without being released. It completes a matching pending
	 * session if there is one. Otherwise, when this node handles the channel, it checks presence
	 * and pass records and may open a session that saves the entry or exit.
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
		
		// A channel with neither enter nor exit areas has no records to reconcile.
		if (!enter && !exit) {
			return;
		}
		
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
		
		boolean discard = false;
		
		// When nothing in this channel matches, a session found by findSamePlatePassSession only
		// suppresses the pass: it is marked as a discard and no new session is opened here.
		if (sameSession == null) {
			sameSession = findSamePlatePassSession(passPlate, true);
			discard = sameSession != null;
		}
		
		if (sameSession !=null) {
			if (!discard) {
				// A pass already recorded as leaving needs no further handling; only sessions
				// still waiting for payment or confirmation are completed as passing through.
				if (sameSession.getSessionState() == SessionState.WAIT_PAY || sameSession.getSessionState() == SessionState.OPEN_DIALOG) {
					handleSavePassThrough(entry, sameSession);
				}
			}
			return;
		}
		
		if (!isLocalHandle()) {
			return;
		}
		
		// Milliseconds are cleared so that passTime and the query bounds compare at whole seconds.
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND, 0);
		Date now = cl.getTime();
		
		Date passTime;

		// The last detection of the entry is used as the pass time when there is one, in
		// preference to the time of this event.
		if (entry != null && entry.latestDetectedEvent != null) {
			cl.setTimeInMillis(entry.latestDetectedEvent.getRevSysTimeMills());
			cl.set(Calendar.MILLISECOND, 0);
			passTime = cl.getTime();
		} else {
			cl.setTimeInMillis(event.getRevSysTimeMills());
			// For this camera driver the pass time is moved back 10 seconds from the time the
			// event was received.
			if ("wlyk_zsrg_ip_camera_driver".equals(event.getSource().getDriver().getName())) {
				cl.add(Calendar.SECOND, -10);
			}
			cl.set(Calendar.MILLISECOND, 0);
			passTime = cl.getTime();
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		boolean needOpenSession = false;
		if (enter) {
			String areaNo = channelArea.getEnterAreas().get(0).getArea_no();
			SearchParam preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			preseceRecordParam.addEQ("passport_number", passPlate).addEQ("medium_type", 6)
				.addEQ("area_no", areaNo).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
			preseceRecordParam.setQueryFields(new String[]{ "id", "enter_record_no", "passport_number", "medium_type", "enter_time", "area_no", "enter_plate", "enter_channel_no"});
			CarparkPresenceRecord rr = commonDaoService.selectOne(preseceRecordParam, CarparkPresenceRecord.class);
			if (rr!=null && rr.getEnter_time()!=null) {
				// An entry stamped at or after passTime already covers this detection, so
				// needOpenSession stays false.
				if (rr.getEnter_time().getTime() < passTime.getTime()) {
					//同一通道一分钟内的进场视为同一次通行
					if (passChannel.getChannelNo().equals(rr.getEnter_channel_no())) {
						// A repeated detection on the same channel within 60000 ms (one minute) of
						// the recorded entry counts as the same entry, so no second session is
						// opened for it.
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
			SearchParam preseceRecordParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			preseceRecordParam.addEQ("passport_number", passPlate).addEQ("medium_type", 6)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
			// Several exit areas are matched with IN, and a single one with EQ. An empty list
			// never reaches here, because exit is true whenever enter is false.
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
			// The car is still recorded as present in an exit area, so it left without being
			// handled and a session is opened to close that record.
			if (rr!=null) {
				needOpenSession = true;
			} else {
				SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
				searchParam.addEQ("passport_number", passPlate).addEQ("medium_type", 6)
					.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
				
				searchParam.addEQ("pass_plate", passPlate);
				if (channelArea.getExitAreas().size() != 1) {
					for (CarparkArea area : channelArea.getExitAreas()) {
						searchParam.addIN("area_no", area.getArea_no());
					}
				} else {
					searchParam.addEQ("area_no", channelArea.getExitAreas().get(0).getArea_no());
				}
				cl.setTime(now);
				cl.add(Calendar.MINUTE, -15);
				searchParam.addGTE("pass_time", cl.getTime());
				// The window runs from now minus 15 minutes to now plus 1 minute, because -15 + 16
				// = +1. For example, at 10:00:00 it covers 09:45:00 to 10:01:00.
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
								// Same one-minute rule as for entry: an exit recorded on this
								// channel less than 60000 ms before passTime is the same pass.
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
		
		if (needOpenSession) {
			// The normalised plate is written back to plateEvent before the read event is built
			// from it, so that the session and the event carry the same plate.
			if (!passPlate.equals(plateEvent.getPlateNumber())) {
				plateEvent.setPlateNumber(passPlate);
			}
			
			ReadPassportNumberEvent revent = new ReadPassportNumberEvent(plateEvent.getSource(), plateEvent.getPlateNumber(), 6, passChannel.getChannelNo());
			revent.setPlateNumber(plateEvent.getPlateNumber());
			revent.setPlateRecognizedEvent(plateEvent);
			plateEvent.setEventPassId(null);
			
			// The session always ends in invalidateSession, even if start throws, so the channel
			// never keeps this one-shot session.
			PassSession newSession = passChannel.openSessionBefore(null);
			
			try {
				newSession.setReadPassportNumberEvent(revent);
				newSession.setPlateRecognizedEvent(plateEvent);
				newSession.setAttribute("passTime", passTime);
				newSession.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH", Boolean.TRUE);
				// This interceptor turns an unpaid or unconfirmed pass-through into records. If
				// the car owes cash when leaving, the pass is saved as a cancel record with state
				// 31.
				newSession.setAttribute(SavePassDataFilterInterceptor.class.getName(), new SavePassDataFilterInterceptor() {
					
					@Override
					public void onSetSaveDataValue(SavePassData saveData, PassSession session) {
						
					}
					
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
								// On an exit-only channel, returning false cancels the session
								// after the cancel record is saved, so nothing more is saved for
								// the pass.
								if (!enter) 
								{
									session.setAttribute("GUI_CANCEL", Boolean.TRUE);
									session.setSessionState(SessionState.CANCELED);
									return false;
								}
								
								// A channel that is both an exit and an entry keeps only the
								// record for the entry area.
								session.setAttribute("ONLY_SAVE_ENTER_AREA_RECORD", Boolean.TRUE);
							} 
							else 
							{
								session.removeAttribute("ESCAPE_ORDER");
								session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
							}
						}
						if (enter) 
						{
							session.removeAttribute("ESCAPE_ORDER");
							session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
							// An entry is saved with an empty Cost, after the escape order
							// attributes are cleared.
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
}
