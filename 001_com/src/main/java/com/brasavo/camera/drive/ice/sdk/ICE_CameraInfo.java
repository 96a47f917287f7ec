package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

/**
 * 相机信息
 */
@Structure.FieldOrder({"szAppVersion", "szAlgoVersion", "szIsEnc", "szAppTime", "szReserved"})
public class ICE_CameraInfo extends Structure {
	/** C type : char[128] */
	public byte[] szAppVersion = new byte[128];
	/** C type : char[256] */
	public byte[] szAlgoVersion = new byte[256];
	/**
	 * A 4-byte int that sits between two char arrays, not a char array, despite its sz prefix.
	 */
	public int szIsEnc;
	/** C type : char[16] */
	public byte[] szAppTime = new byte[16];
	/** C type : char[1024] */
	public byte[] szReserved = new byte[1024];
	public ICE_CameraInfo() {
		super();
		initFieldOrder();
	}
	
	protected void initFieldOrder() {
		// JNA lays out native memory in this order, so it must match the C struct. Reordering or
		// renaming a field here silently shifts every later offset.
	}
	/**
	 * class by reference object
	 *
	 */
	public static class ByReference extends ICE_CameraInfo implements Structure.ByReference {
		
	}
	
	/**
	 * class by value object
	 *
	 */
	public static class ByValue extends ICE_CameraInfo implements Structure.ByValue {
		
	}
}
