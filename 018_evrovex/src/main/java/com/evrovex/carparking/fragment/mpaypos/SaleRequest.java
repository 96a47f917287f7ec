/*
 * Adds store, transaction number and amount to the tranType inherited from BaseRequest, all as
 * text. The caller must format the amount beforehand; nothing here rounds or checks it.
 */
package com.evrovex.carparking.fragment.mpaypos;

/**
 * Sale request; the amount is text with two decimals, for example "1.00".
 */
public class SaleRequest extends BaseRequest {
	private String storeID;
	private String uniqueTranNumber;
	private String amount;

	public String getStoreID() {
		return storeID;
	}

	public void setStoreID(String storeID) {
		this.storeID = storeID;
	}

	public String getUniqueTranNumber() {
		return uniqueTranNumber;
	}

	public void setUniqueTranNumber(String uniqueTranNumber) {
		this.uniqueTranNumber = uniqueTranNumber;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
