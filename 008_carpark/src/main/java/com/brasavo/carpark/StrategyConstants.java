/*
 * Holds the string keys and option values of the car park's strategy settings, covering lanes,
 * pass permissions, billing, record retention and currency, plus two lookups that turn a stored
 * currency setting into a CurrencyCode or a Locale. Keys name a setting, and short digit strings
 * name options of the key whose comment precedes them, so a literal such as "1" recurs with
 * different meanings under different keys. Both lookups accept the deprecated short names US, UK,
 * YEN and RMB as aliases for USD, GBP, JPY and CNY, and both return null for a null or empty
 * setting.
 */
package com.brasavo.carpark;

import java.util.Locale;

/**
 * <p>
 * Title: StrategyConstants
 * </p>
 * <p>
 * Description: 策略业务常量
 * </p>
 *
 */
public class StrategyConstants {
	
	/**
	 * Generic on/off option strings; like every value here they are Strings, so comparisons must
	 * use equals rather than identity.
	 */
	public final static String ENABLE = "1";
	
	/**
	 * "0" is the off value; it is also the option string for several unrelated keys below, so the
	 * key decides its meaning.
	 */
	public final static String DISABLE = "0";
	
	// =============================================================================================

	/**
	 * 车道车牌过滤 
	 */
	public final static String CHANNEL_PLATE_FILTER = "CHANNEL_PLATE_FILTER";
	
	/**
	 * Setting key whose stored text equals its constant name; no option values for it are defined
	 * in this class.
	 */
	public final static String CHANNEL_AUTH = "CHANNEL_AUTH";
	/**
	 * 车牌抛弃模式
	 */
	// 仅丢车牌识别结果
	public final static String DISCARD_MEDIUM_PLATE_REG = "1";
	// 长距丢车牌识别, 卡片, 扫码结果
	public final static String DISCARD_MEDIUM_LONG_RANAGE = "2";
	// 短距(近距)丢车牌识别, 卡片, 扫码结果
	 public final static String DISCARD_MEDIUM_CLOSE_RANAGE = "4";
	// 丢车牌识别, 卡片结果
	public final static String DISCARD_MEDIUM_PLATE_AND_LONG = "3";
	// 丢弃车牌, 短距(近距)结果
	public final static String DISCARD_MEDIUM_PLATE_AND_CLOSE = "5";
	// 丢弃长距, 短距(近距)数据, 保留车牌
	public final static String DISCARD_MEDIUM_LONG_AND_CLOSE = "6";
	// 保留长距数据, 删除车牌,短距(近距)
	public final static String DISCARD_MEDIUM_PLATE_AND_LONG_CLOSE = "7";

	/**
	 * 场景入口
	 */
	// 场景入口未登记抛弃秒数
	public final static String CHANNEL_ENTER_NOT_REG_SECS = "CHANNEL_ENTER_NOT_REG_SECS";
	// 场景入口未登记参照场景出口
	public final static String CHANNEL_ENTER_NOT_REG_REF_EXIT = "CHANNEL_ENTER_NOT_REG_REF_EXIT";
	// 场景入口未登记抛弃途径
	public final static String CHANNEL_ENTER_NOT_REG_MEDIUM = "CHANNEL_ENTER_NOT_REG_MEDIUM";

	/**
	 * 场景出口
	 */
	// 场景出口登记抛弃秒数
	public final static String CHANNEL_EXIT_NOT_REG_SECS = "CHANNEL_EXIT_NOT_REG_SECS";
	// 场景出口未登记参照场景入口
	public final static String CHANNEL_EXIT_NOT_REG_REF_ENTER = "CHANNEL_EXIT_NOT_REG_REF_ENTER";
	// 场景出口未登记抛弃途径
	public final static String CHANNEL_EXIT_NOT_REG_MEDIUM = "CHANNEL_EXIT_NOT_REG_MEDIUM";
	// 未登记入场不允许直接缴费出场
	public final static String CHANNEL_ENTER_NOT_REG_EXIT_PAY = "CHANNEL_ENTER_NOT_REG_EXIT_PAY";
	// 新车进入可处置滞留车车牌数
	public final static String CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR = "CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR";
	
	/**
	 * 车牌相似
	 */
	public final static String CHANNEL_PLATE_LIKE = "CHANNEL_PLATE_LIKE";
	
