/*
 * Reads the cloud entry settings once, at construction, from the connect domain and system
 * properties.
 */
package com.brasavo.framework.p2p;

/**
 * 云端的P2P连接入口：云端地址为云端连接域名("host"或"host:port")的主机部分。
 * 云端P2P服务的UDP端口、动作名和发起连接的op由设置给出(系统属性p2p.cloud.udp.port、p2p.cloud.action、p2p.cloud.op)，
 * 没有设置时端口为0、动作名和op为null。
 */
public class P2pConnCloudEntry {

	private final String cloudAddress;

	private final int cloudUdpPort;

	private final String actionName;

	private final String op;

	public P2pConnCloudEntry(String connectCloudDomain) {
		String host = connectCloudDomain;
		// Only the text before the first colon is kept, so abc:8080 becomes abc; a name without a
		// colon, or null, is kept unchanged.
		if (host != null && host.indexOf(':') >= 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		this.cloudAddress = host;
		// Integer.getInteger also returns 0 when the property is set but is not a valid integer.
		this.cloudUdpPort = Integer.getInteger("p2p.cloud.udp.port", 0);
		this.actionName = System.getProperty("p2p.cloud.action");
		this.op = System.getProperty("p2p.cloud.op");
	}

	public String getCloudAddress() {
		return cloudAddress;
	}

	public int getCloudUdpPort() {
		return cloudUdpPort;
	}

	public String getActionName() {
		return actionName;
	}

	public String getOp() {
		return op;
	}

}
