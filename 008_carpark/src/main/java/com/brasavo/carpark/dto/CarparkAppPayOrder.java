/*
 * Data holder for one row of ck_carpark_app_pay_order, a vehicle payment order such as an exit fee
 * or a no-plate vehicle fee. It records who pays and for which car park and project, the vehicle
 * and pass being paid for, and the fee breakdown. It also holds the purchased period, the order
 * lifecycle and expiry, payment channel and merchant identifiers, and refund and invoice details.
 * The ORDER_STATE constants name the codes kept in order_state. Every accessor only reads or
 * writes one field, with no checks, rounding or derived values, so keeping the money fields
 * consistent with each other and with the state falls to the callers that fill this object.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

/*
 * 车辆的订单(包括出场缴费单和无牌车缴费单，单次/月票/储值/优惠券)
 */
@Table("ck_carpark_app_pay_order")
public class CarparkAppPayOrder {
    /**
     * Order state codes 0 to 4, running from not yet created through created and paid to refunded
     * or closed. Because order_state is an Integer, a null state is distinct from
     * ORDER_STATE_UNCREATE (0).
     */
    public static final int ORDER_STATE_UNCREATE = 0;
    public static final int ORDER_STATE_CREATED = 1;
    public static final int ORDER_STATE_PAY_SUCCESS = 2;
    public static final int ORDER_STATE_PAY_REFUND = 3;
    public static final int ORDER_STATE_PAY_CLOSED = 4;

    /**
     * Long primary key, while carpark_id and project_id are Integer, so the ids are not
     * interchangeable without conversion.
     */
    private Long id;
    /**
     * order_no, out_order_no and third_order_no are three separate order numbers stored side by
     * side. None is derived from another here, so each must be set on its own.
     */
    private String order_no;
    private String user_id;
    private Integer carpark_id;
    private Integer project_id;
    private String service_type_no;
    private Integer order_type;
    private String plate_number;
    private String passport_number;
    private Integer medium_type;
    /**MonthCardPassType    0:月票/储值；1：免费；2：临时 **/
    private Integer pass_type;
    private String passport_type_no;
    private String passport_type_name;
    private String car_type_no;
    private String car_type_name;
    private String enter_record_no;
    private Date enter_time;// 订单无，为null
    /**
     * The money fields are all BigDecimal, so comparing them with equals also compares scale. For
     * example, new BigDecimal("5.0").equals(new BigDecimal("5.00")) is false while compareTo
     * returns 0, so amount checks should use compareTo.
     */
    private BigDecimal should_charge;// 前端需要显示总费用
    private BigDecimal period_multi_free;// 时段多免费
    private BigDecimal discount_fee;
    private BigDecimal already_paid;
    /**
     * charge_start_time and charge_time_len are independent fields, and this class never derives
     * one from the other or from enter_time.
     */
    private Date charge_start_time;
    private Integer charge_time_len;
    /**
     * buy_quantity, buy_unit, start_date and end_date describe a purchased period, but they are
     * stored independently, so nothing here ties end_date to start_date plus the quantity in
     * units.
     */
    private Integer buy_quantity;
    private Integer buy_unit;
    private Date start_date;
    private Date end_date;
    /**
     * total_money, coupon_money, activity_discount and order_money are kept as given. order_money
     * is not computed from the others, so a caller changing a discount must also update
     * order_money itself.
     */
    private BigDecimal total_money;
    private String coupon_code;
    private BigDecimal coupon_money;
    private String activity_code;
    private BigDecimal activity_discount;
    private BigDecimal order_money;// 前端需要显示减掉优惠减掉多免费的金额
    private String out_order_no;
    /**
     * order_data and the other *_data String fields hold raw payloads stored without any parsing
     * or validation in this class.
     */
    private String order_data;
    /**
     * expire_time is only stored, and nothing in this class compares it with the current time or
     * changes order_state when it passes.
     */
    private Date expire_time;
    private Date created_time;
    /**
     * order_state is an Integer compared against int constants, so == unboxes it and throws
     * NullPointerException when the state is still null.
     */
    private Integer order_state;
    private Date pay_success_time;
    private String third_order_no;
    /**
     * total_fee and pay_amount are kept as two separate amounts, and no relation between them or
     * to order_money is enforced here.
     */
    private BigDecimal total_fee;// 支付的费用
    private BigDecimal pay_amount;
    private String pay_result_data;
    private String pay_code;
    /**
     * mch_id, app_id, sub_appid and sub_mch_id hold the merchant and application identifiers used
     * for the payment, each set independently.
     */
    private String mch_id;
    private String app_id;
    private String sub_appid;
    private String sub_mch_id;
    /**
     * pay_channel_id, pay_app_type and pay_channel_type are plain Integer codes with no constants
     * defined in this class.
     */
    private Integer pay_channel_id;
    private Integer pay_app_type;
    private Integer pay_channel_type;
    private Integer pay_method; //仅线下支付
    private Integer pay_scene; //仅线下支付
    private Integer charge_org; //仅线下支付，收费员在出门时收取
    private Integer pay_entry; //entrance handheld

