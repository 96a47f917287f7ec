package com.brasavo.carpark;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Holds the way this host reaches the WAN: directly ({@link #SELF_HOST}) or through a LAN proxy
 * host that WanNetConnectCheckJob found. Requests to a LAN or loopback address always go direct.
 */
public class WanNetHostSelector {

	/**
	 * 本机直接访问外网
	 */
	public static final WanProxyHost SELF_HOST = new WanProxyHost(null, 0, 0, null, null);

	private static final Pattern IPV4 = Pattern
			.compile("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");

	private static volatile WanProxyHost wanProxyHost = SELF_HOST;

	public static WanProxyHost getWanProxyHost() {
		return wanProxyHost;
	}

	public static void setWanProxyHost(WanProxyHost host) {
		wanProxyHost = host == null ? SELF_HOST : host;
	}

	/**
	 * @param url
	 *            请求地址或域名
	 * @return the host that a request to this url goes through: {@link #SELF_HOST} for a LAN or
	 *         loopback IPv4 address, else the current WAN host
	 */
	public static WanProxyHost getWanProxyHost(String url) {
		String host = getHost(url);
		if (host != null && isIpV4(host)) {
			try {
				InetAddress address = InetAddress.getByName(host);
				if (address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
						|| address.isAnyLocalAddress())
					return SELF_HOST;
			} catch (Exception ex) {
				// an IPv4 literal does not need a lookup
			}
		}
		return wanProxyHost;
	}

	/**
	 * @return 是否通过代理主机访问外网
	 */
	public static boolean isProxyMode(WanProxyHost host) {
		return host != null && host != SELF_HOST && !SELF_HOST.equals(host);
	}

	public static boolean isIpV4(String address) {
		return address != null && IPV4.matcher(address).matches();
	}

	/**
	 * "http://a.b:80/x" and "a.b:80" give "a.b".
	 */
	private static String getHost(String url) {
		if (url == null)
			return null;
		String s = url.trim();
		int x = s.indexOf("://");
		if (x != -1)
			s = s.substring(x + 3);
		x = s.indexOf('/');
		if (x != -1)
			s = s.substring(0, x);
		x = s.indexOf('@');
		if (x != -1)
			s = s.substring(x + 1);
		x = s.indexOf(':');
		if (x != -1)
			s = s.substring(0, x);
		return s;
	}
}
