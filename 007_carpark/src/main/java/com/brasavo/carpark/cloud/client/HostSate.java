/*
 * Mutable state record for one host. It holds version strings, equipment-state maps, a map of
 * address sets, several millisecond timestamps, three int ports, a WAN flag, a version and a QR
 * value. Every field except hostNo is volatile, so a write on one thread is seen by the next read
 * on another. There is no locking, so two fields read one after the other may come from different
 * updates. For the map fields, volatile covers only the reference, not entries a caller adds to or
 * removes from a map after setting it.
 */
package com.brasavo.carpark.cloud.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

public class HostSate{
	/**
	 * Only non-volatile field. A hostNo set on one thread is not guaranteed visible to another
	 * without other synchronization.
	 */
	private String hostNo;
	private volatile String cversion;
	private volatile Map<String, String> cconnectedEqSatesMap;
	/**
	 * Maps a string key to a set of addresses; both the outer map and the inner sets are shared by
	 * reference with whoever set them.
	 */
	private volatile Map<String, Set<InetAddress>> chostLocalIps;
	/**
	 * Timestamp fields such as this one read 0 until their setter first runs.
	 */
	private volatile long lastCloudMills;
	private volatile String lanVersion;
	private volatile Map<String, String> lanConnectedEqSatesMap;
	private volatile long lanHostHeartBeatMills;
	/**
	 * A full socket address, unlike the LAN broadcast address below, whose port is kept apart in
	 * lanConnPort.
	 */
	private volatile InetSocketAddress lanSocketAddress;
	private volatile long lanHostMills;
	/**
	 * The three ports read 0 until set; nothing here checks that a value lies in the valid port
	 * range.
	 */
	private volatile int httpPort;
	private volatile int httpsPort;
	private volatile int socks5Port;
	/**
	 * Reads false until set.
	 */
	private volatile boolean connectWan;
	/**
	 * Separate from cversion and lanVersion; each setter updates only its own field.
	 */
	private volatile String ver;
	private volatile String qrValue;
	private volatile InetAddress lanBroadcastNetAddress;
	private volatile int lanConnPort;
	private volatile long lanBroadcastMills;
	public String getHostNo() {
		return hostNo;
	}
	public void setHostNo(String hostNo) {
		this.hostNo = hostNo;
	}
	public String getCversion() {
		return cversion;
	}
	public void setCversion(String cversion) {
		this.cversion = cversion;
	}
	public Map<String, String> getCconnectedEqSatesMap() {
		return cconnectedEqSatesMap;
	}
	public void setCconnectedEqSatesMap(Map<String, String> cconnectedEqSatesMap) {
		this.cconnectedEqSatesMap = cconnectedEqSatesMap;
	}
	public Map<String, Set<InetAddress>> getChostLocalIps() {
		return chostLocalIps;
	}
	public void setChostLocalIps(Map<String, Set<InetAddress>> chostLocalIps) {
		this.chostLocalIps = chostLocalIps;
	}
	public long getLastCloudMills() {
		return lastCloudMills;
	}
	public void setLastCloudMills(long lastCloudMills) {
		this.lastCloudMills = lastCloudMills;
	}
	public String getLanVersion() {
		return lanVersion;
	}
	public void setLanVersion(String lanVersion) {
		this.lanVersion = lanVersion;
	}
	public Map<String, String> getLanConnectedEqSatesMap() {
		return lanConnectedEqSatesMap;
	}
	public void setLanConnectedEqSatesMap(Map<String, String> lanConnectedEqSatesMap) {
		this.lanConnectedEqSatesMap = lanConnectedEqSatesMap;
	}
	public long getLanHostHeartBeatMills() {
		return lanHostHeartBeatMills;
	}
	public void setLanHostHeartBeatMills(long lanHostHeartBeatMills) {
		this.lanHostHeartBeatMills = lanHostHeartBeatMills;
	}
	public InetSocketAddress getLanSocketAddress() {
		return lanSocketAddress;
	}
	public void setLanSocketAddress(InetSocketAddress lanSocketAddress) {
		this.lanSocketAddress = lanSocketAddress;
	}
	public long getLanHostMills() {
		return lanHostMills;
	}
	public void setLanHostMills(long lanHostMills) {
		this.lanHostMills = lanHostMills;
	}
	public InetAddress getLanBroadcastNetAddress() {
		return lanBroadcastNetAddress;
	}
	public void setLanBroadcastNetAddress(InetAddress lanBroadcastNetAddress) {
		this.lanBroadcastNetAddress = lanBroadcastNetAddress;
	}
	public int getLanConnPort() {
		return lanConnPort;
	}
	public void setLanConnPort(int lanConnPort) {
		this.lanConnPort = lanConnPort;
	}
	public long getLanBroadcastMills() {
		return lanBroadcastMills;
	}
	public void setLanBroadcastMills(long lanBroadcastMills) {
		this.lanBroadcastMills = lanBroadcastMills;
	}
	public int getHttpPort() {
		return httpPort;
	}
	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
	public int getHttpsPort() {
		return httpsPort;
	}
	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}
	public int getSocks5Port() {
		return socks5Port;
	}
	public void setSocks5Port(int socks5Port) {
		this.socks5Port = socks5Port;
	}
	public boolean isConnectWan() {
		return connectWan;
	}
	public void setConnectWan(boolean connectWan) {
		this.connectWan = connectWan;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getQrValue() {
		return qrValue;
	}
	public void setQrValue(String qrValue) {
		this.qrValue = qrValue;
	}
	
}
