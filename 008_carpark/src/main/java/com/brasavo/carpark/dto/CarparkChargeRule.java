/*
 * Holds one charge rule tagged with table name ck_carpark_charge_rule_sync. It keeps the rule
 * number; the passport type, car type and area it is keyed to; a work mode code; groups of Integer
 * limits, each stored beside a BigDecimal amount; free time settings; and timestamps. It also
 * carries segmentRuleList, a list of CarparkChargeSegmentRule objects reached through its own
 * getter and setter. Every member is a plain getter or setter with no validation or computation,
 * so callers must handle null in every field.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.List;

/**
 * ck_carpark_charge_rule_sync DTO
 * 
 */
@Table("ck_carpark_charge_rule_sync")
public class CarparkChargeRule {

	private Long id;
	/**
	 * A String with no format check. passport_type_no, car_type_no and area_no below hold the
	 * codes of other records by value only, with no link enforced here.
	 */
	private String charge_rule_no;
	private String passport_type_no;
	private String car_type_no;
	private String area_no;
	/**
	 * Stored as a raw Integer code; nothing in this class reads it or changes other fields when it
	 * is set.
	 */
	private Integer work_mode;
	/**
	 * The fields in this group pair an Integer setting with a BigDecimal amount, such as
	 * max_one_time with max_one_time_money. The two are set separately, and nothing keeps them
	 * consistent.
	 */
	private Integer max_one_time;
	/**
	 * BigDecimal keeps scale, so 5.0 and 5.00 are unequal under equals even though compareTo
	 * returns 0; compare these amounts with compareTo.
	 */
	private java.math.BigDecimal max_one_time_money;
	/**
	 * max_period and max_period_len sit beside max_period_money as a group of three, and each one
	 * may be null on its own.
	 */
	private Integer max_period;
	private Integer max_period_len;
	private java.math.BigDecimal max_period_money;
	private Integer max_work_day;
	private java.math.BigDecimal max_work_day_money;
	private Integer max_holiday;
	private java.math.BigDecimal max_holiday_day_money;
	/**
	 * muti_segment_charge and muti_segment_charge_h are two separate Integers; neither is derived
	 * from the other, and setting one leaves the other unchanged.
	 */
	private Integer muti_segment_charge;
	private Integer muti_segment_charge_h;
	/**
	 * Opens a group of seven period_multi fields, five Integers and two BigDecimal amounts. Each
	 * is set on its own, and no setter adjusts its neighbours.
	 */
	private Integer period_multi;
	private Integer period_multi_hours;
	private java.math.BigDecimal period_multi_max_money;
	private java.math.BigDecimal period_multi_max_money_h;
	private Integer period_multi_begin_time;
	private Integer period_multi_free_time;
	private Integer period_multi_first_segment;
	/**
	 * The Date getters return the stored object itself, so mutating the returned Date changes this
	 * rule.
	 */
	private java.util.Date created_time;
	private java.util.Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	
	/**
	 * The three max_free_time fields are independent boxed Integers that start as null, and
	 * unboxing any of them while null throws NullPointerException.
	 */
	private Integer max_free_time;
	private Integer max_free_time_period_len;
	private Integer max_free_time_times;
	
