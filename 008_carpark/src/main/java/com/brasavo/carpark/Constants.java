/*
 * Central store of the parking application's fixed codes and the helpers that turn them into
 * display text. It holds database sequence names, integer codes for pass types, payment methods
 * and scenes, charge organisations, discounts, device kinds, operation-log categories, and bit
 * flags for capture triggers. Several getters build lookup maps from these codes on first call,
 * mostly with text from L.get. The built map is kept in a static field and reused, so its labels
 * are whatever L.get returned on that first call. Other helpers classify plate and passport
 * strings, name media types, months and quarters, and expand {key} placeholders through L.get.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only holder; every member is static and there is no instance state, so nothing here needs
 * construction before use.
 */
public class Constants {

    /**
     * Names of database sequences, passed as strings to whatever issues the next id; renaming one
     * changes which sequence a table draws its ids from.
     */
    public static final String COMMON_SEQ = "ck_common_seq";
    public static final String TRANSACTION_SEQ = "ck_carpark_transaction_seq";
    public static final String OPERATION_LOG_SEQ = "ck_carpark_operation_log_seq";
    public static final String DUTY_NUMBER_SEQ = "ck_carpark_duty_number_seq";
    public static final String REGPLATE_RECORD_SEQ = "ck_carpark_regplate_record_seq";
    public static final String DISPATCH_TASK_SEQ = "ck_carpark_dispatch_task_seq";
    public static final String PASS_RECORD_SEQ = "ck_carpark_pass_record_seq";
    public static final String PLATE_CAR_TYPE_SEQ = "ck_carpark_plate_car_type_seq";
    public static final String DISCOUNT_RECORD_SEQ = "ck_carpark_discount_record_seq";
    public static final String ILLEGAL_PASS_RECORD_SEQ = "ck_carpark_illegal_pass_record_seq";
    public static final String QUERY_FEE_SEQ = "ck_carpark_query_fee_seq";
    public static final String LOCAL_PASS_DATA_CACHE_SEQ = "ck_carpark_local_pass_data_cache_seq";
    public static final String PASS_SELF_PAY_SEQ = "ck_carpark_query_fee_seq";
    public static final String SENSELESS_PAY_CONTRACT_SEQ = "ck_carpark_senseless_pay_seq";

    /**
     * Calls L.get on every invocation instead of caching, so unlike the lazily built maps below it
     * follows any change in what L returns.
     */
    public static final String getBlackListPrefixName() {
        return L.get("blacklist");
    }

    public static String getUserSelfName() {
        return L.get("selfService");
    }

    /**
     * USER_SELF_CODE pairs with getUserSelfName(), which supplies the matching display text at
     * call time.
     */
    public final static String USER_SELF_CODE = "USER_SELF";
    public final static String USER_CLOUD_CODE = "USER_CLOUD_CODE";
    public final static String USER_CLOUD_NAME = "Cloud user";
    public final static String SUPER_ADMIN_ROLE_NO = "1";   //超级用户
    public final static String CLIENT_ROLE_NO = "2";   //创建的公司(负责人)默认角色编号
    public final static String SUPER_ADMIN_USER_CODE = "admin"; //默认创建的用户
    /**
     * Network mode and deployment codes are separate families; the value 1 or 2 means LAN/WAN in
     * one field and client/server in another.
     */
    public static final int NET_MODE_LAN = 1;                       //局域网
    public static final int NET_MODE_WAN = 2;                       //公网

    public static final int DEPLOY_TYPE_CLIENT = 1;                 //单机部署(没有多台互联)
    public static final int DEPLOY_TYPE_SERVER = 2;                 //多台部署,作为服务端
    public static final int DEPLOY_TYPE_SERVER_CLIENT = 3;          //多台服务客户端同时存在

    public static final int HOST_TYPE_PC = 1;                               //电脑主机
    public static final int HOST_TYPE_CLOUD = 2;                           //平台
    public static final int HOST_TYPE_PARKING_BOX = 3;                     //停车岛

    /**
     * Sex codes start at 0, so a default int field reads as SEX_MALE.
     */
    public static final int SEX_MALE = 0;
    public static final int SEX_FEMALE = 1;

    /**
     * Charset names in the form accepted by String.getBytes and new String(byte[], String).
     */
    public static final String UTF8 = "UTF-8";
    public static final String GBK = "GBK";
    public static final String GB2312 = "GB2312";
    public static final String ISO8859_1 = "ISO-8859-1";

    /**
     * Integer flags with string twins; String.valueOf gives YES_STR "1" and NO_STR "0", for fields
     * stored as text.
     */
    public static final int YES = 1;
    public static final int NO = 0;
    public static final String YES_STR = String.valueOf(YES);
    public static final String NO_STR = String.valueOf(NO);

    public static final String EMPTY_STRING = "";
    public static final String SLASH = "/";

    /**
     * Zero is the default car type and passport type number.
     */
    public static final int DEFAULT_CAR_TYPE_NUM = 0;
    public static final int DEFAULT_PASSPROT_TYPE_NUM = 0;

    public static final int DATE_RANGE_REF_TYPE_0 = 0;  //日期是车辆类型标准日期

    /**
     * This literal is also the first entry of getNoPlateSet(), so isNoPlate returns true for it
     * and for any plate containing it.
     */
    public static final String DEFAULT_NO_PLATE = "Unlicensed";

    public static final int AREA_LEVLE_OUT = 1;

    /*逐车 触发类型*/
    public static final int REG_UNKONWN = 0;
    /**
     * Trigger codes are plain sequential values, 0 for unknown through 4 for ground sensor, not
     * bit flags.
     */
    public static final int REG_SOFT_TRIGGER = 1;                 //取卡触发
    public static final int REG_SOFT_TRIGGER_OTHER_SYS = 2;      //二次确认
    public static final int REG_SOFT_TRIGGER_VIDEO = 3;          //视频识别
    public static final int REG_SOFT_TRIGGER_GROUND = 4;         //地感触发

    /**
     * Ground sensor position codes: 0 is the sensor near the booth, 1 the one near the barrier.
     */
    public static final int GROUD_NEAR_BOX = 0;                  //近地感
    public static final int GROUD_FAR_BARRIER = 1;               //远地感

    /*记录上传状态*/
    public final static int RECORD_LAN_STATE_NORMAL = 0;//正常
    /**
     * Record upload state codes; 0 is the normal state and 1–3 name which network link was down.
     */
    public final static int RECORD_LAN_STATE_CAMERA_DISCONNECT = 1;//摄像机网络连接断开
    public final static int RECORD_LAN_STATE_DISCONNECT_SERVER = 2;//服务端网络连接断开
    public final static int RECORD_LAN_STATE_DISCONNECT_HOST = 3;//总服务网络连接断开

