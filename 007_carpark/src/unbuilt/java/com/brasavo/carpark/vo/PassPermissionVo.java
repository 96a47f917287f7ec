/*
 * Carries one pass permission entry as a serializable bean with no checks: a permission number, an
 * authorisation type with its own number, a date range given as an integer type plus a string
 * value, and an integer authorisation value.
 */
package com.brasavo.carpark.vo;

import java.io.Serializable;

public class PassPermissionVo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after recompiling, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 590281872543124985L;
	private String pass_permission_no;
	private Integer auth_type;
	private String auth_type_no;
	/**
	 * The range is split into a type code and a free string, and nothing here parses the string or
	 * checks it against the type.
	 */
	private Integer date_range_type;
	private String date_range_value;
	private Integer auth_value;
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
	public Integer getDate_range_type() {
		return date_range_type;
	}
	public void setDate_range_type(Integer date_range_type) {
		this.date_range_type = date_range_type;
	}
	public String getDate_range_value() {
		return date_range_value;
	}
	public void setDate_range_value(String date_range_value) {
		this.date_range_value = date_range_value;
	}
	public Integer getAuth_value() {
		return auth_value;
	}
	public void setAuth_value(Integer auth_value) {
		this.auth_value = auth_value;
	}

	
}
