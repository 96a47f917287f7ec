package com.brasavo.carpark;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.CarLeftEvent;
import com.brasavo.carpark.event.app.CarLeftEvent.OriginalSourceType;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.util.List;
import java.util.Map;

public class PassEventHandler {
	
	private final PassChannel passChannel;

	/**
	 * Collects the detector and camera events of one vehicle passage on this channel, together
	 * with the session bound to it and a validity deadline.
	 */
	private static class VehiclePassEventEntry {
		private long eventPassId;
		private VehiclePassEvent beginDetectedEvent, latestDetectedEvent;
		private int detectedTimes;
		private VehiclePassEvent thoughEvent; //通过摄像机
		private VehiclePassEvent carLeaveEvent; //车辆离开感应器
		private VehiclePassEvent backEvent; //车辆后退通过
		private PassSession bindSession;
		private long validMills; //事件有效期
		private boolean bindRegPlateEvent;
		private boolean bindIo;
		private boolean maybeLeave;
		
		/**
		 * An entry is finished once any terminal event is recorded, whether a camera pass, a
		 * detector leave, or a reversal.
		 */
		public boolean isFinish(){
			if (this.thoughEvent == null && this.carLeaveEvent == null && this.backEvent == null){
				return false;
			}
			return true;
		}
	}

