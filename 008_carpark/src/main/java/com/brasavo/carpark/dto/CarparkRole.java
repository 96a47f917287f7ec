/*
 * Holds one ck_carpark_role_sync row: a role identified by role_no with a role_name, a can_del
 * value, and creation and update times, scoped by carpark_id and project_id. It only stores values
 * and does not enforce that role_no is unique.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_role_sync DTO（角色）
 * 
 */
@Table("ck_carpark_role_sync")
public class CarparkRole {

	private Long id;
	private String role_no;
	private String role_name;
	/**
	 * can_del is an Integer, not a boolean, so it can be null as well as any int. The class does
	 * not limit it to particular values.
	 */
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
	public String getRole_no() {
		return role_no;
	}
	public void setRole_no(String role_no) {
		this.role_no = role_no;
	}
	public String getRole_name() {
		return role_name;
	}
	public void setRole_name(String role_name) {
		this.role_name = role_name;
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