    /**
     * The refund fields are set separately from order_state, so recording a refund does not by
     * itself move the order to ORDER_STATE_PAY_REFUND (3).
     */
    private BigDecimal refund_amount;
    private Date refund_time;
    /*
        1 微信退款
        2 支付宝退款
        3 其他
     */
    private Integer refund_channel_type;
    private String refund_no;
    private Date refund_request_time;

    /**
     * refund_state has no named codes in this class, unlike order_state, so its values are
     * whatever the callers agree on.
     */
    private Integer refund_state;
    private String refund_request_data;
    private String refund_response_data;

    // 开票信息
    private Integer invoice_able; // 0无用, 1 可以开票
    /**
     * invoice_money is its own amount and is not tied here to pay_amount, total_fee or
     * refund_amount.
     */
    private BigDecimal invoice_money;
    private Integer invoice_status;   // 0无用, 1 已开票
    private String invoice_cloud_no;
    private Integer invoice_config_id;
    /**
     * Like the other Date fields, invoice_deadline is returned by reference, so changing the
     * returned Date changes this order.
     */
    private Date invoice_deadline;

    public Long getId() {
        return this.id;
    }

    public void setId(Long inId) {
        this.id = inId;
    }

    public String getOrder_no() {
        return this.order_no;
    }

    public void setOrder_no(String inOrderNo) {
        this.order_no = inOrderNo;
    }

    public String getUser_id() {
        return this.user_id;
    }

    public void setUser_id(String inUserId) {
        this.user_id = inUserId;
    }

    public Integer getCarpark_id() {
        return this.carpark_id;
    }

    public void setCarpark_id(Integer inCarparkId) {
        this.carpark_id = inCarparkId;
    }

    public Integer getProject_id() {
        return this.project_id;
    }

    public void setProject_id(Integer inProjectId) {
        this.project_id = inProjectId;
    }

    public String getService_type_no() {
        return this.service_type_no;
    }

    public void setService_type_no(String inServiceTypeNo) {
        this.service_type_no = inServiceTypeNo;
    }

    public Integer getOrder_type() {
        return this.order_type;
    }

    public void setOrder_type(Integer inOrderType) {
        this.order_type = inOrderType;
    }

    public String getPlate_number() {
        return this.plate_number;
    }

    public void setPlate_number(String inPlateNumber) {
        this.plate_number = inPlateNumber;
    }

    public String getPassport_number() {
        return this.passport_number;
    }

    public void setPassport_number(String inPassportNumber) {
        this.passport_number = inPassportNumber;
    }

    public Integer getMedium_type() {
        return this.medium_type;
    }

    public void setMedium_type(Integer inMediumType) {
        this.medium_type = inMediumType;
    }

    public Integer getPass_type() {
        return this.pass_type;
    }

    public void setPass_type(Integer inPassType) {
        this.pass_type = inPassType;
    }

    public String getPassport_type_no() {
        return this.passport_type_no;
    }

    public void setPassport_type_no(String inPassportTypeNo) {
        this.passport_type_no = inPassportTypeNo;
    }

    public String getPassport_type_name() {
        return this.passport_type_name;
    }

    public void setPassport_type_name(String inPassportTypeName) {
        this.passport_type_name = inPassportTypeName;
    }

    public String getCar_type_no() {
        return this.car_type_no;
    }

    public void setCar_type_no(String inCarTypeNo) {
        this.car_type_no = inCarTypeNo;
    }

    public String getCar_type_name() {
        return this.car_type_name;
    }

    public void setCar_type_name(String inCarTypeName) {
        this.car_type_name = inCarTypeName;
    }

    public String getEnter_record_no() {
        return this.enter_record_no;
    }

    public void setEnter_record_no(String inEnterRecordNo) {
        this.enter_record_no = inEnterRecordNo;
    }

    public Date getEnter_time() {
        return this.enter_time;
    }

