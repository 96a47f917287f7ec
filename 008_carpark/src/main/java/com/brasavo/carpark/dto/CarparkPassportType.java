/*
 * Holds one passport type row for the table in @Table, with plain accessors and no logic; its
 * passport_type_no matches by name and type the field that CarparkPassport carries.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_passport_type_sync DTO（通行证类型）
 * 
 */
@Table("ck_carpark_passport_type_sync")
public class CarparkPassportType {

	private Long id;
	private String passport_type_no;
	private String passport_type_name;
	/**
	 * passport_type_number is an Integer while passport_type_no is a String, and the two are set
	 * independently.
	 */
	private Integer passport_type_number;
	/**
	 * pass_type, use_muti_car, use_issuer and can_del are Integer codes with no constants here, so
	 * any value, null included, is accepted.
	 */
	private Integer pass_type;
	private Integer use_muti_car;
	private Integer use_issuer;
	private Integer can_del;
	/**
	 * The getters return the stored Dates, not copies.
	 */
	private Date created_time;
	private Date last_updated_time;
	/**
	 * Unset Integer and Long fields are null; unboxing them into primitives throws
	 * NullPointerException.
	 */
	private Integer carpark_id;
	private Integer project_id;
	/**
	 * Object's equals is kept, so two types with the same passport_type_no count as different
	 * objects in a set or as map keys.
	 */
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getPassport_type_no() {
		return passport_type_no;
	}
	public void setPassport_type_no(String passport_type_no) {
		this.passport_type_no = passport_type_no;
	}
	public String getPassport_type_name() {
		return passport_type_name;
	}
	public void setPassport_type_name(String passport_type_name) {
		this.passport_type_name = passport_type_name;
	}
	public Integer getPassport_type_number() {
		return passport_type_number;
	}
	public void setPassport_type_number(Integer passport_type_number) {
		this.passport_type_number = passport_type_number;
	}
	public Integer getPass_type() {
		return pass_type;
	}
	public void setPass_type(Integer pass_type) {
		this.pass_type = pass_type;
	}
	public Integer getUse_muti_car() {
		return use_muti_car;
	}
	public void setUse_muti_car(Integer use_muti_car) {
		this.use_muti_car = use_muti_car;
	}
	public Integer getUse_issuer() {
		return use_issuer;
	}
	public void setUse_issuer(Integer use_issuer) {
		this.use_issuer = use_issuer;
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
