/*
 * Event that carries a PassSession alongside a separate source object chosen by the caller.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.DefaultCarparkEvent;

public class SessionCreatedEvent extends DefaultCarparkEvent<Object> {
	
	
	private static final long serialVersionUID = 1L;
	private PassSession passSession;
	
	/**
	 * Private, so an instance can only be made through the two-argument constructor that also sets
	 * the session.
	 */
	private SessionCreatedEvent(Object source) {
		super(source,6396);
	}
	
	public SessionCreatedEvent(Object source,PassSession passSession){
		this(source);
		this.passSession = passSession;
	}
	

	public PassSession getPassSession() {
		return passSession;
	}
	
	
}
