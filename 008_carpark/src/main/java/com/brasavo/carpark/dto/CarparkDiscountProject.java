/*
 * Describes a discount project at a carpark: its number and name, the discount method, its value,
 * and the scope in which it is enabled. Like the other records it only stores values behind
 * getters and setters, with no validation of the coded fields.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 折扣项目.
 */
@Table("ck_carpark_discount_project_sync")
public class CarparkDiscountProject {
	private Long id; // 自增长
	private String discount_project_no; // 折扣项目编号
	private String discount_project_name; // 折扣项目名称
	private Integer discount_method; // 折扣方式
	/**
	 * discount_value is an Integer, so a fractional rate cannot be held exactly in this field.
	 * Null is also accepted.
	 */
	private Integer discount_value; // 折扣值
    /**
     * use_type accepts any Integer. Values other than the three listed in its comment are not
     * rejected here.
     */
    private Integer use_type;   // 启用范围1 绑定赠送全部优惠,2 绑定全部优惠赠送卡片,3不启用
	private Date created_time; // 创建时间
    private Date last_updated_time;    //更新日期.
    private Integer carpark_id; // 停车场id
    private Integer project_id; // 项目id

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
