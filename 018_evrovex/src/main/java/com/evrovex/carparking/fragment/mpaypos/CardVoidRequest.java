/*
 * Adds a store ID and an invoice number, both plain strings with no defaults, to the fields
 * BaseRequest already holds.
 */
package com.evrovex.carparking.fragment.mpaypos;

public class CardVoidRequest extends BaseRequest{
	private String storeID;
	private String invoiceNumber;
	public String getStoreID() {
		return storeID;
	}
	public void setStoreID(String storeID) {
		this.storeID = storeID;
	}
	public String getInvoiceNumber() {
		return invoiceNumber;
	}
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
	
	
}
