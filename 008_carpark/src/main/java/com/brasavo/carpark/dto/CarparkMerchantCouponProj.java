/*
 * Describes one merchant coupon item: its number and name, the discount method and value, the
 * owning merchant, its car park and project, and its creation and update times. The class only
 * stores and returns these values. An order for the item carries its own fields with the same
 * names, and nothing here keeps the two in step.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

@Table("ck_carpark_merchant_coupon_proj")
// 商家优惠劵项目
public class CarparkMerchantCouponProj {
	/**
	 * The id is a Long and is null on a new instance until it is set.
	 */
	private Long id;

	// 商家优惠劵项目编号
	private String coupon_proj_no;

	// 商家优惠劵项目名称
	private String coupon_proj_name;

	// 折扣方式
	private Integer discount_method;

	// 折扣值
	private Integer discount_value;

	private String merchant_no;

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

	public String getCoupon_proj_no() {
		return coupon_proj_no;
	}

	public void setCoupon_proj_no(String coupon_proj_no) {
		this.coupon_proj_no = coupon_proj_no;
	}

	public String getCoupon_proj_name() {
		return coupon_proj_name;
	}

	public void setCoupon_proj_name(String coupon_proj_name) {
		this.coupon_proj_name = coupon_proj_name;
	}

	public Integer getDiscount_method() {
		return discount_method;
	}

	public void setDiscount_method(Integer discount_method) {
		this.discount_method = discount_method;
	}

	/**
	 * discount_value is an Integer and is never applied to a price in this class; unboxing it
	 * while null throws NullPointerException.
	 */
	public Integer getDiscount_value() {
		return discount_value;
	}

	public void setDiscount_value(Integer discount_value) {
		this.discount_value = discount_value;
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
