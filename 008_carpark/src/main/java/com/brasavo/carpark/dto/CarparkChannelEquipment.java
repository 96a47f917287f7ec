/*
 * Holds one row tagged with table name ck_carpark_channel_equipment_sync that pairs a channel_no
 * with an equipment_no, plus a record_no, a last updated time and the carpark and project ids,
 * through plain getters and setters.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_channel_equipment_sync DTO
 * 
 */
@Table("ck_carpark_channel_equipment_sync")
public class CarparkChannelEquipment {

	private Long id;
	private String channel_no;
	private String equipment_no;
	private java.util.Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	/**
	 * Set only through setRecord_no, with no default and no uniqueness check, so two objects may
	 * carry the same value.
	 */
	private String record_no;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getChannel_no() {
		return channel_no;
	}
	public void setChannel_no(String channel_no) {
		this.channel_no = channel_no;
	}
	public String getEquipment_no() {
		return equipment_no;
	}
	public void setEquipment_no(String equipment_no) {
		this.equipment_no = equipment_no;
	}
	public java.util.Date getLast_updated_time() {
		return last_updated_time;
	}
	public void setLast_updated_time(java.util.Date last_updated_time) {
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
	public String getRecord_no() {
		return record_no;
	}
	public void setRecord_no(String record_no) {
		this.record_no = record_no;
	}

}
