/*
 * Closes stale confirm dialogs when a new car arrives at an exit. doFilter acts only for a
 * non-temporary, PROCESSING session whose automatic read has medium type 6 and matches the
 * recognised plate. The channel must also have exit areas and PASS_EXIT_AREA set, its
 * CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR strategy must equal Constants.YES_STR, and
 * areaPresenceRecordMap must hold a record for that exit area. It then collects earlier sessions
 * on the same channel still in OPEN_DIALOG or WAIT_PAY and hands them to the work thread pool.
 * There each one is cancelled, its dialog closed and the session invalidated, and an
 * InformationEvent is raised. Every return is true, so the filter never halts the chain.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 车牌识别到新来车辆出场时，若通道策略开启，将同通道之前未处理的放行窗口当成取消放行处理，并关闭窗口。
 *
 */
public class PassSessionCheckOldDialogFilter implements PassFilter{
	
	@Override
	public boolean doFilter(final PassSession session) throws Exception {
		if(session.isTempSession()){
			return true;
		}
        // Sessions already confirmed in the GUI, or let through unpaid or unconfirmed, are
        // skipped.
        if(session.getAttribute("GUI_CONFIRM")!=null || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null){
        	return true;
        }
		// A manual trigger whose number is the fixed prompt text has no real plate to act on.
		if(session.getReadPassportNumberEvent( )!=null && session.getReadPassportNumberEvent().isManualTrigger( ) && "请输入车牌".equals(session.getReadPassportNumberEvent( ).getPassportNumber())){
			return true;
		}
        // Only a PROCESSING session from an automatic read of medium type 6 goes further.
        if(session.getSessionState( )!=SessionState.PROCESSING) return true;
        if(session.getReadPassportNumberEvent( )==null) return true;
        if(session.getReadPassportNumberEvent( ).isManualTrigger( ))  return true;
        if(session.getReadPassportNumberEvent( ).getPassportMediumType()!=6) return true;
		
        // The session's own recognition event is preferred, falling back to the one attached to
        // the read event.
        PlateRecognizedEvent plateRecognizedEvent = session.getPlateRecognizedEvent( );
        if(plateRecognizedEvent==null){
        	plateRecognizedEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent( );
        }
        if(plateRecognizedEvent==null) return true;
        if(plateRecognizedEvent.getPlateNumber( )==null) return true;
        // The read number must equal the recognised plate, so a read whose number differs from the
        // plate does nothing.
        if(!plateRecognizedEvent.getPlateNumber().equals(session.getReadPassportNumberEvent().getPassportNumber())) return true;
        
        ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
        CarparkArea carparkArea = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
    	if(carparkArea==null || channelArea.getExitAreas( )==null || channelArea.getExitAreas( ).isEmpty( )){
    		return true;
    	}
    	String handle = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(session.getPassChannel().getChannelNo(), "CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR");
		if(handle!=null && Constants.YES_STR.equals(handle)){
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
			// needCheck becomes true only when the session has a presence record for the exit
			// area.
			boolean needCheck = false;
			if(areaPresenceRecordMap!=null){
				CarparkPresenceRecord record = areaPresenceRecordMap.get(carparkArea.getArea_no());
				if(record!=null){
					needCheck = true;
				}
			}
			if(!needCheck) return true;
			
			List<PassSession> openDilogSessionList = null;
			Collection<PassSession> sessions = session.getPassChannel().getSessions( );
			if(sessions!=null){
				for(PassSession passSession : sessions){
					// Scanning stops at this session, and the creation-time check below also
					// limits matches to sessions created strictly earlier.
					if(passSession==session) break;
					if(passSession.getCreatedTimeMills()<session.getCreatedTimeMills() && (passSession.getSessionState()==SessionState.OPEN_DIALOG 
										|| passSession.getSessionState()==SessionState.WAIT_PAY)){
						// Sessions opened by a manual trigger are kept open.
						if(passSession.getReadPassportNumberEvent( )!=null && ! passSession.getReadPassportNumberEvent( ).isManualTrigger( )){
							if(openDilogSessionList==null){
								openDilogSessionList = new LinkedList<PassSession>();
							}
							openDilogSessionList.add(passSession);
						}
					}
				}
				if(openDilogSessionList!=null && !openDilogSessionList.isEmpty()){
					final List<PassSession> openDilogSessionList0 = openDilogSessionList;
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
						public void run(){
							for(PassSession openDilogsession : openDilogSessionList0){
					    		// State is checked again on the worker thread, because the session
					    		// may have been handled since it was queued.
					    		if(openDilogsession.getSessionState()==SessionState.OPEN_DIALOG || openDilogsession.getSessionState()==SessionState.WAIT_PAY){
					    			try{
					    				// With a LAN host state present and
					    				// CONFIRM_SESSION_DATA_FROM_BOX set, the cancel record is
					    				// removed rather than saved.
					    				if(openDilogsession.getPassChannel().getLanConnectManageHostState()!=null && openDilogsession.getAttribute("CONFIRM_SESSION_DATA_FROM_BOX")!=null){
					    					openDilogsession.removeCancelPassRecord();
					    				}else{
					    					if(openDilogsession.getOpenDialogCacnelRecord( )!=null){
					    						openDilogsession.doSaveCancelPassRecrodIfExist(false,false);
					    					}
					    				}
					    			}catch(Exception e){
					    				ServiceLog.getLog().warn("保存取消放行数据异常", e);
					    			}finally{
						    			// Runs even when saving failed; the inner finally
						    			// invalidates the session even if closing the dialog
						    			// throws.
						    			try{
						    				openDilogsession.setAttribute("GUI_CANCEL", Boolean.TRUE);
							    			openDilogsession.setSessionState(SessionState.CANCELED);
								    		try{
								    			ConfirmPassDialogCallback dialogCallback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
											    if(dialogCallback!=null){
											    	dialogCallback.doClosePassDialog(openDilogsession);
											    }
								    		}finally{
								    			openDilogsession.getPassChannel().invalidateSession(openDilogsession);
								    		}
						    			}catch(Exception e){
						    				ServiceLog.getLog().warn("关闭窗口异常", e);
						    			}
					    			}
					    		}
					    	}
							// One summary per batch reports the count of queued sessions,
							// including any skipped by the recheck above.
							String msg = session.getPassChannel().getChannel().getChannel_name()+": 检测到新来车辆，之前有未处理的放行窗口，已当成取消放行处理，并关闭窗口，本次关闭窗口数："+openDilogSessionList0.size();
							ServiceLog.getLog().warn(msg);
					    	ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(msg, msg, 2));
						}
					});
					
				}
			}
		}
    	return true;
	}
}
