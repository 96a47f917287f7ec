/*
 * Holds one ck_carpark_recharge_rule_sync row. A rule numbered recharge_rule_no sets, for a
 * passport_type_no and car_type_no pair, a recharge_quantity in a recharge_unit for a
 * charge_amount. It also keeps created and updated times and carpark and project ids. The class
 * does no arithmetic, and every field defaults to null.
 */
package com.brasavo.carpark.dto;

import java.util.Date;
import java.math.BigDecimal;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_recharge_rule_sync DTO（充值规则）
 * 
 */
@Table("ck_carpark_recharge_rule_sync")
public class CarparkRechargeRule {

	private Long id;
	private String recharge_rule_no;
	private String passport_type_no;
	private String car_type_no;
	/**
	 * recharge_quantity and recharge_unit are separate Integer values with no range check. The
	 * class never combines them, so any use must read both together.
	 */
	private Integer recharge_quantity;
	private Integer recharge_unit;
	/**
	 * charge_amount is a BigDecimal, so an amount such as 0.10 stays exactly 0.10 instead of the
	 * binary approximation a double would hold.
	 */
	private BigDecimal charge_amount;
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
	public String getRecharge_rule_no() {
		return recharge_rule_no;
	}
	public void setRecharge_rule_no(String recharge_rule_no) {
		this.recharge_rule_no = recharge_rule_no;
	}
	public String getPassport_type_no() {
		return passport_type_no;
	}
	public void setPassport_type_no(String passport_type_no) {
		this.passport_type_no = passport_type_no;
	}
	public String getCar_type_no() {
		return car_type_no;
	}
	public void setCar_type_no(String car_type_no) {
		this.car_type_no = car_type_no;
	}
	public Integer getRecharge_quantity() {
		return recharge_quantity;
	}
	public void setRecharge_quantity(Integer recharge_quantity) {
		this.recharge_quantity = recharge_quantity;
	}
	public Integer getRecharge_unit() {
		return recharge_unit;
	}
	public void setRecharge_unit(Integer recharge_unit) {
		this.recharge_unit = recharge_unit;
	}
	public BigDecimal getCharge_amount() {
		return charge_amount;
	}
	public void setCharge_amount(BigDecimal charge_amount) {
		this.charge_amount = charge_amount;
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