	// 随机放行第一条
	public final static String CHANNEL_PLATE_LIKE_ALLOW_FIRST = "1";
	// 随机放行任意一条
	public final static String CHANNEL_PLATE_LIKE_ALLOW_ANY_ONE = "2";
	
	/**
	 * 黑白名单
	 */
	 // 下载黑白名单
	public final static String CHANNEL_DOWNLOAD_BLACK_WHITELIST = "1";
	// 清空黑白名单
	public final static String CHANNEL_CLEAR_BLACK_WHITELIST = "2";
	// 关闭黑白名单
	public final static String CHANNEL_CLOSE_BLACK_WHITELIST = "0";
	
	// 黑白名单车牌重复识别时间段（(单位秒）
	public final static String CHANNEL_BLACKWHITELIST_CAMERA = "CHANNEL_BLACKWHITELIST_CAMERA";
	
	// 启用入场进入分区车库方案
	public final static String CHANNEL_ENTER_MUTI_CAR_AREA = "CHANNEL_ENTER_MUTI_CAR_AREA";
	
	// 手动确认超时后处理
	public final static String CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE = "CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE";
	
	// 提醒秒数 0为不允许超时
	public final static String CHANEL_CONFIRM_DIALOGTIMEOUT = "CHANEL_CONFIRM_DIALOGTIMEOUT";

	
	/**
	 * 扫码放行
	 */
	// 扫码放行
	public final static String CHANNEL_SCAN_PASS = "CHANNEL_SCAN_PASS";
	// 有车来扫码放行
	public final static String CHANNEL_SCAN_PASS_HAVE_CAR = "1";
	// 任何情况下扫码放行
	public final static String CHANNEL_SCAN_PASS_ANY_CASE = "2";
	// 无车时无车牌扫码放行
	public final static String CHANNEL_SCAN_PASS_NO_PLATE = "3";

	/**
	 * 刷卡放行
	 */
	// 刷卡放行
	public final static String CHANNEL_SWIPE_CARD_PASS = "CHANNEL_SWIPE_CARD_PASS";
	// 有车来刷卡放行
	public final static String CHANNEL_SWIP_CARD_PASS_HAVE_CAR = "1";
	// 任何情况下刷卡放行
	public final static String CHANNEL_SWIP_CARD_PASS_ANY_CASE = "2";

	/**
	 * 进出场车型绑定策略启用
	 */
	public final static String CHANNEL_ENTER_BIND_CARTYPE = "CHANNEL_ENTER_BIND_CARTYPE";

	/**
	 * Exit-side key kept separate from CHANNEL_ENTER_BIND_CARTYPE, so entry and exit car-type
	 * binding can be set independently.
	 */
	public final static String CHANNEL_EXIT_BIND_CARTYPE = "CHANNEL_EXIT_BIND_CARTYPE";

	
	/*
	 * 抛弃重复车牌秒数
	 */
	public final static String CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC = "CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC"; 
	
	/**
	 * 放行成功后超时时间
	 */
	public final static String CHANNEL_PASS_SUCCESS_TIMEOUT_SEC = "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC"; 

	/**
	 * 放行成功后处理方式
	 */
	public final static String CHANNEL_PASS_SUCCESS_HANDLE_METHOD = "CHANNEL_PASS_SUCCESS_HANDLE_METHOD";

	
	/**
	 * 放行语音
	 */
	public final static String CHANNEL_PASS_DISPLAY_VOICE = "CHANNEL_PASS_DISPLAY_VOICE";

