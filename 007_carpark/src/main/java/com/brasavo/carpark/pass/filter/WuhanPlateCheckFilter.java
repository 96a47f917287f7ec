/*
 * Checks whether a camera-read plate may enter through a level-one area by asking an external
 * parking platform, and may switch the session's passport type for shared vehicles. doFilter runs
 * a chain of guards, and each one returns true to let the pass go on. On a channel with only exit
 * areas it never queries the platform; it may only switch the passport type, based on the presence
 * record. On an entry channel it builds a plateNo/plateType request and sends it one of two ways:
 * to doServerWuhanPlateCheck on this host, or over RPC to the carpark server's
 * CommonRemoteService. It then reads RETURN_CODE from the reply. Only FORBITPASS returns false;
 * every other outcome, including errors and exceptions, allows the pass.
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
import com.brasavo.carpark.senseless.pay.WuhanChangSenselessPayer;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.remote.CommonRemoteService;

import java.util.HashMap;
import java.util.Map;

/**
 * 武汉停车平台lpr检查
 */
public class WuhanPlateCheckFilter implements PassFilter {

	/**
	 * Strategy key looked up for the session's passport type; only the value "1" turns the entry
	 * check on.
	 */
	private static final String CAR_ENTER_CHANNEL_CHECK = "WUHAN_CAR_ENTER_CHANNEL_CHECK";
	/**
	 * Strategy key whose value is the passport type number used for shared vehicles; an empty
	 * value, "0" or the current type number leaves the type unchanged.
	 */
	private static final String SHARE_PASS_TYPE_NO = "WUHAN_SHARE_PASS_TYPE_NO";
	
	public WuhanPlateCheckFilter() {
	}

	/**
	 * Returns false only when the platform answers FORBITPASS; every guard, error and exception
	 * path returns true.
	 */
	@Override
	public boolean doFilter(PassSession passSession) throws Exception {
		if (passSession.isTempSession()) {
			return true;
		}
		// A manual trigger whose passport number is still the prompt text "请输入车牌" carries no real
		// plate, so there is nothing to check.
		if(passSession.getReadPassportNumberEvent() != null && passSession.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(passSession.getReadPassportNumberEvent().getPassportNumber())){
			return true;
		}
		// Only sessions still in PROCESSING are checked.
		if (passSession.getSessionState() != PassSession.SessionState.PROCESSING) {
			return true;
		}

		// Without the channelArea attribute the filter cannot tell an entry channel from an exit
		// channel, so it does nothing.
		ChannelArea channelArea = (ChannelArea)passSession.getAttribute("channelArea");
		if(channelArea == null){
			return true;
		}
				
		String plateNo = passSession.getPassPlate();
		// Only plates of exactly 7 or 8 characters are sent; a 6-character or null plate skips the
		// check.
		if (plateNo == null || (plateNo.length() != 7 && plateNo.length() != 8)) {
			return true;
		}	
		if(passSession.getPlateRecognizedEvent() == null){
			// 无车牌识别事件，跳过
			return true;
		}

		// Comparing against the recognized event means only the plate the camera read is queried,
		// never one edited afterwards.
		if(!plateNo.equals(passSession.getPlateRecognizedEvent().getPlateNumber())){
			// 车牌已被串改（自动从检校之后已变更的车牌），跳过！
			return true;
		}
		String strategyValue = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passSession.getPassportType().getPassport_type_no(), CAR_ENTER_CHANNEL_CHECK);
		if(strategyValue == null || strategyValue.length() == 0) {
			return true;
		}
		if (!"1".equals(strategyValue)) {
			// 不进行武汉停车平台入场车道检查
			return true;
		}

