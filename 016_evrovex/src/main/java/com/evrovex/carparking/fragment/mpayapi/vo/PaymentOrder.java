/*
 * Response to a payment order query, adding plate, payment status, unpaid amount, payment QR code,
 * payment tip and a payment list to BasicResponse. Every field is a String, unlike PaymentResult,
 * which keeps the status as an Integer and the unpaid amount as a BigDecimal.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 缴费记录返回
 *
 */
public class PaymentOrder extends BasicResponse{
	/**
	 * 车牌号
	 */
	private String plate_number;
	/**
	 * 支付状态
	 */
	private String payment_status;
	/**
	 * 未支付金额 
	 */
	private String unpaid_amount;
	/**
	 * 支付二维码 
	 */
	private String payment_qr_code;
	/**
	 * 支付提示
	 */
	private String payment_tip;
	/**
	 * 缴费明细
	 */
	private String payment_list;
	
	
	public PaymentOrder() {
		super();
	}
	/**
	 * Assigns the inherited code and message fields directly and leaves every payment field null,
	 * which fits a reply that carries only a result code and message.
	 */
	public PaymentOrder(String code , String message) {
		super();
		this.code = code;
		this.message = message;
	}
	
	
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	public String getPayment_status() {
		return payment_status;
	}
	public void setPayment_status(String payment_status) {
		this.payment_status = payment_status;
	}
	public String getUnpaid_amount() {
		return unpaid_amount;
	}
	public void setUnpaid_amount(String unpaid_amount) {
		this.unpaid_amount = unpaid_amount;
	}
	public String getPayment_qr_code() {
		return payment_qr_code;
	}
	public void setPayment_qr_code(String payment_qr_code) {
		this.payment_qr_code = payment_qr_code;
	}
	public String getPayment_tip() {
		return payment_tip;
	}
	public void setPayment_tip(String payment_tip) {
		this.payment_tip = payment_tip;
	}
	/**
	 * payment_list is one string, not a list of Payment objects, so any splitting into entries
	 * happens outside this class.
	 */
	public String getPayment_list() {
		return payment_list;
	}
	public void setPayment_list(String payment_list) {
		this.payment_list = payment_list;
	}

}
