/*
 * Holds the string keys under which strategy parameters are looked up, the short code values some
 * of those parameters take, and one integer limit. Most key strings equal their field names, but
 * several do not, so a lookup depends on the string value rather than the field name. Code values
 * are short numeric strings from "0" to "4", reused across unrelated groups, so a value only has
 * meaning next to the key it was read under. Every field is a compile-time constant, so Java
 * copies it into each caller, and changing one requires rebuilding the classes that use it.
 */
package com.brasavo.carpark;

/**
 * Only static final fields are declared here. There is no instance state and nothing is computed
 * at runtime.
 */
public class StrategyConstants {

    /**
     * ENABLE and DISABLE are generic on/off strings. Compare them with equals rather than ==,
     * because a string built at runtime is not guaranteed to be the same object as these literals.
     */
    public static final String ENABLE = "1";
    /**
     * "0" is also the value of CHANNEL_CLOSE_BLACK_WHITELIST, DEDUCT_ACCOUNT_PLATE,
     * ONESPACE_MUTICARS_AREA_ALL and other codes below. A bare "0" therefore does not identify
     * which setting it came from.
     */
    public static final String DISABLE = "0";
    /**
     * 车牌过滤通道配置
     */
    public static final String FAKE_PLATE_FILTER = "FAKE_PLATE_FILTER";
    /**
     * Each of these channel keys has a string identical to its field name, so the name and the
     * stored key must be changed together.
     */
    public static final String CHANNEL_PLATE_FILTER = "CHANNEL_PLATE_FILTER";
    public static final String CHANNEL_AUTH = "CHANNEL_AUTH";
    /**
     * These are keys, not values; what a setting stored under them contains is decided by the code
     * that reads it.
     */
    public static final String CHANNEL_CONFIRM_DISPLAY_MSG = "CHANNEL_CONFIRM_DISPLAY_MSG";
    
    /**
     * 车辆模糊匹配（警戒车）通道
     */
    public static final String CHANNEL_PLATE_LIKE = "CHANNEL_PLATE_LIKE";

    /**
     * These are the two code values declared next to CHANNEL_PLATE_LIKE, "1" and "2". As strings,
     * they match only an exact equal value, so for example "01" equals neither.
     */
    public static final String CHANNEL_PLATE_LIKE_ALLOW_FIRST = "1";
    /**
     * "2" here is the same string as CHANNEL_CLEAR_BLACK_WHITELIST and CHANNEL_SCAN_PASS_ANY_CASE,
     * so this code cannot be told apart without its key.
     */
    public static final String CHANNEL_PLATE_LIKE_ALLOW_ANY_ONE = "2";


    /**
     * 自动下载黑白名单数据通道
     */
    public static final  String CHANNEL_DOWNLOAD_BLACK_WHITELIST = "1";
    /**
     * This group has three code values, "1", "2" and "0". Unlike most groups in this class, no key
     * with a matching name is declared beside them.
     */
    public static final  String CHANNEL_CLEAR_BLACK_WHITELIST = "2";
    /**
     * "0" is listed last here, although it is the lowest code; the order of declaration carries no
     * meaning.
     */
    public static final  String CHANNEL_CLOSE_BLACK_WHITELIST = "0";

	/**
	 * The key string equals the field name, and this key is separate from the three code values
	 * above.
	 */
	public static final String CHANNEL_BLACKWHITELIST_CAMERA = "CHANNEL_BLACKWHITELIST_CAMERA";

    /**
     * 进场重复车牌处理通道配置
     */
    //进场多车处理事件
    public static final String CHANNEL_ENTER_MUTI_CAR_AREA = "CHANNEL_ENTER_MUTI_CAR_AREA";

