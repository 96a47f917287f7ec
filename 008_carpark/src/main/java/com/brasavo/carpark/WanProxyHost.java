package com.brasavo.carpark;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A LAN host that carries this host's WAN traffic (a SOCKS5 proxy, or an HTTP proxy when it has
 * no SOCKS5 port), or {@link WanNetHostSelector#SELF_HOST}, which goes out directly. Two hosts
 * are equal when address, ports and sn are equal.
 */
public class WanProxyHost {

	private final String lanAddress;
	private final int httpPort;
	private final int socks5Port;
	private final String sn;
	private final String name;
	private final Proxy proxy;

	/**
	 * @param lanAddress
	 *            内网IP, null for a direct connection
	 * @param httpPort
	 *            http 代理端口
	 * @param socks5Port
	 *            socks5 代理端口
	 * @param sn
	 *            能唯一表示的id
	 * @param name
	 *            设备名称
	 */
	public WanProxyHost(String lanAddress, int httpPort, int socks5Port, String sn, String name) {
		this.lanAddress = lanAddress;
		this.httpPort = httpPort;
		this.socks5Port = socks5Port;
		this.sn = sn;
		this.name = name;
		if (lanAddress == null || lanAddress.length() == 0) {
			this.proxy = Proxy.NO_PROXY;
		} else if (socks5Port > 0) {
			this.proxy = new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(lanAddress, socks5Port));
		} else if (httpPort > 0) {
			this.proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(lanAddress, httpPort));
		} else {
			this.proxy = Proxy.NO_PROXY;
		}
	}

	public String getLanAddress() {
		return lanAddress;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getSocks5Port() {
		return socks5Port;
	}

	public String getSn() {
		return sn;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return 访问外网使用的代理, {@link Proxy#NO_PROXY} for a direct connection
	 */
	public Proxy getProxy() {
		return proxy;
	}

	@Override
	public int hashCode() {
		int h = lanAddress == null ? 0 : lanAddress.hashCode();
		h = h * 31 + httpPort;
		h = h * 31 + socks5Port;
		return h * 31 + (sn == null ? 0 : sn.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof WanProxyHost))
			return false;
		WanProxyHost o = (WanProxyHost) obj;
		return httpPort == o.httpPort && socks5Port == o.socks5Port
				&& (lanAddress == null ? o.lanAddress == null : lanAddress.equals(o.lanAddress))
				&& (sn == null ? o.sn == null : sn.equals(o.sn));
	}

	@Override
	public String toString() {
		return "WanProxyHost [lanAddress=" + lanAddress + ", httpPort=" + httpPort + ", socks5Port=" + socks5Port
				+ ", sn=" + sn + ", name=" + name + "]";
	}
}
