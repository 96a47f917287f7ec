package com.brasavo.framework.http;

import java.util.List;
import java.util.Map;

/**
 * Status line and headers of an HTTP response, handed to
 * {@link HttpResponseCallback#onHeaders(HttpResponse)} before the body is read.
 */
public interface HttpResponse {

	Map<String, List<String>> getHeaders();

	int getResponseCode();

	String getResponseMessage();

	/**
	 * @return the body length, or -1 when not known
	 */
	long getContentLength();

	String getContentEncoding();

	String getContentType();
}
