/*
 * Extends CarparkPassDiscount with a pass type number and name, a certificate picture, and exit
 * details, all carried on one object. Its own members are only getters and setters; everything
 * else comes from the parent class. Its @Table name is ck_carpark_discount_record.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 折扣赠送记录.
 */
@Table("ck_carpark_discount_record")
public class CarparkDiscountRecord extends CarparkPassDiscount {
    /**
     * passport_type_name is stored beside passport_type_no, not looked up from it, so the two can
     * disagree if only one is set.
     */
    private String passport_type_no;//通行证类型编号.
    private String passport_type_name;//通行证类型名称.
    private String certificate_pic; //凭证照片.
    /**
     * exit_time and exit_record_no are independent fields that stay null until set. Setting one
     * does not fill the other.
     */
    private Date exit_time; //离场时间.
    private String exit_record_no; //出场记录编号.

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

    public String getCertificate_pic() {
        return certificate_pic;
    }

    public void setCertificate_pic(String certificate_pic) {
        this.certificate_pic = certificate_pic;
    }

    public Date getExit_time() {
        return exit_time;
    }

    public void setExit_time(Date exit_time) {
        this.exit_time = exit_time;
    }

    public String getExit_record_no() {
        return exit_record_no;
    }

    public void setExit_record_no(String exit_record_no) {
        this.exit_record_no = exit_record_no;
    }
}
