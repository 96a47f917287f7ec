/*
 * Decides whether a car may enter through an entry lane by asking the Yichang parking platform. It
 * blocks the pass only when the platform explicitly answers FORBITPASS. doFilter first runs a
 * chain of skip checks. It then maps the plate to one of the platform's plate types. It sends the
 * query either to doServerYiChangPlateCheck in this process or, through CommonRemoteService, to
 * the carpark server host. Both routes exchange maps keyed RETURN_CODE and RETURN_VALUE. The
 * senseless-pay config entry with key 22 must exist in both places for a query to be made.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.senseless.pay.YiChangSenselessPayer;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.remote.CommonRemoteService;

import java.util.HashMap;
import java.util.Map;

/**
 * 宜昌停车平台入场校验过滤器
 *
 */
public class YiChangPlateCheckFilter implements PassFilter {

    /**
     * Returns false only in the FORBITPASS branch. Every skip condition, every other return code
     * and any caught exception returns true, so a failure of the check itself never holds a car at
     * the barrier.
     */
    @Override
    public boolean doFilter(PassSession session) throws Exception {
        //临时会话，不处理
        if (session.isTempSession()) {
            return true;
        }

        //如果是界面确认或未缴费/未确认放行，不处理
        if (session.getAttribute("GUI_CONFIRM") != null || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null) {
            // Any non-null value for either attribute counts, so a pass already decided by an
            // operator or by the unpaid pass-through path is not queried again.
            return true;
        }

        //如果是手输车牌的识别事件，不处理
        if (session.getReadPassportNumberEvent() != null
                && session.getReadPassportNumberEvent().isManualTrigger()
                && "请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
            // A manual trigger still carrying the prompt text as its plate means no real plate was
            // typed, so there is nothing to check.
            return true;
        }

        //session处于非处理状态，不处理
        if (session.getSessionState() != PassSession.SessionState.PROCESSING ) {
            return true;
        }

        //获取车辆进出口区域
        ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
        // A lane whose enter-area list is null or empty is not treated as an entry into the
        // carpark.
        if (channelArea == null || channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty()) {
            return true;
        }
        // Only the first enter area is used; any further areas in the list are ignored by this
        // check.
        CarparkArea enterArea = channelArea.getEnterAreas().get(0);    //取第一个作为车辆进入停车场的区域

        //非一级区域，不处理
        if (enterArea.getArea_level().intValue() != 1) {
            return true;
        }

        //非7位或8位车牌，不处理
        String plate = session.getPassPlate();
        // Plates of any other length, for example a 6-character string, skip the platform and
        // pass.
        if (plate == null || (plate.length() != 7 && plate.length() != 8)) {
            return true;
        }

        //非真实车牌，不处理
        if (session.getPlateRecognizedEvent() == null) {
            return true;
        }
        // The pass plate must equal the camera-recognized plate, so the platform is asked only
        // about plates read by the camera, not ones corrected or typed in.
        if (!plate.equals(session.getPlateRecognizedEvent().getPlateNumber())) {
            return true;
        }

        //根据系统策略，判断车道是否需要判断
        //1=需要，其它（为空或者不为1时）=不需要
        String value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(
                session.getPassChannel().getChannelNo(),
                session.getPassportType().getPassport_type_no(),
                "YICHANG_CAR_ENTER_CHANNEL_CHECK");
        if (value == null || value.length() == 0) {
            return true;
        }
        // The strategy is looked up per lane and passport type, and only the exact string "1"
        // enables the check; "0" or "true" disables it.
        if (!"1".equals(value)) {
            return true;
        }

        //如果通道属于从机管理，且该从机为离线策略，不处理
        CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
        // The slave-host skip applies only when the local config has deploy type 1, net mode 2 and
        // host use 1.
        if (localConfig != null && localConfig.getCarpark_deploy_type().intValue() == 1
                && localConfig.getNet_mode().intValue() == 2 && localConfig.getHost_use()==1) {

            //判断当前通道是否属于某台从机来管理
            String slave_managed_host_no = session.getPassChannel().getChannel().getSlave_managed_host_no();
            if (slave_managed_host_no != null && slave_managed_host_no.length() > 0) {
                // When another host manages this lane and that host's record has host use 1 and
                // net mode 2, the check is skipped. A missing host record lets the check continue.
                if (!slave_managed_host_no.equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
                    //如果判断不是由本机主机来管理，需要获取从机信息，判断是否属于离线策略？
                    CarparkHost slaveHost = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slave_managed_host_no);
                    if (slaveHost != null && slaveHost.getHost_use().intValue() == 1 && slaveHost.getNet_mode().intValue() == 2) {
                        return true;
                    }
                }
            }
        }

