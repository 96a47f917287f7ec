/*
 * Checks whether a pass-type-2 passport's deadline has passed at the session's PASS_TIME and files
 * an expiry under exception index 4. The handling mode comes from a per-channel, per-passport-type
 * strategy. It is forced to "2" for GUI-confirmed or manually triggered passes and becomes "1"
 * when unset. The static getExpireValue works out a mode in the same way for a given passport type
 * number. It also forces "2" when UNPAY_OR_UNCONFIRM_THROUGH is set, a condition the lookup inside
 * doFilter does not check.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.Date;

/**
 * 车辆通行时，判断月卡权益期是否到期
 */
public class PassExpiredFilter implements PassFilter {

	 
	public PassExpiredFilter() {
	}

	/**
	 * The result is never null or empty, because an unset or empty strategy value becomes "1".
	 */
	public static String getExpireValue(PassSession session, String passportTypeNo) {
		CarparkChannel ch = session.getPassChannel().getChannel();
		boolean isMarring = ch.getChannel_mode() == 1 || session.getPassChannel().isOtherHostChannel();
		String channelMode = isMarring ? "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1"
				: "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0";
		String handleMode = null;
		if (session.getAttribute(FilterConstants.GUI_CONFIRM) != null
				|| (session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger())
				|| session.getAttribute(FilterConstants.UNPAY_OR_UNCONFIRM_THROUGH) != null) {// 如果是手动通行，不进行策略判定
			handleMode = "2";
		} else {
			handleMode = ServiceUtil.getServiceContext().getDBConfigCache()
					.getChannelPassportTypeStrategyValue(ch.getChannel_no(), passportTypeNo, channelMode);
		}
		if (handleMode == null || handleMode.length() == 0) {
			handleMode = "1";
		}
		return handleMode;
	}

	@Override
	public boolean doFilter(PassSession session) throws Exception {
		if (session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			return true;// 虚假车牌出场，直接放行
		}
		CarparkPassportType passportType =  session.getPassportType();
		CarparkPassport passport =  session.getPassport();
		Date passTime = (Date) session.getAttribute(FilterConstants.PASS_TIME);

		// Other pass types, or a null deadline, skip the check and return true with nothing
		// recorded. For pass type 2 the passport must be non-null.
		if ((passportType.getPass_type() == 2)
				&& passport.getDeadline() != null)// 月卡
		{
			// Date.before is strict, so a deadline exactly equal to the pass time does not count
			// as expired.
			if (passport.getDeadline().before(passTime)) {
				// An expired passport on a manual trigger is allowed at once, without any strategy
				// lookup.
				if(session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger()) {
					session.getAllowPassExcetpions().add(4);
					return true;
				}
				
				CarparkChannel ch =  session.getPassChannel().getChannel();
				boolean isMarring = ch.getChannel_mode() == 1 || session.getPassChannel().isOtherHostChannel();
				String channelMode = isMarring ? "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1"
						: "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0";
				String handleMode = null;
				if (session.getAttribute(FilterConstants.GUI_CONFIRM) != null
						|| (session.getReadPassportNumberEvent()!=null&&session.getReadPassportNumberEvent().isManualTrigger())) {// 如果是手动通行，不进行策略判定
					handleMode = "2";
				} else {
					handleMode = ServiceUtil.getServiceContext().getDBConfigCache()
							.getChannelPassportTypeStrategyValue(ch.getChannel_no(), passportType.getPassport_type_no(),
									channelMode);
				}
				if (handleMode == null || handleMode.length() == 0) {
					handleMode = "1";
				}
				// Mode "3" records the forbid, cancels the session and plays the expiry prompt. If
				// the prompt fails it is only logged, and the event is still sent before returning
				// false.
				if ("3".equals(handleMode)) {
					session.getForbidPassExceptions().add(4);
					session.setSessionState(PassSession.SessionState.CANCELED);
					DisplayVoiceService service = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			        try {
			        	service.dateExpired(session);
					} catch (Exception e) {
						ServiceLog.getLog().warn("play exception",e);
					}
					String v = session.getReadPassportNumberEvent().getPassportNumber();
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, ch.getChannel_name()+": "+v+", "+L.get("processError8"),4));
					return false;
				}else if(isMarring)
				{
					// On a matching channel every non-"3" mode, "2" included, allows the pass.
					// Confirmation applies only on other channels.
					session.getAllowPassExcetpions().add(4);
				}
				else
				{
					// On other channels "2" asks for confirmation, and any other value allows the
					// pass.
					if("2".equals(handleMode))
					{
						session.getConfirmPassExceptions().add(4);
					}
					else
						session.getAllowPassExcetpions().add(4);
				}
			}
		}
		return true;
	}

}
