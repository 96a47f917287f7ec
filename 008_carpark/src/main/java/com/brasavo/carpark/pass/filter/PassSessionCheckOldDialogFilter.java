/*
 * Cancels older pending sessions on the same channel when a new, automatically read plate-number
 * passport arrives whose number matches the recognized plate. The channel strategy flag must be
 * yes, an exit area must be set, and the presence map must hold a record for that area. Earlier
 * sessions still in OPEN_DIALOG or WAIT_PAY are collected synchronously, then handled on the work
 * thread pool: each one's cancel record is saved or removed, it is marked cancelled, its dialog is
 * closed and it is invalidated. Every path returns true, so the current session always continues.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PassSessionCheckOldDialogFilter implements PassFilter {

	public boolean doFilter(final PassSession session) throws Exception {
		// Sessions that are temporary, already confirmed, passed unpaid, not processing, lacking a
		// passport event, or manually triggered are left alone.
		if (session.isTempSession()) {
			return true;
		}
		
		if (session.getAttribute("GUI_CONFIRM") != null) {
			return true;
		}
		
		if (session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null) {
			return true;
		}
		
		if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			return true;
		}
		
		if (session.getSessionState() != PassSession.SessionState.PROCESSING) {
			return true;
		}
		
		if (session.getReadPassportNumberEvent() == null) {
			return true;
		}
		
		if (session.getReadPassportNumberEvent().isManualTrigger()) {
			return true;
		}
		
		// only plate number passports are handled
		if (session.getReadPassportNumberEvent().getPassportMediumType() != 6) {
			return true;
		}
		
		// The plate event comes from the session first, falling back to the one attached to the
		// passport event.
		PlateRecognizedEvent prEvent = session.getPlateRecognizedEvent();
		if (prEvent == null) {
			prEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent();
		}
		
		if (prEvent == null) {
			return true;
		}
		
		//recognized plate matches the passport number
		if (prEvent.getPlateNumber() != null && prEvent.getPlateNumber().equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			//search old open window
			final ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
			final CarparkArea exitArea = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
			
			// A missing exit area or a channel without exit areas ends the check.
			if (exitArea == null || channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()) {
				return true;
			}
			// Only the exact value Constants.YES_STR enables this handling; null or any other
			// value skips it.
			String strategyValue =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(session.getPassChannel().getChannelNo(), "CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR");
			if (strategyValue == null || !Constants.YES_STR.equals(strategyValue)) {
				return true;
			}
			
			@SuppressWarnings("unchecked")
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");
			// The vehicle counts as entered only when the presence map has a record keyed by the
			// exit area's number.
			boolean isVehicleEnter = (areaPresenceRecordMap != null) && (areaPresenceRecordMap.get(exitArea.getArea_no()) != null);
			if(!isVehicleEnter){
				return true;
			}
			
			List<PassSession> openDilogSessionList = null;
			
			Collection<PassSession> sessions = session.getPassChannel().getSessions();
			if (sessions != null) {
				// The loop stops at the current session, so only sessions ahead of it in the
				// channel's iteration order are considered, and they must also have been created
				// strictly earlier.
				for (PassSession s2 : sessions) {
					if (s2 == session) {
						break;
					}
					
					if (s2.getCreatedTimeMills() >= session.getCreatedTimeMills()) {
						continue;
					}
					
					if (s2.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s2.getSessionState() == PassSession.SessionState.WAIT_PAY) {
						if (s2.getReadPassportNumberEvent() == null) {
							continue;
						}
						
						if (s2.getReadPassportNumberEvent().isManualTrigger()) {
							continue;
						}
						
						// The list is created only on the first match, so null afterwards means no
						// candidates were found.
						if (openDilogSessionList == null) {
							openDilogSessionList = new LinkedList<PassSession>();
						}
						
						openDilogSessionList.add(s2);
					}
				}
			}
			
			if (openDilogSessionList == null || openDilogSessionList.isEmpty()) {
				return true;
			}
			
			final List<PassSession> openDilogSessionList0 = openDilogSessionList;
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					for (PassSession s : openDilogSessionList0) {
						// The state is checked again because a session may have been confirmed or
						// closed between collection and the time this task runs.
						if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
							try {
								try {
									// With a LAN host state and confirm data from the box, the
									// cancel record is removed rather than saved.
									if (s.getPassChannel().getLanConnectManageHostState() != null && s.getAttribute("CONFIRM_SESSION_DATA_FROM_BOX") != null) {
										s.removeCancelPassRecord();
									} else if (s.getOpenDialogCacnelRecord() != null) {
										s.doSaveCancelPassRecrodIfExist(false, false);
									}
								} catch (Exception ee) {
									ServiceLog.getLog().warn("Save Cancel Data Exception", ee);
								}
							} finally {
								// Running in finally means the session is still cancelled and
								// closed if handling the record failed; the inner finally
								// invalidates it even if closing the dialog throws.
								try {
									s.setAttribute("GUI_CANCEL", Boolean.TRUE);
									s.setSessionState(PassSession.SessionState.CANCELED);
									try {
										ConfirmPassDialogCallback b = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
										if (b != null) {
											b.doClosePassDialog(s);
										}
									} finally {
										s.getPassChannel().invalidateSession(s);
									}
								} catch (Exception ee) {
									ServiceLog.getLog().warn("Closing window exception", ee);
								}
							}
						}
					}
					
					// The reported count is the size of the collected list, which includes
					// sessions skipped above because their state had changed.
					String msg = session.getPassChannel().getChannel().getChannel_name() + ": " + L.get("previousWindowHandlingOnNewVehicleTip", String.valueOf(openDilogSessionList0.size()));
					ServiceLog.getLog().warn(msg);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(msg, msg, 2));
				}
			});
		}
		
		return true;
	}

}
