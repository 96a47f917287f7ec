/*
 * Persists car-park events to the local database and queues their forwarding to other hosts. The
 * events covered are plate recognitions, cancelled exits and illegal passes, plus operator edits:
 * plate or vehicle-type changes, presence-record removal, escape-order closing and space
 * adjustment. Most write paths open a SqlSession, insert the record and its CarparkDispatchTask
 * rows, and commit. Only after the session is closed are the tasks handed to
 * ApplicationService.asynTryRunDispatchTask. handlePresenceRecord keeps the presence table in step
 * with each pass record, serialising work per passport number and medium type through a
 * KeyLockManager that deductMoney also uses. Four copy-on-write listener lists let other
 * components react to pass records, illegal passes, plate edits and vehicle-type edits.
 */
package com.brasavo.carpark.service.impl;

import com.google.gson.Gson;
import com.brasavo.carpark.CarparkPassRecordListener;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.IllegalPassRecordListener;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.ModifyCarTypeListener;
import com.brasavo.carpark.ModifyPlateListener;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.RefreshPresenceRecordEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.pass.filter.SavePassDataFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.PassVo;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.Service;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

//记录保存服务
@Service
public class RecordSaveServiceImpl implements RecordSaveService {
	
	/**
	 * Copy-on-write, so onAddPassRecord can iterate over a snapshot while listeners are added or
	 * removed on other threads.
	 */
	private CopyOnWriteArrayList<CarparkPassRecordListener> carparkPassRecordListeners = new CopyOnWriteArrayList<CarparkPassRecordListener>();
	/**
	 * Hands out one lock object per string key, and each getLock is paired with releaseLock in a
	 * finally block. Each use puts its own prefix on the key ("handlePresenceRecord_",
	 * "deductPassportBlance_"), so a presence update and a balance deduction for the same passport
	 * take different locks.
	 */
	private KeyLockManager passRecordHandleLockManager = new KeyLockManager();
	/**
	 * Notified by saveIllegalPassRecord after the record and its tasks are committed.
	 */
	private CopyOnWriteArrayList<IllegalPassRecordListener> illegalPassRecordListeners = new CopyOnWriteArrayList<IllegalPassRecordListener>();
	/**
	 * Notified by handleModifyPlate only after a medium-6 presence row was actually rewritten.
	 */
	private CopyOnWriteArrayList<ModifyPlateListener> modifyPlateListeners = new CopyOnWriteArrayList<ModifyPlateListener>();
	/**
	 * Notified by modifyPresenceCarType after the change is committed and its tasks are
	 * dispatched.
	 */
	private CopyOnWriteArrayList<ModifyCarTypeListener> modifyCarTypeListeners = new CopyOnWriteArrayList<ModifyCarTypeListener>();

	public RecordSaveServiceImpl(){
		
	}	

