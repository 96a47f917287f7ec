/*
 * Holds one ck_carpark_regplate_record row: a single camera reading identified by reg_no. It names
 * the camera, channel and host that produced the reading, and the plate text with its plate_color,
 * plate_type, plate_confi and plate_judge. It also holds car attributes, the trigger_method, and
 * paths to a big and a small picture. Descriptive attributes are all Strings, even car_speed.
 * Nothing here parses or checks them; the object just carries values from setter to getter.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_regplate_record DTO（车牌识别记录）
 * 
 */
@Table("ck_carpark_regplate_record")
public class CarparkRegplateRecord {

	private Long id;
	private String reg_no;
	private String camera_no;
	/**
	 * Time is held twice: camera_reg_time as a raw Long and reg_time as a Date. The class never
	 * converts between them, so setting one leaves the other unchanged. The Long stays null, not
	 * 0, until it is set.
	 */
	private Long camera_reg_time;
	private Date reg_time;
	private String channel_no;
	private String host_no;
	private String plate_number;
	private String plate_color;
	private String plate_type;
	private String plate_confi;
	private String plate_judge;
	private String car_color;
	private String car_dir;
	private String car_logo;
	/**
	 * car_speed is a String, so any numeric comparison needs parsing by the caller, and
	 * non-numeric text is accepted as given.
	 */
	private String car_speed;
	private String car_type;
	/**
	 * trigger_method is the only Integer among the reading's attributes. Unboxing a null value
	 * into an int throws NullPointerException.
	 */
	private Integer trigger_method;
	/**
	 * Picture paths are stored exactly as given. The class neither opens the files nor checks that
	 * they exist.
	 */
	private String big_pic_path;
	private String small_pic_path;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getReg_no() {
		return reg_no;
	}
	public void setReg_no(String reg_no) {
		this.reg_no = reg_no;
	}
	public String getCamera_no() {
		return camera_no;
	}
	public void setCamera_no(String camera_no) {
		this.camera_no = camera_no;
	}
	public Long getCamera_reg_time() {
		return camera_reg_time;
	}
	public void setCamera_reg_time(Long camera_reg_time) {
		this.camera_reg_time = camera_reg_time;
	}
	public Date getReg_time() {
		return reg_time;
	}
	public void setReg_time(Date reg_time) {
		this.reg_time = reg_time;
	}
	public String getChannel_no() {
		return channel_no;
	}
	public void setChannel_no(String channel_no) {
		this.channel_no = channel_no;
	}
	public String getHost_no() {
		return host_no;
	}
	public void setHost_no(String host_no) {
		this.host_no = host_no;
	}
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	public String getPlate_color() {
		return plate_color;
	}
	public void setPlate_color(String plate_color) {
		this.plate_color = plate_color;
	}
	public String getPlate_type() {
		return plate_type;
	}
	public void setPlate_type(String plate_type) {
		this.plate_type = plate_type;
	}
	public String getPlate_confi() {
		return plate_confi;
	}
	public void setPlate_confi(String plate_confi) {
		this.plate_confi = plate_confi;
	}
	public String getPlate_judge() {
		return plate_judge;
	}
	public void setPlate_judge(String plate_judge) {
		this.plate_judge = plate_judge;
	}
	public String getCar_color() {
		return car_color;
	}
	public void setCar_color(String car_color) {
		this.car_color = car_color;
	}
	public String getCar_dir() {
		return car_dir;
	}
	public void setCar_dir(String car_dir) {
		this.car_dir = car_dir;
	}
	public String getCar_logo() {
		return car_logo;
	}
	public void setCar_logo(String car_logo) {
		this.car_logo = car_logo;
	}
	public String getCar_speed() {
		return car_speed;
	}
	public void setCar_speed(String car_speed) {
		this.car_speed = car_speed;
	}
	public String getCar_type() {
		return car_type;
	}
	public void setCar_type(String car_type) {
		this.car_type = car_type;
	}
	public Integer getTrigger_method() {
		return trigger_method;
	}
	public void setTrigger_method(Integer trigger_method) {
		this.trigger_method = trigger_method;
	}
	public String getBig_pic_path() {
		return big_pic_path;
	}
	public void setBig_pic_path(String big_pic_path) {
		this.big_pic_path = big_pic_path;
	}
	public String getSmall_pic_path() {
		return small_pic_path;
	}
	public void setSmall_pic_path(String small_pic_path) {
		this.small_pic_path = small_pic_path;
	}
	public Integer getCarpark_id() {
		return carpark_id;
	}
	public void setCarpark_id(Integer carpark_id) {
		this.carpark_id = carpark_id;
	}
	public Integer getProject_id() {
		return project_id;
	}
	public void setProject_id(Integer project_id) {
		this.project_id = project_id;
	}

}
