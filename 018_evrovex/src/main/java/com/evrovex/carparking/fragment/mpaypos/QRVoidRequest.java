/*
 * Adds a store ID and a trace number to BaseRequest, where CardVoidRequest has an invoice number
 * instead of a trace number.
 */
package com.evrovex.carparking.fragment.mpaypos;

public class QRVoidRequest extends BaseRequest{
	private String storeID;
	private String traceNumber;
	public String getStoreID() {
		return storeID;
	}
	public void setStoreID(String storeID) {
		this.storeID = storeID;
	}
	public String getTraceNumber() {
		return traceNumber;
	}
	public void setTraceNumber(String traceNumber) {
		this.traceNumber = traceNumber;
	}
	
	
}
