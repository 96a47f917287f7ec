/*
 * Event with no payload: it carries only the given source object and its base-class code.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;

public class RefreshPresenceRecordEvent extends DefaultCarparkEvent<Object> {
	
	private static final long serialVersionUID = 2777690870270423335L;

	public RefreshPresenceRecordEvent(Object source) {
		super(source,3836);
	}

	
}