    /**
     * This key string equals its field name and is independent of the neighbouring dialog keys.
     */
    public static final String CHANNEL_PASS_DISPLAY_VOICE = "CHANNEL_PASS_DISPLAY_VOICE";
    //进场通道手动确认超时时长
    public static final String CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE = "CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE";
    /**
     * These two keys differ only by an underscore before TIMEOUT. They are separate strings, so
     * each must be spelled exactly as declared.
     */
    public static final String CHANEL_CONFIRM_DIALOGTIMEOUT = "CHANEL_CONFIRM_DIALOGTIMEOUT";
    /**
     * 出场未注册车牌匹配（临时停车收费）策略
     */
    //未注册车辆对应模糊匹配时长
    public static final String CHANNEL_EXIT_NOT_REG_SECS = "CHANNEL_EXIT_NOT_REG_SECS";
    //未注册车辆对应出场记录的进场时间
    public static final String CHANNEL_EXIT_NOT_REG_REF_ENTER = "CHANNEL_EXIT_NOT_REG_REF_ENTER";
    /**
     * 进场车辆未注册处理策略
     */
    //未注册车辆对应模糊匹配时长
    public static final String CHANNEL_ENTER_NOT_REG_SECS = "CHANNEL_ENTER_NOT_REG_SECS";
    //未注册车辆对应进场记录的进场时间
    public static final String CHANNEL_ENTER_NOT_REG_REF_EXIT = "CHANNEL_ENTER_NOT_REG_REF_EXIT";
    //进场离场付款时长，如果在这时长内，对于未注册出口不开闸（入口强制开闸除外），进场开闸
    public static final String CHANNEL_ENTER_NOT_REG_EXIT_PAY = "CHANNEL_ENTER_NOT_REG_EXIT_PAY";
    //车牌绑定车种
    public static final String CHANNEL_ENTER_BIND_CARTYPE = "CHANNEL_ENTER_BIND_CARTYPE";
    //进场车辆进场多车提示
    public static final String CHANNEL_ENTER_TIP_MUTICAR = "CHANNEL_ENTER_TIP_MUTICAR";

    /**
     * 离场车牌车种与进场车种不匹配策略
     */
    public static final String CHANNEL_EXIT_BIND_CARTYPE = "CHANNEL_EXIT_BIND_CARTYPE";
    /**
     * 扫码通行扫码编号无效处理通道配置
     */
    //二合一扫码通行
    public static final String CHANNEL_SCAN_PASS = "CHANNEL_SCAN_PASS";
    /**
     * This is a second scan-pass key, declared next to CHANNEL_SCAN_PASS. Codes "1" to "3" are
     * declared directly below both keys.
     */
    public static final String CHANNEL_QRSCAN_APP_PASS = "CHANNEL_QRSCAN_APP_PASS";
    //有车入场
    public static final String CHANNEL_SCAN_PASS_HAVE_CAR = "1";
    //无论如何放行
    public static final String CHANNEL_SCAN_PASS_ANY_CASE = "2";
    //没有车牌入场
    public static final String CHANNEL_SCAN_PASS_NO_PLATE = "3";
    //二合一扫码是否过滤临时车
    public static final String CHANNEL_SCAN_PASSPORT_TEMP_TYPE_NO = "CHANNEL_SCAN_PASSPORT_TEMP_TYPE_NO";
    //刷卡开闸策略，可设置开闸成功后输出器动作。同一刷卡读卡器，需要校验是否由该读卡器请求的
    public static final String CHANNEL_SWIPE_CARD_PASS = "CHANNEL_SWIPE_CARD_PASS";
    /**
     * This key string equals its field name.
     */
    public static final String CHANNEL_SCAN_SELPAY_AFTER_PLAY = "CHANNEL_SCAN_SELPAY_AFTER_PLAY";
    //开门成功后车牌语音播报参数设置
    public static final String CHANNEL_PLAY_VOICE_PLATE = "CHANNEL_PLAY_VOICE_PLATE";
    /**
     * These two play-voice keys are independent strings; reading one does not imply the other is
     * set.
     */
    public static final String CHANNEL_PLAY_VOICE_PASS_TYPE = "CHANNEL_PLAY_VOICE_PASS_TYPE";
    //相同车牌车道客户端弹出窗口间隔时间(s)
    public static final String CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC = "CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC";
    //通行成功后超时(时间s)
    public static final String CHANNEL_PASS_SUCCESS_TIMEOUT_SEC = "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC";
    //通行成功后超时处理方法,关闭弹窗，车道初始化
    public static final String CHANNEL_PASS_SUCCESS_HANDLE_METHOD = "CHANNEL_PASS_SUCCESS_HANDLE_METHOD";
    //分地磁和红外车道入口有进场记录，无雷达信号超时时长
    public static final String CHANNEL_DI_ORTHR_REG_NO_ENTER_DIS_TIME = "CHANNEL_DI_ORTHR_REG_NO_ENTER_DIS_TIME";
    //电动车不开门界面，开门不推卡机，道闸关闭后处理
    public static final String CHANNEL_DIALOG_WHEN_GATE_OPENED = "CHANNEL_DIALOG_WHEN_GATE_OPENED";

