/*
 * Entry record holding plate, parking record number, entry time, save time, pass type code and
 * name, area code, name and type, whitelist flag, period and type, entry lane code and name, and
 * an entry image, all as strings. It does not extend BasicVo, so these seventeen fields are all it
 * carries. PushExitRecord repeats every one of these fields except entry_image and adds the exit
 * lane, time, record number, image, paid flag and payment list. No accessor converts or validates
 * anything, so each value goes out exactly as it was set.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 入场信息
 *
 */
public class PushEntryRecord {
	/**
	 * 车牌号
	 */
	private String plate_number;
	/**
	 * 停车记录编号
	 */
	private String parking_record_no;
	/**
	 * 入场时间
	 */
	private String entry_time;
	/**
	 * 记录存库时间
	 */
	private String record_save_time;
	/**
	 * 停车通行证类型编码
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
	private String area_type;
	/**
	 * 是否是白名单
	 */
	private String is_whitelist;
	/**
	 * 白名单起始时间
	 */
	private String whitelist_start_time;
	/**
	 * 白名单结束时间 
	 */
	private String whitelist_end_time;
	/**
	 * 白名单类型代码 
	 */
	private String whitelist_type_code;
	/**
	 * 白名单类型名称 
	 */
	private String whitelist_type_name;
	/**
	 * 入场通道编码
	 */
	private String entry_lane_code;
	/**
	 * 入场通道名称
	 */
	private String entry_lane_name;
	/**
	 * 入场图片
	 */
	private String entry_image;
	
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	/**
	 * The same parking_record_no field name appears in PushExitRecord and PayNotifyRequest, so
	 * this value is the string the three records have in common.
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
	 * record_save_time and entry_time are separate strings. Neither is derived from the other
	 * here, so they can differ or be set independently.
	 */
	public String getRecord_save_time() {
		return record_save_time;
	}
	public void setRecord_save_time(String record_save_time) {
		this.record_save_time = record_save_time;
	}
	/**
	 * The pass type code and name are set separately, and nothing here keeps the name matching the
	 * code.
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
	/**
	 * Area code, name and type are three independent strings, so a change to one does not update
	 * the others.
	 */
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
	 * is_whitelist is a String, not a boolean, so its values are whatever text the sender uses,
	 * and nothing here maps them to true or false.
	 */
	public String getIs_whitelist() {
		return is_whitelist;
	}
	public void setIs_whitelist(String is_whitelist) {
		this.is_whitelist = is_whitelist;
	}
	/**
	 * whitelist_start_time and whitelist_end_time are independent strings, and this class does not
	 * check that the start comes before the end.
	 */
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
	 * entry_image is passed through unchanged as a string, however its content is encoded.
	 */
	public String getEntry_image() {
		return entry_image;
	}
	public void setEntry_image(String entry_image) {
		this.entry_image = entry_image;
	}
}
