/*
 * Holds one ck_carpark_space_type_quantity_sync row giving a quantity for a space_type_no within
 * an area_no, with an update time and carpark and project ids. The class neither totals nor
 * cross-checks these quantities.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_space_type_quantity_sync DTO（区域车位类型数量）
 * 
 */
@Table("ck_carpark_space_type_quantity_sync")
public class CarparkSpaceTypeQuantity {

	private Long id;
	private String space_type_no;
	private String area_no;
	/**
	 * quantity has no bound check, so zero, negative and null values are all accepted. Unboxing a
	 * null into an int throws NullPointerException.
	 */
	private Integer quantity;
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
	public String getArea_no() {
		return area_no;
	}
	public void setArea_no(String area_no) {
		this.area_no = area_no;
	}
	public Integer getQuantity() {
		return quantity;
	}
	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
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
