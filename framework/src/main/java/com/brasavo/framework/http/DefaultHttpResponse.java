/*
 * Holds an HTTP response's status line and headers as fixed values, set once by the constructor
 * and returned unchanged by each getter. HttpUtil builds one from the open connection before any
 * body is read and hands it to the callback's onHeaders.
 */
package com.brasavo.framework.http;

import java.util.List;
import java.util.Map;

public class DefaultHttpResponse implements HttpResponse {

	private final Map<String, List<String>> headers;
	private final int responseCode;
	private final String responseMessage;
	private final long contentLength;
	private final String contentEncoding;
	private final String contentType;

	/**
	 * The headers map is stored as passed, not copied, so later changes made to it by its owner
	 * show through getHeaders.
	 */
	public DefaultHttpResponse(Map<String, List<String>> headers, int responseCode, String responseMessage,
			long contentLength, String contentEncoding, String contentType) {
		this.headers = headers;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.contentLength = contentLength;
		this.contentEncoding = contentEncoding;
		this.contentType = contentType;
	}

	@Override
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public long getContentLength() {
		return contentLength;
	}

	@Override
	public String getContentEncoding() {
		return contentEncoding;
	}

	@Override
	public String getContentType() {
		return contentType;
	}
}
