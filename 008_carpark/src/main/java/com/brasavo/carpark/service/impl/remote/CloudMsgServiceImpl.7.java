package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkCloudOrderMessage;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * Handles messages sent from the cloud side.
 * rechargePaySuccess processes a successful recharge payment notice:
 * it finds the passport, records the order and transaction, and updates the balance.
 */
@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {

	private static KeyLockManager keyLockManager = new KeyLockManager();
	@Override
	public Map<String, Object> rechargePaySuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
		String cloudOrderNo = paramMap.get("cloudOrderNo");
		if(cloudOrderNo==null || cloudOrderNo.length()==0){
			return CloudResultResponse.createResponse("403", "缺少订单号");
		}
		// Missing or malformed numeric or date fields throw here, before any lookup or lock is
		// taken.
		BigDecimal payAmount = new BigDecimal(paramMap.get("payAmount"));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date payTime = df.parse(paramMap.get("payTime"));
		Integer payMethod = Integer.valueOf(paramMap.get("payMethod"));
		Integer payScene = Integer.valueOf(paramMap.get("payScene"));
		Integer chargeOrg = Integer.valueOf(paramMap.get("chargeOrg"));
		Integer payEntry = Integer.valueOf(paramMap.get("payEntry"));
		String parkId = paramMap.get("parkId");
		int quantity = Integer.valueOf(paramMap.get("quantity"));
		int unit = Integer.parseInt(paramMap.get("unit"));
		// Negative amounts are refused, but zero is allowed through.
		if(payAmount.doubleValue()<0.0){
			return CloudResultResponse.createResponse("403", "支付金额小于0");
		}
		if(quantity<0){
			return CloudResultResponse.createResponse("403", "充值金额小于0");
		}
		// Only unit 0 (money) is accepted; quantity is then read as cents further down.
		if(unit!=0){
			return CloudResultResponse.createResponse("403", "充值金额单位错误");
		}
		String plateNumber = paramMap.get("plateNumber");
		String passportNumber = paramMap.get("passportNumber");
		String mediumType = paramMap.get("mediumType");
		CarparkPassport passport = null;
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// A plate number takes precedence over passport number and medium type when both are sent.
		// Medium type 6 is searched by passport_number first, then any passport whose registered
		// plate matches; the newest created wins in each case.
		if(plateNumber!=null && plateNumber.length()>0){
			passport = commonDaoService.selectOne(new SearchParam()
				.addEQ("project_id", project_id)
				.addEQ("passport_number", plateNumber)
				.addEQ("medium_type", 6)
				.setOrerbySql("created_time DESC")
				, CarparkPassport.class);
			if(passport==null){
				passport = commonDaoService.selectOne(
						new SearchParam()
						.addEQ("project_id", project_id)
						.addEQ("register_plate", plateNumber)
						.setOrerbySql("created_time DESC"), CarparkPassport.class);
			}
		}else if(passportNumber!=null && passportNumber.length()>0 && mediumType!=null && mediumType.length()>0){
			Integer medium_type = null;
			// A non-numeric mediumType gets a 403 reply instead of an exception.
			try{
				medium_type = Integer.valueOf(mediumType);
			}catch(Exception e){
				return CloudResultResponse.createResponse("403", "mediumType 错误");
			}
			passport = commonDaoService.selectOne(new SearchParam()
			.addEQ("project_id", project_id)
			.addEQ("passport_number", passportNumber)
			.addEQ("medium_type", medium_type)
			.setOrerbySql("created_time DESC"), CarparkPassport.class);
		}else{
			return CloudResultResponse.createResponse("403", "缺少车牌/卡号");
		}
		// An unknown plate or card still gets a success reply, so the notice is only logged and
		// dropped.
		if(passport==null){
			ServiceLog.getLog().warn("注册车牌/卡无法找到，这将丢弃支付成功消息: " + paramMap);
			return CloudResultResponse.createSuccessResponse();
		}
		
		Map<String,CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		
		CarparkPassportType passportType = passportTypeMap.get(passport.getPassport_type_no());
		
		Map<String,CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());		
		
		ApplicationService appService =  (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId(); 
		
		CarparkTransaction trans = null;
		
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// One lock per passport id, so two notices for the same passport cannot both pass the
		// duplicate check before either commits; the lock is released in finally even when the
		// body throws.
		Object lock = keyLockManager.getLock("cloudOrderNO+"+passport.getId().toString());
		try{
			synchronized (lock) {
				// The message name carries the parkId, so the same order number from different
				// parks counts as separate messages.
				String sname = parkId+".rechargePaySuccess";
				// Idempotency check: an order number already stored under this park-prefixed name
				// means the notice was handled, so a repeat only logs and still returns success.
				CarparkCloudOrderMessage  message = daoService.selectOne(new SearchParam()
				.addEQ("order_no", cloudOrderNo)
				.addEQ("name",sname), CarparkCloudOrderMessage.class);
				if(message==null){
					
					CarparkCarOwner owner = null;
					if(passport.getCar_owner_no()!=null && passport.getCar_owner_no().length()>0){
						owner = commonDaoService.selectOne(new SearchParam()
						.setQueryFields(new String[]{"id","car_owner_no","car_owner_name","account_balance"})
						.addEQ("car_owner_no", passport.getCar_owner_no())
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						, CarparkCarOwner.class);
					}
					// Always false here, so the passport balance is read and written below and the
					// owner-balance branches are never taken.
					boolean useCarOwnerBlance = false;
					
					// Milliseconds are cleared so the message, the transaction and the
					// last-updated time all share one second-precision timestamp.
					Calendar cl = Calendar.getInstance();
					cl.set(Calendar.MILLISECOND, 0);
					Date now = cl.getTime();
					SqlSession session= daoService.openSqlSession();
					try{
						
						message = new CarparkCloudOrderMessage();
						message.setCarpark_id(carpark_id);
						message.setCreated_time(now);
						message.setId(daoService.getSequece("ck_common_seq"));
						message.setName(sname);
						message.setOrder_no(cloudOrderNo);
						message.setProject_id(project_id);
						
						trans = new CarparkTransaction();
						trans.setService_type(6);
						//通行证余额为空时按0处理
						if(passport.getBalance() == null) {
							passport.setBalance(new BigDecimal("0.00"));
						}

						if(!useCarOwnerBlance || owner == null){
							trans.setBalance_before(passport.getBalance());	
						}
						
						
						
						// quantity is in cents and only unit 0 gets this far; 1050 gives 10.50.
						// Dividing as a double before scaling to 2 places rounds half up.
						BigDecimal rechage_money = new BigDecimal(quantity/100d).setScale(2,BigDecimal.ROUND_HALF_UP);
						trans.setRecharge_money(rechage_money);
						
						if(!useCarOwnerBlance || owner == null){
							trans.setBalance(passport.getBalance().add(rechage_money).setScale(2,BigDecimal.ROUND_HALF_UP));
						}
						
						trans.setValid_date_before(passport.getDeadline());
						
						trans.setTran_quantity(quantity);//充值流量
						trans.setTran_unit(unit);
						
						trans.setTran_des("self-service charging");
						trans.setTran_type(0);
						trans.setPlate_number(passport.getRegister_plate());
						trans.setPassport_no(passport.getPassport_no());
						trans.setPassport_number(passport.getPassport_number());
						trans.setMedium_type(passport.getMedium_type());
						// passportType comes from the config cache keyed by the passport's type
						// number and is used without a null check, unlike carType.
						trans.setPass_type(passportType.getPass_type());
						trans.setPassport_type_no( passportType.getPassport_type_no());
						trans.setPassport_type_name(passportType.getPassport_type_name());
						trans.setCar_type_no(passport.getCar_type_no());
						if(carType!=null){
							trans.setCar_type_name(carType.getCar_type_name());
						}
						
						trans.setTran_money(payAmount);
						trans.setTran_time(payTime);
						trans.setPay_method(payMethod);
						trans.setPay_scene(payScene);
						trans.setCharge_org(chargeOrg);
						trans.setPay_entry(payEntry);
						trans.setTran_channel_no(null);
						trans.setTran_channel_name(null);
						trans.setEnter_record_no(null);
						trans.setEnter_time(null);
						trans.setOperate_user_code("USER_SELF");
						trans.setOperate_user_name(Constants.getUserSelfName());
						trans.setShould_charge(null);
						
						trans.setDiscount_money(null);
						
						
						CarparkHost host = (CarparkHost)ServiceUtil.getServiceContext().getLocalHost();
						// With no local host, host_no becomes an empty string while host_name
						// stays null.
						trans.setHost_no(host ==null?"":host.getHost_no());
						trans.setHost_name(host ==null?null:host.getHost_name());
						trans.setDuty_no("0");
						trans.setCreated_time(now);
						trans.setCarpark_id(carpark_id);
						trans.setProject_id(project_id);
						
						trans.setTran_user_no(passport.getCar_owner_no());
						if(owner!=null){
							trans.setTran_user_name(owner.getCar_owner_name());
						}
						// The transaction number is "C" plus this sequence id, for example 57
						// gives C57.
						long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
						trans.setId(tranId);
						trans.setTansaction_no("C"+trans.getId().toString());
						
						// The message row, the transaction and the balance update share one
						// session and commit together; any failure rolls all three back so the
						// order number is not marked handled without the balance change.
						daoService.insert(session,message);
						daoService.insert(session,trans);
						
						//更新余额
						CommonParam updateP = null;
						if(useCarOwnerBlance && owner!=null){
							updateP = new CommonParam(commonDaoService.getTableName(CarparkCarOwner.class));
							updateP.addEQ("id", owner.getId());
							updateP.addUpdate("last_updated_time", now);
							updateP.addUpdate("account_balance", trans.getBalance());
						}else{
							updateP = new CommonParam(commonDaoService.getTableName(CarparkPassport.class));
							updateP.addEQ("id", passport.getId());
							updateP.addUpdate("last_updated_time", now);
							updateP.addUpdate("balance", trans.getBalance());
						}
						
						daoService.update(session,updateP);						
						session.commit();
					}catch(Exception e){
						session.rollback();
						throw e;
					}finally {
						session.close();
					}
				}else{
					ServiceLog.getLog().warn("收到重复支付消息：" + paramMap + ",丢弃!");
				}
			}		
		}finally{	
			keyLockManager.releaseLock(lock);	
		}
		return CloudResultResponse.createSuccessResponse();
	}


}
