package com.brasavo.carpark.service.impl.remote;

import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.transfer.ResultResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {

	public static Map<String, Object> setExitCostPassSessionResult(PassSession passSession,Map<String,Object> returnMap){
		if(returnMap==null){
			returnMap=new HashMap<>();
		}
		if(passSession==null){
			return returnMap;
		}
		ChannelArea channelArea= (ChannelArea) passSession.getAttribute("channelArea");
		if(channelArea==null||channelArea.getExitAreas()==null||channelArea.getExitAreas().isEmpty()){
			return returnMap;
		}
		CarparkPresenceRecord enterRecord=getEnterRecord(passSession);
		if(enterRecord==null){
			return returnMap;
		}
		Cost cost=(Cost) passSession.getAttribute("pass_cost");
		if(cost==null){
			cost=new Cost();
		}
		String sv=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
		int maxAllowMinus=15;
		try{
			if(sv!=null&&sv.length()>0){
				maxAllowMinus=Integer.parseInt(sv);
			}
		}catch(Exception ee){	
		}
		if(maxAllowMinus<=0){
			maxAllowMinus=15;
		}
		returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));
		returnMap.put("exitChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
		returnMap.put("exitChannelName",passSession.getPassChannel().getChannel().getChannel_name());
		returnMap.put("plateNumber", passSession.getPassPlate());
		returnMap.put("passportNumber", passSession.getPassport().getPassport_number());
		if(passSession.getPassport().getMedium_type()!=null){
			returnMap.put("mediumType", passSession.getPassport().getMedium_type().toString());
		}
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		returnMap.put("enterTime", df.format(enterRecord.getEnter_time()));
		returnMap.put("enterRecordNo",enterRecord.getEnter_record_no());
		returnMap.put("enterChannelNo", enterRecord.getEnter_channel_no());
		returnMap.put("enterChannelName", enterRecord.getEnter_channel_name());
		returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
		returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
		returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
		returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
		returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
		returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
		
		returnMap.put("areaNo", enterRecord.getArea_no());
		returnMap.put("areaName", enterRecord.getArea_name());
		if(enterRecord.getArea_level()!=null){
			returnMap.put("areaLevel", enterRecord.getArea_level().toString());
		}
		returnMap.put("shouldCharge", cost.getShouldCharged().toString());
		returnMap.put("disountFee",cost.getDeduct_money().toString());
		returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());
		returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
		returnMap.put("actualCharge",cost.getActualCharge().toString());
		Date chargeStartTime=cost.getCharge_start_time();
		if(chargeStartTime==null){
			chargeStartTime=enterRecord.getEnter_time();
		}
		if(chargeStartTime!=null){
			returnMap.put("chargeStartTime", df.format(chargeStartTime));
		}
		int chargeLenMinus=cost.getChargeTimeMinutes();
		if(chargeLenMinus<0){
			chargeLenMinus=0;
		}
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
		returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
		Date passTime=(Date) passSession.getAttribute("passTime");
		if(passTime==null){
			passTime=ServiceUtil.getNow();
		}
		returnMap.put("exitTime",df.format(passTime));
		returnMap.put("chargeEndTime", df.format(passTime));
		int paringMins=ServiceUtil.getMins(enterRecord.getEnter_time(), passTime);
		returnMap.put("parkingTimeMins", String.valueOf(paringMins));
		returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(paringMins));
		returnMap.put("parkingTimelen", String.valueOf(paringMins));
		if(ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size()>1){
			//多个区域才输出
			if(cost.getAreaChargeLenList()!=null&&!cost.getAreaChargeLenList().isEmpty()){
				for(Map<String,String> sx:cost.getAreaChargeLenList()){
					try{
						sx.put("parkLenDes",applicationService.getTimeLenDes(Integer.parseInt(sx.get("parkLen"))));
					}catch(Exception ee){		
					}
				}
				returnMap.put("aclj",GsonBuilder.create().toJson(cost.getAreaChargeLenList()));
			}
		}
		setDicountListToQueryMap(cost, returnMap);
		return returnMap;
	}
	
	private static CarparkPresenceRecord getEnterRecord(PassSession passSession){
		CarparkPresenceRecord enterRecord=null;
		CarparkArea exitArea=(CarparkArea) passSession.getAttribute("PASS_EXIT_AREA");
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap=(Map<String, CarparkPresenceRecord>) passSession.getAttribute("areaPresenceRecordMap");
		if(areaPresenceRecordMap!=null&&!areaPresenceRecordMap.isEmpty()&&exitArea!=null){
			enterRecord=areaPresenceRecordMap.get(exitArea.getArea_no());
		}
		return enterRecord;
	}
	
	
	@Override
	public ResultResponse invoiceSuccess(CarparkInvoiceOrder invoiceOrder,
			Map<String, Object> context) throws Exception {
		ResultResponse r=new ResultResponse();
		try{
			CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			long count=daoService.selectCount(new SearchParam(daoService.getTableName(CarparkInvoiceOrder.class))
					.addEQ("invoice_order_no", invoiceOrder.getInvoice_order_no())
					);
			if(count==0L){
				SqlSession session=daoService.openSqlSession();
				try{
					daoService.insert(session,invoiceOrder);
					if(invoiceOrder.getCloudOrderNos()!=null&&!invoiceOrder.getCloudOrderNos().isEmpty()){
						CommonParam updateP=new CommonParam(daoService.getTableName(CarparkTransaction.class));
						if(invoiceOrder.getCloudOrderNos().size()==1){
							updateP.addEQ("order_no", invoiceOrder.getCloudOrderNos().get(0));
						}else{
							updateP.addINList("order_no", invoiceOrder.getCloudOrderNos());
						}
						updateP.addUpdate("invoice_status", 2);
						updateP.addUpdate("invoice_cloud_no",invoiceOrder.getInvoice_cloud_no());
						daoService.update(session,updateP);
					}
					session.commit();
				}catch(Exception ex){
					session.rollback();
					throw ex;
				}finally{
					session.close();
				}
			}
			r.setResponseCode("0");
			r.setResponseMsg("success");
		}catch(Throwable e){
			r.setResponseCode("1");
			r.setResponseMsg("操作失败,远程异常:"+e.getMessage());
			ServiceLog.getLog().warn("处理电子发票订单异常！", e);
		}
		return r;
	}

	@Override
	public ResultResponse invoiceOfflineSuccess(Map<String, String> paramMap,
			Map<String, Object> context) throws Exception {
		ResultResponse r=new ResultResponse();
		try{
			Long tranId=Long.valueOf(paramMap.get("tranId"));
			CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CommonParam updateP=new CommonParam(daoService.getTableName(CarparkTransaction.class));
			updateP.addEQ("id", tranId);
			updateP.addUpdate("invoice_status", 1);
			daoService.update(updateP);
			r.setResponseCode("0");
			r.setResponseMsg("success");
		}catch(Throwable e){
			r.setResponseCode("1");
			r.setResponseMsg("操作失败,远程异常:"+e.getMessage());
			ServiceLog.getLog().warn("处理电子发票订单异常！", e);
		}
		return r;
	}

	@Override
	public Map<String, Object> doScanCodePay(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerScanCodePay(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}
	
	@Override
	public Map<String, Object> doQueryScanPaySate(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerQueryScanPayState(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> doCancelScanPayOrder(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerCancelScanPay(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> proxyExeDispathTask(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		CarparkLocalConfig config=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config.getHost_use()==1){
			ServiceLog.getLog().warn("本机为岗亭客户端，不应该有程序远程调用此实现！丢弃："+paramMap);
			Map<String,Object>  resultMap=new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			return resultMap;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String taskListJson=(String) paramMap.get("dispatchTaskList");
		List<CarparkDispatchTask> taskList=GsonBuilder.create().fromJson(taskListJson, new TypeToken<List<CarparkDispatchTask>>(){}.getType());
		List<CarparkDispatchTask>  exeTaskList=new LinkedList<CarparkDispatchTask>();
		if(taskList!=null&&!taskList.isEmpty()){
			String localHostNo=ServiceUtil.getServiceContext().getLocalHostNo();
			Map<String, CarparkHost> hostMap=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			Date now=ServiceUtil.getNow();
			for(CarparkDispatchTask t:taskList){
				if(t.getHost_no()==null||t.getHost_no().length()==0
						||t.getJson_data()==null||t.getJson_data().length()==0
						||t.getService_name()==null||t.getService_name().length()==0
						||localHostNo.equals(t.getHost_no())){
					continue;
				}
				if(!hostMap.containsKey(t.getHost_no())){
					ServiceLog.getLog().warn("无效指派主机："+t.getHost_no()+",这将丢弃任务："+t.getService_name()+", "+t.getJson_data());
					continue;
				}
				t.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				t.setCreated_time(now);
				t.setId(commonDaoService.getSequece("ck_carpark_dispatch_task_seq"));
				t.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				exeTaskList.add(t);
			}
		}
		//-----------------保存数据库
		if(exeTaskList!=null&&exeTaskList.isEmpty()==false){
			SqlSession session=commonDaoService.openSqlSession();
			try{
				for(CarparkDispatchTask task:exeTaskList){
					commonDaoService.insert(session, task);
				}
				session.commit();
			}catch(Exception ex){
				session.rollback();
				throw ex;
			}finally{
				session.close();
			}
			//--------立即异步执行一次任务---------
			ApplicationService appSrvice=ServiceUtil.getServiceContext().getService(ApplicationService.class);
			appSrvice.asynTryRunDispatchTask(exeTaskList);
		}
		Map<String,Object>  resultMap=new LinkedHashMap<>();
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> syncLocalCartypeMer(Map<String, String> paramMap,Map<String, Object> context) throws Exception {
		String car_type_no=paramMap.get("car_type_no");
		String plate_number=paramMap.get("plate_number");
		if(car_type_no!=null&& car_type_no.length()>0 && plate_number!=null&&plate_number.length()>0){
			String last_updated_time0=paramMap.get("last_updated_time");
			Date last_updated_time=null;
			if(last_updated_time0!=null&&last_updated_time0.length()>0){
				last_updated_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(last_updated_time0);
			}
			if(last_updated_time==null){
				last_updated_time=ServiceUtil.getNow();
			}
			String lockkey="handleMpdofyPlateCarType_"+plate_number;
			KeyLockManager keyLockManager=ServiceUtil.getServiceContext().getKeyLockManager();
			Object lock=keyLockManager.getLock(lockkey);
			try{
				CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				synchronized(lock){
					CarparkPlateCarType platecarType=commonDaoService.selectOne(new SearchParam().addEQ("plate_number", plate_number), CarparkPlateCarType.class);
					if(platecarType==null){
						platecarType=new CarparkPlateCarType();
						platecarType.setCar_type_no(car_type_no);
						platecarType.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
						platecarType.setProject_id(ServiceUtil.getServiceContext().getProjectId());
						ApplicationService appService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
						long plateCarTypeid=appService.createLocalRecordSeq("ck_carpark_plate_car_type_seq");
						platecarType.setId(plateCarTypeid);
						platecarType.setLast_updated_time(last_updated_time);
						platecarType.setPlate_number(plate_number);
						commonDaoService.insert(platecarType);
					}else{
						Date d=platecarType.getLast_updated_time();
						if(d==null||d.getTime()<=last_updated_time.getTime()){
							CommonParam p=new CommonParam(commonDaoService.getTableName(CarparkPlateCarType.class));
							p.addEQ("plate_number", plate_number);
							p.addUpdate("last_updated_time",last_updated_time);
							p.addUpdate("car_type_no", car_type_no);
							commonDaoService.update(p);
						}
					}
				}
			}catch(Exception ex){
				ServiceLog.getLog().warn("",ex);
			}finally{
				keyLockManager.releaseLock(lock);
			}
        }
        Map<String,Object>  resultMap=new LinkedHashMap<>();
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}
	@Override
	public Map<String, Object> doSenselessPay(Map<String, Object> paramMap,
			Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerSenselessPay(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}
}
