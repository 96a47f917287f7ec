/*
 * Decides whether an outside parking platform lets a car enter a level-1 area, and may switch the
 * session's passport type to a shared type. doFilter runs a chain of early returns that let the
 * session pass untouched unless every condition holds: the strategy value is "1", a cloud link and
 * senseless pay are present, and config key 8 exists. On entry it builds a plate number and type
 * code. It then sends the check either to doServerYongchengPlateCheck in this process or to the
 * carpark server over RPC, and reads RETURN_CODE and RETURN_VALUE from the result. Only a
 * FORBITPASS answer makes it return false, after showing the reason and raising an information
 * event.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.senseless.pay.YongChengSenselessPayer;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.remote.CommonRemoteService;

import java.util.HashMap;
import java.util.Map;

/**
 * 车辆进入一级区域时，向甬城停车平台校验车辆是否有入场权限；
 * 离开一级区域时，按入场记录切换共享通行证类型。
 * 只有通行证类型策略 YONGCHENG_CAR_ENTER_CHANNEL_CHECK 的值为1时才启用。
 */
public class YongchengPlateCheckFilter implements PassFilter {

	/**
	 * Returns false only when the platform forbids entry. Every skipped condition, and every
	 * exception caught in the try block, yields true, so a failed check inside that block never
	 * blocks a car.
	 */
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		// 这里不支持临时更新session
		if (session.isTempSession())
			return true;
		// 如果是手动车牌,不处理
		if (session.getReadPassportNumberEvent() != null
				&& session.getReadPassportNumberEvent().isManualTrigger()
				&& "\u8bf7\u8f93\u5165\u8f66\u724c".equals(session.getReadPassportNumberEvent().getPassportNumber()))
			return true;

		// 如果类型不是通行判断
		if (session.getSessionState() != PassSession.SessionState.PROCESSING)
			return true;

		// 没有车道区域信息,不处理
		ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
		// Lane areas come from the channelArea session attribute; without them entry cannot be
		// told from exit.
		if(channelArea==null)
			return true;
		
		
		//只处理7位或8位车牌
		
		String iplate=session.getPassPlate();
		// Only plates of exactly 7 or 8 characters are checked; a 6-character plate, for example,
		// returns true here.
		if(iplate==null||!(iplate.length()==7||iplate.length()==8))
			return true;
		//通行车牌必须与识别到的车牌一致
		if(session.getPlateRecognizedEvent()==null)
			return true;
		// The check is skipped whenever the session's pass plate differs from the recognized
		// event's plate number.
		if(!iplate.equals( session.getPlateRecognizedEvent().getPlateNumber()))
			return true;
		
