/*
 * Holds the state of one payment order made through a dynamic QR code: transaction and order
 * identifiers, the QR text, amount, pass and vehicle details, an optional bank logo as a URL or as
 * bytes, and a status code. The object has no logic beyond field access. A new instance starts in
 * the ordering state, and callers move it through the status constants with setStatus. Time is
 * kept twice, as a Date for the order and as a separate millisecond count, and nothing here keeps
 * the two in step.
 */
package com.evrovex.carparking.fragment.mpay;

import java.math.BigDecimal;
import java.util.Date;

public class MPayMPCQrCode {
	/**
	 * The status constants are plain static ints, not an enum, so setStatus accepts any int,
	 * including values outside 0 to 4.
	 */
	public static int STATUS_ORDERING = 0;	//正在下单
	public static int STATUS_PENDING = 1;	//等待用户扫码
	public static int STATUS_SUCCESS = 2;	//支付成功
	public static int STATUS_FAILED = 3;	//支付失败
	public static int STATUS_CLOSED = 4;	//支付过程取消
	
	
	private String merchant_transaction_id;
	private Date orderTime;
	private Date passTime;
	
	private String passportNumber;
	private String passportTypeNo;
	private String carTypeNo;
	private BigDecimal payAmount;

	private String orderNo;
	private String qr_code;
	private String mastertrxid;
	
	private String bank_logo_url;
	/**
	 * The getter hands back the stored array itself, so changes to the returned bytes also change
	 * this object's logo.
	 */
	private byte[] bank_logo_data;
	
	private int status;
	
	
	/**
	 * Milliseconds stored independently of orderTime; setting one does not update the other.
	 */
	private long orderMills;


	public MPayMPCQrCode() {
		this.status = STATUS_ORDERING;
	}


	public String getMerchant_transaction_id() {
		return merchant_transaction_id;
	}


	public void setMerchant_transaction_id(String merchant_transaction_id) {
		this.merchant_transaction_id = merchant_transaction_id;
	}


	public Date getOrderTime() {
		return orderTime;
	}


	public void setOrderTime(Date orderTime) {
		this.orderTime = orderTime;
	}


	public Date getPassTime() {
		return passTime;
	}


	public void setPassTime(Date passTime) {
		this.passTime = passTime;
	}


	public String getPassportNumber() {
		return passportNumber;
	}


	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}


	public BigDecimal getPayAmount() {
		return payAmount;
	}


	public void setPayAmount(BigDecimal payAmount) {
		this.payAmount = payAmount;
	}


	public String getOrderNo() {
		return orderNo;
	}


	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}


	public String getQr_code() {
		return qr_code;
	}


	public void setQr_code(String qr_code) {
		this.qr_code = qr_code;
	}


	public String getMastertrxid() {
		return mastertrxid;
	}


	public void setMastertrxid(String mastertrxid) {
		this.mastertrxid = mastertrxid;
	}


	public String getBank_logo_url() {
		return bank_logo_url;
	}


	public void setBank_logo_url(String bank_logo_url) {
		this.bank_logo_url = bank_logo_url;
	}


	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	public String getPassportTypeNo() {
		return passportTypeNo;
	}


	public void setPassportTypeNo(String passportTypeNo) {
		this.passportTypeNo = passportTypeNo;
	}


	public String getCarTypeNo() {
		return carTypeNo;
	}


	public void setCarTypeNo(String carTypeNo) {
		this.carTypeNo = carTypeNo;
	}


	public long getOrderMills() {
		return orderMills;
	}


	public void setOrderMills(long orderMills) {
		this.orderMills = orderMills;
	}


	public byte[] getBank_logo_data() {
		return bank_logo_data;
	}


	public void setBank_logo_data(byte[] bank_logo_data) {
		this.bank_logo_data = bank_logo_data;
	}

}
