/*
 * Records a vehicle arriving at a lane channel together with what triggered it: manual action,
 * ground sensor or plate recognition. Arrival times are fixed at construction. They are copied
 * from the ground sensor event when one is supplied, and otherwise read from the service clock and
 * the system clock. The plate number and the capture event are attached later through setters.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceUtil;

public class CarArrivedEvent extends DefaultCarparkEvent<Object>{

	private static final long serialVersionUID = 4783765232235994196L;
	
	/** 以下是车辆此次到达的几种触发来源
		 ARTIFICIAL, 人工干预触发
		 GROUND_SENSE,地感传感器触发
	 	 PLATE_RECOGNIZED, 车牌识别触发
	 */

	public static enum OriginalSourceType {
		/**
		 * The trigger kind is stored exactly as passed to the constructor. Nothing checks it
		 * against the detector argument.
		 */
		ARTIFICIAL, GROUND_SENSE, PLATE_RECOGNIZED 
	}
	
	//车辆到达时间（服务时钟）
	private long carArrivedTimeMills;
	//车辆到达时的系统毫秒时间
	private long systemMills;
	//感应车辆进入通道号
	private String channelNo;
	//车辆进入车牌
	private String plateNumber;
	//车辆原始触发类型，识别车牌触发、地感触发、人工触发
	private OriginalSourceType originalSourceType;
	//车辆地感事件
	private VehicleDetectorEvent vehicleDetectorEvent;
	//触发拍照设备事件
	private CaptureEvent captureEvent;
	
	
	/**
	 * With a detector event, both times are that event's timeMills and systemMills, so the arrival
	 * reflects the sensor moment rather than when this object was built. With null, both clocks
	 * are read at construction. The plate and capture event start as null.
	 */
	public CarArrivedEvent(Object source,OriginalSourceType sourceType, String channelNo,VehicleDetectorEvent vehicleDetectorEvent) {
		super(source,4092);
		if(vehicleDetectorEvent == null){
			this.carArrivedTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
			this.systemMills = System.currentTimeMillis();
		}else{
			this.carArrivedTimeMills = vehicleDetectorEvent.getTimeMills();
			this.systemMills = vehicleDetectorEvent.getSystemMills();
		}
		this.originalSourceType = sourceType;
		this.channelNo = channelNo;
		this.vehicleDetectorEvent = vehicleDetectorEvent;

	}
	
	
	public VehicleDetectorEvent getVehicleDetectorEvent() {
		return vehicleDetectorEvent;
	}


	public long getCarArrivedTimeMills() {
		return carArrivedTimeMills;
	}
	
	public long getSystemMills() {
		return systemMills;
	}

	public void setSystemMills(long systemMills) {
		this.systemMills = systemMills;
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
		return originalSourceType;
	}

	public void setOriginalSourceType(OriginalSourceType originalSourceType) {
		this.originalSourceType = originalSourceType;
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


	public void setCaptureEvent(CaptureEvent captureEvent) {
		this.captureEvent = captureEvent;
	}
}