    /*进出场抓拍类型*/
    //0001    车头
    public final static int CATCHFORCARHEAD = 1;
    //0010    车尾
    public final static int CATCHFORTAIL = 2;
    //0100    人脸
    public final static int CATCHFORPERSON = 4;
    //1000    纸条
    public final static int CATCHFORPAPER = 8;
    /**
     * These, like the CATCHFOR values above, are powers of two meant to be OR-ed into one int; for
     * example GROUND_SENSOR_CATCH | FARCARD_CATCH = 5, and isContains(5, FARCARD_CATCH) returns
     * true.
     */
    public static final int GROUND_SENSOR_CATCH = 1;    //地感触发
    public static final int NEARCARD_CATCH = 2;         //进场触发|近地感抓拍(中间)
    public static final int FARCARD_CATCH = 4;          //出场触发|远地感抓拍(出口)
    public static final int MANED_CATCH = 8;            //手动纸票抓拍
    public static final int PLATE_CATCH = 16;           //虚拟车牌抓拍
    public static final int MANED_PLATE_CATCH = 32;     //手动车牌抓拍

    /*车辆牌照识别来源*/
    public final static int REG_SOURCE_TYPE_CLIENT = 0;//自动识别-客户端
    /**
     * Plate recognition source codes; 0 is the client, 1 the manager side, 2 cloud and 3 third
     * party.
     */
    public static final int REG_SOURCE_TYPE_MANAGER = 1;                    //自动识别-管理端(停车岛)
    public static final int REG_SOURCE_TYPE_CLOUD = 2;
    public static final int REG_SOURCE_TYPE_THIRD = 3;


    /**********************************************************************************************
     * *******************************   属性类型	:	100以内   **************************************
     *********************************************************************************************/
    public static final int ATTRIBUTE_TYPE_SPECIAL_CAR = 0x0004; //特殊车 属性类型,用于车辆属性定义
    /**
     * Attribute type codes, all below 100: the hex values are 4, 8 and 16, while visit reason and
     * visit department use 33 and 34.
     */
    public static final int ATTRIBUTE_TYPE_CAROWNER_ATTR = 0x0008;//车辆属主属性定义
    public static final int ATTRIBUTE_TYPE_DISPALY_AND_VOICE = 0x0010; //显示和语音提示属性定义。
    public static final int ATTRIBUTE_TYPE_VIST_REASON = 33;   //来访原因属性类型
    public static final int ATTRIBUTE_TYPE_VIST_DEPT = 34;   //来访部门属性类型

    /**
     * 	单位
     */
    public static final int UNIT_MONY_FEN = 0; //分
    /**
     * Unit codes are not contiguous (0–5, then 12 and 13), so they cannot serve as array indexes.
     */
    public static final int UNIT_DAY = 1; // 天
    public static final int UNIT_MONTH = 2; // 月
    public static final int UNIT_YEAR = 3; // 年
    public static final int UNIT_HOUR = 4; // 小时
    public static final int UNIT_UNIT = 5; // 半天
    public static final int UNIT_MINUTE = 12;//分钟
    public static final int UNIT_SECOND = 13;//秒

    /**
     * Direction codes: 0 enter, 1 exit, 2 both.
     */
    public static final int ENTER = 0;                              //进场
    public static final int EXIT = 1;                               //出场
    public static final int EXIT_AND_ENTER = 2;                     //出入场

    /*收费员班次:有人无人,0:有人值守 1:无人;*/
    public static final int ATTENDED = 0;
    /**
     * Duty shift codes: 0 attended, 1 unattended.
     */
    public static final int UNATTENDED = 1;

    public static final String CONFIG_IP_KEY = "ip";
    public static final String CONFIG_PORT_KEY = "port";

    /**********************************************************************************************
     * ******************************* 车辆牌照 数据来源  *****************************************
     *********************************************************************************************/
    public final static int CAR_CHANNEL = 0;                //车辆经由车道
    /**
     * Plate source codes 0–5; CAR_CHANNEL shares the value 0 with PLATE_RECOGNIZE.
     */
    public final static int PLATE_RECOGNIZE = 0;            //牌照识别
    public final static int PLATE_MANUAL_INPUT = 1;         //手动输入车牌
    public final static int PLATE_MANUAL_MODIFY = 2;        //手动修改车牌
    public final static int PLATE_OBU = 3;                  //ETC识别
    public final static int PLATE_LIKE = 4;                 //像牌车
    public final static int CAR_OWNER_SELF_INPUT = 5;       //车主车牌自主输入
    /**
     * Medium type codes read by getMediumTypeDes; IC and ID reuse 0 and 1 from the plate source
     * codes, so the meaning of such a value depends on which field it came from.
     */
    public final static int IC = 0;
    public final static int ID = 1;
    public final static int CARPLATE = 6;
    public final static int OBU = 7;


    /**
     * Pass record status codes, with 0 as the normal record.
     */
    public final static int PASS_RECORD_NORMAL = 0;                 //正常记录
    public final static int PASS_RECORD_NO_ENTER = 1;               //无进场记录
    public final static int PASS_RECORD_PLATE_NOT_EQUAL = 2;        //车牌与进场记录不符
    public final static int PASS_RECORD_MANUAL_PLATE = 3;           //手工录入车牌
    public final static int PASS_RECORD_MODIFY_PLATE = 4;           //修改车牌
    public final static int PASS_RECORD_REPEAT_ENTER = 5;           //重复进场
    public final static int PASS_RECORD_PLATE_LIKE = 6;             //像牌车
    public final static int PASS_RECORD_SELF_PLATE = 7;             //车主自助输入[扫码放行]


    /**
     * Pass exception codes start at 1, so 0 is free to mean "no exception".
     */
    public final static int PASS_EXCEPTION_NO_PERMISSSION = 1;     //无权限通行
    public final static int PASS_EXCEPTION_REPEAT_ENTER = 2;       //重复进场
    public final static int PASS_EXCEPTION_ENTER_RECORD_NOTFOUND = 3; //没有对应的入场记录
    public final static int PASS_EXCEPTION_DATE_EXPIRE = 4;        //过期
    public final static int PASS_EXCEPTION_PARKING_FULL = 5;       //已满
    public final static int PASS_EXCEPTION_BLACKLIST = 6;          //黑名单用户
    public final static int PASS_EXCEPTION_NOTSTART = 7;          //未开始
    public final static int PASS_EXCEPTION_STOPPED = 8;           //已停用