	/**
	 * 授权方式
	 */
	// 放行
	public final static String CHANNEL_PASSTYPE_PASS_ALLOW = "1";
	// 放行提醒
	public final static String CHANNEL_PASSTYPE_PASS_CONFIRM = "2";	
	// 禁止放行
	public final static String CHANNEL_PASSTYPE_PASS_FORBID = "3";	
	// 排队
	public final static String CHANNEL_PASSTYPE_PAS_QUEUE = "4";
	
	
	// 车牌重复入场
	public final static String CHANNEL_PASSTYPE_PASS_0 =  "CHANNEL_PASSTYPE_PASS_0";
	// 车牌未入场
	public final static String CHANNEL_PASSTYPE_PASS_1 =  "CHANNEL_PASSTYPE_PASS_1";
	// 无权限车
	public final static String CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0 = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0";
	// 无权限车
	public final static String CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1 = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1";
	// 车牌多次放行
	public final static String CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0 = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0";
	// 车牌多次放行
	public final static String CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1 = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1";
	// 扫码多次放行
	public final static String CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0 = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0";
	// 扫码多次放行
	public final static String CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1 = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1";
	// 车牌未登记
	public final static String CHANNEL_PASSTYPE_PASS_NOT_RECORD_0 = "CHANNEL_PASSTYPE_PASS_NOT_RECORD_0";
	// 车牌未登记
	public final static String CHANNEL_PASSTYPE_PASS_NOT_RECORD_1 = "CHANNEL_PASSTYPE_PASS_NOT_RECORD_1";
	// 车牌过期(车牌日期超限)
	public final static String CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0 = "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0";
	// 车牌过期(车牌日期超限)
	public final static String CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1 = "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1";
	// 停车车位满数
	public final static String CHANNEL_PASSTYPE_PARKING_FULL_0 = "CHANNEL_PASSTYPE_PARKING_FULL_0";
	// 停车车位满数
	public final static String CHANNEL_PASSTYPE_PARKING_FULL_1 = "CHANNEL_PASSTYPE_PARKING_FULL_1";
	
	/**
	 * Pass-type key for whitelisted vehicles; unlike the keys just above it, it comes as a single
	 * key rather than a _0/_1 pair.
	 */
	public final static String CHANNEL_PASSTYPE_WHITELIST = "CHANNEL_PASSTYPE_WHITELIST";
	
	/**
	 * 时长干扰查询条件前缀
	 */
	public final static String EQ_READ_CONDITION_PREFIX = "CHTYPEEADEQ_";
	
	// =============================================================================================
	// =============================================================================================
	
	
	/**************************************************************************************************************************************************************************
	 ************************************************** 以下是计费方案参数*******************************************************************************************
	 **************************************************************************************************************************************************************************/


	/**
	 * 收费参数
	 */
	/* 提醒日期 */
	public final static String PASSTYPE_REMIND_PERIOD_DAYS = "REMIND_PERIOD_DAYS";


	
	/**
	 * Stored text matches the constant name here, but that is not true for every PASSTYPE_
	 * constant: PASSTYPE_REMIND_PERIOD_DAYS is stored as REMIND_PERIOD_DAYS, so settings should be
	 * read through the constant rather than a retyped string.
	 */
	public final static String PASSTYPE_ALLOW_EXPIRE_DAYS = "PASSTYPE_ALLOW_EXPIRE_DAYS";

	/**
	 * Key whose value is a pass type number, going by its name; the charging rule for that number
	 * is applied outside this class.
	 */
	public final static String PASSTYPE_EXPIRE_CHARGE_PASSTYPENO = "PASSTYPE_EXPIRE_CHARGE_PASSTYPENO";
	
	/**
	 *  延期后收费规则起算时间点
	 *  0:本次开始时间   1:上次结束时间
	 */
	public final static String PASSTYPE_DELAYED_START_TIME = "DELAYED_START_TIME";

	/**
	 * Option "0" of PASSTYPE_DELAYED_START_TIME, whose stored key lacks the PASSTYPE_ prefix
	 * (DELAYED_START_TIME): charging after an extension counts from the start of the current
	 * period.
	 */
	public final static String PASSTYPE_DELAYED_START_TIME_CURRENTBEGIN = "0";
	
	/**
	 * Option "1" of the same key: charging after an extension counts from the end of the previous
	 * period.
	 */
	public final static String PASSTYPE_DELAYED_START_TIME_ENDBEGIN = "1";

	/* 剩余金额提示余额 */
	public final static String REMIND_BLANCE_MONEY = "REMIND_BLANCE_MONEY";

	/* 默认收临停费编号 */
	public final static String DEFALUT_CHARGE_PASSPORT_TYPE = "DEFALUT_CHARGE_PASSPORT_TYPE";

	/* 最大可发布的月份 */
	public final static String PASSTYPE_DATEMAX_ONLNE_DATE = "PASSTYPE_DATEMAX_ONLNE_DATE";

	/* 自动删除通行证天数 */
	public final static String PASSTYPE_EXPIREd_AUTO_DEL_DAYS = "PASSTYPE_EXPIREd_AUTO_DEL_DAYS";