	/**
	 * Starts as null. setSegmentRuleList stores the caller's list reference and getSegmentRuleList
	 * returns that same reference, so changes made through either one are seen by both.
	 */
	private List<CarparkChargeSegmentRule> segmentRuleList;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getCharge_rule_no() {
		return charge_rule_no;
	}
	public void setCharge_rule_no(String charge_rule_no) {
		this.charge_rule_no = charge_rule_no;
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
	public String getArea_no() {
		return area_no;
	}
	public void setArea_no(String area_no) {
		this.area_no = area_no;
	}
	public Integer getWork_mode() {
		return work_mode;
	}
	public void setWork_mode(Integer work_mode) {
		this.work_mode = work_mode;
	}
	public Integer getMax_one_time() {
		return max_one_time;
	}
	public void setMax_one_time(Integer max_one_time) {
		this.max_one_time = max_one_time;
	}
	public java.math.BigDecimal getMax_one_time_money() {
		return max_one_time_money;
	}
	public void setMax_one_time_money(java.math.BigDecimal max_one_time_money) {
		this.max_one_time_money = max_one_time_money;
	}
	public Integer getMax_period() {
		return max_period;
	}
	public void setMax_period(Integer max_period) {
		this.max_period = max_period;
	}
	public Integer getMax_period_len() {
		return max_period_len;
	}
	public void setMax_period_len(Integer max_period_len) {
		this.max_period_len = max_period_len;
	}
	public java.math.BigDecimal getMax_period_money() {
		return max_period_money;
	}
	public void setMax_period_money(java.math.BigDecimal max_period_money) {
		this.max_period_money = max_period_money;
	}
	public Integer getMax_work_day() {
		return max_work_day;
	}
	public void setMax_work_day(Integer max_work_day) {
		this.max_work_day = max_work_day;
	}
	public java.math.BigDecimal getMax_work_day_money() {
		return max_work_day_money;
	}
	public void setMax_work_day_money(java.math.BigDecimal max_work_day_money) {
		this.max_work_day_money = max_work_day_money;
	}
	public Integer getMax_holiday() {
		return max_holiday;
	}
	public void setMax_holiday(Integer max_holiday) {
		this.max_holiday = max_holiday;
	}
	public java.math.BigDecimal getMax_holiday_day_money() {
		return max_holiday_day_money;
	}
	public void setMax_holiday_day_money(java.math.BigDecimal max_holiday_day_money) {
		this.max_holiday_day_money = max_holiday_day_money;
	}
	public Integer getMuti_segment_charge() {
		return muti_segment_charge;
	}
	public void setMuti_segment_charge(Integer muti_segment_charge) {
		this.muti_segment_charge = muti_segment_charge;
	}
	public Integer getMuti_segment_charge_h() {
		return muti_segment_charge_h;
	}
	public void setMuti_segment_charge_h(Integer muti_segment_charge_h) {
		this.muti_segment_charge_h = muti_segment_charge_h;
	}
	public Integer getPeriod_multi() {
		return period_multi;
	}
	public void setPeriod_multi(Integer period_multi) {
		this.period_multi = period_multi;
	}
	public Integer getPeriod_multi_hours() {
		return period_multi_hours;
	}
	public void setPeriod_multi_hours(Integer period_multi_hours) {
		this.period_multi_hours = period_multi_hours;
	}
	public java.math.BigDecimal getPeriod_multi_max_money() {
		return period_multi_max_money;
	}
	public void setPeriod_multi_max_money(java.math.BigDecimal period_multi_max_money) {
		this.period_multi_max_money = period_multi_max_money;
	}
	public java.math.BigDecimal getPeriod_multi_max_money_h() {
		return period_multi_max_money_h;
	}
	public void setPeriod_multi_max_money_h(java.math.BigDecimal period_multi_max_money_h) {
		this.period_multi_max_money_h = period_multi_max_money_h;
	}
	public Integer getPeriod_multi_begin_time() {
		return period_multi_begin_time;
	}
	public void setPeriod_multi_begin_time(Integer period_multi_begin_time) {
		this.period_multi_begin_time = period_multi_begin_time;
	}
	public Integer getPeriod_multi_free_time() {
		return period_multi_free_time;
	}
	public void setPeriod_multi_free_time(Integer period_multi_free_time) {
		this.period_multi_free_time = period_multi_free_time;
	}
	public Integer getPeriod_multi_first_segment() {
		return period_multi_first_segment;
	}
	public void setPeriod_multi_first_segment(Integer period_multi_first_segment) {
		this.period_multi_first_segment = period_multi_first_segment;
	}
	public java.util.Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(java.util.Date created_time) {
		this.created_time = created_time;
	}
	public java.util.Date getLast_updated_time() {
		return last_updated_time;
	}
	public void setLast_updated_time(java.util.Date last_updated_time) {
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
	public List<CarparkChargeSegmentRule> getSegmentRuleList() {
		return segmentRuleList;
	}
	public void setSegmentRuleList(List<CarparkChargeSegmentRule> segmentRuleList) {
		this.segmentRuleList = segmentRuleList;
	}
	public Integer getMax_free_time() {
		return max_free_time;
	}
	public void setMax_free_time(Integer max_free_time) {
		this.max_free_time = max_free_time;
	}
	public Integer getMax_free_time_period_len() {
		return max_free_time_period_len;
	}
	public void setMax_free_time_period_len(Integer max_free_time_period_len) {
		this.max_free_time_period_len = max_free_time_period_len;
	}
	public Integer getMax_free_time_times() {
		return max_free_time_times;
	}
	/**
	 * Like every setter here, it stores its argument as given, so negative numbers or null are
	 * accepted.
	 */
	public void setMax_free_time_times(Integer max_free_time_times) {
		this.max_free_time_times = max_free_time_times;
	}

}
