/*
 * Collects string constants under one class so code that stores and reads the same named value
 * uses identical text. The class holds only public static final String fields and declares no
 * methods, so it carries no state. Matching is by exact text, and the values do not share one
 * style: most repeat the constant name in upper case, while some are camelCase words or carry a
 * dotted prefix. Two constants must never share a value, or they would name the same thing.
 */
package com.brasavo.carpark.pass.filter;

/**
 * Every field is a compile-time constant, so the Java compiler copies each value into the classes
 * that use it. After changing a value, those classes must be recompiled too, or they keep the old
 * text.
 */
public class FilterConstants {
    //区域在场记录
    public static final String AREA_PRESENCE_RECORD_MAP = "areaPresenceRecordMap";
    //通道区域
    public static final String PASS_CHANNEL_AREA = "channelArea";
    //记录放行的出口区域
    public static final String PASS_EXIT_AREA = "PASS_EXIT_AREA";
    //记录放行出口区域集合
    public static final String PASS_EXIT_AREA_LIST = "PASS_EXIT_AREA_LIST";

    //存在一车多进时，存在的进场记录数
    public static final String EXIST_MUTI_CAR_COUNT = "EXIST_MUTI_CAR_COUNT";

    //判断是否只保存进场记录
    public static final String ONLY_SAVE_ENTER_AREA_RECORD = "ONLY_SAVE_ENTER_AREA_RECORD";

    //放行时间
    public static final String PASS_TIME = "passTime";
    //保存的放行记录集合
    public static final String SAVED_PASSRECORD_LIST = "SAVED_PASSRECORD_LIST";
    /**
     * Kept apart from SAVED_PASSRECORD_LIST by a different string, so both values can exist side
     * by side under their own names.
     */
    public static final String SAVED_PASSRECORD_MILLS = "SAVED_PASSRECORD_MILLS";

    //缴费的车辆的进场记录
    public static final String TAKE_CHARGE_RECORD = "takeChargeRecord";

    //占用车位的缴费记录
    public static final String OCCUPY_CHARGE_RECORD = "occupyChargeRecord";

    /**
     * The value is camelCase text rather than the constant name, so a lookup written as a literal
     * must use that exact spelling.
     */
    public static final String CHANGE_PASSTYPE_RECORD = "changePassTypeRecord";

    //一车多进时存在的进场记录
    public static final String EXIST_MUTI_CAR_RECORDS = "existMutiCarEnterRecords";
    //记录进行进行排队操作的标记
    public static final String PARKING_FULL_QUEUE_FLAG = "PARKING_FULL_QUEUE_FLAG";
    //记录选中的车类型编号
    public static final String GUI_SELECT_CARTYPE_NO = "GUI_SELECT_CARTYPE_NO";
    //记录选中的优惠方案
    public static final String GUI_SELECT_DISCOUNT = "GUI_SELECT_DISCOUNT";
    //标记人工确认车类型并修改车类型
    public static final String GUI_CONFIRM = "GUI_CONFIRM";

    //默认分配车类型
    public static final String DEFAULT_CARTYPE_NO = "DEFAULT_CARTYPE_NO";
    //缴费数据
    public static final String COST = "pass_cost";
    //逃单缴费信息
    public static final String ESCAPE_ORDER = "ESCAPE_ORDER";
    //忽略逃单缴费金额
    public static final String IGNORE_ESCAPE_ORDER_COST = "IGNORE_ESCAPE_ORDER_COST";
    //控制盒确认的会话数据
    public static final String CONFIRM_SESSION_DATA_FROM_BOX = "CONFIRM_SESSION_DATA_FROM_BOX";
    //提示计费缴费信息面板
    public static final String CONFIRMDIALOG = "CONFIRMDIALOG";
    //等待中的会话
    public static final String SESSION_WAITPING = "SESSION_WAITPING";

    //人工取消
    public static final String GUI_CANCEL = "GUI_CANCEL";
    //人工手动取消
    public static final String GUI_MAN_CANCEL = "GUI_MAN_CANCEL";
    //人工确定放行
    public static final String GUI_OK = "GUI_OK";
    //手动输入车牌识别
    public static final String GUI_INPUT_PLATE = "GUI_INPUT_PLATE";
    //超时自动放行
    public static final String TIMEOUT_AUTO_PASS = "TIMEOUT_AUTO_PASS";
    //自助减免放行
    public static final String SELF_DISCOUNT_PASS = "SELF_DISCOUNT_PASS";
    //自助支付放行
    public static final String SELF_PAY_PASS = "SELF_PAY_PASS";
    //控制盒的开闸
    public static final String CONTROL_BOX_OPEN_POLE = "CONTROL_BOX_OPEN_POLE";
    //第三方放行
    public static final String THIRD_INVOKE_PASS = "THIRD_INVOKE_PASS";
    //保存放行状态
    public static final String SAVE_PASS_STATE = "SAVE_PASS_STATE";
    //系统异常取消放行
    public static final String SYS_EXCEPTION_CANCEL = "SYS_EXCEPTION_CANCEL";
    //离场取消
    public static final String EXIT_CANCEL = "EXIT_CANCEL";
    //会话可以取消
    public static final String GUI_CAN_CANCEL = "GUI_CAN_CANCEL";
    //放行前的剩余车位数
    public static final String SAVE_PASS_BEFORE_REMIAN_SPACE = "SAVE_PASS_BEFORE_REMIAN_SPACE";
    //记录UI展示过自助支付界面
    public static final String ALREAD_DISPLAY_SEF_PAY = "ALREAD_DISPLAY_SEF_PAY";
    //默认分配的系统临时卡的车类型
    public static final String DEFAULT_SYSTEM_TEMP_CARTYPE_NO = "DEFAULT_SYSTEM_TEMP_CARTYPE_NO";

