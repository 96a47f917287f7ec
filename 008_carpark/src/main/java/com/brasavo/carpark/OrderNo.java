/*
 * Immutable parsed order number that holds the source string and the fields cut from it; instances
 * come only from parse, and toString gives back the source string.
 */
package com.brasavo.carpark;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderNo {
	private final Date day;
	private final int orderType;
	private final int dbid;
	private final long sequence;
	private final String orderNo;

	private OrderNo(Date day, int orderType, int dbid, long sequence, String orderNo) {
		this.day = day;
		this.orderType = orderType;
		this.dbid = dbid;
		this.sequence = sequence;
		this.orderNo = orderNo;
	}

	public Date getDay() {
		return day;
	}

	public int getOrderType() {
		return orderType;
	}

	public int getDbid() {
		return dbid;
	}

	public long getSequence() {
		return sequence;
	}
	
	public String getOrderNo(){
		return this.orderNo;
	}

	@Override
	public String toString() {
		return orderNo;
	}

	/**
	 * Fields are read by position: characters 0-1 are the order type, 2-7 a yyMMdd date, 8-12 the
	 * dbid, and 13 to the end the sequence, so a sequence part of 000123 becomes 123. A null
	 * input, a string too short for these cuts, or any non-numeric part returns null rather than
	 * throwing.
	 */
	public static OrderNo parse(String orderNo) {
		try {
			int orderType = Integer.parseInt(orderNo.substring(0, 2));
			SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
			Date date;
			try {
				// The ParseException is rethrown unchecked only so that the outer catch turns it
				// into null.
				date = df.parse(orderNo.substring(2, 8));
			} catch (ParseException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			int dbid = Integer.parseInt(orderNo.substring(8, 13));
			long sequence = Long.parseLong(orderNo.substring(13));
			return new OrderNo(date, orderType, dbid, sequence, orderNo);
		} catch (Exception ex) {
			return null;
		}
	}
}
