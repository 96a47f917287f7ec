package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the reply map a toll attendant or self-pay client reads for one pass session; every value
 * is put as a String, and "returnCode" is "0" when a fee order is needed, "1" while the duty
 * operator confirms, "2" when no entry record is found.
 */
@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {

	/**
	 * 向收费员返回缴费信息
	 */
	public static Map<String, Object> setQueryPassSessionResult(PassSession passSession, Map<String, Object> returnMap) {
		String RETURN_CODE = "returnCode";
		String RETURN_MSG = "returnMsg";
		// A session without a stored cost gets an empty Cost, so the fee fields below still read
		// from an object rather than failing on null.
		Cost cost = (Cost) passSession.getAttribute("pass_cost");
		if (cost == null) {
			cost = new Cost();
		}
		if (returnMap == null) {
			returnMap = new HashMap<>();
		}
		BigDecimal actualCharge = cost.getActualCharge();
		// 是否允许返回缴费信息
		boolean canReturnChargeInfo = actualCharge.doubleValue() > 0;

		// With the channel strategy CHANNEL_SCAN_SELPAY_AFTER_PLAY set to "1", fee details are
		// held back until the session carries ALREADY_PLAY_CHARGE_VOICE, so a scan-to-pay client
		// cannot get an amount before the charge voice has played.
		String selPayAfterPlay = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(passSession.getPassChannel().getChannelNo(), "CHANNEL_SCAN_SELPAY_AFTER_PLAY");
		if (selPayAfterPlay != null && "1".equals(selPayAfterPlay) && passSession.getAttribute("ALREADY_PLAY_CHARGE_VOICE") == null) {
			canReturnChargeInfo = false;
		}
		ChannelArea channelArea = (ChannelArea) passSession.getAttribute("channelArea");

		// SimpleDateFormat is not thread-safe, so a new instance is made on each call instead of
		// being shared.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// With no recorded pass time, the current time is used, and the same value serves as both
		// the charge end time and the exit time.
		Date passTime = (Date) passSession.getAttribute("passTime");
		if (passTime == null) {
			passTime = ServiceUtil.getNow();
		}
		String passPlate = passSession.getPassPlate();
		// Any failure while filling the descriptive fields is only logged. The fee section below
		// still runs, using whatever keys were already put.
		try {
			if (passPlate != null && passPlate.length() > 0) {
				returnMap.put("plateNumber", passSession.getPassPlate());
				// The passport number is sent only when it differs from the plate, so a plate read
				// as the passport is not reported twice.
				if (passSession.getReadPassportNumberEvent() != null && !passPlate.equals(passSession.getReadPassportNumberEvent().getPassportNumber())) {
					returnMap.put("passportNumber", passSession.getReadPassportNumberEvent().getPassportNumber());
				}
			} else if (passSession.getReadPassportNumberEvent() != null) {
				returnMap.put("passportNumber", passSession.getReadPassportNumberEvent().getPassportNumber());
			}
			returnMap.put("passTime", df.format(passTime));
			returnMap.put("passChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
			returnMap.put("passChannelName", passSession.getPassChannel().getChannel().getChannel_name());
			returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
			returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
			returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
			returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
			returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
			returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
			int passState = 0;
			// Pass exceptions 7 and 8 take priority over the expiry check and report the database
			// passport type in place of the session one. Case 7 adds its start date and case 8 its
			// stop date.
			if (passSession.getAllowPassExcetpions().contains(7)) {
				passState = 7;
				if (passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStart_date() != null) {
					returnMap.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStart_date()));
				}
				if (passSession.getDatabasePassportType() != null) {
					returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
					returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
					returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
				}
			} else if (passSession.getAllowPassExcetpions().contains(8)) {
				passState = 8;
				if (passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStop_date() != null) {
					returnMap.put("stopDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStop_date()));
				}
				if (passSession.getDatabasePassportType() != null) {
					returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
					returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
					returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
				}
			} else {
				Date expirDate = null;
				// Only pass type 2 carries a deadline. passState becomes 4 when that deadline is
				// before the pass time, e.g. deadline 2-01 with a pass on 2-03 gives "4", while
				// "validDate" is sent either way.
				if (passSession.getPassportType().getPass_type().intValue() == 2) {
					expirDate = passSession.getPassport().getDeadline();
				}
				if (expirDate != null) {
					if (expirDate.before(passTime)) {
						passState = 4;
					}
					returnMap.put("validDate", new SimpleDateFormat("yyyy-MM-dd").format(expirDate));
				}
			}
			returnMap.put("passState", String.valueOf(passState));
			// A channel with exit areas is reported as direction 1 and uses the last exit area.
			// Otherwise it is direction 0 and uses the first enter area when one exists.
			if (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
				returnMap.put("passDirection", String.valueOf(1));
				CarparkArea exitArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
				returnMap.put("areaNo", exitArea.getArea_no());
				returnMap.put("areaName", exitArea.getArea_name());
				returnMap.put("areaLevel", exitArea.getArea_level().toString());
			} else {
				returnMap.put("passDirection", String.valueOf(0));
				if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
					CarparkArea enterArea = channelArea.getEnterAreas().get(0);
					returnMap.put("areaNo", enterArea.getArea_no());
					returnMap.put("areaName", enterArea.getArea_name());
					returnMap.put("areaLevel", enterArea.getArea_level().toString());
				}
			}
		} catch (Throwable ex) {
			ServiceLog.getLog().error(ex.getMessage(), ex);
		}
		// channelArea is read here outside the try block, so a session without a "channelArea"
		// attribute fails at this point.
		if (canReturnChargeInfo) {
			if (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
				CarparkPresenceRecord enterRecord = getEnterRecord(passSession);
				// When no entry record is found directly, it is looked for in the session's exit
				// area list, or in the channel's last exit area when that list is empty. Because
				// the loop does not break, the last area with a record wins.
				if (enterRecord == null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {// 以配置的出场区域为准
					@SuppressWarnings("unchecked")
					Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) passSession.getAttribute("areaPresenceRecordMap");
					@SuppressWarnings("unchecked")
					List<CarparkArea> existAreaList = (List<CarparkArea>) passSession.getAttribute("PASS_EXIT_AREA_LIST");
					if (existAreaList == null) {
						existAreaList = new LinkedList<>();
					}
					if (existAreaList.isEmpty()) {
						existAreaList.add(channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1));
					}
					for (CarparkArea area : existAreaList) {// 以最后一个有入场记录的配置区域对应的区域
						CarparkPresenceRecord e = areaPresenceRecordMap.get(area.getArea_no());
						if (e != null) {
							enterRecord = e;
						}
					}
				}
				if (enterRecord == null) {
					returnMap.put(RETURN_CODE, "2");
					returnMap.put(RETURN_MSG, "没有找到出入场记录");
					return returnMap;
				}
				returnMap.put("enterChannelNo", enterRecord.getEnter_channel_no());
				returnMap.put("enterChannelName", enterRecord.getEnter_channel_name());
				ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				CarparkQueryFee queryFee = new CarparkQueryFee();
				queryFee.setQuery_time(passTime);
				queryFee.setPassport_number(passSession.getPassport().getPassport_number());
				queryFee.setMedium_type(passSession.getPassport().getMedium_type());
				queryFee.setEnter_time(enterRecord.getEnter_time());
				queryFee.setPlate_number(passSession.getPassPlate());
				queryFee.setEnter_record_no(enterRecord.getEnter_record_no());
				queryFee.setCharge_start_time(cost.getCharge_start_time() == null ? enterRecord.getEnter_time() : cost.getCharge_start_time());
				queryFee.setShould_charge(cost.getShouldCharged());
				queryFee.setActual_charge_amount(cost.getActualCharge());
				queryFee.setDiscount_money(cost.getDiscountMoney());
				queryFee.setAlready_paid(cost.getAlready_paid());
				queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
				queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
				queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
				queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
				queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());

				// When the cost gives no charge minutes, the length is counted from the charge
				// start to the pass time and kept at 0 when the start is not earlier, e.g. a start
				// at 10:00 and a pass at 10:45 gives 45.
				if (cost.getChargeTimeMinutes() <= 0) {
					if (passTime.getTime() > queryFee.getCharge_start_time().getTime()) {
						queryFee.setCharge_time_length(ServiceUtil.getMins(queryFee.getCharge_start_time(), passTime));
					} else {
						queryFee.setCharge_time_length(0);
					}
				} else {
					queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
				}

				queryFee.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				queryFee.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				// Operator fields come from the caller's map. When they are missing, the fee is
				// booked as self-service with duty "0".
				String operate_user_code = (String) returnMap.get("operate_user_code");
				if (operate_user_code == null || operate_user_code.length() == 0) {
					operate_user_code = "USER_SELF";
				}
				queryFee.setOperate_user_code(operate_user_code);
				String operate_user_name = (String) returnMap.get("operate_user_name");
				if (operate_user_name == null || operate_user_name.length() == 0) {
					operate_user_name = "自助缴费";
				}
				queryFee.setOperate_user_name(operate_user_name);
				String duty_no = (String) returnMap.get("duty_no");
				if (duty_no == null || duty_no.length() == 0) {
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
				queryFee.setTran_area_no(enterRecord.getArea_no());
				queryFee.setTran_area_name(enterRecord.getArea_name());
				queryFee.setTran_channel_no(passSession.getPassChannel().getChannel().getChannel_no());
				queryFee.setTran_channel_name(passSession.getPassChannel().getChannel().getChannel_name());
				if (passSession.getCarOwner() != null) {
					queryFee.setTran_user_no(passSession.getCarOwner().getCar_owner_no());
					queryFee.setTran_user_name(passSession.getCarOwner().getCar_owner_name());
				}
				// Enter pay 0 marks a fee settled on exit, and 2 marks arrears paid later.
				queryFee.setEnter_pay(0);// 离场补交
				queryFee.setExit_time(passTime);
				setQueryFeeDicount(cost, queryFee);
				// The serialized fee order is what the client submits back. The map keys after it
				// repeat its values in display form and overwrite the earlier descriptive ones.
				returnMap.put("carparkQeuryFee", GsonBuilder.create().toJson(queryFee));
				returnMap.put("plateNumber", queryFee.getPlate_number());
				returnMap.put("passportNumber", queryFee.getPassport_number());
				returnMap.put("mediumType", queryFee.getMedium_type().toString());
				returnMap.put("enterTime", df.format(queryFee.getEnter_time()));
				returnMap.put("enterRecordNo", queryFee.getEnter_record_no());
				// Here pass type fields are put again from the session type, replacing the
				// database type set for exceptions 7 or 8.
				returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
				returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
				returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
				returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
				returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
				returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
				returnMap.put("areaNo", enterRecord.getArea_no());
				returnMap.put("areaName", enterRecord.getArea_name());
				returnMap.put("areaLevel", enterRecord.getArea_level().toString());
				returnMap.put("shouldCharge", cost.getShouldCharged().toString());
				returnMap.put("disountFee", cost.getDeduct_money().toString());
				returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());// 协次减免的金额
				returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
				returnMap.put("actualCharge", cost.getActualCharge().toString());
				setDicountListToQueryMap(cost, returnMap);
				Date chargeStartTime = queryFee.getCharge_start_time();
				returnMap.put("chargeStartTime", df.format(chargeStartTime));
				// "chargeLenMinus" reports the raw cost minutes, which may be 0 even when the fee
				// order carries the computed length.
				int chargeLenMinus = cost.getChargeTimeMinutes();
				returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
				returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
				returnMap.put("chargeEndTime", df.format(passTime));
				returnMap.put("exitTime", df.format(passTime));
				if (passSession.getPlateRecognizedEvent() != null) {
					if (passSession.getPlateRecognizedEvent().getPlateColor() != null && passSession.getPlateRecognizedEvent().getPlateColor().length() > 0) {
						returnMap.put("plateColor", passSession.getPlateRecognizedEvent().getPlateColor());
					}
				} else if (passSession.getReadPassportNumberEvent() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor().length() > 0) {
					returnMap.put("plateColor", passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor());
				}
				if (cost.getPeriod_multi_start() != null) {
					returnMap.put("periodMulti", "Y");
					returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start()));
					returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString());
					// A new period-multi start is reported only when it differs from the current
					// start and carries a positive amount.
					if (cost.getNext_period_multi_start() != null && cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() && cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0) {
						returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
						returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
					}
				} else {
					returnMap.put("periodMulti", "N");
				}
				// A stored take-charge record names the car whose space is used when its plate
				// differs. Otherwise the entry record's occupy data is shown when it belongs to a
				// different passport type.
				CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord) passSession.getAttribute("takeChargeRecord");
				if (takeChargeRecord != null) {
					if (takeChargeRecord.getEnter_plate() != null && !takeChargeRecord.getEnter_plate().equals(queryFee.getPlate_number())) {
						returnMap.put("takeSpacePlate", takeChargeRecord.getEnter_plate());
					}
				} else if (enterRecord.getEnter_time() != null && enterRecord.getOccupy_end_time() != null && enterRecord.getOccupy_passport_type_no() != null && enterRecord.getOccupy_passport_type_no().length() > 0 && enterRecord.getOccupy_plate() != null && !enterRecord.getOccupy_passport_type_no().equals(passSession.getPassportType().getPassport_type_no())) {
					CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(enterRecord.getOccupy_passport_type_no());
					if (pt != null) {
						returnMap.put("occupyPassType", pt.getPass_type().toString());
						returnMap.put("occupyPassTypeNo", pt.getPassport_type_no());
						returnMap.put("occupyPassTypeName", pt.getPassport_type_name());
						returnMap.put("occupyPlate", enterRecord.getOccupy_plate());
						returnMap.put("occupyStartTime", df.format(enterRecord.getEnter_time()));
						returnMap.put("occupyEndTime", df.format(enterRecord.getOccupy_end_time()));
					}
				}
				if (cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null) {
					returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
				}
				// Sent as the allowed stay after payment. A missing, unparsable or non-positive
				// MAXSTAY_TIME_LENGTH falls back to 15.
				String stayValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
				int maxAllowMinus = 15;
				try {
					if (stayValue != null && stayValue.length() > 0) {
						maxAllowMinus = Integer.parseInt(stayValue);
					}
				} catch (Exception ex) {
				}
				if (maxAllowMinus <= 0) {
					maxAllowMinus = 15;
				}
				returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));
				returnMap.put("exitChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
				returnMap.put("exitChannelName", passSession.getPassChannel().getChannel().getChannel_name());
				int parkingTimeMins = ServiceUtil.getMins(enterRecord.getEnter_time(), passTime);
				returnMap.put("parkingTimeMins", String.valueOf(parkingTimeMins));
				returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(parkingTimeMins));
				// The per-area length list is sent only when the car park has more than one area.
				// Each entry gets a readable length, and entries with an unparsable "parkLen" are
				// left without it.
				if (ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size() > 1 && cost.getAreaChargeLenList() != null && !cost.getAreaChargeLenList().isEmpty()) {
					for (Map<String, String> areaChargeLen : cost.getAreaChargeLenList()) {
						try {
							areaChargeLen.put("parkLenDes", applicationService.getTimeLenDes(Integer.parseInt(areaChargeLen.get("parkLen"))));
						} catch (Exception ex) {
						}
					}
					returnMap.put("aclj", GsonBuilder.create().toJson(cost.getAreaChargeLenList()));
				}
				returnMap.put("needFeeOrder", "1");
				returnMap.put(RETURN_CODE, "0");
				returnMap.put(RETURN_MSG, "需要交费");
			} else {
				// With no exit area, a pre-entry still inside the park is charged as an entry fee.
				// If that does not apply, an escape order is charged as arrears. With neither, the
				// map gets no return code.
				if (passSession.getAttribute("PRE_ENTRY_RECORD_ID") != null) {// 当天预入场未出场
					returnMap = setEnterChargeFee(passSession, returnMap);
				} else if (passSession.getAttribute("ESCAPE_ORDER") != null) {// 欠费补交
					CarparkEscapeOrder escapeOrder = (CarparkEscapeOrder) passSession.getAttribute("ESCAPE_ORDER");

					ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					CarparkQueryFee queryFee = new CarparkQueryFee();
					// Arrears are queried at the current time, while the charge window is the
					// original entry to exit of the escape order.
					queryFee.setQuery_time(ServiceUtil.getNow());
					queryFee.setPassport_number(escapeOrder.getPassport_number());
					queryFee.setMedium_type(escapeOrder.getMedium_type());
					queryFee.setEnter_time(escapeOrder.getEnter_time());
					queryFee.setPlate_number(escapeOrder.getPass_plate());
					queryFee.setEnter_record_no(escapeOrder.getEnter_record_no());
					queryFee.setCharge_start_time(escapeOrder.getEnter_time());
					queryFee.setShould_charge(cost.getShouldCharged());
					queryFee.setActual_charge_amount(cost.getActualCharge());
					queryFee.setDiscount_money(cost.getDiscountMoney());
					queryFee.setAlready_paid(cost.getAlready_paid());
					queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
					queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
					queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
					queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
					queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());
					if (cost.getChargeTimeMinutes() <= 0) {
						queryFee.setCharge_time_length(0);
					} else {
						queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
					}

					queryFee.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					queryFee.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					String operate_user_code = (String) returnMap.get("operate_user_code");
					if (operate_user_code == null || operate_user_code.length() == 0) {
						operate_user_code = "USER_SELF";
					}
					queryFee.setOperate_user_code(operate_user_code);
					String operate_user_name = (String) returnMap.get("operate_user_name");
					if (operate_user_name == null || operate_user_name.length() == 0) {
						operate_user_name = "自助缴费";
					}
					queryFee.setOperate_user_name(operate_user_name);
					String duty_no = (String) returnMap.get("duty_no");
					if (duty_no == null || duty_no.length() == 0) {
						duty_no = "0";
					}
					queryFee.setDuty_no(duty_no);
					queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
					queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());

					queryFee.setPassport_no(escapeOrder.getPassport_no());
					queryFee.setPass_type(escapeOrder.getPass_type());
					queryFee.setPassport_type_no(escapeOrder.getPassport_type_no());
					queryFee.setPassport_type_name(escapeOrder.getPassport_type_name());
					queryFee.setCar_type_no(escapeOrder.getExit_car_type_no());
					queryFee.setCar_type_name(escapeOrder.getExit_car_type_name());
					queryFee.setTran_area_no(escapeOrder.getArea_no());
					queryFee.setTran_area_name(escapeOrder.getArea_name());
					queryFee.setTran_channel_no(passSession.getPassChannel().getChannel().getChannel_no());
					queryFee.setTran_channel_name(passSession.getPassChannel().getChannel().getChannel_name());
					queryFee.setTran_user_no(escapeOrder.getCar_owner_no());
					queryFee.setTran_user_name(escapeOrder.getCar_owner_name());

					queryFee.setEnter_pay(2);// 欠费补交
					queryFee.setExit_record_no(escapeOrder.getExit_record_no());
					queryFee.setExit_time(escapeOrder.getExit_time());
					setQueryFeeDicount(cost, queryFee);
					returnMap.put("carparkQeuryFee", GsonBuilder.create().toJson(queryFee));
					returnMap.put("plateNumber", queryFee.getPlate_number());
					returnMap.put("passportNumber", queryFee.getPassport_number());
					returnMap.put("mediumType", queryFee.getMedium_type().toString());
					returnMap.put("enterTime", df.format(queryFee.getEnter_time()));
					returnMap.put("enterRecordNo", queryFee.getEnter_record_no());
					if (escapeOrder.getPass_type() != null) {
						returnMap.put("passType", escapeOrder.getPass_type().toString());
					}
					returnMap.put("exitTime", df.format(queryFee.getExit_time()));
					returnMap.put("chargeEndTime", df.format(queryFee.getExit_time()));

					returnMap.put("passTypeNo", escapeOrder.getPassport_type_no());
					returnMap.put("passTypeName", escapeOrder.getPassport_type_name());
					returnMap.put("carTypeNo", escapeOrder.getExit_car_type_no());
					returnMap.put("carTypeName", escapeOrder.getExit_car_type_name());
					returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
					returnMap.put("areaNo", escapeOrder.getArea_no());
					returnMap.put("areaName", escapeOrder.getArea_name());
					returnMap.put("areaLevel", escapeOrder.getArea_level().toString());
					returnMap.put("shouldCharge", cost.getShouldCharged().toString());
					returnMap.put("disountFee", cost.getDeduct_money().toString());
					returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());// 协次减免的金额
					returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
					returnMap.put("actualCharge", cost.getActualCharge().toString());
					returnMap.put("passChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
					returnMap.put("passChannelName", passSession.getPassChannel().getChannel().getChannel_name());
					returnMap.put("enterChannelNo", escapeOrder.getEnter_channel_no());
					returnMap.put("enterChannelName", escapeOrder.getEnter_channel_name());
					returnMap.put("exitChannelNo", escapeOrder.getExit_channel_no());
					returnMap.put("exitChannelName", escapeOrder.getExit_channel_name());
					if (escapeOrder.getExit_car_pic() != null && escapeOrder.getExit_car_pic().length() > 0) {
						returnMap.put("exitCarPic", escapeOrder.getExit_car_pic());
					}
					if (escapeOrder.getEnter_car_pic() != null && escapeOrder.getEnter_car_pic().length() > 0) {
						returnMap.put("enterCarPic", escapeOrder.getEnter_car_pic());
					}
					setDicountListToQueryMap(cost, returnMap);
					Date chargeStartTime = queryFee.getCharge_start_time();
					returnMap.put("chargeStartTime", df.format(chargeStartTime));
					int chargeLenMinus = cost.getChargeTimeMinutes();
					returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
					returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
					int parkingTimeMins = ServiceUtil.getMins(escapeOrder.getEnter_time(), escapeOrder.getExit_time());
					returnMap.put("parkingTimeMins", String.valueOf(parkingTimeMins));
					returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(parkingTimeMins));
					if (cost.getPeriod_multi_start() != null) {
						returnMap.put("periodMulti", "Y");
						returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start()));
						returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString());
						if (cost.getNext_period_multi_start() != null && cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() && cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0) {
							returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
							returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
						}
					} else {
						returnMap.put("periodMulti", "N");
					}
					if (cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null) {
						returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
					}
					// The stay allowance is fixed at 15 here and MAXSTAY_TIME_LENGTH is not read.
					returnMap.put("maxAllowMinus", "15");
					returnMap.put("needFeeOrder", "1");
					returnMap.put("enterPay", "2");// 欠费补交
					returnMap.put(RETURN_CODE, "0");
					returnMap.put(RETURN_MSG, "欠费补交");
				}
			}
		} else {
			// When the fee is withheld, the waiting message is returned. Code "2" is used only
			// when an exit channel has no entry record. On code "1" with a record, the exit cost
			// result is still filled first.
			String plateNumer = passSession.getPassPlate();
			String msg = new StringBuilder("值班员正在确认 ").append(plateNumer).append(" 放行信息，请等待").toString();
			if (channelArea == null || (channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty())) {
				returnMap.put(RETURN_CODE, "1");
				returnMap.put(RETURN_MSG, msg);
			} else {
				CarparkPresenceRecord enterRecord = getEnterRecord(passSession);
				if (enterRecord == null) {
					returnMap.put(RETURN_CODE, "2");
					returnMap.put(RETURN_MSG, msg);
				} else {
					setExitCostPassSessionResult(passSession, returnMap);
					returnMap.put(RETURN_CODE, "1");
					returnMap.put(RETURN_MSG, msg);
				}
			}
		}
		return returnMap;
	}
}
