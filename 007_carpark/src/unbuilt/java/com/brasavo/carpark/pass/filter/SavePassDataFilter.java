/*
 * Persists one vehicle pass. It reads the attributes of a PassSession and builds pass records for
 * every exit and entry area of the channel, along with payment transactions, discount records,
 * pending updates and data-dispatch tasks. It writes these in one SQL session and then hands the
 * dispatch tasks to the application service. doFilter is the entry point: it locks the session and
 * uses a session attribute as a done-marker, so doSaveSessionData completes successfully at most
 * once per session. doSaveSessionData calls createSavePassData to assemble a SavePassData, adds a
 * remark message and an optional plate-to-car-type memory, commits, and then moves the session to
 * WAIT_CAR_LEAVE. A SavePassDataFilterInterceptor stored in the session under its class name can
 * veto the save and alter the assembled data.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalPassDataCache;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.SavePassData;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * 会话数据尚未保存时,把通行数据保存到数据库
 */
public class SavePassDataFilter implements PassFilter {
	
	/**
	 * Session attribute key for the done-marker. doFilter sets it to Boolean.TRUE only after
	 * doSaveSessionData returns without throwing, so later filter passes on the same session skip
	 * saving.
	 */
	public static final String SAVEPASSDATASUCCESS = "SavePassDataFilter.SAVEPASSDATASUCCESS";
	/**
	 * Runs the save once per session. The whole check-and-save sequence holds the session monitor,
	 * so two threads filtering the same session cannot both see the marker missing and insert the
	 * records twice. It returns false only when the interceptor vetoes. It returns true after a
	 * save, and also when the session was already saved.
	 */
	@Override
	public boolean doFilter(final PassSession session) throws Exception {
		synchronized (session) {
			Object attr = session.getAttribute(SAVEPASSDATASUCCESS);
			if(attr == null){
				// The interceptor is optional and is looked up under its own class name. If its
				// onFilterBefore returns false, the method returns false without saving and
				// without setting the marker, so a later call on the same session will ask again.
				SavePassDataFilterInterceptor interceptor = (SavePassDataFilterInterceptor) session.getAttribute(SavePassDataFilterInterceptor.class.getName());
				if(interceptor != null){
					if(!interceptor.onFilterBefore(session)){
						return false;
					}
				}
				// If the save throws, the exception leaves this method before the marker is set,
				// so the session stays unsaved and a later doFilter call will attempt the whole
				// save again.
				doSaveSessionData(session);
				session.setAttribute(SAVEPASSDATASUCCESS, Boolean.TRUE);
			}
			return true;
		}
	}
	
