/*
 * Holds one ck_carpark_user_sync row: a user with user_code, user_name, user_phone, password,
 * role_no, user_state and can_del, plus created and updated times and carpark and project ids.
 * Each value is stored and returned exactly as given, and the class transforms none of them.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_user_sync DTO（系统用户）
 * 
 */
@Table("ck_carpark_user_sync")
public class CarparkUser {

	private Long id;
	private String user_code;
	private String user_name;
	private String user_phone;
	/**
	 * getPassword returns the same String that was last passed to setPassword, or null if it was
	 * never set.
	 */
	private String password;
	/**
	 * role_no is a plain code, and the role records in this package carry a field of the same
	 * name. No link between them is checked here.
	 */
	private String role_no;
	/**
	 * user_state and can_del are Integer, so they can be null. Unboxing them into an int without a
	 * check throws NullPointerException.
	 */
	private Integer user_state;
	private Integer can_del;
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
	public String getUser_code() {
		return user_code;
	}
	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getUser_phone() {
		return user_phone;
	}
	public void setUser_phone(String user_phone) {
		this.user_phone = user_phone;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getRole_no() {
		return role_no;
	}
	public void setRole_no(String role_no) {
		this.role_no = role_no;
	}
	public Integer getUser_state() {
		return user_state;
	}
	public void setUser_state(Integer user_state) {
		this.user_state = user_state;
	}
	public Integer getCan_del() {
		return can_del;
	}
	public void setCan_del(Integer can_del) {
		this.can_del = can_del;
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