    /**
     * Pass type codes 0–5; getPassTypeMap labels all but PASS_TYPE_HOUR.
     */
    public final static int PASS_TYPE_TEMP = 0;
    public final static int PASS_TYPE_STORE = 1;
    public final static int PASS_TYPE_MONTH = 2;
    public final static int PASS_TYPE_HOUR = 3;
    public final static int PASS_TYPE_FREE = 4;
    public final static int PASS_TYPE_VISITOR = 5;

    /**
     * Filled once by getPassTypeMap and then returned to every caller.
     */
    private static Map<Integer, String> passTypeMap;

    /**
     * Builds an insertion-ordered map from pass type code to localized name, wrapped unmodifiable
     * so callers cannot change it. The map holds five entries: get(PASS_TYPE_HOUR), i.e. get(3),
     * returns null, and iteration runs 0, 1, 2, 4, 5.
     */
    public static Map<Integer, String> getPassTypeMap() {
        // First null check skips the lock once the map exists; the second, inside the lock, stops
        // a thread that waited from building it again.
        if (passTypeMap == null) {
            synchronized (Constants.class) {
                if (passTypeMap == null) {
                    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
                    map.put(PASS_TYPE_TEMP, L.get("temporaryType"));
                    map.put(PASS_TYPE_STORE, L.get("rechargeType"));
                    map.put(PASS_TYPE_MONTH, L.get("monthlyRentType"));
                    map.put(PASS_TYPE_FREE, L.get("freeType"));
                    map.put(PASS_TYPE_VISITOR, L.get("visitorType"));
                    // Assigned only after the map is fully filled, so a caller that sees a
                    // non-null field sees all five entries.
                    passTypeMap = Collections.unmodifiableMap(map);
                }
            }
        }
        return passTypeMap;
    }


    /**
     * Passport status codes: 0 normal, 1 blacklisted, 2 stopped.
     */
    public final static int PASSPORT_NORMAL = 0;
    public final static int PASSPORT_BLACKLIST = 1;
    public final static int PASSPORT_STOP = 2;

    /**
     * Authorisation rule kinds: 0 blocks a passport type, 1 blocks a vehicle type, 2 checks the
     * plate.
     */
    public static final int AUTH_PASSPORT_TYPE = 0;                 //禁止某种类型通行
    public static final int AUTH_CARTYPE = 1;                       //禁止某种车辆类型
    public static final int AUTH_PLATE_CARD = 2;                    //车牌r认证

    /**
     * Selects which kind of payment configuration an entry describes: method, scene or charge
     * organisation.
     */
    public static final int PAY_CONFIG_TYPE_PAY_METHOD = 0;
    public static final int PAY_CONFIG_TYPE_PAY_SCENE = 1;
    public static final int PAY_CONFIG_TYPE_CHARGE_ORG = 2;

    /* 收费个体终端 */
    public static final int PAY_METHOD_CASH = 0;                    //现金支付
    /**
     * Payment method codes; createPayMethodMap labels only 0–10, so codes from 30 upward get no
     * label there.
     */
    public static final int PAY_METHOD_PLATE_DEDUCT = 1;            //车牌充值
    public static final int PAY_METHOD_POS = 2;                     //POS支付
    public static final int PAY_METHOD_WUYE_APP = 3;                //物业支付
    public static final int PAY_METHOD_WEIXIN = 4;                  //微信支付
    public static final int PAY_METHOD_ALI = 5;                     //阿里支付
    public static final int PAY_METHOD_ETC = 6;                     //ETC
    public static final int PAY_METHOD_COUPON = 7;                  //卡券
    public static final int PAY_METHOD_OTHER = 8;                   //其他支付
    public static final int PAY_METHOD_CCB = 9;                     //建设银行
    public static final int PAY_METHOD_UNION = 10;                  //银联支付
    /**
     * Card, points and wallet methods start at 30, and lane payment at 60.
     */
    public static final int PAY_DEBIT_CARD = 30;                    //借记卡
    public static final int PAY_CREDIT_CARD = 31;                   //贷记卡
    public static final int PAY_MALL_POINTS = 32;                   //商场积分
    public static final int PAY_PAYME = 33;                         //PayMe
    public static final int PAY_TAPGO = 34;                         //TapGo
    public static final int PAY_OCTOPUS = 35;                       //OCTOPUS
    public static final int PAY_ELECTRONIC_WALLET = 36;             //电子钱包
    public static final int PAY_METHOD_MPAY = 59;                   //MPAY方式支付
    public static final int PAY_METHOD_LANE_POS = 60;               //车道支付
    /**
     * Channel codes are not unique across families: 121 is both PAY_CHANNEL_TYPE_VNPAY and
     * CHARGE_ORG_MPAY, and 151 is both PAY_CHANNEL_TYPE_MPAY and PAY_APP_MPAY_MPC.
     */
    public static final int PAY_CHANNEL_TYPE_VNPAY = 121;   //越南支付(VNPAY)

    public static final int PAY_CHANNEL_TYPE_MPAY = 151;    //MPAY支付
    public static final int PAY_APP_MPAY_MPC = 151;         //MPAY_MPC支付(车场端)
    public static final int PAY_APP_MPAY_CPC = 152;         //MPAY_CPC支付(物业端)


    /**
     * Payment scene codes 0–5, all labelled by createAllPaySceneMap.
     */
    public static final int PAY_SCENE_CARPARK_CLIENT = 0;    //车场客户端离场支付 场景
    public static final int PAY_SCENE_CARPARK_MANAGER = 1;    //车场管理端离场支付 场景
    public static final int PAY_SCENE_PASS_SCAN_GUN = 2;      //车场无人车道支付扫码支付 场景
    public static final int PAY_SCENE_SELF_PAY = 3;           //车主主动支付场 场景
    public static final int PAY_SCENE_PASS_SELF_PAY = 4;      //车主扫码支付 场景
    public static final int PAY_SCENE_PASS_NO_SENSE_PAY = 5;//无感支付 场景

    /**
     * Charge organisation codes; 0 means the car park collects itself.
     */
    public static final int CHARGE_ORG_CARPARK = 0;         //车场自身
    public static final int CHARGE_ORG_CCB = 1;             //建行支付
    public static final int CHARGE_ORG_UNION = 2;           //银行支付
    public static final int CHARGE_ORG_WIZARPOS = 120;    //云米云支付
    public static final int CHARGE_ORG_MPAY = 121;     //MPAY支付

