/*
 * Handles requests that the cloud platform sends to a carpark host. It copies pass, cancel,
 * transaction, self-pay and discount records into the local database, and it can query or trigger
 * the passing flow at a lane. It also edits or removes presence records, and it decides whether
 * this host can take a TRTC video or audio call. The class holds no fields, so every handler looks
 * up the DAO, application, record and remote services from ServiceUtil.getServiceContext() on each
 * call. Input arrives as a parameter map, often with one JSON field decoded by Gson. The handlers
 * answer with a CloudResultResponse, using 403 for bad input, 501 for refusals and 500 for
 * internal errors. Duplicate deliveries are caught by counting matching rows first, and some
 * handlers also lock on a per-key object from KeyLockManager so that two concurrent deliveries of
 * the same id do not both insert.
 */
package com.brasavo.carpark.service.impl.remote;

import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.SenselessOrderNo;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.cloud.client.CloudCarparkDataSyncService;
import com.brasavo.carpark.cloud.trtc.DeviceInfoCollection;
import com.brasavo.carpark.cloud.trtc.TRTCCloudContext;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkCloudOrderMessage;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CarparkCloudMessageHandler;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.CarparkConfig;
import com.brasavo.carpark.vo.SyncDBRecord;
import com.brasavo.carpark.vo.SyncDBRecordResult;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * Registered under the service name carparkCloudMessageHandler. Since the class keeps no instance
 * state, all shared state lives in the context services it fetches per call.
 */
