/*
 * Lets a main host hand a pass session over to the LAN host that manages the channel, adopting
 * that host's result instead of processing the vehicle locally. doFilter sorts the session into
 * one of several paths: data pushed with the read event, a manual trigger, a GUI plate correction,
 * or a plate recognition. The paths that query the remote host do so through
 * LanPassChannelHandleAction and block on an OperationFuture. Any usable reply is copied into the
 * session by setPassSessionData under a per-channel, per-session lock. The filter then returns
 * false so the chain stops, while on the query paths timeouts, errors and unsupported setups
 * return true so local processing continues. The remote session id is kept in the session
 * attribute "SLAVE_HOST_SESSIONID_" plus the host number, and doFilterGuiConfirm and
 * doLanRemoteModify both need it to reach the same remote session later.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.conn.udp.net.LanPassChannelHandleAction;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.vo.PassSessionData;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds no fields. All per-call state lives in PassSession attributes and in the shared service
 * context reached through ServiceUtil, so one instance can serve every channel.
 */
public class MainHostPassFilter implements PassFilter {

	public MainHostPassFilter(){
		
	}
	
	/**
	 * Returns true to let the chain go on to local processing, and false when this filter has
	 * settled the session. The checks run in a fixed order: temp sessions, missing read event,
	 * release flag, GUI correction, pushed data, manual trigger, user scan, card swipe, and then
	 * the plate query.
	 */
	@Override
	public boolean doFilter(PassSession session) throws Exception{
		// Temporary sessions are never synced with another host and always continue locally.
		if(session.isTempSession()){
			return true;
		}
		if(session.getReadPassportNumberEvent() == null){
			return true;//不是进入检查过滤链检查的，直接返回
		}
		
		if(session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null) {
			//确认放行后不再查询从盒子
			return true;
		}
		
		if(session.getAttribute("GUI_CONFIRM") != null) {
			//GUI将修正车牌传给盒子，以盒子校验结果作为GUI校验结果
			return doFilterGuiConfirm(session);
		}
		
		//同步非当前主机的在线车辆数据
		PassSessionData passSessionData =  session.getReadPassportNumberEvent().getPassSessionData();
		// Data that arrived with the read event is applied at once, with both messages and
		// confirmation enabled. The event's handler receives the session on success or null on
		// failure, so whoever pushed the data learns the outcome. False is returned either way,
		// and on failure the session is also canceled.
		if(passSessionData != null){
			OperationFutureHandler<PassSession> handler =  session.getReadPassportNumberEvent().getSetPassSessionDataHandler();
			if(setPassSessionData(session, passSessionData,true, true, passSessionData.getRegPlate())){
				if(handler != null){
					handler.setResult(session);
				}
			}else{
				session.setSessionState(PassSession.SessionState.CANCELED);
				if(handler != null){
					handler.setResult(null);
				}
			}
			return false;//处理了，直接返回false不进入后续处理流程
		}else if(session.getReadPassportNumberEvent().isManualTrigger()){
			//是人工放行的操作，可能有在线车辆需要处理
			if(session.getAttribute("StartNewManualSession") == null){
				session.setAttribute("StartNewManualSession", true);
				return doStartNewManualSession(session);
			}else{
				return true;
			}
		}else if(session.getReadPassportNumberEvent().isUserScan()) {
			//用户扫码进场，不需要同步从盒子保存的数据！
			return true;
		}else{
			// Card swipes never query the remote host. Only plate recognitions are matched against
			// the data the remote host holds.
			boolean isSwipCard = session.getPassChannel().isSwipeCard(session);
			
			if(isSwipCard){
				return true;//刷卡不查询从盒子数据
			}
			
			//当前是车牌识别才需要查询同步从盒子保存的数据
			PlateRecognizedEvent plateEvent = session.getPlateRecognizedEvent();
			// The session's own recognition event is preferred, and the read event's event is the
			// fallback. Without either there is no plate to ask about.
			if(plateEvent == null){
				plateEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent();
			}
			if(plateEvent == null){
				return true;
			}
	
			CarparkLocalConfig config =  ServiceUtil.getServiceContext().getCarparkLocalConfig();
			if(config == null){
				return true;
			}else if(!(config.getHost_use().intValue() == 1 && config.getNet_mode().intValue() == 2 && config.getCarpark_deploy_type().intValue() == 1)){
				return true;
			}
			
			String slaveHostNo = session.getPassChannel().getChannel().getSlave_managed_host_no();
			// An empty managing-host number, or one equal to the local host number, means this
			// host owns the channel, so there is nothing to ask.
			if(slaveHostNo == null || slaveHostNo.length() <= 0 || slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
				return true;//通道由其他主机管理时才需要处理
			}
			
			// The managing host must appear in the cached host map and must itself have host_use 1
			// and net_mode 2. Otherwise the vehicle is handled locally.
			CarparkHost host = (CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
			if(host == null || !(host.getHost_use().intValue() == 1 && host.getNet_mode().intValue() == 2)){
				return true;
			}
			if(isSwipCard){
				return true;
			}
			
			//主机：实时查询从盒子是否处理此车牌，如果从盒子已经处理，则根据从盒子状态执行
			//        如果从盒子未处理，则按本机处理
						
			String regPlate = plateEvent.getPlateNumber();
			// Built once here and reused as the plate label in every log line and InformationEvent
			// below.
			String tvMsg = "车牌: " + regPlate;		
			
			// A host counts as reachable only if it has a connected state and a LAN socket
			// address. Both unreachable cases raise the same level 3 information event and fall
			// back to local processing.
			HostSate hostSate =  ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(host.getHost_no());
			if(hostSate == null){
				//盒子未连接，正常处理并继续处理后续流程。
				String msg = session.getPassChannel().getChannel().getChannel_name() + ":控制设备[" + host.getHost_name() + "] 未连接，本机将处理" + tvMsg;
				ServiceLog.getLog().warn(msg);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
				return true;//继续处理后续流程。
			}else{
				if(hostSate.getLanSocketAddress() == null){
					//盒子未连接，正常处理并继续处理后续流程。
					String msg = session.getPassChannel().getChannel().getChannel_name() + ":控制设备[" + host.getHost_name() + "] 未连接，本机将处理" + tvMsg;
					ServiceLog.getLog().warn(msg);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
					return true;//继续处理后续流程。
				}
			}
			
			// At most two queries are sent, and a second one only follows when the first reply
			// says PROCESSING or PENDING. Every other outcome returns during the first pass. Each
			// attempt blocks for up to 7000 ms, so one plate can hold this thread for about 14
			// seconds in the worst case.
			for(int i =0;i<2;i++) {//最多查询两次
				OperationFuture<KeyValueEntry<String,PassSessionData>> future =  LanPassChannelHandleAction.queryPassSessionData(
						host.getHost_no(),
						hostSate.getLanSocketAddress(), 
						session.getPassChannel().getChannelNo(), regPlate, session.getSessionId(), plateEvent.getCarmeraRegTimeMills());
				try {
					long _loopTime = ServiceUtil.getServiceContext().currentTimeMillis();
					// A null entry is treated as a timeout, and the elapsed time is logged after
					// each attempt so slow replies can be spotted.
					KeyValueEntry<String, PassSessionData> entry = future.get(7000, TimeUnit.MILLISECONDS);
					ServiceLog.getLog().info("查询盒子处理" + tvMsg + " 耗时" + (ServiceUtil.getServiceContext().currentTimeMillis() - _loopTime) + "毫秒");
					if(entry == null){
						String msg = "查询" + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 处理状态超时! " + "本机将处理" + tvMsg;
						ServiceLog.getLog().warn(msg);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
						return true;//继续处理后续流程。
					}else {
						// A key starting with "discard:" means the remote host wants this plate
						// dropped. The session is canceled and invalidated on the channel, and
						// false stops the chain without any local handling.
						if(entry.getKey() != null && entry.getKey().startsWith("discard:")) {
							//要求丢弃此次会话
							session.setSessionState(PassSession.SessionState.CANCELED);
							session.getPassChannel().invalidateSession(session);
							
							ServiceLog.getLog().info("停车盒子要求丢弃此车牌: " + regPlate + ", " + entry.getKey());
							
							return false;
						}else {
							PassSessionData _passSessionData = entry.getValue();
							// A reply without session data carries its failure reason in the key.
							// The reason is added to the message only when it is non-empty.
							if(_passSessionData == null){
								String errMsg = entry.getKey();
								if(errMsg == null || errMsg.length() == 0){
									errMsg = "";
								}else{
									errMsg = "原因：" + errMsg;
								}
								String msg = "查询" + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 处理状态失败! " + errMsg + " 本机将处理" + tvMsg;
								ServiceLog.getLog().warn(msg);
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
								return true;//继续处理后续流程。
							}else{
								if(_passSessionData.getSessionStateName() == null || _passSessionData.getSessionStateName().length() == 0){
									String msg = "查询" + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 处理状态失败!  响应缺少状态信息! 本机将处理: " + tvMsg;
									ServiceLog.getLog().warn(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
									return true;//继续处理后续流程。
								} else if(PassSession.SessionState.PROCESSING.name().equals(_passSessionData.getSessionStateName()) || PassSession.SessionState.PENDING.name().equals(_passSessionData.getSessionStateName())){
									if(i == 0){
										String msg = session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 正在处理" + tvMsg;
										ServiceLog.getLog().warn(msg + ", 处理已超过4S，请检查");
										ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 1));
										continue;//开始循环第二次处理会话！
									}else if(i == 1){
										//改为本机处理，不再由从盒子处理！
										String msg = session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 处理时间超时！本机将处理" + tvMsg;
										ServiceLog.getLog().warn(msg);
										ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
										return true;
									}
								}
								// Reached only for states other than PROCESSING and PENDING.
								// Messages and plate confirmation are both enabled.
								// setPassSessionData returns false for any state it does not
								// handle, which is reported below as an unknown state.
								if(setPassSessionData(session, _passSessionData,true,true, regPlate)){
									// Remembers the remote session id so that later GUI plate
									// corrections and remote modifications can address the same
									// remote session.
									session.setAttribute("SLAVE_HOST_SESSIONID_" + host.getHost_no(), String.valueOf(_passSessionData.getSessionId()));//记录盒子会话号，供后续修改放行信息使用
									
									// The camera recognition time is logged as yyyy-MM-dd
									// HH:mm:ss. It is left blank when the camera supplied none.
									ServiceLog.getLog().info("盒子已处理：" + tvMsg + ", 车牌识别时间(相机)：" + (plateEvent.getCarmeraRegTimeMills() == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(plateEvent.getCarmeraRegTimeMills()))));
									return  false;
								}else{
									String msg = session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 返回未知的处理状态" + _passSessionData.getSessionStateName() + "！本机将处理" + tvMsg;
									ServiceLog.getLog().warn(msg);
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
									return true;//继续处理后续流程。
								}
							}
						}						
					}
				} catch (Throwable e) {
					// The future's own recorded exception takes precedence over the caught one
					// when present, so the message shows the failure recorded by the operation
					// itself.
					Throwable ex = e;
					if(future.getException() != null){
						ex = future.getException();
					}
					String msg = "查询" + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 处理状态异常! 原因: " + ex.getMessage() + "，本机将处理 " + tvMsg;
					ServiceLog.getLog().warn(msg);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
					return true;//继续处理后续流程。
				} 
			}//end
		}
		return true;
	}

	/**
	 * Asks the managing host to open a manual-confirm window for this channel and takes over its
	 * session. Returns false only when the remote host opened the window and its data was applied.
	 * It uses the same config, host and connection checks as doFilter, plus a version check and a
	 * logged-in operator.
	 */
	private boolean doStartNewManualSession(PassSession session) throws Exception{
		CarparkLocalConfig config =  ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config == null){
			return true;
		}else if(!(config.getHost_use().intValue() == 1 && config.getNet_mode().intValue() == 2 && config.getCarpark_deploy_type().intValue() == 1)){
			return true;
		}
		
		String slaveHostNo = session.getPassChannel().getChannel().getSlave_managed_host_no();
		if(slaveHostNo == null || slaveHostNo.length() <= 0 || slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			return true;//通道由其他主机管理时才需要处理
		}
		
		CarparkHost host = (CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
		if(host == null || !(host.getHost_use().intValue() == 1 && host.getNet_mode().intValue() == 2)){
			return true;
		}
		
		HostSate hostSate =  ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(host.getHost_no());
		if(hostSate == null){
			return true;//盒子未连接，正常处理并继续处理后续流程。
		}else{
			if(hostSate.getLanSocketAddress() == null){
				return true;//盒子未连接，正常处理并继续处理后续流程。
			}
		}
		
		// A connected host that reports no version is treated as unable to open the remote window.
		if(hostSate.getVer() == null || hostSate.getVer().length() == 0){
			return true;
		}else{
			//某盒子版本不支持改项功能！
			UpgradeService upgradeService = (UpgradeService)ServiceUtil.getServiceContext().getService(UpgradeService.class);
			// compareVersion below zero means the host is older than 6.2.6.38. Such a host gets no
			// remote request, and the local window opens instead.
			if(upgradeService.compareVersion(hostSate.getVer(), "6.2.6.38") < 0){
				return true;//继续执行本机的后续流程
			}
		}
		
		ApplicationService appSerivce = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		UserSession userSession = appSerivce.getUserSession();
		// The request carries the operator's code, name and duty number. Without a logged-in user
		// session there is nothing to send, so the window opens locally.
		if(userSession == null){
			return true;//正常处理并继续处理后续流程。
		}
		
		Map<String, String> paramMap = new HashMap<String,String>();
		paramMap.put("channelNo", session.getPassChannel().getChannelNo());
		// refSessionId links the remote window to this local session id.
		paramMap.put("refSessionId",String.valueOf(session.getSessionId()));
		paramMap.put("opUserCode", userSession.getUser().getUser_code());
		paramMap.put("opUserName", userSession.getUser().getUser_name());
		if(userSession.getDutyNumber() != null){
			paramMap.put("dutyNumber", userSession.getDutyNumber().getDuty_no());
		}
		
		// The input-prompt placeholder text is not a plate, so inputPlate is sent only when the
		// operator actually typed something.
		if(!"请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			paramMap.put("inputPlate", session.getReadPassportNumberEvent().getPassportNumber());
		}
		
		OperationFuture<KeyValueEntry<String,PassSessionData>> future =  LanPassChannelHandleAction.doLanStartManualConfirmSession(
																		hostSate.getHostNo(),
																		hostSate.getLanSocketAddress(), 
																		paramMap);
		
		try {
			// Waits up to 6000 ms. A null entry, a missing payload or any state other than
			// OPEN_DIALOG all end with the local window being opened.
			KeyValueEntry<String, PassSessionData> entry = future.get(6000, TimeUnit.MILLISECONDS);
			if(entry == null){
				String msg = session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 启动人工放行窗口操作超时! 本机将启动新窗口。";
				ServiceLog.getLog().warn(msg);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
				return true;
			}
			PassSessionData passSessionData = entry.getValue();
			if(passSessionData == null){
				String errMsg = entry.getKey();
				if(errMsg == null || errMsg.length() == 0){
					errMsg = "";
				}else{
					errMsg = "原因：" + errMsg;
				}
				String msg = session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 启动人工放行窗口失败! 本机将启动新窗口。";
				ServiceLog.getLog().warn(msg);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
				return true;
			}else if(!PassSession.SessionState.OPEN_DIALOG.name().equals(passSessionData.getSessionStateName())){
				String msg = session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 启动人工放行窗口返回错误窗口状态! 本机将启动新窗口。";
				ServiceLog.getLog().warn(msg);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
				return true;
			}else{
				// Forbid messages are off and confirmation is on. For OPEN_DIALOG this installs
				// the judge filter, extends the session timeout and fires ConfirmPassEvent. The
				// plate comparison is skipped because the session is a manual trigger.
				boolean success = MainHostPassFilter.setPassSessionData(session,passSessionData,false, true, null);
				if(!success){
					return true;
				}else{
					// Stores the remote session id only after the data was applied, so a failed
					// apply leaves no link to the remote session.
					session.setAttribute("SLAVE_HOST_SESSIONID_" + host.getHost_no(), String.valueOf(passSessionData.getSessionId()));
					return false;
				}
			}
		} catch (Throwable e) {
			Throwable ex = e;
			if(future.getException() != null){
				ex = future.getException();
			}
			String msg = session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 启动人工放行窗口失败! 原因: " + ex.getMessage() + "，本机将启动新窗口。 ";
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
			return true;
		} 	
	}
	
	
	/**
	 * Sends the GUI's corrected plate to the managing host as a passPlate modification of the
	 * remote session, then adopts whatever the host returns. This lets the host's check stand as
	 * the GUI's check. Returns false only when the reply was applied.
	 */
	private boolean doFilterGuiConfirm(PassSession session) throws Exception{
		CarparkLocalConfig config =  ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config == null){
			return true;
		}else if(!(config.getHost_use().intValue() == 1 && config.getNet_mode().intValue() == 2 && config.getCarpark_deploy_type().intValue() == 1)){
			return true;
		}
		
		String slaveHostNo = session.getPassChannel().getChannel().getSlave_managed_host_no();
		if(slaveHostNo == null || slaveHostNo.length() <= 0 || slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			return true;//通道由其他主机管理时才需要处理
		}
		
		CarparkHost host = (CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
		if(host == null || !(host.getHost_use().intValue() == 1 && host.getNet_mode().intValue() == 2)){
			return true;
		}
		
		HostSate hostSate =  ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(host.getHost_no());
		if(hostSate == null){
			return true;
		}else{
			if(hostSate.getLanSocketAddress() == null){
				return true;
			}
		}
		
		// The id must have been recorded earlier by doFilter or doStartNewManualSession. Without
		// it the remote host has no session to modify, and the correction is handled locally.
		String remoteSessionId = (String)session.getAttribute("SLAVE_HOST_SESSIONID_" + host.getHost_no());
		if(remoteSessionId == null || remoteSessionId.length() ==0) {
			return true;
		}
		
		String plateNumber = session.getReadPassportNumberEvent().getPlateNumber();
		// Only a plate of 7 or 8 characters is forwarded. Anything else, including null, is
		// processed locally.
		if(plateNumber == null || !(plateNumber.length() == 7 || plateNumber.length() == 8)) {
			return true;//不是车牌
		}
		
		int passportMediumType = session.getReadPassportNumberEvent().getPassportMediumType();
		String passportNumber = session.getReadPassportNumberEvent().getPassportNumber();
		String qprPassportNumber = session.getReadPassportNumberEvent().getQueryPreseceRecordPassportNumber();
		Map<String,String> paramMap = new HashMap<String,String>();
		paramMap.put("channelNo", session.getPassChannel().getChannelNo());
		paramMap.put("passSessionId", remoteSessionId);
		// The medium type and the raw and query passport numbers are sent with the corrected plate
		// so the remote host can rerun its check on the same inputs.
		paramMap.put("passportMediumType", String.valueOf(passportMediumType));
		paramMap.put("passportNumber", passportNumber);
		if(qprPassportNumber != null && qprPassportNumber.length() > 0){
			paramMap.put("qprPassportNumber", qprPassportNumber);
		}
		if(plateNumber != null && plateNumber.length() > 0){
			paramMap.put("plateNumber", plateNumber);
		}
		
		paramMap.put("modifyItem","passPlate");
		paramMap.put("modifyValue",(plateNumber == null || plateNumber.length() ==0) ? passportNumber : plateNumber);
		
		String tMsg = null;
		String tPlate;
		// Chooses the label used in the log text. A query passport number wins and is labelled as
		// a match; otherwise the plate, or failing that the passport number, is labelled as a
		// modification. For example, a non-empty query number "X" gives tPlate "X" with the match
		// label.
		if(qprPassportNumber != null && qprPassportNumber.length() > 0) {
			tPlate = qprPassportNumber;
			tMsg = "匹配";
		}else if(plateNumber != null && plateNumber.length() > 0) {
			tPlate = plateNumber;
			tMsg = "修改";
		}else {
			tPlate = passportNumber;
			tMsg = "修改";
		}
		
		OperationFuture<KeyValueEntry<String,PassSessionData>> future = LanPassChannelHandleAction.doLanUpdateConfirmPassInfo(hostSate.getHostNo(),
				hostSate.getLanSocketAddress(),paramMap);
		try {
			KeyValueEntry<String, PassSessionData> entry = future.get(6000, TimeUnit.MILLISECONDS);
			// A timeout is only logged, with no information event, whereas the failure paths below
			// also notify listeners.
			if(entry == null){
				String msg = tMsg + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 车牌操作超时! 本机将处理车牌: " + tPlate;
				ServiceLog.getLog().warn(msg);
				return true;//不影响后续处理
			}
			PassSessionData passSessionData = entry.getValue();
			if(passSessionData == null){
				String errMsg = entry.getKey();
				if(errMsg == null || errMsg.length() == 0){
					errMsg = "";
				}else{
					errMsg = "原因：" + errMsg;
				}
				
				String msg =  tMsg + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 车牌操作失败! " + errMsg + " 本机将处理车牌: " + tPlate;
				ServiceLog.getLog().warn(msg);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
				return true;//不影响后续处理
			}else{
				// No forbid messages and no plate confirmation: the reply is applied silently,
				// because the GUI that sent the correction is already showing the session.
				boolean success = MainHostPassFilter.setPassSessionData(session,passSessionData,false, false, plateNumber);
				if(!success){
					return true;
				}else{
					return false;
				}
			}
		} catch (Throwable e) {
			Throwable ex = e;
			if(future.getException() != null){
				ex = future.getException();
			}
			String msg =  tMsg + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 车牌操作失败! 原因: " + ex.getMessage() + "，本机将处理车牌: " + tPlate;
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
			return true;//不影响后续处理
		} 
	}
	
	
	/**
	 * 
	 * @param session
	 * @param passSessionData 
	 * @param throwMsg 是否发出禁止通行消息
	 * @param throwConfirm 是否校验车牌并发出确认放行事件
	 * @param plateNumber 识别主机识别的车牌
	 * @return
	 */
	public static boolean setPassSessionData(PassSession session,	PassSessionData passSessionData,final boolean throwMsg,final boolean throwConfirm, String plateNumber){
		if(session == null || passSessionData == null){
			return false;
		}
		
		boolean isSwipeCard = session.getPassChannel().isSwipeCard(session);
		boolean isManual = session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger();
		
		KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
		// The lock comes from the key lock manager and is keyed by channel number and session id,
		// so two updates to the same session cannot interleave. The finally block releases it on
		// every path, including the returns inside the synchronized block.
		Object lockKey = ServiceUtil.getConfirmDialogHandelrLock(keyLockManager,session.getPassChannel().getChannelNo(),session.getSessionId());
		try{
			synchronized (lockKey) {				
				// The plate comparison runs only when confirmation is requested, the remote plate
				// is non-empty, and the session is neither a card swipe nor a manual trigger.
				if(throwConfirm && passSessionData.getRegPlate() != null && passSessionData.getRegPlate().length() > 0 && !isSwipeCard && !isManual) {
					//检查盒子处理的车牌是否与本机识别的一致
					PlateRecognizedEvent plateRecognizedEvent = session.getPlateRecognizedEvent();
					if(plateRecognizedEvent == null){
						plateRecognizedEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent();
					}
					// When the remote plate differs from the local primary recognition, the other
					// cameras' results on the same event are searched for the remote plate before
					// the data is declared inconsistent.
					if(plateRecognizedEvent != null && !passSessionData.getRegPlate().equals(plateRecognizedEvent.getPlateNumber())) {
						PlateRecognizedEvent matchedEvent = null;
						if(plateRecognizedEvent.getMutiCameraRecognizedEventList() != null && !plateRecognizedEvent.getMutiCameraRecognizedEventList().isEmpty()) {
							for(PlateRecognizedEvent e : plateRecognizedEvent.getMutiCameraRecognizedEventList()) {
								if(passSessionData.getRegPlate().equals(e.getPlateNumber())) {
									//其他相机识别到了盒子处理的车牌，直接按停车盒子处理吧！
									matchedEvent = e;
									break;
								}
							}
						}
						
						if(matchedEvent != null) {
							ServiceLog.getLog().info("通道：" +  session.getPassChannel().getChannel().getChannel_name()
									+ "出现多个相机识别到了不同车牌，电脑处理为: " + plateRecognizedEvent.getPlateNumber() + ", 停车盒子处理为: " + passSessionData.getRegPlate() + ", 这将以停车盒子处理为准");
							
							plateNumber = matchedEvent.getPlateNumber();//后续消息使用此车牌
						
							// Rebuilds the multi-camera list around the matched event. A map keyed
							// by plate gathers the old primary and all alternates, then the new
							// primary is removed from it. For example, primary A with alternates B
							// and C and a remote plate B gives primary B with alternates A and C.
							// Duplicate plates collapse into one entry.
							Map<String,PlateRecognizedEvent> plateE = new HashMap<String,PlateRecognizedEvent>();
							plateE.put(plateRecognizedEvent.getPlateNumber(), plateRecognizedEvent);
							if(plateRecognizedEvent.getMutiCameraRecognizedEventList() != null && !plateRecognizedEvent.getMutiCameraRecognizedEventList().isEmpty()) {
								for(PlateRecognizedEvent e : plateRecognizedEvent.getMutiCameraRecognizedEventList()) {
									plateE.put(e.getPlateNumber(), e);
								}
							}
							plateRecognizedEvent = matchedEvent;//电脑端改用停车盒子设置的车牌来！
							plateE.remove(plateRecognizedEvent.getPlateNumber());//不再需要了，避免重复记录到多个相机识别到的车牌
							
							if(!plateE.isEmpty()){
								plateRecognizedEvent.setMutiCameraRecognizedEventList(plateE.values());
							}else {
								plateRecognizedEvent.setMutiCameraRecognizedEventList(null);
							}
							
							// The matched event replaces the old one only where an event was
							// already set, so a slot that was empty stays empty.
							if(session.getPlateRecognizedEvent() != null) {
								session.setPlateRecognizedEvent(plateRecognizedEvent);
							}
							if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().getPlateRecognizedEvent() != null) {
								session.getReadPassportNumberEvent().setPlateRecognizedEvent(plateRecognizedEvent);
							}
						}else {
							// No local camera saw the remote plate. A level 3 warning is raised
							// and the existing events' plate numbers are overwritten in place, so
							// the remote plate is used from here on.
							String msg  = session.getPassChannel().getChannel().getChannel_name() +": 盒子放行处理车牌: " + passSessionData.getRegPlate() + ", 但电脑未接收到此车牌！本机接收到的车牌：" + plateRecognizedEvent.getPlateNumber() + ", 车牌不一致！";
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
							ServiceLog.getLog().warn(msg);
							
							if(session.getPlateRecognizedEvent() != null) {
								session.getPlateRecognizedEvent().setPlateNumber(passSessionData.getRegPlate());
							}
							if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().getPlateRecognizedEvent() != null) {
								session.getReadPassportNumberEvent().getPlateRecognizedEvent().setPlateNumber(passSessionData.getRegPlate());
							}
							
							//后续使用停车盒子处理的车牌
							plateNumber = passSessionData.getRegPlate();
						}

						
					}
				}
				
				// Label used in the forbid messages below: the card number for swipes, otherwise
				// the plate as possibly corrected above.
				String tvMsg;
				if(isSwipeCard){
					String cardNo = session.getReadPassportNumberEvent().getPassportNumber();
					tvMsg = "卡号: " + cardNo;
				}else{
					String cardNo = null;
					tvMsg = "车牌: " + plateNumber;
				}
				// Each exception list is replaced as a whole only when both the remote and the
				// local lists exist. A null remote list leaves the local one as it was.
				if(passSessionData.getConfirmPassExceptions() != null && session.getConfirmPassExceptions() != null){
					session.getConfirmPassExceptions().clear();
					session.getConfirmPassExceptions().addAll(passSessionData.getConfirmPassExceptions());
				}
				if(passSessionData.getForbidPassExceptions() != null && session.getForbidPassExceptions() != null){
					session.getForbidPassExceptions().clear();
					session.getForbidPassExceptions().addAll(passSessionData.getForbidPassExceptions());
				}
				if(passSessionData.getAllowPassExceptions() != null && session.getAllowPassExcetpions() != null){
					session.getAllowPassExcetpions().clear();
					session.getAllowPassExcetpions().addAll(passSessionData.getAllowPassExceptions());
				}
				
				if(passSessionData.getPassTime() != null){
					session.setAttribute("passTime", passSessionData.getPassTime());
				}
				
				// The match-record attribute is removed when the remote host has none, so a match
				// from an earlier step cannot survive into this session.
				if(passSessionData.getLastMatchPassRecord() == null){
					session.removeAttribute("NO_ENTRY_MARCH_RECORD");
				}else{
					session.setAttribute("NO_ENTRY_MARCH_RECORD",passSessionData.getLastMatchPassRecord());
				}
				
				//会话已取消
				if(PassSession.SessionState.CANCELED.name().equals(passSessionData.getSessionStateName())){
					// Scans the forbid list just copied from the remote data and, only when
					// throwMsg is set, announces the first type between 1 and 6 at level 4. Other
					// types are skipped. The session is canceled either way, and true reports that
					// the data was applied.
					for(Integer forbidType : session.getForbidPassExceptions()){
						if(forbidType == 1){
							if(throwMsg){
								String msg = session.getPassChannel().getChannel().getChannel_name() + ", " + tvMsg + ", 无权限，禁止通行";
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 4));
							}
							break;
						}else if(forbidType == 2){
							if(throwMsg){
								String msg = session.getPassChannel().getChannel().getChannel_name() + ", " + tvMsg + ", 重复入场";
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 4));
							}
							break;
						}else if(forbidType == 3){
							if(throwMsg){
								String msg = session.getPassChannel().getChannel().getChannel_name() + ", " + tvMsg + ", 未入场";
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 4));
							}
							break;
						}else if(forbidType == 4){
							if(throwMsg){
								String msg = session.getPassChannel().getChannel().getChannel_name() + ", " + tvMsg + ", 月卡已过期";
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 4));
							}
							break;
						}else if(forbidType == 5){
							if(throwMsg){
								String msg = session.getPassChannel().getChannel().getChannel_name() + ", " + tvMsg + ", 停车位已满，禁止入场";
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 4));
							}
							break;
						}else if(forbidType == 6){
							if(throwMsg){
								String msg = session.getPassChannel().getChannel().getChannel_name() + ", " + tvMsg + ", 黑名单车，禁止通行";
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 4));
							}
							break;
						}
					}
					session.setSessionState(PassSession.SessionState.CANCELED);
					return true;
				}else if(PassSession.SessionState.WAIT_PAY.name().equals(passSessionData.getSessionStateName()) ||
						PassSession.SessionState.OPEN_DIALOG.name().equals(passSessionData.getSessionStateName())){
					//缴费与操作框状态
					session.setChargeFilter(ServiceUtil.getServiceContext().getPassFilterChain().getChargePassFilter());
					//同步数据！！！！		
					if(passSessionData.getAreaPresenceRecordMap() != null){
						session.setAttribute("areaPresenceRecordMap",passSessionData.getAreaPresenceRecordMap());
					}else{
						// Uses an empty LinkedHashMap rather than removing the attribute, so
						// readers of areaPresenceRecordMap always find a map.
						session.setAttribute("areaPresenceRecordMap",new LinkedHashMap<>());
					}
					if(passSessionData.getTakeChargeRecord() != null){
						session.setAttribute("takeChargeRecord",passSessionData.getTakeChargeRecord());
					}else{
						session.removeAttribute("takeChargeRecord");
					}
					if(passSessionData.getOccupyChargeRecord() != null){
						session.setAttribute("occupyChargeRecord",passSessionData.getOccupyChargeRecord());
					}else{
						session.removeAttribute("occupyChargeRecord");
					}
					if(passSessionData.getChangePassTypeRecord() != null){
						session.setAttribute("changePassTypeRecord",passSessionData.getChangePassTypeRecord());
					}else{
						session.removeAttribute("changePassTypeRecord");
					}
					if(passSessionData.getExistMutiCarCount() != null){
						session.setAttribute("EXIST_MUTI_CAR_COUNT",passSessionData.getExistMutiCarCount());
					}else{
						session.removeAttribute("EXIST_MUTI_CAR_COUNT");
					}
					if(passSessionData.getExistMutiCarEnterRecords() != null){
						session.setAttribute("existMutiCarEnterRecords",passSessionData.getExistMutiCarEnterRecords());
					}else{
						session.removeAttribute("existMutiCarEnterRecords");
					}
					// The default car type is only ever set, never removed, so an earlier value
					// survives when the remote value is empty.
					if(passSessionData.getDefaultCarTypeNo() != null && passSessionData.getDefaultCarTypeNo().length() > 0){
						session.setAttribute("DEFAULT_CARTYPE_NO",passSessionData.getDefaultCarTypeNo());
					}
					if(passSessionData.getCost() != null){
						session.setAttribute("pass_cost",passSessionData.getCost());
					}else{
						//无费用时设为零费用
						Cost zeroCost = new Cost();
						zeroCost.setShouldCharged(Cost.ZERO);
						zeroCost.setCash(Cost.ZERO);
						zeroCost.setDeduct_money(Cost.ZERO);
						session.setAttribute("pass_cost",zeroCost);
					}
					// Passport, passport type, car type, owner and visit car keep their local
					// values when the remote value is null. The database passport and its type are
					// always overwritten, so a null remote value clears them.
					if(passSessionData.getPassport() != null){
						session.setPassport(passSessionData.getPassport());
					}
					if(passSessionData.getPassportType() != null){
						session.setPassportType(passSessionData.getPassportType());
					}
					
					if(passSessionData.getCarType() != null){
						session.setCarType(passSessionData.getCarType());
					}
					if(passSessionData.getCarOwner() != null){
						session.setCarOwner(passSessionData.getCarOwner());
					}
					if(passSessionData.getVisitCar() != null){
						session.setVisitCar(passSessionData.getVisitCar());
					}
					if(passSessionData.getDatabasePassport() != null){
						session.setDatabasePassport(passSessionData.getDatabasePassport());
					}else{
						session.setDatabasePassport(null);
					}
					if(passSessionData.getDatabasePassportType() != null){
						session.setDatabasePassportType(passSessionData.getDatabasePassportType());
					}else{
						session.setDatabasePassportType(null);
					}
	
					// The read event is updated so later filters see the remote host's passport
					// identity. The query passport number is cleared when empty, while the other
					// fields keep their local values.
					if(passSessionData.getPassportMediumType() != null){
						session.getReadPassportNumberEvent().setPassportMediumType(passSessionData.getPassportMediumType());
					}
					if(passSessionData.getPassportNumber() != null && passSessionData.getPassportNumber().length() > 0){
						session.getReadPassportNumberEvent().setPassportNumber(passSessionData.getPassportNumber());
					}
					if(passSessionData.getQprPassportNumber() != null && passSessionData.getQprPassportNumber().length() > 0){
						session.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(passSessionData.getQprPassportNumber());
					}else {
						session.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(null);
					}
					if(passSessionData.getPlateNumber() != null && passSessionData.getPlateNumber().length() > 0){
						session.getReadPassportNumberEvent().setPlateNumber(passSessionData.getPlateNumber());
					}
					
					if(passSessionData.getEscapeOrder() != null) {
						session.setAttribute("ESCAPE_ORDER", passSessionData.getEscapeOrder());
					}else {
						session.removeAttribute("ESCAPE_ORDER");
					}
					// Marks the session as filled from the remote host's data.
					session.setAttribute("CONFIRM_SESSION_DATA_FROM_BOX", Boolean.TRUE);
					// WAIT_PAY only records the time and switches state. OPEN_DIALOG also installs
					// the judge filter and, when confirmation is requested, extends the timeout to
					// 15 minutes (900000 ms) and fires ConfirmPassEvent so the local confirm
					// window opens.
					if(PassSession.SessionState.WAIT_PAY.name().equals(passSessionData.getSessionStateName())){
						session.setAttribute("PLAY_HANDLE_SESSION_MILLS", ServiceUtil.getServiceContext().currentTimeMillis());
						session.setSessionState(PassSession.SessionState.WAIT_PAY);
					}else{
						session.setAttribute("PLAY_HANDLE_SESSION_MILLS", ServiceUtil.getServiceContext().currentTimeMillis());
						session.setConfirmPassFilter(getPassJudgeFilter(ServiceUtil.getServiceContext().getPassFilterChain()));
						session.setSessionState(PassSession.SessionState.OPEN_DIALOG);
						if(throwConfirm) {
							session.resetSessionTimeoutMills((int)TimeUnit.MINUTES.toMillis(15));//重置超时时间！！！
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new ConfirmPassEvent(session.getPassChannel(),session));
						}
					}
					return true;
				}else if(PassSession.SessionState.WAIT_CAR_LEAVE.name().equals(passSessionData.getSessionStateName()) ||
						PassSession.SessionState.CAR_LEAVING.name().equals(passSessionData.getSessionStateName()) ||
						PassSession.SessionState.CAR_LEFT.name().equals(passSessionData.getSessionStateName())){
					//车辆离场状态
					session.setChargeFilter(ServiceUtil.getServiceContext().getPassFilterChain().getChargePassFilter());//费用计算器
					session.setConfirmPassFilter(getPassJudgeFilter(ServiceUtil.getServiceContext().getPassFilterChain()));//放行判定过滤器
					
					if(passSessionData.getPassRecordList() != null && !passSessionData.getPassRecordList().isEmpty()){
						session.setAttribute("SAVED_PASSRECORD_LIST", passSessionData.getPassRecordList());
					}
					if(passSessionData.getSavedPassRecordMills() != null){
						// The remote value is added to this session's creation time. For example,
						// a creation time of 1000000 and a remote value of 2500 store 1002500.
						session.setAttribute("SAVED_PASSRECORD_MILLS",session.getCreatedTimeMills() + passSessionData.getSavedPassRecordMills());
					}
					if(passSessionData.getCost() != null){
						session.setAttribute("pass_cost",passSessionData.getCost());
					}
					session.setSessionState(PassSession.SessionState.CAR_LEAVING);
					return true;
				}
			}
		}finally{
			keyLockManager.releaseLock(lockKey);
		}
		// Reached only when the state name matched none of the handled groups, and nothing about
		// the session state was changed.
		return false;
	}

	/**
	 * 获取一个判定过滤器
	 * @param chain
	 * @return
	 */
	private static PassJudgeFilter getPassJudgeFilter(PassFilterChain chain){
		Enumeration<PassFilter> filters= chain.getPassFilters();
		while(filters.hasMoreElements()){
			PassFilter filter = filters.nextElement();
			if(filter instanceof PassJudgeFilter){
				return (PassJudgeFilter)filter;
			}
		}
		return null;
	}



	/**
	 * Asks the managing host to change one item of the linked remote session and applies the reply
	 * silently. Unlike the filter methods, true here means the change was made and applied, and
	 * every timeout, error or unsupported setup returns false. It runs the same config, host,
	 * connection and stored-session-id checks.
	 */
	public static boolean doLanRemoteModify(PassSession session,String modifyItem, String modifyValue) {
		if(session == null || modifyItem == null || modifyItem.length() == 0 || modifyValue == null || modifyValue.length() == 0){
			return false;
		}
		CarparkLocalConfig config =  ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config == null){
			return false;
		}else if(!(config.getHost_use().intValue() == 1 && config.getNet_mode().intValue() == 2 && config.getCarpark_deploy_type().intValue() == 1)){
			return false;
		}
		
		String slaveHostNo = session.getPassChannel().getChannel().getSlave_managed_host_no();
		if(slaveHostNo == null || slaveHostNo.length() <= 0 || slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			return false;//通道由其他主机管理时才需要处理
		}
		
		CarparkHost host = (CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
		if(host == null || !(host.getHost_use().intValue() == 1 && host.getNet_mode().intValue() == 2)){
			return false;
		}
		
		HostSate hostSate =  ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(host.getHost_no());
		if(hostSate == null){
			return false;
		}else{
			if(hostSate.getLanSocketAddress() == null){
				return false;
			}
		}
		
		// Needs the remote session id stored by an earlier successful sync. Without it no remote
		// change is attempted.
		String remoteSessionId = (String)session.getAttribute("SLAVE_HOST_SESSIONID_" + host.getHost_no());
		if(remoteSessionId == null || remoteSessionId.length() ==0) {
			return false;
		}
		
		Map<String,String> paramMap = new HashMap<String,String>();
		paramMap.put("channelNo", session.getPassChannel().getChannelNo());
		paramMap.put("passSessionId", remoteSessionId);
		paramMap.put("modifyItem",modifyItem);
		paramMap.put("modifyValue",modifyValue);

		OperationFuture<KeyValueEntry<String,PassSessionData>> future = LanPassChannelHandleAction.doLanUpdateConfirmPassInfo(hostSate.getHostNo(),
				hostSate.getLanSocketAddress(),paramMap);
		try {
			// Waits up to 6000 ms. A timeout is only logged, while failures also raise a level 3
			// information event.
			KeyValueEntry<String, PassSessionData> entry = future.get(6000, TimeUnit.MILLISECONDS);
			if(entry == null){
				String msg = "修改" + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 放行信息超时! ";
				ServiceLog.getLog().warn(msg);
				return false;
			}
			PassSessionData passSessionData = entry.getValue();
			if(passSessionData == null){
				String errMsg = entry.getKey();
				if(errMsg == null || errMsg.length() == 0){
					errMsg = "";
				}else{
					errMsg = "原因：" + errMsg;
				}
				
				String msg = "修改" + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 放行信息失败! " + errMsg;
				ServiceLog.getLog().warn(msg);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
				return false;
			}else{
				// Uses the session's pass plate as the plate label, with forbid messages and
				// confirmation both off.
				boolean success = MainHostPassFilter.setPassSessionData(session,passSessionData,false,false, session.getPassPlate());
				if(!success){
					return false;
				}else{
					return true;
				}
			}
			
		} catch (Throwable e) {
			Throwable ex = e;
			if(future.getException() != null){
				ex = future.getException();
			}
			String msg =  "修改" + session.getPassChannel().getChannel().getChannel_name() + "的控制设备[" + host.getHost_name() + "] 放行信息失败! 原因: " + ex.getMessage();
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(),msg, 3));
			return false;
		} 
	}
}
