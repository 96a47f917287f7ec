/*
 * Announces, with event code 9468, that the vehicle of a pass session has left. The session itself
 * is the event source.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 车辆已离开，会话
 * <p>
 * EventCode：9468 <br/>
 */
public class CarLeftEventSessionEvent extends DefaultCarparkEvent<Object> {


	private static final long serialVersionUID = 3161299214857855301L;


	public CarLeftEventSessionEvent(PassSession passSession) {
		super(passSession, 9468);
	}
	
	public PassSession getPassSession() {
		return (PassSession) getSource();
	}
}
