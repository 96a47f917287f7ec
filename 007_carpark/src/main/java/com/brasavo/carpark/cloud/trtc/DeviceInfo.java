/*
 * Carries one device's name and PID across the remote call boundary as JSON in which each
 * non-empty field is compressed text; serialize writes that form by hand, and deserialize parses
 * it with Gson and then decompresses both fields back.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;

import java.io.UnsupportedEncodingException;

/**
 * 设备信息
 */
public class DeviceInfo implements InvokeSerializable {

	private String deviceName;

	private String devicePID;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDevicePID() {
		return devicePID;
	}

	public void setDevicePID(String devicePID) {
		this.devicePID = devicePID;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceInfo [deviceName=");
		builder.append(deviceName);
		builder.append(", devicePID=");
		builder.append(devicePID);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public String serialize() {
		StringBuilder sbr = new StringBuilder(128);
		sbr.append('{');
		
		if(this.deviceName != null) {
			String text = this.deviceName;
			if(text.length() > 0) {
				try {
					text = BytesTool.compressBytes(text.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					text = BytesTool.compressBytes(text.getBytes());
				}
			}
			sbr.append("\"deviceName\":").append('"').append(text).append('"');
		}

		if(this.devicePID != null) {
			if(this.deviceName != null) {
				sbr.append(',');
			}
			String text = this.devicePID;
			if(text.length() > 0) {
				try {
					text = BytesTool.compressBytes(text.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					text = BytesTool.compressBytes(text.getBytes());
				}
			}
			sbr.append("\"devicePID\":").append('"').append(text).append('"');
		}
		sbr.append('}');
		return sbr.toString();
	}

	@Override
	public void deserialize(String value) {
		// Gson fills the temporary instance with the still-compressed text, so decoding must
		// happen before the values are copied into this object.
		DeviceInfo c = GsonBuilder.create().fromJson(value, DeviceInfo.class);
		c.decodeAllFiedsValue();
		this.deviceName = c.deviceName;
		this.devicePID = c.devicePID;
	}
	
	/**
	 * Package-private so DeviceInfoCollection can decode the elements Gson builds inside its
	 * array, which never pass through deserialize here.
	 */
	void decodeAllFiedsValue() {
		this.deviceName = getV1(this.deviceName);
		this.devicePID = getV1(this.devicePID);
	}

	/**
	 * Reverses the per-field encoding of serialize: null and empty input come back unchanged,
	 * anything else is decompressed and read as UTF-8.
	 */
	private static String getV1(String encoded) {
		if(encoded == null) {
			return encoded;
		}
		if(encoded.length() == 0) {
			return encoded;
		}
		byte[] raw = BytesTool.unCompress(encoded);
		String decoded;
		try {
			decoded = new String(raw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			decoded = new String(raw);
		}
		return decoded;
	}

}
