/*
 * Record passed with the T_LprResult array to Net_BlackWhiteListSetup: an int count followed by a
 * 256-byte path buffer, in annotation order.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"uiCount", "aucLplPath"})
public class T_BlackWhiteListCount extends Structure {

	public T_BlackWhiteListCount() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	public int uiCount;
	public byte[] aucLplPath = new byte[256];

	public static class ByReference extends T_BlackWhiteListCount implements
			Structure.ByReference {
	};

	public static class ByValue extends T_BlackWhiteListCount implements
			Structure.ByValue {
	};
}
