/*
 * Records that equipment read an identifying medium (IC, ID, plate or OBU), and carries the number
 * read, optional extra info, plate details, channel and a sensor value. The constructor fixes two
 * read times, one from the service context clock and one from the system clock, as final fields
 * with no setters. toIntMediaType converts the medium type into an integer code.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.internel.ServiceUtil;

public class DetectedPassEvent extends DefaultCarparkEvent<Equipment>{

	private static final long serialVersionUID = 4875756559623280038L;
	
	public enum MediaType{
		IC,ID,PLATE,OBU
	}

	private String mediaNumber;
	private MediaType mediaType;
	private Object mediaInfo;
	private boolean longDistance;
	
	private String plateNumber;
	private String plateColor;
	
	private final long readTimeMills;
	private final long readSystemTimeMills;
    
    /**
     * Starts at -1 instead of the int default 0, and keeps that value until setPressGroudValue is
     * called.
     */
    private int pressGroudValue = -1;
    private String channelNo;
	
	public DetectedPassEvent(Equipment source,String mediaNumber,MediaType mediaType) {
		super(source, 103);
		this.mediaNumber = mediaNumber;
		this.mediaType = mediaType;
		this.readTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		readSystemTimeMills=System.currentTimeMillis();
	}
	
	public long getReadTimeMills() {
		return readTimeMills;
	}
	public long getReadSystemTimeMills(){
		return readSystemTimeMills;
	}
	public boolean isLongDistance() {
		return longDistance;
	}

	public void setLongDistance(boolean longDistance) {
		this.longDistance = longDistance;
	}

	public String getMediaNumber() {
		return mediaNumber;
	}

	public void setMediaNumber(String mediaNumber) {
		this.mediaNumber = mediaNumber;
	}

	public Object getMediaInfo() {
		return mediaInfo;
	}

	public void setMediaInfo(Object mediaInfo) {
		this.mediaInfo = mediaInfo;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}
	
	public MediaType getMediaType(){
		return mediaType;
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	public String getPlateColor() {
		return plateColor;
	}

	public void setPlateColor(String plateColor) {
		this.plateColor = plateColor;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public int getPressGroudValue() {
		return pressGroudValue;
	}

	public void setPressGroudValue(int pressGroudValue) {
		this.pressGroudValue = pressGroudValue;
	}
	
	/**
	 * Maps the type to an int code: null or ID gives 1, and IC gives 0. OBU and PLATE both give 6,
	 * so a PLATE event and an OBU event share code 6 and cannot be told apart by it. The default
	 * branch gives 1 for any constant not listed in the switch.
	 */
	public int toIntMediaType(){
    	int mt = 1;//默认读卡
    	if(mediaType == null) {
    		mt = 1;
    	}else {
	    	switch (mediaType) {
	    	case IC:
	    		mt = 0;
	    		break;
	    	case ID:
	    		mt = 1;
	    		break;
	    	case OBU:
	    		mt = 6;
	    		break;	
	    	case PLATE:
	    		mt = 6;
	    		break;
	    	default:
	    		mt = 1;//默认读卡
	    		break;
	    	}
    	}
    	return mt;
    }
}