	/* 计费规则停车时长换算成分钟存储 */
	public final static String DURATION_SECONS_TO_MINUTES = "DURATION_SECONS_TO_MINUTES";

	/* 车辆出场跨计费单元时计费策略 */
	public final static String CROSS_SEGMENT_CHARGE_STRATEGY = "CROSS_SEGMENT_CHARGE_STRATEGY";

	/* 跨期金额计算计以下最期的 */
	public final static String CROSS_SEGMENT_CHARGE_STRATEGY0 = "0";

	/* 跨期金额计算以同期一致后的计算 */
	public final static String CROSS_SEGMENT_CHARGE_STRATEGY1 = "1";

	/* 不计算跨期时间,即按当前计费金额 */
	public final static String CROSS_SEGMENT_CHARGE_STRATEGY2 = "2";

	/* 计算跨期时间，同全月方案停车时长，即直接将跨期时间进行累计 */
	public final static String CROSS_SEGMENT_CHARGE_STRATEGY3 = "3";

	/* 计算跨期次数，每跨一期加一次月卡数 */
	public final static String CROSS_SEGMENT_CHARGE_STRATEGY4 = "4";

	/* 分时计费每分时计费策略更改触发跨期 */
	public final static String SEGMENTED_CHARGE_PERIOD_STRATEGY = "SEGMENTED_CHARGE_PERIOD_STRATEGY";

	/* 分时计费每分时计费策略更改触发跨期-开始时间 */
	public final static String SEGMENTED_CHARGE_PERIOD_STRATEGY0 = "0";

	/* 分时计费每分时计费策略更改触发跨期-结束时间 */
	public final static String SEGMENTED_CHARGE_PERIOD_STRATEGY1 = "1";

	/** 计算免费时段的规则-优先级 */
	public final static String FREE_TIME_LEN_DISCOUNT_FIRST_TIME = "FREE_TIME_LEN_DISCOUNT_FIRST_TIME";

	/**
	 * 计算免费时段的规则-全免
	 */
	public final static String FREE_TIME_LEN_DISCOUNT_FREE_TIME = "FREE_TIME_LEN_DISCOUNT_FREE_TIME";

	/** 超过后以收费方案计费 */
	public final static String FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY = "FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY";

	/** 停车时间小于一分钟处理 */
	public final static String PARKING_LESS_THRAN_A_MINS = "PARKING_LESS_THRAN_A_MINS";

	/** 多个免费时段处理方案 */
	public final static String FREE_PARKING_TIME_MUTI_STR = "FREE_PARKING_TIME_MUTI_STR";

	/*
	 * 不满一个计费单位处理方案
	 * 
	 * 0：余秒忽略 1：一舍入 2: 超时按5分钟计费 3: 超时按10分钟计费
	 */
	public final static String LESS_THAN_A_UNIT_CHARGE_STRATEGY = "LESS_THAN_A_UNIT_CHARGE_STRATEGY";

	/**
	 * 节假日免费开始时间段
	 * 
	 */
	public final static String PASSTYPE_HOLIDAY_BEGIN_DURATION = "PASSTYPE_HOLIDAY_BEGIN_DURATION";

	/**
	 * 节假日免费结束时间段
	 * 
	 */
	public final static String PASSTYPE_HOLIDAY_END_DURATION = "PASSTYPE_HOLIDAY_END_DURATION";

	/** 免费时段 */
	public final static String NO_FREE_TIME_RANGE1 = "NO_FREE_TIME_RANGE1";

	/**
	 * 渐进式免费分时段方案：0：不分时段 1：分时段
	 */
	public final static String SEGMENT_FREE_TIME_STRATEGY = "SEGMENT_FREE_TIME_STRATEGY";


	/**
	 * 禁止入场时段
	 */
	public final static String PASSTYPE_NOENTRY_ENTER_TIME = "PASSTYPE_NOENTRY_ENTER_TIME";
	
	
    /**
	 * 非禁止入场车最大匹配金额   
	 */
	public final static String PASSTYPE_NOENTRY_MATCH_MAXAMOUNT="PASSTYPE_NOENTRY_MATCH_MAXAMOUNT";
	