    //抬杆后无落杆时间处理
    public static final String CHANNEL_POLE_DOWN_TIMEOUT = "CHANNEL_POLE_DOWN_TIMEOUT";
    //车道客户端收费队列超出容量处理：如果该车牌未超时，丢弃新车，否则，丢弃旧车
    public static final String CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR = "CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR";

    /**
     * 服务端通行策略
     */
    //通行成功
    public static final String CHANNEL_PASSTYPE_PASS_ALLOW = "1";
    //确认通行 处理，页面语音播报
    public static final String CHANNEL_PASSTYPE_PASS_CONFIRM = "2";
    //禁止通行
    public static final String CHANNEL_PASSTYPE_PASS_FORBID = "3";
    // 排队中
    public static final String CHANNEL_PASSTYPE_PAS_QUEUE = "4";

    /**
     * The _0 and _1 suffixes are part of the key string itself, so each variant is a separate key
     * read on its own. CHANNEL_PASSTYPE_PASS_0 is a different lookup from CHANNEL_PASSTYPE_PASS_1,
     * not a value of one shared key.
     */
    public static final String CHANNEL_PASSTYPE_PASS_0 = "CHANNEL_PASSTYPE_PASS_0";
    /**
     * This is the second key of its pair; its string ends in _1.
     */
    public static final String CHANNEL_PASSTYPE_PASS_1 = "CHANNEL_PASSTYPE_PASS_1";

    //正常通行车单日多次入场异常
    public static final String CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0 = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0";
    /**
     * This repeat-enter pair follows the same scheme: two keys ending _0 and _1.
     */
    public static final String CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1 = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1";

    //正常通行同一二维码事件重复扫码进场
    public static final String CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0 = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0";
    /**
     * Scan repeat-enter also has two keys, and each one is looked up independently.
     */
    public static final String CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1 = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1";

    //正常通行未层层，未找到该时间的进场记录
    public static final String CHANNEL_PASSTYPE_PASS_NOT_RECORD_0 = "CHANNEL_PASSTYPE_PASS_NOT_RECORD_0";
    /**
     * These no-record keys form a pair in the same _0/_1 pattern.
     */
    public static final String CHANNEL_PASSTYPE_PASS_NOT_RECORD_1 = "CHANNEL_PASSTYPE_PASS_NOT_RECORD_1";

    //正常通行增量时间点大于预付过期日期
    public static final String CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0 = "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0";
    /**
     * The date-expiry pair likewise has one key for each suffix.
     */
    public static final String CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1 = "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1";

    //正常通行停车场车位已满，禁止通行
    public static final String CHANNEL_PASSTYPE_PARKING_FULL_0 = "CHANNEL_PASSTYPE_PARKING_FULL_0";
    /**
     * The parking-full pair follows the same pattern: two distinct key strings.
     */
    public static final String CHANNEL_PASSTYPE_PARKING_FULL_1 = "CHANNEL_PASSTYPE_PARKING_FULL_1";

    // 白名单处理策略
    public static final String CHANNEL_PASSTYPE_WHITELIST = "CHANNEL_PASSTYPE_WHITELIST";
    // 预付费扣费成功后是否播放语音
    public static final String CHANNEL_PASSTYPE_FEE_PLAY_VOICE = "CHANNEL_PASSTYPE_FEE_PLAY_VOICE";
    // 收费显示策略
    public static final String CHANNEL_PASSTYPE_DISPLAY_VOICE = "CHANNEL_PASSTYPE_DISPLAY_VOICE";
    //服务端免费通行（无权限通行，免费通行)
    public static final String CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0 = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0";
    /**
     * The no-permission pair has both _0 and _1 keys, whereas the no-force-dialog key just below
     * has only _0.
     */
    public static final String CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1 = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1";

    // 不强制弹出收费界面
    public static final String CHANNEL_PASSTYPE_NO_FORECE_DIALOG_0 = "CHANNEL_PASSTYPE_NO_FORECE_DIALOG_0";

    /**
     * 预付费余额不足驶离车辆充值路由策略
     */
    //免费及次数
    public static final String PASSTYPE_INSUFFICIENT_CHARGE_PASSTYPENO = "PASSTYPE_INSUFFICIENT_CHARGE_PASSTYPENO";

