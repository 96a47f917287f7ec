/*
 * Holds one row tagged with table name ck_carpark_channel_area_sync that pairs a channel_no with
 * an area_no and a channel_direction code. It also keeps a record_no, a last updated time and the
 * carpark and project ids, all through plain getters and setters.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_channel_area_sync DTO
 * 
 */
@Table("ck_carpark_channel_area_sync")
public class CarparkChannelArea {

	private Long id;
	private String channel_no;
	/**
	 * Matches the area_no field of CarparkArea by string value only; nothing here checks that such
	 * an area exists.
	 */
	private String area_no;
	/**
	 * Kept as a raw Integer code; no meaning or range is enforced.
	 */
	private Integer channel_direction;
	/**
	 * Unlike CarparkArea this row has no created_time, only this one Date, and its getter returns
	 * the stored Date itself.
	 */
	private java.util.Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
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
	public String getArea_no() {
		return area_no;
	}
	public void setArea_no(String area_no) {
		this.area_no = area_no;
	}
	public Integer getChannel_direction() {
		return channel_direction;
	}
	public void setChannel_direction(Integer channel_direction) {
		this.channel_direction = channel_direction;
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
