/*
 * Holds one ck_carpark_role_permission_sync row linking a role_no to a permission_no within a
 * carpark and project. A role with several permissions therefore takes several objects. Nothing
 * here checks that the role exists or that a pair is not repeated.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_role_permission_sync DTO（角色权限）
 * 
 */
@Table("ck_carpark_role_permission_sync")
public class CarparkRolePermission {

	private Long id;
	private String role_no;
	private String permission_no;
	/**
	 * Only an update time is kept here, with no creation time. Its getter returns the stored Date
	 * object itself.
	 */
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
	public String getPermission_no() {
		return permission_no;
	}
	public void setPermission_no(String permission_no) {
		this.permission_no = permission_no;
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