    /**
     * Payment entry points at exit, 0–4.
     */
    public static final int PAY_ENTRY_CARPARK_CLIENT = 0;   //离场支付(客户端支付)
    public static final int PAY_ENTRY_CARPARK_MANAGER = 1;  //离场支付(管理端支付)
    public static final int PAY_ENTRY_THIRD_PLATFORM = 2;   //离场支付(第三方平台)
    public static final int PAY_ENTRY_POS_CARD = 3;   		//离场，出口POS机刷卡支付
    public static final int PAY_ENTRY_POS_QR = 4;   		//离场，出口POS机扫码支付


    //transactionService.transactionType
    public static final int TRAN_TYPE_PARK = 0;//车场
    /**
     * Transaction owner type: 0 car park, 1 merchant.
     */
    public static final int TRAN_TYPE_MERCHANT = 1;//商户

    /**
     * Transaction service codes 0–13; only 0–8 receive a label in getTranServiceTypeMap.
     */
    public static final int TRAN_SERVICE_PARK_TEMP_PAY = 0;     //临时收费
    public static final int TRAN_SERVICE_PARK_TEMP_REFUND = 1; //临时收费退款
    public static final int TRAN_SERVICE_PARK_MONTH_REG = 2;  //月租登记
    public static final int TRAN_SERVICE_PARK_MONTH_RECHARGE = 3;//月租续租
    public static final int TRAN_SERVICE_PARK_MONTH_REFUND = 4;  //月租券退款
    public static final int TRAN_SERVICE_PARK_STORE_REG = 5;    //储值登记
    public static final int TRAN_SERVICE_PARK_STORE_RECHARGE = 6;//储值充值
    public static final int TRAN_SERVICE_PARK_STORE_REFOUND = 7; //储值券退款
    public static final int TRAN_SERVICE_PARK_FREE_REG = 8;  //免费登记
    public static final int TRAN_SERVICE_PARK_MER_CPN_PARC = 9;  //临时收费-优惠券使用
    public static final int TRAN_SERVICE_PARK_MER_CPN_REFD = 10;  //临时收费-优惠券退款
    public static final int TRAN_SERVICE_PARK_MER_DFJ_PARC = 11;  //临时收费-停车使用
    public static final int TRAN_SERVICE_PARK_MER_DFJ_REFD = 12;  //临时收费-停车退款
    public static final int TRAN_SERVICE_PARK_MER_BEHALF_PAY = 13;  //越南第三方平台代付业务

    /**
     * Filled once by getTranServiceTypeMap and then returned to every caller.
     */
    private static Map<Integer, String> tranServiceTypeMap;

    /**
     * Builds an insertion-ordered map from transaction service code to localized name, covering
     * codes 0 to 8. Codes 9 to 13, the merchant coupon and paid-on-behalf services, have no entry,
     * so get returns null for them.
     */
    public static final Map<Integer, String> getTranServiceTypeMap() {
        if (tranServiceTypeMap == null) {
            synchronized (Constants.class) {
                if (tranServiceTypeMap == null) {
                    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
                    map.put(TRAN_SERVICE_PARK_TEMP_PAY, L.get("temporaryParkingFee"));
                    map.put(TRAN_SERVICE_PARK_TEMP_REFUND, L.get("parkingFeeRefund"));
                    map.put(TRAN_SERVICE_PARK_MONTH_REG, L.get("monthLyCardRegist"));
                    map.put(TRAN_SERVICE_PARK_MONTH_RECHARGE, L.get("monthlyCardRenewal"));
                    map.put(TRAN_SERVICE_PARK_MONTH_REFUND, L.get("monthlyCardRefund"));
                    map.put(TRAN_SERVICE_PARK_STORE_REG, L.get("rechargeCardRegist"));
                    map.put(TRAN_SERVICE_PARK_STORE_RECHARGE, L.get("recharge"));
                    map.put(TRAN_SERVICE_PARK_STORE_REFOUND, L.get("rechargeCardRefund"));
                    map.put(TRAN_SERVICE_PARK_FREE_REG, L.get("freeCardRegist"));
                    // Wrapped with synchronizedMap rather than unmodifiableMap, so callers can
                    // still add or remove entries, and any change is seen by all later callers of
                    // this getter.
                    tranServiceTypeMap = Collections.synchronizedMap(map);
                }
            }
        }
        return tranServiceTypeMap;
    }

    /**
     * Filled once by getDisocuntSourceMap and then returned to every caller.
     */
    private static Map<Integer,String> disocuntSourceMap=null;

    /**
     * 缴费方式
     * @return
     */
    public static Map<Integer,String> createPayMethodMap(){
        // Builds a new mutable map on each call that the caller owns, with fixed text rather than
        // L.get labels, in code order 0–10.
        Map<Integer, String> payMethodMap = new LinkedHashMap<>();
        payMethodMap.put(PAY_METHOD_CASH, "现金");
        payMethodMap.put(PAY_METHOD_PLATE_DEDUCT, "卡扣费");
        payMethodMap.put(PAY_METHOD_POS, "POS机");
        payMethodMap.put(PAY_METHOD_WUYE_APP, "物业APP");
        payMethodMap.put(PAY_METHOD_WEIXIN, "微信");
        payMethodMap.put(PAY_METHOD_ALI, "支付宝"); 
        payMethodMap.put(PAY_METHOD_ETC, "ETC");
        payMethodMap.put(PAY_METHOD_COUPON, "代金券");
        payMethodMap.put(PAY_METHOD_OTHER, "其它");
        payMethodMap.put(PAY_METHOD_CCB, "建行");
        payMethodMap.put(PAY_METHOD_UNION, "银联");
        return payMethodMap;
    }
    
    
    
    /**
     * 缴费场景
     * @return
     */
    public static Map<Integer,String> createAllPaySceneMap(){
        // Like createPayMethodMap, returns a new caller-owned map on each call, with fixed labels
        // for scene codes 0–5.
        Map<Integer, String> sceneMap = new LinkedHashMap<>();
        sceneMap.put(PAY_SCENE_CARPARK_CLIENT, "岗亭处收费");
        sceneMap.put(PAY_SCENE_CARPARK_MANAGER, "管理处收费");
        sceneMap.put(PAY_SCENE_PASS_SCAN_GUN, "车道付款码支付");
        sceneMap.put(PAY_SCENE_SELF_PAY, "场内自助缴费");
        sceneMap.put(PAY_SCENE_PASS_SELF_PAY, "车道扫一扫缴费");
        sceneMap.put(PAY_SCENE_PASS_NO_SENSE_PAY, "无感/免密支付");
        return sceneMap;
    }
    /**
     * 优惠来源
     * @return
     */
    public static  Map<Integer,String> getDisocuntSourceMap(){
        // Unlike the other lazy getters, this one builds the map without taking the
        // Constants.class lock.
        if (disocuntSourceMap==null){
            Map<Integer, String> sourceMap = new LinkedHashMap<>();
            sourceMap.put(DISCOUNT_CARPARK_CLIENT, "出口岗亭");
            sourceMap.put(DISCOUNT_CARPARK_MANAGER, "管理系统");
            sourceMap.put(DISCOUNT_CLOUD_H5, "云平台网页");
            sourceMap.put(DISCOUNT_APP_CLOUD_APP, "APP/公众号");
            sourceMap.put(DISCOUNT_THIRD_INVOKE, "第三方接口调用");
            sourceMap.put(DISCOUNT_CHANNEL_PASS, "支付优惠");
            // The DISCOUNT_* codes used here are declared further down; as static final int
            // compile-time constants they are already set, so declaration order does not matter.
            disocuntSourceMap = Collections.unmodifiableMap(sourceMap);
        }
        return disocuntSourceMap;
    }    


