/*
 * Holds the car park module's shared constants: sequence names, integer and string codes for
 * passes, payments, discounts, devices and operation logs, plus small helpers that turn codes into
 * display labels. Callers compare stored or received values against these codes, so changing a
 * value changes how existing data is read. Four lookup maps (pass types, transaction services,
 * discount sources and operation-log categories) are built on the first call and kept in private
 * static fields. The pay method and pay scene maps are built fresh on every call. isContains tests
 * the bit-flag sets, and the scan helpers classify a passport number by its openid prefix.
 */
package com.brasavo.carpark;

import com.brasavo.framework.KeyValueEntry;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Only static members are declared; the three getters that lock all lock on Constants.class, so
 * they share one monitor and a thread building one cached map holds up first callers of the other
 * two.
 */
public class Constants {
    
    /**
     * 统一sequence
     */
    public static final String COMMON_SEQ = "ck_common_seq";
    
    /**
     * 交易流水 sequence
     */
    public static final String TRANSACTION_SEQ = "ck_carpark_transaction_seq";
    
    /**
     *操作记录SEQ
     */
    public static final String OPERATION_LOG_SEQ = "ck_carpark_operation_log_seq";

    
    /**
     * 交班号SEQ
     */
    public static final String DUTY_NUMBER_SEQ = "ck_carpark_duty_number_seq";
    
    /**
     * 识别变更记录SEQ
     */
    public static final String REGPLATE_RECORD_SEQ = "ck_carpark_regplate_record_seq";
    
    /**
     * 人工放行任务SEQ
     */
    public static final String DISPATCH_TASK_SEQ = "ck_carpark_dispatch_task_seq";
    
    /**
     * 通行记录SEQ
     */
    public static final String PASS_RECORD_SEQ = "ck_carpark_pass_record_seq"; 
    
    /**
     * 车脸车牌绑定SEQ
     */
    public static final String PLATE_CAR_TYPE_SEQ = "ck_carpark_plate_car_type_seq"; 
    
    /**
     * 优惠记录SEQ
     */
    public static final String DISCOUNT_RECORD_SEQ = "ck_carpark_discount_record_seq"; 
    
    /**
     * Sequence name for illegal pass records, following the ck_carpark_*_seq pattern of its
     * neighbours; a different string here selects a different sequence.
     */
    public static final String ILLEGAL_PASS_RECORD_SEQ = "ck_carpark_illegal_pass_record_seq";
    
    /**
     * 临停缴费查询SEQ
     */
    public static final String QUERY_FEE_SEQ = "ck_carpark_query_fee_seq"; 
    
    
    /**
     * 本地通行数据缓存SEQ
     * **/
    public static final String LOCAL_PASS_DATA_CACHE_SEQ = "ck_carpark_local_pass_data_cache_seq";
    
    /***
     * 通道自助缴费记录
     * */
    public static final String PASS_SELF_PAY_SEQ = "ck_carpark_query_fee_seq";
    
    /***
     * 无感代扣单号
     * */
    public static final String SENSELESS_PAY_CONTRACT_SEQ = "ck_carpark_senseless_pay_seq";
    
    
    /**
     * 告警事件SEQ
     */
    public static final String ALARM_EVENT_SEQ = "ck_carpark_alarm_event_seq";
    
    
    
    /**
     * 通行未匹配到进场记录标识  0-驶入+立即匹配
     */
    public static final int ILLEGAL_PASS_RECORD_TYPE0 = 0;
    /**
     * Reason codes kept as text, so they must be compared with equals rather than ==.
     */
    public static final String PASS_REASON_CODE_0 = "0";
    /**
     * Second reason code; like the one above it is a one-character string, not the int 1.
     */
    public static final String PASS_REASON_CODE_1 = "1";
    
    /**
     * 通行异常标识  1-正常出场自动匹配进场记录失败告警
     */
    public static final int ILLEGAL_PASS_RECORD_TYPE1 = 1;
    
    
    /**
     * Placeholder prompt text; a plate field equal to this string holds the prompt, not a plate
     * number.
     */
    public static final String PLATE_PASS_CODE = "请输入车牌";//占位符
    
    
    /**
     * 黑名单通行类型名称前缀
     */
    public static final String BLACKLIST_PASSTYPENAME_PREFIX="黑名单";
    
    /**
     * 系统支持的权限产品类型-停车场
     */
    public static final int AUTH_PRODUCT_TYPE_CARPARK=0x01;
    
    /**
     * UI通道类型-DNCT
     */
    public static final int UI_CARPARK_TYPE_DNCT = 0x02;
    
    /**
     * 线下开发票
     */
    public static final int INVOICE_OFFLINE=1;
    
    /**
     * 线上开发票
     */
    public static final int INVOICE_ONLINE=2;
    
    
    /**
     * 上下文中标识云连通的属性名
     */
    public static final String CONTEXT_ATTR_NAME_CLOUD_CONNECTED = "cloudConnected";
    
    public static final String SLASH = "/";

    
    /**
     * Session event codes: login is 0 and logout is 1.
     */
    public static final int LOGIN = 0;
    public static final int LOGOUT = 1;
    
    /**
     * Code and display-name pairs for built-in non-staff operators; the cloud and third-party
     * pairs below follow the same code/name shape.
     */
    public static final String USER_SELF_CODE = "USER_SELF";
    
    public static final String USER_SELF_NAME = "自助缴费";
    
    public static final String USER_CLOUD_CODE= "USER_CLOUD_CODE";
    
    public static final String USER_CLOUD_NAME= "云端用户";
    
    public static final String USER_ORTHER_APP_CODE = "ORTHER_APP_USER_CODE";
    
    public static final String USER_ORTHER_APP_NAME = "第三方应用";
    
    /**
     * Role numbers are strings, so "1" and the int 1 never compare equal.
     */
    public static final String SUPER_ADMIN_ROLE_NO = "1";
    
    public static final String CLIENT_ROLE_NO = "2";
    
    /**
     * 系统超级管理员权限的用户code
     */
    public static final String SUPER_ADMIN_USER_CODE = "admin";
    
    /**
     * 云端主机编号与名称
     */
    public static final String CLOUD_HOST_NO = "CLOUD_HOST_NO";
    /**
     * Display name paired with CLOUD_HOST_NO for the cloud host.
     */
    public static final String CLOUD_HOST_NAME = "云端主机";

    
    /**
     * Network modes start at 1, so a value of 0 matches neither LAN nor WAN.
     */
    public static final int NET_MODE_LAN = 1;
    
    public static final int NET_MODE_WAN = 2;
    
    /**
     * 部署模式, 客户端 和 服务器
     */
    public static final int DEPLOY_TYPE_CLIENT=1;
    
    /**
     * Server deployment code.
     */
    public static final int DEPLOY_TYPE_SERVER=2;
    
