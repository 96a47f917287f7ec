/*
 * Exit record that holds every entry field PushEntryRecord has except entry_image, and adds the
 * exit record number, exit time, exit lane code and name, exit image, a paid flag and a payment
 * list. All twenty-three fields are strings and it does not extend BasicVo. Because the entry data
 * is repeated here, an exit record can be read on its own, but this class does nothing to keep
 * those fields consistent with the entry record.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 推送离场信息
 *
 */
public class PushExitRecord {
	/**
	 * 车牌号
	 */
	private String plate_number ;
	/**
	 * 停车通行证类型代码
	 */
	private String parking_pass_type_code;
	/**
	 * 停车通行证类型名称
	 */
	private String parking_pass_type_name;
	/**
	 * 区域编码
	 */
	private String area_code;
	/**
	 * 区域名称
	 */
	private String area_name;
	/**
	 * 区域类型
	 */
	private String area_type ;
	/**
	 * 是否是白名单
	 */
	private String is_whitelist ;
	/**
	 * 白名单起始时间
	 */
	private String whitelist_start_time;
	/**
	 * 白名单结束时间
	 */
	private String whitelist_end_time;
	/**
	 * 白名单类型编码
	 */
	private String whitelist_type_code;
	/**
	 * 白名单类型名称
	 */
	private String whitelist_type_name;
	/**
	 * 停车记录编号
	 */
	private String parking_record_no;
	/**
	 * 入场时间
	 */
	private String entry_time;
	/**
	 * 入场通道编码
	 */
	private String entry_lane_code;
	/**
	 * 入场通道名称
	 */
	private String entry_lane_name;
	/**
	 * 离场记录自然编号
	 */
	private String exit_record_no;
	/**
	 * 离场时间
	 */
	private String exit_time;
	/**
	 * 离场通道编码
	 */
	private String exit_lane_code;
	/**
	 * 离场通道名称 
	 */
	private String exit_lane_name;
	/**
	 * 出场图片（字符串）
	 */
	private String exit_image;
	/**
	 * 记录存库时间
	 */
	private String record_save_time;
	/**
	 * 是否付款
	 */
	private String is_paid;
	/**
	 * 付款明细
	 */
	private String payment_list;
	
	
	
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	/**
	 * Pass type, area and whitelist fields here mirror those on PushEntryRecord. Whatever fills
	 * this object has to copy them across, since no accessor does it.
	 */
	public String getParking_pass_type_code() {
		return parking_pass_type_code;
	}
	public void setParking_pass_type_code(String parking_pass_type_code) {
		this.parking_pass_type_code = parking_pass_type_code;
	}
	public String getParking_pass_type_name() {
		return parking_pass_type_name;
	}
	public void setParking_pass_type_name(String parking_pass_type_name) {
		this.parking_pass_type_name = parking_pass_type_name;
	}
	public String getArea_code() {
		return area_code;
	}
	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}
	public String getArea_name() {
		return area_name;
	}
	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}
	public String getArea_type() {
		return area_type;
	}
	public void setArea_type(String area_type) {
		this.area_type = area_type;
	}
	/**
	 * is_whitelist is text, not a boolean, so values are compared as strings wherever they are
	 * read.
	 */
	public String getIs_whitelist() {
		return is_whitelist;
	}
	public void setIs_whitelist(String is_whitelist) {
		this.is_whitelist = is_whitelist;
	}
	public String getWhitelist_start_time() {
		return whitelist_start_time;
	}
	public void setWhitelist_start_time(String whitelist_start_time) {
		this.whitelist_start_time = whitelist_start_time;
	}
	public String getWhitelist_end_time() {
		return whitelist_end_time;
	}
	public void setWhitelist_end_time(String whitelist_end_time) {
		this.whitelist_end_time = whitelist_end_time;
	}
	public String getWhitelist_type_code() {
		return whitelist_type_code;
	}
	public void setWhitelist_type_code(String whitelist_type_code) {
		this.whitelist_type_code = whitelist_type_code;
	}
	public String getWhitelist_type_name() {
		return whitelist_type_name;
	}
	public void setWhitelist_type_name(String whitelist_type_name) {
		this.whitelist_type_name = whitelist_type_name;
	}
	/**
	 * parking_record_no is the field this record shares with PushEntryRecord and PayNotifyRequest,
	 * while exit_record_no belongs only to the exit.
	 */
	public String getParking_record_no() {
		return parking_record_no;
	}
	public void setParking_record_no(String parking_record_no) {
		this.parking_record_no = parking_record_no;
	}
	public String getEntry_time() {
		return entry_time;
	}
	public void setEntry_time(String entry_time) {
		this.entry_time = entry_time;
	}
	/**
	 * The entry lane fields sit beside the exit lane fields, so one record names both the lane
	 * used to enter and the lane used to leave.
	 */
	public String getEntry_lane_code() {
		return entry_lane_code;
	}
	public void setEntry_lane_code(String entry_lane_code) {
		this.entry_lane_code = entry_lane_code;
	}
	public String getEntry_lane_name() {
		return entry_lane_name;
	}
	public void setEntry_lane_name(String entry_lane_name) {
		this.entry_lane_name = entry_lane_name;
	}
	/**
	 * exit_record_no is independent of parking_record_no, and no relation between the two values
	 * is kept here.
	 */
	public String getExit_record_no() {
		return exit_record_no;
	}
	public void setExit_record_no(String exit_record_no) {
		this.exit_record_no = exit_record_no;
	}
	/**
	 * exit_time and entry_time are unparsed strings, and nothing here checks that the exit comes
	 * after the entry.
	 */
	public String getExit_time() {
		return exit_time;
	}
	public void setExit_time(String exit_time) {
		this.exit_time = exit_time;
	}
	public String getExit_lane_code() {
		return exit_lane_code;
	}
	public void setExit_lane_code(String exit_lane_code) {
		this.exit_lane_code = exit_lane_code;
	}
	public String getExit_lane_name() {
		return exit_lane_name;
	}
	public void setExit_lane_name(String exit_lane_name) {
		this.exit_lane_name = exit_lane_name;
	}
	/**
	 * exit_image is stored as a string exactly as given, like entry_image on PushEntryRecord.
	 */
	public String getExit_image() {
		return exit_image;
	}
	public void setExit_image(String exit_image) {
		this.exit_image = exit_image;
	}
	public String getRecord_save_time() {
		return record_save_time;
	}
	public void setRecord_save_time(String record_save_time) {
		this.record_save_time = record_save_time;
	}
	/**
	 * is_paid is a String, not a boolean, and nothing here ties it to whether payment_list is
	 * empty or filled.
	 */
	public String getIs_paid() {
		return is_paid;
	}
	public void setIs_paid(String is_paid) {
		this.is_paid = is_paid;
	}
	/**
	 * payment_list is a single string rather than a list of Payment objects, so any structure
	 * inside it is read and written outside this class.
	 */
	public String getPayment_list() {
		return payment_list;
	}
	public void setPayment_list(String payment_list) {
		this.payment_list = payment_list;
	}
}
