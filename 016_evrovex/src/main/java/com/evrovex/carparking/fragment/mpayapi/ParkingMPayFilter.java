/*
 * Checks, for an exit pass of medium type 6 leaving an area of level 1, whether the stay has been
 * paid, by asking the mobile payment service set up in ParkingMPayApiConfig, and stores the
 * resulting Cost on the session under "pass_cost". Data flows from the entry presence record and
 * any stored self-pay record, into a QueryParkingVehiclesResponse request, then into a
 * PaymentResult taken from a per-session cache or from a fresh query, and finally into the Cost.
 * doFilter returns true to let the pass go on. It returns false only when the payment query fails
 * and no GUI confirmation, override attribute or manual trigger is present. In that case it first
 * cancels the session and plays the error.
 */
package com.evrovex.carparking.fragment.mpayapi;

import com.evrovex.carparking.fragment.mpayapi.vo.Payment;
import com.evrovex.carparking.fragment.mpayapi.vo.PaymentResult;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryParkingVehiclesResponse;
import com.evrovex.carparking.fragment.mpayapi.vo.SubAreaParking;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.framework.KeyValueEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParkingMPayFilter implements PassFilter {

	/**
	 * Session attribute key for a map from plate number to PaymentResult, so a filter run that
	 * repeats within one session reuses the first answer instead of querying the service again.
	 */
	private static final String cachedMPayPaymentResultKey = "ParkingMPayFilter.cachedMPayPaymentResultKey";
	
	/**
	 * Each early return of true leaves the pass to the other filters without touching "pass_cost";
	 * only the failure branch further down returns false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		// 查看是人工进入触发，就忽略
		if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isManualTrigger()
				&& "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			return true;
		}
		// 没有读牌事件，直接忽略
		if(session.getReadPassportNumberEvent()==null) {
			return true;
		}
		// 只处理介质类型为6的通行
		if(session.getReadPassportNumberEvent().getPassportMediumType()!=6) {
			return true;
		}
		
		String passPlate = session.getPassPlate();
		if(passPlate==null || passPlate.length()==0) {
			return true;
		}
		
		ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
		CarparkArea exitArea = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
		// Channels without exit areas, or passes where no exit area was resolved, are not handled
		// here.
		if(channelArea.getExitAreas()==null || channelArea.getExitAreas().isEmpty() || exitArea==null) {
			return true;
		}
		Map<String,CarparkPresenceRecord> areaPresenceRecordMap = (Map<String,CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");
		// The stay is looked up by the exit area's number; a vehicle with no presence record in
		// that area is not queried.
		CarparkPresenceRecord enterRecord = areaPresenceRecordMap.get(exitArea.getArea_no());
		if(enterRecord==null) {
			return true;
		}
		
		// Only areas of level 1 are queried directly; sub-area stays are attached to the request
		// further down instead.
		if(exitArea.getArea_level().intValue()!=1) {
			return true;
		}
		
		// A missing config or a blank base URL switches the integration off, and every pass falls
		// through.
		ParkingMPayApiConfig config = ParkingMPayApiService.getInstance().getConfig();
		if(config==null) {
			return true;
		}
		
		if(config.getBaseUrl()==null || config.getBaseUrl().length()==0) {
			return true;
		}
		
		CarparkPassportType passType = session.getPassportType();
		
		// 通行类型4不走移动支付系统
		if(passType.getPass_type().intValue()==4) {
			return true;
		}
		
		// Pass type 2 goes on only when exception code 4 is in either the allowed or the confirmed
		// set; any pass type other than 2 and 4 goes on unconditionally.
		boolean exipre = false;
		// 通行类型2只有在带有过期异常(4)时才继续处理
		if(passType.getPass_type().intValue()==2) {
			
			exipre = session.getAllowPassExcetpions().contains(4) || session.getConfirmPassExceptions().contains(4);
			if(!exipre) {
				return true;
			}
		}
		
		Date passTime = (Date) session.getAttribute("passTime");
		
		ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The stored self-pay lookup is keyed by the entry's passport number, medium type and
		// entry time; the entry key is the main record and the value is the full payment list.
		KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> selepEntry = appService.getCarparkPassSelfPay(enterRecord.getPassport_number(), enterRecord.getMedium_type(), enterRecord.getEnter_time());

		CarparkPassSelfPay selfPay = null;
		if(selepEntry!=null) {
			selfPay = selepEntry.getKey();
		}
		
		// The already-paid total is paid_amount plus already_paid when that is positive, e.g. 10 +
		// 5 = 15; shouldCharged is set to the same 15 before cash is taken from getActualCharge.
		Cost cost = new Cost();
		if( selfPay!=null) {
			cost.setPeriod_multi_start(selfPay.getPeriod_multi_start());
			cost.setPeriod_multi_received(selfPay.getPeriod_multi_received());
			cost.setPeriod_multi_free(selfPay.getPeriod_multi_free());
			cost.setNext_period_multi_start(selfPay.getNext_period_multi_start());
			cost.setNext_period_multi_cur(selfPay.getNext_period_multi_cur());
			cost.setDiscountMoney(selfPay.getDiscount_money());
			cost.setCharge_start_time(selfPay.getCharge_start_time());
			cost.setChargeTimeMinutes(selfPay.getCharge_time_length());
			cost.setChargeDetail(new HashMap<>());
			BigDecimal money = selfPay.getPaid_amount();
			if(selfPay.getAlready_paid()!=null && selfPay.getAlready_paid().doubleValue()>0) {
				money = money.add(selfPay.getAlready_paid());
			}
			cost.setAlready_paid(money);
			cost.setAlready_paid_method(selfPay.getPaid_method());
			cost.setAlready_paid_scene(selfPay.getPay_scene());
			cost.setAlready_paid_time(selfPay.getPaid_time());
			cost.setAlready_paid_charge_org(selfPay.getCharge_org());
			cost.setPlan_leave_time(selfPay.getPlan_leave_time());
			cost.setAlreadyPaidList(selepEntry.getValue());
			cost.setShouldCharged(money);
			cost.setCash(cost.getActualCharge());
		}
		
		
		// Stored even when no self-pay exists, so the early return just below still leaves a Cost
		// on the session.
		session.setAttribute("pass_cost", cost);
		
		// 已缴费且未超过计划离开时间，直接放行
		if(selfPay!=null && selfPay.getPlan_leave_time()!=null && selfPay.getPlan_leave_time().getTime()>=passTime.getTime()) {
			return true;
		}
		

		
		// The request describes the whole stay; is_whitelist defaults to NO and is set to YES only
		// below.
		QueryParkingVehiclesResponse res = new QueryParkingVehiclesResponse();
		res.setPlate_number(passPlate);
		res.setEntry_time(DateUtil.format(enterRecord.getEnter_time()));
		res.setParking_record_no(enterRecord.getEnter_record_no());
		res.setEntry_lane_code(enterRecord.getEnter_channel_no());
		res.setEntry_lane_name(enterRecord.getEnter_channel_name());
		res.setArea_code(enterRecord.getArea_no());
		res.setArea_name(enterRecord.getArea_name());
		res.setIs_whitelist(Constants.NO_STR);
		res.setParking_pass_type_code(enterRecord.getPassport_type_no());
		res.setParking_pass_type_name(enterRecord.getPassport_type_name());
		
		CarparkPassport passport = session.getPassport();
		CarparkPassportType passportType = session.getPassportType();

		// The pass type fields copied from the entry record are overwritten by the session's
		// current passport type.
		res.setParking_pass_type_code(passportType.getPassport_type_no());
		res.setParking_pass_type_name(passportType.getPassport_type_name());
		
		// 带有通行异常7时使用数据库中的通行证
		if((session.getAllowPassExcetpions().contains(7) || session.getConfirmPassExceptions().contains(7)) && session.getDatabasePassport()!=null && session.getDatabasePassportType()!=null) {
			passport = session.getDatabasePassport();
			passportType = session.getDatabasePassportType();
		}
		
		// Whitelist data is sent only for passport state 0 with pass type 4 or 2; a missing start
		// date becomes today at midnight, and a missing deadline becomes ten years from today for
		// type 4 but today at midnight for type 2.
		if(passport!=null && passport.getPassport_state()!=null && passport.getPassport_state().intValue()==0 && (passportType.getPass_type().intValue()==4 || passportType.getPass_type().intValue()==2)) {
			res.setIs_whitelist(Constants.YES_STR);
			res.setWhitelist_type_code(passportType.getPassport_type_no());
			res.setWhitelist_type_name(passportType.getPassport_type_name());
			if(passport.getStart_date()!=null) {
				res.setWhitelist_start_time(DateUtil.format(passport.getStart_date()));
			} else {
				res.setWhitelist_start_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault())));
			}
			
			if(passport.getDeadline()!=null) {
				res.setWhitelist_end_time(DateUtil.format(passport.getDeadline()));
			} else {
				if(passportType.getPass_type().intValue()==4) {
					res.setWhitelist_end_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusYears(10)));
				} else {
					res.setWhitelist_end_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault())));
				}
			}
		}
		
		res.setExit_lane_code(session.getPassChannel().getChannelNo());
		res.setExit_lane_name(session.getPassChannel().getChannel().getChannel_name());
		res.setExit_time(DateUtil.format(passTime));
		
		// 获取子区域列表
		List<CarparkPassRecord> subList = appService.getSubAreaPassRecordList(enterRecord, ServiceUtil.getNow(), null);
		if(subList!=null && !subList.isEmpty()) {
			List<SubAreaParking> subAreaParkingList = new ArrayList<SubAreaParking>(subList.size());
			
			SubAreaParking subArea;
			for(CarparkPassRecord sc : subList) {
				if(sc.getEnter_time()==null) {
					continue;
				}
				
				subArea = new SubAreaParking();
				subArea.setSub_area_no(sc.getArea_no());
				subArea.setSub_area_name(sc.getArea_name());
				subArea.setEntry_lane_code(sc.getEnter_channel_no());
				subArea.setEntry_lane_name(sc.getEnter_channel_name());
				subArea.setEntry_time(DateUtil.format(sc.getEnter_time()));
				if(sc.getExit_time()!=null) {
					subArea.setExit_time(DateUtil.format(sc.getExit_time()));
				}
				subAreaParkingList.add(subArea);
			}
			res.setSub_area_parking_list(ServiceUtil.getHtmlEscapingGson().toJson(subAreaParkingList));
		}
		
		// is_paid is YES whenever a stored self-pay exists, which here means its planned leave
		// time is missing or has passed; each stored payment is converted through toPayment.
		if(selepEntry!=null && selfPay!=null) {
			res.setIs_paid(Constants.YES_STR);
			
			if(selfPay.getPlan_leave_time()!=null) {
				res.setExit_time_limit(DateUtil.format(selfPay.getPlan_leave_time()));
			}

			if(selepEntry.getValue()!=null) {
				List<Payment> paymentList = new ArrayList<Payment>(selepEntry.getValue().size());
				for(CarparkPassSelfPay self : selepEntry.getValue()) {
					paymentList.add(ParkingMPayApiService.getInstance().toPayment(self));
				}
				
				res.setPayment_list(ServiceUtil.getHtmlEscapingGson().toJson(paymentList));
			}
		} else {
			res.setIs_paid(Constants.NO_STR);
		}
		
		// The service is queried only on a cache miss, and newQuery marks that case so only fresh
		// results are cached below.
		PaymentResult result = findPaymentResult(session, passPlate);
		boolean newQuery = false;
		if(result==null) {
			
			result = ParkingMPayApiService.getInstance().queryMPayOrder(res);
			
			newQuery = true;
		}

		String dispayErrorMsg = null;
		String tipMessage  = null;

		// There are three failure cases: no result, an unsuccessful request, or a return code
		// other than "SUCCESS". The display text stays generic, while the tip uses the server's
		// message when it is not empty.
		if(result==null) {
			dispayErrorMsg = "Request to server failed";
			tipMessage = dispayErrorMsg;
		} else if(!result.isSuccess()) {
			dispayErrorMsg = "Request to server failed";
			tipMessage = (result.getResponseMsg()==null || result.getResponseMsg().length()==0) ? dispayErrorMsg : result.getResponseMsg();
		} else if(!"SUCCESS".equals(result.getReturnCode())) {
			dispayErrorMsg = "Request to server failed";
			tipMessage = (result.getReturnMessage()==null || result.getReturnMessage().length()==0) ? dispayErrorMsg : result.getReturnMessage();
		}
		
		if(dispayErrorMsg!=null) {
			// The information event is raised before the override checks, so the message is
			// reported even when the vehicle is let through.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, session.getPassChannel().getChannel().getChannel_name()+": "+tipMessage, 4));
			
			// A GUI confirmation, the unpaid or unconfirmed override, or a manual trigger lets the
			// pass go on despite the failure; otherwise the session is cancelled, and a failure to
			// play the error is only logged.
			if(session.getAttribute("GUI_CONFIRM")!=null || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null || session.getReadPassportNumberEvent().isManualTrigger()) {
				return true;
			}
			
			session.setSessionState(PassSession.SessionState.CANCELED);
			session.setAttribute("display.error.text", dispayErrorMsg);
			
			DisplayVoiceService displayVoiceService = ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			try {
				displayVoiceService.playPassError(session);
			} catch(Exception ex) {
				ServiceLog.getLog().warn("play exception", ex);
			}
			return false;
		}
		
		
		// Payment status 0 replaces the cost with just the unpaid amount reported by the service,
		// with every paid, discount and deduction field set to zero.
		if(result.getPayment_status().intValue()==0) {
			cost = new Cost();
			cost.setShouldCharged(result.getUnpaid_amount());
			cost.setAlready_paid(Cost.ZERO);
			cost.setDiscountMoney(Cost.ZERO);
			cost.setPeriod_multi_free(Cost.ZERO);
			cost.setPeriod_multi_received(Cost.ZERO);
			cost.setDeduct_money(Cost.ZERO);
			cost.setCash(cost.getActualCharge());
			session.setAttribute("pass_cost", cost);
		} else {
			// Otherwise, a self-pay returned by the service replaces the stored entry as a
			// one-item list, and the cost is rebuilt with the same summing rule as above.
			if(result.getSelfPay()!=null) {
				List<CarparkPassSelfPay> list = new LinkedList<CarparkPassSelfPay>();
				list.add(result.getSelfPay());
				selepEntry = new KeyValueEntry(result.getSelfPay(), list);
			}
			
			if(selepEntry!=null && selepEntry.getKey()!=null) {
				selfPay = selepEntry.getKey();
				cost = new Cost();
				cost.setPeriod_multi_start(selfPay.getPeriod_multi_start());
				cost.setPeriod_multi_received(selfPay.getPeriod_multi_received());
				cost.setPeriod_multi_free(selfPay.getPeriod_multi_free());
				cost.setNext_period_multi_start(selfPay.getNext_period_multi_start());
				cost.setNext_period_multi_cur(selfPay.getNext_period_multi_cur());
				cost.setDiscountMoney(selfPay.getDiscount_money());
				cost.setCharge_start_time(selfPay.getCharge_start_time());
				cost.setChargeTimeMinutes(selfPay.getCharge_time_length());
				cost.setChargeDetail(new HashMap<>());
				BigDecimal money = selfPay.getPaid_amount();
				if(selfPay.getAlready_paid()!=null && selfPay.getAlready_paid().doubleValue()>0) {
					money = money.add(selfPay.getAlready_paid());
				}
				cost.setAlready_paid(money);
				cost.setAlready_paid_method(selfPay.getPaid_method());
				cost.setAlready_paid_scene(selfPay.getPay_scene());
				cost.setAlready_paid_time(selfPay.getPaid_time());
				cost.setAlready_paid_charge_org(selfPay.getCharge_org());
				cost.setPlan_leave_time(selfPay.getPlan_leave_time());
				cost.setAlreadyPaidList(selepEntry.getValue());
				cost.setShouldCharged(money);
				cost.setCash(cost.getActualCharge());
				session.setAttribute("pass_cost", cost);
			} else {
				// With no self-pay from either source, the cost reaching this branch is the one
				// created before the self-pay copy, with none of its fields set; it is swapped for
				// a new empty Cost only if it already reports a positive charge.
				if(cost.getCash().doubleValue()>0 || cost.getActualCharge().doubleValue()>0) {
					cost = new Cost();
					session.setAttribute("pass_cost", cost);
				}
			}
		}
		
		// Order numbers of newly created self-pays are added to a synchronized set shared through
		// the session, which is created on first use; this happens only for GUI-confirmed or
		// manually triggered passes.
		if(newQuery) {
			addToCache(session, result);
			
			if((session.getAttribute("GUI_CONFIRM")!=null || session.getReadPassportNumberEvent().isManualTrigger()) && result.getNewSelfPayNos()!=null && !result.getNewSelfPayNos().isEmpty()) {
				Set<String> set = (Set<String>)session.getAttribute("GUI_LOCK_AUTO_CLOSE_DIALOG_WHEN_PAY_SUCCESS_ORDER_NOS");
				if(set==null) {
					set = Collections.synchronizedSet(new HashSet<>());
					session.setAttribute("GUI_LOCK_AUTO_CLOSE_DIALOG_WHEN_PAY_SUCCESS_ORDER_NOS", set);
				}
				
				set.addAll(result.getNewSelfPayNos());
			}
		}
		
		return true;
	}

	/**
	 * A null result is ignored; otherwise the map is created on first use and keyed by the plate
	 * the service reports, so a later result for the same plate replaces the earlier one.
	 */
	@SuppressWarnings("unchecked")
	private void addToCache(PassSession session, PaymentResult result) {
		if(result!=null) {
			Map<String,PaymentResult> map = (Map<String,PaymentResult>)session.getAttribute(cachedMPayPaymentResultKey);
			if(map==null) {
				map = new HashMap<String,PaymentResult>();
				session.setAttribute(cachedMPayPaymentResultKey, map);
			}
			map.put(result.getPlate_number(), result);
		}
	}
	
	/**
	 * Looks up by the session's pass plate, so a cached result is found only when the service
	 * reported that same plate string; returns null when nothing has been cached yet.
	 */
	@SuppressWarnings("unchecked")
	private PaymentResult findPaymentResult(PassSession session, String plate) {
		Map<String,PaymentResult> map = (Map<String,PaymentResult>)session.getAttribute(cachedMPayPaymentResultKey);
		if(map!=null) {
			return map.get(plate);
		}
		
		return null;
	}
}
