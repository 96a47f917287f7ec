/*
 * Single payment entry holding order number, payment time, amount, source, method, method name and
 * exit time limit, all as strings. It extends nothing and has no plate or parking record number,
 * so it does not by itself say which parking stay it belongs to. toString prints all seven fields
 * in declaration order.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 缴费记录
 *
 */
public class Payment {
	/**
	 * 付款订单号
	 */
	private String payment_order_no;
	/**
	 * 支付时间
	 */
	private String payment_time;
	/**
	 * 支付金额
	 */
	private String payment_amount;
	/**
	 * 支付来源
	 */
	private String payment_source;
	/**
	 * 支付方式
	 */
	private String payment_method;
	/**
	 * 支付方式名称
	 */
	private String payment_method_name;
	/**
	 * 离场限制时间
	 */
	private String exit_time_limit;
	
	
	/**
	 * Setters here store the value as passed, null included, so a Payment can hold any mix of set
	 * and unset fields.
	 */
	public String getPayment_order_no() {
		return payment_order_no;
	}
	public void setPayment_order_no(String payment_order_no) {
		this.payment_order_no = payment_order_no;
	}
	public String getPayment_time() {
		return payment_time;
	}
	public void setPayment_time(String payment_time) {
		this.payment_time = payment_time;
	}
	public String getPayment_amount() {
		return payment_amount;
	}
	public void setPayment_amount(String payment_amount) {
		this.payment_amount = payment_amount;
	}
	public String getPayment_source() {
		return payment_source;
	}
	public void setPayment_source(String payment_source) {
		this.payment_source = payment_source;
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
	public String getExit_time_limit() {
		return exit_time_limit;
	}
	public void setExit_time_limit(String exit_time_limit) {
		this.exit_time_limit = exit_time_limit;
	}
	/**
	 * StringBuilder writes a null String as the text null, so toString never throws on unset
	 * fields. For example, with only payment_order_no set to A1 it returns "Payment
	 * [payment_order_no=A1, payment_time=null, payment_amount=null, payment_source=null,
	 * payment_method=null, payment_method_name=null, exit_time_limit=null]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Payment [payment_order_no=");
		builder.append(payment_order_no);
		builder.append(", payment_time=");
		builder.append(payment_time);
		builder.append(", payment_amount=");
		builder.append(payment_amount);
		builder.append(", payment_source=");
		builder.append(payment_source);
		builder.append(", payment_method=");
		builder.append(payment_method);
		builder.append(", payment_method_name=");
		builder.append(payment_method_name);
		builder.append(", exit_time_limit=");
		builder.append(exit_time_limit);
		builder.append("]");
		return builder.toString();
	}
	
	
}
