/*
 * Snapshot request passed to Net_ImageSnap: an int image id, two light bytes, then a 16-bit group
 * and lane word.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"uiImageId", "ucLightIndex", "ucLightMode", "usGroupId"})
public class T_DCImageSnap extends Structure {

	public T_DCImageSnap() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	public int uiImageId;

	/** 灯光编号 */
	public byte ucLightIndex;

	/** 灯光模式 */
	public byte ucLightMode;

	/** 分组道路号：高4位分组号，低 12 位跑道号 */
	public short usGroupId;

	public static class ByReference extends T_DCImageSnap implements
			Structure.ByReference {
	};

	public static class ByValue extends T_DCImageSnap implements
			Structure.ByValue {
	};
}
