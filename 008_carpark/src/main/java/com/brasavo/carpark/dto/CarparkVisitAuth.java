/*
 * Holds one visitor authorisation record as mutable fields with getter and setter pairs and no
 * logic of its own; the annotation carries the table name ck_carpark_visit_auth_sync. Only
 * visit_date uses the imported java.sql.Date; every other time field is spelled out as
 * java.util.Date, so the two kinds differ at their setters. All fields are boxed or reference
 * types, so each one is null until set. Dates are stored and returned by reference.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.sql.Date;

/**
 * 访客授权sdk对象
 **/
@Table("ck_carpark_visit_auth_sync")
public class CarparkVisitAuth {
    /**
     * Long, null until assigned; unboxing it before then throws NullPointerException.
     */
    private Long id;
    /**
     * 访客授权编号
     */
    private String visit_auth_no;
    /**
     * 通行凭证编号
     */
    private String passport_type_no;
    /**
     * 通行凭证名称
     */
    private String passport_type_name;

    /**
     * 访客可使用次数 0为不限
     */
    private Integer auth_times;
    /**
     * 访客已使用次数
     */
    private Integer pass_times;

    /**
     * 车牌
     */
    private String plate_number;
    /**
     * 拜访日期
     */
    private java.sql.Date visit_date;
    /**
     * 生效开始时间
     */
    private java.util.Date visit_begin_time;
    /**
     * 生效结束时间
     */
    private java.util.Date visit_end_time;

    /**
     * 拜访区域编号
     */
    private String visit_area_no;
    /**
     * 拜访区域名称
     */
    private String visit_area_name;
    /**
     * 访客姓名
     */
    private String visit_name;
    /**
     * 访客手机号
     */
    private String visit_phone;
    /**
     * 访客证件号码
     */
    private String visit_id_no;
    /**
     * 访客公司
     */
    private String visit_company;
    /**
     * 访客事由
     */
    private String visit_reason;
    /**
     * 接待人姓名
     */
    private String recep_name;
    /**
     * 接待人号码
     */
    private String recep_phone;
    /**
     * 接待人公司
     */
    private String recep_company;
    /**
     * 接待人备注
     */
    private String remark;
    /**
     * 0申请中，1已通过，2已拒绝，3已禁用，4待生效，5已失效，6待通行
     */
    private Integer status;
    /**
     * 操作人员编号
     */
    private String op_user_code;
    /**
     * 操作人员名称
     */
    private String op_user_name;
    /**
     * 1小程序，2离场二维码，3扫码通行码，4系统，5进场二维码，6进场人脸，7离场人脸
     */
    private Integer stype;
    /**
     * 入场时间
     */
    private java.util.Date enter_time;
    /**
     * 入场通道编号
     */
    private String enter_channel_no;
    /**
     * 入场通道名称
     */
    private String enter_channel_name;
    /**
     * 访客授权创建时间
     */
    private java.util.Date created_time;
    /**
     * 操作时间
     */
    private java.util.Date last_updated_time;
    /**
     * carpark_id
     */
    private Integer carpark_id;
    /**
     * project_id
     */
    private Integer project_id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVisit_auth_no() {
        return visit_auth_no;
    }

