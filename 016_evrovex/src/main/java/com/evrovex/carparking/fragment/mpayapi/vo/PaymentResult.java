/*
 * Result of getting a payment order number, built on ResultResponse. It adds its own returnCode
 * and returnMessage, a CarparkPassSelfPay object, the plate, an Integer payment status, a
 * BigDecimal unpaid amount, a QR code, a tip and a list of self-pay numbers. Unlike PaymentOrder,
 * the status and amount here are typed values rather than text.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.framework.transfer.ResultResponse;

import java.math.BigDecimal;
import java.util.List;

/**
 * 获取付款订单号返回
 *
 */
public class PaymentResult extends ResultResponse{
	
	/**
	 * 返回码
	 */
	private String returnCode;
	/**
	 * 返回信息
	 */
	private String returnMessage;
	
	/**
	 * Holds the CarparkPassSelfPay reference it is given; the object is shared with the caller,
	 * not copied.
	 */
	private CarparkPassSelfPay selfPay ;
	/**
	 *车牌号 
	 */
	private String plate_number;
	/**
	 * 付款状态
	 */
	private Integer payment_status;
	/**
	 * 未支付金额
	 */
	private BigDecimal unpaid_amount;
	/**
	 * 缴费二维码
	 */
	private String payment_qr_code;
	/**
	 * 缴费提示
	 */
	private String payment_tip;
	
	/**
	 * 自助缴费单号列表
	 */
	private List<String>  newSelfPayNos ;
	
	
	
	public CarparkPassSelfPay getSelfPay() {
		return selfPay;
	}
	public void setSelfPay(CarparkPassSelfPay selfPay) {
		this.selfPay = selfPay;
	}
	public String getPlate_number() {
		return plate_number;
	}
	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
	public Integer getPayment_status() {
		return payment_status;
	}
	public void setPayment_status(Integer payment_status) {
		this.payment_status = payment_status;
	}
	/**
	 * BigDecimal keeps exact decimals. Compare amounts with compareTo, because equals also
	 * compares scale, so 5.0 and 5.00 are not equal under equals.
	 */
	public BigDecimal getUnpaid_amount() {
		return unpaid_amount;
	}
	public void setUnpaid_amount(BigDecimal unpaid_amount) {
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
	 * returnCode and returnMessage are private fields declared in this class, so these accessors
	 * read and write only them.
	 */
	public String getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	public String getReturnMessage() {
		return returnMessage;
	}
	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}
	/**
	 * Returns the stored list itself, not a copy, so a caller that adds to it changes this result;
	 * the list is null until setNewSelfPayNos is called.
	 */
	public List<String> getNewSelfPayNos() {
		return newSelfPayNos;
	}
	public void setNewSelfPayNos(List<String> newSelfPayNos) {
		this.newSelfPayNos = newSelfPayNos;
	}
	
}
