package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 公共远程请求服务
 */
@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {
	
	/**
	 * 设置入场费用数据(入场补费模式)
	 */
	public static Map<String, Object> setEnterChargeFee(PassSession passSession, Map<String, Object>returnMap){
	    // A null map is replaced so every early return still hands back a usable map.
	    if(returnMap == null){
	        returnMap = new HashMap<String, Object>();
	    }
		if(passSession == null){
			return returnMap;
		}
		String RETURN_CODE = "returnCode";
		String RETURN_MSG = "returnMsg";
		Cost cost = (Cost)passSession.getAttribute("pass_cost");
		// A missing cost becomes an empty Cost, and later lines call toString on its amounts, so
		// those getters must not return null.
		if(cost == null){
			cost = new Cost();
		}
		ChannelArea channelArea = (ChannelArea)passSession.getAttribute("channelArea");
		if(channelArea == null || channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty()){
			return returnMap;
		}
		// Only the first enter area is used, even when the channel lists several.
		CarparkArea enterArea = (CarparkArea) channelArea.getEnterAreas().get(0);
		if(passSession.getAttribute("PRE_ENTRY_RECORD_ID") == null) {
			return returnMap;
		}
		Date enterTime = (Date) passSession.getAttribute("passTime");
		// Without a recorded pass time the query time stands in, so enter_time and
		// charge_start_time equal the moment of the request.
		if(enterTime == null) {
			enterTime = ServiceUtil.getNow();
		}
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		CarparkQueryFee queryFee = new CarparkQueryFee();
		queryFee.setQuery_time(ServiceUtil.getNow());
		queryFee.setPassport_number(passSession.getPassport().getPassport_number());
		queryFee.setMedium_type(passSession.getPassport().getMedium_type());
		queryFee.setEnter_time(enterTime);
		queryFee.setPlate_number(passSession.getPassPlate());
		// The enter record number is the pre-entry record id prefixed with "C", e.g. id 1024 gives
		// "C1024".
		queryFee.setEnter_record_no(
			"C" + passSession.getAttribute("PRE_ENTRY_RECORD_ID"));
		queryFee.setCharge_start_time(enterTime);
		queryFee.setShould_charge(cost.getShouldCharged());
		queryFee.setActual_charge_amount(cost.getActualCharge());
		queryFee.setDiscount_money(cost.getDiscountMoney());
		queryFee.setAlready_paid(cost.getAlready_paid());
		queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
		queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
		queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
		queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
		queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());
		// Negative minute counts are sent as 0, but the chargeLenMinus entry below still carries
		// the raw value.
		if(cost.getChargeTimeMinutes() <= 0){
			queryFee.setCharge_time_length(0);
		}else{
			queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
		}
		queryFee.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		queryFee.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		String operate_user_code = (String)returnMap.get("operate_user_code");
		// Empty or absent operator fields fall back to self-service defaults, with duty number
		// "0".
		if(operate_user_code == null || operate_user_code.length() == 0){
			operate_user_code = "USER_SELF";
		}
		queryFee.setOperate_user_code(operate_user_code);
		String operate_user_name = (String)returnMap.get("operate_user_name");
		if(operate_user_name == null || operate_user_name.length() == 0){
			operate_user_name = "自助缴费";
		}
		queryFee.setOperate_user_name(operate_user_name);
		String duty_no = (String)returnMap.get("duty_no");
		if(duty_no == null || duty_no.length() == 0){
			duty_no = "0";
		}
		queryFee.setDuty_no(duty_no);
		queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
		queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());
		queryFee.setPassport_no(passSession.getPassport().getPassport_no());
		queryFee.setPass_type(passSession.getPassportType().getPass_type());
		queryFee.setPassport_type_no(passSession.getPassportType().getPassport_type_no());
		queryFee.setPassport_type_name(passSession.getPassportType().getPassport_type_name());
		queryFee.setCar_type_no(passSession.getCarType().getCar_type_no());
		queryFee.setCar_type_name(passSession.getCarType().getCar_type_name());
		queryFee.setTran_area_no(enterArea.getArea_no());
		queryFee.setTran_area_name(enterArea.getArea_name());
		queryFee.setTran_channel_no(passSession.getPassChannel().getChannel().getChannel_no());
		queryFee.setTran_channel_name(passSession.getPassChannel().getChannel().getChannel_name());
		if(passSession.getCarOwner() != null) {
			queryFee.setTran_user_no(passSession.getCarOwner().getCar_owner_no());
			queryFee.setTran_user_name(passSession.getCarOwner().getCar_owner_name());
		}
		// Marks the query as an enter-time payment, matching enterPay "1" in the returned map.
		queryFee.setEnter_pay(1);
		// Discount detail is added to queryFee before it is serialised to JSON on the next line,
		// so this order must stay.
		setQueryFeeDicount(cost, queryFee);
		returnMap.put("carparkQeuryFee", GsonBuilder.create().toJson(queryFee));
		returnMap.put("plateNumber", queryFee.getPlate_number());
		returnMap.put("passportNumber", queryFee.getPassport_number());
		returnMap.put("mediumType", queryFee.getMedium_type().toString());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		returnMap.put("enterTime", df.format(queryFee.getEnter_time()));
		returnMap.put("enterRecordNo", queryFee.getEnter_record_no());
		returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
		returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
		returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
		returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
		returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
		returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
		returnMap.put("areaNo", enterArea.getArea_no());
		returnMap.put("areaName", enterArea.getArea_name());
		returnMap.put("areaLevel", enterArea.getArea_level().toString());
		returnMap.put("shouldCharge", cost.getShouldCharged().toString());
		returnMap.put("disountFee", cost.getDeduct_money().toString());
		returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString()); // 时段倍率优惠
		returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
		returnMap.put("actualCharge", cost.getActualCharge().toString());
		returnMap.put("enterChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
		returnMap.put("enterChannelName", passSession.getPassChannel().getChannel().getChannel_name());
		setDicountListToQueryMap(cost, returnMap);
		// Plate colour comes from the plate recognition event first, and only when that event is
		// absent from the one attached to the passport read; an empty colour is never written.
		if(passSession.getPlateRecognizedEvent() != null){
			if(passSession.getPlateRecognizedEvent().getPlateColor() != null && passSession.getPlateRecognizedEvent().getPlateColor().length() > 0){
				returnMap.put("plateColor", passSession.getPlateRecognizedEvent().getPlateColor());
			}
		}else if(passSession.getReadPassportNumberEvent() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent() != null
			&& passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor().length() > 0){
			returnMap.put("plateColor", passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor());
		}
		// passState stays 0 unless exception 7 or 8 is allowed, or a pass type 2 deadline lies
		// before the enter time, which gives 4. Exception 7 is checked before 8.
		int passState = 0;
		if(passSession.getAllowPassExcetpions().contains(7)){
			passState = 7;
			if(passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStart_date() != null){
				returnMap.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStart_date()));
			}
			if(passSession.getDatabasePassportType() != null){
				// These overwrite the passType entries written above with the values of the
				// database passport type.
				returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
				returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
				returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
			}
		}else if(passSession.getAllowPassExcetpions().contains(8)){
			passState = 8;
			if(passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStop_date() != null){
				returnMap.put("stopDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStop_date()));
			}
			if(passSession.getDatabasePassportType() != null){
				returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
				returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
				returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
			}
		}else{
			Date expirDate = null;
			// Only pass type 2 reports a validDate; other types never get one.
			if(passSession.getPassportType().getPass_type().intValue() == 2){
				expirDate = passSession.getPassport().getDeadline();
			}
			if(expirDate != null){
				if(expirDate.before(enterTime)){
					passState = 4;
				}
				returnMap.put("validDate", new SimpleDateFormat("yyyy-MM-dd").format(expirDate));
			}
		}
		returnMap.put("passState", String.valueOf(passState));
		// 计时开始时间
		Date chargeStartTime = queryFee.getCharge_start_time();
		returnMap.put("chargeStartTime", df.format(chargeStartTime));
		// 计时分钟数
		int chargeLenMinus = cost.getChargeTimeMinutes();
		returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
		// 计时时长描述
		returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
		if(cost.getPeriod_multi_start() != null){
			returnMap.put("periodMulti", "Y");
			returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start())); // 时段倍率起始时间
			returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString()); // 时段倍率已收费金额
			// A new period multiplier is reported only when its start differs from the current
			// start and its amount is positive.
			if(cost.getNext_period_multi_start() != null && cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() && cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0){
				returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
				returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
			}
		}else{
			returnMap.put("periodMulti", "N");
		}
		CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord)passSession.getAttribute("takeChargeRecord");
		if(takeChargeRecord != null){
			if(takeChargeRecord.getEnter_plate() != null){
				// takeSpacePlate is added only when the record holding the space entered under a
				// different plate than this one.
				if(!takeChargeRecord.getEnter_plate().equals(queryFee.getPlate_number())){
					returnMap.put("takeSpacePlate", takeChargeRecord.getEnter_plate());
				}
			}
		}
		// lastPaidTime needs both a positive paid amount and a paid time.
		if(cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null){
			returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
		}
		// A charge length of 0 becomes 15 minutes, so maxAllowMinus is always at least 15 when the
		// charge length is not positive. For example, 0 minutes gives 15 and 42 gives 42.
		int maxAllowMinus = queryFee.getCharge_time_length();
		if(maxAllowMinus <= 0)
			maxAllowMinus = 15;
		returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));
		// These repeat the channel entries written earlier with the same values.
		returnMap.put("enterChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
		returnMap.put("enterChannelName", passSession.getPassChannel().getChannel().getChannel_name());
		returnMap.put("enterPay", "1");
		returnMap.put("needFeeOrder", "1");
		// returnCode "0" with needFeeOrder "1" tells the caller a fee order is required. The early
		// returns leave returnCode unset.
		returnMap.put(RETURN_CODE, "0");
		returnMap.put(RETURN_MSG, "需要交费");
		return returnMap;
	}
	
	
}
