/*
 * Carries a tip message for display, raised with event code 1532. It holds a severity taken from
 * the four TIP_TYPE constants and an optional display time.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 提示信息事件
 * <p>
 * EventCode：1532<br/>
 */
public class InformationEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = 4930059299076205101L;
	
	public static final int TIP_TYPE_PLAIN = 1;
	public static final int TIP_TYPE_INFO = 2;
	public static final int TIP_TYPE_WARNING = 3;
	public static final int TIP_TYPE_ERROR = 4;
	
	/**
	 * Stays 0 when the three-argument constructor is used. Only the four-argument constructor or
	 * the setter gives it a value.
	 */
	private int tipTimeMills;
	private String message;
	/**
	 * Not checked against the TIP_TYPE constants, so any int is accepted.
	 */
	private int tipType;
	
	private InformationEvent(Object source) {
		super(source, 1532);
	}
	
	public InformationEvent(Object source, String message, int tipType) {
		this(source);
		this.message = message;
		this.tipType = tipType;
	}
	
	public InformationEvent(Object source, String message, int tipType, int tipTimeMills) {
		this(source, message, tipType);
		this.tipTimeMills = tipTimeMills;
	}
	
	public int getTipTimeMills() {
		return tipTimeMills;
	}
	
	public void setTipTimeMills(int tipTimeMills) {
		this.tipTimeMills = tipTimeMills;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getTipType() {
		return tipType;
	}
	public void setTipType(int tipType) {
		this.tipType = tipType;
	}
}
