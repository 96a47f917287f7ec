package com.brasavo.framework.http;

import java.net.Proxy;

/**
 * Rewrites a request URL before it is opened (for example a host name resolved through a proxy
 * host); set with {@link HttpUtil#setUrlResolution(UrlResolution)}.
 */
public interface UrlResolution {

	/**
	 * @param requestType 0 for a request, 1 for a file upload
	 * @param proxy the proxy the request goes through, or null
	 * @return the URL to open
	 */
	String resolution(String requestUrl, int requestType, Proxy proxy);
}
