package com.brasavo.framework.http;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Finds the proxy for a URL from the JVM's proxy settings (the http.proxyHost, https.proxyHost
 * and socksProxyHost system properties, or the system's when java.net.useSystemProxies is set).
 */
public class HttpProxy {

	/**
	 * @return the first proxy chosen for the URL, or null to connect directly
	 */
	public static Proxy getProxy(String url) {
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null || url == null)
			return null;
		List<Proxy> proxies;
		try {
			proxies = selector.select(new URI(url));
		} catch (Exception ex) {
			return null;
		}
		if (proxies != null) {
			for (Proxy proxy : proxies) {
				if (proxy != null && proxy.type() != Proxy.Type.DIRECT)
					return proxy;
			}
		}
		return null;
	}
}