    /**
     * The combined deployment code 3 equals DEPLOY_TYPE_CLIENT | DEPLOY_TYPE_SERVER (1 | 2), so
     * isContains(3, 1) and isContains(3, 2) both return true.
     */
    public static final int DEPLOY_TYPE_SERVER_CLIENT=3;
    
    /**
     * 主机类型
     */
    public static final int HOST_TYPE_PC=1;
    /**
     * Cloud host type; host types run from 1 to 3, and 0 is not among them.
     */
    public static final int HOST_TYPE_CLOUD=2;
    /**
     * Box-type host, the third host kind.
     */
    public static final int HOST_TYPE_PARKING_BOX=3;
    
    /**
     * Sex codes: 0 for male, 1 for female.
     */
    public static final int SEX_MALE = 0;
    public static final int SEX_FEMALE = 1;
    
    /**
     * BigDecimal with scale 2: equals(BigDecimal.ZERO) is false because the scales differ, while
     * compareTo(BigDecimal.ZERO) returns 0, so zero checks should use compareTo.
     */
    public static final BigDecimal MONEY_ZERO = new BigDecimal("0.00");
    
    /**
     * Charset names as plain strings, for APIs that take a charset name.
     */
    public static final String UTF8 = "UTF-8";
    public static final String GBK = "GBK";
    public static final String GB2312 = "GB2312";
    
    /**
     * Integer yes/no flags: 1 for yes and 0 for no.
     */
    public static final int YES = 1;
    public static final int NO = 0;
    
    /**
     * Derived when the class is initialised: YES_STR is "1" and NO_STR is "0", matching the int
     * flags in text form.
     */
    public static final String YES_STR = String.valueOf(YES);
    public static final String NO_STR = String.valueOf(NO);
    
    /**
     * 空字符串
     */
    public static final String EMPTY_STRING = "";
    
    /**
     * 无牌车/无车牌
     */
    public static final String NO_CAR_PLATE0 = "无牌车";
    /**
     * Three spellings are used for a missing plate, so a check for "no plate" has to compare
     * against every one of them.
     */
    public static final String NO_CAR_PLATE1 = "无车牌";
    /**
     * Third no-plate marker, with underscores around the text.
     */
    public static final String NO_CAR_PLATE2 = "_无_";

    
    /**
     * 字段缺省的车辆类型编号
     */
    public static final int DEFAULT_CAR_TYPE_NUM = 0;
    
    /**
     * 字段缺省的车通行证类型
     */
    public static final int DEFAULT_PASSPROT_TYPE_NUM = 0;
    
    
    /**
     * 日期范围查询参照日期
     */
    public static final int DATE_RANGE_REF_TYPE_0 = 0;
    
    
    /**
     * 场区等级-出口
     */
    public static final int AREA_LEVLE_OUT = 1;
    
    /**
     * 软件触发  -- 手动注册
     */
    public static final int REG_SOFT_TRIGGER = 1;
    
    /**
     * 地感触发
     */
    public static final int REG_GROUD_EQ_TRIGGER = 2;
    
    /**
     * 车型判定设备触发
     */
    public static final int REG_CAR_TYPE_EQ_TRIGGER = 10;
    
    
    /**
     * 微信扫码订单ID前缀
     */
    public static final String WEIXIN_PREFIX = "WX_";
    /**
     * Order-ID prefixes use upper case and an underscore, unlike the lower-case, hyphenated openid
     * prefixes below.
     */
    public static final String ALIPAY_PREFIX = "AL_";
    
    /**
     * Prefix tested by isWxScan; startsWith is case-sensitive, so an ID starting "WX_" does not
     * match.
     */
    public static final String WEIXIN_OPENID_PREFIX = "wx-";
    
    /**
     * Prefix tested by isAlipayScan; "AL_" order IDs do not match it.
     */
    public static final String ALIPAY_OPENID_PREFIX = "al-";
    
    
    /**
     * 识别记录网络状态
     */
    public static final int RECORD_LAN_STATE_NORMAL = 0;//正常
    
    /**
     * Record network states run from 0 (normal) to 3.
     */
    public static final int RECORD_LAN_STATE_CAMERA_DISCONNECT = 1;//无相机
    
    /**
     * Network state 2 of the same 0 to 3 range.
     */
    public static final int RECORD_LAN_STATE_DISCONNECT_SERVER = 2;//与服务器断开
    
    /**
     * Highest record network state.
     */
    public static final int RECORD_LAN_STATE_DISCONNECT_HOST = 3;//与主机断开
    
    
    /**
     * 抓图类型
     */
    public static final int CATCHFORCARHEAD = 1 << 0;//车头
    
    /**
     * Capture-type flags are single bits, so they combine with |; for example, head plus tail is 1
     * | 2 = 3.
     */
    public static final int CATCHFORTAIL = 1 << 1;//车尾
    
    /**
     * Bit value 4 in the capture-type set.
     */
    public static final int CATCHFORPERSON = 1 << 2;//近距离证件
    
    /**
     * Bit value 8 in the capture-type set.
     */
    public static final int CATCHFORPAPER = 1 << 3;//远距离证件
    
    /**
     * Bit value 16, the highest of the five capture-type bits; a mask with all five is 31.
     */
    public static final int CAR_BODY = 1 << 4;//车身
    
    /**
     * A second flag set reuses the same bit values: GROUND_SENSOR_CATCH and CATCHFORCARHEAD are
     * both 1, so a mask can only be read against the set it was built from.
     */
    public static final int GROUND_SENSOR_CATCH  = 1 << 0;  //地感全景图
    
    /**
     * Bit 2 in the second set, numerically equal to CATCHFORTAIL.
     */
    public static final int NEARCARD_CATCH       = 1 << 1;  //近距离证件照片
    
    /**
     * Bit 4 in the second set.
     */
    public static final int FARCARD_CATCH        = 1 << 2;  //远距离证件照片
    
    /**
     * Bit 8 in the second set.
     */
    public static final int MANED_CATCH          = 1 << 3;  //手动全景照片
    
    /**
     * Bit 16 in the second set.
     */
    public static final int PLATE_CATCH          = 1 << 4;  //识别时抓图
    
    /**
     * Bit 32 is the highest in this set; all six flags together give 63.
     */
    public static final int MANED_PLATE_CATCH    = 1 << 5;  //抬杆时抓图

    
    /**
     * 车辆进出场注册来源
     */
    public static final int REG_SOURCE_TYPE_CLIENT=0;//PC收费端
    
    /**
     * Registration sources run 0 to 3; 0 is the PC charging client.
     */
    public static final int REG_SOURCE_TYPE_MANAGER=1;//PC管理端
    
    /**
     * Registration source 2 of the 0 to 3 range.
     */
    public static final int REG_SOURCE_TYPE_CLOUD=2;//云平台用户
    
    /**
     * Registration source 3, the last one.
     */
    public static final int REG_SOURCE_TYPE_THIRD=3;//第三方APP
    

    /**                                               
     * 用户属性类型                    
     */
    