    public void setEnter_time(Date inEnterTime) {
        this.enter_time = inEnterTime;
    }

    /**
     * BigDecimal is immutable, so returning the field directly lets a caller change nothing in
     * this object. The Date getters such as getEnter_time differ because they return the stored
     * mutable instance.
     */
    public BigDecimal getShould_charge() {
        return this.should_charge;
    }

    public void setShould_charge(BigDecimal inShouldCharge) {
        this.should_charge = inShouldCharge;
    }

    public BigDecimal getPeriod_multi_free() {
        return this.period_multi_free;
    }

    public void setPeriod_multi_free(BigDecimal inPeroidMultiFree) {
        this.period_multi_free = inPeroidMultiFree;
    }

    public BigDecimal getDiscount_fee() {
        return this.discount_fee;
    }

    public void setDiscount_fee(BigDecimal inDiscountFee) {
        this.discount_fee = inDiscountFee;
    }

    public BigDecimal getAlready_paid() {
        return this.already_paid;
    }

    public void setAlready_paid(BigDecimal inAlreadyPaid) {
        this.already_paid = inAlreadyPaid;
    }

    public Date getCharge_start_time() {
        return this.charge_start_time;
    }

    public void setCharge_start_time(Date inChargeStartTime) {
        this.charge_start_time = inChargeStartTime;
    }

    public Integer getCharge_time_len() {
        return this.charge_time_len;
    }

    public void setCharge_time_len(Integer inChargeTimeLen) {
        this.charge_time_len = inChargeTimeLen;
    }

    public Integer getBuy_quantity() {
        return this.buy_quantity;
    }

    public void setBuy_quantity(Integer inBuyQuantity) {
        this.buy_quantity = inBuyQuantity;
    }

    public Integer getBuy_unit() {
        return buy_unit;
    }

    public void setBuy_unit(Integer buy_unit) {
        this.buy_unit = buy_unit;
    }

    public Date getStart_date() {
        return this.start_date;
    }

    public void setStart_date(Date inStartDate) {
        this.start_date = inStartDate;
    }

    public Date getEnd_date() {
        return this.end_date;
    }

    public void setEnd_date(Date inEndDate) {
        this.end_date = inEndDate;
    }

    public BigDecimal getTotal_money() {
        return this.total_money;
    }

    public void setTotal_money(BigDecimal inTotalMoney) {
        this.total_money = inTotalMoney;
    }

    public String getCoupon_code() {
        return this.coupon_code;
    }

    public void setCoupon_code(String inCouponCode) {
        this.coupon_code = inCouponCode;
    }

    public BigDecimal getCoupon_money() {
        return this.coupon_money;
    }

    public void setCoupon_money(BigDecimal inCouponMoney) {
        this.coupon_money = inCouponMoney;
    }

    public String getActivity_code() {
        return this.activity_code;
    }

    public void setActivity_code(String inActivityCode) {
        this.activity_code = inActivityCode;
    }

    public BigDecimal getActivity_discount() {
        return this.activity_discount;
    }

    public void setActivity_discount(BigDecimal inActivityDiscount) {
        this.activity_discount = inActivityDiscount;
    }

    public BigDecimal getOrder_money() {
        return this.order_money;
    }

    public void setOrder_money(BigDecimal inOrderMoney) {
        this.order_money = inOrderMoney;
    }

    public String getOut_order_no() {
        return this.out_order_no;
    }

    public void setOut_order_no(String inOutOrderNo) {
        this.out_order_no = inOutOrderNo;
    }

    public String getOrder_data() {
        return this.order_data;
    }

    public void setOrder_data(String inOrderData) {
        this.order_data = inOrderData;
    }

    public Date getExpire_time() {
        return this.expire_time;
    }

    public void setExpire_time(Date inExpireTime) {
        this.expire_time = inExpireTime;
    }

    public Date getCreated_time() {
        return this.created_time;
    }

    public void setCreated_time(Date inCreatedTime) {
        this.created_time = inCreatedTime;
    }

    public Integer getOrder_state() {
        return this.order_state;
    }

    /**
     * Accepts any Integer, including null and values outside 0 to 4, and enforces no order between
     * states. A move such as PAY_CLOSED (4) back to CREATED (1) is therefore stored as given.
     */
    public void setOrder_state(Integer inOrderState) {
        this.order_state = inOrderState;
    }

    public Date getPay_success_time() {
        return pay_success_time;
    }

    public void setPay_success_time(Date pay_success_time) {
        this.pay_success_time = pay_success_time;
    }

