/*
 * Decides whether a vehicle may enter through a channel when the first area that channel leads
 * into has no remaining spaces. The decision uses a strategy value stored per channel and passport
 * type in the config cache. doFilter returns true to let the pass continue, or false after
 * cancelling the session, either refusing entry or putting the car in a wait queue. On a manned
 * channel under strategy "2", it instead records exception 5 for confirmation. The static helpers
 * compute the remaining count: a per-passport-type and car-type figure first, otherwise an area
 * total that recursively adds child areas reachable through a channel allowing that passport type.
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
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PassParkingFullFilter implements PassFilter {
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean doFilter(PassSession session) throws Exception {
		// A manual trigger whose passport number is still the literal prompt text carries no real
		// number, so the space check is skipped.
		if(session.getReadPassportNumberEvent()!=null && session.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			return true;
		}
		ChannelArea channelArea=(ChannelArea)session.getAttribute("channelArea");
		// Only the first enter area is checked, and a channel that enters no area passes
		// unchecked.
		if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
			CarparkArea enterArea=channelArea.getEnterAreas().get(0);
			CarparkPassportType passportType=session.getPassportType();
			CarparkChannel channel=session.getPassChannel().getChannel();
			CarparkCarType carType=session.getCarType();
			// Channel mode 1, or a channel belonging to another host, counts as unmanned and
			// selects the strategy key ending in _1; every other channel uses _0.
			boolean unManned=channel.getChannel_mode()==1 || session.getPassChannel().isOtherHostChannel();
			String keyName;
			if(unManned){
				keyName="CHANNEL_PASSTYPE_PARKING_FULL_1";
			}else{
				keyName="CHANNEL_PASSTYPE_PARKING_FULL_0";
			}
			String value;
			// GUI confirmation, a manual trigger or the unpaid/unconfirmed-through attribute force
			// strategy "2", so such passes are never refused or queued here.
			if(session.getAttribute("GUI_CONFIRM")!=null || session.getReadPassportNumberEvent().isManualTrigger() || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null){
				value="2";
			}else{
				value=ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), passportType.getPassport_type_no(), keyName);
			}
			// A missing or empty strategy defaults to "1", which lets the car pass without
			// counting spaces.
			if(value==null || value.length()==0){
				value="1";
			}
			if("1".equals(value)){
				return true;	//无限制
			}
			Integer remainSpace=getRemainSpace(enterArea.getArea_no(), passportType.getPassport_type_no(), carType.getCar_type_no(), session.getReadPassportNumberEvent().getPassportNumber());
			// Zero and negative remaining counts are both treated as full.
			if(remainSpace<=0){
				if("4".equals(value)){
					// Queueing needs an automatic read with a plate-recognised event and passport
					// medium type 6. Any other read, such as a user scan, a manual trigger or a
					// read with no plate event, falls back to outright refusal "3".
					if(session.getReadPassportNumberEvent()==null || session.getReadPassportNumberEvent().isUserScan() || session.getReadPassportNumberEvent().isManualTrigger() || session.getPlateRecognizedEvent()==null || session.getReadPassportNumberEvent().getPassportMediumType() != 6){
						value="3";
					}
				}
				if("3".equals(value)){
					// Exception 5 marks the refusal on the session, and the cancelled state ends
					// the pass.
					session.getForbidPassExceptions().add(5);
					session.setSessionState(PassSession.SessionState.CANCELED);
					// Display and voice failures are only logged, so the information event is
					// still raised.
					DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);	
					try{
						displayVoiceService.parkingFull(session);
					}catch(Exception e){
						ServiceLog.getLog().warn("播报异常",e);
					}
					// The message shows the pass plate, or the read passport number when no plate
					// is set.
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name()+"："+(session.getPassPlate()==null ? session.getReadPassportNumberEvent().getPassportNumber() : session.getPassPlate())+"，无剩余车位！禁止入场"+session.getPassportType().getPassport_type_name()+"、"+session.getCarType().getCar_type_name(), 4));
					return false;							
				}else if("4".equals(value)){
					session.setAttribute("PARKING_FULL_QUEUE_FLAG", Boolean.TRUE);
					session.setSessionState(PassSession.SessionState.CANCELED);
					// The timeout becomes 3600000 ms, one hour, so the queued session outlives the
					// wait for another car to leave.
					session.resetSessionTimeoutMills(3600000);
					DisplayVoiceService displayVoiceService=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);	
					try{
						displayVoiceService.parkingFullQueue(session);
					}catch(Exception e){
						ServiceLog.getLog().warn("播报异常",e);
					}
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name()+"："+(session.getPassPlate()==null ? session.getReadPassportNumberEvent().getPassportNumber() : session.getPassPlate())+"，暂无车位！已加入排队队列，等待其它车离场。"+session.getPassportType().getPassport_type_name()+"、"+session.getCarType().getCar_type_name(), 2));
					return false;
				}else if("2".equals(value) && !unManned){
					session.getConfirmPassExceptions().add(5);
				}
			}
		}
		return true;
	}
	
    /**
     * A per-type figure from ParkingSpace takes priority; only when it is null is the area total
     * used.
     */
    public static int getRemainSpace(String areaNo,String passportTypeNo,String carTypeNo,String passportNumber){
    	if(areaNo==null || areaNo.length()==0){
    		return 0;
    	}
    	Integer remainSpace=ParkingSpace.getInstance().getRemainSpace(areaNo,passportTypeNo,carTypeNo);
    	if(remainSpace==null){
    		//取分区剩余总车位
    		remainSpace=getAreaRemainSpace(areaNo,passportTypeNo);
    	}
    	return remainSpace;
    }
    
    /**
     * 得到某个分区剩余总车位数
     */
    public static int getAreaRemainSpace(String areaNo,String passportTypeNo){
    	if(areaNo==null || areaNo.length()==0){
    		return 0;
    	}
		//{areaNo:CarparkArea}
		Map<String,CarparkArea> areaMap=ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();	
		CarparkArea area=areaMap==null ? null : areaMap.get(areaNo);
		if(area==null){
			return 0;
		}
		// Areas without children, and calls without a passport type, use the area's plain
		// remaining count.
		if(area.getChildren()==null || area.getChildren().isEmpty()){
			//没有子车场分区
			return ParkingSpace.getInstance().getRemainSpace(areaNo);
		}
		if(passportTypeNo==null || passportTypeNo.length()==0){
			return ParkingSpace.getInstance().getRemainSpace(areaNo);
		}
		// Collects the child areas that have at least one usable entering channel; finding one
		// channel is enough.
		Set<String> allowSet=new HashSet<String>();
		//{areaNo:List(channelNo)}
    	Map<String,List<String>> areaChannelMap=ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
    	//{channelNo:CarparkChannel}
		Map<String,CarparkChannel> channelMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		//{channelNo:ChannelArea} 车道所属的分区
		Map<String,ChannelArea> chanelAreaMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		if(areaChannelMap!=null && channelMap!=null && chanelAreaMap!=null){
			for(CarparkArea subArea : area.getChildren()){
				List<String> channelNos=areaChannelMap.get(subArea.getArea_no());
				if(channelNos==null || channelNos.isEmpty()){
					//该子分区没有车道
					continue;
				}
				for(String channelNo : channelNos){
					ChannelArea channelArea=chanelAreaMap.get(channelNo);
					if(channelArea==null){
						continue;
					}
					// A channel with no enter areas listed is not excluded by this check.
					if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
						boolean contain=false;
						for(CarparkArea enterArea : channelArea.getEnterAreas()){
							if(subArea.getArea_no().equals(enterArea.getArea_no())){
								contain=true;
								break;
							}
						}
						if(!contain){
							//车道不进入该子分区
							continue;
						}
					}
					CarparkChannel passChannel=channelMap.get(channelNo);
					if(passChannel==null){
						//车道不存在
						continue;
					}
					// A channel whose strategy forbids this passport type cannot lead the car into
					// the child area.
					if(PassPermissionFilter.isStrategyForbidPass(passChannel, passportTypeNo)){
						//车道禁止该通行类型通行
						continue;
					}
					if(areaNo.equals(subArea.getArea_no())){
						//子分区与当前分区相同，跳过
						continue;
					}
					allowSet.add(subArea.getArea_no());
					//找到一条车道即可
					break;
				}
			}
		}
		// Example: the parent has 3 spaces of its own, child B is reachable and childless with 2
		// remaining, and child C has no channels. The result is 3 + 2 = 5, with C adding nothing.
		if(allowSet.isEmpty()){
			return ParkingSpace.getInstance().getRemainSpaceWithoutSub(areaNo);
		}else{
			int allRemianSpace=ParkingSpace.getInstance().getRemainSpaceWithoutSub(areaNo);
			for(String subNo : allowSet){
				allRemianSpace+=getAreaRemainSpace(subNo, passportTypeNo);
			}
			return allRemianSpace;
		}
    }
}