@Service(value="carparkCloudMessageHandler")
public class DefaultCarparkCloudMessageHandler implements
		CarparkCloudMessageHandler {

	/**
	 * Derives the local primary key from the record number and hands the record to
	 * commonRemoteService.synDBRecord. When exit_time is set, the exit number decides the id;
	 * otherwise the entry number does. In either case the number must start with C or S. A number
	 * whose tail is not numeric makes Long.valueOf throw, and that exception leaves the handler.
	 */
	@Override
	public CloudResultResponse handlePassRecord(Map<String, Object> paramMap,
			Map<String, Object> context) {
		String passRecordJson=(String)paramMap.get("passRecordJson");
		if(passRecordJson==null || passRecordJson.length()==0){
			return new CloudResultResponse("403", "缺少参数passRecordJson");
		}
		
		CarparkPassRecord passRecord=GsonBuilder.create().fromJson(passRecordJson, CarparkPassRecord.class);
		long id;
		// An exit timestamp takes priority, so a record carrying both times is keyed by its exit
		// number, not its entry number.
		if(passRecord.getExit_time()!=null){
			//离场通行记录
			if(passRecord.getExit_record_no()!=null && (passRecord.getExit_record_no().startsWith("C") || passRecord.getExit_record_no().startsWith("S"))){
				// The one-letter prefix is dropped, so "C1024" or "S1024" both yield id 1024.
				id=Long.valueOf(passRecord.getExit_record_no().substring(1));
			}else{
				return new CloudResultResponse("403", "无法处理的离场编号");
			}
		}else{
			//缺省入场通行记录
			if(passRecord.getEnter_time()==null){
				return new CloudResultResponse("403", "缺少离场或入场时间");
			}else{
				if(passRecord.getEnter_record_no()!=null && (passRecord.getEnter_record_no().startsWith("C") || passRecord.getEnter_record_no().startsWith("S"))){
					id=Long.valueOf(passRecord.getEnter_record_no().substring(1));
				}else{
					return new CloudResultResponse("403", "无法处理的入场编号");
				}
			}
		}
		// The id is set before the picture download and the JSON serialization, so the forwarded
		// row carries the key derived from the record number.
		passRecord.setId(id);
		
		//下载通行记录图片
		CloudCarparkDataSyncService.downloadPassRecordPic(null, passRecord);
		
		CommonRemoteService commonRemoteService=(CommonRemoteService)ServiceUtil.getServiceContext().getService("commonRemoteService");
		
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// The table name and the JSON row are sent together, so synDBRecord can store the record
		// without knowing its class.
		SyncDBRecord record=new SyncDBRecord();
		record.setTableName(commonDaoService.getTableName(CarparkPassRecord.class));
		record.setJsonRecord(GsonBuilder.create().toJson(passRecord));
		//去通行中心存储此记录
		SyncDBRecordResult result=commonRemoteService.synDBRecord(record, context);
		// The result is mapped in steps. A failed call passes its own response code and message
		// through. A missing returnCode becomes 501, and returnCode 0 is success. Any other
		// returnCode becomes 501 with the returned message.
		if(!result.isSuccess()){
			return new CloudResultResponse(result.getResponseCode(), result.getResponseMsg());
		}else{
			if(result.getReturnCode()==null){
				return new CloudResultResponse("501", "unknown returnCode!");
			}else if(result.getReturnCode()==0){
				return new CloudResultResponse().success();
			}else{
				return new CloudResultResponse("501", result.getReturnMsg());
			}
		}	
	}

	/**
	 * Asks the cloud data sync service to pull new data and messages. The answer is success even
	 * when that service is not registered.
	 */
	@Override
	public CloudResultResponse noticeFetchNewData(Map<String, Object> paramMap,
			Map<String, Object> context) {
		CloudCarparkDataSyncService cloudCarparkDataSyncService=(CloudCarparkDataSyncService)ServiceUtil.getServiceContext().getService("cloudCarparkDataSyncService");
		if(cloudCarparkDataSyncService!=null){
			cloudCarparkDataSyncService.trySyncDataAndMessage();
		}
		return new CloudResultResponse().success();
	}

	/**
	 * Forwards a list of payment configs to CloudMsgService.carparkConfig and returns its map as
	 * the answer.
	 */
	@Override
	public Map<String, Object> carparkPayConfig(Map<String, String> paramMap,
			Map<String, Object> context) {
		String tranConfigsJson=paramMap.get("tranConfigsJson");
		List<CarparkTranConfig> tranConfigList=null;
		if(tranConfigsJson!=null && tranConfigsJson.length()>0){
			tranConfigList=GsonBuilder.create().fromJson(tranConfigsJson, new JsonListType(CarparkTranConfig.class));
		}
		
		// A missing, empty or blank-list parameter is answered as success without calling
		// CloudMsgService at all.
		if(tranConfigList==null || tranConfigList.isEmpty()){
			return new CloudResultResponse().success();
		}
		
		CarparkConfig config=new CarparkConfig();
		config.setTranConfigList(tranConfigList);
		
		CloudMsgService cloudMsgService=(CloudMsgService)ServiceUtil.getServiceContext().getService(CloudMsgService.class);
		return cloudMsgService.carparkConfig(config, context);
	}

	/**
	 * Stores a self-pay record pushed from the cloud, at most once per id. When a new record has
	 * enter_pay 2, the matching escape orders are also marked paid. Each new record is then passed
	 * to ApplicationService for asynchronous handling.
	 */
	@Override
	public CloudResultResponse paySuccessNotice(Map<String, String> paramMap,
			Map<String, Object> context) {
		String selfPayJson=paramMap.get("selfPayJson");
		if(selfPayJson==null || selfPayJson.length()==0){
			return new CloudResultResponse("403", "缺少参数selfPayJson");
		}
		
		CarparkPassSelfPay passSelfPay=GsonBuilder.create().fromJson(selfPayJson, CarparkPassSelfPay.class);
		
		CommonDaoService daoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The dedupe test uses the id alone. A second delivery with the same id skips the insert,
		// the escape order update and the async handling, yet still answers success.
		long count=daoService.selectCount(new SearchParam(daoService.getTableName(CarparkPassSelfPay.class)).addEQ("id", passSelfPay.getId()));
		if(count==0){
			daoService.insert(passSelfPay);
			//处理同步到逃费单
			CarparkPassSelfPay selfPay=passSelfPay;
			// The update matches escape orders on all six fields by equality, so rows that differ
			// in any one of them, such as exit_time, are left untouched. It sets order_state to 1
			// and copies the payment fields from the self-pay record.
			if(selfPay.getEnter_pay()!=null && selfPay.getEnter_pay()==2){
				CommonParam updateOrder=new CommonParam(daoService.getTableName(CarparkEscapeOrder.class));
				updateOrder.addEQ("passport_number", selfPay.getPassport_number());
				updateOrder.addEQ("exit_time", selfPay.getExit_time());
				updateOrder.addEQ("medium_type", selfPay.getMedium_type());
				updateOrder.addEQ("carpark_id", selfPay.getCarpark_id());
				updateOrder.addEQ("enter_record_no", selfPay.getEnter_record_no());
				updateOrder.addEQ("exit_record_no", selfPay.getExit_record_no());
				updateOrder.addUpdate("order_state", 1);
				updateOrder.addUpdate("order_pay_money", selfPay.getPaid_amount());
				updateOrder.addUpdate("order_pay_time", selfPay.getPaid_time());
				updateOrder.addUpdate("order_pay_method", selfPay.getPaid_method());
				updateOrder.addUpdate("order_pay_scene", selfPay.getPay_scene());
				updateOrder.addUpdate("order_charge_org", selfPay.getCharge_org());
				updateOrder.addUpdate("order_pay_entry", selfPay.getPay_entry());
				if(selfPay.getCharge_record_no()!=null){
					updateOrder.addUpdate("pay_order_no", selfPay.getCloud_order_no());
				}
				updateOrder.addUpdate("tran_record_no", selfPay.getCharge_record_no());
				daoService.update(updateOrder);
			}
			
			// The async handler is called after the insert and the optional escape order update,
			// so it sees the stored self-pay row.
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			applicationService.asynHandleSelfPay(passSelfPay);
			return new CloudResultResponse().success();
		}else{
			//此自助支付记录已存在
			return new CloudResultResponse().success();
		}
		
	}

	/**
	 * Stores a transaction record once, keyed by tran_time together with tansaction_no. An
	 * existing match is answered as success without any write.
	 */
	@Override
	public CloudResultResponse transRecord(Map<String, String> paramMap,
			Map<String, Object> context) {
		String dataJson=paramMap.get("transRecordJson");
		if(dataJson==null || dataJson.length()==0){
			return new CloudResultResponse("403", "缺少参数transRecordJson");
		}
		
		CarparkTransaction t=GsonBuilder.create().fromJson(dataJson, CarparkTransaction.class);
		
		CommonDaoService daoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String tableName=daoService.getTableName(CarparkTransaction.class);
		// The SearchParam column name tansaction_no matches the getter name used on the
		// transaction class.
		long count=daoService.selectCount(new SearchParam(tableName).addEQ("tran_time", t.getTran_time()).addEQ("tansaction_no", t.getTansaction_no()));
		if(count==0){
			//需要插入
			Long id=null;
			// A number shaped like "C5001" yields id 5001. If the tail does not parse, the
			// exception is swallowed and id stays null, so the record falls through to a locally
			// generated id.
			if(t.getTansaction_no().startsWith("C")){
				try{
					id=Long.valueOf(t.getTansaction_no().substring(1));
				}catch(Exception ex){}
			}
			if(id!=null){
				//从交易编号获取
				t.setId(id);
				KeyLockManager keyLockManager=ServiceUtil.getServiceContext().getKeyLockManager();
				// The lock key has the form "commonRemoteService-synDBRecord-<table>-<id>", the
				// same form addPreRecord uses. Writes that go through this helper for the same
				// table and id therefore run one at a time. The release sits in finally so that a
				// failing sync cannot leave the key held.
				Object lock=keyLockManager.getLock(new StringBuilder("commonRemoteService-synDBRecord-").append(tableName).append("-").append(id).toString());
				try{
					synchronized(lock){
						//同步插入数据
						daoService.synDataByPrimeryKey(t);
					}
				}finally{
					keyLockManager.releaseLock(lock);
				}
			}else{
				//本地生成
				ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				// With no usable number, the id comes from the local transaction sequence and the
				// row is inserted directly, without a lock.
				long tranId=appService.createLocalRecordSeq("ck_carpark_transaction_seq");
				t.setId(tranId);
				daoService.insert(t);
			}
		}
		return new CloudResultResponse().success();
	}

	/**
	 * Finds the pass session that the cloud is asking about on one lane and fills the answer from
	 * it. Only sessions in OPEN_DIALOG or WAIT_PAY are candidates. Manually triggered sessions
	 * still showing the placeholder plate text are skipped. If no session fits, the answer is
	 * returnCode 3.
	 */
	@Override
	public CloudResultResponse queryPassSession(Map<String, String> paramMap,
			Map<String, Object> context) {
		String channelNo=paramMap.get("channelNo");
		if(channelNo==null || channelNo.length()==0){
			return new CloudResultResponse("403", "缺少通道号");
		}
		CarparkChannel channel=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		if(channel==null){
			//无效通道号
			return new CloudResultResponse("403", "无效通道号");
		}
		
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null){
			return new CloudResultResponse("501", "通道未连接");
		}
		
		String plateNumber=paramMap.get("plateNumber0");
		String passportNumber=paramMap.get("passportNumber0");
		String mediumType=paramMap.get("mediumType0");
		String scanPassportNumber=paramMap.get("scanPassportNumber0");
		int medium_type=1;
		// A scanned code overrides the passport number and leaves medium_type at 1, so mediumType0
		// is ignored for scans. Otherwise mediumType0 is parsed only when a passport number is
		// present, and a bad value also leaves 1.
		if(scanPassportNumber!=null && scanPassportNumber.length()>0){
			//扫码
			passportNumber=scanPassportNumber;
		}else if(passportNumber!=null && passportNumber.length()>0 && mediumType!=null && mediumType.length()>0){
			try{
				medium_type=Integer.parseInt(mediumType);
			}catch(Exception ex){}
		}
		// With neither a plate nor a passport number, the lookup falls back to the lane's current
		// session.
		boolean queryByCondition=((plateNumber!=null && plateNumber.length()>0) || (passportNumber!=null && passportNumber.length()>0));
		
		String RETURN_CODE="returnCode";
		String RETURN_MSG="returnMsg";
		CloudResultResponse returnMap=new CloudResultResponse().success();
		
		try{
			
			PassSession passSession=null;
			if(queryByCondition){
				Collection<PassSession> cl=passChannel.getSessions();
				// First pass: the first candidate whose read event has the same passport number
				// and medium type wins, and the loop stops there.
				if(passportNumber!=null && passportNumber.length()>0){
					for(PassSession s:cl){
						if(s.getSessionState()==SessionState.OPEN_DIALOG || s.getSessionState()==SessionState.WAIT_PAY){
							String passPlate=s.getPassPlate();
							// A manual trigger whose plate is still the placeholder text has no
							// real plate yet, so it is not allowed to match.
							if(passPlate!=null && s.getReadPassportNumberEvent()!=null && s.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(passPlate)){
								continue;
							}
							if(s.getReadPassportNumberEvent()!=null && passportNumber.equals(s.getReadPassportNumberEvent().getPassportNumber()) && medium_type==s.getReadPassportNumberEvent().getPassportMediumType()){
								passSession=s;
								break;
							}
						}
					}
				}
				
				// The plate pass is skipped when the passport query already used medium type 6
				// with the same value as the plate. For plateNumber "P1", passportNumber "P1" and
				// mediumType0 "6", the plate search does not run.
				if(passSession==null && plateNumber!=null && plateNumber.length()>0 && !(passportNumber!=null && passportNumber.length()>0 && 6==medium_type && plateNumber.equals(passportNumber))){
					PassSession samePlateSession=null;
					for(PassSession s:cl){
						if(s.getSessionState()==SessionState.OPEN_DIALOG || s.getSessionState()==SessionState.WAIT_PAY){
							String passPlate=s.getPassPlate();
							if(passPlate!=null && s.getReadPassportNumberEvent()!=null && s.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(passPlate)){
								continue;
							}
							// The loop does not break, so the last session matching on passport
							// number with medium 6 wins. A session matching only by passPlate is
							// kept aside as a fallback.
							if(s.getReadPassportNumberEvent()!=null && plateNumber.equals(
									s.getReadPassportNumberEvent().getPassportNumber()) 
									&& 6==s.getReadPassportNumberEvent().getPassportMediumType() ){
								//按卡号和卡类型匹配
								passSession=s;
							}
							if(passPlate!=null && plateNumber.equals(passPlate)){
								samePlateSession=s;
							}
						}
					}
					// A plate-text match is used only when no medium-6 passport match was found.
					if(passSession==null && samePlateSession!=null){
						passSession=samePlateSession;
					}
				}
				
			}else{
				// Without query terms, the lane's current session is preferred. Failing that, the
				// loop keeps the last eligible session in the collection's iteration order.
				passSession=passChannel.getCurrentHandleSession();
				if(passSession==null){
					Collection<PassSession> cl=passChannel.getSessions();
					for(PassSession s:cl){
						if(s.getSessionState()==SessionState.OPEN_DIALOG || s.getSessionState()==SessionState.WAIT_PAY){
							String passPlate=s.getPassPlate();
							if(passPlate!=null && s.getReadPassportNumberEvent()!=null && s.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(passPlate)){
								continue;
							}
							passSession=s;
						}
					}
				}
			}
			
			// The answer starts as success and setQueryPassSessionResult then adds the session
			// details to it. With no session found, returnCode becomes 3.
			if(passSession!=null){
				CommonRemoteServiceImpl.setQueryPassSessionResult(passSession, returnMap);
			}else{
				returnMap.put(RETURN_CODE, "3");
				returnMap.put(RETURN_MSG, "打卡处理");
			}
			
		}catch(Exception ex){
			// Any exception during the lookup is logged and answered as returnCode 500 instead of
			// being thrown to the caller.
			returnMap.put(RETURN_CODE, "500");
			returnMap.put(RETURN_MSG, "内部错误");
			ServiceLog.getLog().warn("", ex);
		}
		
		return returnMap;
	}

	/**
	 * Runs the local passing flow for a code scanned on a lane and waits for its result. The flow
	 * is started by a ReadPassportNumberEvent marked as a user scan. The answer takes its
	 * returnCode and message from the flow's response, plus every other key the flow returned.
	 */
	@Override
	public CloudResultResponse scanCarPass(Map<String, String> paramMap,
			Map<String, Object> context) {
		String channelNo=paramMap.get("channelNo");
		String passportNumber=paramMap.get("passportNumber");
		String plateNumber;
		
		if(passportNumber==null || passportNumber.length()==0){
			return new CloudResultResponse("403", "缺少参数卡号");
		}
		if(channelNo==null || channelNo.length()==0){
			return new CloudResultResponse("403", "缺少通道号");
		}
		
		CarparkChannel channel=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		if(channel==null){
			//无效通道号
			return new CloudResultResponse("403", "无效通道号");
		}
		// The lane strategy CHANNEL_SCAN_PASS set to "0" turns scan entry off. A missing strategy
		// value leaves it on.
		String sv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_SCAN_PASS");
		if(sv!=null && "0".equals(sv)){
			return new CloudResultResponse("501", "该通道扫一扫入场功能已关闭");
		}
		
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null){
			return new CloudResultResponse("501", "通道未连接");
		}
		
		plateNumber=paramMap.get("plateNumber");
		boolean forceTemp="true".equals(paramMap.get("forceTemp"));
		
		String RETURN_CODE="returnCode";
		String RETURN_MSG="returnMsg";
		CloudResultResponse returnMap=new CloudResultResponse().success();
		
		//9：道闸设备
		List<Equipment> list=passChannel.getEquipmentList(9);
		// The barrier check runs only outside the dev environment and only when the lane has
		// type-9 equipment. At least one device must report isWorkingProperly, or the answer is
		// 501.
		if(!ServiceUtil.getServiceContext().isDevEnvironment() && list!=null && !list.isEmpty()){
			boolean ok=false;
			for(Equipment eq:list){
				if(eq.getEquipmentAction()!=null && eq.getEquipmentAction().isWorkingProperly()){
					ok=true;
					break;
				}
			}
			if(!ok){
				returnMap.put(RETURN_CODE, "501");
				returnMap.put(RETURN_MSG, "道闸设备未连接!");
				return returnMap;
			}
		}
		
		try{
			// Plate number, scan code and forceTemp travel on the event. The future is attached
			// before the event is thrown, so the flow has somewhere to deliver its result.
			ReadPassportNumberEvent revent=new ReadPassportNumberEvent(passChannel, passportNumber, 1, channelNo);
			revent.setPlateNumber(plateNumber);
			revent.setUserScan(true);
			revent.setScanCode(passportNumber);
			revent.setForceTemp(forceTemp);
			//同步执行放行流程，获取结果
			OperationFutureHandler<Map<String, Object>> remoteExeHandler=ServiceUtil.getServiceContext().createOperationFuture();
			revent.setRemoteExeHandler(remoteExeHandler);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(revent);
			// The wait is capped at 8 seconds. A null map is answered as a timeout of the passing
			// flow.
			Map<String, Object> reMap=remoteExeHandler.get(8, TimeUnit.SECONDS);
			if(reMap!=null){
				//有响应
				boolean success="0".equals(reMap.get("responseCode"));
				// With responseCode "0", the returnCode defaults to "0" and the message to
				// responseMsg. If the flow supplied its own returnCode, that value is used, with
				// an empty message when returnMsg is absent. Any other responseCode is copied in
				// as the returnCode.
				if(success){
					//其他错误情况通过键returnCode标识返回代码
					if(reMap.get(RETURN_CODE)==null){
						returnMap.put(RETURN_CODE, "0");
						returnMap.put(RETURN_MSG, reMap.get("responseMsg"));
					}else{
						returnMap.put(RETURN_CODE, reMap.get(RETURN_CODE));
						returnMap.put(RETURN_MSG, reMap.get(RETURN_MSG)==null?"":reMap.get(RETURN_MSG));
					}
				}else{
					//其他错误情况通过键returnCode标识返回代码
					returnMap.put(RETURN_CODE, reMap.get("responseCode"));
					returnMap.put(RETURN_MSG, reMap.get("responseMsg"));
				}
				
				// Keys other than the four code and message keys are copied as-is, so extra data
				// from the flow reaches the caller unchanged.
				for(Map.Entry<String, Object> e:reMap.entrySet()){
					if(!"responseCode".equals(e.getKey()) && !"responseMsg".equals(e.getKey()) &&
							!RETURN_CODE.equals(e.getKey()) && !RETURN_MSG.equals(e.getKey())){
						returnMap.put(e.getKey(), e.getValue());
					}
				}
				
			}else{
				//无响应
				returnMap.put(RETURN_CODE, "501");
				returnMap.put(RETURN_MSG, "执行放行流程超时");
			}
			
		}catch(Exception ex){
			// An exception while throwing the event or waiting on it becomes returnCode 500 and is
			// logged.
			returnMap.put(RETURN_CODE, "500");
			returnMap.put(RETURN_MSG, "设备内部处理错误");
			ServiceLog.getLog().warn("", ex);
		}
		
		return returnMap;
	}

	/**
	 * Stores a discount pushed for a car in the lot, then also records it once in the discount
	 * record table. The discount record is deduplicated by discount_no together with
	 * discount_time.
	 */
	@Override
	public CloudResultResponse presenceCarDiscount(
			Map<String, String> paramMap, Map<String, Object> context) {
		String dataJson=paramMap.get("dataJson");
		if(dataJson==null || dataJson.length()==0){
			return new CloudResultResponse("403", "缺少参数dataJson");
		}
		CarparkPassDiscount record=GsonBuilder.create().fromJson(dataJson, CarparkPassDiscount.class);
		CommonDaoService daoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// This write sits outside the try, so a failure here escapes the handler. Everything after
		// it is inside a try whose exceptions are discarded, and the answer is success regardless.
		daoService.synDataByPrimeryKey(record);
		
		try{
			String tableName=daoService.getTableName(CarparkDiscountRecord.class);
			// For a new discount, the properties are copied into a discount record with an id from
			// the local sequence, inserted, and the original discount is then handled
			// asynchronously. A repeat delivery only writes the log line.
			long count=daoService.selectCount(new SearchParam(tableName).addEQ("discount_no", record.getDiscount_no()).addEQ("discount_time", record.getDiscount_time()));
			if(count==0){
				CarparkDiscountRecord d=new CarparkDiscountRecord();
				JavaBeanTool.copyTo(record, d);
				ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				long rdId=appService.createLocalRecordSeq("ck_carpark_discount_record_seq");
				d.setId(rdId);
				daoService.insert(d);
				
				ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				applicationService.asynHandleDiscount(record);
			}
			ServiceLog.getLog().info("收到并处理打折记录："+record.getDiscount_project_no()+", "+record.getPalte_number());
		}catch(Exception ex){}
		
		CloudResultResponse responseMap=new CloudResultResponse().success();
		return responseMap;
	}

	/**
	 * Changes the car type of a car in the lot, identified by enterRecordNo. Each missing or
	 * malformed parameter is logged and answered as success rather than as an error code. Only
	 * newCarTypeNo is required among the type fields, and oldCarTypeNo may be null.
	 */
	@Override
	public CloudResultResponse modifyPresenceCartype(
			Map<String, Object> paramMap1, Map<String, Object> context) {
		String enterRecordNo;
		String opUserCode;
		String opUserName;
		String opTime0;
		String dataJson=(String)paramMap1.get("dataJson");
		if(dataJson==null || dataJson.length()==0){
			ServiceLog.getLog().warn("缺少参数dataJson，放弃更新在场车辆类型!");
			return new CloudResultResponse().success();
		}
		Map<String, String> paramMap;
		try{
			paramMap=GsonBuilder.create().fromJson(dataJson, new TypeToken<Map<String, String>>(){}.getType());
		}catch(Exception ex){
			ServiceLog.getLog().warn("无效参数dataJson"+dataJson+"，放弃更新在场车辆类型!");
			return new CloudResultResponse().success();
		}
		enterRecordNo=paramMap.get("enterRecordNo");
		opUserCode=paramMap.get("opUserCode");
		opUserName=paramMap.get("opUserName");
		opTime0=paramMap.get("opTime");
		if(enterRecordNo==null || enterRecordNo.length()==0){
			ServiceLog.getLog().warn("缺少参数enterRecordNo，放弃更新在场车辆类型");
			return new CloudResultResponse().success();
		}
		if(opUserCode==null || opUserCode.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserCode，放弃更新在场车辆类型: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(opUserName==null || opUserName.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserName，放弃更新在场车辆类型: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(opTime0==null || opTime0.length()==0){
			ServiceLog.getLog().warn("缺少参数opTime，放弃更新在场车辆类型: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		Date opTime;
		try{
			opTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTime0);
		}catch(Exception ex){
			ServiceLog.getLog().warn("opTime格式应该为yyyy-MM-dd HH:mm:ss，放弃更新在场车辆类型："+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		String oldCarTypeNo=paramMap.get("oldCarTypeNo");
		String newCarTypeNo=paramMap.get("newCarTypeNo");
		
		if(newCarTypeNo==null || newCarTypeNo.length()==0){
			ServiceLog.getLog().warn("缺少参数newCarTypeNo，放弃更新在场车辆类型："+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Only the id column is fetched. A null id is treated the same as a missing record.
		SearchParam sp=new SearchParam().setQueryFields(new String[]{"id"}).addEQ("enter_record_no", enterRecordNo);
		CarparkPresenceRecord record=commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if(record==null || record.getId()==null){
			ServiceLog.getLog().warn("在场车辆记录不存在，放弃更新在场车辆类型："+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		// The change goes to RecordSaveService with the parsed operation time, and its final
		// argument is false.
		recordSaveService.modifyPresenceCarType(record.getId(), oldCarTypeNo, newCarTypeNo, opUserCode, opUserName, opTime, false);
		
		return new CloudResultResponse().success();
	}

	/**
	 * Replaces the plate of a car in the lot. This runs in an explicit SQL session, and the
	 * resulting pass record is announced through events. The validation mirrors
	 * modifyPresenceCartype, but both oldPlate and newPlate are required.
	 */
	@Override
	public CloudResultResponse modifyPresencePlate(Map<String, Object> paramMap1, Map<String, Object> context) {
		String enterRecordNo;
		String opUserCode;
		String opUserName;
		String opTime0;
		String dataJson=(String)paramMap1.get("dataJson");
		if(dataJson==null || dataJson.length()==0){
			ServiceLog.getLog().warn("缺少参数dataJson，放弃更新在场车辆车牌!");
			return new CloudResultResponse().success();
		}
		Map<String, String> paramMap;
		try{
			paramMap=GsonBuilder.create().fromJson(dataJson, new TypeToken<Map<String, String>>(){}.getType());
		}catch(Exception ex){
			ServiceLog.getLog().warn("无效参数dataJson"+dataJson+"，放弃更新在场车辆车牌!");
			return new CloudResultResponse().success();
		}
		enterRecordNo=paramMap.get("enterRecordNo");
		opUserCode=paramMap.get("opUserCode");
		opUserName=paramMap.get("opUserName");
		opTime0=paramMap.get("opTime");
		if(enterRecordNo==null || enterRecordNo.length()==0){
			ServiceLog.getLog().warn("缺少参数enterRecordNo，放弃更新在场车辆车牌: ");
			return new CloudResultResponse().success();
		}
		if(opUserCode==null || opUserCode.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserCode，放弃更新在场车辆车牌: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(opUserName==null || opUserName.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserName，放弃更新在场车辆车牌: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(opTime0==null || opTime0.length()==0){
			ServiceLog.getLog().warn("缺少参数opTime，放弃更新在场车辆车牌: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		Date opTime;
		try{
			opTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTime0);
		}catch(Exception ex){
			ServiceLog.getLog().warn("opTime格式应该为yyyy-MM-dd HH:mm:ss，放弃更新在场车辆车牌: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		String oldPlate=paramMap.get("oldPlate");
		String newPlate=paramMap.get("newPlate");
		
		if(oldPlate==null || oldPlate.length()==0){
			ServiceLog.getLog().warn("缺少参数oldPlate，放弃更新在场车辆车牌: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(newPlate==null || newPlate.length()==0){
			ServiceLog.getLog().warn("缺少参数newPlate，放弃更新在场车辆车牌: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp=new SearchParam().setQueryFields(new String[]{"id"}).addEQ("enter_record_no", enterRecordNo);
		CarparkPresenceRecord record=commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if(record==null || record.getId()==null){
			ServiceLog.getLog().warn("在场车辆记录不存在，放弃更新在场车辆车牌: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		
		// The session is opened here and passed to handleModifyPlate, so that call's writes commit
		// or roll back together.
		SqlSession session=commonDaoService.openSqlSession();
		CarparkPassRecord record1;
		// Any Throwable rolls the session back. A RuntimeException is rethrown as-is, and any
		// other Throwable is wrapped in a RuntimeException. The session is always closed.
		try{
			record1=recordSaveService.handleModifyPlate(session, record.getId(), oldPlate, newPlate, opTime, opUserCode, opUserName);
			session.commit();
		}catch(Throwable err){
			session.rollback();
			if(err instanceof RuntimeException){
				throw (RuntimeException)err;
			}else{
				throw new RuntimeException(err.getMessage(), err);
			}
		}finally{
			session.close();
		}
		
		// Events fire only after the commit and only when handleModifyPlate returned a record.
		// PassRecordEvent fires in every such case. LocalPassRecordEvent also fires if this host
		// is the entry host.
		if(record1!=null){
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(this, record1));
			//通知事件
			if(ServiceUtil.getServiceContext().getLocalHostNo().equals(record1.getEnter_host_no())){
				//本机是入场主机
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new LocalPassRecordEvent(this, record1));
			}else{
				// When another host made the entry, the local event still fires if this host
				// manages the record's lane, meaning the lane manager returns a channel for it.
				if(record1.getPass_channel_no()!=null){
					PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(record1.getPass_channel_no());
					if(passChannel!=null){
						//本机管理此通道
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new LocalPassRecordEvent(this, record1));
					}
				}
			}
		}
		
		return new CloudResultResponse().success();
	}

	/**
	 * Removes a car from the lot by its entry number. The same parameters are validated as in the
	 * other presence edits, with the same success-on-invalid answers.
	 */
	@Override
	public CloudResultResponse removePresenceRecord(Map<String, Object> paramMap1, Map<String, Object> context) {
		String dataJson=(String)paramMap1.get("dataJson");
		if(dataJson==null || dataJson.length()==0){
			ServiceLog.getLog().warn("缺少参数dataJson，放弃移除在场车辆!");
			return new CloudResultResponse().success();
		}
		Map<String, String> paramMap;
		try{
			paramMap=(Map<String, String>)GsonBuilder.create().fromJson(dataJson, new TypeToken<Map<String, String>>(){}.getType());
		}catch(Exception ex){
			ServiceLog.getLog().warn("无效参数dataJson"+dataJson+"，放弃移除在场车辆!");
			return new CloudResultResponse().success();
		}
		String enterRecordNo=paramMap.get("enterRecordNo");
		String opUserCode=paramMap.get("opUserCode");
		String opUserName=paramMap.get("opUserName");
		String opTime0=paramMap.get("opTime");
		if(enterRecordNo==null || enterRecordNo.length()==0){
			ServiceLog.getLog().warn("缺少参数enterRecordNo，放弃移除在场车辆: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(opUserCode==null || opUserCode.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserCode，放弃移除在场车辆: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(opUserName==null || opUserName.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserName，放弃移除在场车辆: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		if(opTime0==null || opTime0.length()==0){
			ServiceLog.getLog().warn("缺少参数opTime，放弃移除在场车辆: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		Date opTime;
		try{
			opTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTime0);
		}catch(Exception ex){
			ServiceLog.getLog().warn("opTime格式应该为yyyy-MM-dd HH:mm:ss，放弃移除在场车辆: "+enterRecordNo);
			return new CloudResultResponse().success();
		}
		
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp=new SearchParam().setQueryFields(new String[]{"id"}).addEQ("enter_record_no", enterRecordNo);
		CarparkPresenceRecord record=commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		// Unlike the other presence edits, a missing presence record returns success here without
		// a warning.
		if(record==null || record.getId()==null){
			return new CloudResultResponse().success();
		}
		
		//删除在场记录
		RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		recordSaveService.removeCarparkPresenceRecord(record.getId(), opUserCode, opUserName, opTime, false);
		
		return new CloudResultResponse().success();
	}

	/**
	 * Reports the outcome of ApplicationService.setVolume. The entry's key is returned as
	 * successMsg and its value as failMsg.
	 */
	@Override
	public CloudResultResponse setChannelEqVolume(Map<String, Object> paramMap,
			Map<String, Object> context) {
		
		ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		KeyValueEntry<String, String> en=applicationService.setVolume();
		CloudResultResponse map=new CloudResultResponse().success();
		// Each message is added only when non-empty, so a caller may receive success with neither
		// key present.
		if(en.getKey()!=null && en.getKey().length()>0){
			map.put("successMsg", en.getKey());
		}
		if(en.getValue()!=null && en.getValue().length()>0){
			map.put("failMsg", en.getValue());
		}
		
		return map;
	}

	/**
	 * The checks run in a fixed order. The cloud user id must be present, then TRTC must be
	 * started and accepting calls, then a user must be logged in. After that comes the busy check,
	 * then SDK health, then devices. Every refusal is still a success response; the outcome is
	 * carried by return_code.
	 */
	@Override
	//如果本机正在与云坐席通话，则返回正在通话，不能接听新的通话（BUSY）
	//如果本机有关联云坐席，并且可以接听，则返回在线(IDLE)
	//对于其他情况，则返回相应的错误代码
	public CloudResultResponse queryVideoCallStatus(Map<String, Object> paramMap,
			Map<String, Object> context) {
		String cloud_userId=(String)paramMap.get("userId");
		if(cloud_userId==null || cloud_userId.length()==0){
			return new CloudResultResponse("403","缺少云端分配userId");
		}
		
		CloudResultResponse response=new CloudResultResponse().success();
		
		TRTCCloudContext trtcContext=ServiceUtil.getServiceContext().getTRTCCloudContext();
		if(trtcContext==null){
			ServiceLog.getLog().warn("云端查询软件是否准备好接收视频通话：TRTC视频语音模块未完成启动");
			response.put("return_code", "trtc_not_started");
			return response;
		}
		if(!trtcContext.isEnableTrtcCallAccept()){
			ServiceLog.getLog().info("云端查询软件是否准备好接收视频通话：TRTC接听功能未开启, 当前状态不接收任何视频通话");
			response.put("return_code", "trtc_disabled");
			return response;
		}
		
		ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		// A missing session or session user gives user_unlogin before the busy check, so a
		// logged-out host never reports BUSY.
		if(appService.getUserSession()==null || appService.getUserSession().getUser()==null){
			//用户未登录
			response.put("return_code", "user_unlogin");
			return response;
		}
		
		CarparkUser loginUser=appService.getUserSession().getUser();
		// While a call is in progress, return_code BUSY is sent with the current call's userId and
		// userName, when they are set, instead of the requested id.
		if(trtcContext.getTRTCCallManager().isCalling()){
			//用户忙
			response.put("return_code", "BUSY");
			
			String userId=trtcContext.getTRTCCallManager().getUserId();
			String userName=trtcContext.getTRTCCallManager().getUserName();
			if(userId!=null && userId.length()>0){
				response.put("userId", userId);
			}
			if(userName!=null){
				response.put("userName", userName);
			}
			
			return response;
		}else{
			// SDK health is checked only when idle. The device checks that follow also raise an
			// InformationEvent, so the local operator sees why a call request failed.
			if(!trtcContext.isTrtcSdkNormal()){
				ServiceLog.getLog().warn("云端查询软件是否准备好接收视频通话：TRTC视频语音模块未初始化完成");
				response.put("return_code", "trtc_uninitialized");
				return response;
			}
			
			String call_type=(String)paramMap.get("call_type");
			boolean isAudioCall=call_type!=null && "AUDIO".equals(call_type);
			
			//检测摄像头
			if(!isAudioCall){
				// The camera check is skipped when call_type is AUDIO. Both an empty device list
				// and a thrown exception refuse the call, each with its own return_code.
				try{
					DeviceInfoCollection collection=trtcContext.getTRTCCloud().getDevicesList(2);
					if(collection==null || collection.getDeviceInfoList()==null || collection.getDeviceInfoList().length==0){
						//未检测到摄像头
						ServiceLog.getLog().warn("通道请求视频通话失败！原因：未检测到摄像头");
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "通道请求视频通话失败！原因：未检测到摄像头", 4));
						response.put("return_code", "camera_not_found");
						return response;
					}
				}catch(Exception ex){
					//检测摄像头异常
					ServiceLog.getLog().warn("检测摄像头设备异常！"+ex.getMessage());
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "通道请求视频通话失败！原因：检测摄像头是否安装错误", 4));
					response.put("return_code", "detect_device_camera_error");
					return response;
				}
			}
			
			//检测麦克风
			try{
				DeviceInfoCollection collection=trtcContext.getTRTCCloud().getDevicesList(0);
				if(collection==null || collection.getDeviceInfoList()==null || collection.getDeviceInfoList().length==0){
					//未检测到麦克风
					String name=isAudioCall?"语音":"视频";
					ServiceLog.getLog().warn("通道请求"+name+"通话失败！原因：未检测到麦克风");
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "通道请求"+name+"通话失败！原因：未检测到麦克风", 4));
					response.put("return_code", "micro_not_found");
					return response;
				}
			}catch(Exception ex){
				//检测麦克风异常
				ServiceLog.getLog().warn("检测麦克风设备异常！"+ex.getMessage());
				String name=isAudioCall?"语音":"视频";
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "通道请求"+name+"通话失败！原因：检测麦克风是否安装错误", 4));
				response.put("return_code", "detect_device_micro_error");
				return response;
			}
			
			//检测扬声器
			try{
				DeviceInfoCollection collection=trtcContext.getTRTCCloud().getDevicesList(1);
				if(collection==null || collection.getDeviceInfoList()==null || collection.getDeviceInfoList().length==0){
					//未检测到扬声器
					String name=isAudioCall?"语音":"视频";
					ServiceLog.getLog().warn("通道请求"+name+"通话失败！原因：未检测到扬声器或听筒");
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "通道请求"+name+"通话失败！原因：未检测到扬声器或听筒", 4));
					response.put("return_code", "speaker_not_found");
					return response;
				}
			}catch(Exception ex){
				//检测扬声器异常
				ServiceLog.getLog().warn("检测扬声器或听筒设备异常！"+ex.getMessage());
				String name=isAudioCall?"语音":"视频";
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "通道请求"+name+"通话失败！原因：检测扬声器或听筒是否安装错误", 4));
				response.put("return_code", "detect_device_speaker_error");
				return response;
			}
		}
		
		// For host name "Gate A" and login user "op1", userName becomes "Gate A[op1]". With no
		// local host it becomes "[op1]". A null host_name is concatenated as the text "null".
		CarparkHost host=ServiceUtil.getServiceContext().getLocalHost();
		String hostName="";
		if(host!=null){
			hostName=host.getHost_name();
		}
		// The IDLE answer echoes the cloud-assigned userId from the request, not a local id.
		hostName=hostName+"["+loginUser.getUser_name()+"]";
		
		response.put("return_code", "IDLE");
		response.put("userId", cloud_userId);
		response.put("userName", hostName);
		
		return response;
	}

	/**
	 * Joins a TRTC room to answer a call on a lane this host manages. The parameters are validated
	 * first, then the TRTC and login state is checked, then TRTCCallManager.acceptCall is asked. A
	 * repeated request for the same call that is already active is answered as success.
	 */
	@Override
	public CloudResultResponse acceptVideoCall(Map<String, Object> paramMap,
			Map<String, Object> context) {
		String app_id=(String)paramMap.get("app_id");
		String room_id=(String)paramMap.get("room_id");
		String acceptUserId=(String)paramMap.get("acceptUserId");
		String acceptUserName=(String)paramMap.get("acceptUserName");
		String acceptUserSig=(String)paramMap.get("acceptUserSig");
		String callUserId=(String)paramMap.get("callUserId");
		String callUserName=(String)paramMap.get("callUserName");
		String channelNo=(String)paramMap.get("channelNo");
		String aotuAnswer=(String)paramMap.get("aotuAnswer");
		
		boolean isAotuAnswer=aotuAnswer!=null && "true".equals(aotuAnswer);
		
		String call_type=(String)paramMap.get("call_type");
		boolean isAudioCall=call_type!=null && "AUDIO".equals(call_type);
		
		// AUDIO maps to call type 1 and anything else, including a missing call_type, maps to 2.
		int callType=isAudioCall?1:2;
		
		if(app_id==null || app_id.length()==0){
			ServiceLog.getLog().warn("请求通话(接听)失败！缺少app_id");
			return new CloudResultResponse("403", "缺少app_id");
		}
		
		if(room_id==null || room_id.length()==0){
			ServiceLog.getLog().warn("请求通话(接听)失败！缺少room_id");
			return new CloudResultResponse("403", "缺少room_id");
		}
		
		if(acceptUserId==null || acceptUserId.length()==0){
			ServiceLog.getLog().warn("请求通话(接听)失败！缺少acceptUserId");
			return new CloudResultResponse("403", "缺少acceptUserId");
		}
		
		if(acceptUserSig==null || acceptUserSig.length()==0){
			ServiceLog.getLog().warn("请求通话(接听)失败！缺少acceptUserSig");
			return new CloudResultResponse("403", "缺少acceptUserSig");
		}
		
		if(acceptUserName==null){
			acceptUserName="";
		}
		
		if(callUserName==null){
			callUserName="";
		}
		
		if(callUserId==null || callUserId.length()==0){
			ServiceLog.getLog().warn("请求通话(接听)失败！缺少callUserId");
			return new CloudResultResponse("403", "缺少呼叫方callUserId");
		}
		
		if(channelNo==null || channelNo.length()==0){
			ServiceLog.getLog().warn("请求通话(接听)失败！缺少channelNo");
			return new CloudResultResponse("403", "缺少channelNo");
		}
		
		int sdkAppId=0;
		int roomId=0;
		
		//参数格式检查
		try{
			sdkAppId=Integer.parseInt(app_id);
		}catch(Exception ex){
			ServiceLog.getLog().warn("请求通话(接听)失败！错误的app_id,不是整型");
			return new CloudResultResponse("403", "错误的app_id,不是整型");
		}
		try{
			roomId=Integer.parseInt(room_id);
		}catch(Exception ex){
			ServiceLog.getLog().warn("请求通话(接听)失败！错误的room_id,不是整型");
			return new CloudResultResponse("403", "错误的room_id,不是整型");
		}
		
		// The lane must be managed locally. A channel number the lane manager does not know gets a
		// 403.
		PassChannel channel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(channel==null){
			ServiceLog.getLog().warn("请求通话(接听)失败！错误的channelNo: "+channelNo+", 不是本机管理的车道");
			return new CloudResultResponse("403", "错误的channelNo,不是本机管理的车道");
		}
		
		TRTCCloudContext trtcContext=ServiceUtil.getServiceContext().getTRTCCloudContext();
		if(trtcContext==null){
			ServiceLog.getLog().warn("请求通话(接听)失败！视频语音模块未完成启动");
			return new CloudResultResponse("501", "TRTC视频语音模块未完成启动");
		}
		if(!trtcContext.isEnableTrtcCallAccept()){
			ServiceLog.getLog().info("请求通话(接听)失败！接听功能未开启, 当前状态不接收任何视频通话");
			return new CloudResultResponse("501", "TRTC软件被设置禁止接听");
		}
		
		ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if(appService.getUserSession()==null || appService.getUserSession().getUser()==null){
			//用户未登录
			ServiceLog.getLog().info("请求通话(接听)失败！用户未登录");
			return new CloudResultResponse("501", "用户未登录");
		}
		
		// The call counts as the same when role type 2, accepting user, caller, room and lane all
		// match the active call. For example, a retried accept for room 42 on lane "E1" by the
		// same pair succeeds. Any other active call makes the answer 501 busy.
		if(trtcContext.getTRTCCallManager().isCalling()){
			//用户忙
			if(trtcContext.getTRTCCallManager().getRoleType()==2 && acceptUserId.equals(trtcContext.getTRTCCallManager().getUserId()) 
					&& callUserId.equals(trtcContext.getTRTCCallManager().getRemoteUserId())
					&& roomId==trtcContext.getTRTCCallManager().getRoomId()
					&& channelNo.equals(trtcContext.getTRTCCallManager().getChannelNo())){
				
				//重复同一用户接听
				return new CloudResultResponse().success();
				
			}else{
				ServiceLog.getLog().info("请求通话(接听)失败！用户正在接听, 无法再进行接听其他呼叫请求");
				return new CloudResultResponse("501", "用户忙");
			}
		}else{
			// The ints parsed from app_id and room_id are passed to acceptCall along with the call
			// type and both users' details.
			KeyValueEntry<Integer, String> r=trtcContext.getTRTCCallManager().acceptCall(sdkAppId, roomId, callType, acceptUserId, acceptUserName, 
					acceptUserSig, callUserId, callUserName, channelNo, isAotuAnswer);
			if(r.getKey()==0){
				return new CloudResultResponse().success();
			}else{
				// A key of 1 while a call is now active gets the same same-call test as above. Any
				// other non-zero key becomes 501 with acceptCall's message.
				if(r.getKey()==1 && trtcContext.getTRTCCallManager().isCalling()){
					//已在进行通话，查看是否是同一通话
					if(trtcContext.getTRTCCallManager().getRoleType()==2 && acceptUserId.equals(trtcContext.getTRTCCallManager().getUserId()) 
							&& callUserId.equals(trtcContext.getTRTCCallManager().getRemoteUserId())
							&& roomId==trtcContext.getTRTCCallManager().getRoomId()
							&& channelNo.equals(trtcContext.getTRTCCallManager().getChannelNo())){
						
						//重复同一用户接听
						return new CloudResultResponse().success();
						
					}else{
						ServiceLog.getLog().info("请求通话(接听)失败！用户正在接听, 无法再进行接听其他呼叫请求");
						return new CloudResultResponse("501", "用户忙");
					}
				}
				return new CloudResultResponse("501", r.getValue());
			}
		}
	}

	/**
	 * Reacts to room events pushed by the cloud. Bad or missing input, an absent TRTC context and
	 * unknown notify types are all answered as success and change nothing.
	 */
	@Override
	public CloudResultResponse roomSatusNotify(Map<String, Object> paramMap,
			Map<String, Object> context) {
		String callNotifyType=(String)paramMap.get("callNotifyType");
		String room_id=(String)paramMap.get("room_id");
		if(room_id==null || room_id.length()==0){
			return new CloudResultResponse().success();
		}
		
		int roomId=0;
		//参数格式检查
		try{
			roomId=Integer.parseInt(room_id);
		}catch(Exception ex){
			return new CloudResultResponse().success();
		}
		
		TRTCCloudContext trtcContext=ServiceUtil.getServiceContext().getTRTCCloudContext();
		if(trtcContext==null){
			return new CloudResultResponse().success();
		}
		
		// Type "0" hangs up only when a call is active in the same room with role type 2, then
		// notifies the operator.
		if("0".equals(callNotifyType)){
			//对方挂断
			if(trtcContext.getTRTCCallManager().isCalling() && roomId==trtcContext.getTRTCCallManager().getRoomId() 
					&& trtcContext.getTRTCCallManager().getRoleType()==2){
				
				trtcContext.getTRTCCallManager().hangUp();
				
				//通知
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "当前通话已结束，对方已挂断。", 1));
				
			}
		}else if("1".equals(callNotifyType)){
			//用户进入房间
			if(roomId==trtcContext.getTRTCCallManager().getRoomId() && trtcContext.getTRTCCallManager().getRoleType()==2){
				//本机未进入房间
				if(!trtcContext.getTRTCCallManager().isEnterRoom()){
					// Type "1" hangs up a call this host has not yet entered when a different user
					// id entered the room. The notice appends user_name when it is present.
					String enter_room_user_id=(String)paramMap.get("user_id");
					if(enter_room_user_id!=null && enter_room_user_id.length()>0 && !enter_room_user_id.equals(trtcContext.getTRTCCallManager().getUserId())){
						//其他用户已接听
						String user_name=(String)paramMap.get("user_name");
						String t="通话已在别的设备接听!";
						if(user_name!=null && user_name.length()>0){
							t=t+" 接听用户："+user_name;
						}
						trtcContext.getTRTCCallManager().hangUp();
						
						//通知
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, t, 1));
						
						return new CloudResultResponse().success();
					}
				}
			}
		}
		
		return new CloudResultResponse().success();
	}

	/**
	 * Delegates to CloudMsgService.senseLessConfigs and returns its map. An exception from the
	 * delegate is logged and answered as 500.
	 */
	@Override
	public CloudResultResponse setSenselessConfigs(
			Map<String, Object> paramMap, Map<String, Object> context) {
		CloudMsgService cloudMsgService=(CloudMsgService)ServiceUtil.getServiceContext().getService(CloudMsgService.class);
		Map<String, Object> map;
		try{
			map=cloudMsgService.senseLessConfigs(paramMap, context);
		}catch(Exception e){
			ServiceLog.getLog().warn("设置无感支付配置异常", e);
			return new CloudResultResponse("500", "内部错误");
		}
		// The response is built with the no-arg constructor and not marked success, so its content
		// comes entirely from the delegate's map.
		CloudResultResponse r=new CloudResultResponse();
		r.putAll(map);
		return r;
	}

	/**
	 * Records a senseless payment from the cloud. Under a lock on the cloud order number, it
	 * stores an order message, a self-pay record, a transaction and its dispatch tasks in one SQL
	 * transaction. Afterwards it starts asynchronous dispatch and self-pay handling. A second
	 * delivery finds the stored order message and is dropped, as is an order for another host or
	 * one whose fee query is missing. Dropped deliveries are still answered as success.
	 */
	@Override
	public CloudResultResponse senceLessPaySuccess(Map<String, String> paramMap,
			Map<String, Object> context) {
		String cloudOrderNo=paramMap.get("cloudOrderNo");
		if(cloudOrderNo==null || cloudOrderNo.length()==0){
			return CloudResultResponse.createResponse("403", "缺少订单号");
		}
		
		// These conversions are not guarded. A missing or malformed payAmount, payMethod,
		// payScene, chargeOrg, payEntry or selfPayId throws out of the handler, while a bad
		// payTime gets a 403.
		BigDecimal payAmount=new BigDecimal(paramMap.get("payAmount"));
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date payTime;
		try {
			payTime=df.parse(paramMap.get("payTime"));
		} catch (ParseException e) {
			return CloudResultResponse.createResponse("403", "payTime 日期格式错误");
		}
		Integer payMethod=Integer.valueOf(paramMap.get("payMethod"));
		Integer payScene=Integer.valueOf(paramMap.get("payScene"));
		Integer chargeOrg=Integer.valueOf(paramMap.get("chargeOrg"));
		Integer payEntry=Integer.valueOf(paramMap.get("payEntry"));
		Long selfId=Long.valueOf(paramMap.get("selfPayId"));
		String parkId=paramMap.get("parkId");
		if(parkId==null || parkId.length()==0){
			parkId="0";
		}
		String _tranDes=paramMap.get("tranDes");
		
		String outOrderNo=paramMap.get("outOrderNo");
		if(outOrderNo==null || outOrderNo.length()==0){
			return CloudResultResponse.createResponse("403", "缺少outOrderNo");
		}
		
		// The stay limit comes from MAXSTAY_TIME_LENGTH. An absent, unparsable, zero or negative
		// value leaves 15 minutes.
		String sv=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
		int maxAllowMinus=15;
		try{
			if(sv!=null && sv.length()>0){
				maxAllowMinus=Integer.parseInt(sv);
			}
		}catch(Exception ex){}
		if(maxAllowMinus<=0){
			maxAllowMinus=15;
		}
		
		//默认后缀，context中有zinvokeMethodName时使用它
		String snamex1=".senceLessPaySuccess";
		// The message name is parkId plus this suffix. With no parkId and no zinvokeMethodName it
		// is "0.senceLessPaySuccess", which is the dedupe key together with the order number.
		if(context!=null){
			String v=(String)context.get("zinvokeMethodName");
			if(v!=null && v.length()>0){
				snamex1="."+v;
			}
		}
		
		List<CarparkDispatchTask> dispatchTaskList=new LinkedList<CarparkDispatchTask>();
		
		ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		CarparkPassSelfPay sefPay=null;
		CarparkTransaction t=null;
		
		CommonDaoService daoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		//解析订单号
		Long queryId=null;
		// A prefixed number is parsed with SenselessOrderNo. It is dropped when its host number is
		// not this host; otherwise it supplies the query fee id. If that yields no id, the id is
		// the text before the last underscore, so "8812_3" gives 8812.
		try{
			if(outOrderNo.startsWith(SenselessOrderNo.PREFIX)){
				//多主机使用的订单号
				SenselessOrderNo senselessOrderNo=SenselessOrderNo.parse(outOrderNo);
				if(senselessOrderNo!=null){
					if(!ServiceUtil.getServiceContext().getLocalHostNo().equals(senselessOrderNo.getHostNo())){
						ServiceLog.getLog().warn("不处理支付消息, 主机编号："+senselessOrderNo.getHostNo()+"不是本机,请检查，不应该收到此消息， 丢弃支付成功消息："+paramMap);
						return CloudResultResponse.createSuccessResponse();
					}
					queryId=senselessOrderNo.getQueryFeeId();
				}
			}
			// A number with no underscore makes lastIndexOf return -1, so substring throws. The
			// catch then drops the message as unparsable.
			if(queryId==null){
				queryId=Long.valueOf(outOrderNo.substring(0, outOrderNo.lastIndexOf('_')));
			}
		}catch(Exception ex){
			//不处理
			ServiceLog.getLog().warn("无法解析的outOrderNo, 丢弃支付成功消息："+paramMap);
			return CloudResultResponse.createSuccessResponse();
		}
		
		KeyLockManager keyLockManager=ServiceUtil.getServiceContext().getKeyLockManager();
		// The lock key is built from the cloud order number, so concurrent deliveries of one order
		// run the lookup and the insert one after another. The release sits in finally and runs
		// even on early returns.
		Object lock=keyLockManager.getLock(new StringBuilder("cloudOrderNO+").append(cloudOrderNo).toString());
		
		try{
			synchronized(lock){
			
				String sname=new StringBuilder().append(parkId).append(snamex1).toString();
				// The order message is inserted in the same transaction as the payment rows, so
				// finding it here means this order was already recorded.
				CarparkCloudOrderMessage message=daoService.selectOne(new SearchParam().addEQ("order_no", cloudOrderNo).addEQ("name", sname), CarparkCloudOrderMessage.class);
				
				if(message==null){
				
					//查询查费订单
					CarparkQueryFee queryFee=daoService.selectOne(new SearchParam().addEQ("id", queryId), CarparkQueryFee.class);
					if(queryFee==null){
						ServiceLog.getLog().warn("无法找到查费订单，丢弃支付成功消息："+paramMap);
						return CloudResultResponse.createSuccessResponse();
					}
					//查费订单有变化时，暂停100ms再执行
					String preferentialList=paramMap.get("preferentialList");
					// When checkCarparkQueryFeeChanged reports a change to the fee query, the
					// handler pauses 100 ms before continuing.
					boolean queryFeeChanged=CloudMsgServiceImpl.checkCarparkQueryFeeChanged(queryFee, preferentialList, daoService);
					
					if(queryFeeChanged){
						try{
							Thread.sleep(100);
						}catch(InterruptedException ex){}
					}
					
					// Milliseconds are cleared, so created times are whole seconds. The calendar
					// is reused below, and each use first calls setTime.
					Calendar cl=Calendar.getInstance();
					cl.set(Calendar.MILLISECOND, 0);
					Date now=cl.getTime();
					
					// All inserts below share this session and commit together. A failure rolls
					// back the message row as well, so a later retry is not treated as a
					// duplicate.
					SqlSession session=daoService.openSqlSession();
					try{
						//插入订单消息
						message=new CarparkCloudOrderMessage();
						message.setCarpark_id(carpark_id);
						message.setCreated_time(now);
						message.setId(daoService.getSequece("ck_common_seq"));
						message.setName(sname);
						message.setOrder_no(cloudOrderNo);
						message.setProject_id(project_id);
						
						sefPay=new CarparkPassSelfPay();
						sefPay.setId(selfId);
						sefPay.setPaid_amount(payAmount);
						sefPay.setPaid_method(payMethod);
						sefPay.setPay_scene(payScene);
						sefPay.setCharge_org(chargeOrg);
						sefPay.setPay_entry(payEntry);
						// With enter_pay 1, a pay time less than 1000 ms after entry, including
						// one before entry, is moved to one second after entry. For entry 10:00:00
						// and pay 09:59:58, ax is -2000, a warning is logged and paid_time becomes
						// 10:00:01.
						if(queryFee.getEnter_time()!=null){
							long ax=(payTime.getTime()-queryFee.getEnter_time().getTime());
							if(ax<0){
								ServiceLog.getLog().warn("支付成功消息的支付时间比入场时间小于1s，这是是否时间同步出现问题！请检查! 支付时间: "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payTime)+", 入场时间: "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(queryFee.getEnter_time())+", 支付车牌: "+queryFee.getPlate_number()+", 订单号: "+cloudOrderNo+"! ");
							}
							if(queryFee.getEnter_pay()!=null && queryFee.getEnter_pay()==1 && ax<1000){
								//修改为入场时间后一秒
								cl.setTime(queryFee.getEnter_time());
								cl.add(Calendar.SECOND, 1);
								payTime=cl.getTime();
							}
						}
						sefPay.setPaid_time(payTime);
						
						// Plan leave time with enter_pay 1 and a positive charge_time_length is
						// entry time plus that many minutes, or pay time plus them if entry is
						// null. In every other case it is pay time plus maxAllowMinus; pay
						// 10:20:00 with 15 gives 10:35:00.
						if(queryFee.getEnter_pay()!=null && queryFee.getEnter_pay()==1){
							if(queryFee.getCharge_time_length()!=null && queryFee.getCharge_time_length()>0){
								maxAllowMinus=queryFee.getCharge_time_length();
								if(queryFee.getEnter_time()!=null){
									cl.setTime(queryFee.getEnter_time());
								}else{
									cl.setTime(payTime);
								}
								cl.add(Calendar.MINUTE, maxAllowMinus);
							}else{
								cl.setTime(payTime);
								cl.add(Calendar.MINUTE, maxAllowMinus);
							}
						}else{
							cl.setTime(payTime);
							cl.add(Calendar.MINUTE, maxAllowMinus);
						}
						
						sefPay.setPlan_leave_time(cl.getTime());
						
						sefPay.setPassport_number(queryFee.getPassport_number());
						sefPay.setMedium_type(queryFee.getMedium_type());
						sefPay.setEnter_time(queryFee.getEnter_time());
						sefPay.setCharge_start_time(queryFee.getCharge_start_time());
						sefPay.setPlate_number(queryFee.getPlate_number());
						sefPay.setEnter_record_no(queryFee.getEnter_record_no());
						sefPay.setShould_charge(queryFee.getShould_charge());
						sefPay.setDiscount_money(queryFee.getDiscount_money());
						sefPay.setAlready_paid(queryFee.getAlready_paid());
						sefPay.setPeriod_multi_free(queryFee.getPeriod_multi_free());
						sefPay.setPeriod_multi_received(queryFee.getPeriod_multi_received());
						sefPay.setPeriod_multi_start(queryFee.getPeriod_multi_start());
						sefPay.setNext_period_multi_cur(queryFee.getNext_period_multi_cur());
						sefPay.setNext_period_multi_start(queryFee.getNext_period_multi_start());
						sefPay.setCharge_time_length(queryFee.getCharge_time_length());
						sefPay.setCloud_order_no(cloudOrderNo);
						sefPay.setCreated_time(now);
						sefPay.setCarpark_id(carpark_id);
						sefPay.setProject_id(project_id);
						sefPay.setDuty_no(queryFee.getDuty_no());
						sefPay.setDiscounts_json(queryFee.getDiscounts_json());
						
						t=new CarparkTransaction();
						
						// The transaction id comes from the local sequence, and its number is "C"
						// plus that id. transRecord and cancelPassRecord turn such a number back
						// into the same id.
						long tranId=appService.createLocalRecordSeq("ck_carpark_transaction_seq");
						t.setId(tranId);
						
						t.setTansaction_no("C"+t.getId().toString());
						t.setTran_type(0);
						t.setService_type(0);
						t.setPlate_number(sefPay.getPlate_number());
						t.setPassport_number(sefPay.getPassport_number());
						t.setMedium_type(sefPay.getMedium_type());
						t.setPassport_no(queryFee.getPassport_no());
						t.setPass_type(queryFee.getPass_type());
						t.setPassport_type_no(queryFee.getPassport_type_no());
						t.setPassport_type_name(queryFee.getPassport_type_name());
						t.setCar_type_no(queryFee.getCar_type_no());
						t.setCar_type_name(queryFee.getCar_type_name());
						t.setOrder_no(sefPay.getCloud_order_no());
						t.setTran_money(sefPay.getPaid_amount());
						t.setTran_time(sefPay.getPaid_time());
						
						t.setPay_method(sefPay.getPaid_method());
						t.setPay_scene(sefPay.getPay_scene());
						t.setCharge_org(sefPay.getCharge_org());
						t.setPay_entry(sefPay.getPay_entry());
						
						t.setTran_area_no(queryFee.getTran_area_no());
						t.setTran_area_name(queryFee.getTran_area_name());
						t.setTran_channel_no(queryFee.getTran_area_no());
						t.setTran_channel_name(queryFee.getTran_area_name());
						
						t.setTran_user_no(queryFee.getTran_user_no());
						t.setTran_user_name(queryFee.getTran_user_name());
						
						t.setDuty_no(sefPay.getDuty_no());
						
						t.setEnter_record_no(sefPay.getEnter_record_no());
						
						t.setEnter_time(sefPay.getEnter_time());
						t.setOperate_user_code(queryFee.getOperate_user_code());
						t.setOperate_user_name(queryFee.getOperate_user_name());
						
						// A supplied tranDes is prefixed with the text for temporary parking and
						// passed through ServiceUtil.getString with a length of 200. Otherwise a
						// fixed description for senseless payment is used.
						if(_tranDes!=null && _tranDes.length()>0){
							t.setTran_des(ServiceUtil.getString("临停"+_tranDes, 200));
						}else{
							t.setTran_des("无感支付");
						}
						t.setShould_charge(sefPay.getShould_charge());
						t.setDiscount_money(sefPay.getDiscount_money());
						t.setAlready_paid(sefPay.getAlready_paid());
						t.setPeriod_multi_free(sefPay.getPeriod_multi_free());
						
						t.setHost_no(queryFee.getHost_no());
						t.setHost_name(queryFee.getHost_name());
						
						t.setCreated_time(sefPay.getCreated_time());
						t.setCarpark_id(sefPay.getCarpark_id());
						t.setProject_id(sefPay.getProject_id());
						
						t.setExit_time(null);
						
						// The self-pay row stores the transaction number, linking the two records
						// written in this transaction.
						sefPay.setCharge_record_no(t.getTansaction_no());
						
						//数据同步任务
						dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkTransaction.class), t.getId().toString(), "ALL_HOSTS"));
						
						// The summary log is wrapped in its own try so a formatting failure cannot
						// abort the payment write.
						try{
							StringBuilder bsr=new StringBuilder();
							if(sefPay.getPlate_number()!=null && sefPay.getPlate_number().length()>0){
								bsr.append(sefPay.getPlate_number()).append(", ");
							}
							if(sefPay.getMedium_type()!=null && sefPay.getMedium_type()!=6){
								//不是车牌支付
								bsr.append("卡号：").append(sefPay.getPassport_number()).append(", ");
							}
							bsr.append("无感支付").append(": ").append(sefPay.getPaid_amount()).append(", ");
							//支付时间
							if(sefPay.getPaid_time()!=null){
								bsr.append("支付时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sefPay.getPaid_time()));
							}
							bsr.append("订单号: ").append(sefPay.getCloud_order_no());
							ServiceLog.getLog().info("支付通知: "+bsr.toString());
						}catch(Exception ex){}
						
						// Insert order is message, self-pay, transaction, then dispatch tasks, all
						// inside the one session.
						daoService.insert(session, message);
						daoService.insert(session, sefPay);
						daoService.insert(session, t);
						
						if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
							for(CarparkDispatchTask task:dispatchTaskList){
								daoService.insert(session, task);
							}
						}
						
						session.commit();
						
					}catch(Exception ex){
						// Rollback runs before the exception is rethrown, and the session is
						// closed in finally on both paths.
						session.rollback();
						throw ex;
					}finally{
						session.close();
					}
				}else{
					ServiceLog.getLog().warn("收到重复支付消息："+paramMap+",丢弃!");
					return CloudResultResponse.createSuccessResponse();
				}
			}
			
		}finally{
			// Released in finally, so the lock is freed even when the insert throws.
			keyLockManager.releaseLock(lock);
		}
		
		// Dispatch and self-pay handling start only after the lock is released. The lock therefore
		// covers only the dedupe check and the database write.
		if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
			//异步执行数据同步任务
			appService.asynTryRunDispatchTask(dispatchTaskList);
		}
		
		//异步处理免密支付记录
		if(sefPay!=null){
			appService.asynHandleSelfPay(sefPay);
		}
		
		return CloudResultResponse.createSuccessResponse();
	}
	

	/**
	 * Passes the lift request to CloudMsgService.openPole unchanged.
	 */
	@Override
	public CloudResultResponse openPole(Map<String, String> paramMap,
			Map<String, Object> context) {
		
		CloudMsgService cloudMsgService=(CloudMsgService)ServiceUtil.getServiceContext().getService(CloudMsgService.class);
		return cloudMsgService.openPole(paramMap, context);
		
	}

	/**
	 * Passes the lower request to CloudMsgService.downPole unchanged.
	 */
	@Override
	public CloudResultResponse downPole(Map<String, String> paramMap,
			Map<String, Object> context) {
		
		CloudMsgService cloudMsgService=(CloudMsgService)ServiceUtil.getServiceContext().getService(CloudMsgService.class);
		return cloudMsgService.downPole(paramMap, context);
		
	}

	/**
	 * Closes the local confirm dialog for a pass that another host is confirming.
	 */
	@Override
	public CloudResultResponse otherHostConfirming(
			Map<String, String> paramMap, Map<String, Object> context) {
		String confirmHostNo=paramMap.get("confirmHostNo");
		String confirmChannelNo=paramMap.get("confirmChannelNo");
		String confirmPassportNumber=paramMap.get("confirmPassportNumber");
		String confirmPassMediaType=paramMap.get("confirmPassMediaType");
		String confirmPassTime=paramMap.get("confirmPassTime");
		
		// A notice naming this host as the confirming host needs no action.
		if(ServiceUtil.getServiceContext().getLocalHostNo().equals(confirmHostNo)){
			//本机
			return new CloudResultResponse().success();
		}
		
		Date passTime=null;
		int mediaType;
		try{
			if(confirmPassTime!=null && confirmPassTime.length()>0){
				passTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(confirmPassTime);
			}
			// Pass time is optional and stays null when absent. The media type is required, and a
			// missing or non-numeric value gives a 403, as does a malformed pass time.
			mediaType=Integer.parseInt(confirmPassMediaType);
		}catch(Exception ex){
			return new CloudResultResponse("403","参数错误");
		}
		ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		applicationService.closeConfirmDialogWithout(confirmChannelNo, confirmPassportNumber, mediaType, passTime);
		return new CloudResultResponse().success();
	}

	@Override
	public CloudResultResponse senselessPayContract(
			Map<String, String> paramMap, Map<String, Object> context) {
		CloudMsgService cloudMsgService=(CloudMsgService)ServiceUtil.getServiceContext().getService(CloudMsgService.class);
		Map<String, Object> map=cloudMsgService.senselessPayContract(paramMap, context);
		CloudResultResponse s=new CloudResultResponse();
		s.putAll(map);
		return s;
	}

	/**
	 * Stores a cancelled pass record once and forwards it through commonRemoteService.synDBRecord,
	 * using the same result mapping as handlePassRecord. An existing match is answered as success
	 * without forwarding.
	 */
	@Override
	public CloudResultResponse cancelPassRecord(Map<String, String> paramMap,
			Map<String, Object> context) {
		String dataJson=paramMap.get("cancelPassRecordJson");
		if(dataJson==null || dataJson.length()==0){
			return new CloudResultResponse("403", "缺少参数cancelPassRecordJson");
		}
		
		CarparkCancelPassRecord t=GsonBuilder.create().fromJson(dataJson, CarparkCancelPassRecord.class);
		
		CommonDaoService daoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String tableName=daoService.getTableName(CarparkCancelPassRecord.class);
		SearchParam sp=new SearchParam(tableName);
		sp.addEQ("pass_time", t.getPass_time());
		sp.addEQ("carpark_id", t.getCarpark_id());
		String recordNo;
		// The dedupe key is pass_time plus carpark_id plus either exit_record_no or
		// enter_record_no, chosen by whether exit_time is set.
		if(t.getExit_time()!=null){
			//离场通行记录
			recordNo=t.getExit_record_no();
			sp.addEQ("exit_record_no", recordNo);
		}else{
			recordNo=t.getEnter_record_no();
			sp.addEQ("enter_record_no", recordNo);
		}
		
		// A record without the chosen number cannot be matched, so it is logged and dropped with a
		// success answer.
		if(recordNo==null || recordNo.length()==0){
			//记录无关联记录no
			ServiceLog.getLog().error("取消记录缺少exit_record_no 或enter_record_no,丢弃取消记录！"+dataJson);
			return new CloudResultResponse().success();
		}
		
		long count=daoService.selectCount(sp);
		if(count==0){
			Long id=null;
			// Only a "C" prefix yields the id here. An "S" number, which handlePassRecord accepts,
			// gets an id from the transaction sequence instead.
			if(recordNo.startsWith("C")){
				try{
					id=Long.valueOf(recordNo.substring(1));
				}catch(Exception ex){}
			}
			if(id!=null){
				//从记录编号获取
				t.setId(id);
			}else{
				//本地生成
				ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				long tranId=appService.createLocalRecordSeq("ck_carpark_transaction_seq");
				t.setId(tranId);
			}
			
			//下载取消记录图片
			CloudCarparkDataSyncService.downloadPassRecordPic(null, t);
			
			// As in handlePassRecord, pictures are downloaded first and the row is then sent as
			// table name plus JSON.
			CommonRemoteService commonRemoteService=(CommonRemoteService)ServiceUtil.getServiceContext().getService("commonRemoteService");
			SyncDBRecord record=new SyncDBRecord();
			record.setTableName(tableName);
			record.setJsonRecord(GsonBuilder.create().toJson(t));
			//去通行中心存储此记录
			SyncDBRecordResult result=commonRemoteService.synDBRecord(record, context);
			if(!result.isSuccess()){
				return new CloudResultResponse(result.getResponseCode(), result.getResponseMsg());
			}else{
				if(result.getReturnCode()==null){
					return new CloudResultResponse("501", "unknown returnCode!");
				}else if(result.getReturnCode()==0){
					return new CloudResultResponse().success();
				}else{
					return new CloudResultResponse("501", result.getReturnMsg());
				}
			}
		}
		
		return new CloudResultResponse().success();
	}

	/**
	 * Closes an escape order after a release was cancelled without payment, on behalf of an
	 * operator. Missing or malformed operator fields or time are logged and answered as success.
	 */
	@Override
	public CloudResultResponse closeEscapeOrder(Map<String, Object> paramMap1,
			Map<String, Object> context) {
		String dataJson=(String)paramMap1.get("dataJson");
		if(dataJson==null || dataJson.length()==0){
			ServiceLog.getLog().warn("缺少参数dataJson，放弃关闭取消放行未支付订单! ");
			return new CloudResultResponse().success();
		}
		Map<String, String> paramMap;
		try{
			paramMap=(Map<String, String>)GsonBuilder.create().fromJson(dataJson, new TypeToken<Map<String, String>>(){}.getType());
		}catch(Exception ex){
			ServiceLog.getLog().warn("无效参数dataJson"+dataJson+"，放弃关闭取消放行未支付订单! ");
			return new CloudResultResponse().success();
		}
		String opUserCode=paramMap.get("opUserCode");
		String opUserName=paramMap.get("opUserName");
		String opTime0=paramMap.get("opTime");
		String passport_number=paramMap.get("passport_number");
		String medium_type=paramMap.get("medium_type");
		String exit_time=paramMap.get("exit_time");
		String exit_record_no=paramMap.get("exit_record_no");
		
		if(opUserCode==null || opUserCode.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserCode，放弃关闭取消放行未支付订单: "+paramMap);
			return new CloudResultResponse().success();
		}
		if(opUserName==null || opUserName.length()==0){
			ServiceLog.getLog().warn("缺少参数opUserName，放弃关闭取消放行未支付订单: "+paramMap);
			return new CloudResultResponse().success();
		}
		if(opTime0==null || opTime0.length()==0){
			ServiceLog.getLog().warn("缺少参数opTime，放弃关闭取消放行未支付订单: "+paramMap);
			return new CloudResultResponse().success();
		}
		Date opTime;
		try{
			opTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTime0);
		}catch(Exception ex){
			ServiceLog.getLog().warn("opTime格式应该为yyyy-MM-dd HH:mm:ss，放弃关闭取消放行未支付订单: "+paramMap);
			return new CloudResultResponse().success();
		}
		
		RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		// passport_number, medium_type, exit_time and exit_record_no are passed as raw strings and
		// may be null, since none of them is checked here.
		recordSaveService.closeCarparkEscapeOrder(passport_number, medium_type, exit_time, exit_record_no, opUserCode, opUserName, opTime, false);
		return new CloudResultResponse().success();
	}

	/**
	 * Adds a car to the lot from a pushed entry record. The record must have an entry time and a
	 * created time and no exit time; otherwise it is logged and dropped with a success answer.
	 * Both a pass record and, when missing, a presence record are inserted under the same per-id
	 * lock that transRecord uses.
	 */
	@Override
	public CloudResultResponse addPreRecord(Map<String, String> paramMap,
			Map<String, Object> context) {
		String passRecordJson=paramMap.get("passRecordJson");
		if(passRecordJson==null || passRecordJson.length()==0){
			return new CloudResultResponse("403", "缺少参数passRecordJson");
		}
		
		CarparkPassRecord passRecord=GsonBuilder.create().fromJson(passRecordJson, CarparkPassRecord.class);
		
		if(passRecord.getEnter_time()==null){
			LogUtil.getLog().error("丢弃新增在场车辆记录,原因入场时间为null,"+passRecordJson);
			//无效通行记录，丢弃
			return new CloudResultResponse().success();
		}
		if(passRecord.getExit_time()!=null){
			LogUtil.getLog().error("丢弃新增在场车辆记录,原因离场时间不为null,"+passRecordJson);
			//无效通行记录，丢弃
			return new CloudResultResponse().success();
		}
		if(passRecord.getCreated_time()==null){
			LogUtil.getLog().error("丢弃新增在场车辆记录,原因离场时间为null,"+passRecordJson);
			//无效通行记录，丢弃
			return new CloudResultResponse().success();
		}
		
		long id;
		//缺省入场通行记录
		if(passRecord.getEnter_record_no()!=null && (passRecord.getEnter_record_no().startsWith("C") || passRecord.getEnter_record_no().startsWith("S"))){
			// The entry number must start with C or S, and its tail becomes the id for both
			// tables, so "S77" gives 77. Any other number is answered with 403.
			id=Long.valueOf(passRecord.getEnter_record_no().substring(1));
		}else{
			return new CloudResultResponse("403", "无法处理的入场编号");
		}
		
		//判断是否已存在
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passRecordTableName=commonDaoService.getTableName(CarparkPassRecord.class);
		//加锁，防止出现并发，然后多次插入相同的量数据
		KeyLockManager keyLockManager=ServiceUtil.getServiceContext().getKeyLockManager();
		// The lock key follows the same table-and-id form as transRecord, so a concurrent delivery
		// of the same entry number cannot pass the existence check twice.
		Object lock=keyLockManager.getLock(new StringBuilder("commonRemoteService-synDBRecord-").append(passRecordTableName).append("-").append(id).toString());
		try{
			synchronized(lock){
				//判断入场通行记录是否存在
				long count=commonDaoService.selectCount(new SearchParam(passRecordTableName).addEQ("id", id));
				// An existing pass record with this id means the record was already added. The
				// handler then does nothing and answers success.
				if(count==0){
					//查询是否存在比操作(创建)时间更新的通行记录
					count=commonDaoService.selectCount(new SearchParam(passRecordTableName).addEQ("passport_number", passRecord.getPassport_number()).addEQ("medium_type", passRecord.getMedium_type()).addGT("pass_time", passRecord.getCreated_time()));
					// A pass record for the same passport number and medium type with pass_time
					// after this record's created time marks it as outdated, and it is dropped.
					if(count>0){
						LogUtil.getLog().error("丢弃新增在场车辆记录,原因:存在比操作(创建)时间更新的通行记录,"+passRecordJson);
						//无效通行记录，丢弃
						return new CloudResultResponse().success();
					}
					
					//在场车辆表，不存在，则创建
					String presenceRecordTableName=commonDaoService.getTableName(CarparkPresenceRecord.class);
					// count is reused. When this check is zero, the presence row is copied from
					// the pass record and inserted with the same id.
					count=commonDaoService.selectCount(new SearchParam(presenceRecordTableName).addEQ("id", id));
					if(count==0){
						//增加在场车辆记录
						CarparkPresenceRecord presenceRecord=new CarparkPresenceRecord();
						JavaBeanTool.copyTo(passRecord, presenceRecord);
						commonDaoService.insert(presenceRecord);
					}
					
					//插入通行记录
					commonDaoService.insert(passRecord);
					
					// count still holds the presence check, so the success line is logged only
					// when a presence row was just inserted.
					if(count==0){
						LogUtil.getLog().info("成功新增一笔在场车辆记录：编号："+passRecord.getEnter_record_no()+", "+passRecord.getPassport_number()+", "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(passRecord.getEnter_time()));
					}
				}
			}
		}finally{
			keyLockManager.releaseLock(lock);
		}
		
		return new CloudResultResponse().success();
	}
	
}
