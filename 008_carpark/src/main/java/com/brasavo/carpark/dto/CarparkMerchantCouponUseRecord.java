/*
 * Carries one coupon write-off record as a mutable bean tagged with
 * ck_carpark_merchant_coupon_use_record, holding coupon and project numbers, merchant details, the
 * plate and entry record the coupon was used against, and several timestamps. Every accessor
 * stores or returns its field unchanged with no checks, so the fields are independent and nothing
 * here keeps, for example, use_time later than enter_time. The Date getters return the held
 * instance itself, so a change made through a returned Date shows up in this record.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 优惠券核销记录
 */
@Table(value= "ck_carpark_merchant_coupon_use_record")
public class CarparkMerchantCouponUseRecord
{

	/**
	 * All fields, including the five Date fields, start null until their setters are called.
	 */
	public CarparkMerchantCouponUseRecord(){};

	/**
	 * id
	 */
	private Long id;

	/**
	 * 优惠券编号
	 */
	private String  coupon_no;

	/**
	 * 优惠券记录编号
	 */
	private String coupon_order_no;

	/**
	 * 优惠券活动编号
	 */
	private String coupon_proj_no;

	/**
	 * 优惠券活动名称
	 */
	private String coupon_proj_name;

	/**
	 * 商户编号
	 */
	private String merchant_no;

	/**
	 * 商户名称
	 */
	private String merchant_name;

	/**
	 * 优惠方式
	 */
	private Integer discount_method;

	/**
	 * 优惠折扣
	 */
	private Integer  discount_value;

	/**
	 * 使用车牌
	 */
	private String  use_plate;

	/**
	 * 商户联系电话
	 */
	private String  merchant_phone_no;

	/**
	 * 商户操作员工
	 */
	private String  merchant_user_name;

	/**
	 * 核销时间
	 */
	private Date  use_time;

	/**
	 * 停车区域编号
	 */
	private String  area_no;

	/**
	 * 车辆入场时间
	 */
	private Date  enter_time;

	/**
	 * 入场记录编号
	 */
	private String  enter_record_no;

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

	/**
	 * 下单时间
	 */
	private Date order_created_time;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCoupon_no() {
		return coupon_no;
	}

	public void setCoupon_no(String coupon_no) {
		this.coupon_no = coupon_no;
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

	/**
	 * discount_method and discount_value are plain Integers with no range check; what a given
	 * value means is decided outside this class, and either may be null.
	 */
	public Integer getDiscount_method() {
		return discount_method;
	}

	public void setDiscount_method(Integer discount_method) {
		this.discount_method = discount_method;
	}

	public Integer getDiscount_value() {
		return discount_value;
	}

	public void setDiscount_value(Integer discount_value) {
		this.discount_value = discount_value;
	}

	/**
	 * The plate is stored verbatim with no trimming or case change, so two spellings of the same
	 * plate stay different strings.
	 */
	public String getUse_plate() {
		return use_plate;
	}

	public void setUse_plate(String use_plate) {
		this.use_plate = use_plate;
	}

	public String getMerchant_phone_no() {
		return merchant_phone_no;
	}

	public void setMerchant_phone_no(String merchant_phone_no) {
		this.merchant_phone_no = merchant_phone_no;
	}

	public String getMerchant_user_name() {
		return merchant_user_name;
	}

	public void setMerchant_user_name(String merchant_user_name) {
		this.merchant_user_name = merchant_user_name;
	}

	/**
	 * Returns the stored Date instance rather than a copy; calling setTime on it changes this
	 * record's use_time as well.
	 */
	public Date getUse_time() {
		return use_time;
	}

	public void setUse_time(Date use_time) {
		this.use_time = use_time;
	}

	public String getArea_no() {
		return area_no;
	}

	public void setArea_no(String area_no) {
		this.area_no = area_no;
	}

	/**
	 * enter_time and enter_record_no are set separately, so a record can carry one without the
	 * other.
	 */
	public Date getEnter_time() {
		return enter_time;
	}

	public void setEnter_time(Date enter_time) {
		this.enter_time = enter_time;
	}

	public String getEnter_record_no() {
		return enter_record_no;
	}

	public void setEnter_record_no(String enter_record_no) {
		this.enter_record_no = enter_record_no;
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

	/**
	 * Stores the given Date without touching created_time; no setter in this class updates
	 * last_updated_time on its own.
	 */
	public void setLast_updated_time(Date last_updated_time) {
		this.last_updated_time = last_updated_time;
	}

	/**
	 * carpark_id and project_id are Integer while id is Long, so copying a value between them
	 * needs an explicit conversion.
	 */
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
	 * order_created_time is separate from created_time; both may be null or hold different
	 * moments.
	 */
	public Date getOrder_created_time() {
		return order_created_time;
	}

	public void setOrder_created_time(Date order_created_time) {
		this.order_created_time = order_created_time;
	}
}
