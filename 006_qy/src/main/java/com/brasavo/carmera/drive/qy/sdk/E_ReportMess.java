/*
 * Byte codes that name each kind of message a camera reports unprompted. They share the byte type
 * of the ucReportMess argument of the report callbacks, and run 0x00 through 0x12 without gaps.
 * Java bytes are signed, but every code here is below 0x80, so a received byte can be compared
 * directly.
 */
package com.brasavo.carmera.drive.qy.sdk;

/** 主动上报消息管理 */
public class E_ReportMess {
	/** mac地址改变 */
	public final static byte REPORT_MESS_MAC = 0x00;

	/** 车牌识别服务器ip地址改变 */
	public final static byte REPORT_MESS_ACE = 0x01;

	/** 已停车状态改变 */
	public final static byte REPORT_MESS_PARK_STATE = 0x02;

	/** 复位钥匙开关状态改变 */
	public final static byte REPORT_MESS_RESET_KEY_PRESS = 0x03;

	/** 车辆信息改变 */
	public final static byte REPORT_MESS_VEH_INFO = 0x04;

	/** 辅助摄像机IP地址上报 */
	public final static byte REPORT_MESS_ASS_CAM_IP_SEARCH = 0x05;

	/** RS485口输入数据 */
	public final static byte REPORT_MESS_RS485_IN_DATA = 0x06;

	/** 线圈感应信号 */
	public final static byte REPORT_MESS_LOOP_DETECTOR = 0x07;

	/** 视频组织机构改变 */
	public final static byte REPORT_VIDEO_DISTRICT_CHANGED = 0x08;

	/** 交通状态上报 */
	public final static byte REPORT_TRA_STAT_REPORT = 0x09;

	/** 单片机上报辅助摄像机的品牌型号 */
	public final static byte REPORT_ASS_CAMERA_TYPE = 0x0a;

	/** 串口文件接收状态(传输进度) */
	public final static byte REPORT_FILE_RECV_STATE = 0x0b;

	/** 上报车位分析结果 */
	public final static byte REPORT_PS_PARKINGINFO = 0x0c;

	/** 停车场剩余停车位上 主要是发过来 or */
	public final static byte REPORT_PARK_NUM = 0x0d;

	/** 检测对讲按钮 */
	public final static byte REPORT_CKECK_TALKBACK_BNT = 0x0e;

	/** 3g/4g dongle状态 */
	public final static byte REPORT_4G_STATUS = 0x0f;

	/** 是否开启视频 */
	public final static byte REPORT_AUDIO_LINK = 0x10;

	/** 抓拍异常上报 */
	public final static byte REPORT_WARNINGINFO = 0x11;

	/**
	 * Code 0x12, the highest defined message code.
	 */
	public final static byte REPORT_CAM_CHECK_RESULT = 0x12;

	/**
	 * Equals the number of defined codes, 0x00 through 0x12, so every valid code is strictly below
	 * this value.
	 */
	public final static byte REPORT_MESS_MAX = 0x13;
}