	/**
	 * Handles a camera pass-through report. It logs the plate, then reconciles it with the session
	 * bound to the entry, cancelling, saving or rematching depending on the session state and lane
	 * direction.
	 */
	private void handPassThroughEntry(VehiclePassEventEntry entry, VehiclePassEvent event) {
		String passPlate = getPlate(event.getPlateNumber());
		// Empty plates and the unrecognised-plate marker are ignored entirely. No picture is
		// saved, no log entry is written, and the entry is not updated.
		if (passPlate == null || passPlate.length() <= 0 || "未识别".equals(passPlate)) {
			return;
		}
		// The channel counts as an entry lane or an exit lane only if its area config lists a
		// non-empty area set. Without config both flags stay false and no session matching
		// happens, though the plate log is still saved.
		ChannelArea channelArea = (ChannelArea) (ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas()).get(passChannel.getChannelNo());
		boolean enter = false, exit = false;
		if (channelArea!=null) {
			enter = channelArea.getEnterAreas()!=null&&!channelArea.getEnterAreas().isEmpty();
			exit = channelArea.getExitAreas()!=null&&!channelArea.getExitAreas().isEmpty();
		}
		String bigPicPath = null, smallPicPath = null;
		// Picture saving is best effort. A failure leaves the path null and the recognition event
		// is still logged.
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
		// Direction 2 marks this record as a pass through the barrier rather than an arrival
		// capture.
		plateEvent.setDir(2);
		plateEvent.setDirDes("通过闸机");
		try{
			RecordSaveService recrodserive = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			// A failure to save the log is reported but does not stop the session handling below.
			recrodserive.savePlateRecognizedEvent(plateEvent, true);
		}catch(Exception ex){
			ServiceLog.getLog().error("保存车牌识别通过日志失败!", ex);
		}
		boolean hasPlate = false;
		// The no-plate marker is kept as a passPlate value but treated as plate-less, so it never
		// starts a session match.
		if(passPlate != null && passPlate.length() > 0 && !"无牌车".equals(passPlate)){
			hasPlate = true;
		}
		if (entry != null){
			long x = ServiceUtil.getServiceContext().currentTimeMillis()+15000;
			entry.thoughEvent = event;
			// The validity deadline is only ever pulled in, never pushed out. Once a car has
			// passed, the entry expires at most 15000 ms from now, e.g. a deadline 40 s away drops
			// to 15 s.
			if (entry.validMills > x){
				entry.validMills = x;
			}
			if (enter || exit){
				if (entry.bindSession == null){
					if (hasPlate){
						findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
					}
				}else{ //已经绑定会话
					SessionState bindSessionSate = entry.bindSession.getSessionState();
					// A pending session is cancelled before a new match is tried, so the same
					// entry does not keep two live sessions.
					if (bindSessionSate == SessionState.PENDING){
						// A session with no arrival event is given a synthetic left event, a
						// detector event with zero values flagged as plate-recognized. This lets
						// the session close as if the detector had fired.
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
						if (hasPlate){
							// With no passport read yet, nothing is tied to the pending dialog. It
							// is cancelled, its session invalidated and unbound, and the passing
							// plate is matched from scratch.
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
								// Clearing the pass id and nulling bindSession must come after
								// invalidation. findSessionAndHanleCarThrough then sees the entry
								// as unbound and can bind a new session.
								passChannel.invalidateSession(entry.bindSession);
								entry.bindSession.setEventPassId(null);
								entry.bindSession = null;
								findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
							}else if (exit){ //出场
								// On an exit lane a plate that matches the read passport number
								// goes straight to saving the pass, without any further checks.
								if (passPlate.equals(entry.bindSession.getReadPassportNumberEvent().getPassportNumber())){
									handleSavePassThrough(entry, entry.bindSession);
								}else{
									String sesssionPassPlate = null;
									// The plate is taken from the session only for medium type 6
									// reads that were neither manual nor user-scanned. Otherwise
									// sesssionPassPlate stays null and the fallback path is used.
									if (!entry.bindSession.getReadPassportNumberEvent().isManualTrigger() && !entry.bindSession.getReadPassportNumberEvent().isUserScan() 
											&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType()==6){
										sesssionPassPlate = getPlate(entry.bindSession.getReadPassportNumberEvent().getPassportNumber());
									}
									String saveplate = passPlate;
									boolean dirSaveSession = false;
									// The pass is written off under the dialog's plate only when
									// that plate has a presence record in the session's exit area.
									// Otherwise the dialog is cancelled and the passing plate is
									// matched again.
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
								String sesssionPassPlate = null;
								if (!entry.bindSession.getReadPassportNumberEvent().isManualTrigger() && !entry.bindSession.getReadPassportNumberEvent().isUserScan() 
										&& entry.bindSession.getReadPassportNumberEvent().getPassportMediumType()==6){
									sesssionPassPlate = getPlate(entry.bindSession.getReadPassportNumberEvent().getPassportNumber());
								}
								boolean closeSessionReOpen = false;
								if (sesssionPassPlate!=null&&sesssionPassPlate.length()>0){
									// Both plates are looked up in one IN query, so each result
									// row is credited to at most one of the two flags. A passport
									// equal to passPlate never sets sessionDb.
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
									// A registered dialog plate wins and the session is saved as
									// is. In every other combination the dialog is dropped and the
									// camera's plate is used for the entry record.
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
							// A plate-less car closes the dialog only when no passport was read or
							// the read came from a user's self-scan. A manually read passport
							// keeps its dialog open.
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
								// Unlike the plated branches, the dialog callback runs here
								// whatever the state, whether WAIT_PAY or OPEN_DIALOG.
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
						if (entry.bindSession.getCarArrivedEvent() == null){ //模拟车辆到达，车辆离开事件！
							VehicleDetectorEvent deEvent = new VehicleDetectorEvent(event.getSource(), 0, 0, event.getChannelNo());
							CarLeftEvent e = new CarLeftEvent(this, OriginalSourceType.PLATE_RECOGNIZED, event.getChannelNo(), deEvent);
							entry.bindSession.setCarLeftEvent(e);
						}
						if (hasPlate){
							if (entry.bindSession.getReadPassportNumberEvent() == null){
								findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
							}else{
								// If records were already saved for this session, a different
								// plate must not create a second pass. It is checked against
								// presence data on exit and against the saved records on entry.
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
												// The first lookup is by passport number in the exit
												// area. If no entered record is found, the latest
												// record whose enter_plate equals the passing plate
												// is tried instead.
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
													// Only records that have entered and passed, have no
													// exit yet, and carry an owner number or a real
													// passport number count here. Because && binds
													// tighter than ||, the NO_STR test guards only the
													// passport_no alternative.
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
			// Without a tracked entry, a plate on a configured lane is matched directly.
			if ((enter||exit) && hasPlate){
				findSessionAndHanleCarThrough(entry, event, passPlate, plateEvent);
			}
		}
	}

}