	//保存识别案件数据到数据
	@Override
	public void savePlateRecognizedEvent(PlateRecognizedEvent event,boolean uploadToServer) {
		// A recognition without a plate string is dropped entirely: nothing is stored and no
		// dispatch task is created.
		if(event.getPlateNumber()==null||event.getPlateNumber().length()==0){
			return;
		}
		// The event ends up carrying both full local paths and database-relative paths. The
		// relative ones set here are what the record stores, what the dispatch tasks refer to, and
		// what createCancelPassRecrod later reads through getPicDBPath.
		event.setPicDBPath(this.getDbPicPath(event.getPicPath()));
		event.setPicDBSmallPath(this.getDbPicPath(event.getPlateSmallPath()));
		
		CarparkRegplateRecord record = new CarparkRegplateRecord();
		record.setCamera_no(event.getCameraEquipmentNo());
		// Every text field passes through ServiceUtil.getString with a per-column length: 10, 20
		// or 200 characters here.
		record.setCar_color(ServiceUtil.getString(event.getVehicleColor(), 10));
		record.setCar_dir(ServiceUtil.getString(event.getDirDes(), 20));
		record.setCar_logo(ServiceUtil.getString(event.getCarLogo(), 20));
		record.setTrigger_method(event.getTrigger_method());
		if(event.getCarSpeed()!=null){
			record.setCar_speed(ServiceUtil.getString(event.getCarSpeed().toString(), 10));
		}
		record.setCar_type(ServiceUtil.getString(event.getCarTypeDes(), 20));
		record.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		record.setChannel_no(event.getChannelNo());
		record.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
		record.setPlate_color(ServiceUtil.getString(event.getPlateColor(), 10));
		if(event.getPlateConfidence()!=null){
			record.setPlate_confi(ServiceUtil.getString(event.getPlateConfidence().toString(), 10));
		}
		record.setPlate_judge(ServiceUtil.getString(event.getPlateJudgeDes(), 10));
		String displayPlate = event.getPlateNumber();
		// No-plate recognitions are stored under the localised no-plate label instead of the raw
		// value. The dispatch decision below still tests the raw event plate.
		if(Constants.isNoPlate(displayPlate)) {
			displayPlate = L.get("labelNoPlate");
		}
		record.setPlate_number(ServiceUtil.getString(displayPlate,20));
		record.setPlate_type(ServiceUtil.getString(event.getPlateTypeDes(), 20));
		record.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		// reg_time comes from the system time captured in the event, not from the moment of
		// saving.
		record.setReg_time(ServiceUtil.getDatetime(new Date(event.getRegSystemTimeMills())));
		record.setBig_pic_path(ServiceUtil.getString(event.getPicDBPath(), 200));
		record.setSmall_pic_path(ServiceUtil.getString(event.getPicDBSmallPath(), 200));
		
		
		// taskList stays null unless this host forwards data. picAlreadyDispath tells later exit
		// handling whether the pictures were already queued to all host PCs. hasPicUpload chooses
		// between delayed and immediate dispatch at the end of the method.
		LinkedList<CarparkDispatchTask> taskList = null;
		boolean picAlreadyDispath = false;
		boolean hasPicUpload = false;
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// Any failure from here to commit rolls the session back and rethrows to the caller. The
		// session is closed in every case.
		SqlSession session=daoService.openSqlSession();
		try{
			// The id comes from a local sequence, and reg_no is that id prefixed with "C"; for
			// example, id 1057 gives reg_no "C1057".
			long rid = appService.createLocalRecordSeq("ck_carpark_regplate_record_seq");
			record.setId(rid);
			record.setReg_no("C"+record.getId().toString());
			
			// Forwarding happens only when three things hold: the deploy type is not 1, the caller
			// asked for upload, and the local config's host_use is 1.
			if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()!=1
					&&uploadToServer){
				CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
				if(localConfig!=null&&localConfig.getHost_use().intValue()==1){
					taskList = new LinkedList<CarparkDispatchTask>();
					boolean needUploadPic = true;
					
					// Pictures default to the car-park server only. A plate of three or more
					// characters that is not a no-plate value widens the target to all host PCs
					// and marks the pictures as already dispatched. For example, a four-character
					// plate gives ALL_HOSTS_PC, while a two-character fragment keeps
					// CARPARK_SERVER.
					String picDispatchType = "CARPARK_SERVER";
					if(event.getPlateNumber()!=null&&event.getPlateNumber().length()>=3//车牌长度要大于等于3
							&&(!Constants.isNoPlate(event.getPlateNumber()))//无车牌只上传服务器
							){
						picDispatchType = "ALL_HOSTS_PC";
						picAlreadyDispath = true;
					}					
					
					
					if(needUploadPic){
						// Each picture path may add tasks. hasPicUpload is set only if at least
						// one picture task was created, and the check runs before the record task
						// is appended. The record task alone therefore never counts as a picture
						// upload.
						taskList.addAll(DispatchDataTaskUtil.createDispatchLocalPicTaskList(event.getPicDBPath(), picDispatchType));
						taskList.addAll(DispatchDataTaskUtil.createDispatchLocalPicTaskList(event.getPicDBSmallPath(), picDispatchType));
						if(!taskList.isEmpty()){
							hasPicUpload = true;
						}
					}else{
						picAlreadyDispath = false;
					}
					
					//车牌识别记录自动发送给服务器，
					taskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkRegplateRecord.class),
							record.getId(), "CARPARK_SERVER"));
				}
			}
			
			// The record and its dispatch tasks are inserted in one transaction, so either all of
			// them are stored or none is.
			daoService.insert(session, record);
			if(taskList!=null&&!taskList.isEmpty()){
				for(CarparkDispatchTask dispatchTask : taskList){
					daoService.insert(session, dispatchTask);
				}
			}
			session.commit();
		}catch(Exception ex){
			session.rollback();
			throw ex;
		}finally{
			session.close();
		}
		
		// This flag is set after the commit, so it reaches the event only when the save succeeded;
		// an exception above leaves it unchanged.
		event.setPicAlreadyDispath(picAlreadyDispath);
		
		// With pictures, the tasks are parked in the timeout pool for 8 seconds, keyed by the task
		// list, and on timeout the event runs them through asyncExeTask. The event also holds the
		// list through setRegRecordAndPicTaskList. Without pictures, the record task is dispatched
		// at once.
		if(taskList!=null&&!taskList.isEmpty()){
			if(hasPicUpload){
				//图片异步上传
				event.setRegRecordAndPicTaskList(taskList);
				ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(taskList, event ,new TimeoutObjectPool.TimeoutCallback(){
					@Override
					public void onTimeout(Object key, Object value) throws Exception {
						if(value instanceof PlateRecognizedEvent){
							((PlateRecognizedEvent)value).asyncExeTask();
						}
					}   
				}, 8L, TimeUnit.SECONDS);
			}else{
				appService.asynTryRunDispatchTask(taskList);
			}
		}
	}
	
	//根据本地全路径得到，数据库路径值
	@Override
	public String getDbPicPath(String picPath){
		// Null stays null and an empty string is returned as is, so callers can pass optional
		// paths straight through.
		if(picPath==null){
			return null;
		}
		if(picPath.length()==0){
			return picPath;
		}
		// Both paths are compared as file URIs so separators and escaping match. A picture under
		// the local picture directory becomes its path relative to that directory.
		File picDir = PathFinder.findLocalPicDir();
		String picDirUri = picDir.toURI().toString();
		File picFile = new File(picPath);
		String picPathUri = picFile.toURI().toString();
		if(picPathUri.startsWith(picDirUri)){
			String relativePath = picPathUri.substring(picDirUri.length());
			// Strips a leading slash when the directory URI lacks a trailing one, so the stored
			// relative path never starts with "/".
			if(relativePath.startsWith("/")){
				relativePath = relativePath.substring(1);
			}
			return relativePath;
		}else{
			//文件URI地址
			String path = "/local/pic/";
			int index = picPathUri.lastIndexOf(path);
			if(index<=0){
				return picPath;
			}else{
				String relativePath = picPathUri.substring(index+path.length());
				return relativePath;
			}
		}
	}
	
	//根据数据库图片路径得到本地全路径
	@Override
	public String getLocalPicPath(String dbPicPath){
		// Resolves a stored relative path against the local picture directory, the inverse of
		// getDbPicPath for values inside that directory.
		return new File(PathFinder.findLocalPicDir(),dbPicPath).getAbsolutePath();
	}
	
	/**
	 * Refreshes last_updated_time on the remembered plate-to-vehicle-type row when a pass confirms
	 * that type. It runs inside the caller's session and only when strategy
	 * MEND_CAR_TYPE_MERMERY_DAYS gives a value above zero. Exit data is used when the record has
	 * an exit time, otherwise entry data, with pass_plate as the fallback plate.
	 */
	private void handlePassRecordCarType(CommonDaoService daoService,SqlSession session,CarparkPassRecord passRecord){
		String strategyValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
		// Missing, negative or non-numeric strategy values all become 0, which returns early. For
		// example, "-5" gives 0, "400" is capped at 365, and "abc" gives 0.
		if(strategyValue==null||strategyValue.length()==0){
			strategyValue = "0";
		}
		int maxDays;
		try{
			maxDays = Integer.parseInt(strategyValue);
			if(maxDays<0){
				maxDays = 0;
			}else if(maxDays>365){
				maxDays = 365;
			}
		}catch(Exception ex){
			 maxDays = 0;
		}
		if(maxDays==0){
			return ;
		}
		
		String passCarType;
		Date passTime;
		String passPlate;
		if(passRecord.getExit_time()!=null){
			passCarType = passRecord.getExit_car_type_no();
			passTime = passRecord.getExit_time();
			passPlate = passRecord.getExit_plate();
		}else{
			passCarType = passRecord.getEnter_car_type_no();
			passTime = passRecord.getEnter_time();
			passPlate = passRecord.getEnter_plate();
		}
		if(passPlate==null||passPlate.length()==0){
			passPlate = passRecord.getPass_plate();
		}
		// Passes without a time or vehicle type are ignored, as are plates shorter than 3 or
		// longer than 15 characters.
		if(passTime==null||passPlate==null||passPlate.length()<3||passPlate.length()>15
				||passCarType==null||passCarType.length()<=0){
			return ;
		}
		CarparkPlateCarType platecarType = daoService.selectOne(session, new SearchParam().addEQ("plate_number", passPlate), CarparkPlateCarType.class);
		//判断车型是否与记忆车型一致
		
		if(platecarType==null){
			return ;
		}
		
		// Only a pass whose vehicle type equals the remembered one touches the row; a different
		// type leaves the memory alone.
		if(!passCarType.equals(platecarType.getCar_type_no())){
			return ;
		}
		
		Date d =platecarType.getLast_updated_time();
		// A stored timestamp newer than this pass wins, so replaying an older pass never moves
		// last_updated_time backwards.
		if(d!=null&&d.getTime()>passTime.getTime()){
			return ;
		}
		
		CommonParam p = new CommonParam(daoService.getTableName(CarparkPlateCarType.class));
		p.addEQ("plate_number", passPlate);
		p.addUpdate("last_updated_time", passTime);
		daoService.update(session, p);
		
	}    
	
	//处理现存车记录表
	@Override
	public void handlePresenceRecord(SqlSession session, CarparkPassRecord passRecord) {
		// Keeps the presence table consistent with one pass record inside the caller's session;
		// the caller owns commit and rollback. An exit deletes the matching presence rows for the
		// area and its sub-areas. An entry deletes stale rows and inserts the record as present,
		// unless a later pass already supersedes it.
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Records missing area level, passport number, medium type, id or area number are skipped,
		// since every query below keys on them.
		if(passRecord.getArea_level()==null
				||passRecord.getPassport_number()==null||passRecord.getPassport_number().length()==0
				||passRecord.getMedium_type()==null
				||passRecord.getId()==null
				||passRecord.getArea_no()==null||passRecord.getArea_no().length()==0//区域必须要保证有
				){
			return;
		}
		// The lock key joins passport number and medium type, for example
		// "handlePresenceRecord_AB123+6". Concurrent passes of the same passport are serialised,
		// while different passports proceed in parallel.
		String  lockkey = "handlePresenceRecord_"+passRecord.getPassport_number()+"+"+passRecord.getMedium_type(); 
		Object lock = passRecordHandleLockManager.getLock(lockkey);
		try{
		synchronized(lock){
			//第一步优先对车型进行处理----------------
			handlePassRecordCarType(daoService,session,passRecord);
			
			// Exit time takes precedence, so a record carrying both times is handled as an exit.
			if(passRecord.getExit_time()!=null){ //出场数据
				String presenceRecordTable = daoService.getTableName(CarparkPresenceRecord.class);
				//先删除开始时间小于等于  出场时间
				SearchParam delP = new SearchParam(presenceRecordTable);
				delP.addEQ("passport_number", passRecord.getPassport_number());
				delP.addEQ("medium_type", passRecord.getMedium_type());
				// Only rows that entered at or before this exit are deleted. A newer entry of the
				// same passport in these areas survives an exit that arrives late.
				delP.addLTE("enter_time",passRecord.getExit_time());
				
				// The set is the exited area plus every sub-area the config cache lists for it, so
				// leaving a parent area also clears nested presence rows. One area uses an
				// equality condition; several use an IN list.
				List<String> areaSet = new LinkedList<String>();//子区域顺序一定大于父区域顺序
				areaSet.add(passRecord.getArea_no());
				List<String> subAreaList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(passRecord.getArea_no());
				if(subAreaList!=null&&(!subAreaList.isEmpty())){
					areaSet.addAll(subAreaList);
				}
				if(areaSet.size()==1){
					delP.addEQ("area_no", areaSet.get(0));
				}else{
					delP.addINList("area_no", areaSet);
				}
				daoService.delete(session, delP); 
				
				//更新被接管的现存车记录的通行证类型
				if(passRecord.getEnter_passport_type_no()!=null&&passRecord.getEnter_passport_type_no().length()>0
						&&passRecord.getTake_enter_time()!=null&&passRecord.getTake_passport_type_no()!=null&&passRecord.getTake_passport_type_no().length()>0
						&&passRecord.getTake_plate_number()!=null&&passRecord.getTake_plate_number().length()>0
						){
					// When this exit took over another presence record (the take_* fields are
					// set), that row is rewritten to the passport type this record entered with.
					// The row is matched by its passport type, plate, area and entry time. A type
					// number missing from the cache skips the update.
					Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			        CarparkPassportType t = null;
			        if(passportTypeMap!=null){
			        	t = passportTypeMap.get(passRecord.getEnter_passport_type_no());
			        }
			        if(t!=null){
			        	CommonParam updateParam = new CommonParam(presenceRecordTable);
						updateParam.addUpdate("enter_passport_type_no",t.getPassport_type_no());
						updateParam.addUpdate("pass_type",t.getPass_type());
						updateParam.addUpdate("passport_type_no",t.getPassport_type_no());
						updateParam.addUpdate("passport_type_name",t.getPassport_type_name());
			        			 
						updateParam.addEQ("passport_type_no",passRecord.getTake_passport_type_no());
						updateParam.addEQ("passport_number", passRecord.getTake_plate_number());
						updateParam.addEQ("area_no", passRecord.getArea_no());
						updateParam.addEQ("enter_time", passRecord.getTake_enter_time());
						
						daoService.update(session, updateParam);
			        }
				}
				
				// Only exits from level-1 areas clear self-pay and discount rows; deeper areas
				// only touch the presence table.
				if(passRecord.getArea_level().intValue()==1){
					//一级区域离场后，清理未完成的缴费记录
					SearchParam p = new SearchParam(daoService.getTableName(CarparkPassSelfPay.class));
					p.addEQ("passport_number", passRecord.getPassport_number());
					p.addEQ("medium_type", passRecord.getMedium_type());
					// These deletes use strictly-before (LT) on enter_time, unlike the presence
					// delete above, which uses at-or-before.
					p.addLT("enter_time", passRecord.getExit_time());
					daoService.delete(session, p);
					
					//离场后清理非免费时长方式的抵免
					p = new SearchParam(daoService.getTableName(CarparkPassDiscount.class));
					p.addEQ("passport_number", passRecord.getPassport_number());
					p.addEQ("medium_type", passRecord.getMedium_type());
					p.addLT("enter_time", passRecord.getExit_time());
					// Removes discounts of every method except 3 that began before the exit;
					// method-3 rows are judged next by their stored value.
					p.addNotEQ("discount_method", 3);
					daoService.delete(session, p);
					
					//出场后，免费时长方式的抵免已到期时，将其清理
					Calendar calendar = Calendar.getInstance();
					calendar.set(2018, 0, 1, 0, 0, 0);//2018年1月1日
					// Calendar.set leaves the current millisecond in place, so it is cleared to
					// make the epoch exact.
					calendar.set(Calendar.MILLISECOND, 0);
					// Counts whole minutes from the fixed calendar epoch set above to the exit.
					// Method-3 rows whose discount_value is at or below this count are deleted.
					// For example, an exit 90 minutes after the epoch removes a row with value 60
					// and keeps one with value 120.
					int minute = (int) TimeUnit.MILLISECONDS.toMinutes(passRecord.getExit_time().getTime() - calendar.getTimeInMillis());//出场时间距2018年1月1日的分钟数

					p = new SearchParam(daoService.getTableName(CarparkPassDiscount.class));
					p.addEQ("passport_number", passRecord.getPassport_number());
					p.addEQ("medium_type", passRecord.getMedium_type());
					p.addEQ("discount_method", 3);
					p.addLTE("discount_value", minute);
					daoService.delete(session, p);
				}
			}else if(passRecord.getEnter_time()!=null){ //入场数据
				String presenceRecordTable = daoService.getTableName(CarparkPresenceRecord.class);
				
				// Reads every presence row of this passport and medium, in any area, ordered by
				// entry time. Only the fields the checks below need are fetched, returned as maps.
				List<Map<String,Object>> presentlist = daoService.selectList(session, new SearchParam(presenceRecordTable)
				.setQueryFields(new String[]{"id","enter_time","area_level","area_no","exit_time"})
				.addEQ("passport_number", passRecord.getPassport_number())
				.addEQ("medium_type", passRecord.getMedium_type())
				.setOrerbySql("enter_time")
				, null);
				
				if(passRecord.getArea_level().intValue()==1){
					//一级区域入场
					//删除入场时间之前的现存车记录及自身记录，并判断之后是否已有一级区域的记录
					List<Long> delList = new LinkedList<Long>();
					boolean existOutGTTime = false;
					if(presentlist!=null&&(!presentlist.isEmpty())){
						for(Map<String,Object> obj : presentlist){
							// The id column must come back as Long and area_level as Integer; any
							// other numeric type would make these casts throw ClassCastException.
							Long id = (Long)obj.get("id");
							if(id==null){
								continue;
							}
							Date enter_time = (Date)obj.get("enter_time");
							Integer area_level = (Integer)obj.get("area_level");
							String area_no=(String)obj.get("area_no");
							if((area_level==null)
									||area_no==null||area_no.length()==0
									||enter_time==null){//数据不完整，直接删除
								delList.add(id);
								continue;
							}
							if(enter_time.getTime()<=passRecord.getEnter_time().getTime()){//入场时间之前的现存车记录
								delList.add(id);
								continue;
							}else if(id.equals(passRecord.getId())){//自身
								delList.add(id);
								continue;
							}else {//入场时间之后的记录
								if(area_level.intValue()==1){//一级区域记录
									existOutGTTime = true;
								}
								continue;
							}
						}
					}
					
					if(delList!=null&&(!delList.isEmpty())){
						SearchParam delParam = new SearchParam(presenceRecordTable);
						if(delList.size()==1){
							delParam.addEQ("id", delList.get(0));
						}else{
							delParam.addINList("id", delList);
						}
						daoService.delete(session, delParam);
					}
					// With no later level-1 presence row, the pass table is checked for any
					// level-1 pass of this passport after the entry time. Only if none exists is
					// the record inserted, so a late-arriving entry never marks as present a car
					// that has already passed again.
					if(!existOutGTTime){
						//不存在GT的出场时长,查询下一条出场数据
						SearchParam sParam = new SearchParam(daoService.getTableName(CarparkPassRecord.class));
						
						// A one-row page without a count query, since the check only needs to know
						// whether any row exists.
						Pagination p = new Pagination();
						p.setGotoPage(1);
						p.setNeedQueryCount(false);
						p.setRecordsCount(1L);
						p.setPageSize(1);
						
						sParam.addEQ("passport_number", passRecord.getPassport_number());
						sParam.addEQ("medium_type", passRecord.getMedium_type());
						sParam.addEQ("area_level", 1);
						sParam.addGT("pass_time", passRecord.getEnter_time());
						sParam.setOrerbySql("id");
						sParam.setQueryFields(new String[]{"id"});
						Map<String,Object> gtRecord = daoService.selectOne(session, sParam, p);
						if(gtRecord==null){
							// The pass record object is inserted under the presence table name, so
							// the presence row takes its id and fields.
							daoService.insert(session, passRecord, presenceRecordTable);
						}
					}
				}else{
					//其他区域入场
					Set<String> areaSet = new HashSet<String>();//当前区域、父亲区域、子区域顺序一定大于父区域顺序
					// For a deeper area, the related set is this area plus the areas the config
					// cache lists as sub-areas of its parent. Without a parent in the cache, only
					// the area itself is used.
					areaSet.add(passRecord.getArea_no());
					Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
					if(areaMap!=null){
						CarparkArea area = areaMap.get(passRecord.getArea_no());
						if(area!=null){
							if(area.getParent_area_no()!=null&&area.getParent_area_no().length()>0){
								List<String> subAreaList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(area.getParent_area_no());
								if(subAreaList!=null&&(!subAreaList.isEmpty())){
									areaSet.addAll(subAreaList);
								}
							}
						}
					}
					
					boolean existOutGTTime = false;
					List<Long> delList = new LinkedList<Long>();
					if(presentlist!=null&&(!presentlist.isEmpty())){
						for(Map<String,Object> obj : presentlist){
							Long id = (Long)obj.get("id");
							if(id==null){
								continue;
							}
							Date enter_time = (Date)obj.get("enter_time");
							Integer area_level = (Integer)obj.get("area_level");
							String area_no=(String)obj.get("area_no");
							if((area_level==null)
									||area_no==null||area_no.length()==0
									||enter_time==null){//数据不完整，直接删除
								delList.add(id);
								continue;
							}
							// The own row is always deleted. Earlier rows are deleted only when
							// they lie in the related area set, so earlier rows in unrelated areas
							// survive. Later rows at the same or a lower-numbered level block the
							// insert. For example, when entering a level-2 area, a later level-1
							// row blocks the insert and a later level-3 row does not.
							if(id.equals(passRecord.getId())){//自身
								delList.add(id);
								continue;
							}if(enter_time.getTime()<=passRecord.getEnter_time().getTime()){//入场时间之前的现存车记录
								if(areaSet.contains(area_no)){//上述相关区域
									delList.add(id);
									continue;
								}
							}else {//入场时间之后的记录
								if(area_level<=passRecord.getArea_level().intValue()){//区域级别更高或者相同为一个区域的数据
									existOutGTTime = true;
								}
								continue;
							}
						}
					}
					
					if(delList!=null&&(!delList.isEmpty())){
						SearchParam delParam = new SearchParam(presenceRecordTable);
						if(delList.size()==1){
							delParam.addEQ("id", delList.get(0));
						}else{
							delParam.addINList("id", delList);
						}
						daoService.delete(session, delParam);
					}
					
					if(!existOutGTTime){
						//不存在GT的出场时长
						SearchParam sParam = new SearchParam(daoService.getTableName(CarparkPassRecord.class));
						
						Pagination p = new Pagination();
						p.setGotoPage(1);
						p.setNeedQueryCount(false);
						p.setRecordsCount(1L);
						p.setPageSize(1);
						
						sParam.addEQ("passport_number", passRecord.getPassport_number());
						sParam.addEQ("medium_type", passRecord.getMedium_type());
						// The same existence check as the level-1 branch, widened to passes at
						// this level or any lower-numbered level.
						sParam.addLTE("area_level", passRecord.getArea_level());
						sParam.addGT("pass_time", passRecord.getEnter_time());
						sParam.setOrerbySql("id");
						sParam.setQueryFields(new String[]{"id"});
						Map<String,Object> gtRecord = daoService.selectOne(session, sParam, p);
						if(gtRecord==null){
							daoService.insert(session, passRecord, presenceRecordTable);
						}
					}
				}
			}
		}
		}finally{
			// Released in finally, so an exception from a DAO call still returns the lock to the
			// manager.
			passRecordHandleLockManager.releaseLock(lock);
		}
		
		// This runs after the main lock is released. When the exit plate differs from the entry
		// plate, presence rows filed under the entry plate as a medium-6 passport are cleared for
		// the same areas, up to the exit time.
		if(passRecord.getExit_time()!=null&&passRecord.getEnter_plate()!=null&&passRecord.getEnter_plate().length()>0
				&&passRecord.getExit_plate()!=null&&passRecord.getExit_plate().length()>0
				&&(!passRecord.getEnter_plate().equals(passRecord.getExit_plate()))
				){
			//出场时，车牌变化时，把老车牌对应的数据删除
			String enterPlateLockKey = "handlePresenceRecord_"+passRecord.getEnter_plate()+"+"+6;
			boolean needLock = false;
			// The key has the same format as the main key. If both are equal (the passport number
			// is the entry plate and the medium is 6), nothing more is done, because the exit
			// branch above already deleted those rows.
			if(!enterPlateLockKey.equals(lockkey)){//不是同一个,用另一个锁
				needLock = true;
			}
			if(needLock){
				Object enterPlateLock = passRecordHandleLockManager.getLock(enterPlateLockKey);
				try{
					synchronized(enterPlateLock){
						String presenceRecordTable = daoService.getTableName(CarparkPresenceRecord.class);
						//先删除开始时间小于等于  出场时间
						SearchParam delP = new SearchParam(presenceRecordTable);
						delP.addEQ("passport_number", passRecord.getEnter_plate());
						delP.addEQ("medium_type", 6);
						delP.addLTE("enter_time",passRecord.getExit_time());
						
						List<String> areaSet = new LinkedList<String>();//子区域顺序一定大于父区域顺序
						areaSet.add(passRecord.getArea_no());
						List<String> subAreaList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(passRecord.getArea_no());
						if(subAreaList!=null&&(!subAreaList.isEmpty())){
							areaSet.addAll(subAreaList);
						}
						if(areaSet.size()==1){
							delP.addEQ("area_no", areaSet.get(0));
						}else{
							delP.addINList("area_no", areaSet);
						}
						daoService.delete(session, delP); 
					}
				}finally{
					passRecordHandleLockManager.releaseLock(enterPlateLock);
				}
			}
		}
	}

    // 获得进出车区域识别车牌列表
    @Override
    public List<String> getEnterOutPlateList(String likePlate, int maxSize) {
		// Builds plate suggestions for a fragment: up to maxSize register_plate matches from
		// passports, topped up with distinct pass plates from the last 15 days. A non-positive
		// size or an empty fragment returns an empty list.
		if (maxSize <= 0 || likePlate == null || likePlate.length() == 0) {
			return new LinkedList<String>();
		}
		
    	List<String> list = new ArrayList<String>(maxSize);
    	CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    	
    	//按车牌类通行证
    	int fetchSize = maxSize;
    	Pagination p = new Pagination();
		p.setNeedQueryCount(false);
		p.setGotoPage(1);
		p.setPageSize(fetchSize);
		p.setRecordsCount(fetchSize);
		List<Map<String,Object>> plist = daoService.selectList(new SearchParam(daoService.getTableName(CarparkPassport.class))
    			.setQueryFields(new String[]{"register_plate"})
    			.addLike("register_plate", likePlate), p);
		if(plist!=null&&(!plist.isEmpty())){
			for(Map<String,Object> pm : plist){
				String register_plate = (String) pm.get("register_plate");
				if(register_plate!=null&&register_plate.length()>0){
					list.add(register_plate);
				}
			}
		}
    	
		if(list.size()<maxSize){
			//未查询数据足够时，查询近期通行的数据
			fetchSize = maxSize - list.size();
	    	p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			p.setRecordsCount(fetchSize);
			SearchParam plateSearch = new SearchParam(daoService.getTableName(CarparkPassRecord.class)).setQueryFields(new String[]{"DISTINCT pass_plate"});
			plateSearch.addLike("pass_plate", likePlate);
			Calendar calendar = Calendar.getInstance();
			Date now= calendar.getTime();
			// The window runs from 15 days before now up to now, measured by the calendar at call
			// time.
			calendar.add(Calendar.DATE, -15);//只查询最近15天
			Date sd = calendar.getTime();
			plateSearch.addGTE("pass_time", sd);
			plateSearch.addLTE("pass_time", now);
			// Plates already in the list are excluded: a single value through a not-equal
			// condition, several through repeated addNotIN calls.
			if(list!=null&&(!list.isEmpty())){
				if(list.size()==1){
					plateSearch.addNotEQ("pass_plate", list.get(0));
				}else{
					for(String s : list){
						plateSearch.addNotIN("pass_plate", s);
					}
				}
			}
			plist = daoService.selectList(plateSearch, p);
			if(plist!=null&&(!plist.isEmpty())){
				for(Map<String,Object> pm : plist){
					String plate = (String) pm.get("pass_plate");
					if(plate!=null&&plate.length()>0){
						list.add(plate);
					}
				}
			}
		}
    	return list;
    }
    
    //获得进入、离开区域停留车牌识别车牌列表
    @Override
    public List<String> getEnterInOrExitPalteList(String likePlate, int maxSize) {
		// Uses the same two-step fill as getEnterOutPlateList, in a different order. Distinct
		// presence-record entry plates come first, and passport register plates fill the
		// shortfall, with no time window.
		if (maxSize <= 0 || likePlate == null || likePlate.length() == 0) {
			return new LinkedList<String>();
		}
		
    	CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    	
    	List<String> list = new ArrayList<String>(maxSize);
    	
    	//先从现存车记录中查询
    	int fetchSize = maxSize;
    	Pagination p = new Pagination();
		p.setNeedQueryCount(false);
		p.setGotoPage(1);
		p.setPageSize(fetchSize);
		p.setRecordsCount(fetchSize);
		List<Map<String,Object>> plist = daoService.selectList(new SearchParam(daoService.getTableName(CarparkPresenceRecord.class))
				.setQueryFields(new String[]{"DISTINCT enter_plate"})
    			.addLike("enter_plate", likePlate), p);
		if(plist!=null&&(!plist.isEmpty())){
			for(Map<String,Object> pm : plist){
				String plate = (String) pm.get("enter_plate");
				if(plate!=null&&plate.length()>0){
					list.add(plate);
				}
			}
		}
    	
		if(list.size()<maxSize){
			fetchSize = maxSize - list.size();
			//数据不足时，再从通行证中查询
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			p.setRecordsCount(fetchSize);
			SearchParam passportSearch = new SearchParam(daoService.getTableName(CarparkPassport.class))
					.setQueryFields(new String[]{"register_plate"})
					.addLike("register_plate", likePlate);
			if(list!=null&&(!list.isEmpty())){
				if(list.size()==1){
					passportSearch.addNotEQ("register_plate", list.get(0));
				}else{
					for(String s : list){
						passportSearch.addNotIN("register_plate", s);
					}
				}
			}
			plist = daoService.selectList(passportSearch, p);
			if(plist!=null&&(!plist.isEmpty())){
				for(Map<String,Object> pm : plist){
					String register_plate = (String) pm.get("register_plate");
					if(register_plate!=null&&register_plate.length()>0){
						list.add(register_plate);
					}
				}
			}
		}
		return list;
    }

	@Override
	public void deductMoney(SqlSession session, CarparkTransaction t){
		// Deducts only for transactions with pay_method 1 and a positive amount on a known
		// passport and medium; anything else returns without touching the balance. Runs inside the
		// caller's session.
		if(t.getPassport_number()==null||t.getMedium_type()==null
				||t.getPay_method()==null||t.getPay_method().intValue()!=1
				||t.getTran_money()==null||t.getTran_money().doubleValue()<=0){
			return ;
		}
		// Only hosts whose host_use is 2 or 3 deduct balances; a missing local host also skips the
		// deduction.
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost==null||(!(localHost.getHost_use().intValue()==2
							||localHost.getHost_use().intValue()==3))){
			return ;
		}
		
		// A per-passport-and-medium key from the same manager as handlePresenceRecord serialises
		// concurrent deductions for one passport.
		String lockkey = "deductPassportBlance_"+t.getPassport_number()+"+"+t.getMedium_type();
		Object lock = passRecordHandleLockManager.getLock(lockkey);
		try{
		synchronized(lock){
			CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CarparkPassport passport = daoService.selectOne(session, new SearchParam().addEQ("passport_number", t.getPassport_number())
					.addEQ("medium_type", t.getMedium_type()), CarparkPassport.class);
			if(passport!=null){
				CommonParam p = new CommonParam(daoService.getTableName(CarparkPassport.class));
				p.addEQ("passport_number", t.getPassport_number()).addEQ("medium_type", t.getMedium_type());
				// The balance is decremented by an SQL expression, so the row update is relative
				// to whatever the column holds at write time.
				p.addUpdate("balance=balance-"+t.getTran_money());
				p.addUpdate("last_updated_time", ServiceUtil.getNow());
				daoService.update(session, p);
			
				//更新交易
				if(passport.getBalance()!=null){
					// The transaction's before and after fields use the balance read under the
					// lock. For example, balance 50.00 with amount 12.50 gives balance_before
					// 50.00, recharge_money -12.50 and balance 37.50. A null stored balance leaves
					// these fields unset.
					t.setBalance_before(passport.getBalance());
					t.setRecharge_money(t.getTran_money().negate());
					t.setBalance(t.getBalance_before().subtract(t.getTran_money()));
				}
			} 
		}
		}finally{
			passRecordHandleLockManager.releaseLock(lock);
		}
	}

	
	@Override
	public KeyValueEntry<CarparkCancelPassRecord,Collection<String>> createCancelPassRecrod(PassSession session){
		// Builds, without saving, a cancelled-exit record from the pass session's attributes,
		// paired with the picture paths still needing upload. It returns null when the session has
		// no exit area, and any exception is logged and also ends in null.
		try{
			CarparkArea area = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
			if(area==null){
				return null;
			}
			Collection<Integer> confirmExceptions = session.getConfirmPassExceptions();
			Collection<Integer> allowExceptions = session.getAllowPassExcetpions();
			Collection<Integer> forbidExceptions = session.getForbidPassExceptions();
			Set<Integer> exceptionValueSet = new HashSet<Integer>();
			if(confirmExceptions!=null){
				exceptionValueSet.addAll(confirmExceptions);
			}
			if(allowExceptions!=null){
				exceptionValueSet.addAll(allowExceptions);
			}
			if(forbidExceptions!=null){
				exceptionValueSet.addAll(forbidExceptions);
			}
			// One state is chosen from the union of confirm, allow and forbid exception codes, by
			// the fixed priority 6, 7, 8, 4, 1. For example, codes {1, 7} give 7, and none of
			// these codes gives 0.
			int pass_state_value=0;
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
			}
			
			CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord)session.getAttribute("takeChargeRecord");
			Cost cost = (Cost)session.getAttribute("pass_cost");
			
			// Stays null unless some picture has to be sent. The LinkedHashSet keeps insertion
			// order and drops repeated paths.
			Set<String> uploadServerPicList = null;
			
			CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
			ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			UserSession userSession = appService.getUserSession();
			
			// Falls back to the recognition attached to the passport-read event when the session
			// has none of its own.
			PlateRecognizedEvent plateRecognizedEvent = session.getPlateRecognizedEvent();
			if(plateRecognizedEvent==null&&session.getReadPassportNumberEvent()!=null){
				plateRecognizedEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent();
			}
			
			// The session's passTime is used for both pass_time and exit_time, or the current time
			// when it is absent.
			Date passTime = (Date)session.getAttribute("passTime");
			if(passTime==null){
				passTime = ServiceUtil.getNow();
			}
			
			CarparkCancelPassRecord passRecord = new CarparkCancelPassRecord();
			
			@SuppressWarnings("unchecked")
			Map<String,CarparkPresenceRecord> areaPresenceRecordMap = (Map<String,CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");
			CarparkPresenceRecord enterRecord = null;
			if(areaPresenceRecordMap!=null){
				enterRecord = areaPresenceRecordMap.get(area.getArea_no());
			}
			// Entry data comes from the presence record of the exit area: every bean property
			// whose name starts with "enter_" is copied by name through JavaBeanMap.
			if(enterRecord!=null){
				JavaBeanMap enterMap = new JavaBeanMap(enterRecord);
				JavaBeanMap passMap = new JavaBeanMap(passRecord);
				Set<String> keys = enterMap.keySet();
				String  enterPrefix = "enter_";
				for(String name : keys){
					if(name.startsWith(enterPrefix)){
						passMap.put(name, enterMap.get(name));
					}
				}
				
				// Colour, logo and the secret-free flag are taken from the entry first. They are
				// overwritten below by the current recognition when it has non-empty values.
				passRecord.setSecret_free_payment(enterRecord.getSecret_free_payment());
				passRecord.setPlate_color(enterRecord.getPlate_color());
				passRecord.setCar_logo(enterRecord.getCar_logo());
				passRecord.setCar_color(enterRecord.getCar_color());
			}
			

			// Passport, passport type, pass channel and car type are dereferenced without checks,
			// so the session must carry them. A missing one throws and ends in the null return.
			passRecord.setPassport_no(session.getPassport().getPassport_no());
			passRecord.setPassport_number(session.getPassport().getPassport_number());
			passRecord.setMedium_type(session.getPassport().getMedium_type());
			passRecord.setPass_type(session.getPassportType().getPass_type());
			passRecord.setPassport_type_no(session.getPassportType().getPassport_type_no());
			passRecord.setPassport_type_name(session.getPassportType().getPassport_type_name());
			if(session.getCarOwner()!=null){
				passRecord.setCar_owner_no(session.getCarOwner().getCar_owner_no());
				passRecord.setCar_owner_name(session.getCarOwner().getCar_owner_name());
				passRecord.setCar_owner_addr(ServiceUtil.getString( session.getCarOwner().getAddress(), 100));
			}
			
			//出场信息
			passRecord.setArea_no(area.getArea_no());
			passRecord.setParent_area_no(area.getParent_area_no());
			passRecord.setArea_level(area.getArea_level());
			passRecord.setArea_name(area.getArea_name());
			passRecord.setPass_time(passTime);
			passRecord.setPass_plate(session.getPassPlate());
			passRecord.setCreated_time(ServiceUtil.getNow());
			
			if(plateRecognizedEvent!=null){
				if((plateRecognizedEvent.getPlateColor()!=null)&&plateRecognizedEvent.getPlateColor().length()>0){
					passRecord.setPlate_color(ServiceUtil.getString(plateRecognizedEvent.getPlateColor(),15));
				}
				if((plateRecognizedEvent.getCarLogo()!=null)&&plateRecognizedEvent.getCarLogo().length()>0){
					passRecord.setCar_logo(ServiceUtil.getString(plateRecognizedEvent.getCarLogo(),45));
				}
				if((plateRecognizedEvent.getVehicleColor()!=null)&&plateRecognizedEvent.getVehicleColor().length()>0){
					passRecord.setCar_color(ServiceUtil.getString(plateRecognizedEvent.getVehicleColor(),15));
				}
			}
			
			passRecord.setExit_time(passTime);
			passRecord.setExit_channel_no(session.getPassChannel().getChannelNo());
			passRecord.setExit_channel_name(session.getPassChannel().getChannel().getChannel_name());
			passRecord.setExit_car_type_no(session.getCarType().getCar_type_no());
			passRecord.setExit_car_type_name(session.getCarType().getCar_type_name());
			String defaultCarTypeNo = (String)session.getAttribute("DEFAULT_CARTYPE_NO");
			//注意该属性
			passRecord.setExit_default_car_type_no(defaultCarTypeNo);
			
			
			// The exit plate is the session's pass plate; the OBU plate and the recognised plate
			// are stored beside it for comparison.
			passRecord.setExit_plate(passRecord.getPass_plate());

			if(session.getReadPassportNumberEvent()!=null
					&&session.getReadPassportNumberEvent().getDetectedPassEvent()!=null
					&&session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber()!=null
					&&session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber().length()>0
					&&session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType()==DetectedPassEvent.MediaType.OBU){
				passRecord.setExit_obu_plate(session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber());
			}
			if(plateRecognizedEvent!=null){
				passRecord.setExit_reg_plate(plateRecognizedEvent.getPlateNumber());
			}
			
			// exit_plate_source is set as follows. A manual trigger gives 1. With an OBU plate, a
			// match gives 3 and a mismatch 2. With only a recognised plate, a match gives 0; a
			// mismatch gives 4 when the passport has a register plate and a positive id, else 2.
			// For example, recognised AB123 against pass plate AB128 on such a passport gives 4.
			if(passRecord.getExit_plate()!=null&&passRecord.getExit_plate().length()>0){
				if(session.getReadPassportNumberEvent()!=null
						&&session.getReadPassportNumberEvent().isManualTrigger()){
					//手动识别
					passRecord.setExit_plate_source(1);
				}else if(passRecord.getExit_obu_plate()!=null&&passRecord.getExit_obu_plate().length()>0){
					if(passRecord.getExit_plate().equals(passRecord.getExit_obu_plate())){
						passRecord.setExit_plate_source(3);
					}else{
						passRecord.setExit_plate_source(2);
					}
				}else if(passRecord.getExit_reg_plate()!=null&&passRecord.getExit_reg_plate().length()>0){
					if(passRecord.getExit_plate().equals(passRecord.getExit_reg_plate())){
						passRecord.setExit_plate_source(0);
					}else if(session.getPassport().getRegister_plate()!=null
							&&session.getPassport().getRegister_plate().length()>0
							&&session.getPassport().getId()!=null&&session.getPassport().getId()>0){
						passRecord.setExit_plate_source(4);	
					}else{
						passRecord.setExit_plate_source(2);
					}
				}
			}
			
			// Without a user session or user, operator fields default to duty "0" and user "admin"
			// with the localised super-admin name.
			if(localHost!=null){
				passRecord.setExit_host_no(localHost.getHost_no());
				passRecord.setExit_host_name(localHost.getHost_name());
			}
			if(userSession!=null){
				if(userSession.getDutyNumber()!=null){
					passRecord.setExit_duty_no(userSession.getDutyNumber().getDuty_no());
				}else{
					passRecord.setExit_duty_no("0");
				}
				if(userSession.getUser()!=null){
					passRecord.setExit_duty_user_code(userSession.getUser().getUser_code());
					passRecord.setExit_duty_user_name(userSession.getUser().getUser_name());
				}else{
					passRecord.setExit_duty_user_code("admin");
					passRecord.setExit_duty_user_name(L.get("roleSuperAdmin"));
				}
			}else{
				passRecord.setExit_duty_no("0");
				passRecord.setExit_duty_user_code("admin");
				passRecord.setExit_duty_user_name(L.get("roleSuperAdmin"));
			}
			
			// exit_lan_state becomes 1 only on a host_use 1 host whose configured server host is
			// currently not connected; otherwise it stays 0.
			passRecord.setExit_lan_state(0);
			if(localHost.getHost_use().intValue()==1){
				CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
				if(serverHost!=null){
					boolean connected = ServiceUtil.getServiceContext().isConected(serverHost.getHost_no());
					if(!connected){
						passRecord.setExit_lan_state(1);
					}
				}
			}
			
			//图片信息
			if(plateRecognizedEvent!=null){		
				passRecord.setExit_car_pic(plateRecognizedEvent.getPicDBPath());
				passRecord.setExit_plate_pic(plateRecognizedEvent.getPicDBSmallPath());
				// Pictures that savePlateRecognizedEvent did not already queue to all host PCs are
				// collected for upload with this record.
				if(!plateRecognizedEvent.isPicAlreadyDispath()){
					if(passRecord.getExit_car_pic()!=null&&passRecord.getExit_car_pic().length()>0){
						if(uploadServerPicList==null){
							uploadServerPicList = new LinkedHashSet<String>();
						}
						uploadServerPicList.add(passRecord.getExit_car_pic());
					}
					if(passRecord.getExit_plate_pic()!=null&&passRecord.getExit_plate_pic().length()>0){
						if(uploadServerPicList==null){
							uploadServerPicList = new LinkedHashSet<String>();
						}
						uploadServerPicList.add(passRecord.getExit_plate_pic());
					}
				}
			}
			
			// Captures from the passport-read event fill only empty slots: picture_use 1 fills the
			// car picture, 4 the face picture and 8 the certificate picture. A capture counts only
			// if its handle is done, not cancelled and returned 0. Any exception while reading it
			// is ignored, so one failed capture does not abort the record.
			if(session.getReadPassportNumberEvent()!=null){
				List<CaptureEvent> capList = session.getReadPassportNumberEvent().getCaptures();
				if(capList!=null&&(!capList.isEmpty())){
					RecordSaveService rService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					for(CaptureEvent cevent : capList){
						if(cevent.getPicture_use()==1){
							if(passRecord.getExit_car_pic()==null||passRecord.getExit_car_pic().length()==0){
								try{
									if(cevent.getCaptureHandle()!=null&&(!cevent.getCaptureHandle().isCancelled())&&cevent.getCaptureHandle().isDone()){
										Integer x = (Integer)cevent.getCaptureHandle().getResult();
										if(x!=null&&x.intValue()==0){
											passRecord.setExit_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											if(passRecord.getExit_car_pic()!=null&&passRecord.getExit_car_pic().length()>0){
												if(uploadServerPicList==null){
													uploadServerPicList = new LinkedHashSet<String>();
												}
												uploadServerPicList.add(passRecord.getExit_car_pic());
											}
										}
									}
								}catch(Exception ex){
									
								}
							}
						}else if(cevent.getPicture_use()==4){
							if(passRecord.getExit_face_pic()==null||passRecord.getExit_face_pic().length()==0){
								try{
									if(cevent.getCaptureHandle()!=null&&(!cevent.getCaptureHandle().isCancelled())&&cevent.getCaptureHandle().isDone()){
										Integer x = (Integer)cevent.getCaptureHandle().getResult();
										if(x!=null&&x.intValue()==0){
											passRecord.setExit_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											if(passRecord.getExit_face_pic()!=null&&passRecord.getExit_face_pic().length()>0){
												if(uploadServerPicList==null){
													uploadServerPicList = new LinkedHashSet<String>();
												}
												uploadServerPicList.add(passRecord.getExit_face_pic());
											}
										}
									}
								}catch(Exception ex){
									
								}
							}
						}else if(cevent.getPicture_use()==8){
							if(passRecord.getCertificate_pic()==null||passRecord.getCertificate_pic().length()==0){
								try{
									if(cevent.getCaptureHandle()!=null&&(!cevent.getCaptureHandle().isCancelled())&&cevent.getCaptureHandle().isDone()){
										Integer x = (Integer)cevent.getCaptureHandle().getResult();
										if(x!=null&&x.intValue()==0){
											passRecord.setCertificate_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
											if(passRecord.getCertificate_pic()!=null&&passRecord.getCertificate_pic().length()>0){
												if(uploadServerPicList==null){
													uploadServerPicList = new LinkedHashSet<String>();
												}
												uploadServerPicList.add(passRecord.getCertificate_pic());
											}
										}
									}
								}catch(Exception ex){
									
								}
							}
						}
					}
				}
			}
			
			passRecord.setExit_remark(null);
			
			// Pass type 2 stores the passport deadline and pass type 1 stores its balance, both as
			// they stand at this exit.
			if(passRecord.getPass_type()!=null
					&&passRecord.getPass_type().intValue()==2){
				//上次有效期
				passRecord.setExit_valid_date(session.getPassport().getDeadline());
			}
			if(passRecord.getPass_type()!=null
					&&passRecord.getPass_type().intValue()==1){
				//上次余额
				passRecord.setExit_balance(session.getPassport().getBalance());
			}

			passRecord.setPass_state_value(pass_state_value);
			passRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			passRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			
			passRecord.setRecord_state(0);
			
			// The pass_* columns copy the exit channel, operator, host and car type set above.
			passRecord.setPass_channel_no(passRecord.getExit_channel_no());
			passRecord.setPass_duty_user_code(passRecord.getExit_duty_user_code());
			passRecord.setPass_host_no(passRecord.getExit_host_no());
			passRecord.setPass_car_type_no(passRecord.getExit_car_type_no());
			
			//接管车记录
			if(takeChargeRecord!=null){
				//接管车牌类型
				if(takeChargeRecord.getPassport_number()!=null&&takeChargeRecord.getPassport_number().length()>0
						&&takeChargeRecord.getMedium_type()!=null
						&&takeChargeRecord.getMedium_type().intValue()==6){
					// The taken-over plate is the passport number for medium-6 rows and the entry
					// plate otherwise. The passport type prefers the entry type. These take_*
					// fields are the ones handlePresenceRecord matches when retyping a taken-over
					// row.
					passRecord.setTake_plate_number(takeChargeRecord.getPassport_number());
				}else{
					passRecord.setTake_plate_number(takeChargeRecord.getEnter_plate());
				}
				passRecord.setTake_enter_time(takeChargeRecord.getEnter_time());
				if(takeChargeRecord.getEnter_passport_type_no()!=null
						&&takeChargeRecord.getEnter_passport_type_no().length()>0){
					passRecord.setTake_passport_type_no(takeChargeRecord.getEnter_passport_type_no());
				}else{
					passRecord.setTake_passport_type_no(takeChargeRecord.getPassport_type_no());
				}
			}
			
			// Fee details come from the Cost stored on the session; without one, the fee and
			// discount fields stay unset.
			if(cost!=null){
				passRecord.setExit_fee_time_length(cost.getChargeTimeMinutes());
				passRecord.setExit_should_charge(cost.getShouldCharged());
				
				//分段收费
				passRecord.setPeriod_multi_start(cost.getPeriod_multi_start());
				passRecord.setPeriod_multi_received(cost.getPeriod_multi_received());
				passRecord.setPeriod_multi_free(cost.getPeriod_multi_free());

				passRecord.setNext_period_multi_start(cost.getNext_period_multi_start());
				passRecord.setNext_period_multi_cur(cost.getNext_period_multi_cur());
				passRecord.setExit_fee_start_time(cost.getCharge_start_time());
					
				passRecord.setDiscount_money(cost.getDiscountMoney());//抵免总额
				passRecord.setAlready_paid(cost.getAlready_paid());//是否已缴费
				passRecord.setAlready_paid_method(cost.getAlready_paid_method());//取缴费类型
				passRecord.setAlready_paid_scene(cost.getAlready_paid_scene());//取缴费场景
				passRecord.setAlready_paid_charge_org(cost.getAlready_paid_charge_org());//收费机构
				passRecord.setAlready_paid_time(cost.getAlready_paid_time());//是否已缴费时间
				// already_paid_times counts the entries of the already-paid list, or 0 when the
				// list is null.
				if(cost.getAlreadyPaidList()!=null){
					passRecord.setAlready_paid_times(cost.getAlreadyPaidList().size());
				}else{
					passRecord.setAlready_paid_times(0);
				}
				passRecord.setCash_pay(cost.getCash());//现金支付金额
				passRecord.setDeduct_money(cost.getDeduct_money());//从余额中扣款
			 
				List<CarparkPassDiscount> discountList = cost.getDiscountList();//抵免附加属性
				// Only the first discount's details are stored, while discount_times holds the
				// count. For example, three discounts give 3 with the first one's project and
				// merchant.
				if(discountList!=null&&(!discountList.isEmpty())){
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
					//抵免次数
					passRecord.setDiscount_times(0);
				}
			}
			

			return new KeyValueEntry<CarparkCancelPassRecord, Collection<String>>(passRecord,uploadServerPicList);
		}catch(Exception ex){
			ServiceLog.getLog().warn("",ex);
		}
		return null;
	}
	
	//保存作废记录
	@Override
	public void saveCancelRecord(KeyValueEntry<CarparkCancelPassRecord,Collection<String>> kv) {
		// Saves a record built by createCancelPassRecrod; the key is the record and the value the
		// picture paths to upload. Unlike savePlateRecognizedEvent, a failure is logged after
		// rollback and not rethrown.
		List<CarparkDispatchTask> taskList = null;
		CarparkCancelPassRecord cancelRecord = kv.getKey();
		
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		SqlSession session=daoService.openSqlSession();
		try{
			// Uses the pass-record sequence and a "C"-prefixed exit_record_no; for example, id 88
			// gives "C88". created_time is reset to the save moment.
			long passRecordId = appService.createLocalRecordSeq("ck_carpark_pass_record_seq");
			cancelRecord.setId(passRecordId);
			cancelRecord.setExit_record_no( "C"+cancelRecord.getId().toString());
			cancelRecord.setCreated_time(ServiceUtil.getNow());
			
			CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
			// Only a host_use 1 config queues tasks, sending every picture path and the record to
			// the car-park server.
			if(localConfig!=null&&localConfig.getHost_use().intValue()==1){
				taskList = new LinkedList<CarparkDispatchTask>();
				if(kv.getValue()!=null&&(!kv.getValue().isEmpty())){
					for(String pic : kv.getValue()){
						if(pic!=null&&pic.length()>0){
							taskList.addAll(DispatchDataTaskUtil.createDispatchLocalPicTaskList(pic, "CARPARK_SERVER"));
						}
					}
				}
				//通行记录自动发送给服务器，
				taskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkCancelPassRecord.class),
						cancelRecord.getId().toString(), "CARPARK_SERVER"));
			}
			
			daoService.insert(session, cancelRecord);
			
			if(taskList!=null&&!taskList.isEmpty()){
				for(CarparkDispatchTask dispatchTask : taskList){
					daoService.insert(session, dispatchTask);
				}
			}
			session.commit();
		}catch(Exception ex){
			session.rollback();
			ServiceLog.getLog().warn("",ex);
		}finally{
			session.close();
		}
		
		//调度
		if(taskList!=null&&(!taskList.isEmpty())){
			// Dispatch starts only after the session is committed and closed.
			appService.asynTryRunDispatchTask(taskList);
		}
	}





	//处理车牌变化   
	//修改现存车，修改通行记录（异常/正常），同步之。 
	@Override
	public CarparkPassRecord handleModifyPlate(SqlSession session,long recordId, String oldPlate, String newPlate,Date modifyDate,String modifyUserCode,String modifyUserName) {
		// Rewrites a record's plate inside the caller's session. It touches the presence row with
		// recordId, the pass row with the same id, related self-pay, transaction and discount
		// rows, and an operation log. It returns the pass record, else the presence record, else
		// null; an empty old plate or an unchanged plate returns null at once.
		if(oldPlate==null||oldPlate.length()==0){
			return null;
		}
		if(oldPlate.equals(newPlate)){
			return null;
		}
		
		PassVo passVo = null;
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkPresenceRecord precrd = daoService.selectOne(session, new SearchParam().addEQ("id", recordId), CarparkPresenceRecord.class);
		//先处理当前现存车记录
		boolean updatePassrecord = false; 
		boolean updatePrecrdSuccess = false;
		// Only a presence row whose entry plate is still oldPlate is changed. Otherwise the pass
		// row is left alone too, though a log may still be written for a presence row that was
		// found.
		if(precrd!=null&&precrd.getEnter_time()!=null&&oldPlate.equals(precrd.getEnter_plate())){
			updatePassrecord = true;
			// For medium-6 rows the plate is the passport, so passport details are looked up again
			// for the new plate at the entry time. Type, owner, vehicle type and validity may
			// change as a result.
			if(precrd.getMedium_type()!=null&&precrd.getMedium_type().intValue()==6){
				//按新车牌重新取通行信息
				passVo = PassChannel.getPassVo(newPlate, session, precrd.getEnter_time());
				
				boolean needUpdate = false;
				//查询同区域新车牌的现存车记录
				CarparkPresenceRecord precrd0 = daoService.selectOne(session, new SearchParam().addEQ("passport_number", newPlate)
						.addEQ("medium_type", Integer.valueOf(6))
						.addEQ("area_no", precrd.getArea_no()), CarparkPresenceRecord.class);
				// If the new plate already has a presence row in the same area, the row with the
				// later entry survives. For example, an existing row entered at 10:05 against this
				// row at 09:40 keeps the existing one, deletes this one and skips the update.
				// Equal times also keep the existing row; an earlier existing row is deleted
				// instead.
				if(precrd0==null||precrd0.getId().equals(precrd.getId())){
					needUpdate = true;
				}else{
					//存在新记录，需要判断需要保留哪条
					if(precrd0.getEnter_time()!=null&&precrd0.getEnter_time().getTime()>=precrd.getEnter_time().getTime()){
						//保留新记录，删除原来记录
						SearchParam p1 = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
						p1.addEQ("id", precrd.getId());
						daoService.delete(session,p1);
					}else{
						//删除老记录
						SearchParam p1 = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
						p1.addEQ("id", precrd0.getId());
						daoService.delete(session,p1);
						needUpdate = true;
					}
				}
				
				if(needUpdate){
					CommonParam up2 = createModifyPlateUpdateParam(daoService.getTableName(CarparkPresenceRecord.class),recordId,oldPlate,newPlate,modifyDate,modifyUserCode,modifyUserName,passVo,precrd);
					// A zero count means the row no longer matches the id and the old passport
					// number. The method then returns null before related rows, the pass record,
					// the log or listeners are touched.
					int count = daoService.update(session, up2);
					if(count<=0){
						return null;
					}
					
					updatePrecrdSuccess = true;
					
					//修改自助缴费项目
					List<CarparkPassSelfPay> selfPayList = daoService.selectList(session, new SearchParam()
							.addEQ("passport_number", oldPlate)
							.addEQ("plate_number", oldPlate)
							.addEQ("enter_record_no", precrd.getEnter_record_no()), CarparkPassSelfPay.class, null);
					// Self-pay rows of this entry are moved to the new plate, and only when some
					// exist are the matching transactions moved too. The transactions additionally
					// match on entry time.
					if(selfPayList!=null&&(!selfPayList.isEmpty())){
						CommonParam updateParam = new CommonParam(daoService.getTableName(CarparkPassSelfPay.class));
						updateParam.addUpdate("passport_number", newPlate);
						updateParam.addUpdate("plate_number", newPlate);
						updateParam.addEQ("passport_number", oldPlate);
						updateParam.addEQ("plate_number", oldPlate);
						updateParam.addEQ("enter_record_no", precrd.getEnter_record_no());
						daoService.update(session, updateParam);
					
						//同时修改交易
						updateParam = new CommonParam(daoService.getTableName(CarparkTransaction.class));
						updateParam.addUpdate("passport_number", newPlate);
						updateParam.addUpdate("plate_number", newPlate);
						updateParam.addEQ("passport_number", oldPlate);
						updateParam.addEQ("plate_number", oldPlate);
						updateParam.addEQ("enter_record_no", precrd.getEnter_record_no());
						updateParam.addEQ("enter_time", precrd.getEnter_time());
						daoService.update(session, updateParam);
					}
					
					// Discount rows use the column name palte_number. Their discount_no values
					// restrict the follow-up change to the same discounts in the discount-record
					// table.
					List<CarparkPassDiscount> discountList = daoService.selectList(session, new SearchParam()
							.addEQ("passport_number", oldPlate)
							.addEQ("palte_number", oldPlate)
							.addEQ("enter_time", precrd.getEnter_time())
							.addEQ("enter_record_no", precrd.getEnter_record_no()), CarparkPassDiscount.class, null);
					if(discountList!=null&&(!discountList.isEmpty())){
						CommonParam updateParam = new CommonParam(daoService.getTableName(CarparkPassDiscount.class));
						updateParam.addUpdate("passport_number", newPlate);
						updateParam.addUpdate("palte_number", newPlate);
						updateParam.addEQ("passport_number", oldPlate);
						updateParam.addEQ("palte_number", oldPlate);
						updateParam.addEQ("enter_record_no", precrd.getEnter_record_no());
						updateParam.addEQ("enter_time", precrd.getEnter_time());
						
						daoService.update(session, updateParam);
						
						//同时修改临时抵免记录
						List<String> discountNoList = new ArrayList<String>();
						for(CarparkPassDiscount d : discountList){
							if(d.getDiscount_no()!=null&&d.getDiscount_no().length()>0){
								discountNoList.add(d.getDiscount_no());
							}
						}
						if(discountNoList!=null&&(!discountNoList.isEmpty())){
							updateParam = new CommonParam(daoService.getTableName(CarparkDiscountRecord.class));
							updateParam.addUpdate("passport_number", newPlate);
							updateParam.addUpdate("palte_number", newPlate);
							updateParam.addEQ("passport_number", oldPlate);
							updateParam.addEQ("palte_number", oldPlate);
							updateParam.addEQ("enter_record_no", precrd.getEnter_record_no());
							if(discountNoList.size()==1){
								updateParam.addEQ("discount_no",discountNoList.get(0));
							}else{
								updateParam.addINList("discount_no",discountNoList);
							}
							daoService.update(session, updateParam);
						}
						
					}
				}
			}else{
				//只需要更新现存车的车牌
				//更新现存车
				CommonParam updateParam = new CommonParam(daoService.getTableName(CarparkPresenceRecord.class));
				// For other media the passport number is kept and only plate fields change. The
				// in-memory copy is updated only when the row matched.
				updateParam.addUpdate("pass_plate",newPlate);
				updateParam.addUpdate("enter_plate",newPlate);
				updateParam.addUpdate("enter_plate_source",Integer.valueOf(2));
				updateParam.addUpdate("enter_plate_modify_time",modifyDate);
				updateParam.addUpdate("enter_plate_modify_user_name",modifyUserName);
				updateParam.addEQ("id",recordId);
				updateParam.addEQ("enter_plate",oldPlate);
				int count = daoService.update(session, updateParam);
				if(count>0){
					precrd.setPass_plate(newPlate);
					precrd.setEnter_plate(newPlate);
					if(precrd.getMedium_type()!=null&&precrd.getMedium_type().intValue()==6){
						//逻辑车牌设置
						precrd.setPassport_number(newPlate);
					}
					precrd.setEnter_plate_source(2);
					precrd.setEnter_plate_modify_time(modifyDate);
					precrd.setEnter_plate_modify_user_name(modifyUserName);
				}
			}
		}
		
		//进行处理记录
		CarparkPassRecord passRecord = null;
		// The pass record shares the presence row's id. Medium-6 pass rows get the same full
		// rewrite through createModifyPlateUpdateParam, reusing the passVo looked up above.
		if(updatePassrecord){
			 passRecord = daoService.selectOne(session, new SearchParam().addEQ("id", recordId), CarparkPassRecord.class);
			if(passRecord!=null){
				if(passRecord.getMedium_type()!=null&&passRecord.getMedium_type().intValue()==6){
					CommonParam up2 = createModifyPlateUpdateParam(daoService.getTableName(CarparkPassRecord.class),recordId,oldPlate,newPlate,modifyDate,modifyUserCode,modifyUserName,passVo,passRecord);
					daoService.update(session, up2);
				}else{
					//更新通行记录
					CommonParam updateParam = new CommonParam(daoService.getTableName(CarparkPassRecord.class));
					updateParam.addUpdate("pass_plate",newPlate);
					updateParam.addUpdate("enter_plate",newPlate);
					updateParam.addUpdate("enter_plate_source",Integer.valueOf(2));
					updateParam.addUpdate("enter_plate_modify_time",modifyDate);
					updateParam.addUpdate("enter_plate_modify_user_name",modifyUserName);
					updateParam.addEQ("id",recordId);
					updateParam.addEQ("enter_plate",oldPlate);
					int count = daoService.update(session, updateParam);
					if(count>0){
						passRecord.setPass_plate(newPlate);
						passRecord.setEnter_plate(newPlate);
						if(passRecord.getMedium_type()!=null&&passRecord.getMedium_type().intValue()==6){
							//逻辑车牌设置
							passRecord.setPassport_number(newPlate);
						}
						passRecord.setEnter_plate_source(2);
						passRecord.setEnter_plate_modify_time(modifyDate);
						passRecord.setEnter_plate_modify_user_name(modifyUserName);
					}
				}
			}
		}
		
		//////////////////日志
		if((passRecord!=null||precrd!=null)){
			// A log row is written into the same session only on hosts with host_use 2 or 3. The
			// text joins the op label, old and new plate, the card number for non-medium-6
			// records, the entry time and the record id.
			CarparkHost host = ServiceUtil.getServiceContext().getLocalHost();
			if(host!=null&&host.getHost_use()!=null&&(host.getHost_use().intValue()==2||host.getHost_use().intValue()==3)){
				CarparkOperationLog opLog = new CarparkOperationLog();
				opLog.setOp_cat(Constants.LOG_OP_CAT_2);
				opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_2_1);
				opLog.setOp_time(modifyDate);
				String text =  L.get("menuParkingRecordOp1")+", "+oldPlate+" "+L.get("labelChangeTo")+" "+newPlate;
				CarparkPassRecord recordForLog;
				if(passRecord!=null){
					recordForLog = passRecord;
				}else{
					recordForLog = precrd;
				}
				if(recordForLog!=null&&recordForLog.getMedium_type()!=null&&recordForLog.getMedium_type().intValue()!=6){
					text +=(", "+L.get("cardNo")+": "+recordForLog.getPassport_number());
				}
				
				Date enterTime = null;
				if(passRecord!=null){
					enterTime = passRecord.getEnter_time();
				}else if(precrd!=null){
					enterTime = precrd.getEnter_time();
				}
				
				if(enterTime!=null){
					DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
					text +=(", "+L.get("labelEntryTime")+":" + df1.format(enterTime));
				}
				text +=(", "+L.get("labelRecord")+" Id:" + recordId);
				opLog.setOp_des(text);
				opLog.setOp_user_code(modifyUserCode==null?"":modifyUserCode);
				opLog.setOp_user_name(modifyUserName==null?"":modifyUserName);
				opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				opLog.setId(appService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
				
				daoService.insert(session, opLog);
			}
		}
		
		//调用监听
		if(precrd!=null&&updatePrecrdSuccess){
			// Listeners hear only about successful medium-6 presence updates. Each listener's
			// exception is logged, so the remaining listeners still run.
			for(ModifyPlateListener l : modifyPlateListeners){
				try{
					l.onMoidfyPresenceRecordPlate(recordId, oldPlate, newPlate, modifyDate, modifyUserCode, modifyUserName, precrd, passVo);
				}catch(Exception ex){
					ServiceLog.getLog().error(ex.getMessage(),ex);
				}
			}
		}
		
		if(passRecord!=null){
			return passRecord;
		}else{
			return precrd;
		}
		
	}
	
	/**
	 * Builds one update for a presence or pass row and mirrors each change onto the given object,
	 * so callers can return it without rereading. The condition matches the id and the old plate
	 * as passport number, so a row already renamed matches nothing.
	 */
	private CommonParam createModifyPlateUpdateParam(String tableName,long recordId, String oldPlate, String newPlate,Date modifyDate,String modifyUserCode,String modifyUserName,PassVo passVo,CarparkPassRecord precrd){
		CommonParam updateParam = new CommonParam(tableName);
		updateParam.addUpdate("pass_plate",newPlate);
		precrd.setPass_plate(newPlate);
		updateParam.addUpdate("enter_plate",newPlate);
		precrd.setEnter_plate(newPlate);
		updateParam.addUpdate("enter_plate_source",Integer.valueOf(2));
		precrd.setEnter_plate_source(2);
		updateParam.addUpdate("enter_plate_modify_time",modifyDate);
		precrd.setEnter_plate_modify_time(modifyDate);
		updateParam.addUpdate("enter_plate_modify_user_name",modifyUserName);
		precrd.setEnter_plate_modify_user_name(modifyUserName);
		
		updateParam.addUpdate("passport_number", newPlate);
		precrd.setPassport_number(newPlate);
		
		if(passVo!=null){
			if(passVo.getPassportType()!=null){
				// Passport type fields change only when the new plate's type differs from the
				// stored one.
				if(!passVo.getPassportType().getPassport_type_no().equals(precrd.getPassport_type_no())){
					updateParam.addUpdate("passport_type_no",passVo.getPassportType().getPassport_type_no());
					updateParam.addUpdate("passport_type_name",passVo.getPassportType().getPassport_type_name());
					updateParam.addUpdate("pass_type",passVo.getPassportType().getPass_type());
					
					updateParam.addUpdate("enter_passport_type_no",passVo.getPassportType().getPassport_type_no());
					
					precrd.setPassport_type_no(passVo.getPassportType().getPassport_type_no());
					precrd.setPassport_type_name(passVo.getPassportType().getPassport_type_name());
					precrd.setPass_type(passVo.getPassportType().getPass_type());
					
					precrd.setEnter_passport_type_no(passVo.getPassportType().getPassport_type_no());
				}
			}
			// When the new plate has no owner, owner fields that were set are cleared with empty
			// strings rather than null.
			if(passVo.getCarOwner()!=null){
				updateParam.addUpdate("car_owner_no",passVo.getCarOwner().getCar_owner_no());
				updateParam.addUpdate("car_owner_name",passVo.getCarOwner().getCar_owner_name());
				updateParam.addUpdate("car_owner_addr",passVo.getCarOwner().getAddress()==null?"":passVo.getCarOwner().getAddress());
				
				precrd.setCar_owner_no(passVo.getCarOwner().getCar_owner_no());
				precrd.setCar_owner_name(passVo.getCarOwner().getCar_owner_name());
				precrd.setCar_owner_addr(passVo.getCarOwner().getAddress());
			}else if(precrd.getCar_owner_no()!=null&&precrd.getCar_owner_no().length()>0){
				//清理
				updateParam.addUpdate("car_owner_no","");
				updateParam.addUpdate("car_owner_name","");
				updateParam.addUpdate("car_owner_addr","");
				
				precrd.setCar_owner_no("");
				precrd.setCar_owner_name("");
				precrd.setCar_owner_addr("");
			}
			
			// The vehicle type follows the new plate only when the stored type is empty, has no
			// default recorded, or equals its default. A stored type that differs from its
			// default, as modifyPresenceCarType leaves it, is kept. For example, stored S with
			// default S and new type L becomes L, while stored L with default S stays L.
			if(passVo.getCarType()!=null){
				
				if(!passVo.getCarType().getCar_type_no().equals(precrd.getEnter_car_type_no()))
				{
					boolean ucar = false;
					if(precrd.getEnter_car_type_no()==null||precrd.getEnter_car_type_no().length()==0){
						ucar = true;
					}else{
						if(precrd.getEnter_default_car_type_no()==null||precrd.getEnter_default_car_type_no().length()==0){
							//旧数据
							ucar = true;
						}else{
							if(precrd.getEnter_car_type_no().equals(precrd.getEnter_default_car_type_no())){
								ucar = true;
							}
						}
					}
					if(ucar){
						updateParam.addUpdate("enter_car_type_no",passVo.getCarType().getCar_type_no());
						updateParam.addUpdate("enter_default_car_type_no",passVo.getCarType().getCar_type_no());
						updateParam.addUpdate("enter_car_type_name",passVo.getCarType().getCar_type_name());
						updateParam.addUpdate("pass_car_type_no",passVo.getCarType().getCar_type_no());
						
						precrd.setEnter_car_type_no(passVo.getCarType().getCar_type_no());
						precrd.setEnter_default_car_type_no(passVo.getCarType().getCar_type_no());
						precrd.setEnter_car_type_name(passVo.getCarType().getCar_type_name());
						precrd.setPass_car_type_no(passVo.getCarType().getCar_type_no());
					}
				}
			}
			
			if(passVo.getPassport()!=null){
				//更新有效期、余额
				if(passVo.getPassport().getDeadline()!=null){
					// A null deadline is written as SQL null through a raw expression. A null
					// balance is stored as Constants.MONEY_ZERO in both the row and the object.
					updateParam.addUpdate("enter_valid_date", passVo.getPassport().getDeadline());
				}else{//置空
					updateParam.addUpdate("enter_valid_date=null");
				}
				updateParam.addUpdate("passport_no", passVo.getPassport().getPassport_no());
				updateParam.addUpdate("enter_balance", passVo.getPassport().getBalance()==null?Constants.MONEY_ZERO:passVo.getPassport().getBalance());
				precrd.setEnter_valid_date(passVo.getPassport().getDeadline());
				precrd.setEnter_balance(passVo.getPassport().getBalance()==null?Constants.MONEY_ZERO:passVo.getPassport().getBalance());
				precrd.setPassport_no(passVo.getPassport().getPassport_no());
			}
			
		}
		
		updateParam.addEQ("id",recordId);
		updateParam.addEQ("passport_number",oldPlate);
		return updateParam;
	}

	//保存违例过车记录
	@Override
	public void saveIllegalPassRecord(int record_type, String reason_code,String des,String plateNumber,String channelNo,CaptureEvent capture,String userCode,String userName) {
		// Placeholder plates, the literal "ManualPlateNumber" or a no-plate value, are stored as a
		// null plate.
		if(plateNumber!=null&&plateNumber.length()>0&&("ManualPlateNumber".equals(plateNumber)||Constants.isNoPlate(plateNumber))){
			plateNumber = null;
		}
		CarparkIllegalPassRecord r = new CarparkIllegalPassRecord();
		r.setPass_time(ServiceUtil.getNow());
		r.setPass_plate(plateNumber);
		r.setChannel_no(channelNo);
		
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		if(channelMap!=null){
			CarparkChannel ch = channelMap.get(channelNo);
			if(ch!=null){
				r.setChannel_name(ch.getChannel_name());
			}
		}
		
		// The record's area is the channel's last exit area, or its first entry area when it has
		// no exit areas.
		ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(r.getChannel_no());
		if(channelArea!=null){
			CarparkArea passArea = null;
			if(channelArea.getExitAreas()!=null&&(!channelArea.getExitAreas().isEmpty())){
				passArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1);
			}else if(channelArea.getEnterAreas()!=null&&(!channelArea.getEnterAreas().isEmpty())){
				passArea = channelArea.getEnterAreas().get(0);
			}
			if(passArea!=null){
				r.setArea_no(passArea.getArea_no());
				r.setArea_name(passArea.getArea_name());
			}
		}
		
		r.setRecord_type(record_type);
		r.setReason_code(reason_code);
		r.setDescription(ServiceUtil.getString(des, 100));
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost!=null){
			r.setHost_no(localHost.getHost_no());
			r.setHost_name(localHost.getHost_name());
		}
		ApplicationService appservice = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// An explicit user code and name are used only when both are non-empty. Otherwise the
		// logged-in user is used, and failing that, empty strings.
		if(userCode!=null&&userCode.length()>0&&userName!=null&&userName.length()>0){
			r.setOp_user_code(userCode);
			r.setOp_user_name(userName);
		}else{
			UserSession userSession = appservice.getUserSession();
			if(userSession!=null&&userSession.getUser()!=null){
				r.setOp_user_code(userSession.getUser().getUser_code());
				r.setOp_user_name(userSession.getUser().getUser_name());
			}else{
				r.setOp_user_code("");
				r.setOp_user_name("");
			}
		}
		r.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		r.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		
		// A finished capture is kept only if it ended without exception and with result 0. An
		// unfinished one still records its expected path and delays dispatch by 6 × 1000 = 6000
		// ms.
		long delayTimills = 0;
		if(capture!=null&&capture.getCaptureHandle()!=null){
			if(capture.getCaptureHandle().isDone()){
				if(capture.getCaptureHandle().getException()==null&&capture.getCaptureHandle().getResult()!=null
						&&((Integer)capture.getCaptureHandle().getResult()).intValue()==0){
					r.setPic_path(this.getDbPicPath(capture.getImgLocalPath()));
				}
			}else{
				r.setPic_path(this.getDbPicPath(capture.getImgLocalPath()));//此时有可能尚未保存，预处理，上传时要判断文件是否存在
				delayTimills = 1000*6;
			}
		}
		
		final List<CarparkDispatchTask> dispatchTaskList = new LinkedList<CarparkDispatchTask>();
		CommonDaoService commonDaoService =(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	     
		SqlSession sqlSession = commonDaoService.openSqlSession();
		// The record and its tasks commit together. After rollback, checked exceptions are wrapped
		// in RuntimeException, so the caller always sees the failure.
		try{
			r.setId(appservice.createLocalRecordSeq("ck_carpark_illegal_pass_record_seq"));
			r.setRecord_no("C"+r.getId());
			commonDaoService.insert(sqlSession, r);
			
			//发送给车场服务器
			CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
			if(localConfig!=null&&localConfig.getHost_use().intValue()==1){
				// Only a host_use 1 config queues the picture and the record for the car-park
				// server.
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchLocalPicTaskList(r.getPic_path(), "CARPARK_SERVER"));
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkIllegalPassRecord.class), 
						r.getId().toString(), "CARPARK_SERVER"));
			}
			
			if(dispatchTaskList!=null&&(!dispatchTaskList.isEmpty())){
				for(CarparkDispatchTask d : dispatchTaskList){
					commonDaoService.insert(sqlSession, d);
				}
			}
			sqlSession.commit();
		}catch(Throwable ex){
			sqlSession.rollback();
			if(ex instanceof RuntimeException){
				throw (RuntimeException)ex;
			}else{
				throw new RuntimeException(ex.getMessage(),ex);
			}
		}finally{
			sqlSession.close();
		}
		
		//调度数据
		if(dispatchTaskList!=null&&(!dispatchTaskList.isEmpty())){
			if(delayTimills>0){
				// The delayed dispatch runs on the context's scheduler and looks up
				// ApplicationService again when it fires.
				ServiceUtil.getServiceContext().getScheduledExecutorService().schedule(new Runnable(){
					@Override
					public void run() {
						 ApplicationService appservice = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						 appservice.asynTryRunDispatchTask(dispatchTaskList);
					}
					 
				 },delayTimills,TimeUnit.MILLISECONDS);
			}else{
				appservice.asynTryRunDispatchTask(dispatchTaskList);
			}
		}
		//事件通知
		if(illegalPassRecordListeners!=null){
			// Listeners receive the saved record and the original capture; each listener's
			// exception is logged separately.
			for(IllegalPassRecordListener l : illegalPassRecordListeners){
				try{
					l.handleIlleagelPass(r,capture);
				}catch(Exception ex){
					ServiceLog.getLog().warn("",ex);
				}
			}
		}
	}
	
	//修改现存车辆车型
	@Override
	public String modifyPresenceCarType(long id,String oldCarTypeNo,String newCarTypeNo,String userCode,String userName,Date opTime,boolean dispath){
		// Returns a localised error text or the literal "SUCCESS", which callers must compare
		// against. Validation failures return before any write.
		if(newCarTypeNo==null||newCarTypeNo.length()==0){
			//车辆车型
			return L.get("checkInputField1",L.get("labelVehicle"));
		}
		Map<String,CarparkCarType> cmap =  ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		CarparkCarType newT = null;
		if(cmap!=null){
			newT = cmap.get(newCarTypeNo);
		}
		if(newT==null){
			return L.get("entryNotExist",L.get("labelVehicle"));
		}
		
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam().addEQ("id", id);
		CarparkPresenceRecord record = commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if(record==null){
			return L.get("labelDataNotFound");
		}
		
		// Choosing the type already stored returns SUCCESS without logs, dispatch, events or
		// listener calls.
		if(newCarTypeNo.equals(record.getEnter_car_type_no())){
			//车型没有变化
			return "SUCCESS";
		}
		
		// The caller's old type is used only if the cache knows it. Otherwise the stored entry
		// type and name feed the log and the dispatch payload.
		String oldCarTypeName=null;
		if(oldCarTypeNo!=null&&oldCarTypeNo.length()>0){
			CarparkCarType oldT = cmap.get(oldCarTypeNo);
			if(oldT!=null){
				oldCarTypeName = oldT.getCar_type_name();
			}
		}
		
		if(oldCarTypeName==null||oldCarTypeName.length()==0){
			oldCarTypeNo = record.getEnter_car_type_no();
			oldCarTypeName = record.getEnter_car_type_name();
		}
		
		if(oldCarTypeNo==null){
			oldCarTypeNo = "";
		}
		if(oldCarTypeName==null){
			oldCarTypeName="";
		}
		if(userCode==null){
			userCode = "";
		}
		if(userName==null){
			userName = "";
		}
		if(opTime==null){
			opTime = ServiceUtil.getNow();
		}

		int updateCount = 0;
		List<CarparkDispatchTask> dispatchList = new LinkedList<CarparkDispatchTask>();
		 
		SqlSession session=commonDaoService.openSqlSession();
		try{
			// The same update object, with its id condition, is applied to the presence table and
			// then, after setTableName, to the pass table, since the two share ids.
			CommonParam updateParam = new CommonParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			updateParam.addUpdate("enter_car_type_no", newT.getCar_type_no());
			// enter_default_car_type_no keeps the type being replaced.
			// createModifyPlateUpdateParam reads it to tell an edited type from an automatic one.
			updateParam.addUpdate("enter_default_car_type_no", oldCarTypeNo);
			updateParam.addUpdate("enter_car_type_name", newT.getCar_type_name());
			updateParam.addUpdate("pass_car_type_no", newT.getCar_type_no());
			updateParam.addEQ("id", id);
			
			record.setEnter_default_car_type_no(record.getEnter_car_type_no());
			record.setEnter_car_type_no(newT.getCar_type_no());
			record.setEnter_car_type_name(newT.getCar_type_name());
			record.setPass_car_type_no(newT.getCar_type_no());
			
			// If the presence row vanished since it was read, the method returns without
			// committing, and the finally block closes the session.
			updateCount = commonDaoService.update(session, updateParam);
			if(updateCount==0){
				return  L.get("labelDataNotFound");
			}
			//修改通行记录的车型
			updateParam.setTableName(commonDaoService.getTableName(CarparkPassRecord.class));
			commonDaoService.update(session, updateParam);
			
			ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
			// With dispath set, the change is packed into a JSON map of strings and queued for all
			// hosts in the same transaction.
			if(dispath){
				//发送给相关服务
				Map<String,String> jsonMap = new HashMap<String,String>();
				jsonMap.put("id", String.valueOf(id));
				jsonMap.put("userCode",userCode);
				jsonMap.put("userName",userName);
				jsonMap.put("opTimeMills", String.valueOf(opTime.getTime()));
				jsonMap.put("oldCarTypeNo", oldCarTypeNo);
				jsonMap.put("newCarTypeNo", newCarTypeNo);
				
				Gson gson = GsonBuilder.create();
				String jsonString = gson.toJson(jsonMap);

				List<CarparkDispatchTask> sendTaskList = DispatchDataTaskUtil.createDispatchTaskList("transferDataService.sendModifyPresenceCarType",
						jsonString, "ALL_HOSTS");
				if(sendTaskList!=null&&(!sendTaskList.isEmpty())){
					for(CarparkDispatchTask task : sendTaskList){
						commonDaoService.insert(session, task);
						dispatchList.add(task);
					}
				}
			}
			
			// Only hosts with host_use 2 or 3 write the operation log; its record reference is the
			// entry record number.
			if((localHost!=null&&(localHost.getHost_use().intValue()==2||localHost.getHost_use().intValue()==3))){
				//修改车辆临停记录车辆车型操作
				CarparkOperationLog opLog = new CarparkOperationLog();
				opLog.setOp_cat(Constants.LOG_OP_CAT_2);
				opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_2_3);
				opLog.setOp_time(opTime);
			
				String text =  L.get("labelLicensePlate")+": "+record.getEnter_plate()+", "+oldCarTypeName+" "+L.get("labelChangeTo")+"："+newT.getCar_type_name();

				if(record.getMedium_type()!=null&&record.getMedium_type().intValue()!=6){
					text +=(", "+L.get("cardNo")+": "+record.getPassport_number());
				}
				Date enterTime = record.getEnter_time();
				if(enterTime!=null){
					DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
					text +=(", "+L.get("labelEntryTime")+": " + df1.format(enterTime));
				}
				text +=(", "+L.get("labelRecord")+" Id:" + record.getEnter_record_no());
				opLog.setOp_des(text);
				opLog.setOp_user_code(userCode);
				opLog.setOp_user_name(userName);
				opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				
				opLog.setId(appService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
				commonDaoService.insert(session, opLog);
			}
			
			session.commit();
		}catch(Throwable ex){
			session.rollback();
			if(ex instanceof RuntimeException){
				throw (RuntimeException)ex;
			}else{
				throw new RuntimeException(ex.getMessage(),ex);
			}
		}finally{
			session.close();
		}
		
		//修改逻辑车辆车型
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()!=1){
			// Outside deploy type 1, the plate's remembered vehicle type is inserted or updated in
			// a separate session, under a per-plate lock from the context's KeyLockManager. A
			// failure there is only logged, since the main change is already committed.
			String plateNumber = record.getEnter_plate();
			if(plateNumber!=null&&plateNumber.length()>=3&&plateNumber.length()<=15){
				String strategyValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
				if(strategyValue==null||strategyValue.length()==0){
					strategyValue = "0";
				}
				int maxDays;
				try{
					maxDays = Integer.parseInt(strategyValue);
					if(maxDays<0){
						maxDays = 0;
					}else if(maxDays>365){
						maxDays = 365;
					}
				}catch(Exception ex){
					 maxDays = 0;
				}
				
				String lockkey = "handleMpdofyPlateCarType_"+plateNumber; 
				KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
				Object lock = keyLockManager.getLock(lockkey);
				try{
					synchronized(lock){
						session=commonDaoService.openSqlSession();
						try{
							CarparkPlateCarType platecarType = commonDaoService.selectOne(session, new SearchParam().addEQ("plate_number", plateNumber), CarparkPlateCarType.class);
							if(platecarType==null){
								//新增
								platecarType = new CarparkPlateCarType();
								platecarType.setCar_type_no(newCarTypeNo);
								platecarType.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
								platecarType.setProject_id(ServiceUtil.getServiceContext().getProjectId());
								ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
								long plateCarTypeid = appService.createLocalRecordSeq("ck_carpark_plate_car_type_seq");
								platecarType.setId(plateCarTypeid);
								platecarType.setLast_updated_time(opTime);
								platecarType.setPlate_number(plateNumber);
								commonDaoService.insert(session, platecarType);
						
							}else{
								Date d  = platecarType.getLast_updated_time();
								// An older remembered entry is overwritten, but a remembered time
								// later than opTime wins, so replaying an older change does not
								// undo a newer one.
								if(d==null||d.getTime()<=opTime.getTime()){
									CommonParam p = new CommonParam(commonDaoService.getTableName(CarparkPlateCarType.class));
									p.addEQ("plate_number", plateNumber);
									p.addUpdate("last_updated_time", opTime);
									p.addUpdate("car_type_no", newCarTypeNo);
									commonDaoService.update(session, p);
								}
							}
							session.commit();
						}catch(Throwable ex){
							session.rollback();
							ServiceLog.getLog().warn("",ex);
						}finally{
							session.close();
						}
					}
				}finally{
					keyLockManager.releaseLock(lock);
				}
			}
		}
				
		if(dispatchList!=null&&(!dispatchList.isEmpty())){
			ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			appService.asynTryRunDispatchTask(dispatchList);
		}
		// After dispatch, a refresh event is thrown synchronously and each vehicle-type listener
		// is called. A listener exception propagates to the caller after the data is already
		// saved.
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new RefreshPresenceRecordEvent(this));
		
		for(ModifyCarTypeListener l : modifyCarTypeListeners){
			l.onMoidfyPresenceRecordCarType(oldCarTypeNo, newCarTypeNo, userCode, userName, opTime, record);
		}
		
		return "SUCCESS";
	}

	//消库
	@Override
	public void removeCarparkPresenceRecord(long id,String userCode,String userName,Date opTime,boolean dispath) {
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam().addEQ("id", id);
		CarparkPresenceRecord record = commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		// A missing record returns silently without logs or events.
		if(record==null){
			//没有记录
			return;
		}
		
		List<CarparkPresenceRecord> sublist = null;
		// Presence rows of the same passport and medium in any sub-area of this row's area are
		// removed together with it.
		if(record.getArea_no()!=null&&record.getArea_no().length()>0){
			List<String> list = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(record.getArea_no());
			if(list!=null&&(!list.isEmpty())){
				//同一个记录相关的子区域，应该进行关联删除
				sp = new SearchParam();
				sp.addEQ("passport_number", record.getPassport_number());
				sp.addEQ("medium_type", record.getMedium_type());
				if(list.size()==1){
					sp.addEQ("area_no", list.get(0));
				}else{
					sp.addINList("area_no", list);
				}
				sublist = commonDaoService.selectList(sp, CarparkPresenceRecord.class, null);
			}
		}
		
		int size = 1;
		if(sublist!=null&&(!sublist.isEmpty())){
			size+=sublist.size();
		}
		List<CarparkPresenceRecord> updateList = new ArrayList<CarparkPresenceRecord>(size);
		updateList.add(record);
		if(sublist!=null&&(!sublist.isEmpty())){
			updateList.addAll(sublist);
		}
		
		List<CarparkDispatchTask> dispatchList = new LinkedList<CarparkDispatchTask>();
		SqlSession session=commonDaoService.openSqlSession();
		try{
			if(userCode==null){
				userCode = "";
			}
			if(userName==null){
				userName = "";
			}
			if(opTime==null){
				opTime = ServiceUtil.getNow();
			}
			// Each row is first stamped on the pass record with the same id (remover, entry time,
			// op time) and then deleted from the presence table, all in one transaction.
			for(CarparkPresenceRecord r : updateList){
				//在通行记录上记下消库信息，再删除现存车记录
				CommonParam updateParam = new CommonParam(commonDaoService.getTableName(CarparkPassRecord.class));
				updateParam.addUpdate("remove_user_code", userCode);
				updateParam.addUpdate("remove_user_name", userName);
				if(r.getEnter_time()!=null){
					updateParam.addUpdate("remove_enter_time", r.getEnter_time());
				}
				updateParam.addUpdate("remove_op_time", opTime);
				updateParam.addEQ("id", r.getId());
				commonDaoService.update(session, updateParam);
				
				SearchParam delParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
				delParam.addEQ("id", r.getId());
				commonDaoService.delete(session, delParam);
			}
			
			// With dispath false, neither tasks nor the operation log are written. With it true,
			// the log is always written, but tasks are queued only on host_use 2 or 3 hosts.
			if(dispath){
				CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
				if((localHost!=null&&(localHost.getHost_use().intValue()==2||localHost.getHost_use().intValue()==3))){
					//消库操作
					Map<String,String> paramMap = new HashMap<String,String>();
					paramMap.put("id", String.valueOf(id));
					paramMap.put("userCode",userCode);
					paramMap.put("userName",userName);
					paramMap.put("opTimeMills", String.valueOf(opTime.getTime()));
					
					String jsonParam = GsonBuilder.create().toJson(paramMap);
					
					List<CarparkDispatchTask> removeTaskList = DispatchDataTaskUtil.createDispatchTaskList("transferDataService.sendRemoveCarparkPresenceRecord",
							jsonParam, "ALL_HOSTS");
					if(removeTaskList!=null&&(!removeTaskList.isEmpty())){
						for(CarparkDispatchTask task : removeTaskList){
							commonDaoService.insert(session, task);
							dispatchList.add(task);
						}
					}
				}
				
				//记录操作日志
				CarparkOperationLog opLog = new CarparkOperationLog();
				opLog.setOp_cat(Constants.LOG_OP_CAT_2);
				opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_2_2);
				opLog.setOp_time(opTime);
				
				String text =  L.get("menuParkingRecordOp2")+", "+L.get("labelLicensePlate")+": "+record.getEnter_plate();
				if(record.getMedium_type()!=null&&record.getMedium_type().intValue()!=6){
					text +=(", "+L.get("cardNo")+": "+record.getPassport_number());
				}
				Date enterTime = record.getEnter_time();
				if(enterTime!=null){
					DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
					text +=(", "+L.get("labelEntryTime")+":"+ df1.format(enterTime));
				}
				text +=(", "+L.get("labelRecord")+" Id: "+ record.getId());
				opLog.setOp_des(text);
				opLog.setOp_user_code(userCode);
				opLog.setOp_user_name(userName);
				opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				opLog.setId(appService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
				commonDaoService.insert(session, opLog);
			}
			
			session.commit();
		}catch(Throwable ex){
			session.rollback();
			if(ex instanceof RuntimeException){
				throw (RuntimeException)ex;
			}else{
				throw new RuntimeException(ex.getMessage(),ex);
			}
		}finally{
			session.close();
		}
		
		if(dispatchList!=null&&(!dispatchList.isEmpty())){
			ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			appService.asynTryRunDispatchTask(dispatchList);
		}
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new RefreshPresenceRecordEvent(this));
	}

	//关闭逃费单
	@Override
	public void closeCarparkEscapeOrder(String passport_number, String medium_type, String exit_time,
			String exit_record_no, String userCode, String userName, Date opTime, boolean dispath) {
		// exit_time must be in yyyy-MM-dd HH:mm:ss form, and a parse failure becomes
		// IllegalArgumentException. medium_type must also parse as an integer, or Integer.valueOf
		// throws NumberFormatException.
		Date exitTime;
		try {
			exitTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(exit_time);
		} catch (Exception ex) {
			throw new IllegalArgumentException("exit_time: " + exit_time, ex);
		}
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkEscapeOrder.class))
				.addEQ("passport_number", passport_number).addEQ("medium_type", Integer.valueOf(medium_type))
				.addEQ("exit_time", exitTime).addEQ("exit_record_no", exit_record_no)
				.addEQ("order_state", CarparkEscapeOrder.ORDER_STATE_UNPAID);
		// Only an unpaid order matching passport, medium, exit time and record number is closed;
		// if none is found, the method returns quietly.
		CarparkEscapeOrder order = commonDaoService.selectOne(sp, CarparkEscapeOrder.class);
		if (order == null) {
			return;
		}
		CommonParam updateOrder = new CommonParam(commonDaoService.getTableName(CarparkEscapeOrder.class));
		updateOrder.addEQ("id", order.getId());
		// Repeating the unpaid condition in the update means an order whose state has changed
		// since the read is left untouched.
		updateOrder.addEQ("order_state", CarparkEscapeOrder.ORDER_STATE_UNPAID);
		updateOrder.addUpdate("order_state", CarparkEscapeOrder.ORDER_STATE_PAID_CLOSED);
		// order_des records who closed the order, as name(code), with null parts written as empty.
		updateOrder.addUpdate("order_des", ServiceUtil.getString((userName == null ? "" : userName) + "(" + (userCode == null ? "" : userCode) + ")", 100));
		commonDaoService.update(updateOrder);
		if (dispath) {
			// 服务器转发到所有主机，其它主机转发到服务器
			CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
			// Hosts with host_use 2 or 3 send the closed order to all hosts; any other host sends
			// it to the car-park server only.
			boolean server = localHost != null && (localHost.getHost_use().intValue() == 2 || localHost.getHost_use().intValue() == 3);
			List<CarparkDispatchTask> taskList = DispatchDataTaskUtil.createDispatchRecordByIdTaskList(
					commonDaoService.getTableName(CarparkEscapeOrder.class), order.getId(),
					server ? DispatchDataTaskUtil.DT_ALL_HOSTS : DispatchDataTaskUtil.DT_CARPARK_SERVER_ONLY);
			if (!taskList.isEmpty()) {
				for (CarparkDispatchTask task : taskList) {
					commonDaoService.insert(task);
				}
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				appService.asynTryRunDispatchTask(taskList);
			}
		}
	}

	//调整余位
	@Override
	public void adjustParkingSpace(String areaNo, String spaceTypeNo, int remainSpace, String userCode, String userName,
			Date opTime, boolean sendToOthers) {
		// The in-memory remaining space is set first and the display refreshed. A display failure
		// is logged and does not stop forwarding.
		ParkingSpace.getInstance().adjustRemainSpace(areaNo, spaceTypeNo, remainSpace);
		try{
			DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			displayVoiceService.displayRemainSpaceIfNeed();
		}catch(Exception ex){
			ServiceLog.getLog().warn("", ex);
		}
		if (sendToOthers) {
			// 服务器转发到所有主机，其它主机转发到服务器
			Map<String,String> paramMap = new HashMap<String,String>();
			paramMap.put("areaNo", areaNo);
			paramMap.put("spaceTypeNo", spaceTypeNo == null ? "" : spaceTypeNo);
			paramMap.put("remainSpace", String.valueOf(remainSpace));
			paramMap.put("userCode", userCode == null ? "" : userCode);
			paramMap.put("userName", userName == null ? "" : userName);
			// A null opTime is sent as the current time in milliseconds; a null space type or user
			// field becomes an empty string.
			paramMap.put("opTimeMills", String.valueOf((opTime == null ? ServiceUtil.getNow() : opTime).getTime()));
			CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
			boolean server = localHost != null && (localHost.getHost_use().intValue() == 2 || localHost.getHost_use().intValue() == 3);
			List<CarparkDispatchTask> taskList = DispatchDataTaskUtil.createDispatchTaskList("transferDataService.sendAdjustParkingSpace",
					GsonBuilder.create().toJson(paramMap), server ? DispatchDataTaskUtil.DT_ALL_HOSTS : DispatchDataTaskUtil.DT_CARPARK_SERVER_ONLY);
			if (!taskList.isEmpty()) {
				CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				for (CarparkDispatchTask task : taskList) {
					commonDaoService.insert(task);
				}
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				appService.asynTryRunDispatchTask(taskList);
			}
		}
	}

	//保存进场记录
	@Override
	public void saveEnterCarparkRecord(PassSession session) {
		// Delegates to SavePassDataFilter and wraps checked exceptions, so callers only see
		// RuntimeException.
		try{
			new SavePassDataFilter().doFilter(session);
		}catch(RuntimeException ex){
			throw ex;
		}catch(Exception ex){
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

		//领取线下发票
		@Override
		public void doTakeOfflineInvoce(CarparkTransaction transtaction,String userCode,String userName,Date opTime) {
			CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// The transaction id is required; a null id throws before anything is written.
			if(transtaction.getId()==null){
				throw new NullPointerException("transtaction.id is null!");
			}
			CommonParam updateP = new CommonParam(daoService.getTableName(CarparkTransaction.class));
			updateP.addUpdate("invoice_status", Integer.valueOf(1));
			updateP.addEQ("id", transtaction.getId());
			
			ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			
			Gson gson = GsonBuilder.create();
			Map<String,String> vmap = new HashMap<String,String>();
			vmap.put("tranId", transtaction.getId().toString());
			String json_data2 = gson.toJson(vmap);
			// The task carries only the transaction id as JSON and targets all hosts. It is
			// inserted in one transaction with the invoice_status update and the log, and run
			// after the session closes.
			List<CarparkDispatchTask> dispatchTaskList = DispatchDataTaskUtil.createDispatchTaskList("transferDataService.invoiceOfflineSuccess",
					json_data2, "ALL_HOSTS");
			SqlSession session=daoService.openSqlSession();
			try{
				daoService.update(session, updateP);
				if(dispatchTaskList!=null&&(!dispatchTaskList.isEmpty())){
					for(CarparkDispatchTask task : dispatchTaskList){
						daoService.insert(session, task);
					}
				}
				//记录操作日志
				CarparkOperationLog opLog = new CarparkOperationLog();
				opLog.setOp_cat(Constants.LOG_OP_CAT_2);
				opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_2_5);
				opLog.setOp_time(opTime);
				// The log text adds the plate, payment time, amount, description and transaction
				// number; the plate, time and description appear only when present.
				String text = "领取线下发票！ ";
				if(transtaction.getPlate_number()!=null&&transtaction.getPlate_number().length()>0){
					text +=("缴费车牌："+transtaction.getPlate_number()+"，");
				}
				Date t = transtaction.getTran_time();
				if(t!=null){
					text +=("缴费/支付时间:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t)+"，");
				}
				text +=("缴费/支付金额："+transtaction.getTran_money()+"，");
				if(transtaction.getTran_des()!=null&&transtaction.getTran_des().length()>0){
					text +=("描述："+transtaction.getTran_des());
				}
				text +=(",交易编号:"+transtaction.getTansaction_no());
				opLog.setOp_des(text);
				opLog.setOp_user_code(userCode);
				opLog.setOp_user_name(userName);
				opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				opLog.setId(appService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
				daoService.insert(session, opLog);
				
				session.commit();
			}catch(Exception ex){
				session.rollback();
				throw ex;
			}finally{
				session.close();
			}
			if(dispatchTaskList!=null&&(!dispatchTaskList.isEmpty())){
				appService.asynTryRunDispatchTask(dispatchTaskList);
			}
		}
		
	@Override
	public void addPassRecordListener(CarparkPassRecordListener l) {
		// Null listeners are ignored, and adding the same listener twice registers it twice.
		if(l!=null){
			carparkPassRecordListeners.add(l);
		}
	}

	@Override
	public void removePassRecordListener(CarparkPassRecordListener l) {
		if(l!=null){
			carparkPassRecordListeners.remove(l);
		}
	}

	@Override
	public Collection<CarparkPassRecordListener> getCarparkPassRecordListeners() {
		// An unmodifiable view of the listener list, so callers cannot change registrations
		// through it.
		return Collections.unmodifiableCollection(carparkPassRecordListeners);
	}

	@Override
	public void onAddPassRecord(SqlSession session, CarparkPassRecord passRecord,boolean remotePass) {
		// Listeners are called in registration order within the caller's session. Unlike the other
		// notifications here, an exception from one listener stops the rest and reaches the
		// caller.
		for(CarparkPassRecordListener l : carparkPassRecordListeners){
			l.onAdd(passRecord, session, remotePass);
		}
	}

	@Override
	public void addIllegalPassRecordListener(IllegalPassRecordListener l) {
		if(l!=null){
			illegalPassRecordListeners.add(l);
		}
	}

	@Override
	public void removeIllegalPassRecordListener(IllegalPassRecordListener l) {
		if(l!=null){
			illegalPassRecordListeners.remove(l);
		}
	}

	@Override
	public Collection<IllegalPassRecordListener> getIllegalPassRecordListeners() {
		return illegalPassRecordListeners;
	}
	@Override
	public void addModifyPlateListener(ModifyPlateListener l) {
		if(l!=null){
			modifyPlateListeners.add(l);
		}
	}

	@Override
	public void removeModifyPlateListener(ModifyPlateListener l) {
		if(l!=null){
			modifyPlateListeners.remove(l);
		}
	}
	

	@Override
	public Collection<ModifyPlateListener> getModifyPlateListeners() {
		return modifyPlateListeners;
	}

	@Override
	public void addModifyCarTypeListener(ModifyCarTypeListener l) {
		if(l!=null){
			modifyCarTypeListeners.add(l);
		}
	}

	@Override
	public void removeModifyCarTypeListener(ModifyCarTypeListener l) {
		if(l!=null){
			modifyCarTypeListeners.remove(l);
		}
	}

	@Override
	public Collection<ModifyCarTypeListener> getModifyCarTypeListeners() {
		return modifyCarTypeListeners;
	}
}
