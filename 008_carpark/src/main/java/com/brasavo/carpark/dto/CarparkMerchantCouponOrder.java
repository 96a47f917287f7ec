/*
 * Records one merchant's purchase of a coupon item: which item and discount were bought, how many,
 * how it was paid, and how many uses remain, have been redeemed or have been voided. Every field
 * is set and read on its own through plain accessors. No method computes a count, moves
 * order_state or touches update_counter, so all of those changes, and keeping them consistent,
 * belong to the caller.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

@Table("ck_carpark_merchant_coupon_order")
public class CarparkMerchantCouponOrder {
	private Long id;

	// 商家优惠劵订单号
	private String coupon_order_no;

	// 商家优惠劵项目编号
	private String coupon_proj_no;

	/**
	 * The item name is stored on the order itself next to coupon_proj_no, so reading it needs no
	 * lookup of the item record. Nothing here keeps the two in step.
	 */
	private String coupon_proj_name;

	// 折扣方式
	private Integer discount_method;

	// 折扣值
	private Integer discount_value;

	// 商家编号
	private String merchant_no;

	// 商家名称
	private String merchant_name;

	// 购买数量
	private Integer purchase_quantity;

	// 有效期
	private Date valid_date;

	// 支付金额
	private BigDecimal pay_amount;

	// 支付时间
	private Date pay_time;

	// 支付方法
	private Integer pay_method;

	// 支付场景
	private Integer pay_scene;

	// 记账机关
	private Integer charge_org;

	// 支付入口
	private Integer pay_entry;

	// 剩余次数
	private Integer remain_count;

	// 核销次数
	private Integer use_count;

	// 作废次数
	private Integer disable_count;

	// 计数器版本号
	private Integer update_counter;

	// 核销完毕时间
	private Date exhaustion_time;

	// 订单状态
	private Integer order_state;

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

	public String getCoupon_order_no() {
		return coupon_order_no;
	}

	public void setCoupon_order_no(String coupon_order_no) {
		this.coupon_order_no = coupon_order_no;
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
	 * The discount value is a whole-number Integer, unlike the BigDecimal pay_amount. This class
	 * never combines it with discount_method or applies it to any amount.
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

	public String getMerchant_name() {
		return merchant_name;
	}

	public void setMerchant_name(String merchant_name) {
		this.merchant_name = merchant_name;
	}

	public Integer getPurchase_quantity() {
		return purchase_quantity;
	}

	public void setPurchase_quantity(Integer purchase_quantity) {
		this.purchase_quantity = purchase_quantity;
	}

	public Date getValid_date() {
		return valid_date;
	}

	public void setValid_date(Date valid_date) {
		this.valid_date = valid_date;
	}

	/**
	 * BigDecimal keeps the exact decimal amount. Note that equals treats 10.0 and 10.00 as
	 * different, while compareTo treats them as equal.
	 */
	public BigDecimal getPay_amount() {
		return pay_amount;
	}

	public void setPay_amount(BigDecimal pay_amount) {
		this.pay_amount = pay_amount;
	}

	public Date getPay_time() {
		return pay_time;
	}

	public void setPay_time(Date pay_time) {
		this.pay_time = pay_time;
	}

	public Integer getPay_method() {
		return pay_method;
	}

	public void setPay_method(Integer pay_method) {
		this.pay_method = pay_method;
	}

	public Integer getPay_scene() {
		return pay_scene;
	}

	public void setPay_scene(Integer pay_scene) {
		this.pay_scene = pay_scene;
	}

	public Integer getCharge_org() {
		return charge_org;
	}

	public void setCharge_org(Integer charge_org) {
		this.charge_org = charge_org;
	}

	public Integer getPay_entry() {
		return pay_entry;
	}

	public void setPay_entry(Integer pay_entry) {
		this.pay_entry = pay_entry;
	}

	/**
	 * Nothing here holds remain_count + use_count + disable_count equal to purchase_quantity. With
	 * a quantity of 5, redeeming 2 and voiding 1 leaves 2 remaining only if the caller updates all
	 * three counters.
	 */
	public Integer getRemain_count() {
		return remain_count;
	}

	public void setRemain_count(Integer remain_count) {
		this.remain_count = remain_count;
	}

	public Integer getUse_count() {
		return use_count;
	}

	public void setUse_count(Integer use_count) {
		this.use_count = use_count;
	}

	public Integer getDisable_count() {
		return disable_count;
	}

	public void setDisable_count(Integer disable_count) {
		this.disable_count = disable_count;
	}

	/**
	 * The counter starts null and changes only through setUpdate_counter; this class never
	 * increments or compares it.
	 */
	public Integer getUpdate_counter() {
		return update_counter;
	}

	public void setUpdate_counter(Integer update_counter) {
		this.update_counter = update_counter;
	}

	/**
	 * Like the other Date getters, this returns the stored object, so a caller can alter it in
	 * place. It stays null until set, even when remain_count reaches 0.
	 */
	public Date getExhaustion_time() {
		return exhaustion_time;
	}

	public void setExhaustion_time(Date exhaustion_time) {
		this.exhaustion_time = exhaustion_time;
	}

	/**
	 * This is an Integer code with no named values here, and unboxing it while null throws
	 * NullPointerException.
	 */
	public Integer getOrder_state() {
		return order_state;
	}

	public void setOrder_state(Integer order_state) {
		this.order_state = order_state;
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
