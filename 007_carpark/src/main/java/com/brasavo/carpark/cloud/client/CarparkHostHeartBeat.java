/*
 * Serializable data holder with getters and setters and no logic. It carries two string-to-string
 * maps, a millisecond long, a version string, a local-IP string, a string list and an HTTP port
 * kept as text. Each setter stores the reference it is given, so a caller that later mutates a
 * passed map or list also changes this object.
 */
package com.brasavo.carpark.cloud.client;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CarparkHostHeartBeat implements Serializable{

	/**
	 * Fixed serialization id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 7535007183410803231L;
	protected Map<String, String> ceqs;
	protected long cMills;
	protected String ver;
	protected String eqLocalIps;
	private Map<String, String> serials;
	private List<String> openL;
	/**
	 * Held as a String, unlike the int port fields in HostSate, so any parsing to a number falls
	 * to the reader.
	 */
	private String httpPort;
	public Map<String, String> getCeqs() {
		return ceqs;
	}
	public void setCeqs(Map<String, String> ceqs) {
		this.ceqs = ceqs;
	}
	public long getcMills() {
		return cMills;
	}
	public void setcMills(long cMills) {
		this.cMills = cMills;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getEqLocalIps() {
		return eqLocalIps;
	}
	public void setEqLocalIps(String eqLocalIps) {
		this.eqLocalIps = eqLocalIps;
	}
	public Map<String, String> getSerials() {
		return serials;
	}
	public void setSerials(Map<String, String> serials) {
		this.serials = serials;
	}
	public List<String> getOpenL() {
		return openL;
	}
	public void setOpenL(List<String> openL) {
		this.openL = openL;
	}
	public String getHttpPort() {
		return httpPort;
	}
	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

}