    /**
     * This key string drops the PASSTYPE_ prefix: the stored key is REMIND_PERIOD_DAYS, so a
     * search for the field name will not find it in stored data.
     */
    public static final String PASSTYPE_REMIND_PERIOD_DAYS = "REMIND_PERIOD_DAYS";
    /**
     * Unlike the field above, this key string is identical to its field name.
     */
    public static final String PLAY_REMIND_PERIOD_DAYS = "PLAY_REMIND_PERIOD_DAYS";
    /**
     * 预付费到期后允许驶离天数
     */
    public static final String PASSTYPE_ALLOW_EXPIRE_DAYS = "PASSTYPE_ALLOW_EXPIRE_DAYS";
    /**
     * 预付费过期后办卡策略，充值、延期、转临时车
     * 限制多少天过期不能续期
     */
    public static final String PASSTYPE_EXPIRE_CHARGE_PASSTYPENO = "PASSTYPE_EXPIRE_CHARGE_PASSTYPENO";
    /**
     * 预付费在过期后允许续期（默认年月日均为当天，时分秒为23:59:59）
     */

    public static final String PASSTYPE_DELAYED_START_TIME = "DELAYED_START_TIME";
    //无论哪种延期方式，均以当前时间为延期起始时间
    public static final String PASSTYPE_DELAYED_START_TIME_CURRENTBEGIN = "0";
    //如果当前时间小于结束时间，以结束时间为延期起始日期，否则以当前时间为延期起始时间
    public static final String PASSTYPE_DELAYED_START_TIME_ENDBEGIN = "1";

    /**
     * 忽略延期日期范围内停车时长，延期日期使用最后一天23:59:59.
     */
    public static final String PASSTYPE_DELAYED_START_TIME_IGNOLENTER = "PASSTYPE_DELAYED_START_TIME_IGNOLENTER";
    //可用余额提醒策略
    public static final String REMIND_BLANCE_MONEY = "REMIND_BLANCE_MONEY";
    public static final String PLAY_BLANCE_STRATEGY = "PLAY_BLANCE_STRATEGY";
    //冲赎未查询到车牌生成车种
    public static final String DEFALUT_CHARGE_PASSPORT_TYPE = "DEFALUT_CHARGE_PASSPORT_TYPE";
    //续期次数、时长限制策略。
    public static final String PASSTYPE_DATEMAX_ONLNE_DATE = "PASSTYPE_DATEMAX_ONLNE_DATE";
    //过期车辆自动删除
    public static final String PASSTYPE_EXPIREd_AUTO_DEL_DAYS = "PASSTYPE_EXPIREd_AUTO_DEL_DAYS";

    /**
     * 车牌预付费车种近无入场小时过滤策略
     */
    public static final String PASSTYPE_NOENTRY_FILTER_HOUS = "PASSTYPE_NOENTRY_FILTER_HOUS";

    /**
     * The unit suggested by the name, minutes here and hours in the key above, is not enforced by
     * this class; whatever parses the value decides it.
     */
    public static final String PASSTYPE_NOENTRY_MATCH_MINS = "PASSTYPE_NOENTRY_MATCH_MINS";
    /**
     * 预付费充值奖励灵活性需求
     */
    //充值赠送配置
    public static final String PASSTYPE_NOENTRY_MATCH_MAXAMOUNT = "PASSTYPE_NOENTRY_MATCH_MAXAMOUNT";
    //充值界面是否显示赠送金额
    public static final String PASSTYPE_RECHARGE_SHOW_TEMPMONEY = "PASSTYPE_RECHARGE_SHOW_TEMPMONEY";

    /**
     * 车位预约
     */
    //配置需要预约的停车时间段
    public static final String PASSTYPE_HOLIDAY_BEGIN_DURATION = "PASSTYPE_HOLIDAY_BEGIN_DURATION";
    /**
     * The holiday begin and end keys are independent. Nothing here links them or requires the
     * begin value to come before the end value.
     */
    public static final String PASSTYPE_HOLIDAY_END_DURATION = "PASSTYPE_HOLIDAY_END_DURATION";

    /**
     * 自助机显示配置
     */
    //临时车周一至周日的免费时段配置
    public static final String NO_FREE_TIME_RANGE1 = "NO_FREE_TIME_RANGE1";

