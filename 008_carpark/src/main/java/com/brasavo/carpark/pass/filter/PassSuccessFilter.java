/*
 * Finishes a pass once a vehicle is let through a lane. It moves the session from waiting to
 * leaving, raises the pole unless the control box already did, plays the success prompt, and
 * publishes the pass record to the UI and connected nodes through throwUpdateRecrodUI. It then
 * stops other lanes from acting on the same plate or card for a while. Lanes that share the lane's
 * type 9 equipment get fixed 60-second entries in the timeout object pool. Opposite-direction
 * lanes in the same area get entries timed by their own strategy values: written locally for lanes
 * this host manages, or sent over RPC to each remote host. Interceptors registered during doFilter
 * run in its finally block, after the record event and before the discard broadcast.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.InvalidPassportNumberKey;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.DiscardPassportNumber;
import com.brasavo.framework.transfer.ResultResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * doFilter returns true on every path that does not throw, so this step never stops the filter
 * chain.
 */
public class PassSuccessFilter implements PassFilter {
	/**
	 * Callback collected while doFilter runs and called with the session after the main steps,
	 * even when those steps throw.
	 */
	public static interface PassSuccessFilterInterceptor{
		void doFilterNext(PassSession session);
	}

	/**
	 * Per-thread list that code running inside doFilter can add interceptors to. It is set before
	 * the main steps and removed in the finally block, so outside doFilter on that thread get()
	 * returns null.
	 */
	public final static ThreadLocal<Collection<PassSuccessFilterInterceptor>> InterceptorsLocal = new ThreadLocal<Collection<PassSuccessFilterInterceptor>>();
	
