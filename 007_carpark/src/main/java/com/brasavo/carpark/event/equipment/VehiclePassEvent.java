/*
 * Holds one vehicle pass report raised by a piece of equipment: the channel it came through, the
 * plate reading, image locations or raw image bytes with their format codes, and three millisecond
 * timestamps. Only the channel is supplied at construction. Every other value is filled in
 * afterwards through setters, so a consumer sees 0 or null for anything the producer never set.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;

public class VehiclePassEvent extends DefaultCarparkEvent<Equipment> {
	/**
	 * The four EVENT_TYPE constants give the values 0 to 3 for eventType. setEventType performs no
	 * check, so any other int is stored as given.
	 */
	public  static final int EVENT_TYPE_DETECTED=0;
	public  static final int EVENT_TYPE_THROUGH=1;
	public  static final int EVENT_TYPE_BACK=2;
	public static final int EVENT_TYPE_LEAVE=3;
	
	private static final long serialVersionUID = 1L;
	private String channelNo;
	//通过事件id,对应车辆表  eventPassId
	private long eventPassId;
	/**
	 * Left unset, this stays at the int default 0, which equals EVENT_TYPE_DETECTED, so an event
	 * whose type was never set reads as detected.
	 */
	private int eventType;
	private String plateNumber;
	private String plateColor; 
	private Float plateConfidence;		//	车牌可信度 如：88.8
	private Integer plateType;			//车牌类型 0-蓝，1-黄，2-黑，3-白
	private String plateTypeDes;		//车牌类型描述
	//车辆大图
	private String picPath;			
	//车牌小图
	private String plateSmallPath;	
	/**
	 * Format code for picData. Like plateSmallPicFormatType it defaults to 0 and is not derived
	 * from the bytes; it holds whatever the producer sets.
	 */
	private int picFormatType;
	private byte[] picData;
	private byte[] plateSmallPicData;
	private int plateSmallPicFormatType;

	//设备接收到结果时间
	long revSysTimeMills;
	//设备发送结果时间
	long revNonTimeMills;
	//设备内部时间
	long revDeviceMills;

	
	public VehiclePassEvent(Equipment source,String channelNo) {
		super(source, 112);
		this.channelNo = channelNo;
	}
	
	public String getChannelNo() {
		return channelNo;
	}
	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}
	
	public long getEventPassId() {
		return eventPassId;
	}
	public void setEventPassId(long eventPassId) {
		this.eventPassId = eventPassId;
	}
	public int getEventType() {
		return eventType;
	}
	public void setEventType(int eventType) {
		this.eventType = eventType;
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
	public Float getPlateConfidence() {
		return plateConfidence;
	}
	public void setPlateConfidence(Float plateConfidence) {
		this.plateConfidence = plateConfidence;
	}
	public Integer getPlateType() {
		return plateType;
	}
	public void setPlateType(Integer plateType) {
		this.plateType = plateType;
	}
	public String getPlateTypeDes() {
		return plateTypeDes;
	}
	public void setPlateTypeDes(String plateTypeDes) {
		this.plateTypeDes = plateTypeDes;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public String getPlateSmallPath() {
		return plateSmallPath;
	}
	public void setPlateSmallPath(String plateSmallPath) {
		this.plateSmallPath = plateSmallPath;
	}
	public byte[] getPicData() {
		return picData;
	}
	/**
	 * Stores the caller's array reference itself, and getPicData returns that same reference, so
	 * later changes to the array by either side show through the event.
	 */
	public void setPicData(byte[] picData) {
		this.picData = picData;
	}
	public int getPicFormatType() {
		return picFormatType;
	}
	public void setPicFormatType(int picFormatType) {
		this.picFormatType = picFormatType;
	}
	public byte[] getPlateSmallPicData() {
		return plateSmallPicData;
	}
	public void setPlateSmallPicData(byte[] plateSmallPicData) {
		this.plateSmallPicData = plateSmallPicData;
	}
	public int getPlateSmallPicFormatType() {
		return plateSmallPicFormatType;
	}
	public void setPlateSmallPicFormatType(int plateSmallPicFormatType) {
		this.plateSmallPicFormatType = plateSmallPicFormatType;
	}
	public long getRevSysTimeMills() {
		return revSysTimeMills;
	}
	public void setRevSysTimeMills(long revSysTimeMills) {
		this.revSysTimeMills = revSysTimeMills;
	}
	public long getRevNonTimeMills() {
		return revNonTimeMills;
	}
	public void setRevNonTimeMills(long revNonTimeMills) {
		this.revNonTimeMills = revNonTimeMills;
	}
	public long getRevDeviceMills() {
		return revDeviceMills;
	}
	public void setRevDeviceMills(long revDeviceMills) {
		this.revDeviceMills = revDeviceMills;
	}
}