    public static final int ATTRIBUTE_TYPE_CAR_TYPE_BIND = 2; //卡与车辆类型绑定                               
    /**
     * Attribute types are fixed codes rather than positions (2, 4, 8, 33, 34, 11), so they are
     * compared for equality and not used as indexes.
     */
    public static final int ATTRIBUTE_TYPE_SPECIAL_CAR = 4; //特殊车辆类型
    /**
     * Attribute code 8.
     */
    public static final int ATTRIBUTE_TYPE_CAROWNER_ATTR = 8; //车主属性                               
    /**
     * Attribute codes 33 and 34 sit far from the small ones.
     */
    public static final int ATTRIBUTE_TYPE_VIST_REASON = 33;//来访原因
    /**
     * Attribute code 34.
     */
    public static final int ATTRIBUTE_TYPE_VIST_DEPT = 34;  //来访科室
    /**
     * Attribute code 11, declared after 33 and 34.
     */
    public static final int ATTRIBUTE_TYPE_DESENSE = 11;    //脱敏配置
    
    /**
     * 预置车辆类型配置项
     */
    public static final String[] SYSTEM_DEFAULT_VEHICLE_TYPES ={
            "军车","警车","武警车",
            "O牌车","教练车","大使馆车",
            "领事馆车","香港牌车","澳门牌车",
            "纯电动小车","纯电动大车","混动大车",
            "混动小车","8位数车牌","黄牌车",
            "白牌车","黑牌车","绿牌车"
    };
    
    /**
     * 收费单位
     */
    public static final int UNIT_MONY_FEN = 0;
    /**
     * Charge units continue from UNIT_MONY_FEN = 0 through UNIT_UNIT = 5.
     */
    public static final int UNIT_DAY = 1;
    /**
     * Charge unit 2.
     */
    public static final int UNIT_MONTH = 2;
    /**
     * Charge unit 3.
     */
    public static final int UNIT_YEAR = 3;
    /**
     * Charge unit 4.
     */
    public static final int UNIT_HOUR = 4;
    /**
     * Charge unit 5, the last one.
     */
    public static final int UNIT_UNIT = 5;
    
    
    /**
     * 进出
     */
    public static final int ENTER = 0;
    /**
     * Direction codes: EXIT is 1.
     */
    public static final int EXIT = 1;
    /**
     * Code 2 marks a channel that handles both exit and entry.
     */
    public static final int EXIT_AND_ENTER = 2;
    
    /**
     * 有人值守和无人值守
     */
    public static final int ATTENDED = 0; 
    /**
     * Attendance modes: 0 for attended and 1 for unattended.
     */
    public static final int UNATTENDED = 1;
    
    

     
    /**
     * 设备串口配置信息ip和端口key
     */
    public static final String CONFIG_IP_KEY = "ip";
    /**
     * Config keys read together with CONFIG_IP_KEY to address a device's serial or network
     * endpoint.
     */
    public static final String CONFIG_PORT_KEY = "port";
    
    
    
    /**
     * 车道
     */
    public static final int CAR_CHANNEL   = 0;

    
    /**
     * 机读,手输,手动查找
     */

    public static final int PLATE_RECOGNIZE   = 0;
    /**
     * Plate sources run 0 to 6; PLATE_OBU is 3 here while the card type OBU below is 7, because
     * the two code sets are separate.
     */
    public static final int PLATE_MANUAL_INPUT  = 1;
    /**
     * Source 2 marks a plate that was changed by hand after recognition.
     */
    public static final int PLATE_MANUAL_MODIFY = 2;
    /**
     * OBU source code 3.
     */
    public static final int PLATE_OBU           = 3;//OBU
    /**
     * Source 4 marks a plate found by a similar-plate match.
     */
    public static final int PLATE_LIKE          = 4;
    /**
     * Source 5 marks a plate entered by the vehicle owner.
     */
    public static final int CAR_OWNER_SELF_INPUT = 5;//车主线上缴费
    
    /**
     * Source 6 marks a card number typed by hand.
     */
    public static final int CARD_MANUAL_INPUT = 6;//手动输入卡号

    
    /**
     * 卡类型
     */
    public static final int IC        = 0;
    /**
     * Card types are sparse (0, 1, 6, 7); getMediumTypeDes turns them into labels.
     */
    public static final int ID        = 1;
    /**
     * Plate used as the card medium, code 6.
     */
    public static final int CARPLATE  = 6;
    /**
     * OBU medium, code 7.
     */
    public static final int OBU       = 7;


    /**
     * 通行记录状态类型
     */
    public static final int PASS_RECORD_NORMAL    = 0;    //正常
    /**
     * Pass record states 0 to 7 are ordinary outcomes; 31 and 32 are kept apart from that range.
     */
    public static final int PASS_RECORD_NO_ENTER   = 1;    //未找进场记录
    /**
     * State 2 of the ordinary range.
     */
    public static final int PASS_RECORD_PLATE_NOT_EQUAL    = 2;    //正常出场车牌识别不一致
    /**
     * State 3 of the ordinary range.
     */
    public static final int PASS_RECORD_MANUAL_PLATE     = 3;    //手输车牌
    /**
     * State 4 of the ordinary range.
     */
    public static final int PASS_RECORD_MODIFY_PLATE = 4;    //修改车牌号
    /**
     * State 5 of the ordinary range.
     */
    public static final int PASS_RECORD_REPEAT_ENTER      = 5;    //重复入场
    /**
     * State 6 of the ordinary range.
     */
    public static final int PASS_RECORD_PLATE_LIKE      = 6;    //车牌相似
    /**
     * State 7, the last ordinary state.
     */
    public static final int PASS_RECORD_SELF_PLATE = 7;//车主自助缴费;
    /**
     * Pending state 31, outside the 0 to 7 range.
     */
    public static final int PASS_RECORD_UN_HANDLE = 31; //待处理
    /**
     * Returned-order state 32.
     */
    public static final int PASS_RECORD_RETURN_BACK = 32; //退货订单
    
    
    
    /**
     * 通行异常类型
     */
    public static final int PASS_EXCEPTION_NO_PERMISSSION    = 1;    //入场无权限
    /**
     * Exception code 2.
     */
    public static final int PASS_EXCEPTION_REPEAT_ENTER   = 2;    //重复入场
    /**
     * Exception code 3.
     */
    public static final int PASS_EXCEPTION_ENTER_RECORD_NOTFOUND    = 3;    //出场未找进场记录
    /**
     * Exception code 4.
     */
    public static final int PASS_EXCEPTION_DATE_EXPIRE     = 4;    //有效期到期
    /**
     * Exception code 5.
     */
    public static final int PASS_EXCEPTION_PARKING_FULL = 5;    //车位满
    /**
     * Exception code 6.
     */
    public static final int PASS_EXCEPTION_BLACKLIST      = 6;    //黑名单
    /**
     * Exception code 7.
     */
    public static final int PASS_EXCEPTION_NOTSTART      = 7;    //授权未生效
    /**
     * Exception code 8.
     */
    public static final int PASS_EXCEPTION_STOPPED = 8; //授权停用;
    /**
     * Exception code 9.
     */
    public static final int PASS_EXCEPTION_EATCH_LAST_ENTER_RECORD = 9; //切换到上次入场记录;
    /**
     * Code 100 is a separate value from PASS_EXCEPTION_NO_PERMISSSION (1); the two never compare
     * equal.
     */
    public static final int PASS_EXCEPTION_NO_PERMISSSION100    = 100;    //入场无权限

