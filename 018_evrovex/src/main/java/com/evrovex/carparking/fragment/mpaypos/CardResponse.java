/*
 * A plain holder for the fields of a card payment result, every one a String, with a getter and
 * setter each and no checks or conversion. Three fields carry Gson @SerializedName annotations, so
 * their JSON keys are the upper-case names "AID", "APP" and "TC", while every other field keeps
 * its own field name as its key. Any field missing from the input stays null, and setters store
 * exactly what they are given.
 */
package com.evrovex.carparking.fragment.mpaypos;

import com.google.gson.annotations.SerializedName;

public class CardResponse {
	private String approvalCode;

	/**
	 * Held as text, not as a boolean, so callers get the raw string and must compare it as a
	 * string.
	 */
	private String isDiscounted;
	private String traceNumber;
	private String merchantInfo;

	private String bankTerminalID;
	private String bankMerchantID;
	private String cardIssuerName;
	/**
	 * Stored exactly as received; this class does no masking, formatting or length check on the
	 * card number.
	 */
	private String cardNumber;
	private String expiryDate;

	private String batchNumber;
	/**
	 * Date and time are two separate strings with no parsing here, so their format is whatever the
	 * sender supplied.
	 */
	private String transactionDate;
	private String transactionTime;
	private String retrievalReferenceNumber;
	private String cardIssuerID;

	private String cardHolderName;
	/**
	 * Gson reads and writes this field under the key "AID", so renaming the Java field keeps the
	 * JSON key, while editing the annotation changes it.
	 */
	@SerializedName("AID")
	private String aid;
	/**
	 * Mapped to the JSON key "APP" rather than "app", by the same annotation rule as aid.
	 */
	@SerializedName("APP")
	private String app;
	/**
	 * Mapped to the JSON key "TC"; without the annotation Gson would expect a lower-case "tc".
	 */
	@SerializedName("TC")
	private String tc;
	/**
	 * Unlike the three fields above, this one has no annotation, so its JSON key is its field
	 * name.
	 */
	private String terminalVerificationResult;

	public String getApprovalCode() {
		return approvalCode;
	}

	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}

	/**
	 * 
	 * @return 0 is not discounted ; 1 is discounted;
	 */
	public String getIsDiscounted() {
		return isDiscounted;
	}

	/**
	 * 
	 * @param isDiscounted  0 is not discounted ; 1 is discounted;
	 */
	public void setIsDiscounted(String isDiscounted) {
		this.isDiscounted = isDiscounted;
	}

	public String getTraceNumber() {
		return traceNumber;
	}

	public void setTraceNumber(String traceNumber) {
		this.traceNumber = traceNumber;
	}

	public String getMerchantInfo() {
		return merchantInfo;
	}

	public void setMerchantInfo(String merchantInfo) {
		this.merchantInfo = merchantInfo;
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

	public String getCardIssuerName() {
		return cardIssuerName;
	}

	public void setCardIssuerName(String cardIssuerName) {
		this.cardIssuerName = cardIssuerName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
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

	public String getRetrievalReferenceNumber() {
		return retrievalReferenceNumber;
	}

	public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
		this.retrievalReferenceNumber = retrievalReferenceNumber;
	}

	public String getCardIssuerID() {
		return cardIssuerID;
	}

	public void setCardIssuerID(String cardIssuerID) {
		this.cardIssuerID = cardIssuerID;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getTerminalVerificationResult() {
		return terminalVerificationResult;
	}

	public void setTerminalVerificationResult(String terminalVerificationResult) {
		this.terminalVerificationResult = terminalVerificationResult;
	}
	
	

}
