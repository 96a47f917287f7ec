/*
 * Carries one merchant coupon rule as a plain mutable bean tagged with the table name
 * ck_carpark_merchant_coupon_rule. Every field starts null and is read or written only through its
 * own getter and setter, which pass values through with no checks or conversion, so any validation
 * of quantities, amounts or day counts has to happen in the caller.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 优惠券规则
 */
@Table(value= "ck_carpark_merchant_coupon_rule")
public class CarparkMerchantCouponRule
{

	/**
	 * Leaves every field null; the semicolon after the empty body is an empty member declaration
	 * and has no effect.
	 */
	public CarparkMerchantCouponRule(){};

	/**
	 * id
	 */
	private Long   id;

	/**
	 * 优惠券规则编号
	 */
	private String  rule_no;

	/**
	 * 优惠券活动编号
	 */
	private String  coupon_proj_no;

	/**
	 * 购买数量
	 */
	private Integer  purchase_quantity;

	/**
	 * 购买金额
	 */
	private BigDecimal  purchase_amount;

	/**
	 * 有效天数
	 */
	private Integer  valid_days;

	/**
	 * 商户编号
	 */
	private String  merchant_no;

	/**
	 * 创建时间
	 */
	private Date  created_time;

	/**
	 * 最后更新时间
	 */
	private Date  last_updated_time;

	/**
	 * 所属停车场 id
	 */
	private Integer  carpark_id;

	/**
	 * 所属方舟项目 id
	 */
	private Integer  project_id;


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRule_no() {
		return rule_no;
	}

	public void setRule_no(String rule_no) {
		this.rule_no = rule_no;
	}

	public String getCoupon_proj_no() {
		return coupon_proj_no;
	}

	public void setCoupon_proj_no(String coupon_proj_no) {
		this.coupon_proj_no = coupon_proj_no;
	}

	public Integer getPurchase_quantity() {
		return purchase_quantity;
	}

	public void setPurchase_quantity(Integer purchase_quantity) {
		this.purchase_quantity = purchase_quantity;
	}

	/**
	 * Returns the stored BigDecimal as set; compare amounts with compareTo rather than equals,
	 * because equals also compares scale, so 10.0 and 10.00 are not equal.
	 */
	public BigDecimal getPurchase_amount() {
		return purchase_amount;
	}

	public void setPurchase_amount(BigDecimal purchase_amount) {
		this.purchase_amount = purchase_amount;
	}

	/**
	 * Returns null when no day count was set, so unboxing the result straight into an int throws
	 * NullPointerException.
	 */
	public Integer getValid_days() {
		return valid_days;
	}

	public void setValid_days(Integer valid_days) {
		this.valid_days = valid_days;
	}

	public String getMerchant_no() {
		return merchant_no;
	}

	public void setMerchant_no(String merchant_no) {
		this.merchant_no = merchant_no;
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
