/*
 * Holds the POS reply fields as plain strings, with no base class. The success test, and the
 * parsing of cardResponse or qrResponse into their own types, happen outside this class, which
 * only stores the text.
 */
package com.evrovex.carparking.fragment.mpaypos;

/**
 * Reply of the MPay POS ("00" is success); the card or QR result comes as a JSON string, read
 * into CardResponse or QRResponse.
 */
public class PosResponse {
	private String tranType;
	private String uniqueTranNumber;
	/**
	 * Compared as text; success is the two-character string "00", not a number.
	 */
	private String responseCode;
	private String responseMessage;
	/**
	 * Card and QR results stay here as unparsed JSON text.
	 */
	private String cardResponse;
	private String qrResponse;

	public String getTranType() {
		return tranType;
	}

	public void setTranType(String tranType) {
		this.tranType = tranType;
	}

	public String getUniqueTranNumber() {
		return uniqueTranNumber;
	}

	public void setUniqueTranNumber(String uniqueTranNumber) {
		this.uniqueTranNumber = uniqueTranNumber;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getCardResponse() {
		return cardResponse;
	}

	public void setCardResponse(String cardResponse) {
		this.cardResponse = cardResponse;
	}

	public String getQrResponse() {
		return qrResponse;
	}

	public void setQrResponse(String qrResponse) {
		this.qrResponse = qrResponse;
	}
}
