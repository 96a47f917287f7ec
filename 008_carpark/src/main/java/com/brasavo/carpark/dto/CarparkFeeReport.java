/*
 * Holds one row of the parking fee report: an amount for a given day, broken down by trading area,
 * operator, host, passport type and vehicle type. It also carries dictionary codes for pass type,
 * service, pay method and pay scene, and a code saying whether the amount is a payment or a
 * charge. The date is kept both as a single report_date and as separate year, quarter, month and
 * day numbers. Each of these is set on its own. Fields are plain values with getters and setters,
 * and no arithmetic is done here.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.sql.Date;

// 停车费用报表
@Table("ck_carpark_fee_report")
public class CarparkFeeReport {

    private Long id; // 自增长
    /**
     * year, quarter, month and day are set independently of report_date and of each other, and no
     * code here derives one from another. For example, a row with report_date in March and quarter
     * set to 2 is accepted as is.
     */
    private Integer year;	// 年
    private Integer quarter;	// 季
    private Integer month;	// 月
    private Integer day;	// 日
    /**
     * report_date is java.sql.Date, since this file imports that type rather than java.util.Date
     * as the other records do. java.sql.Date represents a date with no time of day. A caller
     * holding a java.util.Date d must convert it first, for example with new
     * java.sql.Date(d.getTime()).
     */
    private Date report_date;	// 报表日期
    private String tran_area_no;	// 交易单位编号
    private String operate_user_code;	// 操作员工编码
    private String host_no;	// 主机编号
    private String passport_type_no;	// 通行证类型编号
    private String car_type_no;	// 车辆类型编号
    /**
     * pass_type, service_type, pay_method and pay_scene hold dictionary codes as bare Integers.
     * This class never consults the named dictionaries.
     */
    private Integer pass_type;	// 通行类型字典(carpark_pass_type)
    private Integer service_type;	// 服务类型字典(carpark_tran_service_type)
    private Integer pay_method;	// 支付方式字典(carpark_tran_pay_method)
    private Integer pay_scene;	// 支付场景字典(carpark_tran_pay_scene)
    /**
     * charge_org accepts any Integer, not only 1 and 2.
     */
    private Integer charge_org;	// 1.缴费 2.收费
    /**
     * tran_money is BigDecimal, so summing rows keeps exact amounts. Its scale is whatever value
     * the setter receives.
     */
    private BigDecimal tran_money;	// 交易金额
    private Integer carpark_id;	// 停车场ID
    private Integer project_id;	// 项目ID


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getQuarter() {
        return quarter;
    }

    public void setQuarter(Integer quarter) {
        this.quarter = quarter;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public Date getReport_date() {
        return report_date;
    }

    public void setReport_date(Date report_date) {
        this.report_date = report_date;
    }

    public String getTran_area_no() {
        return tran_area_no;
    }

    public void setTran_area_no(String tran_area_no) {
        this.tran_area_no = tran_area_no;
    }

    public String getOperate_user_code() {
        return operate_user_code;
    }

    public void setOperate_user_code(String operate_user_code) {
        this.operate_user_code = operate_user_code;
    }

    public String getHost_no() {
        return host_no;
    }

    public void setHost_no(String host_no) {
        this.host_no = host_no;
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

    public Integer getPass_type() {
        return pass_type;
    }

    public void setPass_type(Integer pass_type) {
        this.pass_type = pass_type;
    }

    public Integer getService_type() {
        return service_type;
    }

    public void setService_type(Integer service_type) {
        this.service_type = service_type;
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

    public BigDecimal getTran_money() {
        return tran_money;
    }

    public void setTran_money(BigDecimal tran_money) {
        this.tran_money = tran_money;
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
