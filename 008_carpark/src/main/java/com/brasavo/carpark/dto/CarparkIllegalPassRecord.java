/*
 * Holds one row of the table in @Table. It groups the pass itself (time and plate), its location
 * as number-and-name pairs for channel, area and host, the operator's code and name, and a picture
 * path. There are only plain fields and accessors, and nothing is validated, trimmed or copied.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_illegal_pass_record DTO（异常通行记录）
 * 
 */
@Table("ck_carpark_illegal_pass_record")
public class CarparkIllegalPassRecord {

	private Long id;
	private String record_no;
	/**
	 * record_type is an Integer with no constants in this class, so this class does not check its
	 * values.
	 */
	private Integer record_type;
	private String reason_code;
	private String description;
	/**
	 * getPass_time returns the stored Date itself, so a caller that changes it changes this
	 * record.
	 */
	private Date pass_time;
	private String pass_plate;
	/**
	 * Each location is held twice, as a number and as a name; setting one never updates the other,
	 * so the two can disagree.
	 */
	private String channel_no;
	private String channel_name;
	private String area_no;
	private String area_name;
	private String host_no;
	private String host_name;
	/**
	 * op_user_code and op_user_name follow the same number-and-name pairing and are also set
	 * independently.
	 */
	private String op_user_code;
	private String op_user_name;
	/**
	 * pic_path is a plain String, and no file or URL check is made here.
	 */
	private String pic_path;
	/**
	 * Integer ids start null; unboxing an unset one into an int throws NullPointerException.
	 */
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getRecord_no() {
		return record_no;
	}
	public void setRecord_no(String record_no) {
		this.record_no = record_no;
	}
	public Integer getRecord_type() {
		return record_type;
	}
	public void setRecord_type(Integer record_type) {
		this.record_type = record_type;
	}
	public String getReason_code() {
		return reason_code;
	}
	public void setReason_code(String reason_code) {
		this.reason_code = reason_code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Date getPass_time() {
		return pass_time;
	}
	public void setPass_time(Date pass_time) {
		this.pass_time = pass_time;
	}
	public String getPass_plate() {
		return pass_plate;
	}
	public void setPass_plate(String pass_plate) {
		this.pass_plate = pass_plate;
	}
	public String getChannel_no() {
		return channel_no;
	}
	public void setChannel_no(String channel_no) {
		this.channel_no = channel_no;
	}
	public String getChannel_name() {
		return channel_name;
	}
	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}
	public String getArea_no() {
		return area_no;
	}
	public void setArea_no(String area_no) {
		this.area_no = area_no;
	}
	public String getArea_name() {
		return area_name;
	}
	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}
	public String getHost_no() {
		return host_no;
	}
	public void setHost_no(String host_no) {
		this.host_no = host_no;
	}
	public String getHost_name() {
		return host_name;
	}
	public void setHost_name(String host_name) {
		this.host_name = host_name;
	}
	public String getOp_user_code() {
		return op_user_code;
	}
	public void setOp_user_code(String op_user_code) {
		this.op_user_code = op_user_code;
	}
	public String getOp_user_name() {
		return op_user_name;
	}
	public void setOp_user_name(String op_user_name) {
		this.op_user_name = op_user_name;
	}
	public String getPic_path() {
		return pic_path;
	}
	public void setPic_path(String pic_path) {
		this.pic_path = pic_path;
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
