/*
 * Holds the outcome of one car park payment attempt: a status string, a message, the channel and
 * car park ids, and the related CarparkPassSelfPay record, all read and written through plain
 * getters and setters.
 */
package com.brasavo.carpark.senseless.pay;

import com.brasavo.carpark.dto.CarparkPassSelfPay;

public class SencelessPayResult{
	
	
	/**
	 * Leaves every field at null or 0 so that it can be filled through the setters.
	 */
	public SencelessPayResult() {
		super();
	}
	/**等待支付结果中*/
	public static final String RESULT_WAIT_PAY_RESULT="WAIT_PAY_RESULT";
	/**无感支付成功*/
	public static final String RESULT_SUCCESS="SUCCESS";
	/**无感支付失败*/
	public static final String RESULT_FAIL="FAIL";
	/**无感支付请求异常*/
	public static final String RESULT_ERROR="ERROR";
	/**
	 * Sets only status and message; the ids stay 0 and passSelfPay stays null until set.
	 */
	public SencelessPayResult(String payResult, String payMsg) {
		super();
		this.payResult = payResult;
		this.payMsg = payMsg;
	}
	/**
	 * Nothing here limits payResult to the RESULT_ constants, so any string can be stored.
	 */
	private String payResult;
	private String payMsg;
	private int payChanelId;
	private int carparkId;
	private CarparkPassSelfPay passSelfPay ;
	
	public String getPayResult() {
		return payResult;
	}
	public void setPayResult(String payResult) {
		this.payResult = payResult;
	}
	public String getPayMsg() {
		return payMsg;
	}
	public void setPayMsg(String payMsg) {
		this.payMsg = payMsg;
	}
	public int getPayChanelId() {
		return payChanelId;
	}
	public void setPayChanelId(int payChanelId) {
		this.payChanelId = payChanelId;
	}
	public int getCarparkId() {
		return carparkId;
	}
	public void setCarparkId(int carparkId) {
		this.carparkId = carparkId;
	}
	public CarparkPassSelfPay getPassSelfPay() {
		return passSelfPay;
	}
	public void setPassSelfPay(CarparkPassSelfPay passSelfPay) {
		this.passSelfPay = passSelfPay;
	}
}
