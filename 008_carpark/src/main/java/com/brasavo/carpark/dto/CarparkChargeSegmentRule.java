/*
 * Holds one segment of a parking charge rule as plain data: the time window it applies to, the
 * free and first-period lengths with the first-period amount, the renewal unit length and amount,
 * caps by count, hours and money, and period settings. Each setter stores its value as given, and
 * each getter returns it, with no logic in between. A segment also carries a list of
 * CarparkChargeTimeLenRange objects, which have a charge_segment_rule_no field of their own. clone
 * returns a shallow copy of the whole segment.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

// 收费分段规则
@Table("ck_carpark_charge_segment_rule_sync")
public class CarparkChargeSegmentRule implements Cloneable {

    private Long id; // 自增长
    /**
     * This number is the key that CarparkChargeTimeLenRange.charge_segment_rule_no repeats. The
     * two are linked only by equal string values, and nothing here checks that they match.
     */
    private String charge_segment_rule_no;	// 收费分段规则编号
    private String charge_rule_no;	// 收费规则编号
    /**
     * start_time and end_time are Integers, not Dates like created_time. The class keeps no order
     * between them and accepts null, so an end below the start, or a missing bound, reaches
     * callers unchanged.
     */
    private Integer start_time;	// 有效时间段起始时间
    private Integer end_time;	// 有效时间段终止时间
    private Integer free_time_len;	// 免费时长
    private Integer first_time_len;	// 首时长(首段时长))
    /**
     * Money fields are BigDecimal, so the first, unit, cap and multiple amounts keep exact decimal
     * values. Like every boxed field here, each may be null.
     */
    private BigDecimal first_time_money;//首时金额(首段金额)
    private Integer unit_time_len;	//续费单位时长(续费单位分钟数)
    private BigDecimal unit_time_money;// 续费单位金额
    private Integer max_change;	// 封顶转次
    private Integer max_hours;	// 封顶小时数
    private BigDecimal max_money;   // 封顶金额
    private BigDecimal times_money;   // 倍数金额
    private Integer period_length;  // 周期时长
    private Integer next_period_strategy;   // 下周期收费策略
    private Integer range_take_high;    // 区间高取,记录日期里有一段就收取此费用
    private Integer work_mode_type;	// 工作模式类型
    private Integer charge_type;	// 计费类型
    private Date created_time;	// 创建时间
    private Date last_updated_time;	// 最后更新时间
    private Integer carpark_id;	// 停车场ID
    private Integer project_id;	// 项目ID

    /**
     * This class never fills the list. It stays null until setTimeLenRangeList is called, and the
     * getter hands out the stored list itself, so a caller's edits change this segment's list
     * directly.
     */
    private List<CarparkChargeTimeLenRange> timeLenRangeList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCharge_segment_rule_no() {
        return charge_segment_rule_no;
    }

    public void setCharge_segment_rule_no(String charge_segment_rule_no) {
        this.charge_segment_rule_no = charge_segment_rule_no;
    }

    public String getCharge_rule_no() {
        return charge_rule_no;
    }

    public void setCharge_rule_no(String charge_rule_no) {
        this.charge_rule_no = charge_rule_no;
    }

    public Integer getStart_time() {
        return start_time;
    }

    public void setStart_time(Integer start_time) {
        this.start_time = start_time;
    }

    public Integer getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Integer end_time) {
        this.end_time = end_time;
    }

    public Integer getFree_time_len() {
        return free_time_len;
    }

    public void setFree_time_len(Integer free_time_len) {
        this.free_time_len = free_time_len;
    }

    public Integer getFirst_time_len() {
        return first_time_len;
    }

    public void setFirst_time_len(Integer first_time_len) {
        this.first_time_len = first_time_len;
    }

    public BigDecimal getFirst_time_money() {
        return first_time_money;
    }

    public void setFirst_time_money(BigDecimal first_time_money) {
        this.first_time_money = first_time_money;
    }

    public Integer getUnit_time_len() {
        return unit_time_len;
    }

    public void setUnit_time_len(Integer unit_time_len) {
        this.unit_time_len = unit_time_len;
    }

    public BigDecimal getUnit_time_money() {
        return unit_time_money;
    }

    public void setUnit_time_money(BigDecimal unit_time_money) {
        this.unit_time_money = unit_time_money;
    }

    public Integer getMax_change() {
        return max_change;
    }

    public void setMax_change(Integer max_change) {
        this.max_change = max_change;
    }

    public BigDecimal getMax_money() {
        return max_money;
    }

    public void setMax_money(BigDecimal max_money) {
        this.max_money = max_money;
    }

    public BigDecimal getTimes_money() {
        return times_money;
    }

    public void setTimes_money(BigDecimal times_money) {
        this.times_money = times_money;
    }

    public Integer getWork_mode_type() {
        return work_mode_type;
    }

    public void setWork_mode_type(Integer work_mode_type) {
        this.work_mode_type = work_mode_type;
    }

    public Integer getCharge_type() {
        return charge_type;
    }

    public void setCharge_type(Integer charge_type) {
        this.charge_type = charge_type;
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

    public Integer getMax_hours() {
        return max_hours;
    }

    public void setMax_hours(Integer max_hours) {
        this.max_hours = max_hours;
    }

    public Integer getPeriod_length() {
        return period_length;
    }

    public void setPeriod_length(Integer period_length) {
        this.period_length = period_length;
    }

    public Integer getNext_period_strategy() {
        return next_period_strategy;
    }

    public void setNext_period_strategy(Integer next_period_strategy) {
        this.next_period_strategy = next_period_strategy;
    }

    public Integer getRange_take_high() {
        return range_take_high;
    }

    public void setRange_take_high(Integer range_take_high) {
        this.range_take_high = range_take_high;
    }

    public List<CarparkChargeTimeLenRange> getTimeLenRangeList() {
        return timeLenRangeList;
    }

    public void setTimeLenRangeList(List<CarparkChargeTimeLenRange> timeLenRangeList) {
        this.timeLenRangeList = timeLenRangeList;
    }

    /**
     * Object.clone copies field by field, so the copy shares the same timeLenRangeList and the
     * same mutable Date objects with the original. Replace those fields on the copy, rather than
     * mutating them, when the two must diverge.
     */
    @Override
    public CarparkChargeSegmentRule clone() {
        try {
            return (CarparkChargeSegmentRule) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here. The catch only
            // satisfies the checked exception and rethrows it unchecked, keeping the cause.
            throw (new RuntimeException(e.getMessage(), e));
        }
    }

}
