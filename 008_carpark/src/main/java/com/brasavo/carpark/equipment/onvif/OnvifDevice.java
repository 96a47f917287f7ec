package com.brasavo.carpark.equipment.onvif;

/**
 * An ONVIF camera: its address and port, and the user it logs in as.
 */
public class OnvifDevice {

	private final String host;
	private final int port;
	private final String username;
	private final String password;

	/**
	 * @param port
	 *            ONVIF 端口, 80 when null or 0
	 */
	public OnvifDevice(String host, Integer port, String username, String password) {
		this.host = host;
		this.port = port == null || port.intValue() <= 0 ? 80 : port.intValue();
		this.username = username;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return e.g. http://192.168.1.10:80
	 */
	public String getHostName() {
		return "http://" + host + ":" + port;
	}

	@Override
	public String toString() {
		return "OnvifDevice[" + host + ":" + port + "]";
	}
}
