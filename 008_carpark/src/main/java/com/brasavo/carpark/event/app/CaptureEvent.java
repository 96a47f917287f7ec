/*
 * Describes one camera snapshot: the equipment that took it, where the image was saved locally,
 * how it was triggered, what it is for, the lane, the capture time, and an asynchronous handle for
 * the capture operation. Plate number, plate colour and plate image path are not constructor
 * arguments and stay null until a setter fills them in.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.framework.OperationFuture;

import java.util.EventObject;

/**
 * 抓拍事件
 */
public class CaptureEvent extends EventObject {

    private static final long serialVersionUID = -4106485673009057656L;

    private String imgLocalPath;
    private int trigger_method;
    private int picture_use;
    /**
     * Future whose Integer result comes from the capture operation. This class only holds it as
     * given and never waits on it or reads its result.
     */
    private OperationFuture<Integer> captureHandle;
    private long captureTimeMills;
    /**
     * 车道号
     */
    private String channelNo;

    /**
     * The three plate fields are not taken by the constructor and remain null until their setters
     * are called.
     */
    private String plateNumber;
    private String plateColor;
    private String plateLocalPath;

    /**
     * @param camera         摄像机
     * @param imgLocalPath   图片路径
     * @param trigger_method 触发方式
     * @param picture_use    图片用途
     * @param captureHandle  抓拍的句柄
     * @param captureTimeMills 本地时间
     * @param channelNo      车道号
     */
    public CaptureEvent(Equipment camera, String imgLocalPath, int trigger_method, int picture_use, OperationFuture<Integer> captureHandle, long captureTimeMills, String channelNo) {
        // EventObject rejects a null source with IllegalArgumentException, so a missing camera is
        // replaced by a plain Object instead.
        super(camera != null ? camera : new Object());
        this.imgLocalPath = imgLocalPath;
        this.trigger_method = trigger_method;
        this.picture_use = picture_use;
        this.captureHandle = captureHandle;
        this.captureTimeMills = captureTimeMills;
        this.channelNo =channelNo;
    }


    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getImgLocalPath() {
        return imgLocalPath;
    }

    public int getTrigger_method() {
        return trigger_method;
    }

    public int getPicture_use() {
        return picture_use;
    }

    public OperationFuture<Integer> getCaptureHandle() {
        return captureHandle;
    }

    public long getCaptureTimeMills() {
        return captureTimeMills;
    }

    /**
     * Returns the source only if it is Equipment. When the camera was null at construction, the
     * placeholder Object makes this return null rather than throw a ClassCastException.
     */
    public Equipment getCamera() {
        if (source instanceof Equipment) {
            return (Equipment) source;
        }
        return null;
    }

    public String getChannelNo() {
        return channelNo;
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

    public String getPlateLocalPath() {
        return plateLocalPath;
    }

    public void setPlateLocalPath(String plateLocalPath) {
        this.plateLocalPath = plateLocalPath;
    }

    public void setImgLocalPath(String imgLocalPath) {
        this.imgLocalPath = imgLocalPath;
    }

    public void setTrigger_method(int trigger_method) {
        this.trigger_method = trigger_method;
    }

    public void setPicture_use(int picture_use) {
        this.picture_use = picture_use;
    }

    public void setCaptureHandle(OperationFuture<Integer> captureHandle) {
        this.captureHandle = captureHandle;
    }

    public void setCaptureTimeMills(long captureTimeMills) {
        this.captureTimeMills = captureTimeMills;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }
}