	/**
	 * 停车超时计费方案-最大免费时间-按照当前计费策略为一个计费周期
	 * 
	 * 有效时间（单位：分钟）
	 */
	public final static String PASS_THROUGH_MAX_MINS = "PASS_THROUGH_MAX_MINS";
	
	
	/**
	 * 停车超时计费方案-超时费率-本方案中既是是小于一个计费周期费也等于费
	 * 
	 * 
	 */
	public final static String PASS_THROUGH_FEE = "PASS_THROUGH_FEE";

	
	/**
	 * 车道放行方式
	 */
	public final static String CHANNEL_PASS_THROUGH_ENTER = "CHANNEL_PASS_THROUGH_ENTER";
	
	
	/**
	 * 车库内无出场记录
	 */
	public final static String PARKING_INNER_UNEXIT_RECORD = "PARKING_INNER_UNEXIT_RECORD";

	/*
	 * 使用外部区域离场时间
	 */
	public final static String USE_OUTER_AREA_EXIT_TIME = "0";

	/*
	 * 使用内部区域最新进场时间
	 */
	public final static String DISCARD_INNER_AREA_ENTER_TIME = "1";

	/**
	 * 同一车位停放多车处理
	 */
	public final static String ONESPACE_MUTICARS = "ONESPACE_MUTICARS";

	/*
	 * 1: 譬如，停车车位3个，显示收费车辆较少车位数的车辆
	 */
	public final static String ONESPACE_MUTICARS_1 = "1";

	/**
	 * 2: 譬如，停车车位3个，显示停车车位数最少的车辆
	 */
	public final static String ONESPACE_MUTICARS_2 = "2";

	/**
	 * 车场查询金额时间
	 */
	public final static String CARPARK_QUERY_FEE_TIME = "CARPARK_QUERY_FEE_TIME";

	/**
	 * 卡位占用天数
	 */
	public final static String TEMP_SPACE_TAKE_DAYS = "TEMP_SPACE_TAKE_DAYS";

	/**
	 * 卡位占用天数默认值（永久）
	 */
	public final static String TEMP_SPACE_TAKE_DAYS_DEFAULT_VALUE = "0";

	/**
	 * 车辆识别车牌前两位
	 */
	public final static String DEFAULT_PLATE_PREFIX = "DEFAULT_PLATE_PREFIX";
	/**
	 * 最大停留时长（天），用于用户手工补记时检查
	 */
	public final static String MAXSTAY_TIME_LENGTH = "MAXSTAY_TIME_LENGTH";

	/**
	 * 缴费金额确认
	 */
	public final static String SELF_FEE_CONFIRM = "SELF_FEE_CONFIRM";

	/**
	 * 免费分时段确认
	 */
	public final static String FREESECT_PAYMENT_CONFIRM = "FREESECT_PAYMENT_CONFIRM";
	
	/**
	 * 证件采集参数
	 */
	/*证件采集关闭*/
	public final static String ZHENGJIAN_CAPTURE_0 = "0";
	
	/*证件采集开启*/
	public final static String ZHENGJIAN_CAPTURE_1 = "1";
	
	/**
	 * Setting key whose two option values are ZHENGJIAN_CAPTURE_0 and ZHENGJIAN_CAPTURE_1,
	 * declared just above it.
	 */
	public final static String ZHENGJIAN_CAPTURE = "ZHENGJIAN_CAPTURE";
	
	
	/**
     * 第三方平台调用API签名秘钥
     */
    public final static String THIRD_INVOKE_API_SIGN_KEY = "THIRD_INVOKE_API_SIGN_KEY";

    /**
     * 第三方平台授权服务地址
     */
    public final static String THIRD_INVOKE_API_AUTH_HOSTS = "THIRD_INVOKE_API_AUTH_HOSTS";

	/**
	 * 黄牌车车类
	 */
	public final static String YELLOW_PLATE_CAR_TYPE = "YELLOW_PLATE_CAR_TYPE";

	/**
	 * 车场黑白名单模式
	 */
	public final static String CARPARK_BLACKWHITELIST_FUN = "CARPARK_BLACKWHITELIST_FUN";

	/**
	 * 用于判断录像、图片对比是否优秀的数据
	 */
	public final static String DEFAULT_DQ_TYPES = "DEFAULT_DQ_TYPES";

	/**
	 * 车场服务器保留记录数据（单位：天），小于等于0无限
	 */
	public final static String SERVER_RECORD_MAX_DAY = "SERVER_RECORD_MAX_DAY";
	
