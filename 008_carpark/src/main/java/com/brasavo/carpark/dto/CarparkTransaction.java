/*
 * Holds one car park transaction as plain mutable fields, each with a getter and setter pair and
 * no other logic. The fields cover the transaction number and type, vehicle and pass details,
 * money amounts, time points, area, channel and operator, scope ids and invoice data. Every field
 * is a boxed or reference type, so a new instance has every value null until a setter runs. No
 * accessor checks, derives or links any value. Dates are stored and returned as the caller's own
 * objects, so they are shared rather than copied.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The annotation carries the table name ck_carpark_transaction. Field names stay snake_case, and
 * each accessor capitalises only the first letter: tran_type gives getTran_type and setTran_type,
 * which JavaBeans property rules read back as the property tran_type.
 */
@Table("ck_carpark_transaction")
public class CarparkTransaction {

    /**
     * Long rather than long, so it is null until assigned; unboxing it while still null throws
     * NullPointerException.
     */
    private Long id;
    /**
     * The accessors keep this exact spelling, getTansaction_no and setTansaction_no, so anything
     * that matches properties by name has to use tansaction_no.
     */
    private String tansaction_no;
    private Integer tran_type;
    private Integer service_type;
    private String plate_number;
    /**
     * passport_no and passport_number are separate fields with separate accessors; setting one
     * leaves the other unchanged.
     */
    private String passport_no;
    private String passport_number;
    private Integer medium_type;
    private Integer pass_type;
    private String passport_type_no;
    private String passport_type_name;
    private String car_type_no;
    private String car_type_name;
    private String order_no;
    /**
     * BigDecimal.equals also compares scale, so 5.0 and 5.00 are not equal, while compareTo
     * returns 0 for them; keep this in mind when comparing amounts from this object.
     */
    private BigDecimal tran_money;
    /**
     * java.util.Date is mutable, and getTran_time hands out this same instance, so changing the
     * returned object changes this record.
     */
    private Date tran_time;
    private Integer pay_method;
    private Integer pay_scene;
    private Integer charge_org;
    private Integer pay_entry;
    private String tran_area_no;
    private String tran_area_name;
    private String tran_channel_no;
    private String tran_channel_name;
    private String tran_user_no;
    private String tran_user_name;
    private String enter_record_no;
    private Date enter_time;
    private String operate_user_code;
    private String operate_user_name;
    /**
     * balance_before, recharge_money and balance are stored independently. For example, setting
     * balance_before to 100 and recharge_money to 50 leaves balance null until setBalance is
     * called; no sum is computed here.
     */
    private BigDecimal balance_before;
    private BigDecimal recharge_money;
    private BigDecimal balance;
    /**
     * valid_date_before, start_date and end_date are not checked against each other, so an
     * end_date earlier than start_date is accepted.
     */
    private Date valid_date_before;
    private Date start_date;
    private Date end_date;
    /**
     * tran_quantity and tran_unit are boxed, so code doing arithmetic on them must handle null
     * before unboxing.
     */
    private Integer tran_quantity;
    private Integer tran_unit;
    private String tran_des;
    /**
     * should_charge, discount_money and tran_money are set separately; nothing here computes one
     * from the others.
     */
    private BigDecimal should_charge;
    private BigDecimal discount_money;
    private String goods_no;
    private String goods_name;
    private String host_no;
    private String host_name;
    private String duty_no;
    private Date created_time;
    /**
     * carpark_id and project_id are Integer, while id is Long; a value copied from id must be
     * narrowed explicitly.
     */
    private Integer carpark_id;
    private Integer project_id;

    /**
     * The fields from exit_time to invoice_cloud_no follow the same pattern as the rest: boxed or
     * reference types, null until set.
     */
    private Date exit_time;
    private BigDecimal already_paid;
    private BigDecimal period_multi_free;
    private Integer invoice_status;
    private String invoice_cloud_no;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the stored reference unchanged, which may be null.
     */
    public String getTansaction_no() {
        return tansaction_no;
    }

    public void setTansaction_no(String tansaction_no) {
        this.tansaction_no = tansaction_no;
    }

    public Integer getTran_type() {
        return tran_type;
    }