    /**
     * description of rulerAttribute 日期类型规则
     */
    public static final int EVERY_TIME = 0;   //一次性
    /**
     * Date rule types 0–9 for rule attributes; TIME_TIMES_RANGE counts uses within a time span of
     * one day.
     */
    public static final int EVERY_DAY = 1;   //每天
    public static final int EVERY_WEEK = 2;           //每周
    public static final int EVERY_MONTH = 3; //每月
    public static final int EVERY_YEAR = 4;            //每年
    public static final int DATE_RANGE = 5;              //日期范围
    public static final int TIME_RANGE = 6;              //时间范围（每天）
    public static final int TIME_TIMES_RANGE = 7;             //时间范围以及次数范围（次数按照指定时间段内时间costInterval分钟）（不跨天）
    public static final int BY_HOLIDAY = 8; //法定任务
    public static final int BY_WORKDAY = 9; //法定工作日任务

    /**
     * description of rulerAttribute 工作日规则
     */
    public static final int EVERY = 0;      //每天皆可用
    /**
     * Day rule: 0 any day, 1 working days only, 2 holidays only.
     */
    public static final int WORKDAY = 1; //工作日可用
    public static final int HOLIDAY = 2;    //仅节假日可用

    /*折扣添加方式*/
    public final static int DISCOUNT_CARPARK_CLIENT = 0;//车场客户端
    /**
     * Discount source codes 0–5, labelled by getDisocuntSourceMap.
     */
    public final static int DISCOUNT_CARPARK_MANAGER = 1;//车场管理端
    public final static int DISCOUNT_CLOUD_H5 = 2;//云端H5
    public final static int DISCOUNT_APP_CLOUD_APP = 3;//APP调用接口
    public final static int DISCOUNT_THIRD_INVOKE = 4;//第三方API调用
    public final static int DISCOUNT_CHANNEL_PASS = 5;//ETC车道折扣

    /**
     * Merchant number "0" stands for the car park itself as the discount issuer; its display name
     * comes from getCarparkDisocuntMerchantName on each call.
     */
    public final static String CARPARK_DISCOUNT_MERCHANT_NO = "0";
    public static String getCarparkDisocuntMerchantName() {
        return L.get("discountDefaultMerchantName");
    }

    /**
     * Where a discount may be used: 1 and 2 name single places and 3 means both, which equals 1 |
     * 2.
     */
    public static final int MERCHANT_TYPE_DISCOUNT = 0;         //折扣
    public static final int DISCOUNT_USE_BOX = 1;               //折扣使用车场岛
    public static final int DISCOUNT_USE_MANAGER = 2;           //折扣使用车场管理端
    public static final int DISCOUNT_USE_BOTH = 3;              //折扣使用车场岛,车场管理端

    /**
     * Discount kinds 0–5: amount, time reduction, ratio, free time, split duration and face value.
     */
    public static final int DISCOUNT_MONEY = 0;               //金额折扣
    public static final int DISCOUNT_TIME_LEN = 1;                //减免时长
    public static final int DISCOUNT_RATIO = 2;                 //减免比例
    public static final int DISCOUNT_FREE_TIME = 3;             //免费时长
    public static final int DISCOUNT_SHARE_DURATION = 4;        //分时长
    public static final int DISCOUNT_TO_MONEY = 5;              //面值折叠

    /**
     * Upper limit on free time granted by a discount, in days.
     */
    public static final int DISCOUNT_FREE_TIME_MAX_DAYS = 28;    //免费时长最大天数
    public static final String MERCH_PREPAY_PROJ_NO = "0";
    public static final int MERCH_PREPAY_MAX_TIMES = 5;
    public static final int MERCH_MAX_BUY_SAMECOUPONS = 10;       //同一个优惠券最多可购买10个
    /**
     * Both work modes carry the same trailing description; only the numeric value tells them
     * apart.
     */
    public static final int WORK_MODE_TYPE_0 = 0;//车辆进出车场间隔时间周期
    public static final int WORK_MODE_TYPE_1 = 1;//车辆进出车场间隔时间周期

    /**
     * Period strategy codes: 0 allows multiple entries, 1 stands for zero times.
     */
    public static final int PERIOD_MULTI_ENTER = 0;  //多次入场
    public static final int PERIOD_MULTI_ZERIO = 1; //次数 0

    /**
     * Segment strategy codes start at 0, while next-period strategy codes start at 1.
     */
    public static final int SEGMENT_INTERVAL = 0; //分时长
    public static final int SEGMENT_TIMELEN_RANGE = 1; //分段时长
    public static final int SEGMENT_STRATEGY_TIMES = 2;//分次数
    public static final int NEXT_PERIOD_STRATEGY_REPEAT = 1;  //重复上阶段 NEXT_PERIOD_STRATEGY
    public static final int NEXT_PERIOD_STRATEGY_INTERVAL = 2; //间隔阶段
    public static final int NEXT_PERIOD_STRATEGY_RANGE = 3; //范围值


    /**
     * IO控制要点配置
     ************* key */
    public final static String EQ_ATTR_LOCAL_EQ = "localManageEquipment";
    /**
     * Key names for equipment attributes read from configuration.
     */
    public final static String EQ_ATTR_OWNER_HOST_NO = "EQ_OWNER_HOST_NO";//设备拥有这hostNo
    public final static String EQ_ATTR_CONFIG = "config";

    /**
     * Configuration key whose value is one of the distance strings below, "1" to "3".
     */
    public final static String param_read_distance = "read_distance";
    /**
     * IC卡管理器位置
     **/
    public final static String NEAR_DISTANCE = "1";                 //近距离
    /**
     * Distances are strings, not ints, so compare them with equals.
     */
    public final static String MID_DISTANCE = "2";                  //中等距离
    public final static String FAR_DISTANCE = "3";                  //远距离

