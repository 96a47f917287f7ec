/*
 * Carries one self-service payment record as a mutable bean tagged with ck_carpark_pass_self_pay,
 * grouping payment codes and amounts, the vehicle's card, plate and entry record, periodic-billing
 * totals, order and charge numbers, exit details and an entry-payment flag. Accessors store and
 * return values unchanged, and none of the amounts is computed from the others here. clone gives a
 * shallow copy in which the BigDecimal and String fields are shared immutable objects, while each
 * Date field refers to the same Date object as the original.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 自主缴费记录
 */
@Table(value = "ck_carpark_pass_self_pay")
public class CarparkPassSelfPay implements Cloneable{

   /**
    * All fields, including the BigDecimal amounts, start null rather than zero, so arithmetic on
    * an amount that was never set throws NullPointerException.
    */
   public CarparkPassSelfPay(){};

    /** id */
    private Long   id;

    /** 支付金额 */
    private BigDecimal   paid_amount;

    /** 支付方式 */
    private Integer  paid_method;

    /** 支付场景 */
    private Integer  pay_scene;

    /** 收费机构 */
    private Integer charge_org;

    /** 支付入口 */
    private Integer  pay_entry;

    /** 支付时间 */
    private Date paid_time;

    /** 预计离场时间 */
    private Date plan_leave_time;

    /** 停车卡片编号 */
    private String  passport_number;

    /** 停车卡片类型 */
    private Integer  medium_type;

    /** 入场时间 */
    private Date enter_time;

    /** 收费开始时间 */
    private Date charge_start_time;

    /** 车牌 */
    private String  plate_number;

    /** 入场记录编号 */
    private String  enter_record_no;

    /** 应收费金额 */
    private BigDecimal should_charge;

    /** 优惠金额 */
    private BigDecimal discount_money;

    /** 已支付金额 */
    private BigDecimal already_paid;

    /** 周期计费开始时间 */
    private Date period_multi_start;

    /** 周期计费中累计已收费金额 */
    private BigDecimal period_multi_received;

    /** 周期计费中累计优惠金额 */
    private BigDecimal period_multi_free;

    /** 下个周期计费开始时间 */
    private Date next_period_multi_start;

    /** 预计下个周期应收费金额 */
    private BigDecimal next_period_multi_cur;

    /** 收费时长 */
    private Integer  charge_time_length;

    /** 云端订单号 */
    private String  cloud_order_no;

    /** 生成的收费记录编号 */
    private String charge_record_no;

    /** 创建时间 */
    private Date created_time;

    /** 所属停车场 ID */
    private Integer   carpark_id;

    /** 所属方舟项目 ID */
    private Integer   project_id;

    /** 班次编号 */
    private String  duty_no;

    /** 支付优惠 JSON 字符串 */
    private String  discounts_json;

    /** 离场时间 */
    private Date exit_time;

    /** 离场流水号 */
    private String  exit_record_no;

    /** 是否属于入场缴费 */
    private Integer   enter_pay;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * paid_amount is kept as given and is not tied to should_charge, discount_money or
     * already_paid by any code here; should_charge 20.00, discount_money 5.00 and already_paid
     * 10.00 can sit beside any paid_amount value.
     */
    public BigDecimal getPaid_amount() {
        return paid_amount;
    }

    public void setPaid_amount(BigDecimal paid_amount) {
        this.paid_amount = paid_amount;
    }

    /**
     * paid_method, pay_scene, charge_org and pay_entry are four separate Integer codes, each
     * stored as given with no range check.
     */
    public Integer getPaid_method() {
        return paid_method;
    }