    public void setVisit_auth_no(String visit_auth_no) {
        this.visit_auth_no = visit_auth_no;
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

    /**
     * Returns an Integer that may be null. Comparing it with getPass_times() needs a null check,
     * because unboxing null throws.
     */
    public Integer getAuth_times() {
        return auth_times;
    }

    public void setAuth_times(Integer auth_times) {
        this.auth_times = auth_times;
    }

    public Integer getPass_times() {
        return pass_times;
    }

    /**
     * Stores the count without checking it against auth_times, so a pass_times of 3 is accepted
     * even when auth_times is 2.
     */
    public void setPass_times(Integer pass_times) {
        this.pass_times = pass_times;
    }

    public String getPlate_number() {
        return plate_number;
    }

    public void setPlate_number(String plate_number) {
        this.plate_number = plate_number;
    }

    /**
     * The return type is java.sql.Date, from the import, whose toString gives the yyyy-mm-dd form
     * with no time part.
     */
    public Date getVisit_date() {
        return visit_date;
    }

    /**
     * Accepts only java.sql.Date; a java.util.Date value has to be converted first, for example
     * with new java.sql.Date(d.getTime()).
     */
    public void setVisit_date(Date visit_date) {
        this.visit_date = visit_date;
    }

    public java.util.Date getVisit_begin_time() {
        return visit_begin_time;
    }

    /**
     * Takes java.util.Date, so subclasses such as java.sql.Timestamp are accepted as well. Nothing
     * checks that the begin time precedes visit_end_time.
     */
    public void setVisit_begin_time(java.util.Date visit_begin_time) {
        this.visit_begin_time = visit_begin_time;
    }

    public java.util.Date getVisit_end_time() {
        return visit_end_time;
    }

    public void setVisit_end_time(java.util.Date visit_end_time) {
        this.visit_end_time = visit_end_time;
    }

    public String getVisit_area_no() {
        return visit_area_no;
    }

    public void setVisit_area_no(String visit_area_no) {
        this.visit_area_no = visit_area_no;
    }

    public String getVisit_area_name() {
        return visit_area_name;
    }

    public void setVisit_area_name(String visit_area_name) {
        this.visit_area_name = visit_area_name;
    }

    public String getVisit_name() {
        return visit_name;
    }

    public void setVisit_name(String visit_name) {
        this.visit_name = visit_name;
    }

    public String getVisit_phone() {
        return visit_phone;
    }

    public void setVisit_phone(String visit_phone) {
        this.visit_phone = visit_phone;
    }

    public String getVisit_id_no() {
        return visit_id_no;
    }

    public void setVisit_id_no(String visit_id_no) {
        this.visit_id_no = visit_id_no;
    }

    public String getVisit_company() {
        return visit_company;
    }

    public void setVisit_company(String visit_company) {
        this.visit_company = visit_company;
    }

    public String getVisit_reason() {
        return visit_reason;
    }

    public void setVisit_reason(String visit_reason) {
        this.visit_reason = visit_reason;
    }

    public String getRecep_name() {
        return recep_name;
    }

    public void setRecep_name(String recep_name) {
        this.recep_name = recep_name;
    }

    public String getRecep_phone() {
        return recep_phone;
    }

    public void setRecep_phone(String recep_phone) {
        this.recep_phone = recep_phone;
    }

    public String getRecep_company() {
        return recep_company;
    }

    public void setRecep_company(String recep_company) {
        this.recep_company = recep_company;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Accepts any Integer, including null, with no check against the codes listed on the field.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getOp_user_code() {
        return op_user_code;
    }

    public void setOp_user_code(String op_user_code) {
        this.op_user_code = op_user_code;
    }

    public String getOp_user_name() {
        return op_user_name;
    }

    public void setOp_user_name(String op_user_name) {
        this.op_user_name = op_user_name;
    }

    public Integer getStype() {
        return stype;
    }

    /**
     * Like setStatus, stores any Integer without checking it against the listed codes.
     */
    public void setStype(Integer stype) {
        this.stype = stype;
    }

    public java.util.Date getEnter_time() {
        return enter_time;
    }

    /**
     * Stores the caller's Date instance, so later changes the caller makes to that object change
     * this record.
     */
    public void setEnter_time(java.util.Date enter_time) {
        this.enter_time = enter_time;
    }

    public String getEnter_channel_no() {
        return enter_channel_no;
    }

    public void setEnter_channel_no(String enter_channel_no) {
        this.enter_channel_no = enter_channel_no;
    }

    public String getEnter_channel_name() {
        return enter_channel_name;
    }

    public void setEnter_channel_name(String enter_channel_name) {
        this.enter_channel_name = enter_channel_name;
    }

    public java.util.Date getCreated_time() {
        return created_time;
    }

    public void setCreated_time(java.util.Date created_time) {
        this.created_time = created_time;
    }

    /**
     * Returns only what a caller last set; no setter in this class updates last_updated_time.
     */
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

    /**
     * The final setter stores project_id as given, null included.
     */
    public void setProject_id(Integer project_id) {
        this.project_id = project_id;
    }
}
