/*
 * Event carrying a free-form message object, a severity byte and an optional attachment, stamped
 * with two creation times.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.internel.ServiceUtil;

public class SimpleMeaageEvent extends DefaultCarparkEvent<Object> {
	
	
	private static final long serialVersionUID = 8403204503992409443L;
	
	/**
	 * Levels rise with severity, from 1 for debug to 4 for error. The constructor does not check
	 * that messageLevel is one of these values.
	 */
	public static byte LEVEL_DEBUG = 1;
	public static byte LEVEL_INFO = 2;
	public static byte LEVEL_WARN = 3;
	public static byte LEVEL_ERROR = 4;
	
	
	/**
	 * Taken from the service context clock, which may differ from the JVM clock recorded in
	 * createdSystemTimeMills.
	 */
	private long createdTimeMills;
	
	private long createdSystemTimeMills;
	
	private byte messageLevel;
	private Object messageAttachment;
	
	private Object message;

	public SimpleMeaageEvent(Object source,Object message,byte messageLevel) {
		// On this path the attachment is null.
		this(source,message,messageLevel,null);
	}
	
	public SimpleMeaageEvent(Object source,Object message,byte messageLevel,Object messageAttachment) {
		super(source,4860);
		this.message = message;
		this.messageLevel = messageLevel;
		this.messageAttachment = messageAttachment;
		this.createdTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		this.createdSystemTimeMills = System.currentTimeMillis();
	}

	
	public long getCreatedTimeMills() {
		return createdTimeMills;
	}

	public long getCreatedSystemTimeMills() {
		return createdSystemTimeMills;
	}

	public Object getMessageAttachment() {
		return messageAttachment;
	}

	public byte getMessageLevel() {
		return messageLevel;
	}

	public Object getMessage() {
		return message;
	}
	

}
