/*
 * Reports a vehicle detector (ground sensor) reading at an entrance or exit as a
 * DefaultCarparkEvent with id 102, carrying the action type, the press value and the channel
 * number. It stamps two times at construction: timeMills from the service context clock and
 * systemMills from the local clock. Unlike DetectedPassEvent, both times can still be changed
 * through setters.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.internel.ServiceUtil;

/**
 * 入口 或者出口地感事件
 */
public class VehicleDetectorEvent extends DefaultCarparkEvent<Equipment> {

    private static final long serialVersionUID = 453719286495461807L;

    /** 1, 车来开闸， 2， 关闸 */
    private int type;

    /**
     * 压地感的类型
     *  101 near
     *  102 far
     *  104 某个状态，托管
     *  105 某个状态，托管
     *  106 某个状态，托管
     * */
    private int pressValue;

    /** 道路中的通道号码　如出口入口, @see VirtualChannel.number */
    private String channelNo;

    /** 系统当前毫秒数 */
    private long systemMills;
    /**
     * 服务器端毫秒数，从服务器端拿到的
     */
    private long timeMills;

    /**
     * Stores type, pressValue and channelNo as given, with no check against the values listed on
     * the fields.
     */
    public VehicleDetectorEvent(Equipment source, int type, int pressValue, String channelNo) {
        super(source, 102);
        this.type = type;
        this.pressValue = pressValue;
        this.channelNo = channelNo;
        // The service-context time is read before the local clock, so the two stamps can differ by
        // clock offset and by the gap between the calls.
        timeMills = ServiceUtil.getServiceContext().currentTimeMillis();
        systemMills = System.currentTimeMillis();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPressValue() {
        return pressValue;
    }

    public void setPressValue(int pressValue) {
        this.pressValue = pressValue;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public long getSystemMills() {
        return systemMills;
    }

    public void setSystemMills(long systemMills) {
        this.systemMills = systemMills;
    }

    public long getTimeMills() {
        return timeMills;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }
}
