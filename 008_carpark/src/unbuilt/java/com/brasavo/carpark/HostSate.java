package com.brasavo.carpark;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

/**
 * Holds what this node last heard about one other host, from three separate sources: cloud
 * reports, LAN heartbeats and UDP broadcasts. Every field is written on its own, so a reader can
 * see values from two different updates mixed together.
 */
public class HostSate {
	/**
	 * Set once by OtherHostSateManager before the object goes into its shared map. It is not
	 * volatile, so later changes are not guaranteed to be visible to other threads.
	 */
	private String hostNo;
	//cloud
	private volatile String cversion;
	/**
	 * The map is stored by reference, so changes the caller makes to it afterwards show through
	 * here.
	 */
	private volatile Map<String, String> cconnectedEqSatesMap;
	private volatile Map<String, Set<InetAddress>> chostLocalIps;
	/**
	 * Service-context clock time of the last cloud update. OtherHostSateManager treats the host as
	 * on the cloud for 30 s after it.
	 */
	private volatile long lastCloudMills;
	//lan
	private volatile String lanVersion;
	private volatile Map<String, String> lanConnectedEqSatesMap;
	/**
	 * Always set to the same value as lanHostMills by updateLanHeartbeat.
	 */
	private volatile long lanHostHeartBeatMills;
	private volatile InetSocketAddress lanSocketAddress;
	/**
	 * The LAN address counts as live for 6 s after this time.
	 */
	private volatile long lanHostMills;
	private volatile int httpPort;
	private volatile int httpsPort;
	private volatile int socks5Port;
	private volatile boolean connectWan;
	private volatile String ver;
	//udp
	private volatile InetAddress lanBroadcastNetAddress;
	/**
	 * 0 means no port is known, and getBroadcastReportLanSocketAddress then returns null.
	 */
	private volatile int lanConnPort;
	/**
	 * Broadcast data goes stale 30 s after this time.
	 */
	private volatile long lanBroadcastMills;
	/**
	 * @return the hostNo
	 */
	public String getHostNo() {
		return hostNo;
	}
	/**
	 * @param hostNo the hostNo to set
	 */
	public void setHostNo(String hostNo) {
		this.hostNo = hostNo;
	}
	/**
	 * @return the cversion
	 */
	public String getCversion() {
		return cversion;
	}
	/**
	 * @param cversion the cversion to set
	 */
	public void setCversion(String cversion) {
		this.cversion = cversion;
	}
	/**
	 * @return the cconnectedEqSatesMap
	 */
	public Map<String, String> getCconnectedEqSatesMap() {
		return cconnectedEqSatesMap;
	}
	/**
	 * @param cconnectedEqSatesMap the cconnectedEqSatesMap to set
	 */
	public void setCconnectedEqSatesMap(Map<String, String> cconnectedEqSatesMap) {
		this.cconnectedEqSatesMap = cconnectedEqSatesMap;
	}
	/**
	 * @return the chostLocalIps
	 */
	public Map<String, Set<InetAddress>> getChostLocalIps() {
		return chostLocalIps;
	}
	/**
	 * @param chostLocalIps the chostLocalIps to set
	 */
	public void setChostLocalIps(Map<String, Set<InetAddress>> chostLocalIps) {
		this.chostLocalIps = chostLocalIps;
	}
	/**
	 * @return the lastCloudMills
	 */
	public long getLastCloudMills() {
		return lastCloudMills;
	}
	/**
	 * @param lastCloudMills the lastCloudMills to set
	 */
	public void setLastCloudMills(long lastCloudMills) {
		this.lastCloudMills = lastCloudMills;
	}
	/**
	 * @return the lanVersion
	 */
	public String getLanVersion() {
		return lanVersion;
	}
	/**
	 * @param lanVersion the lanVersion to set
	 */
	public void setLanVersion(String lanVersion) {
		this.lanVersion = lanVersion;
	}
	/**
	 * @return the lanConnectedEqSatesMap
	 */
	public Map<String, String> getLanConnectedEqSatesMap() {
		return lanConnectedEqSatesMap;
	}
	/**
	 * @param lanConnectedEqSatesMap the lanConnectedEqSatesMap to set
	 */
	public void setLanConnectedEqSatesMap(Map<String, String> lanConnectedEqSatesMap) {
		this.lanConnectedEqSatesMap = lanConnectedEqSatesMap;
	}
	/**
	 * @return the lanHostHeartBeatMills
	 */
	public long getLanHostHeartBeatMills() {
		return lanHostHeartBeatMills;
	}
	/**
	 * @param lanHostHeartBeatMills the lanHostHeartBeatMills to set
	 */
	public void setLanHostHeartBeatMills(long lanHostHeartBeatMills) {
		this.lanHostHeartBeatMills = lanHostHeartBeatMills;
	}
	/**
	 * @return the lanSocketAddress
	 */
	public InetSocketAddress getLanSocketAddress() {
		return lanSocketAddress;
	}
	/**
	 * @param lanSocketAddress the lanSocketAddress to set
	 */
	public void setLanSocketAddress(InetSocketAddress lanSocketAddress) {
		this.lanSocketAddress = lanSocketAddress;
	}
	/**
	 * @return the lanHostMills
	 */
	public long getLanHostMills() {
		return lanHostMills;
	}
	/**
	 * @param lanHostMills the lanHostMills to set
	 */
	public void setLanHostMills(long lanHostMills) {
		this.lanHostMills = lanHostMills;
	}
	/**
	 * @return the lanBroadcastNetAddress
	 */
	public InetAddress getLanBroadcastNetAddress() {
		return lanBroadcastNetAddress;
	}
	/**
	 * @param lanBroadcastNetAddress the lanBroadcastNetAddress to set
	 */
	public void setLanBroadcastNetAddress(InetAddress lanBroadcastNetAddress) {
		this.lanBroadcastNetAddress = lanBroadcastNetAddress;
	}
	/**
	 * @return the lanConnPort
	 */
	public int getLanConnPort() {
		return lanConnPort;
	}
	/**
	 * @param lanConnPort the lanConnPort to set
	 */
	public void setLanConnPort(int lanConnPort) {
		this.lanConnPort = lanConnPort;
	}
	/**
	 * @return the lanBroadcastMills
	 */
	public long getLanBroadcastMills() {
		return lanBroadcastMills;
	}
	/**
	 * @param lanBroadcastMills the lanBroadcastMills to set
	 */
	public void setLanBroadcastMills(long lanBroadcastMills) {
		this.lanBroadcastMills = lanBroadcastMills;
	}
	/**
	 * @return the httpPort
	 */
	public int getHttpPort() {
		return httpPort;
	}
	/**
	 * @param httpPort the httpPort to set
	 */
	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
	/**
	 * @return the httpsPort
	 */
	public int getHttpsPort() {
		return httpsPort;
	}
	/**
	 * @param httpsPort the httpsPort to set
	 */
	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}
	/**
	 * @return the socks5Port
	 */
	public int getSocks5Port() {
		return socks5Port;
	}
	/**
	 * @param socks5Port the socks5Port to set
	 */
	public void setSocks5Port(int socks5Port) {
		this.socks5Port = socks5Port;
	}
	/**
	 * @return the connectWan
	 */
	public boolean isConnectWan() {
		return connectWan;
	}
	/**
	 * @param connectWan the connectWan to set
	 */
	public void setConnectWan(boolean connectWan) {
		this.connectWan = connectWan;
	}
	/**
	 * @return the ver
	 */
	public String getVer() {
		return ver;
	}
	/**
	 * @param ver the ver to set
	 */
	public void setVer(String ver) {
		this.ver = ver;
	}

	
}
