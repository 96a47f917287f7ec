/*
 * JNA mapping of one plate recognition result as the SDK hands it to the plate callback.
 * FieldOrder must match the native layout. The nested structs are allocated up front and the byte
 * arrays have fixed lengths, and JNA computes the structure's size from them, so changing any
 * length changes the layout.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;

@Structure.FieldOrder({"plateInfo", "vehicleInfo", "lprState", "iHadPlate", "triggerType", "plateState", "bwList", "capTime", "resv"})
public class T_LprResult extends Structure {
	
	
public T_PlateInfo plateInfo = new T_PlateInfo();
	
	public T_VehicleInfo vehicleInfo = new T_VehicleInfo();
	
	public int lprState;
	
	public int iHadPlate;
	
	public byte triggerType[] = new byte[32];

	public byte plateState[] = new byte[32];
	
	public byte bwList[] = new byte[32];
	
	public T_TimeInfo capTime = new T_TimeInfo();
	
	public byte[] resv = new byte[512];

	public T_LprResult() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	public static class ByReference extends T_LprResult implements Structure.ByReference {}
	public static class ByValue extends T_LprResult implements Structure.ByValue {}

}
