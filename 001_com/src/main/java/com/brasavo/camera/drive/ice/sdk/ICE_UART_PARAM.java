package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

/**
 * 串口配置信息
 */
@Structure.FieldOrder({"uart_param", "as32Reserved"})
public class ICE_UART_PARAM extends Structure {
	/** C type : ice_uart[2] */
	public ice_uart[] uart_param = new ice_uart[2];
	/** C type : int[10] */
	public int[] as32Reserved = new int[10];
	/**
	 * Both array slots are filled with default ice_uart instances by JNA when the structure is
	 * built.
	 */
	public ICE_UART_PARAM() {
		super();
		initFieldOrder();
	}
	
	protected void initFieldOrder() {
		// The two ice_uart entries are laid out inline, one after another, before the reserved
		// ints.
	}
	/**
	 * class by reference object
	 *
	 */
	public static class ByReference extends ICE_UART_PARAM implements Structure.ByReference {
		
	}
	
	/**
	 * class by value object
	 *
	 */
	public static class ByValue extends ICE_UART_PARAM implements Structure.ByValue {
		
	}
}
