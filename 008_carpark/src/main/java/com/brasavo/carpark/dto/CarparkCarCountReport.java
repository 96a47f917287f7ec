/*
 * Holds one report row tagged with table name ck_carpark_car_count_report. It keeps three counts,
 * keyed by a report date and hour, a pass type, a passport type number and a car type number,
 * within a carpark and project. It has only plain getters and setters, and unlike the sync DTOs it
 * has no created or last updated time.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_car_count_report DTO
 * 
 */
@Table("ck_carpark_car_count_report")
public class CarparkCarCountReport {

	private Long id;
	private java.util.Date report_date;
	private Integer pass_type;
	private String passport_type_no;
	private String car_type_no;
	/**
	 * Kept apart from report_date and unchecked, so nothing here stops a value outside 0 to 23 or
	 * keeps it in step with the time part of the date.
	 */
	private Integer report_hour;
	/**
	 * The three counts are boxed Integers that start as null, so adding them with plain int
	 * arithmetic throws NullPointerException unless each one is set first.
	 */
	private Integer reg_count;
	private Integer car_count;
	private Integer expire_count;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public java.util.Date getReport_date() {
		return report_date;
	}
	public void setReport_date(java.util.Date report_date) {
		this.report_date = report_date;
	}
	public Integer getPass_type() {
		return pass_type;
	}
	public void setPass_type(Integer pass_type) {
		this.pass_type = pass_type;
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
	public Integer getReport_hour() {
		return report_hour;
	}
	public void setReport_hour(Integer report_hour) {
		this.report_hour = report_hour;
	}
	public Integer getReg_count() {
		return reg_count;
	}
	public void setReg_count(Integer reg_count) {
		this.reg_count = reg_count;
	}
	public Integer getCar_count() {
		return car_count;
	}
	public void setCar_count(Integer car_count) {
		this.car_count = car_count;
	}
	public Integer getExpire_count() {
		return expire_count;
	}
	public void setExpire_count(Integer expire_count) {
		this.expire_count = expire_count;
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
