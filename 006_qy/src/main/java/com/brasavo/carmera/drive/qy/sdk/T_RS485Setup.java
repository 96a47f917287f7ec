/*
 * Serial-port settings record used both to query (Net_QueryRS485Setup) and to apply
 * (Net_RS485Setup) an RS485 configuration, laid out as eight single bytes in annotation order.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ucIndex", "ucFunction", "ucBaudRate", "ucDataBits", "ucStopBits", "ucCheckOut", "ucType", "ucReserved"})
public class T_RS485Setup extends Structure {

	public T_RS485Setup() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	/** RS485编号 */
	public byte ucIndex;

	/** 功能编号 */
	public byte ucFunction;

	/** 波特率 */
	public byte ucBaudRate;

	/** 数据位 */
	public byte ucDataBits;

	/** 停止位 */
	public byte ucStopBits;

	/** 校验位 */
	public byte ucCheckOut;

	/** RS485应用模式 */
	public byte ucType;

	public byte ucReserved;

	public static class ByReference extends T_RS485Setup implements
			Structure.ByReference {
	};

	public static class ByValue extends T_RS485Setup implements
			Structure.ByValue {
	};

	// Compares six settings field by field and returns false for null. ucIndex and ucReserved are
	// skipped, so setups for two different ports with the same parameters compare equal. It does
	// not override equals or hashCode, so collections never use it.
	public boolean equals1(T_RS485Setup other) {
		if (other == null) {
			return false;
		}
		if (ucFunction != other.ucFunction) {
			return false;
		} else if (ucBaudRate != other.ucBaudRate) {
			return false;
		} else if (ucDataBits != other.ucDataBits) {
			return false;
		} else if (ucStopBits != other.ucStopBits) {
			return false;
		} else if (ucCheckOut != other.ucCheckOut) {
			return false;
		} else if (ucType != other.ucType) {
			return false;
		}
		return true;
	}
}
