/*
 * One list entry of three 16-byte buffers for plate, start time and end time.
 * Net_BlackWhiteListSetup takes an array of these, which must be contiguous, e.g. (T_LprResult[])
 * new T_LprResult().toArray(n).
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"LprResult", "StartTime", "EndTime"})
public class T_LprResult extends Structure {

	public T_LprResult() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	public byte[] LprResult = new byte[16];
	public byte[] StartTime = new byte[16];
	public byte[] EndTime = new byte[16];

	public static class ByReference extends T_LprResult implements
			Structure.ByReference {
	};

	public static class ByValue extends T_LprResult implements
			Structure.ByValue {
	};
}
