/*
 * Holds one ck_carpark_space_type_define_sync row that pairs a space_type_no with a
 * passport_type_no and a car_type_no, plus an update time and carpark and project ids. It stores
 * plain codes, not objects, so finding what each code refers to is left to the caller.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_space_type_define_sync DTO（车位类型定义）
 * 
 */
@Table("ck_carpark_space_type_define_sync")
public class CarparkSpaceTypeDefine {

	private Long id;
	private String space_type_no;
	/**
	 * Either code can be null, since every field starts unset. The class does not require both
	 * codes to be present.
	 */
	private String passport_type_no;
	private String car_type_no;
	private Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getSpace_type_no() {
		return space_type_no;
	}
	public void setSpace_type_no(String space_type_no) {
		this.space_type_no = space_type_no;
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
