/*
 * JNA mirror of the record given to Net_BlackWhiteListSend: three single bytes followed by a
 * 256-byte path buffer, laid out in annotation order. initFieldOrder is empty; the annotation
 * alone fixes the layout.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"LprMode", "LprCode", "Lprnew", "aucLplPath"})
public class T_BlackWhiteList extends Structure {

	protected void initFieldOrder() {
	}

	public T_BlackWhiteList() {
		super();
		initFieldOrder();
	}

	public byte LprMode;
	public byte LprCode;
	public byte Lprnew;
	public byte[] aucLplPath = new byte[256];

	public static class ByReference extends T_BlackWhiteList implements
			Structure.ByReference {
	};

	public static class ByValue extends T_BlackWhiteList implements
			Structure.ByValue {
	};
}
