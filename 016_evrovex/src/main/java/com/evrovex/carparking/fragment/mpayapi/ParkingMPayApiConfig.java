package com.evrovex.carparking.fragment.mpayapi;

/**
 * MPay API settings read from the carpark strategy values
 *
 */
public class ParkingMPayApiConfig {
	/**
	 * 签名密钥
	 */
	private String signKey;
	/**
	 * MPay 服务器地址, null when not configured
	 */
	private String baseUrl;

	public String getSignKey() {
		return signKey;
	}

	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