    /**
     * 车辆多车位功能车场配置
     */
    //车辆多车位存储
    public static final String STOREAGE_MUIT_SPACE_CAR = "STOREAGE_MUIT_SPACE_CAR";
    //扣费账号：车牌（多车位合并扣费），车主（车主名下该车牌的车位存在合并计算，取同一车牌扣费最晚的才扣费，其他为免费）
    public static final String STOREAGE_DECUNT_AOUHNT = "STOREAGE_DECUNT_AOUHNT";
    /**
     * These are the two code values for the deduction-account key just above: "0" for plate and
     * "1" for car owner, per their names.
     */
    public static final String DEDUCT_ACCOUNT_PLATE = "0";
    /**
     * "1" here is the same string as ENABLE and several other codes in this class.
     */
    public static final String DEDUCT_ACCOUNT_CAROWNER = "1";

    /**
     * 进场欠费，允许入场的车种
     */

    public static final String PASSPORTTYPE_ARREARAGE_FEE = "PASSPORTTYPE_ARREARAGE_FEE";

    /**
     * 同一车位支持允许多车（车场参数）
     */
    //分散区域同一车位只允许一辆车停车
    public static final String PASSPORTTYPE_BELONG_AREA = "PASSPORTTYPE_BELONG_AREA";
    /**
     * Both keys in this pair have strings identical to their field names.
     */
    public static final String PASSPORTTYPE_SPACE_NUM = "PASSPORTTYPE_SPACE_NUM";

    /**
     * 同一车位支持允许多车（车位信息）
     */
    public static final String ONESPACE_MUTICARS = "ONESPACE_MUTICARS";
    /**
     * ONESPACE_MUTICARS_1 and _2 are values "1" and "2". The CHANNEL_PASSTYPE fields ending _0/_1,
     * by contrast, are keys, so a numeric suffix alone does not tell a key from a value.
     */
    public static final String ONESPACE_MUTICARS_1 = "1";
    /**
     * The code "2" is placed beside the ONESPACE_MUTICARS key; this class does not link the two.
     */
    public static final String ONESPACE_MUTICARS_2 = "2";

    /**
     * 同一车位支持允许多车(分散区域)
     */
    public static final String ONESPACE_MUTICARS_AREA = "ONESPACE_MUTICARS_AREA";
    /**
     * These three area codes, "0", "1" and "2", follow the ONESPACE_MUTICARS_AREA key. By their
     * names, "0" is ALL, and the other two are ALL_OUT and ALL_IN.
     */
    public static final String ONESPACE_MUTICARS_AREA_ALL = "0";
    /**
     * "1" here is ALL_OUT.
     */
    public static final String ONESPACE_MUTICARS_AREA_ALL_OUT = "1";
    /**
     * "2" here is ALL_IN.
     */
    public static final String ONESPACE_MUTICARS_AREA_ALL_IN = "2";
    /**
     * 自助终端查询时间(s)
     */
    public static final String CARPARK_QUERY_FEE_TIME = "CARPARK_QUERY_FEE_TIME";
    /**
     * 临时车车位支持多天占用
     */
    //每辆车支持占用的车位个数
    public static final String TEMP_SPACE_TAKE_DAYS = "TEMP_SPACE_TAKE_DAYS";
    //0天，非0 天
    public static final String TEMP_SPACE_TAKE_DAYS_DEFAULT_VALUE = "0";

    /**
     * 默认车牌前缀，车牌带前缀优先计算，如果没有，再使用填写的缀进行拼装
     */
    public static final String DEFAULT_PLATE_PREFIX = "DEFAULT_PLATE_PREFIX";
    /**
     * 最大毫秒数 如填写0不生效，取原来的23：59：59，大于时，取00：00：00+MAXSTAY_TIME_LENGTH时间
     */
    public static final String MAXSTAY_TIME_LENGTH = "MAXSTAY_TIME_LENGTH";

    /**
     * 自缴费确认
     */
    public static final String SELF_FEE_CONFIRM = "SELF_FEE_CONFIRM";
    /**
     * 支持过虑免费时段
     */
    //脉冲、pos缴费确认时过滤免费时段，将缴费延后至 免费时段的结束时间
    public static final String FREESECT_PAYMENT_CONFIRM = "FREESECT_PAYMENT_CONFIRM";
    //脉冲、pos缴费确认时校验是否低于免费金额，将缴费设为免费
    public static final String FREESECT_PAYMENT_ACTION = "FREESECT_PAYMENT_ACTION";

