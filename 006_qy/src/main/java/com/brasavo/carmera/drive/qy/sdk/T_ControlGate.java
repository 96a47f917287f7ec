/*
 * Four-byte record passed to Net_GateSetup: ucState holds the requested gate state and three
 * reserved bytes fill out the record.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ucState", "ucReserved"})
public class T_ControlGate extends Structure {

	public T_ControlGate() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	public byte ucState;
	public byte[] ucReserved = new byte[3];

	public static class ByReference extends T_ControlGate implements
			Structure.ByReference {
	};

	public static class ByValue extends T_ControlGate implements
			Structure.ByValue {
	};
}
