/*
 * Decides whether a pass session may go on when its fixed-date passport (pass type 2) has a
 * deadline before the session's "passTime" attribute. doFilter returns false only when
 * getExpireValue yields "3". In that case it cancels the session, tries an expiry announcement and
 * fires an InformationEvent. Otherwise it adds exception code 4 to either the allow set or the
 * confirm set and returns true. getExpireValue picks a strategy key by channel kind, reads the
 * stored value, and forces "2" for GUI confirmation, manual triggers or unpaid/unconfirmed
 * pass-through.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.Date;

public class PassExpiredFilter implements PassFilter {

	@Override
	public boolean doFilter(PassSession session) throws Exception {
		// A manual trigger whose passport number equals this fixed string passes at once, before
		// any passport or deadline is read.
		if(session.getReadPassportNumberEvent()!= null && session.getReadPassportNumberEvent().isManualTrigger() && "\u8bf7\u8f93\u5165\u8f66\u724c".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			return true;
		}
		
		CarparkPassportType passportType = session.getPassportType();
		CarparkPassport passport = session.getPassport();  
		Date passTime = (Date)session.getAttribute("passTime");
		if(passportType.getPass_type()==2 && passport.getDeadline()!=null &&//固定日期车
				passport.getDeadline().before(passTime)){//过期车
			
			// Manual triggers always let an expired pass through, recording code 4 as allowed.
			// getExpireValue would return "2" for them, so returning here keeps them out of the
			// confirm set.
			if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isManualTrigger()){
				session.getAllowPassExcetpions().add(4);
				return true;
			}
			
			CarparkChannel channel = session.getPassChannel().getChannel();
			boolean isCloudOrOtherChannel = (channel.getChannel_mode()==1 
					|| session.getPassChannel().isOtherHostChannel());//是否云端或者其他主机通道
			String expireValue = getExpireValue(session, passportType.getPassport_type_no()); 
			if("3".equals(expireValue)){//禁止
				session.getForbidPassExceptions().add(4);
				session.setSessionState(PassSession.SessionState.CANCELED);
				
				DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				// A failed announcement is only logged, so the event below is still thrown and the
				// pass still refused.
				try{
					displayVoiceService.dateExpired(session);//过期播报
				}catch(Exception e){
					ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
				}
				
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name()+"\uff1a"+(session.getPassPlate()==null?session.getReadPassportNumberEvent().getPassportNumber():session.getPassPlate())+"\uff0c\u5df2\u8fc7\u671f\uff0c\u7981\u6b62\u901a\u884c\uff01"+session.getPassportType().getPassport_type_name()+"\u3001"+session.getCarType().getCar_type_name(), 4));
				return false;
			}else{
				// Cloud or other-host channels always allow, even for "2". Elsewhere "1" or any
				// unrecognised value also allows, and only "2" asks for confirmation.
				if(isCloudOrOtherChannel){
					session.getAllowPassExcetpions().add(4);
				}else if("2".equals(expireValue)){ 
					session.getConfirmPassExceptions().add(4);
				}else{
					session.getAllowPassExcetpions().add(4);
				}
			}
		}
		return true;
	}
	
	public static String getExpireValue(PassSession session, String passportTypeNo){
		CarparkChannel channel = session.getPassChannel().getChannel();
		boolean isCloudOrOtherChannel = (channel.getChannel_mode()==1 
				|| session.getPassChannel().isOtherHostChannel());//是否云端或者其他主机通道
		
		// Mode 1 or another host's channel reads the _1 key, and local channels read the _0 key.
		String key = isCloudOrOtherChannel?
				"CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1":
				"CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0";
		
		String expireValue = null;
		// A GUI confirmation, manual trigger or unpaid or unconfirmed pass-through forces 2 so the
		// stored strategy is bypassed. A missing read passport number event counts as no manual
		// trigger.
		if(session.getAttribute("GUI_CONFIRM")!= null || (session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isManualTrigger()) || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null){
			expireValue = "2";
		}else{
			expireValue = ServiceUtil.getServiceContext().getDBConfigCache().
					getChannelPassportTypeStrategyValue(channel.getChannel_no(), passportTypeNo, key);
		}
		// A missing or empty stored value becomes "1", which doFilter treats as allow.
		if(expireValue==null || expireValue.length()==0)
			expireValue = "1";
		return expireValue;
	}
}
