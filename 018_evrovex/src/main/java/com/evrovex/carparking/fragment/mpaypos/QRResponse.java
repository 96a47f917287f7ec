/*
 * A plain holder for the fields of a QR payment result, every one a String, with a getter and
 * setter each and no checks or conversion. Two ID pairs are kept side by side, one for the bank
 * and one for MPAY, and the amount is held twice, once in MYR and once in RMB. Nothing here links
 * or converts these values, so a setter changes only its own field.
 */
package com.evrovex.carparking.fragment.mpaypos;

public class QRResponse {
	/**
	 * The issuer type is stored as raw text; this class defines no set of allowed values.
	 */
	private String qrIssuerType;
	
	private String bankTerminalID;
	private String bankMerchantID;
	/**
	 * Kept apart from the bank IDs above, so each pair can be set or read on its own.
	 */
	private String mpayMerchantID;
	private String mpayTerminalID;
	
	/**
	 * Date and time are two separate strings and are never parsed here.
	 */
	private String transactionDate;
	private String transactionTime;
	private String traceNumber;
	private String qrRefID;
	private String qrUserID;
	
	private String authNo;
	/**
	 * Both amounts are strings, not numbers, and neither is derived from the other, so each must
	 * be set on its own.
	 */
	private String amountMYR;
	private String amountRMB;
	public String getQrIssuerType() {
		return qrIssuerType;
	}
	public void setQrIssuerType(String qrIssuerType) {
		this.qrIssuerType = qrIssuerType;
	}
	public String getBankTerminalID() {
		return bankTerminalID;
	}
	public void setBankTerminalID(String bankTerminalID) {
		this.bankTerminalID = bankTerminalID;
	}
	public String getBankMerchantID() {
		return bankMerchantID;
	}
	public void setBankMerchantID(String bankMerchantID) {
		this.bankMerchantID = bankMerchantID;
	}
	public String getMpayMerchantID() {
		return mpayMerchantID;
	}
	public void setMpayMerchantID(String mpayMerchantID) {
		this.mpayMerchantID = mpayMerchantID;
	}
	public String getMpayTerminalID() {
		return mpayTerminalID;
	}
	public void setMpayTerminalID(String mpayTerminalID) {
		this.mpayTerminalID = mpayTerminalID;
	}
	public String getTransactionDate() {
		return transactionDate;
	}
	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}
	public String getTransactionTime() {
		return transactionTime;
	}
	public void setTransactionTime(String transactionTime) {
		this.transactionTime = transactionTime;
	}
	public String getTraceNumber() {
		return traceNumber;
	}
	public void setTraceNumber(String traceNumber) {
		this.traceNumber = traceNumber;
	}
	public String getQrRefID() {
		return qrRefID;
	}
	public void setQrRefID(String qrRefID) {
		this.qrRefID = qrRefID;
	}
	public String getQrUserID() {
		return qrUserID;
	}
	public void setQrUserID(String qrUserID) {
		this.qrUserID = qrUserID;
	}
	public String getAuthNo() {
		return authNo;
	}
	public void setAuthNo(String authNo) {
		this.authNo = authNo;
	}
	public String getAmountMYR() {
		return amountMYR;
	}
	public void setAmountMYR(String amountMYR) {
		this.amountMYR = amountMYR;
	}
	public String getAmountRMB() {
		return amountRMB;
	}
	public void setAmountRMB(String amountRMB) {
		this.amountRMB = amountRMB;
	}
	
	

}
