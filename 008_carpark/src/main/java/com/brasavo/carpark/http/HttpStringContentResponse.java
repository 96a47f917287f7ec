package com.brasavo.carpark.http;

import java.util.List;
import java.util.Map;

import com.brasavo.framework.http.HttpResponse;

/**
 * An HTTP response with its body read as text: the body of a 2xx response is the content, the
 * body of any other is kept as the response message.
 */
public class HttpStringContentResponse implements HttpResponse {

	private final Map<String, List<String>> headers;
	private final int responseCode;
	private volatile String responseMessage;
	private final long contentLength;
	private final String contentEncoding;
	private final String contentType;
	private volatile String content;

	public HttpStringContentResponse(Map<String, List<String>> headers, int responseCode, String responseMessage,
			long contentLength, String contentEncoding, String contentType) {
		this.headers = headers;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.contentLength = contentLength;
		this.contentEncoding = contentEncoding;
		this.contentType = contentType;
	}

	/**
	 * @return 响应码是否为2xx
	 */
	public boolean isSuccessful() {
		return responseCode >= 200 && responseCode < 300;
	}

	/**
	 * @return 响应内容, null when the response failed
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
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
