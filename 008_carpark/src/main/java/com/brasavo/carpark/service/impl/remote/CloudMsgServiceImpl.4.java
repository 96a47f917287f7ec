package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.cloud.SenselessOrderNo;
import com.brasavo.carpark.dto.CarparkCloudOrderMessage;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * 云服务主动发送的消息服务实现类
 */
@Service(value = "cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {

	private static KeyLockManager keyLockManager = new KeyLockManager();
	
	@SuppressWarnings("unchecked")
	@Override
	public  Map<String, Object> tempFeePaySuccess(Map<String, String> paramMap, Map<String, Object> context) {
		
		String cloudOrderNo = paramMap.get("cloudOrderNo");
		if (cloudOrderNo == null || cloudOrderNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing order number");
		}
		//支付金额
		BigDecimal payAmount = new BigDecimal(paramMap.get("payAmount"));
		//支付时间
		Date payTime;
		try {
			payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(paramMap.get("payTime"));
		} catch (ParseException e) {
			return CloudResultResponse.createResponse(
					"403",
					"payTime Date format error");
		}
		
		// These four fields and payAmount are parsed without checks. A missing or non-numeric
		// value throws before any locking or writes.
		Integer payMethod = Integer.valueOf(paramMap.get("payMethod"));
		Integer payScene = Integer.valueOf(paramMap.get("payScene"));
		Integer chargeOrg = Integer.valueOf(paramMap.get("chargeOrg"));
		Integer payEntry = Integer.valueOf(paramMap.get("payEntry"));
		
		String parkId = paramMap.get("parkId");
		// An empty park id becomes "0", which only affects the message name used for duplicate
		// detection.
		if(parkId == null || parkId.length() == 0){
			parkId = "0";
		}
		
		String _tranDes = paramMap.get("tranDes");
		
		//查费订单号
		String outOrderNo = paramMap.get("outOrderNo");
		if (outOrderNo == null || outOrderNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing outOrderNo");
		}
		
		// The stay limit in minutes comes from the carpark strategy. A missing, unparsable, zero
		// or negative value falls back to 15.
		String sv = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
		int maxAllowMinus = 15;
		try{
			if(sv!=null && sv.length()>0){
				maxAllowMinus = Integer.parseInt(sv);
			}
		}catch(Exception e){}
		if(maxAllowMinus<=0){
			maxAllowMinus = 15;
		}
		String snamex1 = ".tempFeePaySuccess";
		// The message name suffix follows the invoking method when the caller supplies one, so the
		// same order can be recorded once per entry method.
		if(context!=null){
			String v = (String)context.get("zinvokeMethodName");
			if(v!=null && v.length()>0){
				snamex1 = new StringBuilder(".").append(v).toString();
			}
		}

		List<CarparkDispatchTask> dispatchTaskList = new LinkedList();
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		CarparkPassSelfPay sefPay = null;
		CarparkTransaction t = null;
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Long queryId = null;
		try{ 
			// Senseless order numbers carry a host number and a query-fee id. An unknown host is
			// acknowledged as success so the cloud stops redelivering it.
			if(outOrderNo.startsWith(SenselessOrderNo.PREFIX)){ 
				SenselessOrderNo senselessOrderNo = SenselessOrderNo.parse(outOrderNo);
				if(senselessOrderNo!=null){
					if(!ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().containsKey(senselessOrderNo.getHostNo())){
						ServiceLog.getLog().warn(new StringBuilder("Unresolvable outOrderNo, host：").append(senselessOrderNo.getHostNo()).append(" not exist, discard payment success message: ").append(paramMap).toString());
						return CloudResultResponse.createSuccessResponse();
					}
					queryId = senselessOrderNo.getQueryFeeId();		
				}
			} 
			// Any other order number must be "<queryFeeId>_<suffix>". Example: "12345_7" gives
			// 12345. A number without '_' or with a non-numeric head is logged and acknowledged as
			// success, not rejected.
			if(queryId==null){
				queryId =  Long.valueOf(outOrderNo.substring(0, outOrderNo.lastIndexOf('_')));
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn(new StringBuilder("Unresolvable outOrderNo, Discard payment success message：").append(paramMap).toString());
			return CloudResultResponse.createSuccessResponse();
		}
		
		// Payments are serialized per cloud order number only, so two deliveries of the same order
		// cannot both pass the duplicate check below and insert twice; different orders still run
		// in parallel.
		Object lock = keyLockManager.getLock(new StringBuilder("cloudOrderNO+").append(cloudOrderNo).toString());
		try{
			synchronized(lock){ 
				
				String sname = new StringBuilder(String.valueOf(parkId)).append(snamex1).toString();
				
				// Idempotency rests on this lookup: a message row keyed by order number plus the
				// park-qualified method name marks the order as handled, and it is inserted in the
				// same transaction as the payment rows.
				CarparkCloudOrderMessage message = (CarparkCloudOrderMessage) daoService.selectOne(new SearchParam().addEQ("order_no", cloudOrderNo).addEQ("name", sname), CarparkCloudOrderMessage.class);
				if(message==null){
					
					// Pay method, scene and charge org names are refreshed only on first receipt
					// of an order, never on duplicates.
					checkPayBasicInfoName(paramMap);
					
					Calendar cl = Calendar.getInstance();
					// Milliseconds are cleared so created times match at second precision across
					// the rows inserted below.
					cl.set(Calendar.MILLISECOND, 0);
					Date now = cl.getTime();
					
					SqlSession session = daoService.openSqlSession();
					try{
						message = new CarparkCloudOrderMessage();
						message.setCarpark_id(carpark_id);
						message.setCreated_time(now);
						message.setId(daoService.getSequece("ck_common_seq"));
						message.setName(sname);
						message.setOrder_no(cloudOrderNo);
						message.setProject_id(project_id);
						
						CarparkQueryFee queryFee = (CarparkQueryFee) daoService.selectOne(session, new SearchParam().addEQ("id", queryId), CarparkQueryFee.class); 
						if (queryFee == null) {
							// A locally handled call gets a 403 for an unknown fee inquiry, while
							// a cloud call gets success so the message is dropped rather than
							// retried.
							if(context!=null && context.get("LOCAL_HANDLE")!=null){
								return CloudResultResponse.createResponse("403", "outOrderNo Error, unable to find the fee inquiry order");
							}
							ServiceLog.getLog().warn(new StringBuilder("无法找到查费订单，丢弃支付成功消息：").append(paramMap).toString());
							return CloudResultResponse.createSuccessResponse();
						} 
						
						String preferentialList= paramMap.get("preferentialList");
						// When the fee inquiry or its discounts changed, the thread waits 100 ms
						// before building the payment, giving the triggered dispatch time to run
						// first.
						boolean queryFeeChanged = checkCarparkQueryFeeChanged(queryFee,preferentialList,daoService);
						int waitDispathMills = 0;
						if (queryFeeChanged == true) {
							waitDispathMills = 100;
						}
						
						
						if(queryFee.getDiscounts_json()!=null && queryFee.getDiscounts_json().length()>0){
							try{
								
								@SuppressWarnings("rawtypes")
								JsonListType<CarparkPassDiscount> jsonListType = new JsonListType(CarparkPassDiscount.class);
								List<CarparkPassDiscount> discountListOrder = (List) GsonBuilder.create().fromJson(queryFee.getDiscounts_json(), jsonListType);
												
								if(discountListOrder!=null && !discountListOrder.isEmpty()){
									//没有 id 说明没有下发, 发现后需要尝试下发
									for(CarparkPassDiscount d : discountListOrder){
										if(d.getId()==null && d.getDiscount_no()!=null && d.getDiscount_no().length()>0 && !"0".equals(d.getDiscount_no())){
											try{
												d.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
												d.setProject_id(ServiceUtil.getServiceContext().getProjectId());
												
												CarparkDiscountRecord po = new CarparkDiscountRecord(); 
												JavaBeanTool.copyTo(d, po);
												presenceCarDiscount_0(po);
												waitDispathMills = 100;
												
												d.setId(po.getId());
											}catch(Exception ex){
												ServiceLog.getLog().error(new StringBuilder("Dealing with abnormal discount records! ").append(GsonBuilder.create().toJson(d)).toString(), ex);
											}
											if(waitDispathMills>0){
												queryFee.setDiscounts_json(GsonBuilder.create().toJson(discountListOrder));
											}
										}
									}
								}
							}catch(Exception ex){
								ServiceLog.getLog().error(new StringBuilder("Unprocessable data! ").append(queryFee.getDiscounts_json()).toString(), ex);
							}
						}
						
						if(waitDispathMills>0){
							try{
								Thread.sleep(waitDispathMills);
							}catch(Exception ex1){}
						}
						
						sefPay = new CarparkPassSelfPay();
						sefPay.setId(queryFee.getId());
						
						sefPay.setPaid_amount(payAmount);
						sefPay.setPaid_method(payMethod);
						sefPay.setPay_scene(payScene);
						sefPay.setCharge_org(chargeOrg);
						sefPay.setPay_entry(payEntry);
						
						if(queryFee.getEnter_time()!=null){
							long ax = payTime.getTime() - queryFee.getEnter_time().getTime();
							if(ax<0){
								ServiceLog.getLog().warn(new StringBuilder("The payment time of the successful payment message is less than 1 second compared to the entry time. Is there a problem with time synchronization! Please check!")
								.append(" Payment time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payTime))
								.append(", 入场时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(queryFee.getEnter_time()))
								.append(", Payment for license plate: ").append(queryFee.getPlate_number())
								.append(", Order Number: ").append(cloudOrderNo).append("! ").toString());
							}
							// For pay-on-entry orders a payment stamped within one second of
							// entry, or before it, is moved to exactly entry plus one second.
							// Example: entry 10:00:00 and payment 09:59:58 give a paid time of
							// 10:00:01.
							if(queryFee.getEnter_pay()!=null && queryFee.getEnter_pay().intValue()==1 && ax<1000){
								cl.setTime(queryFee.getEnter_time());
								cl.add(Calendar.SECOND, 1);
								payTime = cl.getTime();
							}
						}
						sefPay.setPaid_time(payTime);
						
						// Planned leave time: for pay-on-entry orders with a positive charge
						// length, that length in minutes counts from the entry time, or from the
						// pay time when entry is unknown. Otherwise the limit counts from the pay
						// time. Example: pay at 10:00 with a limit of 15 gives 10:15.
						if(queryFee.getEnter_pay()!=null && queryFee.getEnter_pay().intValue()==1){
							if(queryFee.getCharge_time_length()!=null && queryFee.getCharge_time_length().intValue()>0){
								maxAllowMinus = queryFee.getCharge_time_length();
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
						
						sefPay.setExit_time(queryFee.getExit_time());
						sefPay.setExit_record_no(queryFee.getExit_record_no());
						sefPay.setEnter_pay(queryFee.getEnter_pay());
						
						t = new CarparkTransaction();
				        long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
				        t.setId(tranId);
				        // The transaction number is "C" plus the sequence id, for example "C1001",
				        // and it is also stored on the self-pay record as its charge record
				        // number.
				        t.setTansaction_no(new StringBuilder("C").append(t.getId().toString()).toString());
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
				        t.setTran_channel_no(queryFee.getTran_channel_no());
				        t.setTran_channel_name(queryFee.getTran_channel_name());
				        
				        t.setTran_user_no(queryFee.getTran_user_no());
				        t.setTran_user_name(queryFee.getTran_user_name());
				        t.setDuty_no(sefPay.getDuty_no());
				        t.setEnter_record_no(sefPay.getEnter_record_no());
				        t.setEnter_time(sefPay.getEnter_time());
				        t.setOperate_user_code(queryFee.getOperate_user_code());
				        t.setOperate_user_name(queryFee.getOperate_user_name());
				        if(_tranDes!=null && _tranDes.length()>0){
				        	t.setTran_des(ServiceUtil.getString(_tranDes, 200));
				        }else{
				        	t.setTran_des("Self service payment");
				        }
				        t.setShould_charge(sefPay.getShould_charge());
				        t.setDiscount_money(sefPay.getDiscount_money());
				        t.setAlready_paid(sefPay.getAlready_paid());
				        t.setPeriod_multi_free(sefPay.getPeriod_multi_free());
				        t.setHost_no(queryFee.getHost_no());
				        t.setHost_name(queryFee.getHost_name());
				        
				        t.setCreated_time(now);
				        t.setCarpark_id(sefPay.getCarpark_id());
				        t.setProject_id(sefPay.getProject_id());
				        t.setExit_time(sefPay.getExit_time());
				        
				        sefPay.setCharge_record_no(t.getTansaction_no());
				        
				        // Dispatch tasks are inserted in the same transaction as the records they
				        // reference, so a rollback drops both together.
				        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkPassSelfPay.class), sefPay.getId().toString(), "ALL_HOSTS"));
				        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkTransaction.class), t.getId().toString(), "ALL_HOSTS"));
				        
						daoService.insert(session,message);
						daoService.insert(session,sefPay);
						daoService.insert(session,t);
						
						if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
							for(CarparkDispatchTask task : dispatchTaskList){
								daoService.insert(session, task);
							}
						}
						
						session.commit();
					}catch(Exception ex){
						session.rollback();
						throw ex;
					}finally{
						session.close();
					}
				}else{
					
					// Duplicates arriving through scan-code payment are expected, so only other
					// duplicates are logged.
					if(!".scanCodePaySuccess".equals(snamex1)){
						ServiceLog.getLog().warn(new StringBuilder("Received duplicate payment message：").append(paramMap).append(", discard!").toString());
					}
					
					// For a duplicate, the stored self-pay is reloaded so async handling runs
					// again. It may come back null if the rows are stored under another id.
					sefPay = (CarparkPassSelfPay) daoService.selectOne( new SearchParam().addEQ("cloud_order_no", cloudOrderNo).addEQ("id", queryId), CarparkPassSelfPay.class);
				}
				
			}
		}finally{
			// Released even when an exception escapes the synchronized block, so a failed payment
			// does not leave its order key held.
			keyLockManager.releaseLock(lock);
		}
		
		// Dispatch and self-pay handling run after the lock is released and only after commit, so
		// the async work never sees rows that might still roll back.
		if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
			appService.asynTryRunDispatchTask(dispatchTaskList);
		}
		if(sefPay!=null){
			appService.asynHandleSelfPay(sefPay);
		}
		return CloudResultResponse.createSuccessResponse();
	}
	
	/**
	 * Stores new or changed display names for pay method (0), scene (1) and charge org (2) only
	 * when the "needCheckPayBaiscValue" parameter is exactly "true". Errors are swallowed or
	 * logged, so the payment is never blocked.
	 */
	private void checkPayBasicInfoName(Map<?,?> paramMap){
		
		try{
			if(paramMap==null){
				return;
			}
			Object needCheckPayBaiscValue = paramMap.get("needCheckPayBaiscValue");
			if(needCheckPayBaiscValue==null || !"true".equals(needCheckPayBaiscValue)){
				return;
			}
			String _payMethod = (String)paramMap.get("payMethod");
			String payMethodName = (String)paramMap.get("payMethodName");
			String _payScene = (String)paramMap.get("payScene");
			String  paySceneName = (String)paramMap.get("paySceneName");
			String _chargeOrg = (String)paramMap.get("chargeOrg");
			String chargeOrgName = (String)paramMap.get("chargeOrgName");
			if(_payMethod!=null && _payMethod.length()>0 && payMethodName!=null && payMethodName.length()>0){
				try{
					Integer payMethod = Integer.valueOf(_payMethod);
					String oldName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(payMethod);
					if(oldName==null || oldName.length()==0 || !payMethodName.equals(oldName)){
						insertOrUdpateCarparkTranConfig(payMethod, payMethodName, 0);
					}
				}catch(Exception ex){}
			}
			if(_payScene!=null && _payScene.length()>0 && paySceneName!=null && paySceneName.length()>0){
				try{
					Integer payScene = Integer.valueOf(_payScene);
					String oldName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(payScene);
					if(oldName==null || oldName.length()==0 || !paySceneName.equals(oldName)){
						insertOrUdpateCarparkTranConfig(payScene, paySceneName, 1);
					}
				}catch(Exception ex){}
			}
			
			if(_chargeOrg!=null && _chargeOrg.length()>0 && chargeOrgName!=null && chargeOrgName.length()>0){
				try{
					Integer chargeOrg = Integer.valueOf(_chargeOrg);
					String oldName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getChargeOrgMap().get(chargeOrg);
					if(oldName==null || oldName.length()==0 || !chargeOrgName.equals(oldName)){
						insertOrUdpateCarparkTranConfig(chargeOrg, chargeOrgName, 2);
					}
				}catch(Exception ex){}
			}
		}catch(Exception ex){
			ServiceLog.getLog().error(ex.getMessage(), ex);
		}
	}

}
