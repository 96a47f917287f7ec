/*
 * Decides whether a car may enter when the first entry area of its channel has no free spaces, and
 * computes remaining spaces for an area. doFilter picks a full-car strategy ("1" pass, "2"
 * confirm, "3" forbid, "4" queue) for the channel and passport type. The strategy is forced to "2"
 * when an operator or a manual trigger is involved or the session carries
 * "UNPAY_OR_UNCONFIRM_THROUGH". Space counts are read only when the strategy is not "1".
 * getRemainSpace prefers a count kept per passport type and car type; otherwise getAreaRemainSpace
 * recursively sums the area's own free spaces and those of child areas the passport type may
 * enter.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通行停车场是否已满
 */
public class PassParkingFullFilter implements PassFilter {
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		//远程授权通行不判断车位数
		if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()
				&& "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			return true;
		}

		ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
		//不存在进场授权区域
		if (channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty()) {
			// With no entry area there is nothing to count, so the car passes.
			return true;
		}
		//取第一个进场授权区域
		CarparkArea enterArea = channelArea.getEnterAreas().get(0);

		CarparkPassportType passportType = session.getPassportType();
		CarparkChannel channel = session.getPassChannel().getChannel();
		CarparkCarType carType = session.getCarType();

		//无人值守，包括外部主机通道
		boolean unManned = channel.getChannel_mode().intValue() == 1 || session.getPassChannel().isOtherHostChannel();

		String keyName;
		if (unManned) {
			keyName = "CHANNEL_PASSTYPE_PARKING_FULL_1";
		} else {
			keyName = "CHANNEL_PASSTYPE_PARKING_FULL_0";
		}

		//获取通行方式(据此确定后续业务流程)
		String value;
		// Any of these three conditions forces "2", so the configured strategy is not read at all.
		if (session.getAttribute("GUI_CONFIRM") != null ||
				//手动触发
				session.getReadPassportNumberEvent().isManualTrigger() || 
				//存在未付金额情况，跳过车满通行判断
				session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null) {
			value = "2";//进行人工确认
		} else {
			value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(
					channel.getChannel_no(), passportType.getPassport_type_no(), keyName);
		}
		//默认自动通行
		if (value == null || value.length() == 0) {
			value = "1";
		}
		//自动通行
		if ("1".equals(value)) {
			// Auto pass returns before any space lookup, so ParkingSpace is never queried for "1"
			// or an empty value.
			return true;
		}

		//剩余车位数
		Integer count = getRemainSpace(enterArea.getArea_no(), passportType.getPassport_type_no(), 
				carType.getCar_type_no(), session.getReadPassportNumberEvent().getPassportNumber());
		// Spaces are counted against the first entry area; with a count above 0 every strategy
		// passes.
		if (count <= 0) {
			//仅车牌识别触发时才支持排队，否则禁止通行
			if ("4".equals(value) && (session.getReadPassportNumberEvent() == null || session.getReadPassportNumberEvent().isUserScan() 
					|| session.getReadPassportNumberEvent().isManualTrigger() || session.getPlateRecognizedEvent() == null 
					|| session.getReadPassportNumberEvent().getPassportMediumType() != 6)) {
				// Queueing survives only for a non-scan, non-manual read with a plate event and
				// medium type 6. Anything else, including a null read event, becomes forbid: a
				// user scan with strategy "4" becomes "3".
				value = "3";
			}
			//禁止通行
			if ("3".equals(value)) {
				//设置刷卡禁止通行
				session.getForbidPassExceptions().add(5);
				session.setSessionState(PassSession.SessionState.CANCELED);
				//播放语音
				DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
						(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
				try {
					displayVoiceService.parkingFull(session);
				}catch(Exception ex) {
					ServiceLog.getLog().warn("Play exception", ex);
				}
				//前台通知消息
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
						new InformationEvent(this, channel.getChannel_name() + ": " + 
								session.getReadPassportNumberEvent().getPassportNumber() + ", " + L.get("parkingFull") + ", " +
								session.getPassportType().getPassport_type_name() + ", " + 
								session.getCarType().getCar_type_name(), 4));
				return false;
			} else if ("4".equals(value)) {
				// A queued session is still cancelled, but its timeout is stretched to 3600000 ms
				// (60 minutes) and it carries the queue flag.
				session.setAttribute("PARKING_FULL_QUEUE_FLAG", true);

				//禁止通行
				session.setSessionState(PassSession.SessionState.CANCELED);
				//超时时间为60分钟
				session.resetSessionTimeoutMills(3600000);
				//播放语音
				DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
						(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
				try {
					displayVoiceService.parkingFullQueue(session);
				}catch(Exception ex) {
					ServiceLog.getLog().warn("Play exception", ex);
				}
				//前台通知消息
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
						new InformationEvent(this, channel.getChannel_name() + ": " + 
								session.getReadPassportNumberEvent().getPassportNumber() + ", " + L.get("displayParkingFullWaitInLine") + ". " +
								session.getPassportType().getPassport_type_name() + ", " + 
								session.getCarType().getCar_type_name(), 2));
				return false;
			} else if ("2".equals(value)) {
				//值守，人工确认
				if (!unManned) {
					// Strategy "2" only records exception 5 on attended channels and still returns
					// true, leaving the decision to a filter that reads getConfirmPassExceptions,
					// as PassJudgeFilter does. On unmanned channels a full car simply passes.
					session.getConfirmPassExceptions().add(5);
				}
			}
		}
		return true;
	}

	/**
	 * 获取指定区域的剩余车位数，未按卡类型和车型设置车位数时，按该卡可通行的子区域汇总
	 * @param areaNo - 指定的区域
	 * @param passportTypeNo - 指定的卡类型
	 * @param carTypeNo - 指定的车辆类型
	 * @param passportNumber - 卡号
	 */
	public static int getRemainSpace(String areaNo, String passportTypeNo, String carTypeNo, String passportNumber) {
		// A null or empty area number gives 0, which doFilter treats as full.
		if (areaNo == null || areaNo.length() == 0) {
			return 0;
		}

		Integer count = ParkingSpace.getInstance().getRemainSpace(areaNo, passportTypeNo, carTypeNo);
		//未按卡类型和车型设置车位数时，按区域计算
		if (count == null) {
			count = getAreaRemainSpace(areaNo, passportTypeNo);
		}
		return count;
	}

	/**
	 * 获取指定区域自身及该卡类型可进入的子区域的剩余车位数之和
	 */
	public static int getAreaRemainSpace(String areaNo, String passportTypeNo) {
		if (areaNo == null || areaNo.length() == 0) {
			return 0;
		}
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		CarparkArea area = areaMap == null ? null : areaMap.get(areaNo);
		//区域不存在
		if (area == null) {
			return 0;
		}
		//不存在子区域
		if (area.getChildren() == null || area.getChildren().isEmpty()) {
			// Areas without children, and calls without a passport type, return the area's own
			// ParkingSpace count.
			return ParkingSpace.getInstance().getRemainSpace(areaNo);
		}
		//存在子区域
		if (passportTypeNo == null || passportTypeNo.length() == 0) {
			return ParkingSpace.getInstance().getRemainSpace(areaNo);
		}
		// allowSet holds each child area entered by at least one channel that does not forbid this
		// passport type; being a set, it counts each child once.
		final Set<String> allowSet = new HashSet<>();

		//验证该卡可通行的子区域
		Map<String, List<String>> areaChannelMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String, ChannelArea> chanelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		if (areaChannelMap != null && channelMap != null && chanelAreaMap != null) {
			for (CarparkArea sub : area.getChildren()) {
				List<String> channelNos = areaChannelMap.get(sub.getArea_no());
				if (channelNos == null || channelNos.isEmpty()) {
					continue;
				}
				for (String channelNo : channelNos) {
					ChannelArea ca = chanelAreaMap.get(channelNo);

					if (ca == null || ca.getEnterAreas() == null || ca.getEnterAreas().isEmpty()) {
						continue;
					}

					boolean con = false;
					for (CarparkArea t : ca.getEnterAreas()) {
						if (sub.getArea_no().equals(t.getArea_no())) {
							con = true;
							break;
						}
					}
					if (!con) {
						continue;
					}
					CarparkChannel passChannel = channelMap.get(channelNo);
					if (passChannel == null) {
						continue;
					}
					//禁止通行
					if (PassPermissionFilter.isStrategyForbidPass(passChannel, passportTypeNo)) {
						continue;
					}
					//跳过与指定区域相同的子区域
					if (areaNo.equals(sub.getArea_no())) {
						continue;
					}
					allowSet.add(sub.getArea_no());
					// The first qualifying channel adds the child and breaks, so the child's other
					// channels are not checked.
					break;
				}
			}
		}

		if (allowSet.isEmpty()) {
			// With no allowed child, only the area's own spaces, excluding its children, are
			// returned.
			return ParkingSpace.getInstance().getRemainSpaceWithoutSub(areaNo);
		}
		// Example: the area's own count without children is 3, allowed child B reports 2 and child
		// C is forbidden, so the total is 3 + 2 = 5. Each child's figure comes from this same
		// method, so deeper levels follow the same rules.
		int total = ParkingSpace.getInstance().getRemainSpaceWithoutSub(areaNo);
		for (String sub : allowSet) {
			total += getAreaRemainSpace(sub, passportTypeNo);
		}
		return total;
	}
}
