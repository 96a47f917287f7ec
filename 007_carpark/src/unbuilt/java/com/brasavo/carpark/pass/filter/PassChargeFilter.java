/*
 * Computes the parking fee for a pass and stores it on the session as "pass_cost". On exit through
 * a level-1 area, it picks a presence record and builds an optional manual discount. It then calls
 * ApplicationService.charge and splits the result into balance deduction or cash, depending on
 * pass type and balance. On entry into a level-1 area, when the enter-collection strategy is "1",
 * it loads the newest open escape order and turns its outstanding cash into the cost so arrears
 * can be collected on entry. The filter first registers itself on the session and stores a zero
 * cost, and every path returns true.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 计算收费过滤器
 */
public class PassChargeFilter implements PassFilter{

	@Override
	public boolean doFilter(PassSession session) throws Exception {
		
		// Registered before any early return, so the session holds this filter even when no fee is
		// computed.
		session.setChargeFilter(this);
		
		// A zero cost is stored first so later steps always find "pass_cost", even for a manual
		// opening or when no record matches.
		Cost cost = new Cost();
		cost.setShouldCharged(Cost.ZERO);
		cost.setCash(Cost.ZERO);
		cost.setDeduct_money(Cost.ZERO);
		session.setAttribute("pass_cost", cost);
		
		//为手动开闸不收费
		if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			// A manual trigger whose number is still the input-prompt text carries no plate, so
			// the vehicle passes with the zero cost.
			return true;		
		}
		
		ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
		
		@SuppressWarnings("unchecked")
		List<CarparkArea> exitAreaList = (List<CarparkArea>)session.getAttribute("PASS_EXIT_AREA_LIST");
		
