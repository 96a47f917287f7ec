/*
 * Decides how a vehicle leaving an area is handled when no presence record exists for that area.
 * It reads the channel's areas, the resolved exit area and an area-to-record map from session
 * attributes, then settles on a strategy value: "3" forbids, "2" asks for confirmation, and
 * anything else allows. Each outcome adds exception code 3 to the session's forbid, confirm or
 * allow set, and only forbidding cancels the session and returns false.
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
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.Map;

/**
 * 找不到入场记录过滤器
 */
public class PassEnterRecordNotFoundFilter implements PassFilter{

	/**
	 * Returns true to let the pass continue, and false only when passing is forbidden.
	 */
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		//为手动开闸不检测入场记录
		if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			// A manual trigger whose passport number is still the input prompt text has no real
			// plate to match, so the record check is skipped.
			return true;		
		}
		
		ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");	
		
		CarparkArea exitArea = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
		
		// The check applies only when the channel has exit areas and an exit area was resolved;
		// otherwise the pass proceeds unchanged.
		if(channelArea.getExitAreas() != null 
				&& !channelArea.getExitAreas().isEmpty()
				&& exitArea != null){//区域出口
			@SuppressWarnings("unchecked")
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");
			
			// A missing record means the exit area's number is absent as a key in the map.
			boolean foundEnterRecord = areaPresenceRecordMap.containsKey(exitArea.getArea_no());
			
			if(!foundEnterRecord){
				// A manual opening without a record is still allowed, but code 3 is recorded.
				if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()){
					session.getAllowPassExcetpions().add(3);
					return true;
				}			
				
				String keyName = null;
				
				CarparkChannel channel = (CarparkChannel)session.getPassChannel().getChannel();
				
				CarparkPassportType passportType = session.getPassportType();			
				
				String value = null;
				
				// Channel mode 1, or a channel belonging to another host, counts as unattended and
				// selects the "_1" strategy key.
				boolean unManned = channel.getChannel_mode() == 1 || session.getPassChannel().isOtherHostChannel();
				if(unManned){
					keyName = "CHANNEL_PASSTYPE_PASS_NOT_RECORD_1";
				}else{
					keyName = "CHANNEL_PASSTYPE_PASS_NOT_RECORD_0";
				}		
				
				// An operator confirmation or an unpaid or unconfirmed pass-through forces
				// confirmation instead of the configured strategy.
				if(session.getAttribute("GUI_CONFIRM") != null || (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()) || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null){
					value = "2";
				}else{
					value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), passportType.getPassport_type_no(), keyName);
				}
					
				//未配置策略时的默认处理
				if(value == null || value.length() == 0){
					// Only the last exit area decides the default. For example, a level-2 exit
					// allows, while a level-1 exit on an unattended channel forbids pass types
					// other than 2 and 4.
					CarparkArea outArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
					if(outArea.getArea_level() > 1){//子区域的出口
						value = "1";
					}else{
						if(unManned){//无人值守
							if(passportType.getPass_type() == 2 || passportType.getPass_type() == 4){//月卡
								value = "1";
							}else{
								value = "3";
							}	
						}else{//值班模式																			
							if(passportType.getPass_type() == 2 || passportType.getPass_type() == 4){//月卡
								value = "1";
							}else{
								value = "2";
							}			
						}
					}
				}
				
				if("3".equals(value)){
					session.getForbidPassExceptions().add(3);
					session.setSessionState(PassSession.SessionState.CANCELED);	
					
					DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					try {
						// A failed announcement is only logged, so the denial still completes.
						displayVoiceService.enterRecordNotFount(session);//播放广播
					} catch (Exception e) {
						ServiceLog.getLog().warn("播报异常", e);
					}
					
					String passPalte = session.getPassPlate();
					// The event text uses the plate, or the read passport number when the plate is
					// empty.
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(this, new StringBuilder(String.valueOf(channel.getChannel_name()))
								.append("：").append((passPalte == null || passPalte.length() == 0) ? session.getReadPassportNumberEvent().getPassportNumber() : passPalte)
								.append("，没有找到入场记录，禁止通行！").append(session.getPassportType().getPassport_type_name()).append("、")
								.append(session.getCarType().getCar_type_name()).toString(), 4));
					
					return false;		
				}else if("2".equals(value)){
					session.getConfirmPassExceptions().add(3);
				}else{
					session.getAllowPassExcetpions().add(3);
				}
			}
		}
		
		return true;
	}

}
