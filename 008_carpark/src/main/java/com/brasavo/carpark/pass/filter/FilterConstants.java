/*
 * Holds the keys under which filters store and read values in a PassSession's attributes. Each key
 * has to differ from every other key, or two filters would overwrite each other's values.
 */
package com.brasavo.carpark.pass.filter;

/**
 * 通行过程传值key
 */
public class FilterConstants {
	/**
	 * Maps an area number to that area's presence record; PassChargeFilter and
	 * PassEnterRecordNotFoundFilter look up the exit area's number here.
	 */
	public final static String AREA_PRESENCE_RECORD_MAP = "areaPresenceRecordMap";

	public final static String THIRD_INVOKE_PASS = "THIRD_INVOKE_PASS";
	
	public final static String PRE_ENTRY_RECORD_ID = "PRE_ENTRY_RECORD_ID";
	
	/**
	 * Holds a ChannelArea; if its exit-area list is null or empty, the enter-record check is
	 * skipped.
	 */
	public final static String PASS_CHANNEL_AREA = "channelArea";

	public final static String GUI_INPUT_PLATE = "GUI_INPUT_PLATE";

	/**
	 * A CarparkArea; charging runs only when its area level is 1.
	 */
	public static final String PASS_EXIT_AREA = "PASS_EXIT_AREA";

	/**
	 * List of CarparkArea; if it is null or empty, charging is skipped.
	 */
	public final static String PASS_EXIT_AREA_LIST = "PASS_EXIT_AREA_LIST";

	/**
	 * A Date used as the charge end and compared against the pass deadline.
	 */
	public static final String PASS_TIME = "passTime";

	public final static String SAVED_PASSRECORD_LIST = "SAVED_PASSRECORD_LIST";

	public static final String SAVED_PASSRECORD_MILLS = "SAVED_PASSRECORD_MILLS";

	public final static String SAVED_TRANSATION_LIST = "SAVED_TRANSATION_LIST";

	/**
	 * A presence record that is charged in place of the map's record when it is still open, in the
	 * exit area, and entered before the pass time.
	 */
	public static final String TAKE_CHARGE_RECORD = "takeChargeRecord";
	/**
	 * 当前车牌存在多条进场记录
	 */
	public static final String EXIST_MUTI_CAR_RECORDS = "existMutiCarEnterRecords";

	public static final String PARKING_FULL_QUEUE_FLAG = "PARKING_FULL_QUEUE_FLAG";

	/**
	 * 通行人选择车辆类型
	 */
	public static final String GUI_SELECT_CARTYPE_NO = "GUI_SELECT_CARTYPE_NO";

	/**
	 * 通行人选择优惠项目
	 */
	public static final String GUI_SELECT_DISCOUNT = "GUI_SELECT_DISCOUNT";

	/**
	 * 通行人确认通行
	 */
	public static final String GUI_CONFIRM = "GUI_CONFIRM";

	public static final String GUI_LOCK_AUTO_CLOSE_DIALOG_WHEN_PAY_SUCCESS_ORDER_NOS = "GUI_LOCK_AUTO_CLOSE_DIALOG_WHEN_PAY_SUCCESS_ORDER_NOS";

	public static final String DEFAULT_CARTYPE_NO = "DEFAULT_CARTYPE_NO";

	/**
	 * 通行过程的收费试算结果
	 */
	public final static String COST = "pass_cost";

	public final static String GUI_CANCEL = "GUI_CANCEL";
	public static final String GUI_MAN_CANCEL = "GUI_MAN_CANCEL";
	
	public static final String GUI_OK = "GUI_OK";

	public final static String EXIT_CANCEL = "EXIT_CANCEL";
	
	public static final String GUI_CAN_CANCEL = "GUI_CAN_CANCEL";
	
	/**
	 * 保存PassRecord前的车位数量
	 */
	public static final String SAVE_PASS_BEFORE_REMIAN_SPACE = "SAVE_PASS_BEFORE_REMIAN_SPACE";
	/**
	 * 是否显示过扫码支付界面
	 */
	public static final String ALREAD_DISPLAY_SEF_PAY = "ALREAD_DISPLAY_SEF_PAY";
	
	/**
	 * 是否控制过开闸
	 */
	public static final String CONTROL_BOX_OPEN_POLE = "CONTROL_BOX_OPEN_POLE";
	/**
	 * 默认系统临时车车型关联类型
	 */
	public static final String DEFAULT_SYSTEM_TEMP_CARTYPE_NO = "DEFAULT_SYSTEM_TEMP_CARTYPE_NO";
	
	public static final String PLAY_HANDLE_SESSION_MILLS = "PLAY_HANDLE_SESSION_MILLS";

	/**
	 * When non-null, PassExpiredFilter.getExpireValue treats the pass as manual.
	 */
	public static final String UNPAY_OR_UNCONFIRM_THROUGH = "UNPAY_OR_UNCONFIRM_THROUGH";
	public static final String UNPAY_OR_UNCONFIRM_THROUGH_REMARK = "UNPAY_OR_UNCONFIRM_THROUGH_REMARK";
	public static final String SCANCODE_PLAYING = "SCANCODE_PLAYING";
	public static final String PASS_NOSENSE_PLAYING = "PASS_NOSENSE_PLAYING";
	public static final String PASS_SCANCODE_PLAYING = "PASS_SCANCODE_PLAYING";
	public static final String PASS_SCANCODE_TASK = "PASS_SCANCODE_TASK";
	
	public static final String CONFIRM_SESSION_DATA_FROM_BOX = "CONFIRM_SESSION_DATA_FROM_BOX";
	public static final String NOT_PLAY_VOICE = "NOT_PLAY_VOICE";
}
