/*
 * Carries one pass permission row as a mutable bean tagged with ck_carpark_pass_permission_sync:
 * an authorisation type, the target's number and a value, plus a date range given as a type code
 * and a comma-separated string. Accessors store and return values unchanged, so the range string
 * is neither parsed nor checked here.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 放行权限
 */
@Table(value= "ck_carpark_pass_permission_sync")
public class CarparkPassPermission
{

	/**
	 * All fields start null; date_range_value stays null, not an empty string, until set.
	 */
	public CarparkPassPermission(){};

	/**
	 * id
	 */
	private Long  id;

	/**
	 * 放行权限编号
	 */
	private String  pass_permission_no;

	/**
	 * 授权类型
	 */
	private Integer  auth_type;

	/**
	 * 授权对象编号
	 */
	private String auth_type_no;

	/**
	 * 授权值
	 */
	private Integer  auth_value;

	/**
	 * 日期范围类型
	 */
	private Integer  date_range_type;

	/**
	 * 日期范围值，用逗号隔开（如：1,3,5）
	 */
	private String date_range_value;

	/**
	 * 创建时间
	 */
	private Date  created_time;

	/**
	 * 最后更新时间
	 */
	private Date  last_updated_time;

	/**
	 * 所属停车场 id
	 */
	private Integer  carpark_id;

	/**
	 * 所属方舟项目 id
	 */
	private Integer  project_id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPass_permission_no() {
		return pass_permission_no;
	}

	public void setPass_permission_no(String pass_permission_no) {
		this.pass_permission_no = pass_permission_no;
	}

	public Integer getAuth_type() {
		return auth_type;
	}

	public void setAuth_type(Integer auth_type) {
		this.auth_type = auth_type;
	}

	public String getAuth_type_no() {
		return auth_type_no;
	}

	public void setAuth_type_no(String auth_type_no) {
		this.auth_type_no = auth_type_no;
	}

	public Integer getAuth_value() {
		return auth_value;
	}

	public void setAuth_value(Integer auth_value) {
		this.auth_value = auth_value;
	}

	/**
	 * date_range_type is stored separately from date_range_value, and nothing here ties a value
	 * format to a particular type code.
	 */
	public Integer getDate_range_type() {
		return date_range_type;
	}

	public void setDate_range_type(Integer date_range_type) {
		this.date_range_type = date_range_type;
	}

	/**
	 * Returns the raw text as set, for example "1,3,5"; splitting it on commas into 1, 3 and 5 is
	 * left to the caller, and no rule on spaces, duplicates or ordering is enforced.
	 */
	public String getDate_range_value() {
		return date_range_value;
	}

	public void setDate_range_value(String date_range_value) {
		this.date_range_value = date_range_value;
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
