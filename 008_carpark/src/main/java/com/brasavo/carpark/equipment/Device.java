/*
 * Holds one network device's identity, description, type and maker, its IPv4 settings (MAC,
 * address, mask, gateway, two DNS servers) and a login user name and password, as plain mutable
 * fields with one getter and setter each. No setter checks or converts its value, so null or badly
 * formed text is kept exactly as given and any validation is up to the caller.
 */
package com.brasavo.carpark.equipment;

/**
 * A device found by a DeviceSearcher, or the device whose network address a DeviceSearcher sets.
 */
public class Device {
	/**
	 * 设备唯一标识
	 */
	private String deviceId;
	/**
	 * 设备描述
	 */
	private String deviceInfo;
	/**
	 * 设备类型
	 */
	private int deviceType;
	/**
	 * 制造商
	 */
	private String manufacturer;
	/**
	 * MAC and IPv4 settings are kept as text as set; nothing here parses or normalizes their
	 * format.
	 */
	private String mac;
	private String ipV4;
	private String netMask;
	private String gateWay;
	/**
	 * Either DNS server stays null until its setter is called.
	 */
	private String dns1;
	private String dns2;
	/**
	 * 登录用户
	 */
	private String userName;
	/**
	 * 登录密码
	 */
	private String userPwd;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Returns 0 when setDeviceType was never called, since an int field starts at zero.
	 */
	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIpV4() {
		return ipV4;
	}

	public void setIpV4(String ipV4) {
		this.ipV4 = ipV4;
	}

	public String getNetMask() {
		return netMask;
	}

	public void setNetMask(String netMask) {
		this.netMask = netMask;
	}

	public String getGateWay() {
		return gateWay;
	}

	public void setGateWay(String gateWay) {
		this.gateWay = gateWay;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}
}
