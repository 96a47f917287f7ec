/*
 * Holds one row of the escape-order table as a mutable bean. Every field is a boxed number, a
 * BigDecimal, a Date or a String, so any column the caller never sets reads back as null. The
 * fields form an entry snapshot, an exit snapshot with its charge figures, period amounts, a
 * prior-payment group, and an order block whose Integer state sits beside three int state
 * constants. No method checks or derives anything: each setter stores its argument as given, and
 * each getter returns the stored reference.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The annotation string is the only place in this class where the table name
 * ck_carpark_escape_order appears; no field or method here refers to it.
 */
@Table("ck_carpark_escape_order")
public class CarparkEscapeOrder {

    /**
     * The three states are plain ints while order_state is an Integer. A test such as
     * getOrder_state() == ORDER_STATE_UNPAID unboxes the field and throws NullPointerException on
     * a bean whose state was never set, so a new bean is not in state 0 by default. Check for null
     * first, or use ORDER_STATE_UNPAID with Integer.valueOf and equals.
     */
    public static final int ORDER_STATE_UNPAID = 0; // 未付款
    public static final int ORDER_STATE_PAID_SUCCESS = 1; // 已支付
    /**
     * The states run 0, 1, 2 with no gap, but nothing in this class limits order_state to them; a
     * value such as 3 or -1 passed to setOrder_state is stored unchanged.
     */
    public static final int ORDER_STATE_PAID_CLOSED = 2; // 已关闭


    /**
     * id is a Long rather than a long, so a bean built in code holds null here until a value is
     * set; nothing in this class assigns it.
     */
    private Long id;
    /**
     * passport_no and passport_number are two distinct String fields with separate accessors;
     * setting one leaves the other unchanged.
     */
    private String passport_no;
    private String enter_record_no;
    private String exit_record_no;
    private String passport_number;
    /**
     * No constants for medium_type, pass_type or the other Integer code fields are declared in
     * this class, so any integer, or null, is accepted for them.
     */
    private Integer medium_type;
    private String pass_plate;
    private Integer pass_type;
    private String passport_type_no;
    private String passport_type_name;
    private String car_owner_no;
    private String car_owner_name;
    private String area_no;
    private Integer area_level;
    private String area_name;
    /**
     * The entry fields from here to enter_host_name and the exit fields after them are
     * independent; filling in the exit side does not clear or alter any entry value.
     */
    private Date enter_time;
    private String enter_channel_no;
    private String enter_channel_name;
    private String enter_car_pic;
    private String enter_plate_pic;
    private String enter_host_no;
    private String enter_host_name;
    private Date exit_time;
    private String exit_channel_no;
    private String exit_channel_name;
    private String exit_car_type_no;
    private String exit_car_type_name;
    private String exit_host_no;
    private String exit_host_name;
    private String exit_duty_no;
    private String exit_duty_user_code;
    private String exit_duty_user_name;
    private String exit_remark;
    private Date  exit_valid_date;
    /**
     * Money fields are BigDecimal, whose equals also compares scale. For example, 5.0 and 5.00 are
     * not equal under equals, but compareTo returns 0, so compare amounts such as exit_balance
     * with compareTo.
     */
    private BigDecimal exit_balance;
    /**
     * exit_fee_time_length is a bare Integer; null and 0 are different values here, and arithmetic
     * on it must handle null before unboxing.
     */
    private Integer exit_fee_time_length;
    /**
     * exit_should_charge is stored, not computed. It does not change when discount_money,
     * already_paid, cash_pay or deduct_money are set, so any total or remainder must be worked out
     * by the caller from the separate fields.
     */
    private BigDecimal exit_should_charge;
    private String exit_car_pic;
    private String exit_plate_pic;
    /**
     * The period_multi fields and the next_period_multi pair are independent. Setting the next
     * period's start or amount does not move those values into the current period fields.
     */
    private Date period_multi_start;
    private BigDecimal period_multi_received;
    private BigDecimal period_multi_free;
    private Date next_period_multi_start;
    private BigDecimal next_period_multi_cur;
    private Date exit_fee_start_time;
    /**
     * discount_money holds whatever BigDecimal the caller supplies; a negative or null amount is
     * stored as is.
     */
    private BigDecimal discount_money;
    /**
     * The already_paid group and the order_pay group below use parallel names (method, scene,
     * charge org, time). Writing one group never updates the other, so code that reads a payment
     * must pick the group it means.
     */
    private BigDecimal already_paid;
    private Integer already_paid_method;
    private Integer already_paid_scene;
    /**
     * already_paid_times is an Integer count, so null and 0 differ. A caller that increments it
     * must treat null as its own case, since unboxing null throws NullPointerException.
     */
    private Integer already_paid_times;
    private Integer already_paid_charge_org;
    private Date already_paid_time;
    private BigDecimal cash_pay;
    private BigDecimal deduct_money;
    /**
     * created_time is filled only by setCreated_time; nothing in this class stamps it when a bean
     * is built.
     */
    private Date created_time;

