/*
 * Describes one time-length band inside a charge segment: a duration in time_len and the money
 * charged for it, tied to its segment by charge_segment_rule_no. It is a plain holder of boxed
 * fields with getters and setters and no checks. CarparkChargeSegmentRule keeps a list of these
 * objects.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

// 收费时长范围表
@Table("ck_carpark_charge_time_len_range_sync")
public class CarparkChargeTimeLenRange {

    private Long id; // 自增长
    private String charge_time_len_range_no;	// 收费时长范围编号
    /**
     * Holds the same value as the owning segment's charge_segment_rule_no. No reference to the
     * segment object itself is kept, so the link exists only through equal strings.
     */
    private String charge_segment_rule_no;	// 收费分段规则编号
    /**
     * This class does not fix the unit of time_len. It enforces no order or uniqueness among
     * bands, so duplicate or unsorted lengths pass through unchanged.
     */
    private Integer time_len; //时长
    private BigDecimal money;   //收费金额
    private Date created_time;	// 创建时间
    private Date last_updated_time;	// 最后更新时间
    private Integer carpark_id;	// 停车场ID
    private Integer project_id;	// 项目ID


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCharge_time_len_range_no() {
        return charge_time_len_range_no;
    }

    public void setCharge_time_len_range_no(String charge_time_len_range_no) {
        this.charge_time_len_range_no = charge_time_len_range_no;
    }

    public String getCharge_segment_rule_no() {
        return charge_segment_rule_no;
    }

    public void setCharge_segment_rule_no(String charge_segment_rule_no) {
        this.charge_segment_rule_no = charge_segment_rule_no;
    }

    public Integer getTime_len() {
        return time_len;
    }

    public void setTime_len(Integer time_len) {
        this.time_len = time_len;
    }

    public BigDecimal getMoney() {
        return money;
    }

    public void setMoney(BigDecimal money) {
        this.money = money;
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
