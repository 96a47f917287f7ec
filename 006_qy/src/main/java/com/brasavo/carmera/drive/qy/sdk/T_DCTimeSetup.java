/*
 * Clock-setting record passed to Net_TimeSetup: a 16-bit year, one byte for each other date and
 * time part, format and zone bytes, and two reserved bytes, in annotation order.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"usYear", "ucMonth", "ucDay", "ucHour", "ucMinute", "ucSecond", "ucDayFmt", "ucTimeFmt", "ucTimeZone", "aucReserved"})
public class T_DCTimeSetup extends Structure {

	public T_DCTimeSetup() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	// A four-digit year fits easily below the short limit of 32767.
	public short usYear;

	public byte ucMonth;

	public byte ucDay;

	public byte ucHour;

	public byte ucMinute;

	public byte ucSecond;

	/** 日期格式 */
	public byte ucDayFmt;

	/** 时间格式 */
	public byte ucTimeFmt;

	public byte ucTimeZone;

	public byte[] aucReserved = new byte[2];

	public static class ByReference extends T_DCTimeSetup implements
			Structure.ByReference {
	};

	public static class ByValue extends T_DCTimeSetup implements
			Structure.ByValue {
	};
}