	@Override
	public boolean doFilter(final PassSession session) throws Exception {
		// Sessions marked UNPAY_OR_UNCONFIRM_THROUGH only have their state moved and their record
		// republished. They get no pole, prompt, interceptors or discard entries.
		if(session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null){
			//欠费或放行后修正
			if(session.getSessionState() == PassSession.SessionState.WAIT_CAR_LEAVE){
				session.setSessionState(PassSession.SessionState.CAR_LEAVING);
				throwUpdateRecrodUI(session, this);
			}
			return true;
		}
		// Set only when the session leaves WAIT_CAR_LEAVE, so the discard broadcast runs once per
		// pass. A later call in CAR_LEAVING only republishes the record.
		boolean checkDiscard = false;
		LinkedList<PassSuccessFilterInterceptor> list = new LinkedList<PassSuccessFilterInterceptor>();
		InterceptorsLocal.set(list);
		try{
			// Clears the pending pay message and cancels any scheduled redisplay so it cannot
			// overwrite the success display. Cancel errors are ignored, and the task reference is
			// cleared either way.
			session.setDsiplay1MsgWhenMoney(null);
			ScheduledFuture<?> redisplayTask = session.getReDisplayPayMsg1Task();
			if(redisplayTask != null){
				try{redisplayTask.cancel(true);}catch(Exception ingore){}
				session.setReDisplayPayMsg1Task(null);
			}
			// The state changes before the pole opens, so later calls for this session skip the
			// whole block.
			if(session.getSessionState() == PassSession.SessionState.WAIT_CAR_LEAVE){
				session.setSessionState(PassSession.SessionState.CAR_LEAVING);
				// The CONTROL_BOX_OPEN_POLE attribute means the pole was already opened elsewhere,
				// so it is opened here only when the attribute is absent.
				if(session.getAttribute("CONTROL_BOX_OPEN_POLE") == null){
					session.getPassChannel().openPole();
				}
				// A failure in the voice service is only logged, so the discard entries below are
				// still written.
				try{
					DisplayVoiceService displayVoiceService = ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					displayVoiceService.playPassSuccess(session);
				}catch(Exception e){
					ServiceLog.getLog().warn("play exception", e);
				}
				
				//共用闸道的其他车道一段时间内丢弃该车牌
				String passPlate = session.getPassPlate();
				// For each other channel number on the lane's type 9 equipment, adds a 60-second
				// pool entry. For example, if plate X passes lane A and the equipment lists A and
				// B, the key is PASS_CHANNEL_DISCARD_PLATE_B:X. The current lane is skipped.
				if(passPlate != null && passPlate.length() > 0){
					List<Equipment> gateList = session.getPassChannel().getEquipmentList(9);
					if(gateList != null && !gateList.isEmpty()){
						for(Equipment eq : gateList){
							List<String> channelNos = eq.getChannelNos();
							if(channelNos != null && !channelNos.isEmpty()){
								for(String channelNo : channelNos){
									if(!session.getPassChannel().getChannelNo().equals(channelNo)){
										ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(
												"PASS_CHANNEL_DISCARD_PLATE_"+channelNo+":"+passPlate, 
												session.getPassChannel().getChannel().getChannel_name()+" (Shared Entry/Exit Lane)", 
												null, 60L, TimeUnit.SECONDS);
									}
								}
							}
						}
					}
				}
				// Same loop for long-distance IC or ID reads. Each entry is keyed by an
				// InvalidPassportNumberKey built from the target channel, the read number and its
				// medium type, and is written only to the local pool.
				if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().getDetectedPassEvent() != null
						&& session.getReadPassportNumberEvent().getDetectedPassEvent().isLongDistance() 
						&& (session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.IC
							|| session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.ID) ){
					//丢弃主动到本地，不通知到其他主机
					List<Equipment> gateList = session.getPassChannel().getEquipmentList(9);
					if(gateList != null && !gateList.isEmpty()){
						for(Equipment eq : gateList){
							List<String> channelNos = eq.getChannelNos();
							if(channelNos != null && !channelNos.isEmpty()){
								for(String channelNo : channelNos){
									if(!session.getPassChannel().getChannelNo().equals(channelNo)){
										
										InvalidPassportNumberKey invalidkey = new InvalidPassportNumberKey(channelNo, session.getReadPassportNumberEvent().getPassportNumber(), session.getReadPassportNumberEvent().getPassportMediumType());
										ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(
												invalidkey, 
												session.getPassChannel().getChannel().getChannel_name()+" (Shared Entry/Exit Lane)", 
												null, 60L, TimeUnit.SECONDS);
									}
								}
							}
						}
					}
				}
				checkDiscard = true;
			}
			// Runs whether or not the state changed, so every call republishes the record.
			throwUpdateRecrodUI(session, this);
		}finally{
			// Interceptors run in the order they were added. If one throws, the rest are skipped,
			// the thread-local is still removed, and doFilter exits by exception before the
			// discard broadcast.
			try{
				for(PassSuccessFilterInterceptor i : list){
					if(i != null){
						i.doFilterNext(session);
					}
				}
			}finally{
				// Removing the list keeps a reused worker thread from seeing a stale interceptor
				// list.
				InterceptorsLocal.remove();
			}
		}
		//放行成功后措施
		if(checkDiscard){
			// Catching Throwable keeps failures in the discard broadcast from changing the result
			// of the filter.
			try{
				trySendDiscardPassport(session);
			}catch(Throwable ex){
				ServiceLog.getLog().error("", ex);
			}
		}
		