    /***************************IDcard控制要点字典********************************/

    public final static int ICREADER = 1;                           //IC/ID读卡器
    /**
     * Device type codes are not contiguous, ranging from 1 up to 40 for the POS terminal.
     */
    public final static int WEIGENREADER = 2;                       //韦根感应读卡器
    public final static int GIVECARDMACHINE = 4;                    //电动出卡机
    public final static int FOLDCARDMACHINE = 5;                    //电动收卡机
    public final static int CARDDETECTION = 8;                      //存在检测
    public final static int ROADGATE = 9;                           //自动道闸
    public final static int BOX_SCREEN = 10;                        //停车岛显示屏
    public final static int BOX_BUGLE = 11;                         //停车岛喇叭
    public final static int TAKE_CARD_BUTTON = 12;                  //取卡按钮
    public final static int BOX_CONTROLLER = 16;                    //停车岛控制器
    public final static int BOX_ICREADER = 31;                      //停车岛综合读卡器
    public final static int CAMERA = 33;                            //摄像机
    public final static int RSU = 34;                               //RSU
    public final static int TECKET_PRINTER = 35;                    //票据打印机
    public final static int CAMERA_USB = 36;                        //USB摄像头
    public final static int IO_CONTROLLER = 37;                     //IO控制器
    public final static int VEHICLE_TYPE_DETECTOR = 38;             //车类型检测器
    public final static int QR_CODE_SCANNER = 39;                   //二维码扫描
    public final static int POS = 40;                               //POS机

    /**
     * Screen line numbers for the booth display: 1 is the first row and 2 the second.
     */
    public final static int BOX_SCREEN_USE_1 = 1;                   //User_为停车岛显示屏用途(第一排)
    public final static int BOX_SCREEN_USE_2 = 2;                   //User_为停车岛显示屏用途(第二排)

    /**
     * Camera purpose: 1 recognises plates, 2 only captures images.
     */
    public final static int CAMERA_PLATE_REG = 1;                   //摄像头用途_车牌识别
    public final static int CAMERA_CAPTURE = 2;                     //摄像头用途_抓留存

    /*非法通行记录的类型*/
    public final static int ILLEGAL_PASS_RECORD_TYPE0 = 0;
    /**
     * Pass reason codes are strings "0" and "1", while the illegal record types around them are
     * ints 0 and 1.
     */
    public final static String PASS_REASON_CODE_0 = "0";
    public final static String PASS_REASON_CODE_1 = "1";
    public final static int ILLEGAL_PASS_RECORD_TYPE1 = 1;
    /*默认车牌*/
    public final static String PLATE_PASS_CODE = "ManualPlateNumber";
    /*App,第三方停车券用途*/
    public final static String USER_ORTHER_APP_CODE = "ORTHER_APP_USER_CODE";
    /**
     * The third-party app user pairs a fixed code with fixed English text, not a localized label.
     */
    public final static String USER_ORTHER_APP_NAME = "third party app";
    /*无感支付无卡标志*/
    public final static String DISCARD_PAY_CODE_PREFIX = "DISCARD_PAY_CODE:";
    /* invoice发票 */
    public static final int INVOICE_OFFLINE = 1;                // 离线
    /**
     * Invoice modes: 1 offline, 2 online.
     */
    public static final int INVOICE_ONLINE = 2;                 // 联网

    /**
     * Attribute name under which the cloud connection status is stored in a context.
     */
    public static final String CONTEXT_ATTR_NAME_CLOUD_CONNECTED = "cloudConnected";

    /*收费员上下班状态:0:登入, 1:下班*/
    public static final int LOGIN = 0;
    /**
     * Cashier shift status: 0 logged in, 1 logged out.
     */
    public static final int LOGOUT = 1;


    /**
     * Filled once by getNoPlateSet and shared by every caller, including isNoPlate.
     */
    private static Set<String> no_plateSet;

    /**
     * Builds the set of strings treated as meaning "no plate", in several languages and spellings.
     * Matching is case-sensitive, which is why "Unlicensed", "unlicensed" and "UNLICENSED" are all
     * listed.
     */
    public static Set<String> getNoPlateSet() {
        // Built without taking any lock, unlike passTypeMap.
        if (no_plateSet == null) {
            Set<String> set = new HashSet<String>();
            set.add(Constants.DEFAULT_NO_PLATE);
            set.add("无");
            set.add("无牌车");
            set.add("无车牌");
            set.add("無牌車");
            set.add("無車牌");
            set.add("Unlicensed vehicle");
            set.add("Unlicensed car");
            set.add("unlicensed car");
            set.add("unlicensed vehicle");
            set.add("unlicensed");
            set.add("รถไม่มีไพ่");
            set.add("UNLICENSED");
            // The field is assigned only after the set is filled, so a non-null field means the
            // set is complete.
            no_plateSet = set;
        }
        return no_plateSet;
    }