    /**
     * 通行人员类型,月租人员,储值人员,临时车辆 
     */
    public static final int PASS_TYPE_TEMP    = 0;    //临时车
    
    /**
     * Pass type codes run 0 to 5; getPassTypeMap supplies their labels.
     */
    public static final int PASS_TYPE_STORE   = 1;    //储值车
    
    /**
     * Pass type 2.
     */
    public static final int PASS_TYPE_MONTH    = 2;    //月租车
    
    /**
     * Pass type 3.
     */
    public static final int PASS_TYPE_HOUR     = 3;    //计时车
    
    /**
     * Pass type 4.
     */
    public static final int PASS_TYPE_FREE = 4;    //免费车
    
    /**
     * Pass type 5, the last one.
     */
    public static final int PASS_TYPE_VISITOR  = 5;    //访客车
    
    /**
     * Stays null until getPassTypeMap first builds it; after that it holds the shared read-only
     * map.
     */
    private static Map<Integer,String> passTypeMap=null;
    
    
    
    /**
     * 车辆进出权限类型
     */
    public static final int PASSPORT_NORMAL    = 0;    //有效
    /**
     * Passport states: 0 valid, 1 blacklisted, 2 stopped.
     */
    public static final int PASSPORT_BLACKLIST   = 1;    //黑名单
    /**
     * Stopped passport state, code 2.
     */
    public static final int PASSPORT_STOP    = 2;    //停用
    
    
    /**
     * 授权类型
     */
    public static final int AUTH_PASSPORT_TYPE    = 0;    //通行证类型
    /**
     * Authorization by car type, code 1.
     */
    public static final int AUTH_CARTYPE   = 1;    //车辆类型
    /**
     * Code 2 authorizes a plate and card number bound together.
     */
    public static final int AUTH_PLATE_CARD = 2;//车牌与卡号绑定
        
    
    /**
     * 缴费配置类型
     */
    public static final int PAY_CONFIG_TYPE_PAY_METHOD   = 0;    //缴费方式
    /**
     * A pay config type says which code table a config value belongs to: method, scene or charge
     * org.
     */
    public static final int PAY_CONFIG_TYPE_PAY_SCENE  = 1;    //缴费场景
    /**
     * Charge-org config type, code 2.
     */
    public static final int PAY_CONFIG_TYPE_CHARGE_ORG = 2;     //结算机构


    /**
     * 缴费方式
     */
    public static final int PAY_METHOD_CASH   = 0;    //现金
    /**
     * Pay method codes run 0 to 10 with no gaps; createPayMethodMap labels each one.
     */
    public static final int PAY_METHOD_PLATE_DEDUCT  = 1;    //卡抵扣
    /**
     * Pay method 2.
     */
    public static final int PAY_METHOD_POS = 2;     //POS机
    /**
     * Pay method 3.
     */
    public static final int PAY_METHOD_WUYE_APP = 3;// 物业APP
    /**
     * Pay method 4.
     */
    public static final int PAY_METHOD_WEIXIN = 4;// 微信
    /**
     * Pay method 5.
     */
    public static final int PAY_METHOD_ALI = 5;// 支付宝
    /**
     * Pay method 6.
     */
    public static final int PAY_METHOD_ETC = 6;// ETC
    /**
     * Pay method 7.
     */
    public static final int PAY_METHOD_COUPON = 7; //代金券
    /**
     * Pay method 8.
     */
    public static final int PAY_METHOD_OTHER = 8;//其它
    /**
     * Pay method 9.
     */
    public static final int PAY_METHOD_CCB = 9;//建行
    /**
     * Pay method 10, the last one.
     */
    public static final int PAY_METHOD_UNION = 10;//银联
    
    
    /**
     * 缴费场景
     */
    public static final int PAY_SCENE_CARPARK_CLIENT   = 0;   // 岗亭处收费
    /**
     * Pay scenes run 0 to 5, the same keys createAllPaySceneMap uses.
     */
    public static final int PAY_SCENE_CARPARK_MANAGER   = 1; //管理处收费
    /**
     * Pay scene 2.
     */
    public static final int PAY_SCENE_PASS_SCAN_GUN   = 2;    //车道付款码支付
    /**
     * Pay scene 3.
     */
    public static final int PAY_SCENE_SELF_PAY   = 3;    //场内自助缴费
    /**
     * Pay scene 4.
     */
    public static final int PAY_SCENE_PASS_SELF_PAY   = 4;    //车道扫一扫缴费
    /**
     * Pay scene 5, the last one.
     */
    public static final int PAY_SCENE_PASS_NO_SENSE_PAY   = 5;    //无感（免密）支付
    
    /**
     * 结算机构
     */
    public static final int CHARGE_ORG_CARPARK   = 0;   //停车场
    /**
     * Charge org codes are sparse: 0, 1, 2 and then 8.
     */
    public static final int CHARGE_ORG_CCB = 1;   //建行
    /**
     * Charge org code 2.
     */
    public static final int CHARGE_ORG_UNION = 2;  //银联
    /**
     * Charge org code 8 follows 2 with no values in between.
     */
    public static final int CHARGE_ORG_YONGCHENG = 8; // 永城





    /**
     * 支付渠道类型
     */
    public static final int PAY_CHANNEL_CCB =9;//建行
    
    /**
     * Further charge org codes are declared here with values 22, 44 and 35; they are not in rising
     * order.
     */
    public static final int CHARGE_ORG_YICHANG = 22;
    
    /**
     * Charge org code 44.
     */
    public static final int CHARGE_ORG_WUHAN = 44;

    /**
     * Charge org code 35.
     */
    public static final int CHARGE_ORG_SHANDONGXL = 35;

    /**
     * Pay channel type 23.
     */
    public static final int PAY_CHANNEL_TYPE_SDXL_ETC = 23;
    
    
    /**
     * 入口类型
     */
    public static final int PAY_ENTRY_CARPARK_CLIENT   = 0; //终端收费
    /**
     * Pay entries run 0 to 2.
     */
    public static final int PAY_ENTRY_CARPARK_MANAGER = 1; //管理台缴费 
    /**
     * Pay entry 2, the last one.
     */
    public static final int PAY_ENTRY_THIRD_PLATFORM = 2;//第三方管理系统
    
    
    
    /**
     * App code 16 for no-sense payment.
     */
    public static final int PAY_APP_JIESHUN_NOSENCE = 16;//捷顺无感支付
    
    /**
     * 支持云平台发起签约通知
     */
    public static final String SUPPORT_CLOUD_PLATE_CONTRACT_ADVICE ="WL_SCA";
    
