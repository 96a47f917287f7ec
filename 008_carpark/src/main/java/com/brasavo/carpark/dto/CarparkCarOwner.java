/*
 * Holds one car owner row for the table named in @Table, as plain fields with getters and setters
 * and no logic; nothing is checked, copied or converted on the way in or out. It keeps Object's
 * equals, so two owners with the same car_owner_no are still different objects in a set.
 */
package com.brasavo.carpark.dto;

import java.util.Date;
import java.math.BigDecimal;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_car_owner_sync DTO（车主）
 * 
 */
@Table("ck_carpark_car_owner_sync")
public class CarparkCarOwner {

	/**
	 * The Long, Integer and BigDecimal fields start null, so unboxing an unset one into a
	 * primitive throws NullPointerException.
	 */
	private Long id;
	/**
	 * CarparkPassport has a String field of the same name.
	 */
	private String car_owner_no;
	private String car_owner_name;
	private Integer sex;
	/**
	 * The getters return the stored Date itself, so changing a returned Date changes this owner.
	 */
	private Date birthday;
	private String id_number;
	private String phone_number;
	private String email;
	private String driver_number;
	private String address;
	/**
	 * BigDecimal keeps the balance exact in decimal, without the rounding of double arithmetic.
	 */
	private BigDecimal account_balance;
	private Date created_time;
	private Date last_updated_time;
	/**
	 * The Integer carpark_id and project_id also appear on the order message, equipment config,
	 * pass record, passport and passport type DTOs, but not on the merchant ones.
	 */
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getCar_owner_no() {
		return car_owner_no;
	}
	public void setCar_owner_no(String car_owner_no) {
		this.car_owner_no = car_owner_no;
	}
	public String getCar_owner_name() {
		return car_owner_name;
	}
	public void setCar_owner_name(String car_owner_name) {
		this.car_owner_name = car_owner_name;
	}
	public Integer getSex() {
		return sex;
	}
	public void setSex(Integer sex) {
		this.sex = sex;
	}
	public Date getBirthday() {
		return birthday;
	}
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}
	public String getId_number() {
		return id_number;
	}
	public void setId_number(String id_number) {
		this.id_number = id_number;
	}
	public String getPhone_number() {
		return phone_number;
	}
	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getDriver_number() {
		return driver_number;
	}
	public void setDriver_number(String driver_number) {
		this.driver_number = driver_number;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public BigDecimal getAccount_balance() {
		return account_balance;
	}
	public void setAccount_balance(BigDecimal account_balance) {
		this.account_balance = account_balance;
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