    /**
     * 触发正间抓拍时间设置
     */
    public static final String ZHENGJIAN_CAPTURE_0 = "0";
    /**
     * The ZHENGJIAN_CAPTURE code values "0" and "1" are declared before their key on the next
     * line.
     */
    public static final String ZHENGJIAN_CAPTURE_1 = "1";
    /**
     * The key string equals its field name.
     */
    public static final String ZHENGJIAN_CAPTURE = "ZHENGJIAN_CAPTURE";

    /**
     * 第三方API调用秘钥，服务端对此参数进行加解密
     */
    public static final String THIRD_INVOKE_API_SIGN_KEY = "THIRD_INVOKE_API_SIGN_KEY";
    /**
     * The auth-hosts key is separate from the sign key above. Any list format inside its value is
     * defined by the reader, not here.
     */
    public static final String THIRD_INVOKE_API_AUTH_HOSTS = "THIRD_INVOKE_API_AUTH_HOSTS";


    /**
     * This key string equals its field name.
     */
    public static final String YELLOW_PLATE_CAR_TYPE = "YELLOW_PLATE_CAR_TYPE";
    //大车道黄牌车固定开闸IO2
    public static final String YELLOW_PLATE_OPEN_IO2 = "YELLOW_PLATE_OPEN_IO2";


    /**
     * 车场黑白名单功能类型
     */
    public static final String CARPARK_BLACKWHITELIST_FUN = "CARPARK_BLACKWHITELIST_FUN";

    /**
     * 下载类型， 1-黑名单，2-白名单。多个以逗号分隔
     */
    public static final String DEFAULT_DQ_TYPES = "DEFAULT_DQ_TYPES";

    /**
     * 服务端记录表清理
     */
    //清理最大天数
    public static final String SERVER_RECORD_MAX_DAY = "SERVER_RECORD_MAX_DAY";
    //图片类清理最大天数
    public static final String SERVER_PICTURE_MAX_DAY = "SERVER_PICTURE_MAX_DAY";

    /**
     * 客户端记录表清理
     */
    //清理最大天数
    public static final String CLIENT_RECORD_MAX_DAY = "CLIENT_RECORD_MAX_DAY";
    //图片类清理最大天数
    public static final String CLIENT_PICTURE_MAX_DAY = "CLIENT_PICTURE_MAX_DAY";

    //子参数：车场-扫码缴费-扫码进场手动输入车牌弹窗
    public static final String CARPARK_SCAN_PASS_INPUT_PLATE = "CARPARK_SCAN_PASS_INPUT_PLATE";

    //车场扫码缴费后是否允许进场收费
    public static final String CARPARK_ENTER_COLLECTION_FEE = "CARPARK_ENTER_COLLECTION_FEE";

    //商户优惠折扣策略
    public static final String CARPARK_DISCOUT_MER_STRATE = "CARPARK_DISCOUT_MER_STRATE";
    /**
     * These are code values "0" and "1", declared immediately after the merchant discount strategy
     * key.
     */
    public static final String CARPARK_DISCOUT_MER_STRATE_0 = "0";
    /**
     * "1" is the second of the two merchant discount codes.
     */
    public static final String CARPARK_DISCOUT_MER_STRATE_1 = "1";

    //是否关闭停车场商户优惠功能
    public static final String CARPARK_DISCOUT_T_ACARAPARK = "CARPARK_DISCOUT_T_ACARAPARK";

    /**
     * This is the only int in the class, and it is a limit itself rather than a key. Because it is
     * a compile-time constant, callers keep their own copy of 10 until they are recompiled.
     */
    public static final int MAX_DISCOUNT_TIMES = 10;//超过该次数，则判断卡不合法

    //自助离场缴费取消交易策略
    public static final String CARPARK_DIALOG_EXIT_CANCEL_STRATEGY = "CARPARK_DIALOG_EXIT_CANCEL_STRATEGY";

    //修补车种的时长
    public static final String MEND_CAR_TYPE_MERMERY_DAYS = "MEND_CAR_TYPE_MERMERY_DAYS";

    //进场自助缴费（车场参数）
    public static final String ENTER_PAY_ENABLE = "ENTER_PAY_ENABLE";