    /**
     * 支持本地发起签约通知
     */
    public static final String SUPPORT_LOCALSERVER_CONTRACT_ADVICE ="WL_CCA";
    
    /**
     * 无感缴费优先级
     */
    public static final String NOSENSE_PAY_PRIORITY ="WL_PRI";
    
    /**
     * 无感缴费名字
     */
    public static final String NOSENSE_PAY_NAME = "WL_NAM";
    
    
    
    /**
     * 交易类型
     */
    public static final int TRAN_TYPE_PARK=0;//停车业务类型
    /**
     * Transaction types: 0 for parking and 1 for merchant.
     */
    public static final int TRAN_TYPE_MERCHANT=1;//商户业务交易
    
    /**
     * 停车业务类型
     */
    public static final int TRAN_SERVICE_PARK_TEMP_PAY=0;//临停缴费
    /**
     * Parking service codes run 0 to 13 in pairs of sign-up or recharge and matching refund.
     */
    public static final int TRAN_SERVICE_PARK_TEMP_REFUND=1;//临停退费
    /**
     * Service code 2.
     */
    public static final int TRAN_SERVICE_PARK_MONTH_REG=2;//月租登记
    /**
     * Service code 3.
     */
    public static final int TRAN_SERVICE_PARK_MONTH_RECHARGE=3;//月租充值
    /**
     * Service code 4.
     */
    public static final int TRAN_SERVICE_PARK_MONTH_REFUND=4;//月租退费
    /**
     * Service code 5.
     */
    public static final int TRAN_SERVICE_PARK_STORE_REG=5;//储值卡办理
    /**
     * Service code 6.
     */
    public static final int TRAN_SERVICE_PARK_STORE_RECHARGE=6;//储值卡充值
    /**
     * Service code 7.
     */
    public static final int TRAN_SERVICE_PARK_STORE_REFOUND=7;//储值卡退费
    /**
     * Service code 8.
     */
    public static final int TRAN_SERVICE_PARK_FREE_REG=8;//免费卡办理
    /**
     * Service code 9.
     */
    public static final int TRAN_SERVICE_PARK_MER_CPN_PARC =9;//购买优惠券
    /**
     * Service code 10.
     */
    public static final int TRAN_SERVICE_PARK_MER_CPN_REFD =10;//优惠券退费
    /**
     * Service code 11.
     */
    public static final int TRAN_SERVICE_PARK_MER_DFJ_PARC =11;//代付金 充值
    /**
     * Service code 12.
     */
    public static final int TRAN_SERVICE_PARK_MER_DFJ_REFD =12;//代付金 退费
    /**
     * Service code 13, the highest.
     */
    public static final int TRAN_SERVICE_PARK_MER_BEHALF_PAY = 13;//代缴(扫一扫)
    
    /**
     * Null until getTranServiceTypeMap first builds it.
     */
    private static  Map<Integer,String> tranServiceTypeMap=null;
    
    
    /**
     * 优惠券使用类型 0.每次 1.每日 2.每周 3.每月 4.每年 5.日期范围 6.时间范围 7.时间段范围-按时间次数 8.节假日 9.工作日
     */
    public static final int EVERY_TIME=0;
    /**
     * Coupon usage codes continue from EVERY_TIME = 0 up to BY_WORKDAY = 9.
     */
    public static final int EVERY_DAY=1;
    /**
     * Usage code 2.
     */
    public static final int EVERY_WEEK=2;
    /**
     * Usage code 3.
     */
    public static final int EVERY_MONTH=3;
    /**
     * Usage code 4.
     */
    public static final int EVERY_YEAR=4;
    /**
     * Usage code 5.
     */
    public static final int DATE_RANGE=5;
    /**
     * Usage code 6.
     */
    public static final int TIME_RANGE=6;
    /**
     * Usage code 7.
     */
    public static final int TIME_TIMES_RANGE=7;
    /**
     * Usage code 8.
     */
    public static final int BY_HOLIDAY = 8;
    /**
     * Usage code 9, the last one.
     */
    public static final int BY_WORKDAY = 9;
    
    
    
    /**
     * 周循环方式
     */
    public static final int EVERY = 0;
    /**
     * Week cycle modes: 0 every day, 1 workdays, 2 holidays.
     */
    public static final int WORKDAY = 1; 
    /**
     * Week cycle mode 2.
     */
    public static final int HOLIDAY = 2;
    
    
    
    
    /**
     * 优惠来源   0.出口岗亭 1.管理系统 2.云平台网页 3.APP/公众号 4.第三方接口调用 5.支付优惠
     */
    public static final int DISCOUNT_CARPARK_CLIENT=0;
    /**
     * Discount sources run 0 to 5; getDisocuntSourceMap labels all six.
     */
    public static final int DISCOUNT_CARPARK_MANAGER=1;
    /**
     * Discount source 2.
     */
    public static final int DISCOUNT_CLOUD_H5=2;
    /**
     * Discount source 3.
     */
    public static final int DISCOUNT_APP_CLOUD_APP=3;
    /**
     * Discount source 4.
     */
    public static final int DISCOUNT_THIRD_INVOKE=4;
    /**
     * Discount source 5, the last one.
     */
    public static final int DISCOUNT_CHANNEL_PASS = 5;

    
    /**
     * Null until getDisocuntSourceMap first assigns it.
     */
    private static Map<Integer,String> disocuntSourceMap=null;
    
    /**
     * 车场管理系统下的平台商户号是0
     */
    public static final String CARPARK_DISCOUNT_MERCHANT_NO = "0";
    /**
     * Display name paired with merchant number "0", a string and not an int.
     */
    public static final String CARPARK_DISCOUNT_MERCHANT_NAME = "车场管理";
    
    
    /**
     * 商户类型-  0 优惠券模块 1代缴金模块
     */
    public static final int MERCHANT_TYPE_DISCOUNT = 0;
    
    /**
     * 优惠券使用对象  0 无  1出口岗亭   2 管理台  3 出口岗亭&管理台
     */
    public static final int DISCOUNT_USE_BOX = 1;
    /**
     * Usage target 2.
     */
    public static final int DISCOUNT_USE_MANAGER = 2;
    /**
     * BOTH is 3, which equals DISCOUNT_USE_BOX | DISCOUNT_USE_MANAGER (1 | 2), so isContains(3, 1)
     * is true; 0 matches neither target.
     */
    public static final int DISCOUNT_USE_BOTH = 3;
    
    
    /**
     * 优惠单位 0.金额 1.时长 2.打折 3.首时免费 4.份额使用时长 5.容差时长兑换金额 
     */
    public static final int DISCOUNT_MONEY = 0 ;
    /**
     * Discount units run 0 to 5.
     */
    public static final int DISCOUNT_TIME_LEN = 1 ;
    /**
     * Discount unit 2.
     */
    public static final int DISCOUNT_RATIO = 2;
    /**
     * Discount unit 3.
     */
    public static final int DISCOUNT_FREE_TIME = 3 ;
    /**
     * Discount unit 4.
     */
    public static final int DISCOUNT_SHARE_DURATION = 4 ;
    /**
     * Discount unit 5, the last one.
     */
    public static final int DISCOUNT_TO_MONEY = 5;
    
    
    /**
     * 工作模式0-单车道模式，1-多车道模式
     */
    public static final int WORK_MODE_TYPE_0 = 0;//单车道
    /**
     * Work modes: 0 single lane, 1 multi-lane.
     */
    public static final int WORK_MODE_TYPE_1 = 1;//多车道
    
    
    /**
     * 时段重叠 阶梯计费
     */
    public static final int PERIOD_MULTI_ENTER=0;
    /**
     * Period overlap modes: 0 and 1.
     */
    public static final int PERIOD_MULTI_ZERIO=1;
    
