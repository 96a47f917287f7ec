/*
 * Applies the repeat-entry strategy using two session attributes: "channelArea", which lists the
 * areas the channel enters, and "areaPresenceRecordMap", which holds the presence records keyed by
 * area number. Only the first enter area is checked. The strategy key depends on whether the
 * channel is unmanned and whether the read came from a plate source. The resulting value "3"
 * forbids and cancels the session, "2" asks for confirmation on manned channels, and other values
 * allow; the decision is recorded as exception 2.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.Map;

/**
 * 判断车辆在进入区域中已有在场记录(重复进场)时，按通道的重复进场策略决定禁止、确认或允许通行<br>
 */
public class PassRepeatEnterFilter implements PassFilter {

	@SuppressWarnings("unchecked")
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		// A manual read with the passport number "ManualPlateNumber" passes without any repeat
		// check.
		if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger() 
				&& "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			return true;//指定车放行
		}
		ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");//当前通道所能到达的区域
		if(channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty()){//该通道不进入任何区域，直接放行
			return true;
		}
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");//各区域的在场记录
		
		// Only the first enter area is looked up, so repeat records in further areas are not
		// considered.
		CarparkArea enterArea = channelArea.getEnterAreas().get(0);
		CarparkPresenceRecord repeateEnterRecord = areaPresenceRecordMap.get(enterArea.getArea_no());
		boolean repeateEnter = (repeateEnterRecord != null);
		if(repeateEnter){//存在重复进场
			// A manual trigger accepts a repeat entry outright, before any strategy is read.
			if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()){//手动触发允许重复进场
				session.getAllowPassExcetpions().add(2);
				return true;
			}
			CarparkChannel channel = session.getPassChannel().getChannel();
			CarparkPassportType passportType = session.getPassportType();
			boolean unManned = channel.getChannel_mode().intValue() == 1 || session.getPassChannel().isOtherHostChannel();
			// Roadside-unit reads, manual triggers and plate-recognised reads with medium type 6
			// use the plate keys; other reads use the scan keys.
			boolean isPlate = session.isRsuReader() || session.getReadPassportNumberEvent().isManualTrigger() 
							|| (session.getPlateRecognizedEvent() != null && session.getReadPassportNumberEvent().getPassportMediumType() == 6); 
			String keyName = null;
			if(unManned){
				if(isPlate){
					keyName = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1";
				}else{
					keyName = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1";
				}
			}else{
				if(isPlate){
					keyName = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0";
				}else{
					keyName = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0";
				}
			}
			String value = null;
			// A GUI-confirmed session skips the lookup and is treated as strategy "2".
			if(session.getAttribute("GUI_CONFIRM") == null && !session.getReadPassportNumberEvent().isManualTrigger()){
				value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), 
						passportType.getPassport_type_no(), keyName);
			}else{
				value = "2";//已确认或手动触发，则策略按 "是(确认)" 处理
			}
			// With no configured strategy, plate reads default to allow. Scan reads default to
			// allow for pass_type 2 or 4 and to forbid otherwise, with the same outcome in both
			// area-level branches.
			if(value == null || value.length() == 0){
				if(isPlate){//车牌类处理策略----------------------------------------------------------------
					value = "1";
				}else{//介质类处理-------------------------------------------------------------------------
					if(enterArea.getArea_level().intValue() > 1){//不是一级停车区
						if(passportType.getPass_type().intValue() == 2 || passportType.getPass_type().intValue() == 4){
							value = "1";
						}else{
							value = "3";
						}
					}else{//一级停车区
						if(passportType.getPass_type().intValue() == 2 || passportType.getPass_type().intValue() == 4){
							value = "1";
						}else{//其它类型，禁止通行
							value = "3";
						}
					}
				}
			}
			if("3".equals(value)){
				session.getForbidPassExceptions().add(2);
				session.setSessionState(PassSession.SessionState.CANCELED);
				DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					displayVoiceService.repeatEnter(session);
				}catch(Exception ex){
					ServiceLog.getLog().warn("play exception", ex);
				}
				String sx = new StringBuilder(String.valueOf(channel.getChannel_name())).append(": ").append(session.getReadPassportNumberEvent().getPassportNumber()).append(", ").append(L.get("processError11")).toString();
				// Unlike the other refusals here, this event also passes 10000 to
				// InformationEvent.
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, sx, 4, 10000));
				return false;
			}else{
				// Even when entry would be allowed, a user scan that carries a plate is refused if
				// the earlier record has the same passport number but a different entry plate.
				// This refusal does not cancel the session or record an exception.
				if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()
						&& session.getReadPassportNumberEvent().getPlateNumber() != null 
						&& session.getReadPassportNumberEvent().getPlateNumber().length() > 0){//用户读卡时读到了车牌号
					//同一卡号上次进场的车牌与本次不同，则不放行
					if(repeateEnterRecord != null && repeateEnterRecord.getEnter_plate() != null && repeateEnterRecord.getEnter_plate().length() > 0
							&& repeateEnterRecord.getPassport_number() != null && repeateEnterRecord.getPassport_number().equals(session.getReadPassportNumberEvent().getPassportNumber())
							&& !repeateEnterRecord.getEnter_plate().equals(session.getReadPassportNumberEvent().getPlateNumber())){
						return false;
					}
				}
				// On unmanned channels even "2" only records an allowed exception, because there
				// is no operator to confirm; on manned channels "2" asks for confirmation.
				if(unManned){
					session.getAllowPassExcetpions().add(2);
				}else{
					if("2".equals(value)){
						session.getConfirmPassExceptions().add(2);
					}else{
						session.getAllowPassExcetpions().add(2);
					}
				}
			}
		}else{//判断时如果没有重复进场，则忽略
			if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()
					&& session.getReadPassportNumberEvent().getPlateNumber() != null && session.getReadPassportNumberEvent().getPlateNumber().length() > 0){//用户读卡时读到了车牌号
			}
		}
		return true;
	}

}
