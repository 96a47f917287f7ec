/*
 * Carries one pass discount record as a mutable bean tagged with ck_carpark_pass_discount, tying a
 * discount number and time to a vehicle's entry record, plate and card, an optional coupon, the
 * discount project and merchant, and the method, value, source and operator. The discount is held
 * both as an amount (BigDecimal) and as a duration (Integer), and the class computes neither from
 * the other nor from discount_method and discount_value. All accessors pass values through
 * unchanged, so any consistency among these fields depends on the code that fills them.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 车辆通行优惠记录
 */
@Table(value= "ck_carpark_pass_discount")
public class CarparkPassDiscount
{

	/**
	 * All fields start null, and no field is required by this class, so a record may be built with
	 * only some of them set.
	 */
	public CarparkPassDiscount(){};

	/**
	 * id
	 */
	private Long id;

	/**
	 * 优惠记录编号
	 */
	private String discount_no;

	/**
	 * 优惠执行时间
	 */
	private Date discount_time;

	/**
	 * 对应车辆入场请求流水编号
	 */
	private String enter_record_no;

	/**
	 * 车牌
	 */
	private String palte_number;

	/**
	 * 入场时间
	 */
	private Date enter_time;

	/**
	 * 停车卡片编号
	 */
	private String passport_number;

	/**
	 * 停车卡片类型
	 */
	private Integer medium_type;

	/**
	 * 优惠券编号
	 */
	private String coupon_no;

	/**
	 * 优惠券记录编号
	 */
	private String coupon_order_no;

	/**
	 * 优惠项目编号
	 */
	private String discount_project_no;

	/**
	 * 优惠项目名称
	 */
	private String discount_project_name;

	/**
	 * 商户类型
	 */
	private Integer discount_merchant_type;

	/**
	 * 优惠商户编号
	 */
	private String discount_merchant_no;

	/**
	 * 优惠商户名称
	 */
	private String discount_merchant_name;

	/**
	 * 优惠方法
	 */
	private Integer discount_method;

	/**
	 * 优惠方法值
	 */
	private Integer discount_value;

	/**
	 * 优惠描述
	 */
	private String discount_value_des;

	/**
	 * 优惠来源
	 */
	private Integer discount_source;

	/**
	 * 操作人工号
	 */
	private String operation_user_code;

	/**
	 * 操作账号名称
	 */
	private String operation_user_name;

	/**
	 * 创建时间
	 */
	private Date created_time;

	/**
	 * 所属停车场 id
	 */
	private Integer carpark_id;

	/**
	 * 所属方舟项目 id
	 */
	private Integer project_id;

	/**
	 * 优惠金额
	 */
	private BigDecimal discount_amount;

	/**
	 * 优惠时间长度
	 */
	private Integer discount_duration;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDiscount_no() {
		return discount_no;
	}

	public void setDiscount_no(String discount_no) {
		this.discount_no = discount_no;
	}

	public Date getDiscount_time() {
		return discount_time;
	}

	public void setDiscount_time(Date discount_time) {
		this.discount_time = discount_time;
	}

	public String getEnter_record_no() {
		return enter_record_no;
	}

	public void setEnter_record_no(String enter_record_no) {
		this.enter_record_no = enter_record_no;
	}

	/**
	 * Exposed as getPalte_number and setPalte_number; CarparkPassSelfPay names its plate field
	 * plate_number, so copying a plate between the two classes has to use both names.
	 */
	public String getPalte_number() {
		return palte_number;
	}

	public void setPalte_number(String palte_number) {
		this.palte_number = palte_number;
	}

	public Date getEnter_time() {
		return enter_time;
	}

	public void setEnter_time(Date enter_time) {
		this.enter_time = enter_time;
	}

	public String getPassport_number() {
		return passport_number;
	}

	public void setPassport_number(String passport_number) {
		this.passport_number = passport_number;
	}

	/**
	 * medium_type is an Integer code stored with no check alongside passport_number, and is null
	 * when unset.
	 */
	public Integer getMedium_type() {
		return medium_type;
	}

	public void setMedium_type(Integer medium_type) {
		this.medium_type = medium_type;
	}

	/**
	 * coupon_no and coupon_order_no use the same field names as in CarparkMerchantCouponUseRecord,
	 * so values can be copied across by matching names.
	 */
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

	public String getDiscount_project_no() {
		return discount_project_no;
	}

	public void setDiscount_project_no(String discount_project_no) {
		this.discount_project_no = discount_project_no;
	}

	public String getDiscount_project_name() {
		return discount_project_name;
	}

	public void setDiscount_project_name(String discount_project_name) {
		this.discount_project_name = discount_project_name;
	}

	public Integer getDiscount_merchant_type() {
		return discount_merchant_type;
	}

	public void setDiscount_merchant_type(Integer discount_merchant_type) {
		this.discount_merchant_type = discount_merchant_type;
	}

	public String getDiscount_merchant_no() {
		return discount_merchant_no;
	}

	public void setDiscount_merchant_no(String discount_merchant_no) {
		this.discount_merchant_no = discount_merchant_no;
	}

	public String getDiscount_merchant_name() {
		return discount_merchant_name;
	}

	public void setDiscount_merchant_name(String discount_merchant_name) {
		this.discount_merchant_name = discount_merchant_name;
	}

	/**
	 * discount_method and discount_value are Integers and discount_value_des is a free String; the
	 * description is not derived from the pair, and each of the three is set on its own.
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

	public String getDiscount_value_des() {
		return discount_value_des;
	}

	public void setDiscount_value_des(String discount_value_des) {
		this.discount_value_des = discount_value_des;
	}

	/**
	 * discount_source and discount_merchant_type are Integer codes kept exactly as given.
	 */
	public Integer getDiscount_source() {
		return discount_source;
	}

	public void setDiscount_source(Integer discount_source) {
		this.discount_source = discount_source;
	}

	public String getOperation_user_code() {
		return operation_user_code;
	}

	public void setOperation_user_code(String operation_user_code) {
		this.operation_user_code = operation_user_code;
	}

	public String getOperation_user_name() {
		return operation_user_name;
	}

	public void setOperation_user_name(String operation_user_name) {
		this.operation_user_name = operation_user_name;
	}

	/**
	 * Only created_time is held here; unlike the coupon rule and use record classes there is no
	 * last_updated_time field.
	 */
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

	/**
	 * discount_amount is a BigDecimal while discount_value is an Integer, so moving a value
	 * between them needs an explicit conversion such as BigDecimal.valueOf, and unboxing a null
	 * Integer for that call throws NullPointerException.
	 */
	public BigDecimal getDiscount_amount() {
		return discount_amount;
	}

	public void setDiscount_amount(BigDecimal discount_amount) {
		this.discount_amount = discount_amount;
	}

	/**
	 * The unit of discount_duration is not fixed by this class; it is stored as given and is
	 * independent of discount_amount.
	 */
	public Integer getDiscount_duration() {
		return discount_duration;
	}

	public void setDiscount_duration(Integer discount_duration) {
		this.discount_duration = discount_duration;
	}
}