	/**
	 * 车场服务器保留图片数据（单位：天），小于等于0无限
	 */
	public final static String SERVER_PICTURE_MAX_DAY = "SERVER_PICTURE_MAX_DAY";
	
	/**
	 * 车场本地数据库保留记录数据（单位：天），小于等于0无限
	 */
	public final static String CLIENT_RECORD_MAX_DAY = "CLIENT_RECORD_MAX_DAY";
	
	/**
	 * 车场本地数据库保留图片数据（单位：天），小于等于0无限
	 */
	public final static String CLIENT_PICTURE_MAX_DAY = "CLIENT_PICTURE_MAX_DAY";
	
	/**
     * 商户优惠策略	
     * <p>0：订单号唯一- T_ACARAPARK_DISCOUT_MER					
     * <p>1：同一商户在同一出入场只能享受一次	T_ACARAPARK_PARKDISCOUT_MER
	 */
	public final static String CARPARK_DISCOUT_MER_STRATE = "CARPARK_DISCOUT_MER_STRATE";
	
	/**
     * 订单号唯一	
     * <p>T_ACARAPARK_DISCOUT_MER	
     */
	public final static String CARPARK_DISCOUT_MER_STRATE_0 = "0";
	
	/**
     * 同一商户在同一出入场只能享受一次	
     * <p>T_ACARAPARK_PARKDISCOUT_MER
     */
	public final static String CARPARK_DISCOUT_MER_STRATE_1 = "1";
	
	
	/**
     * 订单号唯一策略启用时是否启用T_ACARAPARK
     */
	public final static String CARPARK_DISCOUT_T_ACARAPARK = "CARPARK_DISCOUT_T_ACARAPARK";
	
	/**
     * 最多优惠次数
     */
	public final static int MAX_DISCOUNT_TIMES = 10;
	
	/**
	 * 当弹窗等待超时时停止等待的方案时处理方式	
	 * <p>1: 全部自动处理，优惠金额为0
	 * <p>2: 全部自动处理，优惠金额为全部金额-最低收费金额
	 * <p>3: 等已发来的免费消息，没有发来的默认为0
	 * <p>4: 等已发来的免费消息，没有发来的默认为全部金额-最低收费金额
	 */
	public final static String CARPARK_DIALOG_EXIT_CANCEL_STRATEGY = "CARPARK_DIALOG_EXIT_CANCEL_STRATEGY";
	
	/** 
	 * 车类过期处理策略
	 * <p>0: 更新无权限记录的车类，生成无总权限记录
	 * <p>1：将无权限记录的车类置为保留车类
	 */
	public final static String MEND_CAR_TYPE_MERMERY_DAYS = "MEND_CAR_TYPE_MERMERY_DAYS";

	/**
	 * 车牌最短字符
	 */
	public final static String MIN_PLATE_CHAR_LENGTH = "MIN_PLATE_CHAR_LENGTH";
	
	/**
	 * 车牌输入框输入的最大数字
	 */
	public final static String regVehicleNumLimit = "regVehicleNumLimit";
	
	/**
	 * 系统货币格式化
	 */
	public final static String SYSTEM_CURRENCY_FORMAT = "SYSTEM_CURRENCY_FORMAT";
	
	/**
	 * Passed to getCurrencyCode, "DEFAULT" matches no alias branch and is looked up in the code
	 * map as given; getCurrentcyLocale has no branch for it and returns null.
	 */
	public final static String SYSTEM_CURRENCY_DEFAULT = "DEFAULT";
	
	/**
	 * Still accepted by both lookups: "US" resolves to the USD map entry and to Locale.US, the
	 * same as "USD".
	 */
	@Deprecated
	public final static String SYSTEM_CURRENCY_US = "US";
	
	/**
	 * "UK" resolves like "GBP": the GBP map entry and Locale.UK.
	 */
	@Deprecated
	public final static String SYSTEM_CURRENCY_UK = "UK";
	
	/**
	 * "YEN" resolves like "JPY": the JPY map entry and Locale.JAPAN.
	 */
	@Deprecated
	public final static String SYSTEM_CURRENCY_YEN = "YEN";
	
	/**
	 * "RMB" resolves like "CNY": the CNY map entry and Locale.CHINA.
	 */
	@Deprecated
	public final static String SYSTEM_CURRENCY_RMB = "RMB";
	
