/*
 * Payment callback payload on top of BasicVo: plate, entry time, parking record number, and the
 * paid order's number, status, source, amount, method, method name, payment time and exit time
 * limit. Every field is a String, so times and amounts are kept as the text received and are not
 * parsed, range-checked or validated here. PayNotifyRequest declares the same eleven fields with
 * the same accessors, so copying between the two is a field-by-field transfer with no conversion.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 支付回调数据起信息
 *
 */
public class PayNotifyMessage extends  BasicVo{
	
	/**
	 * 车牌号
	 */
	private String plate_number ;
	/**
	 * 入场时间
	 */
	private String entry_time;
	/**
	 * 停车记录编号
	 */
	private String parking_record_no;
	/**
	 * 付款订单编号
	 */
	private String payment_order_no;
	/**
	 * 支付状态
	 */
	private String payment_status;
	/**
	 * 支付来源 
	 */
	private String payment_source;
	/**
	 * 支付金额 
	 */
	private String payment_amount;
	/**
	 * 支付方式
	 */
	private String payment_method;
	/**
	 * 支付方式名称
	 */
	private String payment_method_name;
	/**
	 * 支付时间
	 */
	private String payment_time;
	/**
	 * 离场限制时间
	 */
	private String exit_time_limit;
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	/**
	 * entry_time, payment_time and exit_time_limit are plain strings with no format fixed by this
	 * class, so comparing them as times needs parsing outside it.
	 */
	public String getEntry_time() {
		return entry_time;
	}
	public void setEntry_time(String entry_time) {
		this.entry_time = entry_time;
	}
	public String getParking_record_no() {
		return parking_record_no;
	}
	public void setParking_record_no(String parking_record_no) {
		this.parking_record_no = parking_record_no;
	}
	public String getPayment_order_no() {
		return payment_order_no;
	}
	public void setPayment_order_no(String payment_order_no) {
		this.payment_order_no = payment_order_no;
	}
	/**
	 * payment_status is a String here, while PaymentResult keeps its payment_status as an Integer,
	 * so moving a status between the two needs a conversion that can fail on non-numeric text.
	 */
	public String getPayment_status() {
		return payment_status;
	}
	public void setPayment_status(String payment_status) {
		this.payment_status = payment_status;
	}
	public String getPayment_source() {
		return payment_source;
	}
	public void setPayment_source(String payment_source) {
		this.payment_source = payment_source;
	}
	/**
	 * payment_amount is text, so turning it into a number is left to the caller, and a blank or
	 * malformed value only causes an error at that point.
	 */
	public String getPayment_amount() {
		return payment_amount;
	}
	public void setPayment_amount(String payment_amount) {
		this.payment_amount = payment_amount;
	}
	public String getPayment_method() {
		return payment_method;
	}
	public void setPayment_method(String payment_method) {
		this.payment_method = payment_method;
	}
	public String getPayment_method_name() {
		return payment_method_name;
	}
	public void setPayment_method_name(String payment_method_name) {
		this.payment_method_name = payment_method_name;
	}
	public String getPayment_time() {
		return payment_time;
	}
	public void setPayment_time(String payment_time) {
		this.payment_time = payment_time;
	}
	/**
	 * exit_time_limit is stored independently of payment_time; nothing here checks that the limit
	 * falls after the payment.
	 */
	public String getExit_time_limit() {
		return exit_time_limit;
	}
	public void setExit_time_limit(String exit_time_limit) {
		this.exit_time_limit = exit_time_limit;
	}

}