        //云平台断网
        if(!ServiceUtil.getServiceContext().isConnectedCloud()) {
            // Cloud connection, senseless-pay support and a non-empty config map must all be
            // present before any request is built.
            return true;
        }
        //未支持无感支付
        if(!ServiceUtil.getServiceContext().isSupportSenselessPay()) {
            return true;
        }
        //没有开通无感支付
        Map<Integer, Map<String, String>> noSenceConfigMap = ServiceUtil.getServiceContext().getAllSenselessConfig();
        if (noSenceConfigMap == null || noSenceConfigMap.isEmpty()) {
            return true;
        }
        //没有开通宜昌无感
        if (!noSenceConfigMap.containsKey(22)) {
            // Key 22 is the same key doServerYiChangPlateCheck reads its platform settings from.
            return true;
        }

        //开始调用
        try {
            //先获取车牌+车牌类型
            String plateNo = plate;
            //宜昌停车平台的车牌类型：01,51,52,02
            String plateType = null;
            // The recognized car-type string picks the platform type first. For example "混动大车"
            // gives 51, "绿牌车" gives 52 and "黄牌车" gives 01. Any other string leaves plateType null
            // for the fallbacks below.
            String carTypeString = PassChannel.getCarTypeString(plate, session.getPlateRecognizedEvent());
            if (carTypeString != null && carTypeString.length() > 0) {
                //“纯电动大车”、“混动大车”对应宜昌停车平台的"51"
                //“纯电动小车”、“混动小车”、“8位数车牌”、“绿牌车”对应宜昌停车平台的"52"
                //“黄牌车”对应宜昌停车平台的"01"
                if ("纯电动大车".equals(carTypeString) || "混动大车".equals(carTypeString)) {
                    plateType = "51";
                } else if ("纯电动小车".equals(carTypeString) || "混动小车".equals(carTypeString)
                        || "8位数车牌".equals(carTypeString) || "绿牌车".equals(carTypeString)) {
                    plateType = "52";
                } else if ("黄牌车".equals(carTypeString)) {
                    plateType = "01";
                }
            }
            if (plateType == null) {
                //到达此处，说明平台无法准确判断类型
                //会进一步从会话中取车型，判断是否大车
                //大车取01，小车取02
                String carType = session.getCarType().getCar_type_name();
                // Fallback on the session's car type name. A name containing 大车 or 大型车, such as
                // "大型车", gives 01. A name like "小型车" leaves it null, and the next step sets 02.
                if (carType != null &&(carType.indexOf("大车") != -1 || carType.indexOf("大型车") != -1)) {
                    plateType = "01";
                }
            }
            if (plateType == null) {
                //无法判断就一律按小车处理！！！
                plateType = "02";
            }

            //通知语音服务
            DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
            try {
                // Display and voice failures are swallowed so that they cannot stop the platform
                // query.
                displayVoiceService.displaySenselessPaying(session.getPassChannel(), plate, "正在请求宜昌停车平台校验...");
            } catch (Exception ex0) {
            }

            //开始调用停车平台
            Map<String, Object> paramMap = new HashMap<>(); //参数列表
            // These two keys are the ones doServerYiChangPlateCheck reads back when it calls
            // checkPermission.
            paramMap.put("plateNo", plateNo);
            paramMap.put("plateType", plateType);

            Map<String, Object> returnMap = null;

            CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
            // With no local host record, an ERROR map is built. It reaches the final else branch
            // below and the car passes.
            if (localHost == null) {
                returnMap = new HashMap<>();
                returnMap.put("RETURN_CODE", "ERROR");
                returnMap.put("RETURN_VALUE", "主机丢失");
            } else {
                // Hosts with host use 2 or 3 query the platform in this process. Other hosts do
                // the same only when deploy type is 1; otherwise the query is forwarded to the
                // carpark server host.
                if (localHost.getHost_use().intValue() == 2 || localHost.getHost_use().intValue() == 3) {
                    returnMap = doServerYiChangPlateCheck(paramMap);
                } else {
                    CarparkLocalConfig _localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
                    if (_localConfig.getCarpark_deploy_type().intValue() == 1) {
                        returnMap = doServerYiChangPlateCheck(paramMap);
                    } else {
                        //为非一体机运行模式，需要通过远程接口，调用主服务端校验
                        CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
                        // Without a server host record, or when the RPC factory cannot be created,
                        // an ERROR map is returned and the car is let through.
                        if (serverHost == null) {
                            returnMap = new HashMap<>();
                            returnMap.put("RETURN_CODE", "ERROR");
                            returnMap.put("RETURN_VALUE", "无法找到停车场服务器");
                        } else {
                            RpcReomtecServiceFactory rpcReomtecServiceFactory = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(serverHost.getHost_no(), true);
                            if (rpcReomtecServiceFactory == null) {
                                //未能连接停车场服务器
                                returnMap = new HashMap<>();
                                returnMap.put("RETURN_CODE", "ERROR");
                                returnMap.put("RETURN_VALUE", "未能连接停车场服务器");
                            } else {
                                //直接调用
                                CommonRemoteService commonRemoteService = rpcReomtecServiceFactory.crateRemoteService(CommonRemoteService.class);
                                // The remote side is expected to return the same
                                // RETURN_CODE/RETURN_VALUE map shape as doServerYiChangPlateCheck.
                                returnMap = commonRemoteService.yiChangPlateCheck(paramMap, new HashMap<>());
                            }
                        }
                    }
                }
            }

            //判断返回
            String RETURN_CODE = (String)returnMap.get("RETURN_CODE");
            String RETURN_VALUE = (String)returnMap.get("RETURN_VALUE");
            if ("ALLOWPASS".equals(RETURN_CODE)) {
                //允许进入，直接通过
                ServiceLog.getLog().info(new StringBuilder("宜昌平台返回：").append(plateNo).append(", ").append(session.getPassportType().getPassport_type_name()).append(", 车辆允许进入").append(session.getPassChannel().getChannel().getChannel_name()).toString());
                return true;
            }
            else if ("FORBITPASS".equals(RETURN_CODE)) {
                //禁止出入，走进一步分支逻辑
                ServiceLog.getLog().info(new StringBuilder("宜昌平台返回：").append(plateNo).append(", ").append(session.getPassportType().getPassport_type_name()).append(", 车辆禁止进入").append(session.getPassChannel().getChannel().getChannel_name()).append(", 原因：").append(RETURN_VALUE).toString());

                //应答语音（有原因的，播报原因，无原因的，播报默认禁止信息）
                if (RETURN_VALUE == null || RETURN_VALUE.length() == 0) {
                    // An empty or missing reason is replaced by the default refusal text so the
                    // voice prompt always has something to say.
                    RETURN_VALUE = "宜昌智慧停车平台禁止此车辆进入";
                }
                // The reason is put on the session only for the duration of the noPermissionPass
                // call. It is removed afterwards so it does not carry over into later handling of
                // the session.
                session.setAttribute("tipnoPermissionPassDetail", RETURN_VALUE);
                try {
                    displayVoiceService.noPermissionPass(session);
                } catch (Exception ex0) {
                }
                session.removeAttribute("tipnoPermissionPassDetail");

                //弹框显示“宜昌智慧停车平台禁止了车辆: 车牌入场！车道： 车道名”，原因不是默认禁止信息时再附加原因
                String displayInfo = new StringBuilder("宜昌智慧停车平台禁止了车辆: ").append(plateNo).append("入场！车道： ").append(session.getPassChannel().getChannel().getChannel_name()).toString();
                // The popup appends the reason only when it differs from the default text. A
                // platform reason identical to the default is therefore not repeated.
                if (!"宜昌智慧停车平台禁止此车辆进入".equals(RETURN_VALUE)) {
                    displayInfo=displayInfo+ ", 原因: " + RETURN_VALUE;
                }
                // The information event is thrown synchronously before the filter returns false,
                // so the popup is raised before the pass is refused.
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, displayInfo, 4, 20000));

