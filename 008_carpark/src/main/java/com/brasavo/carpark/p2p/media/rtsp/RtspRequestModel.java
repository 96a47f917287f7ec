package com.brasavo.carpark.p2p.media.rtsp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RTSP request as RtspProtocol.toSendBufer writes it: request line, headers in the order
 * put, then the body if any.
 */
public class RtspRequestModel {

	private String method;
	private String uri;
	private String version;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private byte[] body;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
