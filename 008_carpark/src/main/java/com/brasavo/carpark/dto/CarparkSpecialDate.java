/*
 * Holds one ck_carpark_special_date_sync row: a special_date tagged with an Integer date_type and
 * a free-text remark, plus created and updated times and carpark and project ids. Whether the Date
 * carries a time of day depends only on what the caller sets.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_special_date_sync DTO（特殊日期）
 * 
 */
@Table("ck_carpark_special_date_sync")
public class CarparkSpecialDate {

	private Long id;
	/**
	 * java.util.Date is an instant, not a calendar day. The getter returns the stored object
	 * itself, so changing the result changes this record.
	 */
	private Date special_date;
	private Integer date_type;
	private String remark;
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
	public Date getSpecial_date() {
		return special_date;
	}
	public void setSpecial_date(Date special_date) {
		this.special_date = special_date;
	}
	public Integer getDate_type() {
		return date_type;
	}
	public void setDate_type(Integer date_type) {
		this.date_type = date_type;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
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
