/*
 * Holds one car type row tagged with table name ck_carpark_car_type_sync, with plain getters and
 * setters for its code, name, number, can_del flag, timestamps and carpark and project ids.
 * Neither equals nor hashCode is overridden, so two objects with the same values still count as
 * different in sets and maps.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_car_type_sync DTO
 * 
 */
@Table("ck_carpark_car_type_sync")
public class CarparkCarType {

	private Long id;
	/**
	 * CarparkChargeRule and CarparkCarCountReport also carry car_type_no as a String in a field of
	 * the same name; nothing here makes them match.
	 */
	private String car_type_no;
	private String car_type_name;
	private Integer car_type_number;
	/**
	 * An Integer rather than a boolean, so any int or null can be stored; the class does not limit
	 * it to 0 and 1.
	 */
	private Integer can_del;
	private java.util.Date created_time;
	private java.util.Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getCar_type_no() {
		return car_type_no;
	}
	public void setCar_type_no(String car_type_no) {
		this.car_type_no = car_type_no;
	}
	public String getCar_type_name() {
		return car_type_name;
	}
	public void setCar_type_name(String car_type_name) {
		this.car_type_name = car_type_name;
	}
	public Integer getCar_type_number() {
		return car_type_number;
	}
	public void setCar_type_number(Integer car_type_number) {
		this.car_type_number = car_type_number;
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

}
