/*
 * Event that carries a PassSession as its source; getPassSession casts the source back to that
 * type.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.DefaultCarparkEvent;

public class PlayCostEvent extends DefaultCarparkEvent<Object> {
	private static final long serialVersionUID = 5010906626519439235L;
	
	public PlayCostEvent(PassSession passSession) {
		super(passSession,9212);
	}
	
	public PassSession getPassSession(){
		return (PassSession)this.getSource();
	}
}
