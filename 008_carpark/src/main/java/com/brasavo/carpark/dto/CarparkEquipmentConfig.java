/*
 * Holds one equipment configuration row for the table in @Table: a key and value pair tied to an
 * equipment number, with plain accessors and no logic.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_equipment_config_sync DTO（设备配置）
 * 
 */
@Table("ck_carpark_equipment_config_sync")
public class CarparkEquipmentConfig {

	private Long id;
	/**
	 * Nothing here stops two objects having the same equipment_no and config_key, and Object's
	 * equals treats them as different.
	 */
	private String equipment_no;
	private String config_key;
	/**
	 * config_value is kept as a String; any parsing into numbers or flags is left to the caller.
	 */
	private String config_value;
	private Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getEquipment_no() {
		return equipment_no;
	}
	public void setEquipment_no(String equipment_no) {
		this.equipment_no = equipment_no;
	}
	public String getConfig_key() {
		return config_key;
	}
	public void setConfig_key(String config_key) {
		this.config_key = config_key;
	}
	public String getConfig_value() {
		return config_value;
	}
	public void setConfig_value(String config_value) {
		this.config_value = config_value;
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
