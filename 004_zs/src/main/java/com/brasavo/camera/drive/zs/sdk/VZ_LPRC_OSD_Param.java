/*
 * JNA mapping of the native OSD parameter struct that VzLPRClient_GetOsdParam fills and
 * VzLPRClient_SetOsdParam reads. It holds show/hide flags, formats and percentage positions for
 * the date, time, logo and text overlays, plus a fixed-size overlay text buffer.
 */
package com.brasavo.camera.drive.zs.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;

/**
 * JNA lays out native memory in exactly this order, so it must match the C struct; adding,
 * removing or reordering a field without changing this list shifts every later offset.
 */
@Structure.FieldOrder({"dstampenable", "dateFormat", "datePosX", "datePosY", "tstampenable", "timeFormat", "timePosX", "timePosY", "nLogoEnable", "nLogoPositionX", "nLogoPositionY", "nTextEnable", "nTextPositionX", "nTextPositionY", "overlaytext"})
public class VZ_LPRC_OSD_Param extends Structure {
	/**
	 * vzlprc_SetOsdparam接口时，osd参数信息 <br>
	 */
	public byte dstampenable;// 0xff=不显示日期；0x00=显示日期<br>
	public int dateFormat; // 日期格式：0: 月+日(MMdd) 1: 月.日(MM.dd) 2: 日/月（dd/MM）3： 日.月(dd.MM)
							// 4： 日-月(dd-MM) <br>

	public int datePosX; // 日期X方向坐标百分比<br>
	public int datePosY; // 日期Y方向坐标百分比<br>
	public byte tstampenable; // 0xff=不显示时间；0x00=显示时间<br>
	public int timeFormat; // 时间格式 0： 12小时制,不带秒
							// 1：12小时制,带秒 2：24小时制不带秒
							// 3：24小时制 带秒<br>

	public int timePosX; // 时间X方向坐标百分比<br>
	public int timePosY; // 时间Y方向坐标百分比<br>
	public byte nLogoEnable; // 0xff=不显示标志；0x00=显示Logo标志<br>

	public int nLogoPositionX; // Logo X方向坐标百分比<br>
	public int nLogoPositionY; // Logo Y方向坐标百分比<br>
	public byte nTextEnable; // 0xff=不显示字符；0x00=显示字符<br>

	public int nTextPositionX; // 字符X方向坐标百分比<br>
	public int nTextPositionY; // 字符Y方向坐标百分比<br>

	public static final int LPRC_OSDTEXTLEN = 64;
	// A JNA structure needs a fixed-length inline array, so this size is part of the native struct
	// size; assigning an array of another length changes the layout that the native side sees.
	public byte[] overlaytext = new byte[LPRC_OSDTEXTLEN]; // 叠加字符<br>

	public VZ_LPRC_OSD_Param() {
		super();
		// An empty hook that runs after the superclass constructor; the field order itself comes
		// from the annotation.
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	// The SDK interface takes this variant, so the call passes a pointer to the struct and the
	// native side's writes are read back into the fields.
	public static class ByReference extends VZ_LPRC_OSD_Param implements Structure.ByReference {
	};

	public static class ByValue extends VZ_LPRC_OSD_Param implements Structure.ByValue {
	};

	// Builds a one-line dump of every field. Byte flags print as signed values, so a flag set to
	// 0xff appears as -1.
	public String toStringx() {
		StringBuilder builder = new StringBuilder();
		builder.append("VZ_LPRC_OSD_Param [dstampenable=");
		builder.append(dstampenable);
		builder.append(", dateFormat=");
		builder.append(dateFormat);
		builder.append(", datePosX=");
		builder.append(datePosX);
		builder.append(", datePosY=");
		builder.append(datePosY);
		builder.append(", tstampenable=");
		builder.append(tstampenable);
		builder.append(", timeFormat=");
		builder.append(timeFormat);
		builder.append(", timePosX=");
		builder.append(timePosX);
		builder.append(", timePosY=");
		builder.append(timePosY);
		builder.append(", nLogoEnable=");
		builder.append(nLogoEnable);
		builder.append(", nLogoPositionX=");
		builder.append(nLogoPositionX);
		builder.append(", nLogoPositionY=");
		builder.append(nLogoPositionY);
		builder.append(", nTextEnable=");
		builder.append(nTextEnable);
		builder.append(", nTextPositionX=");
		builder.append(nTextPositionX);
		builder.append(", nTextPositionY=");
		builder.append(nTextPositionY);
		builder.append(", overlaytext=");
		builder.append(Arrays.toString(overlaytext));
		builder.append("]");
		return builder.toString();
	}
}
