/*
 * Holds one cloud order message row for the table in @Table, as plain fields and accessors with no
 * logic. Every field starts null until it is set, and getCreated_time returns the stored Date
 * itself, not a copy.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_cloud_order_message DTO（云端订单消息）
 * 
 */
@Table("ck_carpark_cloud_order_message")
public class CarparkCloudOrderMessage {

	/**
	 * The Long id stays null until it is set, so comparing it with == against a long unboxes it
	 * and can throw.
	 */
	private Long id;
	private String name;
	private String order_no;
	private Date created_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOrder_no() {
		return order_no;
	}
	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}
	public Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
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
