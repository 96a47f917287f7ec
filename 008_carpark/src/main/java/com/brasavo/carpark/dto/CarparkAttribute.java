/*
 * Holds one key and value row tagged with table name ck_carpark_attribute_sync, with a type code,
 * a can_del flag, timestamps, a record_no and the carpark and project ids, each reached through a
 * plain getter and setter. Nothing is validated, so any field may be null.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_attribute_sync DTO
 * 
 */
@Table("ck_carpark_attribute_sync")
public class CarparkAttribute {

	private Long id;
	private String attribute_key;
	/**
	 * Stored as a String whatever attribute_type holds; nothing here converts the value or checks
	 * it against the type.
	 */
	private String attribute_value;
	private Integer attribute_type;
	/**
	 * An Integer rather than a boolean, so any int or null can be stored; nothing limits it to 0
	 * and 1.
	 */
	private Integer can_del;
	/**
	 * The getter returns this same Date object rather than a copy, so a caller that mutates it
	 * changes this record.
	 */
	private java.util.Date created_time;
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
	public String getAttribute_key() {
		return attribute_key;
	}
	public void setAttribute_key(String attribute_key) {
		this.attribute_key = attribute_key;
	}
	public String getAttribute_value() {
		return attribute_value;
	}
	public void setAttribute_value(String attribute_value) {
		this.attribute_value = attribute_value;
	}
	public Integer getAttribute_type() {
		return attribute_type;
	}
	public void setAttribute_type(Integer attribute_type) {
		this.attribute_type = attribute_type;
	}
	public Integer getCan_del() {
		return can_del;
	}
	public void setCan_del(Integer can_del) {
		this.can_del = can_del;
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
	public String getRecord_no() {
		return record_no;
	}
	public void setRecord_no(String record_no) {
		this.record_no = record_no;
	}
}
