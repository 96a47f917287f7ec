/*
 * Holds a plate camera's serial number, IPv4 address, netmask and gateway, each in raw byte form
 * and as text, plus the time the search answer arrived. It is a plain mutable holder: getters
 * return the stored arrays themselves and setters keep the arrays passed in, so changing such an
 * array afterwards changes this object too.
 */
package com.brasavo.carpark.equipment.driver;

/**
 * The network address of a ZS plate camera, as its answer to a LAN search gives it.
 */
public class ZSLPRInetAddress {
	/**
	 * 设备序列号(8字节)
	 */
	private byte[] deviceIdBytes;
	/**
	 * 序列号, hex of the two 4-byte halves joined by '-'
	 */
	private String deviceId;
	/**
	 * Each address is held twice, as bytes and as text; the setters are independent, so the two
	 * forms agree only when the caller sets both from the same value.
	 */
	private byte[] ipv4Bytes;
	private String ipv4;
	private byte[] netmaskBytes;
	private String netmask;
	private byte[] gatewayBytes;
	private String gateway;
	/**
	 * 收到搜索应答的时间
	 */
	private long revMills;

	public byte[] getDeviceIdBytes() {
		return deviceIdBytes;
	}

	public void setDeviceIdBytes(byte[] deviceIdBytes) {
		this.deviceIdBytes = deviceIdBytes;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public byte[] getIpv4Bytes() {
		return ipv4Bytes;
	}

	public void setIpv4Bytes(byte[] ipv4Bytes) {
		this.ipv4Bytes = ipv4Bytes;
	}

	public String getIpv4() {
		return ipv4;
	}

	public void setIpv4(String ipv4) {
		this.ipv4 = ipv4;
	}

	public byte[] getNetmaskBytes() {
		return netmaskBytes;
	}

	public void setNetmaskBytes(byte[] netmaskBytes) {
		this.netmaskBytes = netmaskBytes;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public byte[] getGatewayBytes() {
		return gatewayBytes;
	}

	public void setGatewayBytes(byte[] gatewayBytes) {
		this.gatewayBytes = gatewayBytes;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Zero when setRevMills was never called.
	 */
	public long getRevMills() {
		return revMills;
	}

	public void setRevMills(long revMills) {
		this.revMills = revMills;
	}
}
