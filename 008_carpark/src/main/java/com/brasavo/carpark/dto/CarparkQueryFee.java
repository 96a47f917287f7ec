/*
 * Holds one ck_carpark_query_fee row: a single fee lookup for a vehicle. It records the
 * query_time, the plate and passport involved, the entry and exit records, the computed money
 * amounts, and the duty, host, area, channel and users involved. Every field is a nullable
 * wrapper, Date or BigDecimal with a plain getter and setter. The object only carries values and
 * computes or checks nothing. Whoever fills it decides which fields are set.
 */
package com.brasavo.carpark.dto;

import java.util.Date;
import java.math.BigDecimal;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_query_fee DTO（查询费用）
 * 
 */
@Table("ck_carpark_query_fee")
public class CarparkQueryFee {

	/**
	 * Long rather than long, so an object whose id was never set holds null, not 0.
	 */
	private Long id;
	private Date query_time;
	private String plate_number;
	/**
	 * passport_no and passport_number are separate fields with separate accessors. Nothing here
	 * ties one to the other, so each must be set on its own.
	 */
	private String passport_no;
	private String passport_number;
	/**
	 * medium_type and pass_type are Integer codes with no checks or constants in this class. Any
	 * int, or null, is accepted as given.
	 */
	private Integer medium_type;
	private Integer pass_type;
	/**
	 * Each *_type_no code sits beside a *_type_name, and nothing here keeps the two in step.
	 * Updating one without the other leaves them disagreeing.
	 */
	private String passport_type_no;
	private String passport_type_name;
	private String car_type_no;
	private String car_type_name;
	/**
	 * Entry and exit are each a record number plus a time. Nothing forces the pairs to be filled
	 * together, so the exit fields can stay null while the entry fields are set.
	 */
	private String enter_record_no;
	private Date enter_time;
	private String exit_record_no;
	private Date exit_time;
	/**
	 * enter_pay and charge_time_length are Integer, so unboxing a null value into an int throws
	 * NullPointerException. Check for null first.
	 */
	private Integer enter_pay;
	private Date charge_start_time;
	private Integer charge_time_length;
	/**
	 * Money fields are BigDecimal so amounts stay exact. Compare them with compareTo, because
	 * equals also weighs scale and treats 5.0 and 5.00 as different.
	 */
	private BigDecimal should_charge;
	private BigDecimal actual_charge_amount;
	private BigDecimal discount_money;
	private BigDecimal already_paid;
	/**
	 * period_multi_start with its received and free amounts forms one group, and
	 * next_period_multi_start with next_period_multi_cur forms another. The class stores them side
	 * by side without relating them.
	 */
	private Date period_multi_start;
	private BigDecimal period_multi_received;
	private BigDecimal period_multi_free;
	private Date next_period_multi_start;
	private BigDecimal next_period_multi_cur;
	/**
	 * discounts_json is kept as raw String text. No code here parses or checks it, so any content
	 * passes through unchanged.
	 */
	private String discounts_json;
	/**
	 * The duty, host, area, channel and user details are separate Strings, each number or code
	 * beside its name. The caller must set the matching pairs together.
	 */
	private String duty_no;
	private String host_no;
	private String host_name;
	private String tran_area_no;
	private String tran_area_name;
	private String tran_channel_no;
	private String tran_channel_name;
	private String tran_user_no;
	private String tran_user_name;
	/**
	 * operate_user_code and operate_user_name are held apart from the tran_user_* pair. Setting
	 * one pair does not touch the other.
	 */
	private String operate_user_code;
	private String operate_user_name;
	/**
	 * carpark_id and project_id may be null. Compare them with equals, because == compares Integer
	 * objects and can be false for equal values such as 1000.
	 */
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Date getQuery_time() {
		return query_time;
	}
	public void setQuery_time(Date query_time) {
		this.query_time = query_time;
	}
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	public String getPassport_no() {
		return passport_no;
	}
	public void setPassport_no(String passport_no) {
		this.passport_no = passport_no;
	}
	public String getPassport_number() {
		return passport_number;
	}
	public void setPassport_number(String passport_number) {
		this.passport_number = passport_number;
	}
	public Integer getMedium_type() {
		return medium_type;
	}
	public void setMedium_type(Integer medium_type) {
		this.medium_type = medium_type;
	}
	public Integer getPass_type() {
		return pass_type;
	}
	public void setPass_type(Integer pass_type) {
		this.pass_type = pass_type;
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
	public String getCar_type_no() {
		return car_type_no;
	}
	public void setCar_type_no(String car_type_no) {
		this.car_type_no = car_type_no;
	}
	public String getCar_type_name() {
		return car_type_name;
	}
	public void setCar_type_name(String car_type_name) {
		this.car_type_name = car_type_name;
	}
	public String getEnter_record_no() {
		return enter_record_no;
	}
	public void setEnter_record_no(String enter_record_no) {
		this.enter_record_no = enter_record_no;
	}
	/**
	 * Returns the stored Date itself rather than a copy, so mutating the result changes this
	 * record's enter_time.
	 */
	public Date getEnter_time() {
		return enter_time;
	}
	public void setEnter_time(Date enter_time) {
		this.enter_time = enter_time;
	}
	public String getExit_record_no() {
		return exit_record_no;
	}
	public void setExit_record_no(String exit_record_no) {
		this.exit_record_no = exit_record_no;
	}
	public Date getExit_time() {
		return exit_time;
	}
	public void setExit_time(Date exit_time) {
		this.exit_time = exit_time;
	}
	public Integer getEnter_pay() {
		return enter_pay;
	}
	public void setEnter_pay(Integer enter_pay) {
		this.enter_pay = enter_pay;
	}
	public Date getCharge_start_time() {
		return charge_start_time;
	}
	public void setCharge_start_time(Date charge_start_time) {
		this.charge_start_time = charge_start_time;
	}
	public Integer getCharge_time_length() {
		return charge_time_length;
	}
	public void setCharge_time_length(Integer charge_time_length) {
		this.charge_time_length = charge_time_length;
	}
	/**
	 * Returns the stored BigDecimal. BigDecimal is immutable, so sharing it cannot alter this
	 * record.
	 */
	public BigDecimal getShould_charge() {
		return should_charge;
	}
	public void setShould_charge(BigDecimal should_charge) {
		this.should_charge = should_charge;
	}
	public BigDecimal getActual_charge_amount() {
		return actual_charge_amount;
	}
	public void setActual_charge_amount(BigDecimal actual_charge_amount) {
		this.actual_charge_amount = actual_charge_amount;
	}
	public BigDecimal getDiscount_money() {
		return discount_money;
	}
	public void setDiscount_money(BigDecimal discount_money) {
		this.discount_money = discount_money;
	}
	public BigDecimal getAlready_paid() {
		return already_paid;
	}
	public void setAlready_paid(BigDecimal already_paid) {
		this.already_paid = already_paid;
	}
	public Date getPeriod_multi_start() {
		return period_multi_start;
	}
	public void setPeriod_multi_start(Date period_multi_start) {
		this.period_multi_start = period_multi_start;
	}
	public BigDecimal getPeriod_multi_received() {
		return period_multi_received;
	}
	public void setPeriod_multi_received(BigDecimal period_multi_received) {
		this.period_multi_received = period_multi_received;
	}
	public BigDecimal getPeriod_multi_free() {
		return period_multi_free;
	}
	public void setPeriod_multi_free(BigDecimal period_multi_free) {
		this.period_multi_free = period_multi_free;
	}
	public Date getNext_period_multi_start() {
		return next_period_multi_start;
	}
	public void setNext_period_multi_start(Date next_period_multi_start) {
		this.next_period_multi_start = next_period_multi_start;
	}
	public BigDecimal getNext_period_multi_cur() {
		return next_period_multi_cur;
	}
	public void setNext_period_multi_cur(BigDecimal next_period_multi_cur) {
		this.next_period_multi_cur = next_period_multi_cur;
	}
	public String getDiscounts_json() {
		return discounts_json;
	}
	public void setDiscounts_json(String discounts_json) {
		this.discounts_json = discounts_json;
	}
	public String getDuty_no() {
		return duty_no;
	}
	public void setDuty_no(String duty_no) {
		this.duty_no = duty_no;
	}
	public String getHost_no() {
		return host_no;
	}
	public void setHost_no(String host_no) {
		this.host_no = host_no;
	}
	public String getHost_name() {
		return host_name;
	}
	public void setHost_name(String host_name) {
		this.host_name = host_name;
	}
	public String getTran_area_no() {
		return tran_area_no;
	}
	public void setTran_area_no(String tran_area_no) {
		this.tran_area_no = tran_area_no;
	}
	public String getTran_area_name() {
		return tran_area_name;
	}
	public void setTran_area_name(String tran_area_name) {
		this.tran_area_name = tran_area_name;
	}
	public String getTran_channel_no() {
		return tran_channel_no;
	}
	public void setTran_channel_no(String tran_channel_no) {
		this.tran_channel_no = tran_channel_no;
	}
	public String getTran_channel_name() {
		return tran_channel_name;
	}
	public void setTran_channel_name(String tran_channel_name) {
		this.tran_channel_name = tran_channel_name;
	}
	public String getTran_user_no() {
		return tran_user_no;
	}
	public void setTran_user_no(String tran_user_no) {
		this.tran_user_no = tran_user_no;
	}
	public String getTran_user_name() {
		return tran_user_name;
	}
	public void setTran_user_name(String tran_user_name) {
		this.tran_user_name = tran_user_name;
	}
	public String getOperate_user_code() {
		return operate_user_code;
	}
	public void setOperate_user_code(String operate_user_code) {
		this.operate_user_code = operate_user_code;
	}
	public String getOperate_user_name() {
		return operate_user_name;
	}
	public void setOperate_user_name(String operate_user_name) {
		this.operate_user_name = operate_user_name;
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
