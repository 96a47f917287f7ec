package com.brasavo.carpark.p2p.media.rtsp;

import java.util.Map;
import java.util.TreeMap;

/**
 * An RTSP response as RtspProtocol reads it: status line (version, code, status), headers, and
 * the body of Content-Length bytes. Header names are matched without regard to case, as RTSP
 * asks.
 */
public class RtspResponseModel {

	private String version;
	private String code;
	private String status;
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private byte[] body;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return 状态码, e.g. "200"
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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
