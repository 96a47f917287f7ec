/*
 * Describes the two pictures given to the image callbacks: byte lengths first, then native
 * pointers to the panorama and vehicle buffers. Copy the data with
 * ptPanoramaPicBuff.getByteArray(0, uiPanoramaPicLen); a zero length or null pointer means there
 * is nothing to copy.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"uiPanoramaPicLen", "uiVehiclePicLen", "ptPanoramaPicBuff", "ptVehiclePicBuff"})
public class T_PicInfo extends Structure {
	protected void initFieldOrder() {
	}

	public T_PicInfo() {
		super();
		initFieldOrder();
	}

	public int uiPanoramaPicLen;
	public int uiVehiclePicLen;
	public Pointer ptPanoramaPicBuff;
	public Pointer ptVehiclePicBuff;

	public static class ByReference extends T_PicInfo implements
			Structure.ByReference {
	};

	public static class ByValue extends T_PicInfo implements Structure.ByValue {
	};
}
