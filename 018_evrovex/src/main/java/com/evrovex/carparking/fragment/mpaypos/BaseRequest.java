package com.evrovex.carparking.fragment.mpaypos;

/**
 * Request sent to the MPay POS as one JSON line; tranType names the command ("cancel",
 * "ping-test", "sale", "qr-sale", "card-sale" ...).
 */
public class BaseRequest {
	private String tranType;

	public BaseRequest() {
	}

	public BaseRequest(String tranType) {
		this.tranType = tranType;
	}

	public String getTranType() {
		return tranType;
	}

	public void setTranType(String tranType) {
		this.tranType = tranType;
	}
}