    /**
     * order_state is an Integer and may be null; compare it with the int constants above only
     * after a null check.
     */
    private Integer order_state;
    /**
     * order_pay_money and order_pay_time are separate fields; setting the amount does not record a
     * time, and the reverse holds too.
     */
    private BigDecimal order_pay_money;
    private Date order_pay_time;
    private Integer order_pay_method;
    private Integer order_pay_scene;
    private Integer order_charge_org;
    private Integer order_pay_entry;
    private String order_des;
    /**
     * pay_order_no and tran_record_no are plain Strings with no format check; an empty string and
     * null are both stored as given.
     */
    private String pay_order_no;
    private String tran_record_no;

    /**
     * carpark_id and project_id are Integers while id is a Long, so the three ids cannot be
     * compared with each other without conversion.
     */
    private Integer carpark_id;
    private Integer project_id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPassport_no() {
        return passport_no;
    }

    public void setPassport_no(String passport_no) {
        this.passport_no = passport_no;
    }

    public String getEnter_record_no() {
        return enter_record_no;
    }

    public void setEnter_record_no(String enter_record_no) {
        this.enter_record_no = enter_record_no;
    }

    public String getExit_record_no() {
        return exit_record_no;
    }

    public void setExit_record_no(String exit_record_no) {
        this.exit_record_no = exit_record_no;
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

    public String getPass_plate() {
        return pass_plate;
    }

    public void setPass_plate(String pass_plate) {
        this.pass_plate = pass_plate;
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

    public String getCar_owner_no() {
        return car_owner_no;
    }

    public void setCar_owner_no(String car_owner_no) {
        this.car_owner_no = car_owner_no;
    }

    public String getCar_owner_name() {
        return car_owner_name;
    }

    public void setCar_owner_name(String car_owner_name) {
        this.car_owner_name = car_owner_name;
    }

    public String getArea_no() {
        return area_no;
    }

    public void setArea_no(String area_no) {
        this.area_no = area_no;
    }

    public Integer getArea_level() {
        return area_level;
    }

    public void setArea_level(Integer area_level) {
        this.area_level = area_level;
    }

    public String getArea_name() {
        return area_name;
    }

    public void setArea_name(String area_name) {
        this.area_name = area_name;
    }

    /**
     * The stored java.util.Date is returned itself, not a copy, and Date is mutable. Calling
     * setTime on the returned object changes this bean's enter_time as well.
     */
    public Date getEnter_time() {
        return enter_time;
    }

    /**
     * The caller's Date reference is kept, so later changes to that Date object show up in this
     * bean.
     */
    public void setEnter_time(Date enter_time) {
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

    public String getEnter_car_pic() {
        return enter_car_pic;
    }

    public void setEnter_car_pic(String enter_car_pic) {
        this.enter_car_pic = enter_car_pic;
    }

    public String getEnter_plate_pic() {
        return enter_plate_pic;
    }

    public void setEnter_plate_pic(String enter_plate_pic) {
        this.enter_plate_pic = enter_plate_pic;
    }

    public String getEnter_host_no() {
        return enter_host_no;
    }

    public void setEnter_host_no(String enter_host_no) {
        this.enter_host_no = enter_host_no;
    }

    public String getEnter_host_name() {
        return enter_host_name;
    }

    public void setEnter_host_name(String enter_host_name) {
        this.enter_host_name = enter_host_name;
    }

    public Date getExit_time() {
        return exit_time;
    }

    public void setExit_time(Date exit_time) {
        this.exit_time = exit_time;
    }

    public String getExit_channel_no() {
        return exit_channel_no;
    }

    public void setExit_channel_no(String exit_channel_no) {
        this.exit_channel_no = exit_channel_no;
    }

    public String getExit_channel_name() {
        return exit_channel_name;
    }

    public void setExit_channel_name(String exit_channel_name) {
        this.exit_channel_name = exit_channel_name;
    }

    public String getExit_car_type_no() {
        return exit_car_type_no;
    }

    public void setExit_car_type_no(String exit_car_type_no) {
        this.exit_car_type_no = exit_car_type_no;
    }

    public String getExit_car_type_name() {
        return exit_car_type_name;
    }

    public void setExit_car_type_name(String exit_car_type_name) {
        this.exit_car_type_name = exit_car_type_name;
    }

    public String getExit_host_no() {
        return exit_host_no;
    }

    public void setExit_host_no(String exit_host_no) {
        this.exit_host_no = exit_host_no;
    }

    public String getExit_host_name() {
        return exit_host_name;
    }

    public void setExit_host_name(String exit_host_name) {
        this.exit_host_name = exit_host_name;
    }

    public String getExit_duty_no() {
        return exit_duty_no;
    }

    public void setExit_duty_no(String exit_duty_no) {
        this.exit_duty_no = exit_duty_no;
    }

    public String getExit_duty_user_code() {
        return exit_duty_user_code;
    }

    public void setExit_duty_user_code(String exit_duty_user_code) {
        this.exit_duty_user_code = exit_duty_user_code;
    }

    public String getExit_duty_user_name() {
        return exit_duty_user_name;
    }

    public void setExit_duty_user_name(String exit_duty_user_name) {
        this.exit_duty_user_name = exit_duty_user_name;
    }

    public String getExit_remark() {
        return exit_remark;
    }

    public void setExit_remark(String exit_remark) {
        this.exit_remark = exit_remark;
    }

    public Date getExit_valid_date() {
        return exit_valid_date;
    }

    public void setExit_valid_date(Date exit_valid_date) {
        this.exit_valid_date = exit_valid_date;
    }

    public BigDecimal getExit_balance() {
        return exit_balance;
    }

    public void setExit_balance(BigDecimal exit_balance) {
        this.exit_balance = exit_balance;
    }

    public Integer getExit_fee_time_length() {
        return exit_fee_time_length;
    }

    public void setExit_fee_time_length(Integer exit_fee_time_length) {
        this.exit_fee_time_length = exit_fee_time_length;
    }

    public BigDecimal getExit_should_charge() {
        return exit_should_charge;
    }

    public void setExit_should_charge(BigDecimal exit_should_charge) {
        this.exit_should_charge = exit_should_charge;
    }

    public String getExit_car_pic() {
        return exit_car_pic;
    }

    public void setExit_car_pic(String exit_car_pic) {
        this.exit_car_pic = exit_car_pic;
    }

    public String getExit_plate_pic() {
        return exit_plate_pic;
    }

    public void setExit_plate_pic(String exit_plate_pic) {
        this.exit_plate_pic = exit_plate_pic;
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

    public Date getExit_fee_start_time() {
        return exit_fee_start_time;
    }

    public void setExit_fee_start_time(Date exit_fee_start_time) {
        this.exit_fee_start_time = exit_fee_start_time;
    }

    public BigDecimal getDiscount_money() {
        return discount_money;
    }

    /**
     * Any BigDecimal, including null, is stored; BigDecimal is immutable, so sharing the reference
     * cannot change the value later.
     */
    public void setDiscount_money(BigDecimal discount_money) {
        this.discount_money = discount_money;
    }

    public BigDecimal getAlready_paid() {
        return already_paid;
    }

    /**
     * Only already_paid changes; cash_pay, deduct_money and exit_should_charge keep their earlier
     * values.
     */
    public void setAlready_paid(BigDecimal already_paid) {
        this.already_paid = already_paid;
    }

    public Integer getAlready_paid_method() {
        return already_paid_method;
    }

    public void setAlready_paid_method(Integer already_paid_method) {
        this.already_paid_method = already_paid_method;
    }

    public Integer getAlready_paid_scene() {
        return already_paid_scene;
    }

    public void setAlready_paid_scene(Integer already_paid_scene) {
        this.already_paid_scene = already_paid_scene;
    }

    public Integer getAlready_paid_times() {
        return already_paid_times;
    }

    public void setAlready_paid_times(Integer already_paid_times) {
        this.already_paid_times = already_paid_times;
    }

    public Integer getAlready_paid_charge_org() {
        return already_paid_charge_org;
    }

    public void setAlready_paid_charge_org(Integer already_paid_charge_org) {
        this.already_paid_charge_org = already_paid_charge_org;
    }

    public Date getAlready_paid_time() {
        return already_paid_time;
    }

    public void setAlready_paid_time(Date already_paid_time) {
        this.already_paid_time = already_paid_time;
    }

    public BigDecimal getCash_pay() {
        return cash_pay;
    }

    public void setCash_pay(BigDecimal cash_pay) {
        this.cash_pay = cash_pay;
    }

    public BigDecimal getDeduct_money() {
        return deduct_money;
    }

    public void setDeduct_money(BigDecimal deduct_money) {
        this.deduct_money = deduct_money;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    /**
     * Returns null when no state was ever set; callers comparing with the int state constants must
     * check for null first.
     */
    public Integer getOrder_state() {
        return order_state;
    }

    /**
     * Accepts any Integer, including null and values outside 0 to 2, without a check.
     */
    public void setOrder_state(Integer order_state) {
        this.order_state = order_state;
    }

    public BigDecimal getOrder_pay_money() {
        return order_pay_money;
    }

    public void setOrder_pay_money(BigDecimal order_pay_money) {
        this.order_pay_money = order_pay_money;
    }

    public Date getOrder_pay_time() {
        return order_pay_time;
    }

    /**
     * Keeps the caller's Date reference, so mutating that Date afterwards also moves this order's
     * pay time.
     */
    public void setOrder_pay_time(Date order_pay_time) {
        this.order_pay_time = order_pay_time;
    }

    public Integer getOrder_pay_method() {
        return order_pay_method;
    }

    public void setOrder_pay_method(Integer order_pay_method) {
        this.order_pay_method = order_pay_method;
    }

    public Integer getOrder_pay_scene() {
        return order_pay_scene;
    }

    public void setOrder_pay_scene(Integer order_pay_scene) {
        this.order_pay_scene = order_pay_scene;
    }

    public Integer getOrder_charge_org() {
        return order_charge_org;
    }

    public void setOrder_charge_org(Integer order_charge_org) {
        this.order_charge_org = order_charge_org;
    }

    public Integer getOrder_pay_entry() {
        return order_pay_entry;
    }

    public void setOrder_pay_entry(Integer order_pay_entry) {
        this.order_pay_entry = order_pay_entry;
    }

    public String getOrder_des() {
        return order_des;
    }

    public void setOrder_des(String order_des) {
        this.order_des = order_des;
    }

    public String getPay_order_no() {
        return pay_order_no;
    }

    public void setPay_order_no(String pay_order_no) {
        this.pay_order_no = pay_order_no;
    }

    public String getTran_record_no() {
        return tran_record_no;
    }

    public void setTran_record_no(String tran_record_no) {
        this.tran_record_no = tran_record_no;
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
