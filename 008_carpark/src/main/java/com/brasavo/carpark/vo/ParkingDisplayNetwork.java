package com.brasavo.carpark.vo;

/**
 * 车位显示屏的网络参数
 * <p>
 * Read by Gson from the JSON that a display answers to a LAN search, and filled by the driver
 * when it sets a display's address: the field names are the JSON keys.
 */
public class ParkingDisplayNetwork {

	private String deviceId;
	private String macHex;
	private String ethName;
	private String version;
	/**
	 * 网络模式, "0" for a static address
	 */
	private String netMode;
	private String ipV4;
	private String mask;
	private String gateway;
	private String dns1;
	private String dns2;
	private String supportSetDHCP;
	private String supportSetStaticIP;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getMacHex() {
		return macHex;
	}

	public void setMacHex(String macHex) {
		this.macHex = macHex;
	}

	public String getEthName() {
		return ethName;
	}

	public String getVersion() {
		return version;
	}

	public String getNetMode() {
		return netMode;
	}

	public void setNetMode(String netMode) {
		this.netMode = netMode;
	}

	public String getIpV4() {
		return ipV4;
	}

	public void setIpV4(String ipV4) {
		this.ipV4 = ipV4;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getDns1() {
		return dns1;
	}

	public void setDns1(String dns1) {
		this.dns1 = dns1;
	}

	public String getDns2() {
		return dns2;
	}

	public void setDns2(String dns2) {
		this.dns2 = dns2;
	}

	public String getSupportSetDHCP() {
		return supportSetDHCP;
	}

	public String getSupportSetStaticIP() {
		return supportSetStaticIP;
	}

}