    /**
     * Returns true when the plate equals a no-plate string or contains one. For example "无牌车A"
     * contains "无" and returns true, and so does "unlicensed-01".
     */
    public static boolean isNoPlate(String plateNumber) {
        // Null and empty input return false before the set is consulted.
        if (plateNumber == null || plateNumber.isEmpty()) {
            return false;
        }
        Set<String> x = getNoPlateSet();
        // Exact match is checked first as a fast path; the loop below would also accept it,
        // because a string contains itself.
        if (x.contains(plateNumber)) {
            return true;
        }
        // Substring scan over the set; HashSet order is unspecified, but the result does not
        // depend on it, since any hit returns true.
        for (String no : x) {
            if (plateNumber.indexOf(no) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A passport number starting with the case-sensitive prefix "wx-" is a WeChat scan; null
     * returns false.
     */
    public static boolean isWxScan(String passportNumber) {
        if (passportNumber != null && passportNumber.startsWith("wx-")) {
            return true;
        }
        return false;
    }

    /**
     * Same test with the prefix "al-" for Alipay scans.
     */
    public static boolean isAlipayScan(String passportNumber) {
        if (passportNumber != null && passportNumber.startsWith("al-")) {
            return true;
        }
        return false;
    }

    /**
     * Maps a passport number to "WX", "Ali" or "" through the two prefix tests; both prefixes have
     * length 3 and differ, so a number can match at most one.
     */
    public static String getScanName(String passportNumber) {
        if (isWxScan(passportNumber)) {
            return "WX";
        } else if (isAlipayScan(passportNumber)) {
            return "Ali";
        }
        return "";
    }

    /**
     * Gives a display name for a medium type code; only CARPLATE (6) is localized through L.get.
     */
    public static String getMediumTypeDes(int mediumType) {
        String desc;
        switch (mediumType) {
            case Constants.IC:
                desc = "IC";
                break;
            case Constants.ID:
                desc = "ID";
                break;
            case Constants.CARPLATE:
                desc = L.get("labelLicensePlate");
                break;
            case Constants.OBU:
                desc = "OBU";
                break;
            default:
                // Any code other than 0, 1, 6 or 7, for example 2, falls back to "ID".
                desc = "ID";
                break;
        }
        return desc;
    }

    /**
     * Zero money with scale 2; BigDecimal.equals compares scale, so new BigDecimal("0") does not
     * equal this value, while compareTo returns 0.
     */
    public static final BigDecimal MONEY_ZERO = new BigDecimal("0.00");

    /**
     * Month is 1-based, 1 = January through 12 = December; shortName picks the short label key.
     */
    public static String getMonth(int month, boolean shortName) {
        String monthName;
        switch (month) {
            case 1:
                monthName = (shortName ? L.get("monthJanuaryShort") : L.get("monthJanuary"));
                break;
            case 2:
                monthName = (shortName ? L.get("monthFebruaryShort") : L.get("monthFebruary"));
                break;
            case 3:
                monthName = (shortName ? L.get("monthMarchShort") : L.get("monthMarch"));
                break;
            case 4:
                monthName = (shortName ? L.get("monthAprilShort") : L.get("monthApril"));
                break;
            case 5:
                monthName = (shortName ? L.get("monthMayShort") : L.get("monthMay"));
                break;
            case 6:
                monthName = (shortName ? L.get("monthJuneShort") : L.get("monthJune"));
                break;
            case 7:
                monthName = (shortName ? L.get("monthJulyShort") : L.get("monthJuly"));
                break;
            case 8:
                monthName = (shortName ? L.get("monthAugustShort") : L.get("monthAugust"));
                break;
            case 9:
                monthName = (shortName ? L.get("monthSeptemberShort") : L.get("monthSeptember"));
                break;
            case 10:
                monthName = (shortName ? L.get("monthOctoberShort") : L.get("monthOctober"));
                break;
            case 11:
                monthName = (shortName ? L.get("monthNovemberShort") : L.get("monthNovember"));
                break;
            case 12:
                monthName = (shortName ? L.get("monthDecemberShort") : L.get("monthDecember"));
                break;
            // Month 0, 13 or a negative value gives "" instead of throwing.
            default:
                monthName = "";
                break;
        }
        return monthName;
    }

    /**
     * Quarter 1–4 gives a localized label; any other value gives "".
     */
    public static String getQuarter(int quarter) {
        String quarterName;
        switch (quarter) {
            case 1:
                quarterName = L.get("labelFirstQuarter");
                break;
            case 2:
                quarterName = L.get("labelSecondQuarter");
                break;
            case 3:
                quarterName = L.get("labelThirdQuarter");
                break;
            case 4:
                quarterName = L.get("labelFourthQuarter");
                break;
            default:
                quarterName = "";
                break;
        }
        return quarterName;
    }

    /**
     * Delimiters that mark the start and end of a localization key inside a string for
     * getLanguageV.
     */
    private static final char A1 = '{';
    private static final char B1 = '}';


    /**
     * Replaces every {key} in the trimmed name with its localized text.
     */
    public static String getLanguageV(String name) {
        // Null passes straight back; every other input is trimmed first, so results never carry
        // outer whitespace.
        if(name == null){
            return name;
        }
        name = name.trim();
        if(name.length() == 0){
            return name;
        }

        // Without a '{' or any '}' the trimmed text is returned unchanged and L is not called.
        if(name.indexOf(A1) == -1){
            return name;
        }
        // These checks look only for presence, not order: "}{" passes both, and the loop then
        // returns "}".
        if(name.lastIndexOf(B1) == -1){
            return name;
        }

        // Scans character by character: text outside braces is copied, and each closed {key} is
        // replaced by L.get(key). For example "Fee {lblA} paid" becomes "Fee " + L.get("lblA") + "
        // paid".
        StringBuilder sb = new StringBuilder(128);
        int beignIndex = -1;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // -1 means outside a placeholder; any other value is the index of the opening '{'.
            if(beignIndex == -1){
                if(c == A1){
                    beignIndex = i;
                }else{
                    sb.append(c);
                }
            }else{
                // Inside a placeholder only '}' matters, so a second '{' becomes part of the key:
                // "{a{b}" looks up "a{b". A '}' outside a placeholder is copied as text.
                if(c == B1){
                    String key = name.substring(beignIndex + 1, i);
                    sb.append(L.get(key));
                    beignIndex = -1;
                }
            }
        }
        // An unclosed placeholder at the end is dropped: "a{b}c{d" yields "a" + L.get("b") + "c".
        return sb.toString();
    }

    //操作日志分类
    public static int LOG_OP_CAT_1 = 1;                 //车辆注册类
    /**
     * Log type codes are category × 10 + item, so 11 is item 1 of category 1 and 101 is item 1 of
     * category 10. These fields are not final, so they are not compile-time constants and cannot
     * be switch case labels.
     */
    public static int LOG_OP_TYPE_CAT_1_1 = 11;         //车辆登记
    public static int LOG_OP_TYPE_CAT_1_2 = 12;         //车辆删除
    public static int LOG_OP_TYPE_CAT_1_3 = 13;         //车辆修改
    public static int LOG_OP_TYPE_CAT_1_4 = 14;         //当前库存
    public static int LOG_OP_TYPE_CAT_1_5 = 15;         //车辆充赠
    public static int LOG_OP_TYPE_CAT_1_6 = 16;         //挂失
    public static int LOG_OP_TYPE_CAT_1_7 = 17;         //避让车辆
    public static int LOG_OP_TYPE_CAT_1_8 = 18;         //免检车辆
    public static int LOG_OP_TYPE_CAT_1_9 = 19;         //黑白名单


    //停车记录
    public static int LOG_OP_CAT_2 = 2;
    /**
     * Category 2 types 21–26.
     */
    public static int LOG_OP_TYPE_CAT_2_1 = 21;         //泊位排程
    public static int LOG_OP_TYPE_CAT_2_2 = 22;         //删除记录
    public static int LOG_OP_TYPE_CAT_2_3 = 23;         //修改记录
    public static int LOG_OP_TYPE_CAT_2_4 = 24;         //强制出场
    public static int LOG_OP_TYPE_CAT_2_5 = 25;         //开闸
    public static int LOG_OP_TYPE_CAT_2_6 = 26;         //修改收费

    //进出通行
    public static int LOG_OP_CAT_3 = 3;
    /**
     * Category 3 types 31–34.
     */
    public static int LOG_OP_TYPE_CAT_3_1 = 31;         //定时起落
    public static int LOG_OP_TYPE_CAT_3_2 = 32;         //手工录入
    public static int LOG_OP_TYPE_CAT_3_3 = 33;         //手动发卡
    public static int LOG_OP_TYPE_CAT_3_4 = 34;         //延时起落杆

    //岗亭管理
    public static int LOG_OP_CAT_4 = 4;
    public static int LOG_OP_TYPE_CAT_4_1 = 41;         //参数配置
    public static int LOG_OP_TYPE_CAT_4_2 = 42;         //收费规则
    public static int LOG_OP_TYPE_CAT_4_3 = 43;         //交班/接班

    //车道设备终端
    public static int LOG_OP_CAT_5 = 5;
    public static int LOG_OP_TYPE_CAT_5_1 = 51;         //系统启动
    public static int LOG_OP_TYPE_CAT_5_2 = 52;         //系统关闭
    public static int LOG_OP_TYPE_CAT_5_3 = 53;         //车辆登入车场
    public static int LOG_OP_TYPE_CAT_5_4 = 54;         //车辆离开车场

    //人员管理
    public static int LOG_OP_CAT_6 = 6;
    public static int LOG_OP_TYPE_CAT_6_1 = 61;         //人员登陆
    public static int LOG_OP_TYPE_CAT_6_2 = 62;         //权限信息修改
    public static int LOG_OP_TYPE_CAT_6_3 = 63;         //修改操作员密码

    //参数设置
    public static int LOG_OP_CAT_7 = 7;
    public static int LOG_OP_TYPE_CAT_7_1 = 71;         //岗亭编辑
    public static int LOG_OP_TYPE_CAT_7_2 = 72;         //设备信息
    public static int LOG_OP_TYPE_CAT_7_3 = 73;         //车场信息

    //财务对账
    public static int LOG_OP_CAT_8 = 8;
    public static int LOG_OP_TYPE_CAT_8_1 = 81;         //对账登记
    public static int LOG_OP_TYPE_CAT_8_2 = 82;         //对账初始
    public static int LOG_OP_TYPE_CAT_8_3 = 83;         //对账审核

    //广告设置
    public static int LOG_OP_CAT_9 = 9;
    public static int LOG_OP_TYPE_CAT_9_1 = 91;         //条目添加
    public static int LOG_OP_TYPE_CAT_9_2 = 92;         //条目修改
    public static int LOG_OP_TYPE_CAT_9_3 = 93;         //条目删除
    public static int LOG_OP_TYPE_CAT_9_4 = 94;         //条目发布

    //BLE车场日志
    public static int LOG_OP_CAT_10 = 10;
    /**
     * Category 10 type 101 follows the same ×10 rule as the smaller categories.
     */
    public static int LOG_OP_TYPE_CAT_10_1 = 101;         //强制出场

    /*日志*/
    public static int LOG_OP_CAT_12 = 12;
    /**
     * Category 12 types 121–122.
     */
    public static int LOG_OP_TYPE_CAT_12_1 = 121;     //付款方式修改
    public static int LOG_OP_TYPE_CAT_12_2 = 122;     //数据异地修改


    /**
     * Filled once by getOpLogMap and then returned to every caller.
     */
    private static Map<Integer, KeyValueEntry<String, List<KeyValueEntry<Integer, String>>>> opLogMap;
    /**
     * Builds an insertion-ordered, unmodifiable map from log category to a pair of category label
     * and the list of (type code, label) pairs for that category. Only categories 1 and 2 are
     * included, so get returns null for categories 3 to 12. Uses the same double-checked lock as
     * getPassTypeMap.
     */
    public static final Map<Integer, KeyValueEntry<String, List<KeyValueEntry<Integer, String>>>> getOpLogMap() {
        if (opLogMap == null) {
            synchronized (Constants.class) {
                if (opLogMap == null) {
                    Map<Integer, KeyValueEntry<String, List<KeyValueEntry<Integer, String>>>> logMap =
                            new LinkedHashMap<Integer, KeyValueEntry<String, List<KeyValueEntry<Integer, String>>>>();
                    // The entry for category 1 is created before this list is filled; the
                    // additions below follow.
                    List<KeyValueEntry<Integer, String>> opLogTypeList = new LinkedList<KeyValueEntry<Integer, String>>();
                    logMap.put(LOG_OP_CAT_1, new KeyValueEntry<String, List<KeyValueEntry<Integer, String>>>(L.get("menuVehicleReg"), opLogTypeList));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_1, L.get("menuVehicleRegOp1")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_2, L.get("menuVehicleRegOp2")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_3, L.get("menuVehicleRegOp3")));
                    // Type 14 has no entry, so label keys Op4 to Op8 go with type codes 15 to 19.
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_5, L.get("menuVehicleRegOp4")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_6, L.get("menuVehicleRegOp5")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_7, L.get("menuVehicleRegOp6")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_8, L.get("menuVehicleRegOp7")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_1_9, L.get("menuVehicleRegOp8")));


                    // A new list replaces the variable's value, so category 2 items go into their
                    // own list, not into category 1's.
                    opLogTypeList = new LinkedList<KeyValueEntry<Integer, String>>();
                    logMap.put(LOG_OP_CAT_2, new KeyValueEntry<String, List<KeyValueEntry<Integer, String>>>(L.get("menuParkingRecord"), opLogTypeList));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_2_1, L.get("menuParkingRecordOp1")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_2_2, L.get("menuParkingRecordOp2")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_2_3, L.get("menuParkingRecordOp3")));
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_2_4, L.get("menuParkingRecordOp4")));
                    // Type 25 is skipped, and type 26 carries fixed English text instead of an
                    // L.get label.
                    opLogTypeList.add(new KeyValueEntry<Integer, String>(LOG_OP_TYPE_CAT_2_6, "Modify charging rules"));//TODO language key_
                    // The outer map is wrapped unmodifiable and published only after both
                    // categories are filled.
                    opLogMap = Collections.unmodifiableMap(logMap);
                }
            }
        }
        return opLogMap;
    }


    /**
     * Whether any bit of value is set in values.
     *
     * @param values
     * @param value
     * @return
     */
    public static final boolean isContains(int values, int value) {
        // True when the AND of the two masks is non-zero. For example isContains(5, 4) is true
        // because 5 & 4 = 4, and isContains(3, 4) is false. A value of 0 always gives false.
        if ((values & value) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
