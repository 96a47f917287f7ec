/*
 * Holds one channel row tagged with table name ck_carpark_channel_sync. It keeps a channel number
 * and name, type and mode codes, a disable flag, two host number strings, timestamps and the
 * carpark and project ids. Each field has a plain getter and setter, and no setter validates, so
 * managed_host_no and slave_managed_host_no can hold the same string or be null, each apart from
 * the other.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_channel_sync DTO
 * 
 */
@Table("ck_carpark_channel_sync")
public class CarparkChannel {

	private Long id;
	/**
	 * CarparkChannelArea and CarparkChannelEquipment also hold channel_no as a String in a field
	 * of the same name, which is how their rows can be matched to this one; this class does not
	 * check the match.
	 */
	private String channel_no;
	private String channel_name;
	private Integer channel_type;
	private Integer channel_mode;
	private String managed_host_no;
	private Integer channel_number;
	/**
	 * An Integer flag, so turning it into a boolean needs an explicit comparison and a null check,
	 * since unboxing null throws NullPointerException.
	 */
	private Integer disable;
	private java.util.Date created_time;
	private java.util.Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	/**
	 * Independent of managed_host_no; setting one never touches the other.
	 */
	private String slave_managed_host_no;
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
	public String getChannel_name() {
		return channel_name;
	}
	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}
	public Integer getChannel_type() {
		return channel_type;
	}
	public void setChannel_type(Integer channel_type) {
		this.channel_type = channel_type;
	}
	public Integer getChannel_mode() {
		return channel_mode;
	}
	public void setChannel_mode(Integer channel_mode) {
		this.channel_mode = channel_mode;
	}
	public String getManaged_host_no() {
		return managed_host_no;
	}
	public void setManaged_host_no(String managed_host_no) {
		this.managed_host_no = managed_host_no;
	}
	public Integer getChannel_number() {
		return channel_number;
	}
	public void setChannel_number(Integer channel_number) {
		this.channel_number = channel_number;
	}
	public Integer getDisable() {
		return disable;
	}
	public void setDisable(Integer disable) {
		this.disable = disable;
	}
	public java.util.Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(java.util.Date created_time) {
		this.created_time = created_time;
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
	public String getSlave_managed_host_no() {
		return slave_managed_host_no;
	}
	public void setSlave_managed_host_no(String slave_managed_host_no) {
		this.slave_managed_host_no = slave_managed_host_no;
	}

}
