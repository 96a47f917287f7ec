/*
 * Holds one discount project row from a table whose name ends in _sync, as a mutable bean of plain
 * fields with getters and setters. A project has a code and a name; Integer discount method,
 * value, use type and settle method; created and updated times; and carpark and project ids. No
 * field is validated or derived.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

@Table("ck_carpark_discount_project_sync")
public class CarparkDiscountProject {
    private Long id;
    private String discount_project_no;
    private String discount_project_name;
    private Integer discount_method;
    /**
     * discount_value is an Integer, so it holds whole numbers only, unlike the BigDecimal amounts
     * in the escape order bean; this class never reads discount_method to interpret it.
     */
    private Integer discount_value;
    private Integer use_type;
    private Date created_time;
    private Date last_updated_time;

    private Integer carpark_id;
    private Integer project_id;
    /**
     * settle_method is declared after the ids, but field order has no effect on its getter and
     * setter.
     */
    private Integer settle_method;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Integer getDiscount_method() {
        return discount_method;
    }

    public void setDiscount_method(Integer discount_method) {
        this.discount_method = discount_method;
    }

    public Integer getDiscount_value() {
        return discount_value;
    }

    /**
     * Accepts null, zero or negative values as given; nothing here checks them against
     * discount_method.
     */
    public void setDiscount_value(Integer discount_value) {
        this.discount_value = discount_value;
    }

    public Integer getUse_type() {
        return use_type;
    }

    public void setUse_type(Integer use_type) {
        this.use_type = use_type;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    /**
     * Returns null until setLast_updated_time is called; nothing in this class updates it when
     * other fields change.
     */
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

    public Integer getSettle_method() {
        return settle_method;
    }

    public void setSettle_method(Integer settle_method) {
        this.settle_method = settle_method;
    }
}