    public void setPaid_method(Integer paid_method) {
        this.paid_method = paid_method;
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

    public Date getPaid_time() {
        return paid_time;
    }

    public void setPaid_time(Date paid_time) {
        this.paid_time = paid_time;
    }

    public Date getPlan_leave_time() {
        return plan_leave_time;
    }

    public void setPlan_leave_time(Date plan_leave_time) {
        this.plan_leave_time = plan_leave_time;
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

    public Date getEnter_time() {
        return enter_time;
    }

    public void setEnter_time(Date enter_time) {
        this.enter_time = enter_time;
    }

    /**
     * charge_start_time is held apart from enter_time, so the two can differ; the class does not
     * derive one from the other.
     */
    public Date getCharge_start_time() {
        return charge_start_time;
    }

    public void setCharge_start_time(Date charge_start_time) {
        this.charge_start_time = charge_start_time;
    }

    public String getPlate_number() {
        return plate_number;
    }

    public void setPlate_number(String plate_number) {
        this.plate_number = plate_number;
    }

    public String getEnter_record_no() {
        return enter_record_no;
    }

    public void setEnter_record_no(String enter_record_no) {
        this.enter_record_no = enter_record_no;
    }

    /**
     * No field holds a remaining amount such as should_charge minus discount_money minus
     * already_paid (20.00 - 5.00 - 10.00 = 5.00); a caller computing it needs null checks first,
     * since each may be unset.
     */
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

    public BigDecimal getAlready_paid() {
        return already_paid;
    }

    public void setAlready_paid(BigDecimal already_paid) {
        this.already_paid = already_paid;
    }

    /**
     * The period_multi fields hold the current cycle's start and totals and the next_period_multi
     * fields the next cycle's; each setter writes only its own field, so nothing here rolls
     * next-cycle values into the current ones.
     */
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

    /**
     * The unit of charge_time_length is not fixed here, and it is not computed from
     * charge_start_time.
     */
    public Integer getCharge_time_length() {
        return charge_time_length;
    }

    public void setCharge_time_length(Integer charge_time_length) {
        this.charge_time_length = charge_time_length;
    }

      public String getCloud_order_no() {
          return cloud_order_no;
      }

    public void setCloud_order_no(String cloud_order_no) {
        this.cloud_order_no = cloud_order_no;
    }

    public String getCharge_record_no() {
        return charge_record_no;
    }

    public void setCharge_record_no(String charge_record_no) {
        this.charge_record_no = charge_record_no;
    }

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

    public String getDuty_no() {
        return duty_no;
    }

    public void setDuty_no(String duty_no) {
        this.duty_no = duty_no;
    }


    /**
     * Returns the JSON text as stored; the class neither parses nor validates it, so malformed
     * text is only noticed by the code that reads it.
     */
    public String getDiscounts_json() {
        return discounts_json;
    }

    public void setDiscounts_json(String discounts_json) {
        this.discounts_json = discounts_json;
    }

    public Date getExit_time() {
        return exit_time;
    }

    public void setExit_time(Date exit_time) {
        this.exit_time = exit_time;
    }

    /**
     * exit_time and exit_record_no are set separately from the entry fields and start null.
     */
    public String getExit_record_no() {
        return exit_record_no;
    }

    public void setExit_record_no(String exit_record_no) {
        this.exit_record_no = exit_record_no;
    }

    /**
     * enter_pay is an Integer, not a Boolean, so it can hold null or any code value; the class
     * does not limit it to two states.
     */
    public Integer getEnter_pay() {
        return enter_pay;
    }

    public void setEnter_pay(Integer enter_pay) {
        this.enter_pay = enter_pay;
    }



    /**
     * Returns a shallow field-by-field copy from Object.clone; the copy shares each Date instance
     * with the original, so calling setTime on one changes the other, while replacing a Date
     * through a setter affects only that object.
     */
    @Override
    public CarparkPassSelfPay clone() {
        // CloneNotSupportedException is checked and must be caught; because the class implements
        // Cloneable, Object.clone does not throw it here, and the catch only rethrows it as an
        // unchecked RuntimeException that keeps the message and cause.
        try {
          return (CarparkPassSelfPay) super.clone();
        } catch (CloneNotSupportedException e) {
             throw  new RuntimeException(e.getMessage(),e);
        }
    }
}
