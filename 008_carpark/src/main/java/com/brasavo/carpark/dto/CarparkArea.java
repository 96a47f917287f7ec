/*
 * Holds one area row tagged with table name ck_carpark_area_sync, as private fields with plain
 * getters and setters. A children list lets areas nest into a tree, and a clone method copies one
 * area. No setter checks its argument, so every field can be null, and a boxed Integer or Long
 * that is unboxed while null throws NullPointerException.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.List;

/**
 * ck_carpark_area_sync DTO
 * 
 */
@Table("ck_carpark_area_sync")
public class CarparkArea implements Cloneable{

	/**
	 * Boxed Long rather than long, so null can mean that no id has been set, which a primitive
	 * long could not show.
	 */
	private Long id;
	private String area_no;
	private String parent_area_no;
	private String area_name;
	private Integer space_quantities;
	private Integer area_number;
	private Integer area_level;
	/**
	 * The Date getters return this same Date object rather than a copy, so a caller that mutates
	 * it changes this area too.
	 */
	private java.util.Date created_time;
	private java.util.Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	/**
	 * No other field here fills this list; it is set only through setChildren and starts as null,
	 * so code that walks the tree must check for null before iterating.
	 */
	private List<CarparkArea> children;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getArea_no() {
		return area_no;
	}
	public void setArea_no(String area_no) {
		this.area_no = area_no;
	}
	public String getParent_area_no() {
		return parent_area_no;
	}
	public void setParent_area_no(String parent_area_no) {
		this.parent_area_no = parent_area_no;
	}
	public String getArea_name() {
		return area_name;
	}
	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}
	public Integer getSpace_quantities() {
		return space_quantities;
	}
	public void setSpace_quantities(Integer space_quantities) {
		this.space_quantities = space_quantities;
	}
	public Integer getArea_number() {
		return area_number;
	}
	public void setArea_number(Integer area_number) {
		this.area_number = area_number;
	}
	public Integer getArea_level() {
		return area_level;
	}
	public void setArea_level(Integer area_level) {
		this.area_level = area_level;
	}
	public java.util.Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(java.util.Date created_time) {
		this.created_time = created_time;
	}
	public java.util.Date getLast_updated_time() {
		return last_updated_time;
	}
	public void setLast_updated_time(java.util.Date last_updated_time) {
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
	/**
	 * Makes a shallow copy through Object.clone, so the copy shares the same children list and the
	 * same Date objects, and a child added or a date changed through one is seen through the
	 * other. The null in the catch is not reached, because the class implements Cloneable.
	 */
	@Override
	public CarparkArea clone() {
		try {
			return (CarparkArea)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	public List<CarparkArea> getChildren() {
		return children;
	}
	public void setChildren(List<CarparkArea> children) {
		this.children = children;
	}
	
}
