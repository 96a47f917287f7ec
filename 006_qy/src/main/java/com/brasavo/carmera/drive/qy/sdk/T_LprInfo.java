/*
 * Native plate record: 16-byte plate, start-time and end-time buffers, an int id, two count bytes,
 * then 12- and 6-byte buffers, in annotation order.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"szPlate", "szStartTime", "szEndTime", "Id", "TotalNum", "IdleNum", "Auth", "Section"})
public class T_LprInfo extends Structure {
	protected void initFieldOrder() {
	}

	public T_LprInfo() {
		super();
		initFieldOrder();
	}

	public byte[] szPlate = new byte[16];
	public byte[] szStartTime = new byte[16];
	public byte[] szEndTime = new byte[16];
	public int Id;
	// Java bytes are signed, so a count of 200 reads as -56; use & 0xFF for the real value.
	public byte TotalNum;
	public byte IdleNum;
	public byte[] Auth = new byte[12];
	public byte[] Section = new byte[6];

	public static class ByReference extends T_LprInfo implements
			Structure.ByReference {
	};

	public static class ByValue extends T_LprInfo implements Structure.ByValue {
	};
}