		return true;
	}
	
	//通知连接上的所有节点
	public static void throwUpdateRecrodUI(PassSession session,Object source){
		// Defaults the event source to the session when the caller passes null.
		if(source == null) source = session;
		@SuppressWarnings("unchecked")
		List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>)session.getAttribute("SAVED_PASSRECORD_LIST");
		if(passRecordList != null && !passRecordList.isEmpty()){
			CarparkPassRecord r = passRecordList.get(0);
			//多次入车,获取与出口对应的入口记录
			if(passRecordList.size() > 1){
				ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
				if(channelArea != null){
					//当前是出口, 向上查找
					if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()){
						// Exit lanes match against the session's PASS_EXIT_AREA attribute. Entry
						// lanes match against the first of their enter areas.
						CarparkArea rootArea = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
						if(rootArea != null){
							String rootAreaNo = rootArea.getArea_no();
							for(CarparkPassRecord rr : passRecordList){
								if(rootAreaNo.equals(rr.getArea_no())){
									//与出口对应的入口记录
									r = rr;
									break; 
								}
							}
						}
					}else if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()){
						CarparkArea rootArea = channelArea.getEnterAreas().get(0);
						if(rootArea != null){
							String rootAreaNo = rootArea.getArea_no();
							for(CarparkPassRecord rr : passRecordList){
								if(rootAreaNo.equals(rr.getArea_no())){
									//与入口区域对应的记录
									r = rr;
									break; 
								}
							}
						}
					}
				}
			}
			//本机通知UI
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new LocalPassRecordEvent(source, r));
			//主机+本机通知UI
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(source, r));
		}
	}
	
	//尝试获取放行凭证，通知相反方向的其他车道在一段时间内丢弃该凭证
	private void trySendDiscardPassport(PassSession session) {
		//尝试获取放行凭证
		ReadPassportNumberEvent readPassportNumberEvent = session.getReadPassportNumberEvent();
		// Credentials from a user scan or a manual trigger are never broadcast for discard.
		if(readPassportNumberEvent == null || readPassportNumberEvent.isUserScan() || readPassportNumberEvent.isManualTrigger()){
			return ;
		}
		
		// The type is later checked with Constants.isContains against each target lane's allowed
		// media. It is 2 for an OBU read with a plate or a long-distance IC/ID read, 4 for a
		// short-range IC/ID read, and 1 for plate recognition only. A value of 0 means there is
		// nothing to discard.
		int type = 0;
		String discardPassportNumber = null;
		int discardMeduimType = 0;
		boolean plateReg = false;
		//卡类
		if(readPassportNumberEvent.getDetectedPassEvent() != null){
			// An OBU read with an empty plate leaves the type at 0, so the method returns.
			if(readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU){
				if(readPassportNumberEvent.getDetectedPassEvent().getPlateNumber() != null && readPassportNumberEvent.getDetectedPassEvent().getPlateNumber().length() > 0){
					discardPassportNumber = readPassportNumberEvent.getDetectedPassEvent().getPlateNumber();
					type = Integer.parseInt("2");
					discardMeduimType = 6;
				}
			}else if(readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.IC || readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.ID){
				if(readPassportNumberEvent.getDetectedPassEvent().isLongDistance()){
					type = Integer.parseInt("2");
				}else{
					type = Integer.parseInt("4");
				}
				discardPassportNumber = readPassportNumberEvent.getPassportNumber();
				if(readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.IC){
					discardMeduimType = 0;
				}else{
					discardMeduimType = 1;
				}
			}
		}else if(session.getPlateRecognizedEvent() != null){
			type = Integer.parseInt("1");
			discardPassportNumber = session.getPassPlate();
			discardMeduimType = 6;
			// plateReg chooses plate string keys rather than InvalidPassportNumberKey, both for
			// local entries and on remote hosts.
			plateReg =  true;
		}
		if(type == 0){
			//不符合条件
			return ;
		}
		//获取该通道区域, 同一主机内的其他同区域并且相反的方向
		ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
		// Falls back to the config cache's channel-area map when the session has no channelArea
		// attribute.
		if(channelArea == null){
			channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(session.getPassChannel().getChannelNo());
		}
		//没有该通道区域
		if(channelArea == null){
			return ;
		}
		String key1;
		String key2;
		String key3;
		List<CarparkArea> areaList;
		boolean exit;
		// Exit lanes notify entry lanes and read the CHANNEL_ENTER_* strategy keys; entry lanes do
		// the reverse. A lane with both exit and enter areas is treated as an exit.
		if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()){
			//获取出口区域
			areaList = channelArea.getExitAreas();
			exit = true;
			key1 = "CHANNEL_ENTER_NOT_REG_SECS";
			key2 = "CHANNEL_ENTER_NOT_REG_MEDIUM";
			key3 = "CHANNEL_ENTER_NOT_REG_REF_EXIT";
		}else if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()){
			//获取入口区域
			areaList = channelArea.getEnterAreas();
			exit = false;
			key1 = "CHANNEL_EXIT_NOT_REG_SECS";
			key2 = "CHANNEL_EXIT_NOT_REG_MEDIUM";
			key3 = "CHANNEL_EXIT_NOT_REG_REF_ENTER";
		//空
		}else{
			return ;
		}
		String channelNo = session.getPassChannel().getChannelNo();
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();//所有通道
		Map<String, List<String>> areaChannelMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();//区域对应的通道
		Map<String, ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();//通道对应的区域
		/**********************获取本主机策略信息*************************/
		//获取通道
		Map<String,String> channelMaps = new LinkedHashMap<String, String>();
		// Collects target lanes from every listed area: the current lane is skipped, the lane's
		// own area must face the opposite direction, and it must be in the channel map. The
		// LinkedHashMap removes lanes shared by several areas and keeps their names for the reason
		// text.
		for(CarparkArea area : areaList){
			if(areaChannelMap == null) continue;
			List<String> channelNos = areaChannelMap.get(area.getArea_no());
			if(channelNos == null) continue;
			for(String c : channelNos){
				if(channelNo.equals(c)) continue;
				ChannelArea ca = channelAreaMap.get(c);
				if(exit){
					if(ca == null || ca.getEnterAreas() == null || ca.getEnterAreas().isEmpty()) continue;
				}else{
					if(ca == null || ca.getExitAreas() == null || ca.getExitAreas().isEmpty() ) continue;
				}
				CarparkChannel channel = channelMap.get(c);
				if(channel != null)
					channelMaps.put(channel.getChannel_no(), channel.getChannel_name());
			}
		}
		//解析策略值
		Map<String,Integer> chs = new HashMap<String, Integer>();
		// For each target lane, key1 gives seconds; values that are empty, unparseable or not
		// positive are skipped, as are lanes whose key2 media excludes the type. If key3 names a
		// lane other than NO_STR, the rule applies only when that lane is the current one. For
		// example, with E2 set to 30 seconds and a reference to exit X1, a pass at X1 yields
		// {E2:30} and a pass at X2 skips E2.
		if(!channelMaps.isEmpty()){
			for(String px : channelMaps.keySet()){
				String noHanleSec1 = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(px, key1);
				if(noHanleSec1 == null || noHanleSec1.length() <= 0) continue;
				int noHanleSec = 0;
				try{
					noHanleSec = Integer.parseInt(noHanleSec1);
					if(noHanleSec > 0){
						int dicardType = getDiscardmMeduimType(px, key2);
						//策略限定丢弃类型不存在当前凭证类型
						if(!Constants.isContains(dicardType, type)){
							noHanleSec = 0;
						}
					}
				}catch(Exception e){
				}
				if(noHanleSec > 0){
					String filterEnterChannelNo = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(px, key3);
					if(filterEnterChannelNo == null || filterEnterChannelNo.length() == 0 || Constants.NO_STR.equals(filterEnterChannelNo)){
					}else{
						//引用入口放行
						if(!channelNo.equals(filterEnterChannelNo)){
							continue;
						}
					}
					chs.put(px, noHanleSec);
				}
			}
		}
		if(chs.isEmpty()){
			return ;
		}
		/*****************其他车道主机通知发送信息**************************************/
		//获取主机对应的所有通知的channelNo
		Map<String,List<String>> hostChannelMap = new HashMap<String, List<String>>();//主机对应的通道
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();//所有主机
		// The deployment type 1 check selects host_use filtering and notifyHostOnline. Otherwise
		// net_mode filtering and RPC are used.
		boolean onlineDeploy =  ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() == null ? false : (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1);
		// Groups target lanes by managing host, and by the slave managing host when onlineDeploy
		// is true, so one lane can be listed under two hosts. Lanes whose host is not in hostMap
		// are dropped.
		for(String px : chs.keySet()){
			CarparkChannel channel = channelMap.get(px);
			if(channel == null) continue;
			String hostNo = channel.getManaged_host_no();
			if(hostNo != null && hostNo.length() > 0 && hostMap.get(hostNo) != null){
				List<String> ls = hostChannelMap.get(hostNo);
				if(ls == null){
					ls = new LinkedList<String>();
					hostChannelMap.put(hostNo, ls);
					ls.add(px);
				}else{
					if(!ls.contains(px)){
						ls.add(px);
					}
				}
			}
			if(onlineDeploy){
				//主备联网
				hostNo = channel.getSlave_managed_host_no();
				if(hostNo != null && hostNo.length() > 0 && hostMap.get(hostNo) != null){
					List<String> ls = hostChannelMap.get(hostNo);
					if(ls == null){
						ls = new LinkedList<String>();
						hostChannelMap.put(hostNo, ls);
						ls.add(px);
					}else{
						if(!ls.contains(px)){
							ls.add(px);
						}
					}
				}
			}
		}
		// Timestamp used only in the reason text for local entries and for each remote lane.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		//本机管理的通道直接在本地处理
		List<String> localList = hostChannelMap.remove(ServiceUtil.getServiceContext().getLocalHostNo());
		if(localList != null && !localList.isEmpty()){
			for(String ch : localList){
				Integer sec = chs.get(ch);
				if(sec == null || sec <= 0) continue;
				String reson = "["+now+"]: "+discardPassportNumber+"在"+session.getPassChannel().getChannel().getChannel_name()+"放行成功, "+sec+"秒内"+channelMaps.get(ch)+"丢弃";
				if(plateReg){
					// The local entry is keyed by the target lane ch.
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(
							"PASS_CHANNEL_DISCARD_PLATE_"+ch+":"+discardPassportNumber, 
							reson, 
							null, sec, TimeUnit.SECONDS);
				}else{
					InvalidPassportNumberKey invalidkey = new InvalidPassportNumberKey(ch, discardPassportNumber, discardMeduimType);
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(
							invalidkey, 
							reson, 
							null, sec, TimeUnit.SECONDS);
				}
			}
		}
		if(hostChannelMap.isEmpty()){
			return ;
		}
		//本机主机配置
		CarparkHost localHost = hostMap.get(ServiceUtil.getServiceContext().getLocalHostNo());
		if(localHost == null){
			return ;
		}
		/*****************本机主机分发信息**************************************/
		for(Map.Entry<String,List<String>> e : hostChannelMap.entrySet()){
			if(e.getValue() == null || e.getValue().isEmpty()){
				//没有待通知的主机通道 
				continue;
			}
			CarparkHost host = hostMap.get(e.getKey());
			if(onlineDeploy){
				if(host == null || host.getHost_use() == null || host.getHost_use().intValue() != 1){
					continue;
				}
			}else{
				//没有主机,或者主机与本地不在同一网络
				if(host == null || host.getNet_mode() == null || host.getNet_mode().intValue() != 1 
						|| localHost.getNet_mode() == null || localHost.getNet_mode().intValue() != 1){
					continue;
				}
			}
			DiscardPassportNumber number = new DiscardPassportNumber();
			number.setMediumType(discardMeduimType);
			number.setPassportNumber(discardPassportNumber);
			number.setPlateReg(plateReg);
			number.setChsList(new ArrayList<DiscardPassportNumber.Chs>(e.getValue().size()));
			for(String ch : e.getValue()){
				Integer sec = chs.get(ch);
				if(sec == null || sec <= 0) continue;
				String reson = "["+now+"]: "+discardPassportNumber+"在"+session.getPassChannel().getChannel().getChannel_name()+"放行成功, "+sec+"秒内"+channelMaps.get(ch)+"丢弃";
				DiscardPassportNumber.Chs cc = new DiscardPassportNumber.Chs();
				cc.setChannelNo(ch);
				cc.setDiscardReason(reson);
				cc.setDiscardSec(sec);
				number.getChsList().add(cc);
			}
			if(number.getChsList().isEmpty()){
				//没有待通知的主机通道 
				continue;
			}
			if(onlineDeploy){
				notifyHostOnline(host, number);
			}else{
				notifyHostByRpc(host, number);	
			}
		}
	}
	
	/**
	 * Sends only when the host is connected at this moment; otherwise the notice is dropped. The
	 * call runs on the worker pool so doFilter does not wait. A null factory skips the call, and a
	 * failed response is logged with the host name and the reason.
	 */
	private static void notifyHostByRpc(final CarparkHost host, final DiscardPassportNumber number){
		if(ServiceUtil.getServiceContext().isConected(host.getHost_no())){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
					if(rpc != null){
						CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
						ResultResponse reponse = rpcService.discardPassportNumber(number, new HashMap<>());
						if(!reponse.isSuccess()){
							ServiceLog.getLog().error("通知主机: "+host.getHost_name()
									+", 指定车道丢弃一段时间 "+ (number.getMediumType() == 6 ? "车牌: " : "卡号: ")+number.getPassportNumber() + "失败。原因: "+reponse.getResponseMsg());
						}
					}
				}
			});
		}
	}

	private static void notifyHostOnline(final CarparkHost host, final DiscardPassportNumber number){

	}
	
	/**
	 * Reads the lane's strategy value as an integer. A missing, empty or unparseable value returns
	 * 7.
	 */
	public static int getDiscardmMeduimType(String channelNo,String key){
		try{
			String v = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, key);
			if(v != null && v.length() > 0){
				return Integer.parseInt(v);
			}
		}catch(Exception eee){
		}
		return Integer.parseInt("7");
	}
}
