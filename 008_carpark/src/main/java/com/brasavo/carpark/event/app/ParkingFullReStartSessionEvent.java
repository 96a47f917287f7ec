/*
 * Carries the lane number for a restart after the park was full, passing 5372 to the superclass as
 * its event code. The lane cannot be changed after construction.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 *车满后放行
 */
public class ParkingFullReStartSessionEvent extends DefaultCarparkEvent<Object> {

    private static final long serialVersionUID = 7313605021617228055L;

    /**
     * 车道号
     */
    private String channelNo;

    public ParkingFullReStartSessionEvent(Object source, String channelNo) {
        super(source, 5372);
        this.channelNo = channelNo;
    }

    public String getChannelNo() {
        return channelNo;
    }
}