		//读取通行证类型的甬城进场校验策略
		String val = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
				session.getPassportType().getPassport_type_no(), "YONGCHENG_CAR_ENTER_CHANNEL_CHECK");
		if(val==null||val.length()==0)
			return true;
		// Only the exact string "1" enables the check; any other value, such as "0" or "2", lets
		// the car pass.
		if(!"1".equals(val))
			return true;
		//需要连接云平台并支持无感支付
		if(!(ServiceUtil.getServiceContext().isConnectedCloud()))
			return true;
		if(!(ServiceUtil.getServiceContext().isSupportSenselessPay()))
			return true;
		// Key 8 must be present in this map; doServerYongchengPlateCheck later reads the same key
		// through getSenselessConfig(8).
		Map<Integer , Map<String,String>> noSenseConfigMap=ServiceUtil.getServiceContext().getAllSenselessConfig();
		if(noSenseConfigMap==null||noSenseConfigMap.isEmpty())
			return true;
		//未配置甬城无感支付则不处理
		if(!noSenseConfigMap.containsKey(8))
			return true;
		
		// Enter areas take precedence. If the lane has any, the pass is treated as an entry and
		// only the first enter area is tested; otherwise the exit branch handles it.
		CarparkArea area=null;
		if(channelArea.getEnterAreas()!=null&&  !channelArea.getEnterAreas().isEmpty() ){
			area=channelArea.getEnterAreas().get(0);
			// Only level-1 areas are checked; any other level returns true at once.
			if(area.getArea_level().intValue()!=1)
				return  true;
			//界面已确认或未支付放行时不再校验
			if(session.getAttribute("GUI_CONFIRM")!=null||session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null)
				return true;
		}else{
			// A lane with neither enter nor exit areas has nothing to check.
			if(channelArea.getExitAreas()==null ||  channelArea.getExitAreas().isEmpty() )
				return true;
			//这是出场
			area=(CarparkArea) session.getAttribute("PASS_EXIT_AREA");
			// A stored PASS_EXIT_AREA attribute wins; otherwise the last entry of the exit area
			// list is used.
			if(area==null)
				area=channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1);
			if(area.getArea_level().intValue()!=1)
				return  true;
				
			@SuppressWarnings("unchecked")
			Map<String , CarparkPresenceRecord> areaPresenceRecordMap=(Map<String , CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");
			// The enter record is looked up by area number in the map stored under the
			// areaPresenceRecordMap session attribute.
			CarparkPresenceRecord enterRecord=areaPresenceRecordMap.get(area.getArea_no());
			if(enterRecord!=null){
				
				String share_passport_type_no=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
						session.getPassportType().getPassport_type_no(), "YONGCHENG_SHARE_PASS_TYPE_NO");
				// A shared type number that is empty, "0", or equal to the current type leaves
				// nothing to switch to.
				if(share_passport_type_no==null||share_passport_type_no.length()==0||
						"0".equals(share_passport_type_no)||share_passport_type_no.equals(session.getPassportType().getPassport_type_no()))
					return true;
				CarparkPassportType passporType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(share_passport_type_no);
				if(passporType==null)
					return true;
				//入场时使用的是共享通行证类型,则出场也切换为该类型
				if(share_passport_type_no.equals(enterRecord.getEnter_passport_type_no())){
					// Both the session and its passport get the shared type number, so the two
					// stay in step.
					session.setPassportType(passporType);
					session.getPassport().setPassport_type_no(passporType.getPassport_type_no());
				}
					
			}
			// The exit branch never calls the platform and always lets the car pass.
			return true;
		}
		// Any exception thrown from here on is logged and ends in the final return true.
		try {
			String plateNo=iplate;
			String plateType=null;
			// The recognized plate kind maps to a code. The large electric or hybrid kinds give
			// 51; small electric or hybrid, 8-character and green kinds give 52; yellow gives 01.
			// For example, 混动小车 yields 52.
			String  iparType= PassChannel.getCarTypeString(iplate,session.getPlateRecognizedEvent());
			//根据车牌类型确定平台车型编码
			if(iparType!=null&&iparType.length()>0){
				if("纯电动大车".equals(iparType)||"混动大车".equals(iparType)){
					plateType="51";
				}else if("纯电动小车".equals(iparType)||"混动小车".equals(iparType)||
						"8位数车牌".equals(iparType)||"绿牌车".equals(iparType)
						){
					plateType="52";
				}else if("黄牌车".equals(iparType)){
					plateType="01";
				}
			}
			if(plateType==null){
				//再根据内部车型名称判断是否大车
				String iparType2=session.getCarType().getCar_type_name();
				// If the plate gave no code, a car type name containing 大车 or 大型车 gives 01;
				// otherwise the default 02 is set below.
				if(iparType2!=null&&(iparType2.indexOf("大车")!=-1||iparType2.indexOf("大型车")!=-1)){
					plateType="01";
				}
			}
			if(plateType==null)//判断不出来时使用默认编码
				plateType="02";
			DisplayVoiceService displayVoiceService=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			// Display errors are swallowed so that a screen failure cannot stop the platform
			// check.
			try {
				displayVoiceService.displaySenselessPaying(session.getPassChannel(),iplate, "正在请求甬城停车平台校验...");
				
			}catch (Exception eee) {
				
			}
			Map<String,Object> paraMap=new HashMap<String,Object>();
			paraMap.put("plateNo", plateNo);
			paraMap.put("plateType",plateType);
			Map<String,Object> retMap=null;
			//根据本机用途决定本机调用还是通过停车场服务器调用
			CarparkHost caruerHost=ServiceUtil.getServiceContext().getLocalHost();
			// With no local host, an ERROR result is built without any call. Host use 2 or 3, or
			// deploy type 1 with any other host use, runs the check in this process; otherwise it
			// goes to the carpark server over RPC.
			if(caruerHost==null){
				retMap=new HashMap<String,Object>();
				retMap.put("RETURN_CODE", "ERROR");
				retMap.put("RETURN_VALUE", "主机丢失");
			}else if(caruerHost.getHost_use().intValue()==2||caruerHost.getHost_use().intValue()==3){ 
				retMap=doServerYongchengPlateCheck(paraMap);
				
			}else{
				CarparkLocalConfig localConfig=ServiceUtil.getServiceContext().getCarparkLocalConfig();
				if(localConfig.getCarpark_deploy_type().intValue()==1){
					retMap=doServerYongchengPlateCheck(paraMap);
					 
				}else{
					CarparkHost serverHost=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
					if(serverHost==null){
						retMap=new HashMap<String,Object>();
						retMap.put("RETURN_CODE", "ERROR");
						retMap.put("RETURN_VALUE", "无法找到停车场服务器");
					}else{
						RpcReomtecServiceFactory factory= ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(serverHost.getHost_no(), true);
						// A null factory becomes an ERROR result instead of an exception.
						if(factory==null ){
							retMap=new HashMap<String,Object>();
							retMap.put("RETURN_CODE", "ERROR");
							retMap.put("RETURN_VALUE", "未能连接停车场服务器");
						}else{
							CommonRemoteService service=factory.crateRemoteService(CommonRemoteService.class);
							retMap= service.yongChengPlateCheck(paraMap, new HashMap<>() );
						}
					}
				}
			}
			// ERROR, NET_ERROR, CONFIG_ERROR and any other code besides ALLOWPASS and FORBITPASS
			// fall into the warning branch below and let the car pass.
			String RETURN_CODE=(String) retMap.get("RETURN_CODE");
			String RETURN_VALUE=(String) retMap.get("RETURN_VALUE");
			//判断是不是共享权是不是需要处理
			if("ALLOWPASS".equals(RETURN_CODE)){
				
				ServiceLog.getLog().info("甬城平台返回："+plateNo+", "+session.getPassportType().getPassport_type_name()+", 车辆允许进入"+session.getPassChannel().getChannel().getChannel_name());
				// SHARECAR switches the session to the shared passport type under the same rules
				// as the exit branch.
				if("SHARECAR".equals(RETURN_VALUE)){
					 String share_passport_type_no=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
							session.getPassportType().getPassport_type_no(), "YONGCHENG_SHARE_PASS_TYPE_NO");
						if(share_passport_type_no==null||share_passport_type_no.length()==0||
								"0".equals(share_passport_type_no)||share_passport_type_no.equals(session.getPassportType().getPassport_type_no()))
							return true;
						//切换为共享通行证类型
						CarparkPassportType passporType=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(share_passport_type_no);
						if(passporType==null)
							return true;
						session.setPassportType(passporType);
						session.getPassport().setPassport_type_no(passporType.getPassport_type_no());
				}
				
				return true;
			}else  if(!"FORBITPASS".equals(RETURN_CODE)){//不是禁止,但不是通过
				
				ServiceLog.getLog().warn("调用甬城平台判断是否允许入场失败! 这将不作为判断依据， 车牌: "+plateNo+", "+session.getPassportType().getPassport_type_name()+", 进场车道："+session.getPassChannel().getChannel().getChannel_name()+", 原因："+RETURN_VALUE);
				return true;
			}else{
				
				ServiceLog.getLog().info("甬城平台返回："+plateNo+", "+session.getPassportType().getPassport_type_name()+", 车辆禁止进入"+session.getPassChannel().getChannel().getChannel_name()+", 原因："+RETURN_VALUE);
			}
				
			// An empty reason is replaced by the default text; the throw message later compares
			// against that same text so the reason is not repeated.
			if(RETURN_VALUE==null||RETURN_VALUE.length()==0)
				RETURN_VALUE="甬城智慧停车平台禁止此车辆进入";
			// The reason sits in the session only for the noPermissionPass call. Because that
			// call's exceptions are caught, the removal after it always runs.
			session.setAttribute("tipnoPermissionPassDetail", RETURN_VALUE);
			try {
				displayVoiceService.noPermissionPass(session);
			}catch (Exception eee) {
				
			}
			session.removeAttribute("tipnoPermissionPassDetail");
			// A reason suffix is added only when the reason differs from the default text.
			String throwMsg="甬城停车平台禁止了车辆: "+plateNo+"入场！车道： "+session.getPassChannel().getChannel().getChannel_name();
			if(!"甬城停车平台禁止此车辆进入".equals(RETURN_VALUE))
				throwMsg+=", 原因: "+RETURN_VALUE;
			// The event is thrown synchronously with the arguments 4 and 20*1000, which is 20000.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,throwMsg,4,20*1000));
		
			// This is the only path in doFilter that returns false.
			return false;
		}catch (Exception eee) {
			ServiceLog.getLog().warn("去甬城停车平台查询车辆" + iplate + "是否有入场权限异常！"+eee);
		}

		return true;
	}
	
	
	/**
	 * Runs the platform check in this process and returns a map holding RETURN_CODE and
	 * RETURN_VALUE. It gives NET_ERROR when the cloud context, its connection or its connected
	 * state is missing, and CONFIG_ERROR when config key 8 is empty or lacks a required entry.
	 * Otherwise it returns whatever YongChengSenselessPayer.checkPermission returns.
	 */
	public static Map<String,Object> doServerYongchengPlateCheck( Map<String,Object> paramMap){
		Map<String,Object> retMap=null;
		try{
		
			// Each of the three link checks gives the identical NET_ERROR result, so callers
			// cannot tell which step failed.
			if(ServiceUtil.getServiceContext().getCloudContext()==null){
				retMap=new HashMap<String,Object>();
				retMap.put("RETURN_CODE", "NET_ERROR");
				retMap.put("RETURN_VALUE", "未连接云平台");
				return retMap;
			}
			if(ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection()==null){
				
				retMap=new HashMap<String,Object>();
				retMap.put("RETURN_CODE", "NET_ERROR");
				retMap.put("RETURN_VALUE", "未连接云平台");
				return retMap;
			}
			if(!ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().isConnected()){
				
				retMap=new HashMap<String,Object>();
				retMap.put("RETURN_CODE", "NET_ERROR");
				retMap.put("RETURN_VALUE", "未连接云平台");
				return retMap;
			}
			//得到支付的配置
			Map<String, String> config=ServiceUtil.getServiceContext().getSenselessConfig(8);
			if(config==null||config.isEmpty()){
				retMap=new HashMap<String,Object>();
				retMap.put("RETURN_CODE", "CONFIG_ERROR");
				retMap.put("RETURN_VALUE", "甬城停车平台设置未完成");
				return retMap;
			}
			//验证设置是不是完整
			String com_base_address=config.get("com_base_address");
			String platform_mch_id=config.get("platform_mch_id");
			String platform_secret_key=config.get("platform_secret_key");
			String parkpotId=config.get("parkpotId");
			// All four entries must be non-empty; a single empty value, such as parkpotId, returns
			// CONFIG_ERROR before any request is made.
			if(com_base_address==null||com_base_address.length()==0||
					platform_mch_id==null||platform_mch_id.length()==0||
					platform_secret_key==null||platform_secret_key.length()==0||
					parkpotId==null||parkpotId.length()==0){
				retMap=new HashMap<String,Object>();
				retMap.put("RETURN_CODE", "CONFIG_ERROR");
				retMap.put("RETURN_VALUE", "甬城停车平台配置未完成");
				return retMap;
			}
			
			// paramMap must hold String values under plateNo and plateType, as doFilter builds
			// them; any other type would throw ClassCastException and end in the ERROR result.
			retMap=YongChengSenselessPayer.checkPermission((String)paramMap.get("plateNo"),(String)paramMap.get("plateType"),config );
			return retMap;
		}catch (Exception ee) {
			// Exceptions are logged with their stack and turned into an ERROR result, so no
			// Exception escapes to the caller.
			ServiceLog.getLog().error("调用甬城平台异常",ee);
			retMap=new HashMap<String,Object>();
			retMap.put("RETURN_CODE", "ERROR");
			retMap.put("RETURN_VALUE", "调用异常");
			return retMap;
		}
		
	}
	
}
