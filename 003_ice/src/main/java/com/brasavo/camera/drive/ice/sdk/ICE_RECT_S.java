/*
 * JNA mapping of a native rectangle made of four signed 16-bit edges, in the order given by
 * FieldOrder. The ByReference and ByValue subclasses choose between passing a pointer and passing
 * a copy.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;

@Structure.FieldOrder({"s16Left", "s16Top", "s16Right", "s16Bottom"})
public class ICE_RECT_S extends Structure{

	public short	s16Left;
	public short    s16Top;
	public short	s16Right;
	public short	s16Bottom;

	public ICE_RECT_S() {
		super();
		initFieldOrder();
	}
	protected void initFieldOrder() {
	}
	public static class ByReference extends ICE_RECT_S implements Structure.ByReference{}
	public static class ByValue extends ICE_RECT_S implements Structure.ByValue{}

}
