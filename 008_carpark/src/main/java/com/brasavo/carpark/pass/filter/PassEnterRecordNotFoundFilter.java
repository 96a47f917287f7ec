/*
 * Decides how a pass goes on when the vehicle has no presence record in its exit area. It reads
 * three session attributes that must already be set: the channel area, the exit area and a map of
 * presence records keyed by area number. It returns true to keep the pass going and false to stop
 * it. A missing record is filed under exception index 3 in the allow, confirm or forbid set. The
 * choice comes from a configured per-channel, per-passport-type strategy, or else from a default
 * based on area level, channel mode and pass type.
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
 * 检查是否找到了进场记录。
 */
public class PassEnterRecordNotFoundFilter implements PassFilter {

	 
	public PassEnterRecordNotFoundFilter() {
	}

	@Override
	public boolean doFilter(PassSession session) throws Exception {
		if (session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			return true;// 虚假车牌出场，直接放行
		}
		// pcArea is dereferenced without a null check, so PASS_CHANNEL_AREA must be present in the
		// session.
		ChannelArea pcArea = (ChannelArea) session.getAttribute(FilterConstants.PASS_CHANNEL_AREA);
		CarparkArea pArea =  (CarparkArea) session.getAttribute(FilterConstants.PASS_EXIT_AREA);

		if (pcArea.getExitAreas() == null || pcArea.getExitAreas().isEmpty() || pArea == null) {
			return true;// 没有出场相关区域时，不判定入场记录是否存在
		}
		@SuppressWarnings("unchecked")
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session
				.getAttribute(FilterConstants.AREA_PRESENCE_RECORD_MAP);

		// The map is looked up by the exit area's number and must itself be non-null.
		if (areaPresenceRecordMap.containsKey(pArea.getArea_no())) {// 有进场记录
			return true;
		}

		// 没有进场记录的情况
		if (session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger()) {// 人工发起的请求直接放行
			session.getAllowPassExcetpions().add(3);// 记录进场记录不存在的异常索引
			return true;
		}

		CarparkChannel ch = session.getPassChannel().getChannel();
		CarparkPassportType passportType =  session.getPassportType();
		// Channel mode 1 or a channel on another host picks the strategy key ending in 1; any
		// other channel uses the key ending in 0.
		boolean isMarring = ch.getChannel_mode() == 1 || session.getPassChannel().isOtherHostChannel();
		String channelMode = isMarring ? "CHANNEL_PASSTYPE_PASS_NOT_RECORD_1"
				: "CHANNEL_PASSTYPE_PASS_NOT_RECORD_0";
		String handleMode = null;
		if (session.getAttribute(FilterConstants.GUI_CONFIRM) != null || (session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger())) {// 如果是手动通行，不进行策略判定
			handleMode = "2";
		} else {
			handleMode = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(ch.getChannel_no(), passportType.getPassport_type_no(),channelMode);
		}
		if (handleMode == null || handleMode.length() == 0)// 处理未设置的情况
		{
			// The default is read from the last exit area in the list. A level above 1 means "1"
			// whatever the pass type. Otherwise pass types 2 and 4 get "1", and other types get
			// "3" on a matching channel or "2" elsewhere. Example: level 1, non-matching channel,
			// pass type 3 gives "2".
			CarparkArea lastArea = (CarparkArea) pcArea.getExitAreas().get(pcArea.getExitAreas().size() - 1);
			if (lastArea.getArea_level() > 1) 
			{
				handleMode = "1";
			} else if (isMarring) {
				if (passportType.getPass_type() == 2
						|| passportType.getPass_type() == 4) {
					handleMode = "1";
				}else {
					handleMode = "3";
				}
			} else if (passportType.getPass_type() == 2
					|| passportType.getPass_type() == 4) {
				handleMode = "1";
			}else {
				handleMode = "2";
			}
		}

		// Mode "3" cancels the session. A failed display or voice prompt is only logged, so the
		// information event still fires before false is returned.
		if ("3".equals(handleMode)) {
			session.getForbidPassExceptions().add(3);
			session.setSessionState(PassSession.SessionState.CANCELED);
			DisplayVoiceService service = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
	        try {
	        	service.enterRecordNotFount(session);
			} catch (Exception e) {
				ServiceLog.getLog().warn("play error",e);
			}
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, ch.getChannel_name()+": "+session.getReadPassportNumberEvent().getPassportNumber()+", "+L.get("processError7"),4));
			return false;
		}else if ("2".equals(handleMode)) {
			// Mode "2" leaves the pass waiting for confirmation. Any other value, including "1" or
			// an unknown string, adds the exception to the allow set, and both cases continue the
			// chain.
			session.getConfirmPassExceptions().add(3);
		} else {
			session.getAllowPassExcetpions().add(3);
		}
		return true;
	}

}