		// A missing cloud connection or no senseless-pay support skips the check and allows the
		// pass.
		if(!ServiceUtil.getServiceContext().isConnectedCloud()){
			// 没有连接云平台，武汉平台也不行的……
			return true;
		}
		if(!ServiceUtil.getServiceContext().isSupportSenselessPay()){
			return true;
		}			
		Map<Integer, Map<String, String>> senselessConfigMap = ServiceUtil.getServiceContext().getAllSenselessConfig();
		if(senselessConfigMap == null || senselessConfigMap.isEmpty()){
			// 无配置，跳过
			return true;
		}
		if(!senselessConfigMap.containsKey(44)){
			// 未启用、无武汉停车平台配置，跳过
			return true;
		}			
		// A channel with no enter areas is handled as an exit channel; there only the shared-type
		// switch can happen.
		if (channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty()) {
			if (channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()) {
				// 无入场、离场区域，跳过
				return true;
			}

			// The exit area stored in the session takes priority; otherwise the last configured
			// exit area is used.
			CarparkArea parkArea = (CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
			if (parkArea == null) {
				parkArea = (CarparkArea)channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1); // 取最后的车区域
			}
			if (parkArea.getArea_level().intValue() != 1) {
				return true;	// 非一级区域，不做处理
			}
			
			@SuppressWarnings("unchecked")
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
			// Presence records are keyed by area number; if this area has no record, the type is
			// left alone.
			CarparkPresenceRecord cpRecord = areaPresenceRecordMap.get(parkArea.getArea_no());
			if (cpRecord != null) {
				// 如果有【武汉停车平台共享车辆】策略，这里处理一下Pass type
				String strategyValue2 = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passSession.getPassportType().getPassport_type_no(), SHARE_PASS_TYPE_NO);
				if (strategyValue2 != null && strategyValue2.length() > 0 && !"0".equals(strategyValue2) && !strategyValue2.equals(passSession.getPassportType().getPassport_type_no())) {
					CarparkPassportType passportType = (CarparkPassportType)ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(strategyValue2);
					if(passportType != null){
						// The type is switched only if the vehicle entered under the shared type,
						// so it leaves under the same type it entered with.
						if(strategyValue2.equals(cpRecord.getEnter_passport_type_no())){
							passSession.setPassportType(passportType);	// 重设pass type
							// Both the session's type and the passport's type number are updated,
							// so the two stay in agreement.
							passSession.getPassport().setPassport_type_no(passportType.getPassport_type_no());
						}
					}			
				}						
			}							
			return true;
		}
		// On an entry channel only the first enter area decides whether the check applies.
		CarparkArea enterArea = (CarparkArea)channelArea.getEnterAreas().get(0);
		if (enterArea.getArea_level().intValue() != 1) {
			return true;	// 非一级区域，不做处理
		}
		// If either attribute is present, the platform query is skipped.
		if (passSession.getAttribute("GUI_CONFIRM") != null
				|| passSession.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null) {
			// 无须处理……
			return true;
		}
		
		// Any exception from here on is logged and the pass is allowed.
		try {
			String apiPlateNo = plateNo;
			String apiPlateType = null;
			// Maps the recognized car type to the plate type code: large EV or hybrid gives "51";
			// small EV or hybrid, 8-character or green plates give "52"; yellow plates give "01".
			String carTypeStr = PassChannel.getCarTypeString(plateNo, passSession.getPlateRecognizedEvent());
			if (carTypeStr != null && carTypeStr.length() > 0) {
				if ("纯电动大车".equals(carTypeStr) || "混动大车".equals(carTypeStr)) {
					apiPlateType = "51";
				} else if("纯电动小车".equals(carTypeStr) || "混动小车".equals(carTypeStr) || "8位数车牌".equals(carTypeStr) || "绿牌车".equals(carTypeStr)) {
					apiPlateType = "52";
				} else if("黄牌车".equals(carTypeStr)) {
					apiPlateType = "01";
				}
			}
			// If nothing matched, a car type name containing 大车 or 大型车 gives "01". For example, an
			// empty type string with the name 小型车 falls through to the default "02".
			if (apiPlateType == null) {
				String carTypeName = passSession.getCarType().getCar_type_name();
				if (carTypeName != null && (carTypeName.indexOf("大车")!=-1 || carTypeName.indexOf("大型车")!=-1)) {
					apiPlateType = "01";
				}
			}
			if (apiPlateType == null) {
				apiPlateType = "02"; // 缺省类型
			}			
												
			DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			
			// A failure to show the message is ignored so that it cannot block the query.
			try {
				displayVoiceService.displaySenselessPaying(passSession.getPassChannel(), plateNo, "正在请求武汉停车平台校验...");
			} catch(Exception eiscc) {
			}
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("plateNo", apiPlateNo);
			paramMap.put("plateType", apiPlateType);
			Map<String, Object> returnMap;

			// Routing: a null local host gives ERROR; host_use 2 or 3 queries locally; otherwise
			// deploy type 1 queries locally, and any other deploy type goes over RPC to the server
			// host.
			CarparkHost localhost = ServiceUtil.getServiceContext().getLocalHost();
			if (localhost == null) {
				returnMap = new HashMap<String, Object>();
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "主机丢失");
			} else if (localhost.getHost_use().intValue() == 2 || localhost.getHost_use().intValue() == 3) {
				returnMap = doServerWuhanPlateCheck(paramMap);
			} else {
				// 非服务器上
				CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();					
				if (localConfig.getCarpark_deploy_type().intValue() == 1) {	
					returnMap = doServerWuhanPlateCheck(paramMap);
				} else {
					CarparkHost carparkServerHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
					if (carparkServerHost == null) {
						returnMap = new HashMap<String, Object>();
						returnMap.put("RETURN_CODE", "ERROR");
						returnMap.put("RETURN_VALUE", "无法找到停车场服务器");											
					} else {
						// A null factory means the server could not be reached, so the reply
						// becomes ERROR without calling it.
						RpcReomtecServiceFactory rpcRomoteServiceFactory = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(carparkServerHost.getHost_no(), true);
						if (rpcRomoteServiceFactory == null) {
							returnMap = new HashMap<String, Object>();
							returnMap.put("RETURN_CODE", "ERROR");
							returnMap.put("RETURN_VALUE", "未能连接停车场服务器");											
						} else {
							CommonRemoteService commonRemoteService = (CommonRemoteService)rpcRomoteServiceFactory.crateRemoteService(CommonRemoteService.class);
							returnMap = commonRemoteService.wuhanPlateCheck(paramMap, new HashMap<String, Object>());
						}
					}
				}
			}
			
			// Codes other than ALLOWPASS and FORBITPASS, such as NET_ERROR, CONFIG_ERROR or ERROR,
			// fall to the last branch and allow the pass.
			String RETURN_CODE = (String)returnMap.get("RETURN_CODE");
			String RETURN_VALUE = (String)returnMap.get("RETURN_VALUE");			
			if ("ALLOWPASS".equals(RETURN_CODE)) {
				// 允许放行！
				ServiceLog.getLog().info("武汉平台返回：" + plateNo + ", " + passSession.getPassportType().getPassport_type_name() + ", 车辆允许进入" + passSession.getPassChannel().getChannel().getChannel_name());
				// Unlike the exit path, a SHARECAR reply switches the type without checking which
				// type the vehicle entered with.
				if ("SHARECAR".equals(RETURN_VALUE)) {
					// 需要处理type, 即改成约定的type
					String strategyValue2 = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passSession.getPassportType().getPassport_type_no(), SHARE_PASS_TYPE_NO);
					if (strategyValue2 != null && strategyValue2.length() > 0 && !"0".equals(strategyValue2) && !strategyValue2.equals(passSession.getPassportType().getPassport_type_no())) {
						CarparkPassportType passportType = (CarparkPassportType)ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(strategyValue2);
						if(passportType != null){
							passSession.setPassportType(passportType);	// 重设pass type
							passSession.getPassport().setPassport_type_no(passportType.getPassport_type_no());
							return true;
						}
					}
				}
				return true;
			} else if("FORBITPASS".equals(RETURN_CODE)) {
				// 不允许放行				
				ServiceLog.getLog().info("武汉平台返回：" + plateNo + ", " + passSession.getPassportType().getPassport_type_name() + ", 车辆禁止进入" + passSession.getPassChannel().getChannel().getChannel_name() + ", 原因：" + RETURN_VALUE);
				
				// An empty reason is replaced with a default message before it is shown and
				// logged.
				if (RETURN_VALUE == null || RETURN_VALUE.length() == 0) {
					RETURN_VALUE = "武汉智慧停车平台禁止此车辆进入";					
				}
				// The detail attribute lives only for the noPermissionPass call and is removed
				// afterwards, so it does not stay in the session.
				passSession.setAttribute("tipnoPermissionPassDetail", RETURN_VALUE);

				try {
					displayVoiceService.noPermissionPass(passSession);
				} catch(Exception eit) {
				}
				passSession.removeAttribute("tipnoPermissionPassDetail");					
				
				String sysAlarmMsg = "武汉停车平台禁止了车辆: " + plateNo + "入场！车道： " + passSession.getPassChannel().getChannel().getChannel_name();
				if (!"武汉停车平台禁止此车辆进入".equals(RETURN_VALUE)) {										
					sysAlarmMsg += ", 原因: " + RETURN_VALUE;
				}
				// The alarm is raised synchronously before the refusal is returned.
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, sysAlarmMsg, 4, 20000));
				return false;
			} else {
				ServiceLog.getLog().warn("调用武汉平台判断是否允许入场失败! 这将不作为判断依据， 车牌: " + plateNo + ", " + passSession.getPassportType().getPassport_type_name() + ", 进场车道：" + passSession.getPassChannel().getChannel().getChannel_name() + ", 原因：" + RETURN_VALUE);
				return true; // 不作为判断依据
			}		
		} catch(Exception e) {
			ServiceLog.getLog().warn("去武汉停车平台查询车辆" + plateNo + "是否有入场权限异常！" + e);
			return true; // 不作为判断依据
		}						
	}

	/**
	 * 服务器上做这个请求
	 */
	public static Map<String, Object> doServerWuhanPlateCheck(Map<String, Object> paramMap) {
		// Every failure is turned into a RETURN_CODE/RETURN_VALUE map, so callers get a reply
		// instead of an exception.
		try {
			// The cloud context, its connection and the connected state are checked in turn; any
			// one missing gives NET_ERROR.
			if (ServiceUtil.getServiceContext().getCloudContext() == null) {
				Map<String, Object> returnMap = new HashMap<String, Object>();
				returnMap.put("RETURN_CODE", "NET_ERROR");
				returnMap.put("RETURN_VALUE", "未连接云平台");
				return returnMap;
			}
			if (ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection() == null) {
				Map<String, Object> returnMap = new HashMap<String, Object>();
				returnMap.put("RETURN_CODE", "NET_ERROR");
				returnMap.put("RETURN_VALUE", "未连接云平台");
				return returnMap;
			}
			if (!ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().isConnected()) {
				Map<String, Object> returnMap = new HashMap<String, Object>();
				returnMap.put("RETURN_CODE", "NET_ERROR");
				returnMap.put("RETURN_VALUE", "未连接云平台");
				return returnMap;
			}
			
			// The platform settings are read from the senseless configuration under key 44;
			// missing or empty settings give CONFIG_ERROR.
			Map<String, String> senselessConfig = ServiceUtil.getServiceContext().getSenselessConfig(44);
			if (senselessConfig == null || senselessConfig.isEmpty()) {
				Map<String, Object> returnMap = new HashMap<String, Object>();
				returnMap.put("RETURN_CODE", "CONFIG_ERROR");
				returnMap.put("RETURN_VALUE", "武汉停车平台设置未完成");
				return returnMap;
			}	
			String com_base_address = (String)senselessConfig.get("com_base_address");
			String platform_mch_id = (String)senselessConfig.get("platform_mch_id");
			String platform_secret_key = (String)senselessConfig.get("platform_secret_key");
			String parkpotId = (String)senselessConfig.get("parkpotId");
			// All four settings must be non-empty before the platform is called.
			if (com_base_address == null || com_base_address.length() == 0
					|| platform_mch_id == null || platform_mch_id.length() == 0
					|| platform_secret_key == null || platform_secret_key.length() == 0
					|| parkpotId == null || parkpotId.length() == 0) {
				Map<String, Object> returnMap = new HashMap<String, Object>();
				returnMap.put("RETURN_CODE", "CONFIG_ERROR");
				returnMap.put("RETURN_VALUE", "武汉停车平台配置未完成");
				return returnMap;
			}
			// 调用武汉停车平台
			return WuhanChangSenselessPayer.checkPermission((String)paramMap.get("plateNo"), (String)paramMap.get("plateType"), senselessConfig);			
		} catch(Exception e) {
			// An exception gives ERROR, which doFilter does not use as grounds to refuse.
			ServiceLog.getLog().error("调用武汉平台异常", e);
			Map<String, Object> returnMap = new HashMap<String, Object>();
			returnMap.put("RETURN_CODE", "ERROR");
			returnMap.put("RETURN_VALUE", "调用异常");
			return returnMap;
		}		
	}
}
