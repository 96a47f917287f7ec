/*
 * Signals that a vehicle has arrived at a lane, raised with event code 4092. It records what
 * triggered the event: a manual action, a ground loop or a plate recognition. The arrival time is
 * read from the service context's clock when the event is built, and the triggering detector or
 * capture event is kept alongside for listeners.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceUtil;

/**
 * 车辆信息到达
 * <p>
 * EventCode：4092 <br/>
 */
public class CarArrivedEvent extends DefaultCarparkEvent<Object> {

    private static final long serialVersionUID = 4783765232235994196L;

    private long carArrivedTimeMills;
    private OriginalSourceType sourceType;
    /**
     * Not set by the constructor, so it is null until setPlateNumber is called.
     */
    private String plateNumber;
    /**
     * 车道号
     */
    private String channelNo;
    /**
     * 触发来源事件：车辆检测器事件。当来源事件不是车辆检测器事件时为null
     */
    private VehicleDetectorEvent vehicleDetectorEvent;
    /**
     * 触发来源事件：抓拍事件。当来源事件不是抓拍事件时为null
     */
    private CaptureEvent captureEvent;

    /**
     * Declared separately from CarLeftEvent's enum of the same name, so the two enum types are not
     * interchangeable.
     */
    public static enum OriginalSourceType {
        // 人工触发的
        ARTIFICIAL,
        // 地感线圈
        GROUND_SENSE,
        // 识别到车牌触发的
        PLATE_RECOGNIZED,
    }


    public CarArrivedEvent(Object source, OriginalSourceType sourceType, String channelNo, VehicleDetectorEvent vehicleDetectorEvent) {
        super(source, 4092);
        // Always uses the service context's clock, even when a detector event is supplied.
        // setCarArrivedTimeMills can override the value afterwards.
        this.carArrivedTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
        this.sourceType = sourceType;
        this.channelNo =channelNo;
        this.vehicleDetectorEvent = vehicleDetectorEvent;
    }

    public VehicleDetectorEvent getVehicleDetectorEvent() {
        return vehicleDetectorEvent;
    }

    public long getCarArrivedTimeMills() {
        return carArrivedTimeMills;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public OriginalSourceType getOriginalSourceType() {
        return sourceType;
    }

    public void setOriginalSourceType(OriginalSourceType originalSourceType) {
        this.sourceType = originalSourceType;
    }

    public void setVehicleDetectorEvent(VehicleDetectorEvent vehicleDetectorEvent) {
        this.vehicleDetectorEvent = vehicleDetectorEvent;
    }
    public void setCarArrivedTimeMills(long carArrivedTimeMills) {
        this.carArrivedTimeMills = carArrivedTimeMills;
    }

    public CaptureEvent getCaptureEvent() {
        return captureEvent;
    }

    /**
     * The constructor never fills captureEvent, so it stays null unless this setter is called.
     */
    public void setCaptureEvent(CaptureEvent captureEvent) {
        this.captureEvent = captureEvent;
    }
}
