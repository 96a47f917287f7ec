/*
 * Works out what a pass owes when it leaves a level-1 area and stores the result as the session's
 * COST. It always stores a zero Cost first, so later filters find one even when charging is
 * skipped. It picks the record to charge and adds the passport's period dates, the car type and an
 * optional discount from the operator's selections. It then calls ApplicationService.charge and
 * splits the actual charge into cash or balance deduction. It never stops the chain.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 此过滤器根据车牌，进场时间（如果有），出场时间，车型，优惠项目，进行进行收费试算。目前只支持小区域收费试算，全场总价试算不支持。
 */
public class PassChargeFilter implements PassFilter {

	public PassChargeFilter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		session.setChargeFilter(this);// 同时标明此过滤器进行了收费试算
		// The zero Cost is stored before the early returns below, so every skipped case still
		// leaves a Cost in the session.
		Cost cost = new Cost();
		cost.setShouldCharged(Cost.ZERO);
		cost.setCash(Cost.ZERO);
		cost.setDeduct_money(Cost.ZERO);
		session.setAttribute(FilterConstants.COST, cost);// 收费试算的默认金额均为0.

		// 如果为人工发起的虚假车牌通行，则不进行收费试算
		if (session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			return true;
		}

		List<CarparkArea> areaList = (List<CarparkArea>) session.getAttribute(FilterConstants.PASS_EXIT_AREA_LIST);
		if (areaList == null || areaList.isEmpty())
			return true;

		CarparkArea outArea = (CarparkArea) session.getAttribute(FilterConstants.PASS_EXIT_AREA);
		if (outArea == null || outArea.getArea_level() != 1)// 暂时只支持小区域收费试算。
			return true;

		Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session
				.getAttribute(FilterConstants.AREA_PRESENCE_RECORD_MAP);
		CarparkPresenceRecord takeChargeRecord= (CarparkPresenceRecord) session.getAttribute(FilterConstants.TAKE_CHARGE_RECORD);
		Date passTime = (Date) session.getAttribute(FilterConstants.PASS_TIME);
		CarparkPassRecord passRreaRecord = null;
		// Looked up by the exit area's number; it must exist for charging even when the
		// take-charge record is chosen, because its entry time and enter record number feed the
		// charge and the discount.
		CarparkPresenceRecord enterRecord = areaPresenceRecordMap.get(outArea.getArea_no());
		// Uses the take-charge record only if it is still open in the same area, has a passport
		// number and medium type, and entered strictly before the pass time.
		if (takeChargeRecord!=null&&outArea.getArea_no().equals(takeChargeRecord.getArea_no())&&takeChargeRecord.getEnter_time()!=null&&takeChargeRecord.getExit_time()==null&&
			takeChargeRecord.getPassport_number()!=null&&takeChargeRecord.getMedium_type()!=null&&takeChargeRecord.getEnter_time().before(passTime)) {
			passRreaRecord=takeChargeRecord;
			
		}else if(enterRecord!=null){
			passRreaRecord = enterRecord;
			if (!passRreaRecord.getPassport_number().equals(session.getPassport().getPassport_number())) {// 如果passRreaRecord的物理ID与通行者的物理ID不一样，重新生成实例
				// The passport number and medium type are set on the clone rather than on the
				// record held in the map.
				passRreaRecord = (CarparkPassRecord) enterRecord.clone();
				passRreaRecord.setPassport_number(session.getPassport().getPassport_number());
				passRreaRecord.setMedium_type(session.getPassport().getMedium_type());
			} 
		}
		
		if (passRreaRecord == null || enterRecord==null)// 进场记录不存在，不需要进行收费试算，直接通行
			return true;

