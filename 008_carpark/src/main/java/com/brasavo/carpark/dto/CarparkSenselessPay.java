/*
 * Holds one ck_carpark_senseless_pay row: a plate_number with contract_type and credit_support
 * codes, an enter_time, a created_time and the carpark and project ids. Each field is set and read
 * on its own, with no validation and no default beyond null.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_senseless_pay DTO（无感支付签约）
 * 
 */
@Table("ck_carpark_senseless_pay")
public class CarparkSenselessPay {

	private Long id;
	private String plate_number;
	/**
	 * contract_type and credit_support are Integer, so they can be null. Unboxing them into an int
	 * without a null check throws NullPointerException.
	 */
	private Integer contract_type;
	private Integer credit_support;
	/**
	 * enter_time and created_time are separate Dates. Nothing here orders them or fills one from
	 * the other.
	 */
	private Date enter_time;
	private Date created_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	public Integer getContract_type() {
		return contract_type;
	}
	public void setContract_type(Integer contract_type) {
		this.contract_type = contract_type;
	}
	public Integer getCredit_support() {
		return credit_support;
	}
	public void setCredit_support(Integer credit_support) {
		this.credit_support = credit_support;
	}
	public Date getEnter_time() {
		return enter_time;
	}
	public void setEnter_time(Date enter_time) {
		this.enter_time = enter_time;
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
