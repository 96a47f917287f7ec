package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkSenselessPay;
import com.brasavo.carpark.dto.CarparkVisitAuth;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService{

	@Override
	public Map<String, Object> syncCarparkVisitAuth(Map<String, String> paramMap,Map<String, Object> context) {
		String authData=paramMap.get("dataJson");
		if(authData==null || authData.length()==0){
			return new CloudResultResponse("403","缺少参数dataJson");
		} 

		CarparkVisitAuth auth=null;
		try {
			auth=GsonBuilder.create().fromJson(authData, CarparkVisitAuth.class);
			// The carpark and project ids always come from the local service context, replacing
			// any values in the JSON, because the lookup and lock below are scoped by them.
			auth.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			auth.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		} catch (Exception e) {
			// This also catches a null result from parsing, since setting the carpark id then
			// throws.
			return new CloudResultResponse("403","dataJson 错误无法解析");
		}
		
		if(auth.getPassport_type_no()==null || auth.getPassport_type_no().length()==0){
			return new CloudResultResponse("403","缺少 passport_type_no");
		}
		
		if(auth.getAuth_times()==null){
			return new CloudResultResponse("403","缺少 auth_times");
		}
		
		if(auth.getPlate_number()==null || auth.getPlate_number().length()==0){
			return new CloudResultResponse("403","缺少 plate_number");
		}
		
		if(auth.getVisit_begin_time()==null){
			return new CloudResultResponse("403","缺少 visit_begin_time");
		}
		
		if(auth.getVisit_end_time()==null){
			return new CloudResultResponse("403","缺少 visit_end_time");
		}
		
		if(auth.getVisit_area_no()==null ||auth.getVisit_area_no().length()==0){
			return new CloudResultResponse("403","缺少 visit_area_no");
		}
		
		if(auth.getId()==null){
			return new CloudResultResponse("403","缺少 id");
		}
		
		if(auth.getVisit_auth_no()==null || auth.getVisit_auth_no().length()==0){
			return new CloudResultResponse("403","缺少 visit_auth_no");
		}
		
		// Optional fields get defaults here: zero passes, the current time, and a cloud operator
		// code and name.
		if(auth.getPass_times()==null){
			auth.setPass_times(0);
		}
	
		if(auth.getLast_updated_time()==null){
			auth.setLast_updated_time(ServiceUtil.getNow());
		}
		
		if(auth.getCreated_time()==null){
			auth.setCreated_time(ServiceUtil.getNow());
		}
		
		if(auth.getOp_user_code()==null || auth.getOp_user_code().length()==0){
			auth.setOp_user_code("USER_CLOUD_CODE");
		}
		
		if(auth.getOp_user_name()==null || auth.getOp_user_name().length()==0){
			auth.setOp_user_name("Cloud user");
		}
		
		
		if(auth.getStatus()==null ){
			return new CloudResultResponse("403","缺少 status");
		}
		
		if(auth.getStype()==null ){
			return new CloudResultResponse("403","缺少 stype");
		}
				

		
		// The lock is keyed by visit_auth_no, so two concurrent syncs of the same authorization
		// cannot both find no row and both insert it.
		String lockKey="syncCarparkVisitAuth_"+auth.getVisit_auth_no();
		KeyLockManager lockKeyManager=ServiceUtil.getServiceContext().getKeyLockManager();
		Object lock=lockKeyManager.getLock(lockKey);
		try{
			synchronized (lock) {
				CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam sp=new SearchParam().addEQ("visit_auth_no", auth.getVisit_auth_no());
				sp.addEQ("project_id", auth.getProject_id()).addEQ("carpark_id", auth.getCarpark_id());
				CarparkVisitAuth old=commonDaoService.selectOne(sp, CarparkVisitAuth.class);
				if(old==null){
					// The id sent by the cloud is only checked for presence; a new row always gets
					// a local id from ck_common_seq.
					auth.setId(commonDaoService.getSequece("ck_common_seq"));
					commonDaoService.insert(auth);
				}else{
					auth.setId(old.getId());
					// An existing row keeps its own id, and the update matches on visit_auth_no
					// alone; id and passport_type_no are passed as the fields excluded from the
					// change.
					commonDaoService.updateIfChanged(old, auth,new SearchParam(commonDaoService.getTableName(CarparkVisitAuth.class)).addEQ("visit_auth_no", auth.getVisit_auth_no()), null,new String[]{"id","passport_type_no"});
				}
			}
		}finally{
			// The lock is released in finally so an exception inside the block still frees the key
			// for later calls.
			lockKeyManager.releaseLock(lock);
		}
		

		return new CloudResultResponse().success();
	}
	
	@Override
	public Map<String, Object> senselessPayContract(Map<String, String> paramMap,Map<String, Object> context) {
		String plateNumber=paramMap.get("plateNumber");
		if(plateNumber==null || plateNumber.length()==0){
			return new CloudResultResponse("403","缺少参数，plateNumber");
		}
		
		String contractType=paramMap.get("contractType");
		if(contractType==null || contractType.length()==0){
			return new CloudResultResponse("403","缺少参数，contractType");
		}
		
		String contract=paramMap.get("contract");
		if(contract==null || contract.length()==0){
			return new CloudResultResponse("403","缺少参数，contract");
		}
		String creditSupport=paramMap.get("creditSupport");
		// Anything other than the YES constant, including a missing value, gives 0.
		int credit_support = Constants.YES_STR.equals(creditSupport) ? 1 : 0;
		
		int contract_type=0;
		try{
			contract_type=Integer.parseInt(contractType);
		}catch(Exception e){
			// The message names contractApp but refers to the contractType parameter.
			return new CloudResultResponse("403","参数错误，contractApp必须是int");
		}
		
		Date msgTime=null ;
		try{
			String v=paramMap.get("msgTime");
			if(v!=null && v.length()>0){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				msgTime = format.parse(v);
			}
		}catch (Exception e) {
		}
		// A missing or unparsable msgTime falls back to the current time; the parse error is
		// dropped on purpose.
		if(msgTime==null){
			msgTime=ServiceUtil.getNow();
		}
		
		boolean isContract=Constants.YES_STR.equals(contract);
		if (isContract) {
			ServiceLog.getLog().info("车牌号: " + plateNumber + ", 无感支付已签约。无感支付渠道编号：" + contractType);
		}

		CommonDaoService commonDaoService = (CommonDaoService)  ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		CarparkPresenceRecord pr = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class))
				.setQueryFields(new String[] { "id", "passport_number", "enter_time" })
				.addEQ("passport_number", plateNumber)
				.addEQ("area_level", 1)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkPresenceRecord.class);
		
		Date enterTime=null;
		if (pr != null && pr.getEnter_time()!=null) {
			enterTime=pr.getEnter_time();
		} else {
			// With no level-1 presence record carrying an enter time the message is acknowledged
			// as success and nothing is stored, since the pay row is keyed by that entry.
			return new CloudResultResponse().success();
		}

		String tableName=commonDaoService.getTableName(CarparkSenselessPay.class);
		CarparkSenselessPay oldCarparkSenselessPay = commonDaoService.selectOne(new SearchParam(tableName)
				.addEQ("plate_number", plateNumber).addEQ("contract_type", contract_type).addEQ("enter_time", enterTime)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
				CarparkSenselessPay.class);
		// A row already exists for this plate, channel and entry: a signed message leaves it as
		// is, and an unsigned one deletes it. In both cases success is returned, so repeated
		// messages do not add rows.
		if (oldCarparkSenselessPay != null) {
			if(!isContract){
				//删除
				commonDaoService.delete(new SearchParam(tableName).addEQ("id", oldCarparkSenselessPay.getId()));
			}
			return new CloudResultResponse().success();
		} 
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		long payId = appService.createLocalRecordSeq("ck_carpark_senseless_pay_seq");
		CarparkSenselessPay pay = new CarparkSenselessPay();
		pay.setId(payId);
		pay.setPlate_number(plateNumber);
		pay.setContract_type(contract_type);
		pay.setEnter_time(enterTime);
		pay.setCreated_time(ServiceUtil.getNow());
		pay.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		pay.setProject_id(ServiceUtil.getServiceContext().getProjectId());

		List<CarparkDispatchTask> dispatchTaskList = null;
		// Dispatch tasks that copy the new row to ALL_HOSTS are built only when host_use is not 1.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use()!=1){
			dispatchTaskList = DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, pay.getId().toString(), "ALL_HOSTS");
		}

		// The pay row and its dispatch tasks go in one session and are committed together; any
		// failure rolls back both and is rethrown.
		SqlSession sqlsession = commonDaoService.openSqlSession();
		try {
			commonDaoService.insert(sqlsession,pay,tableName);
			if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
				for (CarparkDispatchTask t : dispatchTaskList) {
					commonDaoService.insert(sqlsession, t);
				}
			}
			sqlsession.commit();
		} catch (Throwable e) {
			sqlsession.rollback();
			throw e;
		} finally {
			sqlsession.close();
		}

		// Dispatch runs only after the commit, so it never sees tasks that were rolled back.
		if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
			appService.asynTryRunDispatchTask(dispatchTaskList);
		}
		return new CloudResultResponse().success();
	}
	
	
	@Override
	public Map<String, Object> closeEscapeOrderx(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
        // This always returns success without reading its parameters.
        return CloudResultResponse.createSuccessResponse();
    }

	@Override
	public Map<String, Object> closeEscapeOrder(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		return CloudResultResponse.createSuccessResponse();
	}

}