	/**
	 * Three-letter codes from here on are the non-deprecated values; getCurrencyCode passes any
	 * code without an alias straight to the map, so adding one here also needs a map entry, and a
	 * Locale branch in getCurrentcyLocale, or that lookup returns null.
	 */
	public final static String SYSTEM_CURRENCY_USD = "USD";
	
	public final static String SYSTEM_CURRENCY_GBP = "GBP";
	
	/**
	 * Maps to Locale.ITALIAN in getCurrentcyLocale, a language-only locale that carries no
	 * country.
	 */
	public final static String SYSTEM_CURRENCY_EUR = "EUR";
	
	/**
	 * Maps to the AUSTRALIA locale below, because getCurrentcyLocale uses that constant rather
	 * than a built-in one.
	 */
	public final static String SYSTEM_CURRENCY_AUD = "AUD";
	
	public final static String SYSTEM_CURRENCY_JPY = "JPY";
	
	/**
	 * Maps to Locale.KOREA in getCurrentcyLocale.
	 */
	public final static String SYSTEM_CURRENCY_KRW = "KRW";
	
	/**
	 * Maps to Locale.TAIWAN in getCurrentcyLocale.
	 */
	public final static String SYSTEM_CURRENCY_TWD = "TWD";
	
	/**
	 * Maps to the HONGKONG locale below.
	 */
	public final static String SYSTEM_CURRENCY_HKD = "HKD";
	
	/**
	 * Maps to the MACAO locale below.
	 */
	public final static String SYSTEM_CURRENCY_MOP = "MOP";
	
	/**
	 * "CNY" and the deprecated "RMB" both map to the CNY entry and to Locale.CHINA.
	 */
	public final static String SYSTEM_CURRENCY_CNY = "CNY";
	
	/**
	 * Maps to the TAIGUO locale below, Thai language in Thailand.
	 */
	public final static String SYSTEM_CURRENCY_THB = "THB";
	
	/**
	 * Maps to the MSMY locale below, Malay language in Malaysia.
	 */
	public final static String SYSTEM_CURRENCY_MYR = "MYR";
	
	/**
	 * Maps to the Locale constant named VND below; the currency string and that Locale share the
	 * name but are different types.
	 */
	public final static String SYSTEM_CURRENCY_VND = "VND";
	
	/**
	 * Locale constants for language and country pairs that java.util.Locale offers no ready-made
	 * constant for; getCurrentcyLocale returns these shared instances.
	 */
	public final static Locale HONGKONG = new Locale("zh", "HK");
	
	/**
	 * Chinese language in Macao, returned for "MOP".
	 */
	public final static Locale MACAO = new Locale("zh", "MO");
	
	/**
	 * Thai language in Thailand, returned for "THB".
	 */
	public final static Locale TAIGUO = new Locale("th", "TH");
	
	/**
	 * Malay language in Malaysia, returned for "MYR".
	 */
	public static final Locale MSMY = new Locale("ms", "MY");
	
	/**
	 * Vietnamese in Vietnam, returned for "VND"; this field is a Locale, unlike the String
	 * SYSTEM_CURRENCY_VND.
	 */
	public static final Locale VND = new Locale("vi", "VN");
	
	/**
	 * English in Australia, returned for "AUD".
	 */
	public static final Locale AUSTRALIA = new Locale("en", "AU");
	
	/**
	 * Setting key whose text equals its constant name; no option values for it are declared in
	 * this class.
	 */
	public static final String SYSTEM_DEVICE_LANGUAGE = "SYSTEM_DEVICE_LANGUAGE";
	
	
	