    /**
     * 时段分段按区间
     */
    public static final int SEGMENT_INTERVAL=0;//按时长区间费率
    /**
     * Segment strategies run 0 to 2.
     */
    public static final int SEGMENT_TIMELEN_RANGE=1;//按时间区间费率
    /**
     * Segment strategy 2, the last one.
     */
    public static final int SEGMENT_STRATEGY_TIMES=2;//按时间次数
    
    /**
     * 下一段衔接策略
     */
    public static final int NEXT_PERIOD_STRATEGY_REPEAT=1;//循环收取
    /**
     * Next-period strategies start at 1, not 0.
     */
    public static final int NEXT_PERIOD_STRATEGY_INTERVAL=2;//顺延收取
    
    
    /**
     * cache属性
     */
    public static final String EQ_ATTR_LOCAL_EQ = "localManageEquipment";
    
    /**
     * Cache attribute keys stored with equipment entries.
     */
    public static final String EQ_ATTR_OWNER_HOST_NO = "EQ_OWNER_HOST_NO";
    
    /**
     * Cache attribute key for equipment config.
     */
    public static final String EQ_ATTR_CONFIG = "config";
    
    /**
     * 发卡机参数读卡距离
     */
    public static final String param_read_distance = "read_distance";
    
    /**
     * Read distances are the strings "1" to "3", matched against the read_distance parameter
     * value.
     */
    public static final String NEAR_DISTANCE = "1";//近距离
    /**
     * Read distance "2".
     */
    public static final String MID_DISTANCE = "2";//中距离
    /**
     * Read distance "3".
     */
    public static final String FAR_DISTANCE = "3";//远距离
    
    
    
    /**
     * 岗亭设备
     */
    public static final int ICREADER = 1;  //IC读卡器
    /**
     * Box device types are sparse codes from 1 to 39, so they cannot be used as array indexes.
     */
    public static final int WEIGENREADER = 2; //韦根读卡器
    /**
     * Device type 4.
     */
    public static final int GIVECARDMACHINE = 4; //发卡机
    /**
     * Device type 5.
     */
    public static final int FOLDCARDMACHINE = 5; //回收机
    /**
     * Device type 8.
     */
    public static final int CARDDETECTION = 8; //读卡检测
    /**
     * Device type 9.
     */
    public static final int ROADGATE = 9; //道闸
    /**
     * Device type 10.
     */
    public static final int BOX_SCREEN = 10; //岗亭显示屏
    /**
     * Device type 11.
     */
    public static final int BOX_BUGLE = 11; //岗亭喇叭
    /**
     * Device type 12.
     */
    public static final int TAKE_CARD_BUTTON = 12; //收卡按钮
    /**
     * Device type 16.
     */
    public static final int BOX_CONTROLLER = 16; //岗亭控制器
    /**
     * Device type 31.
     */
    public static final int BOX_ICREADER = 31; //岗亭内部IC 读卡器
    /**
     * Device type 33.
     */
    public static final int CAMERA = 33; //相机
    /**
     * Device type 34.
     */
    public static final int RSU = 34; //RSU读卡器
    /**
     * Device type 35.
     */
    public static final int TECKET_PRINTER = 35; //小票打印机
    /**
     * Device type 36.
     */
    public static final int CAMERA_USB = 36; //相机(USB)
    /**
     * Device type 37.
     */
    public static final int IO_CONTROLLER = 37; //IO开关量控制器
    /**
     * Device type 38.
     */
    public static final int VEHICLE_TYPE_DETECTOR = 38; //车型检测器
    /**
     * Device type 39, the highest.
     */
    public static final int QR_CODE_SCANNER = 39; //二维码扫码枪
    
    /**
     * Screen use types are 1 and 2.
     */
    public static final int BOX_SCREEN_USE_1 = 1; //岗亭显示屏使用类型1
    /**
     * Screen use type 2.
     */
    public static final int BOX_SCREEN_USE_2 = 2; //岗亭显示屏使用类型2
    
    /**
     * 相机功能
     */
    public static final int CAMERA_PLATE_REG = 1;  //识别车牌
    /**
     * Camera functions run 1 to 3.
     */
    public static final int CAMERA_CAPTURE = 2;  //相机照相
    /**
     * Camera function 3, the last one.
     */
    public static final int CAMERA_ENV = 3;  //提供环境判断图像
    
