/*
 * Signals that a vehicle has left a lane, raised with event code 4348. It carries the trigger
 * kind, the lane, an optional detector event and how far the vehicle has moved away. Two
 * timestamps are kept, a leave time and a system time, and both are copied from the detector event
 * when one is given.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceUtil;

/**
 * 车辆已离开
 * <p>
 * EventCode：4348<br/>
 */
public class CarLeftEvent extends DefaultCarparkEvent<Object> {


    private static final long serialVersionUID = 308139164028430286L;

    /**
     * Has the same constants as CarArrivedEvent.OriginalSourceType but is a distinct type.
     * Converting between the two needs a mapping by name or by ordinal.
     */
    public static enum OriginalSourceType {
        // 人工触发的
        ARTIFICIAL,
        // 地感线圈
        GROUND_SENSE,
        // 识别到车牌触发的
        PLATE_RECOGNIZED,
    }

    public static enum PositionState {
        // 车辆仍在闸机附近（离开识别区前）
        NEAR_LEFT,
        // 车辆已经远离（离开识别区后）
        FAR_LEFT;
    }


    private long carLeftTimeMills;
    /**
     * Starts as NEAR_LEFT. A listener sees FAR_LEFT only if some producer calls setPositionState.
     */
    private PositionState positionState = PositionState.NEAR_LEFT;
    private OriginalSourceType originalSourceType;
    private String channelNo;
    private VehicleDetectorEvent vehicleDetectorEvent;
    private long systemMills;

    public CarLeftEvent(Object source, OriginalSourceType sourceType, String channelNo, VehicleDetectorEvent vehicleDetectorEvent) {
        super(source, 4348);
        // With no detector event, the leave time comes from the service context clock and
        // systemMills comes from the JVM wall clock. With a detector event, both are taken from
        // the detector, so they reflect when the detector reported rather than when this object
        // was built.
        if (vehicleDetectorEvent == null) {
            this.carLeftTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
            this.systemMills = System.currentTimeMillis();
        } else {
            this.carLeftTimeMills = vehicleDetectorEvent.getTimeMills();
            this.systemMills = vehicleDetectorEvent.getSystemMills();
        }
        originalSourceType = sourceType;
        this.channelNo = channelNo;
        this.vehicleDetectorEvent = vehicleDetectorEvent;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public PositionState getPositionState() {
        return positionState;
    }

    public void setPositionState(PositionState positionState) {
        this.positionState = positionState;
    }

    public VehicleDetectorEvent getVehicleDetectorEvent() {
        return vehicleDetectorEvent;
    }

    public void setVehicleDetectorEvent(VehicleDetectorEvent vehicleDetectorEvent) {
        this.vehicleDetectorEvent = vehicleDetectorEvent;
    }

    public void setOriginalSourceType(OriginalSourceType originalSourceType) {
        this.originalSourceType = originalSourceType;
    }

    public OriginalSourceType getOriginalSourceType() {
        return originalSourceType;
    }

    public long getSystemMills() {
        return systemMills;
    }

    public void setSystemMills(long systemMills) {
        this.systemMills = systemMills;
    }

    public long getCarLeftTimeMills() {
        return carLeftTimeMills;
    }

    public void setCarLeftTimeMills(long carLeftTimeMills) {
        this.carLeftTimeMills = carLeftTimeMills;
}
}