	/**
	 * Assembles everything to be written for the session without inserting any pass record itself.
	 * There are side effects, though. It reads earlier records and discount rows through
	 * CommonDaoService. It takes recognition tasks out of the timeout object pool. For an escape
	 * order paid in cash, it updates that order row at once, outside the SQL session later opened
	 * by doSaveSessionData. The session must carry channelArea, passport, passport type, pass
	 * channel and car type, because all of them are dereferenced without null checks.
	 */
	public SavePassData createSavePassData(PassSession session){
		final boolean isReadCard = session.isReadCard();
		final ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
		final Date passTime = (Date) session.getAttribute("passTime");
				
		final List<CarparkPassRecord> passRecordList = new LinkedList<CarparkPassRecord>();
		final LinkedList<CarparkDispatchTask> dispatchTaskList = new LinkedList<CarparkDispatchTask>();
		LinkedList<CarparkDispatchTask> regPlateTaskList = null;
		final ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The LinkedHashSet keeps the first-seen order of picture paths and drops duplicates. A
		// picture shared by several area records (for example, the same recognition image on two
		// exit areas) therefore produces only one upload task.
		final Set<String> dispatchPicPaths = new LinkedHashSet<String>();
		// Holds the paths of pictures that were already sent during recognition. The picture loop
		// near the end skips these, so they are not queued a second time.
		final Set<String> picAlreadyDispathPaths = new HashSet<String>();
		final CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		PlateRecognizedEvent plateRecognizedEvent = session.getPlateRecognizedEvent();
		
		final Collection<Integer> confirmExceptions = session.getConfirmPassExceptions();
		final Collection<Integer> allowExceptions = session.getAllowPassExcetpions();
		final Collection<Integer> forbidExceptions = session.getForbidPassExceptions();
		// The union of the confirm, allow and forbid exception codes. Null collections are
		// skipped, so a session with no exceptions yields an empty set and a pass_state_value of
		// 0.
		Set<Integer> exceptionValueSet = new HashSet<Integer>();
		if(confirmExceptions != null){
			exceptionValueSet.addAll(confirmExceptions);
		}
		if(allowExceptions != null){
			exceptionValueSet.addAll(allowExceptions);
		}
		if(forbidExceptions != null){
			exceptionValueSet.addAll(forbidExceptions);
		}
		// Picks a single code by a fixed precedence: 6, then 7, 8, 4, 1, 9. For example, the set
		// {1, 4} gives 4, and {1, 9} gives 1. A set holding only codes outside this list, such as
		// {2}, leaves 0. Code 2 is checked separately when the entry state is chosen.
		int pass_state_value = 0;
		if(exceptionValueSet.contains(6)){
			pass_state_value = 6;
		}else if(exceptionValueSet.contains(7)){
			pass_state_value = 7;
		}else if(exceptionValueSet.contains(8)){
			pass_state_value = 8;
		}else if(exceptionValueSet.contains(4)){
			pass_state_value = 4;
		}else if(exceptionValueSet.contains(1)){
			pass_state_value = 1;
		}else if(exceptionValueSet.contains(9)){
			pass_state_value = 9;
		}
		
		// When no plate event is attached directly to the session, the method falls back to the
		// one carried by the read-passport-number event. Every later use of plateRecognizedEvent,
		// for colours, pictures and recognised plates, then sees that fallback.
		if(plateRecognizedEvent == null && session.getReadPassportNumberEvent() != null){
			plateRecognizedEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent();
		}
		
		UserSession userSession = appService.getUserSession();
		//识别时已下发的图片不再重复下发,取出识别记录的下发任务随本次保存一起处理
		if(plateRecognizedEvent != null && plateRecognizedEvent.isPicAlreadyDispath() && localHost != null && localHost.getHost_use().intValue() == 1){
			picAlreadyDispathPaths.add(plateRecognizedEvent.getPicDBPath());
			picAlreadyDispathPaths.add(plateRecognizedEvent.getPicDBSmallPath());
			regPlateTaskList = plateRecognizedEvent.removeRegRecordAndPicTaskList();
			if(regPlateTaskList != null){
				ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(regPlateTaskList);
			}
		}
		final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Stays 0 unless some capture is still in progress when a record takes its picture path,
		// in which case it becomes 6000. doSaveSessionData then delays running the dispatch tasks
		// by that many milliseconds instead of running them at once.
		long dispathServerTimeMills = 0;
		// Set to the exit record whose area equals the PASS_EXIT_AREA attribute. Only that record
		// receives fee, discount and take-over fields. When it stays null, the cost is treated as
		// an escape-order payment instead.
		CarparkPassRecord rootExitRecord = null;
		CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord) session.getAttribute("takeChargeRecord");
		Cost cost = (Cost) session.getAttribute("pass_cost");
		//车辆出场
		if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty() && session.getAttribute("ONLY_SAVE_ENTER_AREA_RECORD") == null){
			List<CarparkArea> existAreaList = (List<CarparkArea>) session.getAttribute("PASS_EXIT_AREA_LIST");
			// When PASS_EXIT_AREA_LIST is missing or empty, the last exit area of the channel is
			// used. If the attribute holds an empty list, that same list object stored in the
			// session receives the area.
			if(existAreaList == null){
				existAreaList =  new LinkedList<CarparkArea>();
			}
			//需要设置被存车区域
			if(existAreaList.isEmpty()){
				existAreaList.add(channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1));
			}
			
			final CarparkArea rootArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
			//被存车区域
			for(CarparkArea area : existAreaList){
				final CarparkPassRecord passRecord = new CarparkPassRecord();
				CarparkPresenceRecord enterRecord = null;
				// The enter presence record for this area comes from areaPresenceRecordMap, keyed
				// by area number. A missing map or key leaves enterRecord null. The record then
				// has no enter_time, which selects the no-entry branch of the state logic and the
				// earlier-record lookup further down.
				if(areaPresenceRecordMap != null){
					enterRecord = areaPresenceRecordMap.get(area.getArea_no());
				}
				if(enterRecord != null){
					// Copies every property whose name starts with enter_ from the presence record
					// to the new pass record through two bean maps. This is how enter_time,
					// enter_plate and the enter plate sources reach the exit record before the
					// state rules compare them.
					JavaBeanMap map1 = new JavaBeanMap(enterRecord);
					JavaBeanMap map2 = new JavaBeanMap(passRecord);
					Set<String> nemes = map1.keySet();
					String enter_ = "enter_";
					for(String nem : nemes){
						if(nem.startsWith(enter_)){
							map2.put(nem, map1.get(nem));
						}
					}
					passRecord.setSecret_free_payment(enterRecord.getSecret_free_payment());
					
					passRecord.setPlate_color(enterRecord.getPlate_color());
					passRecord.setCar_logo(enterRecord.getCar_logo());
					passRecord.setCar_color(enterRecord.getCar_color());
					// The visit authorisation number is copied only when it is non-empty. An empty
					// value on the presence record therefore leaves the pass record's field unset
					// rather than empty.
					if(enterRecord.getVisit_auth_no() != null && enterRecord.getVisit_auth_no().length() > 0){
						passRecord.setVisit_auth_no(enterRecord.getVisit_auth_no());
					}
					
					passRecord.setOccupy_plate(enterRecord.getOccupy_plate());
					passRecord.setOccupy_end_time(enterRecord.getOccupy_end_time());
					passRecord.setOccupy_passport_type_no(enterRecord.getOccupy_passport_type_no());
				}
				
				// Each area record gets its own id from the local sequence, and the exit record
				// number is "C" followed by that id. For example, id 1052 gives C1052.
				// Transactions and discount records later reference that number.
				long passRecordId = appService.createLocalRecordSeq("ck_carpark_pass_record_seq");
				passRecord.setId(passRecordId);
				
				passRecord.setExit_record_no(new StringBuilder("C").append(passRecord.getId()
						.toString()).toString());
				passRecord.setCreated_time(ServiceUtil.getNow());
				
				//车辆出场时刻的 册号,车辆通行类型,卡片类型
				passRecord.setPassport_no(session.getPassport().getPassport_no());
				passRecord.setPassport_number(session.getPassport().getPassport_number());
				passRecord.setMedium_type(session.getPassport().getMedium_type());
				passRecord.setPass_type(session.getPassportType().getPass_type());//通行类型
				passRecord.setPassport_type_no(session.getPassportType().getPassport_type_no());
				passRecord.setPassport_type_name(session.getPassportType().getPassport_type_name());
				// Owner fields are filled only when the session has a car owner. The occupied
				// space takes the passport's space_reg_no when it is non-empty; otherwise it falls
				// back to the passport's registered plate.
				if(session.getCarOwner() != null){
					passRecord.setCar_owner_no(session.getCarOwner().getCar_owner_no());
					passRecord.setCar_owner_name(session.getCarOwner().getCar_owner_name());
					// The owner address goes through ServiceUtil.getString with a limit of 100.
					passRecord.setCar_owner_addr(ServiceUtil.getString(session.getCarOwner().getAddress(),100));
					
					if(session.getPassport().getSpace_reg_no() != null && session.getPassport().getSpace_reg_no().length() != 0){
						passRecord.setOccupy_space_reg_no(session.getPassport().getSpace_reg_no());
					}else{
						passRecord.setOccupy_space_reg_no(session.getPassport().getRegister_plate());
					}
				}
				
				passRecord.setArea_no(area.getArea_no());
				passRecord.setParent_area_no(area.getParent_area_no());
				passRecord.setArea_level(area.getArea_level());
				passRecord.setArea_name(area.getArea_name());
				
				passRecord.setPass_time(passTime);
				// Chooses the pass plate. For card reads, a non-empty GUI_INPUT_PLATE wins.
				// Otherwise the session's pass plate is used, and null becomes "". For example, a
				// card read with no GUI input and no session plate stores "", so pass_plate and
				// exit_plate are never null.
				String sessionPassPlate = null;
				if(isReadCard){
					sessionPassPlate = (String) session.getAttribute("GUI_INPUT_PLATE");
				}
				if(sessionPassPlate == null || sessionPassPlate.length() == 0){
					sessionPassPlate = session.getPassPlate();
				}
				if(sessionPassPlate == null){
					sessionPassPlate = "";
				}
				passRecord.setPass_plate(sessionPassPlate);
				// Recognition colour, logo and vehicle colour replace the values copied from the
				// enter record only when each is non-empty. An empty recognition value keeps what
				// entry stored.
				if(plateRecognizedEvent != null){
					if(plateRecognizedEvent.getPlateColor() != null && plateRecognizedEvent.getPlateColor().length() > 0){
						passRecord.setPlate_color(ServiceUtil.getString(plateRecognizedEvent.getPlateColor(), 15));
					}
					if(plateRecognizedEvent.getCarLogo() != null && plateRecognizedEvent.getCarLogo().length() > 0){
						passRecord.setCar_logo(ServiceUtil.getString(plateRecognizedEvent.getCarLogo(), 45));
					}
					if(plateRecognizedEvent.getVehicleColor() != null && plateRecognizedEvent.getVehicleColor().length() > 0){
						passRecord.setCar_color(ServiceUtil.getString(plateRecognizedEvent.getVehicleColor(), 15));
					}
				}
				passRecord.setExit_time(passTime);
				passRecord.setExit_channel_no(session.getPassChannel().getChannelNo());
				passRecord.setExit_channel_name(session.getPassChannel().getChannel().getChannel_name());
				
				passRecord.setExit_car_type_no(session.getCarType().getCar_type_no());
				passRecord.setExit_car_type_name(session.getCarType().getCar_type_name());
				
				String defaultCarTypeNo = (String) session.getAttribute("DEFAULT_CARTYPE_NO");
				passRecord.setExit_default_car_type_no(defaultCarTypeNo);
				
				passRecord.setExit_plate(passRecord.getPass_plate());
				// The OBU plate is stored only when the detected pass event reports media type OBU
				// and carries a non-empty plate. A video detection leaves exit_obu_plate unset, so
				// the OBU comparison below is skipped.
				if(session.getReadPassportNumberEvent() != null && 
						session.getReadPassportNumberEvent().getDetectedPassEvent() != null 
						&& session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber() != null 
						&& session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber().length() > 0 
						&& session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU){
					passRecord.setExit_obu_plate(session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber());
				}
				if(plateRecognizedEvent != null){
					passRecord.setExit_reg_plate(plateRecognizedEvent.getPlateNumber());
				}
				// exit_plate_source is set by the first rule that matches. Manual trigger gives 1.
				// A user scan with a plate gives 5. A card read gives 6. An OBU plate gives 3 if
				// it equals the exit plate, otherwise 2. A recognised plate gives 0 if equal; if
				// different, it gives 2 in OPEN_DIALOG and 4 otherwise. For example, recognised
				// A123 with exit plate A128 and no dialog gives 4. An empty exit plate leaves the
				// source null.
				if(passRecord.getExit_plate() != null && passRecord.getExit_plate().length() > 0 ){
					if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()){
						passRecord.setExit_plate_source(1);
					}else if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getPlateNumber() != null){
						passRecord.setExit_plate_source(5);
					}else if(session.isReadCard()){
						passRecord.setExit_plate_source(6);
					}else if(passRecord.getExit_obu_plate() != null && passRecord.getExit_obu_plate().length() > 0){
						if(passRecord.getExit_plate().equals(passRecord.getExit_obu_plate())){
							passRecord.setExit_plate_source(3);
						}else{
							passRecord.setExit_plate_source(2);
						}
					}else if(passRecord.getExit_reg_plate() != null && passRecord.getExit_reg_plate().length() > 0){
						if(passRecord.getExit_plate().equals(passRecord.getExit_reg_plate())){
							passRecord.setExit_plate_source(0);
						}else{
							if(session.getSessionState() == PassSession.SessionState.OPEN_DIALOG){
								passRecord.setExit_plate_source(2);
							}else{
								passRecord.setExit_plate_source(4);
							}
						}
					}
				}
				if(localHost != null){
					passRecord.setExit_host_no(localHost.getHost_no());
					passRecord.setExit_host_name(localHost.getHost_name());
				}
				// Duty number and user come from the logged-in user session. Without a duty number
				// the number is "0", and without a user or user session the code "admin" and a
				// fixed administrator name are written. Transactions later copy these exit duty
				// fields.
				if(userSession != null){
					if(userSession.getDutyNumber() != null){
						passRecord.setExit_duty_no(userSession.getDutyNumber().getDuty_no());
					}else{
						passRecord.setExit_duty_no("0");
					}
					if(userSession.getUser() != null){
						passRecord.setExit_duty_user_code(userSession.getUser().getUser_code());
						passRecord.setExit_duty_user_name(userSession.getUser().getUser_name());
					}else{
						passRecord.setExit_duty_user_code("admin");
						passRecord.setExit_duty_user_name("超级管理员");
					}
				}else{
					passRecord.setExit_duty_no("0");
					passRecord.setExit_duty_user_code("admin");
					passRecord.setExit_duty_user_name("超级管理员");
				}
				
				// getLanState also accepts a session without a passport-number read event.
				passRecord.setExit_lan_state(getLanState(session));
				//入场和出场都要设置图片路径
				if(plateRecognizedEvent != null){
					// Recognition pictures are set first. Because each capture branch below fills
					// a field only while it is empty, the recognition car picture takes priority
					// over a capture with picture_use 1.
					passRecord.setExit_car_pic(plateRecognizedEvent.getPicDBPath());
					passRecord.setExit_plate_pic(plateRecognizedEvent.getPicDBSmallPath());
				}
				// Goes through the read event's captures. picture_use selects the target field: 1
				// is car, 4 is face, 8 is certificate, 2 is trail, 16 is body. The first usable
				// capture per field wins. A capture with a null or cancelled handle is skipped. A
				// finished handle is used only if its result is Integer 0. An unfinished one is
				// used anyway and sets the 6000 ms dispatch delay. Exceptions from a handle are
				// caught and leave the field as it was.
				if(session.getReadPassportNumberEvent() != null){
					List<CaptureEvent> capList = session.getReadPassportNumberEvent().getCaptures();
					if(capList != null && !capList.isEmpty()){
						final RecordSaveService rService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
						for(CaptureEvent cevent : capList){
							if(cevent.getPicture_use() == 1){
								if(passRecord.getExit_car_pic() == null || passRecord.getExit_car_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setExit_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											// The capture is still running, so its local path is
											// stored now on the assumption that the file will
											// exist later. The 6000 ms delay postpones dispatching
											// so the upload is attempted after the capture has had
											// time to finish.
											dispathServerTimeMills = 6000;
											passRecord.setExit_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}else if(cevent.getPicture_use() == 4){
								// Face capture, handled like the car picture: the first
								// finished-with-0 or still-running capture fills exit_face_pic.
								if(passRecord.getExit_face_pic() == null || passRecord.getExit_face_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setExit_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setExit_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}else if(cevent.getPicture_use() == 8){
								// Certificate capture. The entry side has no such branch, so only
								// exit records carry certificate_pic, which discount records later
								// copy from the root exit record.
								if(passRecord.getCertificate_pic() == null || passRecord.getCertificate_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setCertificate_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setCertificate_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}else if(cevent.getPicture_use() == 2){
								// Trail capture, handled the same way, filling exit_car_trail_pic.
								if(passRecord.getExit_car_trail_pic() == null || passRecord.getExit_car_trail_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setExit_car_trail_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setExit_car_trail_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}else if(cevent.getPicture_use() == 16){
								// Body capture, handled the same way, filling exit_car_body_pic.
								if(passRecord.getExit_car_body_pic() == null || passRecord.getExit_car_body_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setExit_car_body_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setExit_car_body_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}
						}
					}
				}
				
				// Queues the car, plate, face and certificate picture paths that are non-empty for
				// upload. The set collapses the same path seen on several records into one task.
				if(passRecord.getExit_car_pic() != null && passRecord.getExit_car_pic().length() > 0){
					dispatchPicPaths.add(passRecord.getExit_car_pic());
				}
				
				if(passRecord.getExit_plate_pic() != null && passRecord.getExit_plate_pic().length() > 0){
					dispatchPicPaths.add(passRecord.getExit_plate_pic());
				}
				if(passRecord.getExit_face_pic() != null && passRecord.getExit_face_pic().length() > 0){
					dispatchPicPaths.add(passRecord.getExit_face_pic());
				}
				if(passRecord.getCertificate_pic() != null && passRecord.getCertificate_pic().length() > 0){
					dispatchPicPaths.add(passRecord.getCertificate_pic());
				}
				// The remark starts empty here. doSaveSessionData later writes the release message
				// into exit_remark just before inserting.
				passRecord.setExit_remark(null);
				// pass_type 2 records the passport deadline and pass_type 1 records the balance.
				// Any other pass type leaves both exit fields unset.
				if(passRecord.getPass_type() != null && passRecord.getPass_type() == 2){
					passRecord.setExit_valid_date(session.getPassport().getDeadline());
				}
				if(passRecord.getPass_type() != null && passRecord.getPass_type() == 1){
					passRecord.setExit_balance(session.getPassport().getBalance());
				}
				passRecord.setPass_state_value(pass_state_value);
				passRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				passRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				// State for an exit record. Without enter_time it starts at 1, and a source of 1,
				// 2 or 5 promotes it to 3, 4 or 7. With enter_time, a plate different from the
				// enter plate gives 2. With the same plate, the exit source is used first, then
				// the enter source. Example: entered A123 with source 2, recognised A128 at entry,
				// leaving as A123 with source 0 gives 4, because the entry plate differs from the
				// recognised one.
				int state = 0;
				if(passRecord.getEnter_time() == null){
					state = 1;
					if(passRecord.getExit_plate() != null && passRecord.getExit_plate().length() > 0 && passRecord.getExit_plate_source() != null){
						if(passRecord.getExit_plate_source() == 1){
							state = 3;
						}else if(passRecord.getExit_plate_source() == 2){
							state = 4;
						}else if(passRecord.getExit_plate_source() == 5){
							state = 7;
						}
					}
				}else if(passRecord.getExit_plate() != null && passRecord.getExit_plate().length() > 0){
					if(!passRecord.getExit_plate().equals(passRecord.getEnter_plate())){
						state = 2;
					}else{
						if(passRecord.getExit_plate_source() != null){
							if(passRecord.getExit_plate_source() == 1){
								state = 3;
							}else if(passRecord.getExit_plate_source() == 2){
								state = 4;
							}else if(passRecord.getExit_plate_source() == 5){
								state = 7;
							}
						}
						if(state == 0
								&& passRecord.getEnter_plate() != null && passRecord.getEnter_plate().length() > 0){
							if(passRecord.getEnter_plate_source() != null){
								if(passRecord.getEnter_plate_source() == 1){
									state = 3;
								}else if(passRecord.getEnter_plate_source() == 2){
									// For an entry whose plate was edited (source 2), the edited
									// plate is compared with the recognised plate, or with the OBU
									// plate when no recognition exists. A mismatch gives 4. When
									// neither plate is known, the result is 3.
									String plate1 = passRecord.getEnter_reg_plate();
									if(plate1 == null || plate1.length() == 0){
										plate1 = passRecord.getEnter_obu_plate();
									}
									if(plate1 != null && plate1.length() > 0){
										if(!passRecord.getEnter_plate().equals(plate1)){
											state = 4;
										}
									}else{
										state = 3;
									}
								}else if(passRecord.getEnter_plate_source() == 5){
									state = 7;
								}
							}
						}
					}
				}
				// The explicit SAVE_PASS_STATE attribute overrides everything. Next,
				// UNPAY_OR_UNCONFIRM_THROUGH forces 31. Only otherwise is the computed state used.
				// The entry loop applies the same order.
				if(session.getAttribute("SAVE_PASS_STATE") != null){
					passRecord.setRecord_state((Integer) session.getAttribute("SAVE_PASS_STATE"));
				} else if(session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null){
					passRecord.setRecord_state(31);
				}else{
					passRecord.setRecord_state(state);
				}
				// The generic pass_ fields mirror the exit side, so queries on the pass columns
				// work the same for entry and exit records.
				passRecord.setPass_channel_no(passRecord.getExit_channel_no());
				passRecord.setPass_duty_user_code(passRecord.getExit_duty_user_code());
				passRecord.setPass_host_no(passRecord.getExit_host_no());
				passRecord.setPass_car_type_no(passRecord.getExit_car_type_no());
				
				// When there is no presence record, the method looks up the latest earlier record
				// in the same area for the same passport number and medium type. The pagination
				// asks for one row and skips counting. If that record was entered, never exited
				// and carries removal data, its removal user and times are carried over to this
				// exit record.
				if(enterRecord == null){
					Pagination xp = new Pagination();
					xp.setNeedQueryCount(false);
					xp.setRecordsCount(1);
					xp.setGotoPage(1);
					xp.setPageSize(1);
					
					SearchParam sp1 = new SearchParam();
					sp1.addEQ("area_no", passRecord.getArea_no());
					sp1.addEQ("passport_number", passRecord.getPassport_number());
					sp1.addEQ("medium_type", passRecord.getMedium_type());
					sp1.addLT("pass_time", passRecord.getPass_time());
					sp1.setOrder_by("pass_time DESC");
					sp1.setQueryFields(new String[]{"id", "enter_time", "exit_time",
							"remove_user_code", "remove_user_name", "remove_enter_time", "remove_op_time"});
					
					CarparkPassRecord entp = commonDaoService.selectOne(sp1, CarparkPassRecord.class, xp);
					if(entp != null){
						if(entp.getEnter_time() != null && entp.getExit_time() == null && entp.getRemove_op_time() != null 
								&& entp.getRemove_user_code() != null){
							passRecord.setRemove_enter_time(entp.getRemove_enter_time());
							passRecord.setRemove_op_time(entp.getRemove_op_time());
							passRecord.setRemove_user_code(entp.getRemove_user_code());
							passRecord.setRemove_user_name(entp.getRemove_user_name());
						}
					}
				}
				
				// Only the record for the root exit area gets the take-over or change fields and
				// the cost fields. If several exit areas are saved, the others carry plain pass
				// data only.
				if(rootArea != null && rootArea.getArea_no().equals(area.getArea_no())){
					rootExitRecord = passRecord;
					if(takeChargeRecord != null){
						// The taken plate is the presence record's passport number when that
						// number is non-empty and medium_type is 6; otherwise it is the enter
						// plate. The passport type prefers enter_passport_type_no and falls back
						// to passport_type_no.
						if(takeChargeRecord.getPassport_number() != null && takeChargeRecord.getPassport_number().length() > 0 &&
								takeChargeRecord.getMedium_type() != null && takeChargeRecord.getMedium_type().intValue() == 6){
							passRecord.setTake_plate_number(takeChargeRecord.getPassport_number());
						}else{
							passRecord.setTake_plate_number(takeChargeRecord.getEnter_plate());
						}
						passRecord.setTake_enter_time(takeChargeRecord.getEnter_time());
						if(takeChargeRecord.getEnter_passport_type_no() != null && takeChargeRecord.getEnter_passport_type_no().length() > 0){
							passRecord.setTake_passport_type_no(takeChargeRecord.getEnter_passport_type_no());
						}else{
							passRecord.setTake_passport_type_no(takeChargeRecord.getPassport_type_no());
						}
					}else{
						// The occupy-charge record is consulted only when there is no take-charge
						// record. It fills the change_ fields, and only if its enter plate is
						// non-null.
						CarparkPresenceRecord occupyChargeRecord = (CarparkPresenceRecord) session.getAttribute("occupyChargeRecord");
						if(occupyChargeRecord != null && occupyChargeRecord.getEnter_plate() != null){
							passRecord.setChange_plate(occupyChargeRecord.getEnter_plate());
							passRecord.setChange_enter_time(occupyChargeRecord.getEnter_time());
							passRecord.setChange_pass_type_no(occupyChargeRecord.getPassport_type_no());
						}
					}
					
					// Fee figures come from the session Cost. already_paid_times is the size of
					// the already-paid list, or 0 when the list is null.
					if(cost != null){
						passRecord.setExit_fee_time_length(cost.getChargeTimeMinutes());
						passRecord.setExit_should_charge(cost.getShouldCharged());
						passRecord.setPeriod_multi_start(cost.getPeriod_multi_start());
						passRecord.setPeriod_multi_received(cost.getPeriod_multi_received());
						passRecord.setPeriod_multi_free(cost.getPeriod_multi_free());
						passRecord.setNext_period_multi_start(cost.getNext_period_multi_start());
						passRecord.setNext_period_multi_cur(cost.getNext_period_multi_cur());
						passRecord.setExit_fee_start_time(cost.getCharge_start_time());
						passRecord.setDiscount_money(cost.getDiscountMoney());
						passRecord.setAlready_paid(cost.getAlready_paid());
						passRecord.setAlready_paid_method(cost.getAlready_paid_method());
						passRecord.setAlready_paid_scene(cost.getAlready_paid_scene());
						passRecord.setAlready_paid_charge_org(cost.getAlready_paid_charge_org());
						passRecord.setAlready_paid_time(cost.getAlready_paid_time());
						if(cost.getAlreadyPaidList() != null){
							passRecord.setAlready_paid_times(cost.getAlreadyPaidList().size());
						}else{
							passRecord.setAlready_paid_times(0);
						}
						passRecord.setDeduct_money(cost.getDeduct_money());
						passRecord.setCash_pay(cost.getCash());
						
						// Only the first discount's details are copied, while discount_times holds
						// the count. For example, three discounts give discount_times 3 with the
						// first discount's project and merchant.
						final List<CarparkPassDiscount> discountList = cost.getDiscountList();
						if(discountList != null && !discountList.isEmpty()){
							passRecord.setDiscount_times(discountList.size());
							CarparkPassDiscount c = discountList.get(0);
							passRecord.setDiscount_project_no(c.getDiscount_project_no());
							passRecord.setDiscount_project_name(c.getDiscount_project_name());
							passRecord.setDiscount_merchant_type(c.getDiscount_merchant_type());
							passRecord.setDiscount_merchant_no(c.getDiscount_merchant_no());
							passRecord.setDiscount_merchant_name(c.getDiscount_merchant_name());
							passRecord.setDiscount_method(c.getDiscount_method());
							passRecord.setDiscount_source(c.getDiscount_source());
							passRecord.setDiscount_value(c.getDiscount_value());
							passRecord.setDiscount_time(c.getDiscount_time());
						}else{
							passRecord.setDiscount_times(0);
						}
					}
				}
				passRecordList.add(passRecord);
			}//end for
		}
	
		//车辆入场
		if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()){
			// A pre-reserved entry id is used for the first entry area only and then cleared. For
			// example, with PRE_ENTRY_RECORD_ID 500 and two entry areas, the first record gets id
			// 500 and the second a fresh sequence value.
			Long preEntryRecordId = (Long) session.getAttribute("PRE_ENTRY_RECORD_ID");
			for(CarparkArea area : channelArea.getEnterAreas()){
				CarparkPassRecord passRecord = new CarparkPassRecord();
				long passRecordId;
				if(preEntryRecordId != null){
					passRecordId = preEntryRecordId;
					preEntryRecordId = null;
				}else{
					passRecordId = appService.createLocalRecordSeq("ck_carpark_pass_record_seq");
				}
				passRecord.setId(passRecordId);
				passRecord.setEnter_record_no(new StringBuilder("C").append(passRecord.getId().toString()).toString());
				
				passRecord.setCreated_time(ServiceUtil.getNow());
				//车辆入场时刻的 册号,车辆通行类型,卡片类型
				passRecord.setPassport_no(session.getPassport().getPassport_no());
				passRecord.setPassport_number(session.getPassport().getPassport_number());
				passRecord.setMedium_type(session.getPassport().getMedium_type());
				passRecord.setPass_type(session.getPassportType().getPass_type());//通行类型
				passRecord.setPassport_type_no(session.getPassportType().getPassport_type_no());
				passRecord.setPassport_type_name(session.getPassportType().getPassport_type_name());
				if(session.getCarOwner() != null){
					passRecord.setCar_owner_no(session.getCarOwner().getCar_owner_no());
					passRecord.setCar_owner_name(session.getCarOwner().getCar_owner_name());
					passRecord.setCar_owner_addr(ServiceUtil.getString(session.getCarOwner().getAddress(),100));
					if(session.getPassport().getSpace_reg_no() != null && session.getPassport().getSpace_reg_no().length() != 0){
						passRecord.setOccupy_space_reg_no(session.getPassport().getSpace_reg_no());
					}else{
						passRecord.setOccupy_space_reg_no(session.getPassport().getRegister_plate());
					}
				}
				
				passRecord.setArea_no(area.getArea_no());
				passRecord.setParent_area_no(area.getParent_area_no());
				passRecord.setArea_level(area.getArea_level());
				passRecord.setArea_name(area.getArea_name());
				
				passRecord.setPass_time(passTime);
				
				// Same plate choice as the exit side: card GUI input first, then the session
				// plate, then "".
				String sessionPassPlate = null;
				if(isReadCard){
					sessionPassPlate = (String) session.getAttribute("GUI_INPUT_PLATE");
				}
				if(sessionPassPlate == null || sessionPassPlate.length() == 0){
					sessionPassPlate = session.getPassPlate();
				}
				if(sessionPassPlate == null){
					sessionPassPlate = "";
				}
				passRecord.setPass_plate(sessionPassPlate);
				passRecord.setEnter_passport_type_no(session.getPassportType().getPassport_type_no());
				// The visit authorisation is stored only on the entry record whose area number
				// equals the visit car's visit area.
				if(session.getVisitCar() != null && area.getArea_no().equals(session.getVisitCar().getVisit_area_no())){
					passRecord.setVisit_auth_no(session.getVisitCar().getVisit_auth_no());
				}
				// Unlike the exit side, colour, logo and vehicle colour are set whenever a
				// recognition event exists, even when a value is null or empty.
				if(plateRecognizedEvent != null){
					passRecord.setPlate_color(ServiceUtil.getString(plateRecognizedEvent.getPlateColor(),15));
					passRecord.setCar_logo(ServiceUtil.getString(plateRecognizedEvent.getCarLogo(),45));
					passRecord.setCar_color(ServiceUtil.getString(plateRecognizedEvent.getVehicleColor(),15));
				}
				
				passRecord.setEnter_time(passTime);
				passRecord.setEnter_channel_no(session.getPassChannel().getChannelNo());
				passRecord.setEnter_channel_name(session.getPassChannel().getChannel().getChannel_name());
				
				passRecord.setEnter_car_type_no(session.getCarType().getCar_type_no());
				passRecord.setEnter_car_type_name(session.getCarType().getCar_type_name());
				
				String defaultCarTypeNo = (String) session.getAttribute("DEFAULT_CARTYPE_NO");
				passRecord.setEnter_default_car_type_no(defaultCarTypeNo);
				passRecord.setEnter_plate(passRecord.getPass_plate());

				// Change-of-pass-type details are stored only for areas with level above 1, taken
				// from the changePassTypeRecord attribute when it has an enter plate.
				if(area.getArea_level() > 1){
					CarparkPresenceRecord changePassTypeRecord = (CarparkPresenceRecord) session.getAttribute("changePassTypeRecord");
					if(changePassTypeRecord != null && changePassTypeRecord.getEnter_plate() != null){
						passRecord.setChange_plate(changePassTypeRecord.getEnter_plate());
						passRecord.setChange_enter_time(changePassTypeRecord.getEnter_time());
						passRecord.setChange_pass_type_no(changePassTypeRecord.getPassport_type_no());
					}
				}
				// Duty fields are filled before the plate source is chosen. The source-2 branches
				// copy enter_duty_user_name into the plate-modify user name, so moving this block
				// after them would leave that name null.
				if(userSession != null){
					if(userSession.getDutyNumber() != null){
						passRecord.setEnter_duty_no(userSession.getDutyNumber().getDuty_no());
					}else{
						passRecord.setEnter_duty_no("0");
					}
					if(userSession.getUser() != null){
						passRecord.setEnter_duty_user_code(userSession.getUser().getUser_code());
						passRecord.setEnter_duty_user_name(userSession.getUser().getUser_name());
					}else{
						passRecord.setEnter_duty_user_code("admin");
						passRecord.setEnter_duty_user_name("超级管理员");
					}
				}else{
					passRecord.setEnter_duty_no("0");
					passRecord.setEnter_duty_user_code("admin");
					passRecord.setEnter_duty_user_name("超级管理员");
				}
				
				if(session.getReadPassportNumberEvent() != null && 
						session.getReadPassportNumberEvent().getDetectedPassEvent() != null 
						&& session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber() != null && session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber().length() > 0 
						&& session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU){
					passRecord.setEnter_obu_plate(session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber());
				}
				if(plateRecognizedEvent != null){
					passRecord.setEnter_reg_plate(plateRecognizedEvent.getPlateNumber());
				}
				
				// Same source rules as the exit side. When the chosen source is 2, the pass time
				// and the duty user are also recorded as the plate modification time and user.
				if(passRecord.getEnter_plate() != null && passRecord.getEnter_plate().length() > 0 ){
					if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()){
						passRecord.setEnter_plate_source(1);
					}else if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getPlateNumber() != null){
						passRecord.setEnter_plate_source(5);
					}else if(session.isReadCard()){
						passRecord.setEnter_plate_source(6);
					}else if(passRecord.getEnter_obu_plate() != null && passRecord.getEnter_obu_plate().length() > 0){
						if(passRecord.getEnter_plate().equals(passRecord.getEnter_obu_plate())){
							passRecord.setEnter_plate_source(3);
						}else{
							passRecord.setEnter_plate_source(2);
							passRecord.setEnter_plate_modify_time(passTime);
							passRecord.setEnter_plate_modify_user_name(passRecord.getEnter_duty_user_name());
						}
					}else if(passRecord.getEnter_reg_plate() != null && passRecord.getEnter_reg_plate().length() > 0){
						if(passRecord.getEnter_plate().equals(passRecord.getEnter_reg_plate())){
							passRecord.setEnter_plate_source(0);
						}else{
							if(session.getSessionState() == PassSession.SessionState.OPEN_DIALOG){
								passRecord.setEnter_plate_source(2);
								passRecord.setEnter_plate_modify_time(passTime);
								passRecord.setEnter_plate_modify_user_name(passRecord.getEnter_duty_user_name());
							}else{
								passRecord.setEnter_plate_source(4);
							}
						}
					}
				}
				
				if(localHost != null){
					passRecord.setEnter_host_no(localHost.getHost_no());
					passRecord.setEnter_host_name(localHost.getHost_name());
				}
				
				
				// The entry record takes the same LAN state as an exit record would, computed from
				// the session and current host connectivity.
				passRecord.setEnter_lan_state(getLanState(session));
				
				//入场和出场都要设置图片路径
				if(plateRecognizedEvent != null){
					passRecord.setEnter_car_pic(plateRecognizedEvent.getPicDBPath());
					passRecord.setEnter_plate_pic(plateRecognizedEvent.getPicDBSmallPath());
				}
				// Same capture handling as the exit side, for picture uses 1, 4, 2 and 16. Any
				// still-running capture sets the 6000 ms dispatch delay.
				if(session.getReadPassportNumberEvent() != null){
					List<CaptureEvent> capList = session.getReadPassportNumberEvent().getCaptures();
					if(capList != null && !capList.isEmpty()){
						RecordSaveService rService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
						for(CaptureEvent cevent : capList){
							if(cevent.getPicture_use() == 1){
								if(passRecord.getEnter_car_pic() == null || passRecord.getEnter_car_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setEnter_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setEnter_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}else if(cevent.getPicture_use() == 4){
								if(passRecord.getEnter_face_pic() == null || passRecord.getEnter_face_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setEnter_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setEnter_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}else if(cevent.getPicture_use() == 2){
								if(passRecord.getEnter_car_trail_pic() == null || passRecord.getEnter_car_trail_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setEnter_car_trail_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setEnter_car_trail_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}else if(cevent.getPicture_use() == 16){
								if(passRecord.getEnter_car_body_pic() == null || passRecord.getEnter_car_body_pic().length() == 0){
									try {
										if(cevent.getCaptureHandle() == null || cevent.getCaptureHandle().isCancelled()){
											continue;
										}
										if(cevent.getCaptureHandle().isDone()){
											Integer x = (Integer) cevent.getCaptureHandle().getResult();
											if(x != null && x == 0){
												passRecord.setEnter_car_body_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											}
										}else{
											dispathServerTimeMills = 6000;
											passRecord.setEnter_car_body_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
										}
									} catch (Exception e) {
									}
								}
							}
						}
					}
				}
				if(passRecord.getPass_type() != null && passRecord.getPass_type() == 2){
					passRecord.setEnter_valid_date(session.getPassport().getDeadline());
				}
				if(passRecord.getPass_type() != null && passRecord.getPass_type() == 1){
					passRecord.setEnter_balance(session.getPassport().getBalance());
				}
				passRecord.setPass_state_value(pass_state_value);
				// Exception code 2 forces state 5. Otherwise the enter plate source maps 1 to 3, 2
				// to 4 and 5 to 7, and any other source or no source gives 0.
				int state;
				if(exceptionValueSet.contains(2)){
					state = 5;
				}else{
					state = 0;
					if(passRecord.getEnter_plate_source() == null){
						state = 0;
					}else if(passRecord.getEnter_plate_source() == 1){
						state = 3;
					}else if(passRecord.getEnter_plate_source() == 2){
						state = 4;
					}else if(passRecord.getEnter_plate_source() == 5){
						state = 7;
					}
				}
				if(session.getAttribute("SAVE_PASS_STATE") != null){
					passRecord.setRecord_state((Integer) session.getAttribute("SAVE_PASS_STATE"));
				} else if(session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null){
					passRecord.setRecord_state(31);
				}else{
					passRecord.setRecord_state(state);
				}
				passRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				passRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				
				passRecord.setPass_channel_no(passRecord.getEnter_channel_no());
				passRecord.setPass_duty_user_code(passRecord.getEnter_duty_user_code());
				passRecord.setPass_host_no(passRecord.getEnter_host_no());
				passRecord.setPass_car_type_no(passRecord.getEnter_car_type_no());
				// Queues the non-empty entry car, plate and face picture paths for upload. The
				// same set as the exit side removes duplicates.
				if(passRecord.getEnter_car_pic() != null && passRecord.getEnter_car_pic().length() > 0){
					dispatchPicPaths.add(passRecord.getEnter_car_pic());
				}
				
				if(passRecord.getEnter_plate_pic() != null && passRecord.getEnter_plate_pic().length() > 0){
					dispatchPicPaths.add(passRecord.getEnter_plate_pic());
				}
				if(passRecord.getEnter_face_pic() != null && passRecord.getEnter_face_pic().length() > 0){
					dispatchPicPaths.add(passRecord.getEnter_face_pic());
				}
				
				passRecordList.add(passRecord);
			}//end for
		}//end 车辆入场
		
		List<CarparkTransaction> trasactionList = null;
		List<CarparkDiscountRecord> dicountRecordList = null;
		List<CommonParam> updateList = null;
		CarparkTransaction deductTansaction = null;
		
		// Money is recorded only when a Cost exists. With a root exit record, cash above zero
		// becomes a transaction with pay method 0, and a deduction above zero becomes one with pay
		// method 1, which is also returned as deductTansaction. For example, cash 5.00 and
		// deduction 0 give a single cash transaction.
		if(cost != null){//收取通道费用
			if(rootExitRecord != null){
				if(cost.getCash() != null && cost.getCash().doubleValue() > 0){
					if(trasactionList == null){
						trasactionList = new LinkedList<CarparkTransaction>();
					}
					CarparkTransaction t = createCarparkTransaction(rootExitRecord, cost, cost.getCash(),0);
					trasactionList.add(t);
				}
				
				if(cost.getDeduct_money() != null && cost.getDeduct_money().doubleValue() > 0){//=0 不生成扣费记录
					if(trasactionList == null){
						trasactionList = new LinkedList<CarparkTransaction>();
					}
					CarparkTransaction t = createCarparkTransaction(rootExitRecord, cost, cost.getDeduct_money(),1);
					trasactionList.add(t);
					deductTansaction = t;
				}
				// Each discount is handled in one of three ways. A discount without an id becomes
				// a new record. A method-3 discount with an amount above zero becomes a new
				// method-0 record. Any other discount updates its existing row by id and queues a
				// dispatch of that row.
				List<CarparkPassDiscount> pList = cost.getDiscountList();
				if(pList != null && !pList.isEmpty()){
					for(CarparkPassDiscount d : pList){
						if(d.getId() == null){
							if(dicountRecordList == null){
								dicountRecordList = new LinkedList<CarparkDiscountRecord>();
							}
							
							// The discount is converted to a discount record through a bean map,
							// so same-named properties carry over. The exit side, passport type
							// and a fresh id from the discount sequence are then set, and the
							// discount number is "C" plus that id.
							CarparkDiscountRecord rd = (CarparkDiscountRecord) new JavaBeanMap(new JavaBeanMap(d).toMap()).toJavaBean(CarparkDiscountRecord.class);
							rd.setPassport_type_no(rootExitRecord.getPassport_type_no());
							rd.setPassport_type_name(rootExitRecord.getPassport_type_name());
							rd.setCertificate_pic(rootExitRecord.getCertificate_pic());
							rd.setExit_time(rootExitRecord.getExit_time());
							rd.setExit_record_no(rootExitRecord.getExit_record_no());
							rd.setDiscount_amount(d.getDiscount_amount());
							rd.setCreated_time(ServiceUtil.getNow());
							long rdId = appService.createLocalRecordSeq("ck_carpark_discount_record_seq");
							rd.setId(rdId);
							rd.setDiscount_no(new StringBuilder("C").append(rdId).toString());
							dicountRecordList.add(rd);
						}else if(d.getDiscount_method() != null && d.getDiscount_method().intValue() == 3){
							if(d.getDiscount_amount() != null && d.getDiscount_amount().doubleValue() > 0){
								if(dicountRecordList == null){
									dicountRecordList = new LinkedList<CarparkDiscountRecord>();
								}
								CarparkDiscountRecord rd = (CarparkDiscountRecord) new JavaBeanMap(new JavaBeanMap(d).toMap()).toJavaBean(CarparkDiscountRecord.class);
								rd.setPassport_type_no(rootExitRecord.getPassport_type_no());
								rd.setPassport_type_name(rootExitRecord.getPassport_type_name());
								rd.setCertificate_pic(rootExitRecord.getCertificate_pic());
								rd.setExit_time(rootExitRecord.getExit_time());
								rd.setExit_record_no(rootExitRecord.getExit_record_no());
								if(rootExitRecord.getEnter_time() != null){
									rd.setEnter_record_no(rootExitRecord.getEnter_record_no());
									rd.setEnter_time(rootExitRecord.getEnter_time());
								}
								rd.setDiscount_amount(d.getDiscount_amount());
								long rdId = appService.createLocalRecordSeq("ck_carpark_discount_record_seq");
								rd.setId(rdId);
								rd.setDiscount_no(new StringBuilder("C").append(rdId).toString());
								rd.setDiscount_method(0);
								// The value is the amount in hundredths, truncated to int. For
								// example, an amount of 2.50 gives 250, and the description is
								// extended with the amount of this discount.
								rd.setDiscount_value(d.getDiscount_amount().multiply(new BigDecimal(100)).intValue());
								String v = new StringBuilder(String.valueOf(rd.getDiscount_value_des())).append("(本次优惠:").append(d.getDiscount_amount()).append(")").toString();
								rd.setDiscount_value_des(ServiceUtil.getString(v, 100));
								rd.setCreated_time(ServiceUtil.getNow());
								rd.setDiscount_time(rootExitRecord.getExit_time() == null ? rd.getCreated_time():rootExitRecord.getExit_time());
								dicountRecordList.add(rd);
							}
						}else{
							if(updateList == null){
								updateList = new LinkedList<CommonParam>();
							}
							CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkDiscountRecord.class));
							// Looks up the stored row by discount number and carpark. If its id
							// differs from the discount's id, the stored id is used, so the update
							// and the dispatch task target the row that exists. In this branch
							// d.getId() is non-null, because null ids take the first branch.
							CarparkDiscountRecord dsr = commonDaoService.selectOne(new SearchParam().setQueryFields(new String[]{"id","discount_no"}).addEQ("discount_no" , d.getDiscount_no())
									.addEQ("carpark_id", d.getCarpark_id()), CarparkDiscountRecord.class);
							if(dsr != null && dsr.getId() != null && d.getId() != null && d.getId().longValue() != dsr.getId()){
								d.setId(dsr.getId());//数据id和缓存id不一致
							}
							updateP.addEQ("id", d.getId());
							updateP.addUpdate("exit_time", rootExitRecord.getExit_time());
							updateP.addUpdate("exit_record_no", rootExitRecord.getExit_record_no());
							updateP.addUpdate("discount_amount", d.getDiscount_amount() == null?Constants.MONEY_ZERO:d.getDiscount_amount());
							updateP.addUpdate("passport_type_no", rootExitRecord.getPassport_type_no());
							updateP.addUpdate("passport_type_name", rootExitRecord.getPassport_type_name());
							updateList.add(updateP);
							dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkDiscountRecord.class), d.getId().toString(),"ALL_HOSTS"));
						}
					}
				}
			}else{
				// Without a root exit record, cash above zero is taken as payment of the session's
				// ESCAPE_ORDER. An arrearage transaction is built, and the order row, matched on
				// passport number, exit time, medium type, area, carpark and exit record number,
				// is marked paid with order_state 1 right away through commonDaoService.update.
				CarparkEscapeOrder escapOrder = (CarparkEscapeOrder) session.getAttribute("ESCAPE_ORDER");
				if(escapOrder != null){
					if(cost.getCash() != null && cost.getCash().doubleValue() > 0){
						if(trasactionList == null){
							trasactionList = new LinkedList<CarparkTransaction>();
						}
						CarparkTransaction t = createArrearageTransaction(escapOrder, cost, cost.getCash(),0,session);
						trasactionList.add(t);
						
						//逃逸订单设置
						CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkEscapeOrder.class));
						
						updateP.addEQ("passport_number", escapOrder.getPassport_number());
						updateP.addEQ("exit_time", escapOrder.getExit_time());
						updateP.addEQ("medium_type", escapOrder.getMedium_type());
						updateP.addEQ("area_no", escapOrder.getArea_no());
						updateP.addEQ("carpark_id", escapOrder.getCarpark_id());
						updateP.addEQ("exit_record_no", escapOrder.getExit_record_no());
						updateP.addUpdate("order_pay_time",t.getTran_time());
						updateP.addUpdate("order_pay_method",t.getPay_method());
						updateP.addUpdate("order_pay_scene",t.getPay_scene());
						updateP.addUpdate("order_charge_org",t.getCharge_org());
						updateP.addUpdate("order_pay_entry",t.getPay_entry());
						updateP.addUpdate("order_des",new StringBuilder(String.valueOf(t.getOperate_user_name())).append("收取现金放行").toString());
						if(t.getOrder_no() != null){
							updateP.addUpdate("pay_order_no", t.getOrder_no());
						}
						updateP.addUpdate("tran_record_no", t.getTansaction_no());
						updateP.addUpdate("order_pay_money",t.getTran_money());
						updateP.addUpdate("order_state",Integer.valueOf(1));
						commonDaoService.update(updateP);
					}
				}
			}
		}
		
		//处理待上传的图片
		if(dispatchPicPaths != null && !dispatchPicPaths.isEmpty()){
			for(String path : dispatchPicPaths){
				// Paths already sent during recognition are skipped. Every other path gets
				// local-picture upload tasks aimed at ALL_HOSTS_PC.
				if(picAlreadyDispathPaths != null && !picAlreadyDispathPaths.isEmpty() && picAlreadyDispathPaths.contains(path)){//已经被传输
					continue;
				}
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchLocalPicTaskList(path,"ALL_HOSTS_PC"));
			}
		}
		
		//把通行记录上传到所有从机上
		if(passRecordList != null && !passRecordList.isEmpty()){
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			for(CarparkPassRecord r : passRecordList){
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, r.getId().toString(),"ALL_HOSTS"));
			}
		}
		
		//把交易记录上传到所有从机上
		if(trasactionList != null && !trasactionList.isEmpty()){
			String tableName = commonDaoService.getTableName(CarparkTransaction.class);
			for(CarparkTransaction r : trasactionList){
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, r.getId().toString(),"ALL_HOSTS"));
			}
		}
		
		//把折扣记录上传到所有从机上
		if(dicountRecordList != null && !dicountRecordList.isEmpty()){
			String tableName = commonDaoService.getTableName(CarparkDiscountRecord.class);
			for(CarparkDiscountRecord r : dicountRecordList){
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, r.getId().toString(),"ALL_HOSTS"));
			}
		}
		
		
		// The recognition task list travels separately from dispatchTaskList. After commit,
		// doSaveSessionData puts it at the front of the queue.
		SavePassData saveData = new SavePassData(passRecordList, deductTansaction, trasactionList, dicountRecordList, dispatchTaskList,dispathServerTimeMills,regPlateTaskList);
		saveData.setUpdateList(updateList);
		// Called last, so the interceptor sees and may change the fully assembled data before
		// doSaveSessionData reads it.
		setSaveDataValue(saveData, session);
		return saveData;
	}


	/**
	 * Hook that passes the assembled data to the session's interceptor, if any. Subclasses can
	 * override it to adjust the data instead.
	 */
	protected void setSaveDataValue(SavePassData saveData, PassSession session) {
		SavePassDataFilterInterceptor interceptor = (SavePassDataFilterInterceptor) session.getAttribute(SavePassDataFilterInterceptor.class.getName());
		if(interceptor != null){
			interceptor.onSetSaveDataValue(saveData, session);
		}
	}
	
	/**
	 * Writes one session. It builds the data, composes a release message, may remember the plate's
	 * car type, then inserts records, transactions, discounts, updates and dispatch tasks in one
	 * SQL session. It deletes the session's cache row in the same session and commits. Afterwards
	 * it records what was saved on the session, sets WAIT_CAR_LEAVE and starts dispatching. A
	 * failure before commit rolls back and rethrows, leaving the session state unchanged.
	 */
	public void doSaveSessionData(final PassSession session) throws Exception{
		
		final SavePassData saveData = createSavePassData(session);
		final List<CarparkPassRecord> passRecordList = saveData.getPassRecordList();
		final CarparkTransaction deductTansaction = saveData.getDeductTansaction();
		final List<CarparkTransaction> trasactionList = saveData.getTrasactionList();
		final List<CarparkDiscountRecord> dicountRecordList = saveData.getDicountRecordList();
		final List<CommonParam> updateList = saveData.getUpdateList();
		// A null task list is replaced by an empty one, so the car-type sync task and the
		// recognition tasks can still be added.
		final LinkedList<CarparkDispatchTask> dispatchTaskList = saveData.getDispatchTaskList() == null ? new LinkedList<CarparkDispatchTask>():saveData.getDispatchTaskList();
		final long dispathServerTimeMills = saveData.getDispathServerTimeMills();
		final LinkedList<CarparkDispatchTask> regPlateTaskList = saveData.getRegPlateTaskList();

		final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		final RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		Cost cost = (Cost) session.getAttribute("pass_cost");
		// With no session cost, a Cost with zero should-charge is used, so the payment description
		// below can query it.
		if(cost == null){
			cost = new Cost();
			cost.setShouldCharged(Constants.MONEY_ZERO);
			cost.getActualCharge();
		}
		String msg;
		//未经确认放行
		if(session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null){
			String re = (String) session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK");
			if(re != null && re.length() != 0){
				msg = re;
			}else{
				msg = "未经确放行,但检测到车辆通过闸机";
			}
		}else {
			// Payment text is taken from the first match: cash above zero, then a deduction above
			// zero, then an already-paid amount, described by scene and method, then a discount
			// above zero. No match leaves it empty, and nothing is appended to the message.
			String payx = "";
			if(cost.getCash().doubleValue() > 0){
				payx = "收现金";
			}else if(cost.getDeduct_money().doubleValue() > 0){
				payx = "储值车扣费";
			}else if(cost.getAlready_paid_method() != null && cost.getAlready_paid_scene() != null && cost.getAlready_paid().doubleValue() > 0){
					// Scene 5 gives an ETC text for method 6 and a contactless text otherwise.
					// Scene 2 is split by whether GUI_OK is set. Scene 3 is split by SELF_PAY_PASS
					// and method 0. Method 7 in any other scene is merchant payment.
					if(cost.getAlready_paid_scene() == 5){
						if(cost.getAlready_paid_method() == 6){
							payx = "ETC扣费";
						}else{
							payx = "无感支付";
						}
					}else if(cost.getAlready_paid_scene() == 2){
						if(session.getAttribute("GUI_OK") != null){
							payx = "电脑扫码枪";
						}else{
							payx = "车道扫码枪";
						}
					}else if(cost.getAlready_paid_scene() == 3){
						if(session.getAttribute("SELF_PAY_PASS") != null){
							payx = "车道处自助缴费";
						}else if(cost.getAlready_paid_method() == 0){
							payx = "中央收费";
						}else{
							payx = "场内自助缴费";
						}
					}else if(cost.getAlready_paid_method() == 7){
						payx = "商家代付";
					}else{
						payx = "场内自助缴费";
					}
			}else if(cost.getDiscountMoney().doubleValue() > 0){
				payx = "折扣优惠";
			}
			
			// The message format depends on how the pass happened. A manual trigger gives a
			// manual-input text. With no confirm dialog and no waiting flag, the text is the scan
			// kind followed by an automatic-release text. Otherwise a dialog text is chosen by the
			// flags below. In each case a non-empty payment text is appended after a comma, for
			// example 车主扫码自动放行,收现金.
			if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()){
				msg = "人工输入车牌放行";
				if(payx.length() > 0){
					msg += ","+payx;
				}
			}else if(session.getAttribute("CONFIRMDIALOG") == null && session.getAttribute("SESSION_WAITPING") == null){
				// The scan kind is owner scan when the read event is a user scan, and plate
				// recognition when the session has a plate event. Otherwise it is empty, so the
				// message starts directly with the release text.
				String scan = "";
				if(session.getReadPassportNumberEvent() != null){
					if(session.getReadPassportNumberEvent().isUserScan()){
						scan = "车主扫码";
					}else{
						if(session.getPlateRecognizedEvent() != null){
							scan = "车牌识别";
						}else{
							scan = "";
						}
					}
				}else{
					scan = "";
				}
				msg = scan + "自动放行";
				if(payx.length() > 0){
					msg += ","+payx;
				}
			}else{
				String scan = "";
				if(session.getReadPassportNumberEvent() != null){
					if(session.getReadPassportNumberEvent().isUserScan()){
						scan = "车主扫码";
					}else{
						if(session.getPlateRecognizedEvent() != null){
							scan = "车牌识别";
						}else{
							scan = "";
						}
					}
				}else{
					scan = "";
				}
				
				// Dialog flags are checked in a fixed order: timeout auto-release, control box,
				// third-party invocation, self-discount, then GUI_OK. When none is set, only the
				// generic dialog text is used.
				if(session.getAttribute("TIMEOUT_AUTO_PASS") != null){
					msg = scan+"弹框超时默认放行";
				}else if(session.getAttribute("CONTROL_BOX_OPEN_POLE") != null){
					msg = scan+"弹框遥控器确认放行";
				}else if(session.getAttribute("THIRD_INVOKE_PASS") != null){
					msg = scan+"弹框APP确认放行";
				}else if(session.getAttribute("SELF_DISCOUNT_PASS") != null){
					// A self-discount release with a payment uses the generic dialog text, so the
					// appended payment text is not duplicated by the discount wording.
					if(payx.length() == 0){
						msg = scan+"弹框自助折扣放行";
					}else{
						msg = scan + "弹框";
					}
				}else if(session.getAttribute("GUI_OK") != null){
					msg = scan+"弹框值班员确认放行";
				}else{
					msg = scan + "弹框";
				}
				if(payx.length() > 0){
					msg += ","+payx;
				}
			}
		}
		
		// The plate-to-car-type memory is updated only when the deploy type is not 1, a default
		// temporary car type is configured, the dialog is open, and the confirmed car type differs
		// from that default. This happens outside the SQL session below, and any error here is
		// logged without stopping the save.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1){
			String systemDefaultTempCartypeNo = (String) session.getAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO");
			if(systemDefaultTempCartypeNo != null && systemDefaultTempCartypeNo.length() > 0 && session.getCarType() != null
					&& session.getSessionState() == PassSession.SessionState.OPEN_DIALOG
					&& !systemDefaultTempCartypeNo.equals(session.getCarType().getCar_type_no())){
				//保存车牌和车辆车型关系
				try {
					String plate = session.getPassPlate();
					// Only plates of 7 to 9 characters are remembered. A shorter or longer plate
					// skips the memory entirely.
					if(plate != null && plate.length() > 6 && plate.length() < 10){
						// The retention setting defaults to 180 when missing or empty. It is
						// clamped to 0 to 365, and an unparsable value becomes 0. Zero disables
						// the memory. For example, a value of 400 becomes 365, and a value of abc
						// becomes 0.
						String daysValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
                        if(daysValue == null || daysValue.length() == 0){
                        	daysValue = "180";
                        }
                        int days;
                        try {
							days = Integer.parseInt(daysValue);
							if(days < 0){
								days = 0;
							}else if(days > 365){
								days = 365;
							}
						} catch (Exception e) {
							days = 0;
						}
                        if(days > 0){
							// A per-plate lock from KeyLockManager serialises the read-then-write
							// for the same plate across sessions, and the finally block always
							// returns it.
							final String lockkey = new StringBuilder("handleMpdofyPlateCarType_").append(plate).toString();
							KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
							Object lock = keyLockManager.getLock(lockkey);
							Date opTime = ServiceUtil.getNow();
							try {
								synchronized (lock) {
									// A missing row is inserted with a fresh id. An existing row
									// is updated only when its last-updated time is null or not
									// later than this operation, so a newer value from elsewhere
									// is never overwritten by an older one.
									CarparkPlateCarType platecarType = commonDaoService.selectOne(new SearchParam().addEQ("plate_number", plate), CarparkPlateCarType.class);
									if(platecarType == null){
										platecarType = new CarparkPlateCarType();
										platecarType.setCar_type_no(session.getCarType().getCar_type_no());
										platecarType.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
										platecarType.setProject_id(ServiceUtil.getServiceContext().getProjectId());
										ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
										long plateCarTypeid = appService.createLocalRecordSeq("ck_carpark_plate_car_type_seq");
										platecarType.setId(plateCarTypeid);
										platecarType.setLast_updated_time(opTime);
										platecarType.setPlate_number(plate);
										commonDaoService.insert(platecarType);
									}else{
										Date d = platecarType.getLast_updated_time();
										if(d == null || d.getTime() <= opTime.getTime()){
											CommonParam carTypeUpdate = new CommonParam(commonDaoService.getTableName(CarparkPlateCarType.class));
											carTypeUpdate.addEQ("plate_number", plate);
											carTypeUpdate.addUpdate("last_updated_time", opTime);
											carTypeUpdate.addUpdate("car_type_no", session.getCarType().getCar_type_no());
											commonDaoService.update(carTypeUpdate);
										}
									}
								}
							} finally {
								keyLockManager.releaseLock(lock);
							}
							// Queues a sync service call for all hosts carrying the plate, the car
							// type and the time as yyyy-MM-dd HH:mm:ss JSON. It joins
							// dispatchTaskList, so it is inserted with the other tasks.
							Map<String, String> pMap = new HashMap<>();
							pMap.put("car_type_no", session.getCarType().getCar_type_no());
							pMap.put("plate_number", plate);
							pMap.put("last_updated_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(opTime));
							String json_data = GsonBuilder.create().toJson(pMap);
							String serviceName = "transferDataService.syncLocalCartypeMer";
							dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchTaskList(serviceName, json_data, "ALL_HOSTS"));
						}
                     }
				} catch (Exception e) {
					ServiceLog.getLog().warn("", e);
				}
			}
		}
		
		// Every insert, update and delete below uses this one SQL session, so either all rows
		// commit together or the rollback discards them all.
		SqlSession sqlsession = commonDaoService.openSqlSession();
		try {
			if(passRecordList != null && !passRecordList.isEmpty()){
				for(CarparkPassRecord r : passRecordList){
					// Exit records get the message in exit_remark and entry records in
					// enter_remark. An existing remark is kept, with the message appended after a
					// comma and limited to 100.
					if(msg != null){
						if(r.getExit_time() != null){
							String exit_remark0 = r.getExit_remark();
							if(exit_remark0 != null && exit_remark0.length() > 0){
								r.setExit_remark(ServiceUtil.getDBString(exit_remark0 + "," + msg, 100));
							}else{
								r.setExit_remark(msg);
							}
						}else{
							String enter_remark0 = r.getEnter_remark();
							if(enter_remark0 != null && enter_remark0.length() > 0){
								r.setEnter_remark(ServiceUtil.getString(enter_remark0 + "," + msg, 100));
							}else{
								r.setEnter_remark(msg);
							}
						}
					}
					// Each record is inserted before the presence handling and the added-record
					// callback run, both in the same SQL session, so these calls operate within
					// the same transaction as the insert.
					commonDaoService.insert(sqlsession,r);
					recordSaveService.handlePresenceRecord(sqlsession,r);
					recordSaveService.onAddPassRecord(sqlsession,r,false);
				}
			}
			// The stored-value deduction runs before the transaction rows are inserted, within the
			// same SQL session.
			if(deductTansaction != null){
				recordSaveService.deductMoney(sqlsession, deductTansaction);
			}
			if(trasactionList != null && !trasactionList.isEmpty()){
				for(CarparkTransaction r : trasactionList){
					// The message is stored as the transaction description, or appended after a
					// comma to an existing one, limited to 200.
					if(msg != null){
						String res = r.getTran_des();
						if(res == null || res.length() == 0){
							r.setTran_des(msg);
						}else{
							r.setTran_des(ServiceUtil.getString(res + "," + msg,200));
						}
					}
					commonDaoService.insert(sqlsession,r);
				}
			}
			if(dicountRecordList != null && !dicountRecordList.isEmpty()){
				for(CarparkDiscountRecord r : dicountRecordList){
					commonDaoService.insert(sqlsession,r);
				}
			}
			if(updateList != null && !updateList.isEmpty()){
				for(CommonParam updateP : updateList){
					commonDaoService.update(sqlsession, updateP);
				}
			}
			// Dispatch tasks are stored in the same transaction as the rows they reference. The
			// recognition task list is not inserted here; it only joins the in-memory queue after
			// commit.
			if(dispatchTaskList != null && !dispatchTaskList.isEmpty()){
				for(CarparkDispatchTask t : dispatchTaskList){
					commonDaoService.insert(sqlsession,t);
				}
			}
			//在同一个事务里面清空SaveDataCache
			Long saveCacheId = session.getSaveDataCacheId();
			// Deleting the cache row inside the transaction ties its removal to the commit. If
			// saving fails, the rollback keeps the cache row along with the session's cache id.
			if(saveCacheId != null){
				commonDaoService.delete(sqlsession,new SearchParam(commonDaoService.getTableName(CarparkLocalPassDataCache.class)).addEQ("id", saveCacheId));
			}
			try {
			    // Before commit, the remaining space of the first entry area is stored on the
			    // session for later readers. Any failure here is ignored so it cannot roll back
			    // the save.
			    ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
			    if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()){
			    	int rema = ParkingSpace.getInstance().getRemainSpace(channelArea.getEnterAreas().get(0).getArea_no());
			    	session.setAttribute("SAVE_PASS_BEFORE_REMIAN_SPACE", rema);
			    }
			} catch (Exception e) {
			}
			sqlsession.commit();
		} catch (Exception ex) {
			// Rolls back and rethrows the same exception. doFilter therefore leaves the
			// done-marker unset, and none of the session updates below happen.
			sqlsession.rollback();
			throw ex;
		}finally {
			sqlsession.close();
		}
		
		// The cache row is gone after commit, so the session forgets its id.
		if(session.getSaveDataCacheId() != null){
			session.setSaveDataCacheId(null);
		}
		// Exposes the saved records and the current service time on the session for code that runs
		// after the save.
		session.setAttribute("SAVED_PASSRECORD_LIST", passRecordList);
		session.setAttribute("SAVED_PASSRECORD_MILLS", ServiceUtil.getServiceContext().currentTimeMillis());
		//未确认放行时通知清除显示信息的监听器
		if(session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null && session.getSessionState() == PassSession.SessionState.OPEN_DIALOG){
			try {
				PassSession.SessionStateChangeListener listener = (PassSession.SessionStateChangeListener) session.removeAttribute("DisplayVoiceServiceImpl.clearDisplayMessageSessionStateChangeListener");
				if(listener != null){
					listener.sessionStateChanged(session, PassSession.SessionState.OPEN_DIALOG, PassSession.SessionState.CANCELED);
				}
			} catch (Exception e) {
			}
		}	
		session.setSessionState(PassSession.SessionState.WAIT_CAR_LEAVE);
		
		//regPlateTaskList 放在下发队列的最前面
		if(regPlateTaskList != null && !regPlateTaskList.isEmpty()){
			CarparkDispatchTask tka;
			while ((tka = regPlateTaskList.pollLast())!=null) {
				dispatchTaskList.offerFirst(tka);
			}
		}
		
		//在同一个事务之后
		if(dispatchTaskList != null && !dispatchTaskList.isEmpty()){
			// When any capture was still running, dispatch is scheduled 6000 ms later on the
			// shared scheduler, and errors are logged. Otherwise dispatch starts immediately
			// through asynTryRunDispatchTask.
			if(dispathServerTimeMills > 0){
				ServiceUtil.getServiceContext().getScheduledExecutorService().schedule(new Runnable() {
					@Override
					public void run() {
						try {
							ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
							appService.asynTryRunDispatchTask(dispatchTaskList);
						} catch (Exception ex) {
							ServiceLog.getLog().warn("", ex);
						}
					}
				}, dispathServerTimeMills, TimeUnit.MILLISECONDS);
			}else{
				ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				appService.asynTryRunDispatchTask(dispatchTaskList);
			}
		}
	}
	
	/**
	 * Builds the cash transaction that pays an escape order. Vehicle and passport data come from
	 * the order, while channel, host and operator data come from the session and the current user,
	 * with the same admin fallback as pass records. The order number is WLARAG_ followed by the
	 * order's exit record number, and the description gets the order's exit time when one is set.
	 */
	public CarparkTransaction createArrearageTransaction(final CarparkEscapeOrder r,final Cost cost,final BigDecimal tranMoney,final int payMethod,PassSession session)
    {
        final ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        CarparkTransaction t = new CarparkTransaction();
        long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
        t.setId(tranId);
        t.setTansaction_no(new StringBuilder("C").append(t.getId().toString()).toString());
        t.setTran_type(0);
        t.setService_type(0);
        t.setPlate_number(r.getPass_plate());
        t.setPassport_no(r.getPassport_no());
        t.setPassport_number(r.getPassport_number());
        t.setMedium_type(r.getMedium_type());
        t.setPass_type(r.getPass_type());
        t.setPassport_type_no(r.getPassport_type_no());
        t.setPassport_type_name(r.getPassport_type_name());
        t.setCar_type_no(r.getExit_car_type_no());
        t.setCar_type_name(r.getExit_car_type_name());
        t.setTran_money(tranMoney);
        t.setTran_time(ServiceUtil.getNow());
        t.setPay_method(payMethod);
        t.setPay_scene(0);
        t.setCharge_org(0);
        t.setPay_entry(0);
        t.setTran_area_no(r.getArea_no());
        t.setTran_area_name(r.getArea_name());
        t.setTran_user_no(r.getCar_owner_no());
        t.setTran_user_name(r.getCar_owner_name());
        t.setEnter_record_no(r.getEnter_record_no());
        t.setEnter_time(r.getEnter_time());
        t.setShould_charge(cost.getShouldCharged());
        t.setDiscount_money(cost.getDiscountMoney());
        t.setAlready_paid(cost.getAlready_paid());
        t.setPeriod_multi_free(cost.getPeriod_multi_free());
        t.setCreated_time(t.getTran_time());
        t.setCarpark_id(r.getCarpark_id());
        t.setProject_id(r.getProject_id());
        t.setExit_time(r.getExit_time());
        UserSession userSession = appService.getUserSession();
        if(userSession != null){
            if(userSession.getDutyNumber() != null){
                t.setDuty_no(userSession.getDutyNumber().getDuty_no());
            }else{
                t.setDuty_no("0");
            }
            if(userSession.getUser() != null){
                t.setOperate_user_code(userSession.getUser().getUser_code());
                t.setOperate_user_name(userSession.getUser().getUser_name());
            }else{
                t.setOperate_user_code("admin");
                t.setOperate_user_name("超级管理员");
            }
        }else{
            t.setDuty_no("0");
            t.setOperate_user_code("admin");
            t.setOperate_user_name("超级管理员");
        }
        t.setTran_channel_no(session.getPassChannel().getChannelNo());
        t.setTran_channel_name(session.getPassChannel().getChannel().getChannel_name());
        final CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
        if(localHost != null){
            t.setHost_no(localHost.getHost_no());
            t.setHost_name(localHost.getHost_name());
        }
        t.setTran_des("停车费追缴");
        if(t.getExit_time() != null){
        	t.setTran_des(t.getTran_des()+",追缴订单(离场)时间:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t.getExit_time()));
        }
        t.setOrder_no("WLARAG_"+r.getExit_record_no());
        return t;
    }
	
	/**
	 * Builds an exit payment transaction from a pass record and its Cost. The id comes from the
	 * transaction sequence, and both the transaction number and order number are "C" plus that id.
	 * Operator, host, channel and duty come from the record's exit fields, so the record must
	 * already be filled in.
	 */
	public static CarparkTransaction createCarparkTransaction(final CarparkPassRecord r,final Cost cost,final BigDecimal tranMoney,final int payMethod)
    {
        final ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        CarparkTransaction t = new CarparkTransaction();
        long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
        t.setId(tranId);
        t.setTansaction_no(new StringBuilder("C").append(t.getId().toString()).toString());
        t.setTran_type(0);
        t.setService_type(0);
        t.setPlate_number(r.getPass_plate());
        t.setPassport_no(r.getPassport_no());
        t.setPassport_number(r.getPassport_number());
        t.setMedium_type(r.getMedium_type());
        t.setPass_type(r.getPass_type());
        t.setPassport_type_no(r.getPassport_type_no());
        t.setPassport_type_name(r.getPassport_type_name());
        t.setCar_type_no(r.getExit_car_type_no());
        t.setCar_type_name(r.getExit_car_type_name());
        t.setOrder_no(t.getTansaction_no());
        t.setTran_money(tranMoney);
        t.setTran_des("离场缴费");
        t.setTran_time(ServiceUtil.getNow());
        t.setPay_method(payMethod);
        t.setPay_scene(0);
        t.setCharge_org(0);
        t.setPay_entry(0);
        t.setTran_area_no(r.getArea_no());
        t.setTran_area_name(r.getArea_name());
        t.setTran_channel_no(r.getExit_channel_no());
        t.setTran_channel_name(r.getExit_channel_name());
        t.setTran_user_no(r.getCar_owner_no());
        t.setTran_user_name(r.getCar_owner_name());
        t.setDuty_no(r.getExit_duty_no());
        t.setEnter_record_no(r.getEnter_record_no());
        t.setEnter_time(r.getEnter_time());
        t.setOperate_user_code(r.getExit_duty_user_code());
        t.setOperate_user_name(r.getExit_duty_user_name());
        t.setShould_charge(cost.getShouldCharged());
        t.setDiscount_money(cost.getDiscountMoney());
        t.setAlready_paid(cost.getAlready_paid());
        t.setPeriod_multi_free(cost.getPeriod_multi_free());
        t.setHost_no(r.getExit_host_no());
        t.setHost_name(r.getExit_host_name());
        t.setCreated_time(t.getTran_time());
        t.setCarpark_id(r.getCarpark_id());
        t.setProject_id(r.getProject_id());
        t.setExit_time(r.getExit_time());
        
        try {
			// If the recorded exit time is later than the current time, the transaction time is
			// moved to the exit time and the description keeps the original system time. For
			// example, exit 10:30 with now 10:20 gives tran_time 10:30 and mentions 10:20.
			if(t.getExit_time() != null && t.getExit_time().after(t.getTran_time())){//出场时间晚于当前时间
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            String formattedTime = dateFormat.format(t.getTran_time());
	            t.setTran_time(t.getExit_time());
	            String des = new StringBuilder("离场缴费,可能存在弹框收费时改时间确认,当时系统时间:").append(formattedTime).toString();
	            t.setTran_des(des);
			}
		} catch (Exception e) {
		}
        
        return t;
    }
	
	/**
	 * A manual trigger on a channel where any plate camera reports not working gives 1. Every
	 * other case, including a missing read event or no cameras, falls through to the host-based
	 * state from getLanState0.
	 */
	public int getLanState(final PassSession session){
		int lanState = 0;
		
		if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()){
			List<Equipment> camearas = session.getPassChannel().getPlateRegCameras();
			if(camearas != null && !camearas.isEmpty()){
				boolean acc = true;
				for(Equipment e : camearas){
					if(!e.getEquipmentAction().isWorkingProperly()){
						acc = false;
						break;
					}
				}
				if(!acc){
					lanState = 1;
				}
				
			}
		}
		if(lanState == 0){
			lanState = getLanState0();
		}
		return lanState;
	}

	/**
	 * Derives a state from the connectivity of the other hosts: 3 takes precedence over 2, which
	 * takes precedence over 0. A null local host gives 0. The local host's own entry in the host
	 * map is skipped in both branches.
	 */
	public static int getLanState0() {
		int lanState = 0;
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost != null){
			// With local host_use 1, a peer that also has host_use 1 counts as a failed host only
			// when it is offline or disconnected and channels depend on it. A peer with any other
			// use that is unreachable sets the server-disconnect flag, and becomes a failed host
			// when its host_use is 3.
			if(localHost.getHost_use().intValue() == 1){
				boolean existDishost = false;
				boolean discnectServer = false;
				Map<String, CarparkChannel> chMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
				Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				if(hostMap != null){
					for(CarparkHost host : hostMap.values()){
						if(localHost.getHost_no().equals(host.getHost_no())){
							continue;
						}
						if(host.getHost_use().intValue() == 1){
							// Once a failed host is found, later host_use-1 peers are not
							// examined, but peers with other uses are still checked for the
							// disconnect flag.
							if(!existDishost){
								// For deploy type 1, an offline peer fails a channel it manages
								// when the channel's backup host is missing, unknown or offline.
								// Likewise, when the peer is the backup, the main host must be
								// missing, unknown or offline. A channel whose other host is
								// online does not count.
								if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1){
									if(!ServiceUtil.getServiceContext().isHostOnline(host.getHost_no()) && chMap != null && !chMap.isEmpty()){
										for(CarparkChannel ch : chMap.values()){
											if(ch.getManaged_host_no() != null && ch.getManaged_host_no().equals(host.getHost_no())){
												if(ch.getSlave_managed_host_no() == null || ch.getSlave_managed_host_no().length() == 0 || hostMap.get(ch.getSlave_managed_host_no()) == null){
													existDishost = true;
													break;
												}else{
													if(!ServiceUtil.getServiceContext().isHostOnline(ch.getSlave_managed_host_no())){
														existDishost = true;
														break;
													}
												}
											}else{
												if(ch.getSlave_managed_host_no() !=  null && ch.getSlave_managed_host_no().equals(host.getHost_no())){
													if(ch.getManaged_host_no() == null || ch.getManaged_host_no().length() == 0 || hostMap.get(ch.getManaged_host_no()) == null){
														existDishost = true;
														break;
													}else{
														if(!ServiceUtil.getServiceContext().isHostOnline(ch.getManaged_host_no())){
															existDishost = true;
															break;
														}
													}
												}
											}
										}
									}
								}else{
									// For other deploy types, an unconnected host_use-1 peer
									// counts as failed as soon as it manages any channel, without
									// regard to a backup host.
									if(!ServiceUtil.getServiceContext().isConected(host.getHost_no()) && !ServiceUtil.getServiceContext().isConected(host.getHost_no()) && chMap != null && !chMap.isEmpty()){
										for(CarparkChannel ch : chMap.values()){
											if(ch.getManaged_host_no() != null && ch.getManaged_host_no().equals(host.getHost_no())){
												existDishost = true;
												break;
											}
										}
									}
								}
							}
						}else{
							if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1){
								if(!ServiceUtil.getServiceContext().isHostOnline(host.getHost_no())){
									discnectServer = true;
									if(host.getHost_use().intValue() == 3){
										existDishost = true;
									}
								}
							}else{
								if(!ServiceUtil.getServiceContext().isConected(host.getHost_no())){
									discnectServer = true;
									if(host.getHost_use().intValue() == 3){
										existDishost = true;
									}
								}
							}
						}
					}//end for[hostMap.values]
				}
				// A failed host gives 3. A disconnected server with no failed host gives 2. For
				// example, one unreachable peer with host_use 2 and no channel issues gives 2.
				if(existDishost){
					lanState = 3;
				}else if(discnectServer){
					lanState = 2;
				}
			}else{
				// When the local host_use is not 1, only unconnected peers that manage a channel
				// matter. The first such peer gives 3 and ends the scan; otherwise the result
				// stays 0.
				Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				if(hostMap != null){
					Map<String, CarparkChannel> chMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
					for(CarparkHost host : hostMap.values()){
						if(localHost.getHost_no().equals(host.getHost_no())){
							continue;
						}
						if(!ServiceUtil.getServiceContext().isConected(host.getHost_no())){
							boolean existDishost = false;
							if(chMap != null && !chMap.isEmpty()){
								for(CarparkChannel ch : chMap.values()){
									if(ch.getManaged_host_no() != null && ch.getManaged_host_no().equals(host.getHost_no())){
										existDishost = true;
										break;
									}
								}
							}
							if(existDishost){
								lanState = 3;
								break;
							}
						}
					}
				}
			}
		}
		return lanState;
	}
}
