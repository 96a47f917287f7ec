/*
 * Carries one vehicle-pass report from a piece of equipment on a lane, raised with event code 112.
 * Only the source and the lane number are set at construction. Plate recognition results, image
 * paths and bytes, and three receive timestamps are filled in afterwards through setters, so a
 * listener sees defaults (null or 0) for anything the producer did not set. The eventType field is
 * meant to hold one of the four EVENT_TYPE constants.
 */
package com.brasavo.carpark.event;

import com.brasavo.carpark.equipment.Equipment;

/**
 * 车辆通过事件.
 * <p>
 * EventCode：112<br/>
 */
public class VehiclePassEvent extends DefaultCarparkEvent<Equipment> {
    private static final long serialVersionUID = 1L;

    /**
     * 检测到车辆
     */
    public static final int EVENT_TYPE_DETECTED = 0;
    /**
     * 通过
     */
    public static final int EVENT_TYPE_THROUGH = 1;
    /**
     * 逃逸（车辆已经经过车道，倒退逃单）
     */
    public static final int EVENT_TYPE_BACK = 2;
    /**
     * 离开（车辆已经离开车道）
     */
    public static final int EVENT_TYPE_LEAVE = 3;
    /**
     * 车道号
     */
    private String channelNo;
    /**
     * 数据逻辑id，程序内部唯一，无意义
     */
    private long eventPassId;
    /**
     * Defaults to 0, which equals EVENT_TYPE_DETECTED, so an event whose type was never set reads
     * as a detection. The setter accepts any int without checking it against the four constants.
     */
    private int eventType;
    /**
     * 车牌号
     */
    private String plateNumber;
    /**
     * 车牌颜色
     */
    private String plateColor;
    /**
     * 车牌置信度
     */
    private Float plateConfidence;
    /**
     * 车牌种类
     */
    private Integer plateType;
    /**
     * 车牌类型说明
     */
    private String plateTypeDes;
    /**
     * 图片路径
     */
    private String picPath;
    /**
     * 车牌图路径
     */
    private String plateSmallPath;
    /**
     * 图片格式
     */
    private int picFormatType;
    /**
     * 图片文件
     */
    private byte[] picData;

    /**
     * Raw bytes of the plate close-up image. It pairs with plateSmallPicFormatType in the same way
     * that picData pairs with picFormatType.
     */
    private byte[] plateSmallPicData;

    private int plateSmallPicFormatType;

    /**
     * The three receive timestamps have no access modifier, so classes in this package can read
     * and write them directly without the setters. All three start at 0 until they are set.
     */
    long revSysTimeMills;
    long revNonTimeMills;
    long revDeviceMills;


    /**
     * Passes 112 to the superclass as the event code. channelNo can still be replaced later
     * through setChannelNo.
     */
    public VehiclePassEvent(Equipment source, String channelNo) {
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

    /**
     * Confidence and plate type are boxed, so null is allowed and is distinct from a zero score or
     * a zero type code.
     */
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
     * Stores the caller's array itself, so later changes to that array show through getPicData.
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
