package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.vo.CarparkConfig;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService{

	/**
	 * 根据在场对象创建出未激活的通行证
	 */
	private static CarparkPassport createByCarparkPresenceRecord(CarparkPresenceRecord r) {
		CarparkPassport passport = new CarparkPassport();
		passport.setId(0l);
		passport.setPassport_no("0");
		passport.setCar_owner_no(null);
		passport.setPassport_number(r.getPassport_number());
		passport.setMedium_type(r.getMedium_type());
		passport.setRegister_plate(r.getEnter_plate());
		passport.setSurface_number(null);
		passport.setParking_space_no(null);
		passport.setIc_key(null);
		passport.setIc_sector(null);
		passport.setIc_as_id(Integer.valueOf(0));
		passport.setPassport_state(Integer.valueOf(0));
		passport.setDeadline(null);
		passport.setRemain_hours(Integer.valueOf(0));
		passport.setNumber_times(Integer.valueOf(0));
		passport.setBalance(new BigDecimal(0));
		passport.setCash_pledge(new BigDecimal(0));
		passport.setRemark(null);
		passport.setStart_date(null);
		passport.setStop_date(null);
		passport.setValid_date(null);
		passport.setCar_color(r.getCar_color());
		passport.setCar_logo(r.getCar_logo());
		// 0 为可用
		passport.setForbid_online_pay(Integer.valueOf(0));
		passport.setReg_source(Integer.valueOf(0));
		passport.setVehicle_number(null);
		passport.setCreated_time(r.getEnter_time());
		passport.setLast_updated_time(r.getEnter_time());
		// Registration, creation and last update times all equal the entry time.
		passport.setReg_time(passport.getCreated_time());
		passport.setProject_id(r.getProject_id());
		passport.setCarpark_id(r.getCarpark_id());
		Map<String, CarparkPassportType> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		CarparkPassportType t = vmap.get(r.getPassport_type_no());
		// Types missing from the cache, or with pass type 1, 2 or 4, are replaced by the type
		// whose number is 0; if no such type exists, the passport type stays unset.
		if (t == null || t.getPass_type().intValue() == 4 || t.getPass_type().intValue() == 1
				|| t.getPass_type().intValue() == 2) {
			// 遍历找通行证类型编号为 0 的类型
			for (Map.Entry<String, CarparkPassportType> e : vmap.entrySet()) {
				if (e.getValue().getPassport_type_number().intValue() == 0) {
					passport.setPassport_type_no(e.getKey());
					break;
				}
			}
		} else {
			passport.setPassport_type_no(t.getPassport_type_no());
		}
		passport.setCar_type_no(r.getEnter_car_type_no());
		Map<String, CarparkCarType> cartypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		// A car type not in the cache is replaced by the type whose number is 0, and is kept as
		// given if none matches.
		if (cartypeMap.get(passport.getCar_type_no()) == null) {
			for (Map.Entry<String, CarparkCarType> e : cartypeMap.entrySet()) {
				if (e.getValue().getCar_type_number().intValue() == 0) {
					passport.setCar_type_no(e.getKey());
					break;
				}
			}
		}
		return passport;
	}

	/**
	 * Inserts the setting only when no row with the same key and type exists; an existing row is
	 * never overwritten with the new value.
	 */
	private void setTranConfig(CarparkTranConfig tranconfig) {
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkTranConfig local = daoService.selectOne(new SearchParam().addEQ("tran_config_key", tranconfig.getTran_config_key())
				.addEQ("tran_config_type", tranconfig.getTran_config_type()), CarparkTranConfig.class);
		if (local == null) {
			tranconfig.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			tranconfig.setCreated_time(ServiceUtil.getNow());
			tranconfig.setId(daoService.getSequece("ck_common_seq"));
			tranconfig.setLast_updated_time(tranconfig.getCreated_time());
			tranconfig.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			daoService.insert(tranconfig);
		}
	}
	
	@Override
	public Map<String, Object> carparkConfig(CarparkConfig config, Map<String, Object> context) {
		boolean noSensePay = false;
		if (config.getTranConfigList() != null && !config.getTranConfigList().isEmpty()) {
			for (CarparkTranConfig tranconfig : config.getTranConfigList()) {
				// Entries without a key, a type or a non-empty value are ignored.
				if (tranconfig.getTran_config_key() != null && tranconfig.getTran_config_type() != null && tranconfig.getTran_config_value() != null && tranconfig.getTran_config_value().length() > 0) {
					if (tranconfig.getTran_config_key() != null && tranconfig.getTran_config_type() != null && tranconfig.getTran_config_type() == 1 && tranconfig.getTran_config_key() == 5) {
						if (!noSensePay) { // 设置具备无感支付能力了
							noSensePay = true;
						}
					}
					this.setTranConfig(tranconfig);
				}
			}
		}
		// Always answers success, even when some entries were skipped.
		return (Map<String, Object>)CloudResultResponse.createSuccessResponse();
	}
	/**
	 * 将新增的优惠合并到查询费用中，更新车费并保存优惠记录和下发任务.
	 * 
	 * @return true 表示更新了车费，false表示费用没有改
	 */
	public static boolean checkCarparkQueryFeeChanged(CarparkQueryFee queryFee,String preferentialList,CommonDaoService commonDaoService) {
		// Returns false for a null or empty list, for JSON with no entries, and when no entry adds
		// a positive amount; the fee row is then left untouched.
		if(preferentialList==null||preferentialList.length()<=0)return false;
		JsonListType<CarparkPassDiscount> jsonListType=new JsonListType<CarparkPassDiscount>(CarparkPassDiscount.class);
		@SuppressWarnings("unchecked")
		List<CarparkPassDiscount> discountL=GsonBuilder.create().fromJson(preferentialList, jsonListType);
		if(discountL!=null&&!discountL.isEmpty()){
			List<CarparkPassDiscount> totalDiscountList=null;
			if(queryFee.getDiscounts_json()!=null&&queryFee.getDiscounts_json().length()>0){
				totalDiscountList=GsonBuilder.create().fromJson(queryFee.getDiscounts_json(), jsonListType);
			}
			if(totalDiscountList==null)totalDiscountList=new LinkedList<CarparkPassDiscount>();
			List<CarparkDispatchTask> dispatchTaskList=null;
			List<Object> insertList=null;
			ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
			BigDecimal addDiscountMoney=Constants.MONEY_ZERO;
			for(CarparkPassDiscount d:discountL){
				// Only new discounts are merged: entries that already have an id or a discount
				// number were saved before, and entries without a positive amount, a method or a
				// value change nothing.
				if(d.getId()!=null)continue;
				if(d.getDiscount_no()!=null&&d.getDiscount_no().length()>0)continue;
				if(d.getDiscount_amount()==null||d.getDiscount_amount().doubleValue()<=0)continue;
				if(d.getDiscount_method()==null||d.getDiscount_value()==null)continue;
				// A discount whose coupon order number already appears in the stored
				// discounts_json is skipped, so resending the same list does not apply it twice.
				if(d.getCoupon_order_no()!=null&&d.getCoupon_order_no().length()!=0){
					if(totalDiscountList!=null&&!totalDiscountList.isEmpty()){
						boolean hasHandle=false;
						for(CarparkPassDiscount d1:totalDiscountList){
							if(d.getCoupon_order_no().equals(d1.getCoupon_order_no())){
								hasHandle=true;break;
							}
						}
						if(hasHandle)continue;
					}
				}else{
					d.setCoupon_order_no("QOD_"+d.getId());
				}
				d.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				d.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				d.setCreated_time(ServiceUtil.getNow());
				if(d.getOperation_user_code()==null||d.getOperation_user_code().length()==0){
					d.setOperation_user_code("USER_SELF");
				}
				if(d.getOperation_user_name()==null||d.getOperation_user_name().length()==0){
					d.setOperation_user_name(Constants.getUserSelfName());
				}
				// The discount time falls back first to the fee query time, then to the creation
				// time, so it is never left null.
				if(d.getDiscount_time()==null)d.setDiscount_time(queryFee.getQuery_time());
				if(d.getDiscount_time()==null)d.setDiscount_time(d.getCreated_time());
				d.setEnter_record_no(queryFee.getEnter_record_no());
				d.setPalte_number(queryFee.getPlate_number());
				d.setEnter_time(queryFee.getEnter_time());
				d.setPassport_number(queryFee.getPassport_number());
				d.setMedium_type(queryFee.getMedium_type());
				if(d.getDiscount_merchant_type()==null)d.setDiscount_merchant_type(0);
				if(d.getDiscount_source()==null)d.setDiscount_source(5);
				if(d.getDiscount_value_des()==null||d.getDiscount_value_des().length()==0){
					d.setDiscount_value_des(applicationService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value()));
				}else {
					d.setDiscount_value_des(ServiceUtil.getString(d.getDiscount_value_des(),100));
				}
				// Text fields are cut to 45, 64 or 100 characters before insert.
				d.setCoupon_no(ServiceUtil.getString(d.getCoupon_no(),45));
				d.setCoupon_order_no(ServiceUtil.getString(d.getCoupon_order_no(),64));
				d.setDiscount_project_no(ServiceUtil.getString(d.getDiscount_project_no(),45));
				d.setDiscount_project_name(ServiceUtil.getString(d.getDiscount_project_name(),45));
				d.setDiscount_merchant_no(ServiceUtil.getString(d.getDiscount_merchant_no(),45));
				d.setDiscount_merchant_name(ServiceUtil.getString(d.getDiscount_merchant_name(),45));
				d.setOperation_user_code(ServiceUtil.getString(d.getOperation_user_code(),45));
				d.setOperation_user_name(ServiceUtil.getString(d.getOperation_user_name(),45));
				
				

				// The id and the "C"-prefixed discount number come from the same local sequence
				// value, so both record tables and the dispatch tasks share one key; for example
				// 1234 gives discount number C1234.
				long rdId = applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");
				d.setDiscount_no(new StringBuilder("C").append(rdId).toString());
				d.setId(rdId);
				CarparkPassDiscount c1=new CarparkPassDiscount();
				c1.setId(d.getId());
				c1.setDiscount_no(d.getDiscount_no());
				c1.setDiscount_amount(d.getDiscount_amount());
				c1.setDiscount_duration(d.getDiscount_duration());
				c1.setDiscount_time(d.getDiscount_time());
				c1.setDiscount_method(d.getDiscount_method());
				c1.setDiscount_value(d.getDiscount_value());
				
				// Only this reduced copy is appended to discounts_json, which keeps the JSON
				// stored on the fee row to the fields needed to recompute the charge.
				totalDiscountList.add(c1);
				addDiscountMoney=addDiscountMoney.add(d.getDiscount_amount());
				if(dispatchTaskList==null)dispatchTaskList=new LinkedList<CarparkDispatchTask>();
				if(insertList==null)insertList=new LinkedList<Object>();
				// The same discount is saved twice, once as a pass discount and once as a discount
				// record copied field by field, and each table gets its own dispatch task to all
				// hosts.
				insertList.add(d);
				CarparkDiscountRecord po=new CarparkDiscountRecord();
				JavaBeanTool.copyTo(d, po);
				insertList.add(po);
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkDiscountRecord.class), po.getId().toString(),"ALL_HOSTS"));
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkPassDiscount.class), po.getId().toString(),"ALL_HOSTS"));
			}
			
			if(addDiscountMoney.doubleValue()>0){
				// Rounded to two decimal places before the cap and subtraction; for example 3.335
				// becomes 3.34.
				addDiscountMoney=addDiscountMoney.setScale(2, BigDecimal.ROUND_HALF_UP);
				
				// The discount added in one call is capped at the amount still due, so
				// actual_charge_amount never goes below zero here; for example 12.50 of new
				// discounts against 10.00 due subtracts only 10.00.
				if(addDiscountMoney.doubleValue()>queryFee.getActual_charge_amount().doubleValue()){
					addDiscountMoney=queryFee.getActual_charge_amount();
				}
				// A missing earlier discount total counts as zero.
				queryFee.setDiscount_money(queryFee.getDiscount_money()==null?addDiscountMoney:addDiscountMoney.add(queryFee.getDiscount_money()));
				queryFee.setActual_charge_amount(queryFee.getActual_charge_amount().subtract(addDiscountMoney));
				queryFee.setDiscounts_json(GsonBuilder.create().toJson(totalDiscountList));
				//直接更新
				CommonParam updateP=new CommonParam(commonDaoService.getTableName(CarparkQueryFee.class));
				updateP.addEQ("id", queryFee.getId());
				updateP.addUpdate("discount_money", queryFee.getDiscount_money());
				updateP.addUpdate("actual_charge_amount", queryFee.getActual_charge_amount());
				updateP.addUpdate("discounts_json", queryFee.getDiscounts_json());
				// The fee update, both record inserts and the dispatch tasks run in one session,
				// so a failure rolls all of them back and the fee never shows a discount with no
				// saved record.
				SqlSession session=commonDaoService.openSqlSession();
				try{
					commonDaoService.update(session,updateP);
					if(insertList!=null){
						for(Object obj:insertList){
							commonDaoService.insert(session,obj);
						}
					}
					if(dispatchTaskList!=null){
						for(CarparkDispatchTask task:dispatchTaskList){
							commonDaoService.insert(session, task);
						}
					}
					session.commit();
					
				}catch(Exception ex1){
					// Checked exceptions are wrapped so callers see only unchecked ones, after the
					// rollback.
					session.rollback();
    				if(ex1 instanceof RuntimeException){
    					throw (RuntimeException)ex1;
    				}else{
    					throw new RuntimeException(ex1.getMessage(),ex1);
    				}
				}finally{session.close();}
				// Dispatch starts only after the commit, so other hosts are never asked to fetch
				// rows that were not saved.
				if(dispatchTaskList!=null&&!dispatchTaskList.isEmpty()) {
					applicationService.asynTryRunDispatchTask(dispatchTaskList);
				}
				if(insertList!=null){
					boolean hasDiscontRecord=false;
					for(Object o:insertList){
						if(o instanceof CarparkDiscountRecord){
							hasDiscontRecord=true;break;
						}
					}
					if(hasDiscontRecord){
						return true;
					}else{
						return true;
					}
				}else
				    return true;
			}else{
				return false;
			}
		}
		return false;
	}

}
