package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

/**
 * 识别结果
 * @param szLogName 注册号码
 */
@Structure.FieldOrder({"szLogName", "iReserved2", "fResFeature", "iReserved"})
public class ICE_VBR_RESULT_S extends Structure {
	/** C type : char[20] */
	public byte[] szLogName = new byte[20];
	/** C type : char[88] */
	public byte[] iReserved2 = new byte[88];
	/** C type : float[20] */
	public float[] fResFeature = new float[20];
	/** C type : int[4] */
	public int[] iReserved = new int[4];
	/**
	 * Sizes are fixed by the array lengths: 20 + 88 chars, 20 floats, then 4 ints.
	 */
	public ICE_VBR_RESULT_S() {
		super();
		initFieldOrder();
	}
	
	protected void initFieldOrder() {
		// Order must match the native struct. The float array follows 108 bytes of chars, so its
		// alignment depends on this order.
	}
	/**
	 * class by reference object
	 *
	 */
	public static class ByReference extends ICE_VBR_RESULT_S implements Structure.ByReference {
		
	}
	
	/**
	 * class by value object
	 *
	 */
	public static class ByValue extends ICE_VBR_RESULT_S implements Structure.ByValue {
		
	}
}
