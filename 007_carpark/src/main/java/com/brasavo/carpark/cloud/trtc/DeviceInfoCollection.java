/*
 * Wraps an array of DeviceInfo for remote calls. It builds the JSON array from each element's own
 * serialize output, and on the way back lets Gson build the array before each element's fields are
 * decompressed.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.framework.GsonBuilder;

import java.util.Arrays;

public class DeviceInfoCollection implements InvokeSerializable {

	private DeviceInfo[] deviceInfoList;

	public DeviceInfo[] getDeviceInfoList() {
		return deviceInfoList;
	}

	public void setDeviceInfoList(DeviceInfo[] deviceInfoList) {
		this.deviceInfoList = deviceInfoList;
	}

	@Override
	public String serialize() {
		StringBuilder sbr = new StringBuilder(256);
		sbr.append('{');

		if (this.deviceInfoList != null) {
			sbr.append("\"deviceInfoList\":");
			sbr.append('[');
			for (int i = 0; i < this.deviceInfoList.length; i++) {
				if (i > 0)
					sbr.append(',');
				if (this.deviceInfoList[i] == null) {
					sbr.append("null");
				} else {
					sbr.append(this.deviceInfoList[i].serialize());
				}
			}
			sbr.append(']');
		}

		sbr.append('}');
		return sbr.toString();
	}

	@Override
	public void deserialize(String value) {
		DeviceInfoCollection collection = (DeviceInfoCollection) GsonBuilder.create().fromJson(value, this.getClass());
		this.deviceInfoList = collection.getDeviceInfoList();
		// Needed because Gson fills the nested DeviceInfo objects directly with compressed text;
		// null elements are skipped.
		if (this.deviceInfoList != null) {
			for (DeviceInfo info : this.deviceInfoList) {
				if (info != null) {
					info.decodeAllFiedsValue();
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceInfoCollection [deviceInfoList=");
		builder.append(Arrays.toString(deviceInfoList));
		builder.append("]");
		return builder.toString();
	}
}
