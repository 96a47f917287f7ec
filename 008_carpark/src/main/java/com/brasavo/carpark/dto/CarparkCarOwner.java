/*
 * Holds one row of the ck_carpark_car_owner_sync table as a plain bean. The @Table annotation
 * names the table, and each private field is read and written only through its own getter and
 * setter. There is no logic, validation or default value, and every field is an object type, so a
 * value that was never set reads as null rather than 0 or false.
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
	 * Boxed like every field here, so an absent id is null. Callers that unbox it must check for
	 * null first.
	 */
	private Long id;
	private String car_owner_no;
	private String car_owner_name;
	/**
	 * Stored as a number. This class gives no meaning to any particular value.
	 */
	private Integer sex;
	private Date birthday;
	private String id_number;
	private String phone_number;
	private String email;
	private String driver_number;
	private String address;
	/**
	 * BigDecimal keeps the balance as an exact decimal. Arithmetic and comparison should go
	 * through its own methods, such as add and compareTo, because converting to double can lose
	 * fractional digits.
	 */
	private BigDecimal account_balance;
	/**
	 * Date objects are mutable, and the getters return the stored object itself. Changing a
	 * returned Date therefore changes this bean.
	 */
	private Date created_time;
	private Date last_updated_time;
	/**
	 * carpark_id and project_id are Integer, unlike the Long id, so they cannot hold values above
	 * Integer.MAX_VALUE.
	 */
	private Integer carpark_id;
	private Integer project_id;
	/**
	 * attribute1 to attribute10 are free text fields whose meaning this class does not fix. Each
	 * has its own getter and setter below.
	 */
	private String attribute1;
	private String attribute2;
	private String attribute3;
	private String attribute4;
	private String attribute5;
	private String attribute6;
	private String attribute7;
	private String attribute8;
	private String attribute9;
	private String attribute10;
	private String remark;
	/**
	 * Accessor names keep the fields' underscores, as in getCar_owner_no. A property name taken
	 * from a getter therefore matches the field name exactly.
	 */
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
	public String getAttribute1() {
		return attribute1;
	}
	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
	}
	public String getAttribute2() {
		return attribute2;
	}
	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
	}
	public String getAttribute3() {
		return attribute3;
	}
	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
	}
	public String getAttribute4() {
		return attribute4;
	}
	public void setAttribute4(String attribute4) {
		this.attribute4 = attribute4;
	}
	public String getAttribute5() {
		return attribute5;
	}
	public void setAttribute5(String attribute5) {
		this.attribute5 = attribute5;
	}
	public String getAttribute6() {
		return attribute6;
	}
	public void setAttribute6(String attribute6) {
		this.attribute6 = attribute6;
	}
	public String getAttribute7() {
		return attribute7;
	}
	public void setAttribute7(String attribute7) {
		this.attribute7 = attribute7;
	}
	public String getAttribute8() {
		return attribute8;
	}
	public void setAttribute8(String attribute8) {
		this.attribute8 = attribute8;
	}
	public String getAttribute9() {
		return attribute9;
	}
	public void setAttribute9(String attribute9) {
		this.attribute9 = attribute9;
	}
	public String getAttribute10() {
		return attribute10;
	}
	public void setAttribute10(String attribute10) {
		this.attribute10 = attribute10;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

}