		// Exit charging takes precedence. The entry branch is tried only when there is no exit
		// area list.
		if(exitAreaList != null && !exitAreaList.isEmpty()){//出口收费
			CarparkArea outArea = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
			// Only the outermost (level 1) area charges. Sub-area exits keep the zero cost.
			if(outArea != null && outArea.getArea_level() == 1){//最大区域
				@SuppressWarnings("unchecked")
				Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");
				CarparkPresenceRecord takeRecord = (CarparkPresenceRecord)session.getAttribute("takeChargeRecord");
				Date passTime = (Date)session.getAttribute("passTime");
				
				CarparkPassRecord passRreaRecord = null;
				// A fee is computed further down only when this entry record exists, even if the
				// take-card record is the one used for pricing.
				CarparkPresenceRecord enterRecord = areaPresenceRecordMap.get(outArea.getArea_no());
				
				// The take-card record is used only if it is for the same area, still open (no
				// exit time), has a passport number and medium type, and entered before the pass
				// time.
				if(takeRecord != null && outArea.getArea_no().equals(takeRecord.getArea_no()) 
						&& takeRecord.getEnter_time() != null && takeRecord.getExit_time() == null 
						&& takeRecord.getPassport_number() != null && takeRecord.getMedium_type() != null 
						&& takeRecord.getEnter_time().before(passTime)){//使用临时领卡记录计算
					passRreaRecord = takeRecord;				
				}else{
					if(enterRecord != null){
						passRreaRecord = enterRecord;
						// When the area's record belongs to another passport number, its clone,
						// not the mapped record, is given the current passport's number and medium
						// type.
						if(!passRreaRecord.getPassport_number().equals(session.getPassport().getPassport_number())){
							passRreaRecord = (CarparkPassRecord)enterRecord.clone();
							passRreaRecord.setPassport_number(session.getPassport().getPassport_number());
							passRreaRecord.setMedium_type(session.getPassport().getMedium_type());
						}		
					}			
				}		
				
				//计算费用
				if(passRreaRecord != null && enterRecord != null){
					
					CarparkPassportType passportType = session.getPassportType();
					
					CarparkPassport passport = session.getPassport();
					
					Date expirDate = null;
					// An expiry date is passed only for pass type 2; other types pass null.
					if(session.getPassportType().getPass_type() == 2){
						expirDate = passport.getDeadline();
					}
					
					//车型
					String carTypeNo = (String)session.getAttribute("GUI_SELECT_CARTYPE_NO");
					// A car type picked in the GUI wins. A null or empty pick falls back to the
					// session's car type.
					if(carTypeNo == null || carTypeNo.length() == 0){
						carTypeNo = session.getCarType().getCar_type_no();
					}
					
					//车牌
					String plateNo = session.getPassPlate();
					
					//手工折扣
					CarparkDiscountProject selectDiscount = (CarparkDiscountProject)session.getAttribute("GUI_SELECT_DISCOUNT");
					CarparkPassDiscount passDiscount = null;			
					// A discount chosen by the operator becomes a pass discount with fixed
					// merchant "0", source 0 and no coupon, timed at the pass time and tied to the
					// entry record.
					if(selectDiscount != null){
						ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						UserSession userSession = appService.getUserSession();
						passDiscount = new CarparkPassDiscount();
						
						passDiscount.setCarpark_id(selectDiscount.getCarpark_id());
						passDiscount.setCoupon_no(null);
						passDiscount.setCoupon_order_no(null);
						passDiscount.setCreated_time(passTime);
						passDiscount.setDiscount_time(passTime);
						passDiscount.setDiscount_merchant_name("车场管理");
						passDiscount.setDiscount_merchant_no("0");
						passDiscount.setDiscount_merchant_type(0);
						passDiscount.setDiscount_method(selectDiscount.getDiscount_method());
						passDiscount.setDiscount_no("0");
						passDiscount.setDiscount_project_name(selectDiscount.getDiscount_project_name());
						passDiscount.setDiscount_project_no(selectDiscount.getDiscount_project_no());
						passDiscount.setDiscount_source(0);
						passDiscount.setDiscount_value(selectDiscount.getDiscount_value());
						passDiscount.setDiscount_value_des(ServiceUtil.getString(appService.getDiscountValueDes(selectDiscount.getDiscount_method().intValue(), selectDiscount.getDiscount_value().intValue()), 100));
						passDiscount.setEnter_record_no(enterRecord.getEnter_record_no());
						passDiscount.setEnter_time(enterRecord.getEnter_time());
						passDiscount.setId(null);
						passDiscount.setMedium_type(passport.getMedium_type());
						
						// Operator fields come from the logged-in user. With no user session they
						// fall back to fixed administrator values.
						if(userSession != null && userSession.getUser() != null){
							passDiscount.setOperation_user_code(userSession.getUser().getUser_code());
							passDiscount.setOperation_user_name(userSession.getUser().getUser_name());				
						}else{
							passDiscount.setOperation_user_code("admin");
							passDiscount.setOperation_user_name("超级管理员");
						}
						
						passDiscount.setPalte_number(plateNo);
						passDiscount.setPassport_number(passport.getPassport_number());
						passDiscount.setProject_id(selectDiscount.getProject_id());
					}
					
					ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					CarparkPassRecord lastEntryRecord = (CarparkPassRecord)session.getAttribute("NO_ENTRY_MARCH_RECORD");
					
					//子区域在场记录
					List<CarparkPresenceRecord> subRecordsList = null;
					// Sub-area records are the map entries with a non-null area number and a level
					// deeper than the exit area. Example: exit level 1 with records at levels 1, 2
					// and 3 gives the level 2 and 3 records.
					if(areaPresenceRecordMap != null && !areaPresenceRecordMap.isEmpty() && outArea != null){
						subRecordsList = new LinkedList<CarparkPresenceRecord>();
						for(Map.Entry<String, CarparkPresenceRecord> entry : areaPresenceRecordMap.entrySet()){
							if(entry.getValue() != null && entry.getValue().getArea_no() != null && entry.getValue().getArea_level() != null && entry.getValue().getArea_level() > outArea.getArea_level()){
								subRecordsList.add(entry.getValue());
							}
						}
					}
					
					// lastEntryRecord comes from the "NO_ENTRY_MARCH_RECORD" attribute and may be
					// null.
					cost = appService.charge(passRreaRecord, passTime, passportType.getPassport_type_no(), 
							carTypeNo, expirDate, plateNo, passport.getPassport_number(), passport.getMedium_type(), enterRecord.getEnter_time(), 
							passDiscount, lastEntryRecord, subRecordsList);		
					
					BigDecimal actualCharge = cost.getActualCharge();					
					
					// Pass type 1 deducts from the balance only when the balance covers the whole
					// charge. Example: balance 20 and charge 15 gives deduct 15, cash 0. Balance
					// 10 and charge 15 deducts nothing and goes to cash.
					if(passportType.getPass_type() == 1){//余额足够时扣余额
						if(passport.getBalance() != null && passport.getBalance().doubleValue() >= actualCharge.doubleValue()){
							cost.setDeduct_money(actualCharge);
							cost.setCash(Cost.ZERO);
						}else{
							// With a short balance, a configured fallback type re-prices the stay
							// and the full amount becomes cash. Without a fallback, the first
							// price is paid in cash.
							CarparkPassportType updatePassportType = getInsufficientChargePassportType(passportType.getPassport_type_no());
							if(updatePassportType != null){
								cost = appService.charge(passRreaRecord, passTime, updatePassportType.getPassport_type_no(), 
										carTypeNo, expirDate, plateNo, passport.getPassport_number(), passport.getMedium_type(), enterRecord.getEnter_time(), 
										passDiscount, lastEntryRecord, subRecordsList);
								actualCharge = cost.getActualCharge();
								cost.setCash(actualCharge);
								cost.setDeduct_money(Cost.ZERO);
							}else{
								cost.setCash(actualCharge);
								cost.setDeduct_money(Cost.ZERO);
							}
						}
					}else{
						// Any pass type other than 1 pays the whole actual charge in cash.
						cost.setCash(actualCharge);
						cost.setDeduct_money(Cost.ZERO);
					}	
					
					// Replaces the zero cost stored at the start.
					session.setAttribute("pass_cost", cost);	
				}
			}		
		}else if(channelArea != null && channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()){//入口收费
			// Only the first entry area of the channel is considered.
			CarparkArea enterArea = channelArea.getEnterAreas().get(0);
			
			if(enterArea != null && enterArea.getArea_level() == 1){
				// Clears any escape order left on the session, so only an order found in this pass
				// is exposed.
				session.removeAttribute("ESCAPE_ORDER");
				String USE_THROUGH_COLLECTION_FEE = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_ENTER_COLLECTION_FEE");
				if("1".equals(USE_THROUGH_COLLECTION_FEE)){//入场收补费
					Date passTime = (Date)session.getAttribute("passTime");
					// Falls back to the current time when the session has no pass time.
					if(passTime == null){
						passTime = ServiceUtil.getNow();
					}
					
					
					CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					String escapeOrderTable = commonDaoService.getTableName(CarparkEscapeOrder.class);
					// Finds the unpaid (order_state 0) escape order for this passport, medium,
					// area and carpark that exited before the pass time. Descending exit time with
					// a one-record page makes selectOne return the latest one.
					SearchParam sp = new SearchParam(escapeOrderTable);
					sp.addEQ("passport_number", session.getReadPassportNumberEvent().getPassportNumber());
					sp.addLT("exit_time", passTime);
					sp.addEQ("medium_type",  session.getReadPassportNumberEvent().getPassportMediumType());		
					sp.addEQ("area_no", enterArea.getArea_no());
					sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
					sp.addEQ("order_state", 0);
					sp.setOrder_by("exit_time DESC");
					
					Pagination p = new Pagination();//构建分页信息
					p.setRecordsCount(1L);
					p.setNeedQueryCount(false);
					p.setGotoPage(1);
					
					CarparkEscapeOrder escapeOrder = (CarparkEscapeOrder)commonDaoService.selectOne(sp, CarparkEscapeOrder.class, p);
					
					// Only orders with a positive should-charge, positive cash, both times present
					// and state 0 are collected.
					if(escapeOrder != null && escapeOrder.getExit_should_charge() != null 
							&& escapeOrder.getExit_should_charge().doubleValue() > 0 
							&& escapeOrder.getCash_pay() != null 
							&& escapeOrder.getCash_pay().doubleValue() > 0 
							&& escapeOrder.getEnter_time() != null 
							&& escapeOrder.getExit_time() != null 
							&& escapeOrder.getOrder_state() != null 
							&& escapeOrder.getOrder_state() == 0){
						// The order's passport type must have "PASSPORTTYPE_ARREARAGE_FEE" set to
						// "1". Otherwise the vehicle enters with the zero cost.
						if(!"1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
								.getPassportTypeStrategyValue(escapeOrder.getPassport_type_no(), "PASSPORTTYPE_ARREARAGE_FEE"))){
							return true;
						}	
						//查询已经缴费的交易金额
						SearchParam sumParam = new SearchParam(commonDaoService.getTableName(CarparkTransaction.class));
						// Sums tran_money over transactions of type 0 for the same carpark,
						// passport, medium, enter time and entry record.
						sumParam.addEQ("carpark_id", escapeOrder.getCarpark_id());
						sumParam.addEQ("passport_number", escapeOrder.getPassport_number());
						sumParam.addEQ("medium_type", escapeOrder.getMedium_type());
						sumParam.addEQ("enter_time", escapeOrder.getEnter_time());
						sumParam.addEQ("tran_type", 0);
						sumParam.addEQ("enter_record_no", escapeOrder.getEnter_record_no());
						sumParam.setQueryFields(new String[]{"SUM(tran_money) AS tran_money"});
						
						Map<String, Object> alPayMap = commonDaoService.selectOne(sumParam);					
						BigDecimal aMoney = null;
						if(alPayMap != null){
							Number tranMoney = (Number)alPayMap.get("tran_money");
							if(tranMoney != null){
								// The SUM may come back as any Number. Non-BigDecimal values are
								// converted to two decimals, rounded half-up, e.g. 7 becomes 7.00.
								if(tranMoney instanceof BigDecimal){
									aMoney = (BigDecimal)tranMoney;
								}else{
									aMoney = new BigDecimal(tranMoney.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);					
								}							
							}
						}
						
						// The cost is rebuilt from the fee fields stored on the escape order.
						cost = new Cost();
						cost.setShouldCharged(escapeOrder.getExit_should_charge());					
						cost.setPeriod_multi_free(escapeOrder.getPeriod_multi_free());
						cost.setPeriod_multi_received(escapeOrder.getPeriod_multi_received());
						cost.setPeriod_multi_start(escapeOrder.getPeriod_multi_start());
						cost.setNext_period_multi_cur(escapeOrder.getNext_period_multi_cur());
						cost.setNext_period_multi_start(escapeOrder.getNext_period_multi_start());
						cost.setDeduct_money(escapeOrder.getDeduct_money());
						cost.setDiscountMoney(escapeOrder.getDiscount_money());
						// The charge start is the exit time minus the fee minutes, clamped to the
						// enter time. Example: exit 10:00 with 90 minutes gives 08:30, but an
						// 09:00 entry moves it to 09:00.
						if(escapeOrder.getExit_fee_time_length() != null && escapeOrder.getExit_fee_time_length() > 0){
							cost.setCharge_start_time(new Date(escapeOrder.getExit_time().getTime() - escapeOrder.getExit_fee_time_length() * 60 * 1000));
							if(cost.getCharge_start_time().before(escapeOrder.getEnter_time())){
								cost.setCharge_start_time(escapeOrder.getEnter_time());
							}
							cost.setChargeTimeMinutes(escapeOrder.getExit_fee_time_length());
						}else{
							// Without a fee length, the whole stay from enter to exit is charged.
							cost.setCharge_start_time(escapeOrder.getEnter_time());
							cost.setChargeTimeMinutes(ServiceUtil.getMins(escapeOrder.getEnter_time(), escapeOrder.getExit_time()));
						}					
						cost.setAlready_paid_time(escapeOrder.getAlready_paid_time());
						cost.setAlready_paid_method(escapeOrder.getAlready_paid_method());
						cost.setAlready_paid_scene(escapeOrder.getAlready_paid_scene());
						cost.setAlready_paid_charge_org(escapeOrder.getAlready_paid_charge_org());
						cost.setAlready_paid(escapeOrder.getAlready_paid());
						cost.setCash(escapeOrder.getCash_pay());
						// When the transactions total more than the order's already-paid amount,
						// that total replaces it. Cash is then recomputed from getActualCharge and
						// the deduction is cleared.
						if(aMoney != null && aMoney.doubleValue() > cost.getAlready_paid().doubleValue()){
							cost.setAlready_paid(aMoney);
							BigDecimal money = cost.getActualCharge();							
							cost.setCash(money);
							cost.setDeduct_money(Cost.ZERO);							
						}
						
						// The order and cost are exposed only when cash is still owed; otherwise
						// the zero cost remains.
						if(cost.getCash().doubleValue() > 0){
							session.setAttribute("ESCAPE_ORDER", escapeOrder);
							session.setAttribute("pass_cost", cost);
						}											
					}		
				}				
			}
		}

		return true;
	}
	
	/**
	 * 获取余额不足缴费类型
	 * @param passportTypeNo
	 */
	public CarparkPassportType getInsufficientChargePassportType(String passportTypeNo){
		// Delegates to the static lookup so callers without an instance can use the same rule.
		CarparkPassportType insufficientPassportType = getInsufficientChargePassportTypeX(passportTypeNo);
		return insufficientPassportType;
	}
	
	/**
	 * 获取余额不足缴费类型
	 * @param passportTypeNo
	 */
	public static CarparkPassportType getInsufficientChargePassportTypeX(String passportTypeNo){
		// The fallback type number comes from the "PASSTYPE_INSUFFICIENT_CHARGE_PASSTYPENO"
		// strategy. An unset, empty or Constants.NO_STR value, an unknown type or the same type as
		// the input yields null, so a non-null result always differs from the input type.
		String strategyValue = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passportTypeNo, "PASSTYPE_INSUFFICIENT_CHARGE_PASSTYPENO");
		if(strategyValue != null && strategyValue.length() > 0 && !Constants.NO_STR.equals(strategyValue)){
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if(passportTypeMap != null && !passportTypeMap.isEmpty()){
				CarparkPassportType insufficientPassportType = null;
				insufficientPassportType = passportTypeMap.get(strategyValue);
				if(insufficientPassportType != null && !passportTypeNo.equals(insufficientPassportType.getPassport_type_no())){
					return insufficientPassportType;
				}
			}
		}
		return null;
	}
}