                //禁止通行
                return false;
            }
            else {
                ServiceLog.getLog().warn(new StringBuilder("调用宜昌平台判断是否允许入场失败! 这将不作为判断依据， 车牌: ").append(plateNo).append(", ").append(session.getPassportType().getPassport_type_name()).append(", 进场车道：").append(session.getPassChannel().getChannel().getChannel_name()).append(", 原因：").append(RETURN_VALUE).toString());

                //其它返回，不作为判断依据
                return true;
            }
        }
        catch(Exception ex) {
            // Exceptions from type mapping, the voice service or the remote call are logged here,
            // and the method then falls through to allow entry.
            ServiceLog.getLog().warn(new StringBuilder("去宜昌停车平台查询车辆").append(plate).append("是否有入场权限异常！").append(ex).toString());
        }

        //其它情况统一允许
        return true;
    }

    /**
     * 在停车场服务器上调用宜昌停车平台，校验车辆是否允许入场
     * @param paramMap plateNo（车牌）、plateType（车牌类型）
     * @return 包含RETURN_CODE和RETURN_VALUE的结果
     */
    public static Map<String, Object> doServerYiChangPlateCheck(Map<String, Object> paramMap) {
        // Runs on the host that talks to the cloud. Each missing piece of the cloud chain returns
        // NET_ERROR: the cloud context, its connection, or a live connection. Missing or
        // incomplete platform config returns CONFIG_ERROR. Otherwise the map from checkPermission
        // is returned unchanged, and any exception becomes an ERROR map instead of propagating to
        // the caller.
        Map<String, Object> returnMap = null;

        try {
            //如果未连接云平台，不走宜昌无感
            if (ServiceUtil.getServiceContext().getCloudContext() == null) {
                returnMap = new HashMap<>();
                returnMap.put("RETURN_CODE", "NET_ERROR");
                returnMap.put("RETURN_VALUE", "未连接云平台");
                return returnMap;
            } else {
                if (ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection() == null) {
                    returnMap = new HashMap<>();
                    returnMap.put("RETURN_CODE", "NET_ERROR");
                    returnMap.put("RETURN_VALUE", "未连接云平台");
                    return returnMap;
                } else {
                    if (!ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().isConnected()) {
                        returnMap = new HashMap<>();
                        returnMap.put("RETURN_CODE", "NET_ERROR");
                        returnMap.put("RETURN_VALUE", "未连接云平台");
                        return returnMap;
                    }
                }
            }

            //获取宜昌停车平台配置
            Map<String, String> yichangConfig = ServiceUtil.getServiceContext().getSenselessConfig(22);
            // An absent or empty config for key 22 means the platform was never set up for this
            // carpark.
            if (yichangConfig == null || yichangConfig.isEmpty()) {
                returnMap = new HashMap<>();
                returnMap.put("RETURN_CODE", "CONFIG_ERROR");
                returnMap.put("RETURN_VALUE", "宜昌停车平台未完成");
                return returnMap;
            } else {
                //com_base_address、platform_mch_id、platform_secret_key、parkpotId都不能为空（为空不做宜昌无感）!
                String com_base_address = yichangConfig.get("com_base_address");
                String platform_mch_id = yichangConfig.get("platform_mch_id");
                String platform_secret_key = yichangConfig.get("platform_secret_key");
                String parkpotId = yichangConfig.get("parkpotId");
                // All four settings must be non-empty. If even one is blank, no request is made.
                if (com_base_address == null || com_base_address.length() == 0
                        || platform_mch_id == null || platform_mch_id.length() == 0
                        || platform_secret_key == null || platform_secret_key.length() == 0
                        || parkpotId == null || parkpotId.length() == 0) {
                    returnMap = new HashMap<>();
                    returnMap.put("RETURN_CODE", "CONFIG_ERROR");
                    returnMap.put("RETURN_VALUE", "宜昌停车平台配置未完成");
                    return returnMap;
                }
            }

            //执行调用
            return YiChangSenselessPayer.checkPermission((String)paramMap.get("plateNo"), (String)paramMap.get("plateType"), yichangConfig);
        } catch (Exception ex) {
            // The exception is logged with its stack trace. The caller only sees the ERROR code,
            // which doFilter treats as no decision and lets the car pass.
            ServiceLog.getLog().error("调用宜昌平台异常", ex);
            returnMap = new HashMap<>();
            returnMap.put("RETURN_CODE", "ERROR");
            returnMap.put("RETURN_VALUE", "调用异常");
            return returnMap;
        }
    }

}