    public void setTran_type(Integer tran_type) {
        this.tran_type = tran_type;
    }

    public Integer getService_type() {
        return service_type;
    }

    public void setService_type(Integer service_type) {
        this.service_type = service_type;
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

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public String getCar_type_name() {
        return car_type_name;
    }

    public void setCar_type_name(String car_type_name) {
        this.car_type_name = car_type_name;
    }

    public BigDecimal getTran_money() {
        return tran_money;
    }

    public void setTran_money(BigDecimal tran_money) {
        this.tran_money = tran_money;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getTran_time() {
        return tran_time;
    }

    /**
     * Stores the caller's Date object directly, so later changes the caller makes to it also show
     * up in this record.
     */
    public void setTran_time(Date tran_time) {
        this.tran_time = tran_time;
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

    public Integer getPay_entry() {
        return pay_entry;
    }

    public void setPay_entry(Integer pay_entry) {
        this.pay_entry = pay_entry;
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

    public String getEnter_record_no() {
        return enter_record_no;
    }

    public void setEnter_record_no(String enter_record_no) {
        this.enter_record_no = enter_record_no;
    }

    public Date getEnter_time() {
        return enter_time;
    }

    public void setEnter_time(Date enter_time) {
        this.enter_time = enter_time;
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

    public BigDecimal getBalance_before() {
        return balance_before;
    }

    public void setBalance_before(BigDecimal balance_before) {
        this.balance_before = balance_before;
    }

    public BigDecimal getRecharge_money() {
        return recharge_money;
    }

    public void setRecharge_money(BigDecimal recharge_money) {
        this.recharge_money = recharge_money;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public Date getValid_date_before() {
        return valid_date_before;
    }

    public void setValid_date_before(Date valid_date_before) {
        this.valid_date_before = valid_date_before;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    public Integer getTran_quantity() {
        return tran_quantity;
    }

    public void setTran_quantity(Integer tran_quantity) {
        this.tran_quantity = tran_quantity;
    }

    public Integer getTran_unit() {
        return tran_unit;
    }

    public void setTran_unit(Integer tran_unit) {
        this.tran_unit = tran_unit;
    }

    public String getTran_des() {
        return tran_des;
    }

    public void setTran_des(String tran_des) {
        this.tran_des = tran_des;
    }

    public BigDecimal getShould_charge() {
        return should_charge;
    }

    public void setShould_charge(BigDecimal should_charge) {
        this.should_charge = should_charge;
    }

    public BigDecimal getDiscount_money() {
        return discount_money;
    }

    public void setDiscount_money(BigDecimal discount_money) {
        this.discount_money = discount_money;
    }

    public String getGoods_no() {
        return goods_no;
    }

    public void setGoods_no(String goods_no) {
        this.goods_no = goods_no;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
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

    public String getDuty_no() {
        return duty_no;
    }

    public void setDuty_no(String duty_no) {
        this.duty_no = duty_no;
    }

    /**
     * Like the other Date getters, returns the stored instance, which the caller can then change.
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

    public Date getExit_time() {
        return exit_time;
    }

    public void setExit_time(Date exit_time) {
        this.exit_time = exit_time;
    }

    public BigDecimal getAlready_paid() {
        return already_paid;
    }

    /**
     * Stores the BigDecimal as given with its scale. BigDecimal itself is immutable, so sharing it
     * is unaffected by later caller code.
     */
    public void setAlready_paid(BigDecimal already_paid) {
        this.already_paid = already_paid;
    }

    public BigDecimal getPeriod_multi_free() {
        return period_multi_free;
    }

    public void setPeriod_multi_free(BigDecimal period_multi_free) {
        this.period_multi_free = period_multi_free;
    }

    public Integer getInvoice_status() {
        return invoice_status;
    }

    public void setInvoice_status(Integer invoice_status) {
        this.invoice_status = invoice_status;
    }

    public String getInvoice_cloud_no() {
        return invoice_cloud_no;
    }

    /**
     * As with every other setter, this accepts null and any value without validation.
     */
    public void setInvoice_cloud_no(String invoice_cloud_no) {
        this.invoice_cloud_no = invoice_cloud_no;
    }
}
