/*
 * Holds one ck_carpark_strategy_sync row: a strategy_name with a strategy_value, together with
 * area_no, channel_no, passport_type_no and car_type_no, plus created and updated times and
 * carpark and project ids. The class does no matching or parsing and stores every string as given.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_strategy_sync DTO（策略）
 * 
 */
@Table("ck_carpark_strategy_sync")
public class CarparkStrategy {

	private Long id;
	private String strategy_name;
	/**
	 * strategy_value is always a String, so a numeric or flag setting must be parsed by the
	 * caller. Any text is accepted here.
	 */
	private String strategy_value;
	/**
	 * The four codes are independent fields, each null until set. Nothing here limits which
	 * combinations may appear.
	 */
	private String area_no;
	private String channel_no;
	private String passport_type_no;
	private String car_type_no;
	private Date created_time;
	private Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getStrategy_name() {
		return strategy_name;
	}
	public void setStrategy_name(String strategy_name) {
		this.strategy_name = strategy_name;
	}
	public String getStrategy_value() {
		return strategy_value;
	}
	public void setStrategy_value(String strategy_value) {
		this.strategy_value = strategy_value;
	}
	public String getArea_no() {
		return area_no;
	}
	public void setArea_no(String area_no) {
		this.area_no = area_no;
	}
	public String getChannel_no() {
		return channel_no;
	}
	public void setChannel_no(String channel_no) {
		this.channel_no = channel_no;
	}
	public String getPassport_type_no() {
		return passport_type_no;
	}
	public void setPassport_type_no(String passport_type_no) {
		this.passport_type_no = passport_type_no;
	}
	public String getCar_type_no() {
		return car_type_no;
	}
	public void setCar_type_no(String car_type_no) {
		this.car_type_no = car_type_no;
	}
	public Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
	public Date getLast_updated_time() {
		return last_updated_time;
	}
	public void setLast_updated_time(Date last_updated_time) {
		this.last_updated_time = last_updated_time;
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