    /**
     * RSU功能
     */
    public static final int RSU_DEDUCT = 1;  //扣费
    
    
    /**
     * IC读卡器功能
     */
    public static final int IC_ID_CARD = 1;  //IC读卡器,识别证件号
    
    
    /**
     * 工作模式
     */
    public static final int GROUD_NEAR_BOX = 0;//地感紧邻岗亭模式
    /**
     * Ground sensor modes: 0 near the box, 1 near the barrier.
     */
    public static final int GROUD_FAR_BARRIER = 1;//地感紧邻道闸
    
    
    /**
     * Returns true only for a non-null number that starts with "wx-"; for example "wx-abc" gives
     * true, while null or "WX_abc" gives false.
     */
    public static boolean isWxScan(String passportNumber) {
    	if (passportNumber != null && passportNumber.startsWith(Constants.WEIXIN_OPENID_PREFIX)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Same test as isWxScan with the "al-" prefix; null returns false.
     */
    public static boolean isAlipayScan(String passportNumber) {
    	if (passportNumber != null && passportNumber.startsWith(Constants.ALIPAY_OPENID_PREFIX)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Checks the wx prefix first and then the al prefix; for example "al-9" gives the second
     * label, and null or any other text gives an empty string.
     */
    public static String getScanName(String passportNumber) {
    	if (isWxScan(passportNumber)) {
    		return "微信";
    	}else if (isAlipayScan(passportNumber)) {
    		return "支付宝";
    	}
    	return "";
    }
    
    /**
     * Maps card type codes to labels; for example CARPLATE (6) gives the plate label.
     */
    public static String getMediumTypeDes(int mediumType) {
      String mediumTypeDes = "";
      switch(mediumType) {
      case ID:mediumTypeDes="ID";break;
      case IC:mediumTypeDes="IC";break;
      case CARPLATE:mediumTypeDes="车牌";break;
      case OBU:mediumTypeDes="OBU";break;
      // Unknown codes fall back to "ID", so both 1 and 99 return "ID".
      default:mediumTypeDes="ID";
      
      }
      return mediumTypeDes;
    }
    
    /**
     * 通行类型
     */
    public static Map<Integer,String> getPassTypeMap() {
        // The first null check skips the lock once the map exists; the second, inside the lock,
        // stops a thread that was waiting from building the map again.
        if (passTypeMap == null){
            synchronized (Constants.class) {
                if (passTypeMap == null) {
                    // LinkedHashMap keeps insertion order, so iteration lists labels in the order
                    // they are put.
                    Map<Integer,String> map = new LinkedHashMap<>();
                    map.put(PASS_TYPE_TEMP, "临停类型");
                    map.put(PASS_TYPE_STORE, "储值类型");
                    map.put(PASS_TYPE_MONTH, "月租类型");
                    map.put(PASS_TYPE_FREE, "免费类型");
                    map.put(PASS_TYPE_VISITOR, "访客类型");
                    // The field is assigned only after the map is complete; the unmodifiable
                    // wrapper makes put on the result throw UnsupportedOperationException.
                    passTypeMap = Collections.unmodifiableMap(map);
                }
            }
        }
        return passTypeMap;
    }
        
    
    /**
     * 缴费方式
     * @return
     */
    public static Map<Integer,String> createPayMethodMap(){
        // A new map is built on each call, so a caller may change its copy without affecting
        // others; keys 0 to 10 appear in that order.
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
        // Rebuilt on each call like createPayMethodMap; keys 0 to 5 are in insertion order.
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
     * Uses the same double-checked building as getPassTypeMap, locked on Constants.class.
     */
    public static final Map<Integer,String> getTranServiceTypeMap(){
        if (tranServiceTypeMap == null){
            synchronized (Constants.class) {
                if(tranServiceTypeMap == null){
                    Map<Integer,String> map = new LinkedHashMap<>();
                    map.put(TRAN_SERVICE_PARK_TEMP_PAY, "临停缴费");
                    map.put(TRAN_SERVICE_PARK_TEMP_REFUND, "临停退费");
                    map.put(TRAN_SERVICE_PARK_MONTH_REG, "月卡办理");
                    map.put(TRAN_SERVICE_PARK_MONTH_RECHARGE, "月卡充值");
                    map.put(TRAN_SERVICE_PARK_MONTH_REFUND, "月卡退费");
                    map.put(TRAN_SERVICE_PARK_STORE_REG, "储值卡办理");
                    map.put(TRAN_SERVICE_PARK_STORE_RECHARGE, "储值卡充值");
                    map.put(TRAN_SERVICE_PARK_STORE_REFOUND, "储值卡退费");
                    map.put(TRAN_SERVICE_PARK_FREE_REG, "免费卡办理");
                    map.put(TRAN_SERVICE_PARK_MER_CPN_PARC, "购买优惠券");
                    map.put(TRAN_SERVICE_PARK_MER_CPN_REFD, "优惠券退费");
                    map.put(TRAN_SERVICE_PARK_MER_DFJ_PARC, "代付金充值");
                    map.put(TRAN_SERVICE_PARK_MER_DFJ_REFD, "代付金退费");
                    // The map is wrapped with synchronizedMap rather than unmodifiableMap, so all
                    // callers share one map that can still be changed, with each single call
                    // locked.
                    tranServiceTypeMap = Collections.synchronizedMap(map);
                }
            }
        }
        return tranServiceTypeMap;
    }
    
    /**
     * 优惠来源
     * @return
     */
    public static  Map<Integer,String> getDisocuntSourceMap(){
        // Built on first call with no lock, unlike the getters above; the field is assigned only
        // after all six entries are in place, and the result is read-only.
        if (disocuntSourceMap==null){
            Map<Integer, String> sourceMap = new LinkedHashMap<>();
            sourceMap.put(DISCOUNT_CARPARK_CLIENT, "出口岗亭");
            sourceMap.put(DISCOUNT_CARPARK_MANAGER, "管理系统");
            sourceMap.put(DISCOUNT_CLOUD_H5, "云平台网页");
            sourceMap.put(DISCOUNT_APP_CLOUD_APP, "APP/公众号");
            sourceMap.put(DISCOUNT_THIRD_INVOKE, "第三方接口调用");
            sourceMap.put(DISCOUNT_CHANNEL_PASS, "支付优惠");
            disocuntSourceMap = Collections.unmodifiableMap(sourceMap);
        }
        return disocuntSourceMap;
    }    
    
    
    
    
    /**
     * 操作大类
     */
    public static int LOG_OP_CAT_1=1;
    /**
     * These log codes are static but not final, so they are not compile-time constants and cannot
     * be used as switch case labels.
     */
    public static int LOG_OP_TYPE_CAT_1_1=11;
    public static int LOG_OP_TYPE_CAT_1_2=12;
    public static int LOG_OP_TYPE_CAT_1_3=13;
    public static int LOG_OP_TYPE_CAT_1_4=14;
    public static int LOG_OP_TYPE_CAT_1_5=15;
    public static int LOG_OP_TYPE_CAT_1_6=16;
    public static int LOG_OP_TYPE_CAT_1_7=17;
    public static int LOG_OP_TYPE_CAT_1_8=18;
    public static int LOG_OP_TYPE_CAT_1_9=19;
    
    
    
    public static int LOG_OP_CAT_2=2;
    public static int LOG_OP_TYPE_CAT_2_1=21;
    public static int LOG_OP_TYPE_CAT_2_2=22;
    public static int LOG_OP_TYPE_CAT_2_3=23;
    public static int LOG_OP_TYPE_CAT_2_4=24;
    public static int LOG_OP_TYPE_CAT_2_5=25;
    public static int LOG_OP_TYPE_CAT_2_6=26;
    public static int LOG_OP_TYPE_CAT_2_7=27;
    
    
    
    public static int LOG_OP_CAT_3=3;
    public static int LOG_OP_TYPE_CAT_3_1=31;
    public static int LOG_OP_TYPE_CAT_3_2=32;
    public static int LOG_OP_TYPE_CAT_3_3=33;
    public static int LOG_OP_TYPE_CAT_3_4=34;
    
    
    
    public static int LOG_OP_CAT_4=4;
    public static int LOG_OP_TYPE_CAT_4_1=41;
    public static int LOG_OP_TYPE_CAT_4_2=42;
    public static int LOG_OP_TYPE_CAT_4_3=43;
    
    
    
    public static int LOG_OP_CAT_5=5;
    public static int LOG_OP_TYPE_CAT_5_1=51;
    public static int LOG_OP_TYPE_CAT_5_2=52;
    public static int LOG_OP_TYPE_CAT_5_3=53;
    public static int LOG_OP_TYPE_CAT_5_4=54;
    
    
    
    public static int LOG_OP_CAT_6=6;
    public static int LOG_OP_TYPE_CAT_6_1=61;
    public static int LOG_OP_TYPE_CAT_6_2=62;
    public static int LOG_OP_TYPE_CAT_6_3=63;
    
    
    public static int LOG_OP_CAT_7=7;
    public static int LOG_OP_TYPE_CAT_7_1=71;
    public static int LOG_OP_TYPE_CAT_7_2=72;
    public static int LOG_OP_TYPE_CAT_7_3=73;
    
    
    public static int LOG_OP_CAT_8=8;
    public static int LOG_OP_TYPE_CAT_8_1=81;
    public static int LOG_OP_TYPE_CAT_8_2=82;
    public static int LOG_OP_TYPE_CAT_8_3=83;
    
    public static int LOG_OP_CAT_9=9;
    public static int LOG_OP_TYPE_CAT_9_1=91;
    public static int LOG_OP_TYPE_CAT_9_2=92;
    public static int LOG_OP_TYPE_CAT_9_3=93;
    public static int LOG_OP_TYPE_CAT_9_4=94;
    
    
    public static int LOG_OP_CAT_10=10;
    public static int LOG_OP_TYPE_CAT_10_1=101;
    
    public static int LOG_OP_CAT_12=12;//车辆授权管理
    public static int LOG_OP_TYPE_CAT_12_1=121;//新增车辆授权规则
    public static int LOG_OP_TYPE_CAT_12_2=122;//删除车辆授权规则

    
    
    /**
     * Maps each category code to an entry of its label and an ordered list of (type code, label)
     * pairs; null until getOpLogMap first fills it.
     */
    private static Map<Integer,KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>> opLogMap;
    /**
     * Built once under the Constants.class lock with a double null check, then shared.
     */
    public static final Map<Integer,KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>> getOpLogMap(){
       if(opLogMap == null){
           synchronized (Constants.class) {
               if (opLogMap == null){
                   // Built in a local map and published to the field only when complete.
                   Map<Integer,KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>> newOpLogMap = new LinkedHashMap<Integer,KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>>();
                   // One local list variable is reused; each category gets a new LinkedList before
                   // its entries are added.
                   List<KeyValueEntry<Integer,String>> opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   // The entry is put in the map before its list is filled; the adds that follow
                   // go into the same list object that was handed to the entry.
                   newOpLogMap.put(LOG_OP_CAT_1, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("车辆注册与管理",opLogTypeList));
                   // Type codes are the category number times ten plus the position, so category
                   // 1, type 1 is 11.
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_1,"车牌注册"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_2,"车牌信息变更"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_3,"加入/解除黑名单"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_4,"禁止/允许在线充值"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_5,"停用/启用车牌"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_6,"变更有效期"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_7,"注销车牌"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_8,"续费延期"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_1_9,"储值卡充值"));

                   // A new list here keeps category 2's types out of category 1's list.
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_2, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("出入车辆管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_2_1,"修改场内车牌"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_2_2,"删除场内记录"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_2_3,"修改场内车辆类型"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_2_4, "导入在场车辆"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_2_5, "领取线下发票"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_2_6, "关闭离场未支付订单"));
                
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_3, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("停车场/区管理",opLogTypeList));
                   // Category 3, position 2 gives 3 × 10 + 2 = 32.
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_3_1,"修改车场配置"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_3_2,"新增停车场区"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_3_3,"修改停车场区信息"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_3_4,"删除停车场区"));

                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_4, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("停车场通道管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_4_1,"新增车场通道"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_4_2,"修改车场通道信息"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_4_3,"删除车场通道"));
                   
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_5, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("岗亭主机管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_5_1,"修改车场服务器配置"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_5_2,"新增岗亭主机"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_5_3,"修改岗亭主机配置"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_5_4,"删除岗亭主机"));
                   
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_6, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("通道设备管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_6_1,"新增通道设备"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_6_2,"修改通道设备信息"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_6_3,"删除通道设备"));

                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_7, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("车牌/卡类型管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_7_1,"新增车牌/卡类型"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_7_2,"修改车牌/卡类型"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_7_3,"删除车牌/卡类型"));
           
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_8, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("车辆类型管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_8_1,"新增车辆类型"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_8_2,"修改车辆类型"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_8_3,"删除车辆类型"));
                   
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_9, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("车位类型管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_9_1,"新增车位类型"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_9_2,"修改车位定义"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_9_3,"删除车位类型"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_9_4,"修改车位数量"));
                   
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   // Category 10 follows the same rule: 10 × 10 + 1 = 101.
                   newOpLogMap.put(LOG_OP_CAT_10, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("业务策略管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_10_1,"修改业务策略值"));
                   
                   // Category 12 is put right after 10; there is no key 11, so lookups for 11
                   // return null.
                   opLogTypeList = new LinkedList<KeyValueEntry<Integer,String>>();
                   newOpLogMap.put(LOG_OP_CAT_12, new KeyValueEntry<String,List<KeyValueEntry<Integer,String>>>("车辆授权管理",opLogTypeList));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_12_1,"新增车辆授权规则"));
                   opLogTypeList.add(new KeyValueEntry<Integer,String>(LOG_OP_TYPE_CAT_12_2,"删除车辆授权规则"));
                   
                   // unmodifiableMap blocks changes to the outer map only; the entries and lists
                   // it holds are not wrapped by it.
                   opLogMap = Collections.unmodifiableMap(newOpLogMap);
               }
           }
       }
       return opLogMap;
    }
    
    /**
     * 判定状态位values中是否包含value中的任一位
     * @param values  原状态值
     * @param value 包含的状态值
     * @return
     */
    public static final boolean isContains(int values,int value) {
        // Returns true when the two values share at least one set bit; for example values 5 (1 |
        // 4) with value 4 gives true, with value 2 gives false, and value 0 always gives false.
        if((values & value) != 0) {
            return true;
        }
        return false;
    }
    
    
    /**
     * 摄像机驱动标识
     */
    public static final String WLYK_HIKVISION_LPR_DRIVER="wlyk_hikvision_ip_regplate_camera_driver";//海康
    
    /**
     * Camera driver identifiers are fixed string keys that must match the stored driver id
     * exactly.
     */
    public static final String WLYK_UNIVIEW_LPR_DRIVER="wlyk_uniview_ip_regplate_camera_driver";//宇视
    
    /**
     * This identifier uses a different prefix from the other driver ids.
     */
    public static final String WLYK_HIKVISION_JKLX_DRIVER="brasavo_Hikvision_sxczjklx_driver";

    /**
     * 通道级 onvif协议摄像机驱动标识
     */
    public static final String WLYK_ONVIF_COMMON_DRIVER="wlyk_onvif_common_ip_camera_driver";
    
    /**
     * Another plate-recognition camera driver id, in the same form as the first two.
     */
    public static final String WLYK_DAHUA_LPR_DRIVER = "wlyk_dahua_ip_regplate_camera_driver";

}
