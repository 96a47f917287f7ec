/*
 * Event with code 3068 that confirms a pass. It carries the pass session in its own field, while
 * the source can be any object.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 *  确定通过事件
 * <p>
 * EventCode：3068<br/>
 */
public class ConfirmPassEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = 1L;
	
	private PassSession passSession;
	
	/**
	 * Private, so every instance is built through the public constructor, which also sets the
	 * session.
	 */
	private ConfirmPassEvent(Object source) {
		super(source, 3068);
	}
	
	public ConfirmPassEvent(Object source, PassSession passSession) {
		this(source);
		this.passSession = passSession;
	}

	public PassSession getPassSession() {
		return passSession;
	}
}
