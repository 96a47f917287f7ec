/*
 * RS485 payload record of a port id, a reserved byte, a 16-bit length and a fixed 1024-byte data
 * buffer.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"rs485Id", "ucReserved", "dataLen", "data"})
public class T_RS485Data extends Structure {

	public T_RS485Data() {
		super();
		initFieldOrder();
	}

	// Maps the structure onto existing native memory, such as a pointer received from native code;
	// call read() before using the fields, because this constructor does not copy them.
	public T_RS485Data(Pointer P) {
		super(P);
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	public byte rs485Id;
	public byte ucReserved;
	public short dataLen;
	public byte[] data = new byte[1024];

	public static class ByReference extends T_RS485Data implements
			Structure.ByReference {
	};

	public static class ByValue extends T_RS485Data implements
			Structure.ByValue {
	};

}