	/**
	 * Folds the four deprecated aliases onto their three-letter codes before the map lookup, so
	 * "YEN" and "JPY" both fetch the JPY entry. Any other non-empty string is looked up as given
	 * and the map's result, possibly null, is returned. Matching is case-sensitive, so "usd" skips
	 * the USD branch and is looked up as "usd".
	 */
	public static CurrencyCode getCurrencyCode(String CURRENCY_FORMAT){
		// A missing or empty setting gives null without touching the map.
		if(CURRENCY_FORMAT == null || CURRENCY_FORMAT.length() == 0){
			return null;
		}else if(SYSTEM_CURRENCY_US.equals(CURRENCY_FORMAT) || SYSTEM_CURRENCY_USD.equals(CURRENCY_FORMAT)){
			return (CurrencyCode) CurrencyCode.getCurrencyCodeMap().get(SYSTEM_CURRENCY_USD);
		}else if(SYSTEM_CURRENCY_UK.equals(CURRENCY_FORMAT) || SYSTEM_CURRENCY_GBP.equals(CURRENCY_FORMAT)){
			return (CurrencyCode) CurrencyCode.getCurrencyCodeMap().get(SYSTEM_CURRENCY_GBP);
		}else if(SYSTEM_CURRENCY_YEN.equals(CURRENCY_FORMAT) || SYSTEM_CURRENCY_JPY.equals(CURRENCY_FORMAT)){
			return (CurrencyCode) CurrencyCode.getCurrencyCodeMap().get(SYSTEM_CURRENCY_JPY);
		}else if(SYSTEM_CURRENCY_RMB.equals(CURRENCY_FORMAT)||SYSTEM_CURRENCY_CNY.equals(CURRENCY_FORMAT)){
			return (CurrencyCode) CurrencyCode.getCurrencyCodeMap().get(SYSTEM_CURRENCY_CNY);
		}else{
			// No alias applies, so the raw setting is the map key; e.g. "EUR", "HKD" or "DEFAULT"
			// are looked up unchanged.
			return (CurrencyCode) CurrencyCode.getCurrencyCodeMap().get(CURRENCY_FORMAT);
		}
	}
	
	/**
	 * Unlike getCurrencyCode, this method has an explicit branch for each supported code and no
	 * map fallback, so any unlisted value, including "DEFAULT" or lowercase input, yields null.
	 * For example, "MYR" returns the MSMY locale (ms_MY), and both "YEN" and "JPY" return
	 * Locale.JAPAN.
	 */
	public  static Locale getCurrentcyLocale(String CURRENCY_FORMAT){
		// A missing or empty setting gives null, the same as an unsupported code.
		if(CURRENCY_FORMAT == null || CURRENCY_FORMAT.length() == 0){
			return null;
		}else if(SYSTEM_CURRENCY_US.equals(CURRENCY_FORMAT) || SYSTEM_CURRENCY_USD.equals(CURRENCY_FORMAT)){
			return Locale.US;
		}else if(SYSTEM_CURRENCY_UK.equals(CURRENCY_FORMAT) || SYSTEM_CURRENCY_GBP.equals(CURRENCY_FORMAT)){
			return Locale.UK;
		}else if(SYSTEM_CURRENCY_AUD.equals(CURRENCY_FORMAT)){
			return AUSTRALIA;
		}else if(SYSTEM_CURRENCY_EUR.equals(CURRENCY_FORMAT)){
			// The euro gets a language-only Italian locale, so any country-based formatting
			// through it has no country to go by.
			return Locale.ITALIAN;
		}else if(SYSTEM_CURRENCY_YEN.equals(CURRENCY_FORMAT) || SYSTEM_CURRENCY_JPY.equals(CURRENCY_FORMAT) ){
			return Locale.JAPAN;
		}else if(SYSTEM_CURRENCY_KRW.equals(CURRENCY_FORMAT)){
			return Locale.KOREA;
		}else if(SYSTEM_CURRENCY_TWD.equals(CURRENCY_FORMAT)){
			return Locale.TAIWAN;	
		}else if(SYSTEM_CURRENCY_HKD.equals(CURRENCY_FORMAT)){
			return HONGKONG;
		}else if(SYSTEM_CURRENCY_RMB.equals(CURRENCY_FORMAT) || SYSTEM_CURRENCY_CNY.equals(CURRENCY_FORMAT)){
			return Locale.CHINA;
		}else if(SYSTEM_CURRENCY_THB.equals(CURRENCY_FORMAT)){
			return TAIGUO;
		}else if(SYSTEM_CURRENCY_MYR.equals(CURRENCY_FORMAT)){
			return MSMY;
		}else if(SYSTEM_CURRENCY_VND.equals(CURRENCY_FORMAT)){
			return VND;
		}else if(SYSTEM_CURRENCY_MOP.equals(CURRENCY_FORMAT)){
			return MACAO;
		}else{
			// Reached for "DEFAULT" and for any code without a branch above; callers get null
			// rather than a default locale.
			return null;
		}
		
	}
	
	

}