    public String getThird_order_no() {
        return this.third_order_no;
    }

    public void setThird_order_no(String inThirdOrderNo) {
        this.third_order_no = inThirdOrderNo;
    }

    public BigDecimal getTotal_fee() {
        return this.total_fee;
    }

    public void setTotal_fee(BigDecimal inTotalFee) {
        this.total_fee = inTotalFee;
    }

    public BigDecimal getPay_amount() {
        return this.pay_amount;
    }

    public void setPay_amount(BigDecimal inPayAmount) {
        this.pay_amount = inPayAmount;
    }

    public String getPay_result_data() {
        return this.pay_result_data;
    }

    public void setPay_result_data(String inPayResultData) {
        this.pay_result_data = inPayResultData;
    }

    public String getPay_code() {
        return this.pay_code;
    }

    public void setPay_code(String inPayCode) {
        this.pay_code = inPayCode;
    }

    public String getMch_id() {
        return this.mch_id;
    }

    public void setMch_id(String inMchId) {
        this.mch_id = inMchId;
    }

    public String getApp_id() {
        return this.app_id;
    }

    public void setApp_id(String inAppId) {
        this.app_id = inAppId;
    }

    public String getSub_appid() {
        return this.sub_appid;
    }

    public void setSub_appid(String inSubAppid) {
        this.sub_appid = inSubAppid;
    }

    public String getSub_mch_id() {
        return this.sub_mch_id;
    }

    public void setSub_mch_id(String inSubMchId) {
        this.sub_mch_id = inSubMchId;
    }

    public Integer getPay_channel_id() {
        return this.pay_channel_id;
    }

    public void setPay_channel_id(Integer inPayChannelId) {
        this.pay_channel_id = inPayChannelId;
    }

    public Integer getPay_app_type() {
        return pay_app_type;
    }

    public void setPay_app_type(Integer pay_app_type) {
        this.pay_app_type = pay_app_type;
    }

    public Integer getPay_channel_type() {
        return pay_channel_type;
    }

    public void setPay_channel_type(Integer pay_channel_type) {
        this.pay_channel_type = pay_channel_type;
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

    public BigDecimal getRefund_amount() {
        return refund_amount;
    }

    public void setRefund_amount(BigDecimal refund_amount) {
        this.refund_amount = refund_amount;
    }

    public Date getRefund_time() {
        return refund_time;
    }

    public void setRefund_time(Date refund_time) {
        this.refund_time = refund_time;
    }

    public Integer getRefund_channel_type() {
        return refund_channel_type;
    }

    public void setRefund_channel_type(Integer refund_channel_type) {
        this.refund_channel_type = refund_channel_type;
    }

    public String getRefund_no() {
        return refund_no;
    }

    public void setRefund_no(String refund_no) {
        this.refund_no = refund_no;
    }

    public Date getRefund_request_time() {
        return refund_request_time;
    }

    public void setRefund_request_time(Date refund_request_time) {
        this.refund_request_time = refund_request_time;
    }

    public Integer getRefund_state() {
        return refund_state;
    }

    /**
     * Accepts any Integer or null. Because refund_state has no constants here, callers must agree
     * on its codes themselves.
     */
    public void setRefund_state(Integer refund_state) {
        this.refund_state = refund_state;
    }

    public String getRefund_request_data() {
        return refund_request_data;
    }

    public void setRefund_request_data(String refund_request_data) {
        this.refund_request_data = refund_request_data;
    }

    public String getRefund_response_data() {
        return refund_response_data;
    }

    public void setRefund_response_data(String refund_response_data) {
        this.refund_response_data = refund_response_data;
    }

    public Integer getInvoice_able() {
        return invoice_able;
    }

    public void setInvoice_able(Integer invoice_able) {
        this.invoice_able = invoice_able;
    }

    public BigDecimal getInvoice_money() {
        return invoice_money;
    }

    public void setInvoice_money(BigDecimal invoice_money) {
        this.invoice_money = invoice_money;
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

    public void setInvoice_cloud_no(String invoice_cloud_no) {
        this.invoice_cloud_no = invoice_cloud_no;
    }

    public Integer getInvoice_config_id() {
        return invoice_config_id;
    }

    public void setInvoice_config_id(Integer invoice_config_id) {
        this.invoice_config_id = invoice_config_id;
    }

    public Date getInvoice_deadline() {
        return invoice_deadline;
    }

    public void setInvoice_deadline(Date invoice_deadline) {
        this.invoice_deadline = invoice_deadline;
    }
}