    //扫码语音是否正在播放
    public static final String SCANCODE_PLAYING = "SCANCODE_PLAYING";

    //暂存播放关键词的时间
    public static final String PLAY_HANDLE_SESSION_MILLS = "PLAY_HANDLE_SESSION_MILLS";

    //查找的进场记录没有入场记录
    public static final String NO_ENTRY_MARCH_RECORD = "NO_ENTRY_MARCH_RECORD";

    //扫码记录的预进场记录
    public static final String PRE_ENTRY_RECORD_ID = "PRE_ENTRY_RECORD_ID";


    //标记无感支付语音正在播放
    public static final String PASS_NOSENSE_PLAYING = "PASS_NOSENSE_PLAYING";

    //扫码放行语音正在播放
    public static final String PASS_SCANCODE_PLAYING = "PASS_SCANCODE_PLAYING";
    //扫码放行任务
    public static final String PASS_SCANCODE_TASK = "PASS_SCANCODE_TASK";
    //标记已经执行过播放语音
    public static final String ALREADY_PLAY_CHARGE_VOICE = "ALREADY_PLAY_CHARGE_VOICE";

    //提示非法车msg详情
    public static final String TIP_NO_PERMISSION_PASS_MESSAGE = "tipnoPermissionPassDetail";

    /**
     * The value is exactly the constant name, letter for letter, so a literal used elsewhere has
     * to match it character for character.
     */
    public static final String TAKE_SPASE_PLATE_SET = "TAKE_SPASE_PLATE_SET";

    /**
     * The value differs from the constant name: it drops the word PLAY. Code that uses the literal
     * instead of this field must write the value text.
     */
    public static final String PASS_CONFIRM_PLAY_MESSAGE = "PASS_CONFIRM_MESSAGE";

    /**
     * A separate entry from PASS_CONFIRM_PLAY_MESSAGE with its own camelCase value, so the two
     * never overwrite each other despite the similar names.
     */
    public static final String PASS_CONFIRM_PLAY_MESSAGE1 = "confirmPassMsgDisplay";

    /**
     * The value equals the constant name, like most keys in this class.
     */
    public static final String PASS_CONFIRM_PAY_QRCODE = "PASS_CONFIRM_PAY_QRCODE";
    /**
     * Its string differs from SELF_PAY_PASS, so a success flag and the self-pay pass flag can be
     * told apart.
     */
    public static final String SELF_PAY_SUCCESS_PASS = "SELF_PAY_SUCCESS_PASS"; //自助支付成功
    /**
     * Its value repeats its name exactly, so it stays distinct from SELF_PAY_SUCCESS_PASS above.
     */
    public static final String SELF_SLEF_PAY_RESULT = "SELF_SLEF_PAY_RESULT"; //自助支付结果

    //确认后执行无感支付过滤器
    public static final String AFTER_CONFIRM_DO_NOSENSE_PAY_FILTER = "AFTER_CONFIRM_DO_NOSENSE_PAY_FILTER";

    /**
     * Paired by name with PLAY_HANDLE_SESSION_MILLS but a different string, so the two timing
     * values never collide.
     */
    public static final String PLAY_NOPLATE_VOICE_MILLS = "PLAY_NOPLATE_VOICE_MILLS"; //无车牌临停语音时间

    //记录未缴费或者未确认缴费
    public static final String UNPAY_OR_UNCONFIRM_THROUGH = "UNPAY_OR_UNCONFIRM_THROUGH";

    /**
     * A second entry next to UNPAY_OR_UNCONFIRM_THROUGH; the longer value keeps the remark
     * separate from the flag itself.
     */
    public static final String UNPAY_OR_UNCONFIRM_THROUGH_REMARK = "UNPAY_OR_UNCONFIRM_THROUGH_REMARK";
    //DisplayVoiceServiceImpl中清除显示信息的会话状态监听器标记
    public static final String clearDisplayMessageSessionStateChangeListener = "DisplayVoiceServiceImpl.clearDisplayMessageSessionStateChangeListener";

}
