/*
 * Carries one network device's identity, driver name, IPv4 settings, network mode, login user and
 * password, and which of DHCP, static IP and DNS may be set on it, as plain mutable fields with
 * one getter and setter each. Every field, mode and support flags included, is a String, so no
 * setter parses, range-checks or rejects anything and null stays null until set. The one object
 * can describe what was found or what is to be set, so which fields are filled depends on the
 * caller.
 */
package com.brasavo.carpark.equipment;

/**
 * 网络设备的网络地址: what an EquipmentSearcher found on the LAN, or the address to set on a device.
 * The web page and the ICE camera driver exchange it as JSON under these field names.
 */
public class EquipmentInet {
	/**
	 * 设备唯一标识
	 */
	private String deviceId;
	/**
	 * 设备描述
	 */
	private String deviceInfo;
	/**
	 * 设备驱动名称
	 */
	private String driverName;
	/**
	 * Address settings are kept as text; nothing here checks they are well formed or agree with
	 * each other, such as a gateway inside the netmask.
	 */
	private String mac;
	private String ipV4;
	private String netMask;
	private String gateWay;
	private String dns1;
	private String dns2;
	/**
	 * 网络模式 0:静态IP 1:DHCP
	 */
	private String netMode;
	/**
	 * 登录用户
	 */
	private String userName;
	/**
	 * 登录密码
	 */
	private String userPwd;
	/**
	 * 是否支持设置DHCP, Constants.YES_STR / NO_STR
	 */
	private String supportSetDHCP;
	/**
	 * 是否支持设置静态IP
	 */
	private String supportSetStaticIP;
	/**
	 * 是否支持设置DNS
	 */
	private String supportSetDns;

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

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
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

	/**
	 * The mode is text, not a number, so a caller testing it must compare strings, and a value
	 * outside the two listed modes is stored without complaint.
	 */
	public String getNetMode() {
		return netMode;
	}

	public void setNetMode(String netMode) {
		this.netMode = netMode;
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

	/**
	 * The three support flags are separate strings and are null when never set, so a caller must
	 * treat null as distinct from either flag value.
	 */
	public String getSupportSetDHCP() {
		return supportSetDHCP;
	}

	public void setSupportSetDHCP(String supportSetDHCP) {
		this.supportSetDHCP = supportSetDHCP;
	}

	public String getSupportSetStaticIP() {
		return supportSetStaticIP;
	}

	public void setSupportSetStaticIP(String supportSetStaticIP) {
		this.supportSetStaticIP = supportSetStaticIP;
	}

	public String getSupportSetDns() {
		return supportSetDns;
	}

	public void setSupportSetDns(String supportSetDns) {
		this.supportSetDns = supportSetDns;
	}
}