    /**
     * 跨到分时收费策略
     */
    public static final String CROSS_SEGMENT_CHARGE_STRATEGY = "CROSS_SEGMENT_CHARGE_STRATEGY";
    /**
     * These five code values, "0" to "4", follow CROSS_SEGMENT_CHARGE_STRATEGY. A stored value
     * outside that set equals none of them.
     */
    public static final String CROSS_SEGMENT_CHARGE_STRATEGY0 = "0";
    /**
     * "1" is the second of the five cross-segment codes.
     */
    public static final String CROSS_SEGMENT_CHARGE_STRATEGY1 = "1";
    /**
     * "2" is the third cross-segment code.
     */
    public static final String CROSS_SEGMENT_CHARGE_STRATEGY2 = "2";
    /**
     * "3" is the fourth.
     */
    public static final String CROSS_SEGMENT_CHARGE_STRATEGY3 = "3";
    /**
     * "4" is the highest cross-segment code and the largest numeric code in the class.
     */
    public static final String CROSS_SEGMENT_CHARGE_STRATEGY4 = "4";

    /**
     * 分时间点,时段收费策略
     */
    public static final String SEGMENTED_CHARGE_PERIOD_STRATEGY = "SEGMENTED_CHARGE_PERIOD_STRATEGY";
    /**
     * SEGMENTED_CHARGE_PERIOD_STRATEGY has two code values, "0" and "1".
     */
    public static final String SEGMENTED_CHARGE_PERIOD_STRATEGY0 = "0";
    /**
     * "1" is the second of the two period codes.
     */
    public static final String SEGMENTED_CHARGE_PERIOD_STRATEGY1 = "1";

    //计费策略省续钱在超时计费且停车很短时长的收费优化
    public static final String LESS_THAN_A_UNIT_CHARGE_STRATEGY = "LESS_THAN_A_UNIT_CHARGE_STRATEGY";

    //子参数：使用收费策略优惠剩余免费时长(余免费时长包含在计费上)
    public static final String FREE_TIME_LEN_DISCOUNT_FREE_TIME = "FREE_TIME_LEN_DISCOUNT_FREE_TIME";

    //子参数：使用收费策略优惠剩余免费时长，计费方式分段后，优先优惠第一段
    public static final String FREE_TIME_LEN_DISCOUNT_FIRST_TIME = "FREE_TIME_LEN_DISCOUNT_FIRST_TIME";

    //停车场计费不满一分钟策略
    public static final String PARKING_LESS_THRAN_A_MINS = "PARKING_LESS_THRAN_A_MINS";

    /**
     * 停车优惠时间反算停车时长
     */
    public static final String FREE_PARKING_TIME_MUTI_STR = "FREE_PARKING_TIME_MUTI_STR";

    //submitPayment 以秒为单位，统一转成分钟
    public static final String DURATION_SECONS_TO_MINUTES = "DURATION_SECONS_TO_MINUTES";

    /**
     * 临时车计费策略  优惠时间配置
     */
    public static final String FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY = "FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY";

    /**
     * 内场未出场记录处理策略
     */
    public static final String PARKING_INNER_UNEXIT_RECORD = "PARKING_INNER_UNEXIT_RECORD";
    //使用区域出场时间，
    public static final String USE_OUTER_AREA_EXIT_TIME = "0";
    //丢弃区域进场时间（以外场区域进场时间为准），使用外场区域离场时间（以外场区域离场时间为准），并且丢弃封顶区域的进出场记录
    public static final String DISCARD_INNER_AREA_ENTER_TIME = "1";


    /**
     * This key string equals its field name.
     */
    public static final String PARKING_PLATE_PREFIX_TYPE_BIND = "PARKING_PLATE_PREFIX_TYPE_BIND";

    //车主账户余额生效天数
    public static final String CAR_OWNER_ACCOUNT_BALANCE = "CAR_OWNER_ACCOUNT_BALANCE";

    /**
     * This is a key, not a length; the minimum itself is whatever value the setting holds.
     */
    public static final String MIN_PLATE_CHAR_LENGTH = "MIN_PLATE_CHAR_LENGTH";

    /**
     * 车场参数
     */
    public static final String STRATEGY_NAME_ENTER_PAY_PERIOD = "CARPARK_ENTER_PAY_PERIOD";
    /**
     * This key string is CARPARK_ENTER_PAY_AMOUNT, not its field name, just as the period key
     * above maps to CARPARK_ENTER_PAY_PERIOD.
     */
    public static final String STRATEGY_NAME_ENTER_PAY_AMOUNT = "CARPARK_ENTER_PAY_AMOUNT";
}
