/*
 * Finishes a successful pass. A session in WAIT_CAR_LEAVE moves to CAR_LEAVING, the pole is opened
 * unless the control box already did it, the success display and voice are played, and a 60-second
 * PASS_CHANNEL_DISCARD_PLATE_ entry for the plate is added for each other channel sharing a gate.
 * Any pending pay-message redisplay task is cancelled first. throwUpdateRecrodUI then picks one
 * saved pass record and raises local and general pass-record events. Interceptors registered
 * through InterceptorsLocal during the call run afterwards in a finally block.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 放行成功处理：开闸、播放放行成功显示与语音，并抛出通行记录更新事件
 *
 */
public class PassSuccessFilter implements PassFilter{
	
	/**
	 * Holds the interceptor list for the doFilter call running on the current thread; code called
	 * from it can add interceptors, and the list is removed when the call ends.
	 */
	public static final ThreadLocal<Collection<PassSuccessFilterInterceptor>> InterceptorsLocal = new ThreadLocal<Collection<PassSuccessFilterInterceptor>>();
	public static interface PassSuccessFilterInterceptor {
		public void doFilterNext(PassSession passSession); 
	}
	
	@Override
	public boolean doFilter(final PassSession passSession) throws Exception {
		// A car let through unpaid or unconfirmed skips pole, display and interceptors; only a
		// WAIT_CAR_LEAVE session is moved to CAR_LEAVING and has its record event raised.
		if(passSession.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null){
			if(passSession.getSessionState()==SessionState.WAIT_CAR_LEAVE){
				passSession.setSessionState(SessionState.CAR_LEAVING);
				throwUpdateRecrodUI(passSession, this);
			}
			return true;
		}
		final Collection<PassSuccessFilterInterceptor> interceptors = new LinkedList<PassSuccessFilterInterceptor>();
		InterceptorsLocal.set(interceptors);
		try{
			// Clears the pay message and cancels its pending redisplay task; cancel errors are
			// ignored and the reference is dropped either way.
			passSession.setDsiplay1MsgWhenMoney(null);
			ScheduledFuture<?> reDisplayPayMsg1Task = passSession.getReDisplayPayMsg1Task();
			if(reDisplayPayMsg1Task!=null){
				try{
					reDisplayPayMsg1Task.cancel(true);
				}catch(Exception e){}
				passSession.setReDisplayPayMsg1Task(null);
			}
			// Only a call made in WAIT_CAR_LEAVE opens the pole and plays the message; the state
			// change keeps a second call from repeating it.
			if(passSession.getSessionState()==SessionState.WAIT_CAR_LEAVE){
				passSession.setSessionState(SessionState.CAR_LEAVING);
				if(passSession.getAttribute("CONTROL_BOX_OPEN_POLE")==null){
					passSession.getPassChannel().openPole(passSession);
				}
				try{
					DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					displayVoiceService.playPassSuccess(passSession);
				}catch(Exception e){
					ServiceLog.getLog().warn("播放放行成功显示与语音异常", e);
				}
				
				String passPlate = passSession.getPassPlate( );
				if(passPlate!=null && passPlate.length( )>0){
					// Equipment of type 9 may list several channels. For each channel other than
					// this one, a 60-second entry is keyed by that channel number and the plate,
					// e.g. PASS_CHANNEL_DISCARD_PLATE_02:ABC123 when the car passes channel 01.
					List<Equipment> equipments = passSession.getPassChannel().getEquipmentList(9);
					if(equipments!=null && !equipments.isEmpty( )){
						for(Equipment equipment : equipments){
							List<String> otherChannelNoList = equipment.getChannelNos( );
							if(otherChannelNoList!=null && !otherChannelNoList.isEmpty()){
								for(String otherChannelNo : otherChannelNoList){
									if(!passSession.getPassChannel().getChannelNo( ).equals(otherChannelNo)){
										ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject("PASS_CHANNEL_DISCARD_PLATE_"+otherChannelNo+":"+passPlate, passSession.getPassChannel().getChannel().getChannel_name()+"共闸通行", null, 60, TimeUnit.SECONDS);
									}
								}
							}
						}
					}
				}
			}
			throwUpdateRecrodUI(passSession, this);
		}finally{
			try{
				// Interceptors run even if the steps above threw, and null entries are skipped;
				// the ThreadLocal is cleared even if one of them throws.
				for(PassSuccessFilterInterceptor interceptor : interceptors){
					if(interceptor!=null) interceptor.doFilterNext(passSession);
				}
			}finally{
				InterceptorsLocal.remove( );
			}
		}
    	return true;
	}

	/**
	 * Uses the first record in SAVED_PASSRECORD_LIST. When there are several, it prefers the one
	 * whose area matches PASS_EXIT_AREA on an exit channel, or the first enter area on an enter
	 * channel. With no list, nothing is raised.
	 */
	public static void throwUpdateRecrodUI(PassSession passSession, Object source) {
		if(source==null) source = passSession;
		@SuppressWarnings("unchecked")
		List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)passSession.getAttribute("SAVED_PASSRECORD_LIST");
		if(passRecordList!=null && !passRecordList.isEmpty()){
			CarparkPassRecord passRecord = passRecordList.get(0);
			if(passRecordList!=null && passRecordList.size()>1){
				ChannelArea channelArea = (ChannelArea)passSession.getAttribute("channelArea");
		        if(channelArea!=null){
		        	CarparkArea rootArea = null;
		        	if(channelArea.getExitAreas( )!=null && !channelArea.getExitAreas( ).isEmpty()){
		        		rootArea = (CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
		        		if(rootArea!=null){
		        			for(CarparkPassRecord r : passRecordList){
		        				if(rootArea.getArea_no().equals(r.getArea_no())){
		        					passRecord = r;
		        					break;
		        				}
		        			}
		        		}
		        	}else if(channelArea.getEnterAreas( )!=null && !channelArea.getEnterAreas( ).isEmpty()){
		        		rootArea = channelArea.getEnterAreas( ).get(0);
		        		if(rootArea!=null){
		        			for(CarparkPassRecord r : passRecordList){
		        				if(rootArea.getArea_no().equals(r.getArea_no())){
		        					passRecord = r;
		        					break;
		        				}
		        			}
		        		}
		        	}
		        }
			}
			// Both events carry the same record and are thrown synchronously, the local one first.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new LocalPassRecordEvent(source,passRecord));
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(source,passRecord));
		}
	}
}
