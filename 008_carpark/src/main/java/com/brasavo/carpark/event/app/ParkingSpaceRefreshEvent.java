/*
 * Signals, with event code 764, a refresh of a parking space's state. The ParkingSpace itself is
 * the source, and the event carries nothing else.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 停车位状态刷新事件
 * <p>
 * EventCode：764<br/>
 */
public class ParkingSpaceRefreshEvent extends DefaultCarparkEvent<ParkingSpace> {

	private static final long serialVersionUID = -4354168282892971061L;

	public ParkingSpaceRefreshEvent(ParkingSpace source) {
		super(source, 764);
	}
}