		CarparkPassportType passportType = session.getPassportType();
		CarparkPassport passport = session.getPassport();
		Date periodStart = null;
		Date periodEnd = null;
		// Only pass type 2 sends its start date and deadline as the charge period; for other types
		// both stay null.
		if (session.getPassportType().getPass_type() == 2) {
			periodEnd = passport.getDeadline();
			periodStart = passport.getStart_date();
		}
		String carTypeNo = (String) session.getAttribute(FilterConstants.GUI_SELECT_CARTYPE_NO);
		if (carTypeNo == null || carTypeNo.length() == 0)
			carTypeNo = session.getCarType().getCar_type_no();

		String plateNumber = session.getPassPlate();
		CarparkDiscountProject projectDto = (CarparkDiscountProject) session
				.getAttribute(FilterConstants.GUI_SELECT_DISCOUNT);
		CarparkPassDiscount discount = null;
		// Builds a discount only when the operator picked a project. The operator fields come from
		// the logged-in user, or fall back to "admin" and the super-admin role name when no user
		// is logged in.
		if (projectDto != null) {
			ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
					.getService(ApplicationService.class);
			UserSession userSession = applicationService.getUserSession();
			discount = new CarparkPassDiscount();
			discount.setCarpark_id(projectDto.getCarpark_id());
			discount.setCoupon_no(null);
			discount.setCoupon_order_no(null);
			discount.setCreated_time(passTime);
			discount.setDiscount_time(passTime);
			discount.setDiscount_merchant_name(Constants.getCarparkDisocuntMerchantName());
			discount.setDiscount_merchant_no("0");
			discount.setDiscount_merchant_type(0);
			discount.setDiscount_method(projectDto.getDiscount_method());
			discount.setDiscount_no("0");
			discount.setDiscount_project_name(projectDto.getDiscount_project_name());
			discount.setDiscount_project_no(projectDto.getDiscount_project_no());
			discount.setDiscount_source(0);
			discount.setDiscount_value(projectDto.getDiscount_value());
			discount.setDiscount_value_des(ServiceUtil.getString(applicationService.getDiscountValueDes(
					projectDto.getDiscount_method().intValue(), projectDto.getDiscount_value().intValue()), 100));
			discount.setEnter_record_no(enterRecord.getEnter_record_no());
			discount.setEnter_time(enterRecord.getEnter_time());
			discount.setId(null);
			discount.setMedium_type(passport.getMedium_type());
 			if (userSession == null || userSession.getUser() == null) {
				discount.setOperation_user_code("admin");
				discount.setOperation_user_name(L.get("roleSuperAdmin"));
			
			} else {
				discount.setOperation_user_code(userSession.getUser().getUser_code());
				discount.setOperation_user_name(userSession.getUser().getUser_name());
 			}
			discount.setPalte_number(plateNumber);
			discount.setPassport_number(passport.getPassport_number());
			discount.setProject_id(projectDto.getProject_id());
		}
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
				.getService(ApplicationService.class);
		Cost newCost=applicationService.charge(passRreaRecord,
				passTime, passportType.getPassport_type_no(), carTypeNo, periodStart, periodEnd, plateNumber,
				passport.getPassport_number(), passport.getMedium_type(), enterRecord.getEnter_time(), discount, null,
				null,null, false,null);
		
		BigDecimal ac = newCost.getActualCharge();
		// Pass type 1 pays from its balance only when the balance covers the whole charge. For
		// example, with a charge of 8, a balance of 10 gives deduct 8 and cash 0, while a balance
		// of 5 or null gives cash 8 and deduct 0.
		if (passportType.getPass_type().intValue() == 1)
		{
			if (passport.getBalance() == null || passport.getBalance().doubleValue()<ac.doubleValue())
			{
				newCost.setCash(ac);
				newCost.setDeduct_money(Cost.ZERO);
			}else {
				newCost.setDeduct_money(ac);
				newCost.setCash(Cost.ZERO);
			}
		} else { 
			// Every other pass type pays the full actual charge in cash.
			newCost.setCash(ac);
			newCost.setDeduct_money(Cost.ZERO);
		}

		// Replaces the zero Cost stored at the start.
		session.setAttribute(FilterConstants.COST, newCost);
		return true;
		
	}
}
