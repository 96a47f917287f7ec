/*
 * Carries one licence-plate reading from a camera as a DefaultCarparkEvent built with the
 * equipment and event id 104. The constructor fills only the plate number, plate colour and large
 * picture path, and it uppercases the plate number on the way in. Every other reading is a plain
 * property that callers fill through setters afterwards. The boxed fields stay null, and the
 * recognition time stays 0, until someone sets them, so readers must allow for a partly filled
 * event.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;

import java.util.Locale;

public class CameraEvent extends DefaultCarparkEvent<Equipment> {

    /**
     * Fixed serialization id: keep it unchanged while the field layout stays compatible, otherwise
     * previously serialized events can no longer be deserialized.
     */
    private static final long serialVersionUID = 4953955015725709515L;

    /** 车牌号码 */
    private String plateNumber;
    /** 车牌颜色 */
    private String plateColor;
    /** 车牌颜色类型值 */
    private Integer plateColorType;
    /** 大图 */
    private String picPath;
    /** 小图*/
    private String plateSmallPath;
    /** 车身颜色类型值*/
    private Integer vehicleColorType;
    /** 车身颜色 */
    private String vehicleColor;
    /** 车标 */
    private String carLogo;
    /** 运动方向  */
    private Integer dir;
    /**
     * Text form of dir. The class never derives one from the other, so a caller that sets dir must
     * set this separately.
     */
    private String dirDes;
    /** 清晰度*/
    private Float plateConfidence;

    /** 车牌类型 */
    private Integer plateType;
    /**
     * Text counterpart of plateType, set independently of it.
     */
    private String plateTypeDes;
    /** 车辆类型*/
    private Integer carType;
    /**
     * Text counterpart of carType, set independently of it.
     */
    private String carTypeDes;
    /** 车速*/
    private Integer carSpeed;
    /** 是否有车*/
    private Integer plateJudge;
    /**
     * Text counterpart of plateJudge, set independently of it.
     */
    private String plateJudgeDes;
    /** 触发方式*/
    private Integer trigger_method;
    /** 记录相机识别车牌的时间 毫秒单位 */
    private long cameraRegPlateMills;
    /** 检测是否车牌是否在线上完整 */
    private Integer offline;

    /**
     * Any of the three strings may be null, and only plateNumber is transformed.
     */
    public CameraEvent(Equipment equipment, String plateNumber, String plateColor, String picPath) {
        super(equipment, 104);
        // Null is passed through unchanged, because calling toUpperCase on null would throw a
        // NullPointerException.
        if(plateNumber != null) {
            // Locale.US keeps the case mapping independent of the JVM default locale, since some
            // locales map letters such as 'i' differently. For example, "ab12c3" becomes "AB12C3".
            plateNumber = plateNumber.toUpperCase(Locale.US);
        }
        this.plateNumber = plateNumber;
        this.plateColor = plateColor;
        this.picPath = picPath;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    /**
     * Stores the value as given. Unlike the constructor, it does not uppercase, so a plate set
     * here can stay lowercase.
     */
    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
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

    public String getVehicleColor() {
        return vehicleColor;
    }

    public void setVehicleColor(String vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public String getCarLogo() {
        return carLogo;
    }

    public void setCarLogo(String carLogo) {
        this.carLogo = carLogo;
    }

    /**
     * Returns the boxed code, which is null until setDir is called, and unboxing a null result
     * into an int throws NullPointerException. The same holds for the other Integer getters and
     * the Float getter.
     */
    public Integer getDir() {
        return dir;
    }

    public void setDir(Integer dir) {
        this.dir = dir;
    }

    public String getDirDes() {
        return dirDes;
    }

    public void setDirDes(String dirDes) {
        this.dirDes = dirDes;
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

    public Integer getCarType() {
        return carType;
    }

    public void setCarType(Integer carType) {
        this.carType = carType;
    }

    public String getCarTypeDes() {
        return carTypeDes;
    }

    public void setCarTypeDes(String carTypeDes) {
        this.carTypeDes = carTypeDes;
    }

    public Integer getCarSpeed() {
        return carSpeed;
    }

    public void setCarSpeed(Integer carSpeed) {
        this.carSpeed = carSpeed;
    }

    public Integer getPlateJudge() {
        return plateJudge;
    }

    public void setPlateJudge(Integer plateJudge) {
        this.plateJudge = plateJudge;
    }

    public String getPlateJudgeDes() {
        return plateJudgeDes;
    }

    public void setPlateJudgeDes(String plateJudgeDes) {
        this.plateJudgeDes = plateJudgeDes;
    }

    public Integer getPlateColorType() {
        return plateColorType;
    }

    public void setPlateColorType(Integer plateColorType) {
        this.plateColorType = plateColorType;
    }

    public Integer getVehicleColorType() {
        return vehicleColorType;
    }

    public void setVehicleColorType(Integer vehicleColorType) {
        this.vehicleColorType = vehicleColorType;
    }

    /**
     * The accessor names keep the field's underscore, so reflective bean tools see the property as
     * trigger_method.
     */
    public Integer getTrigger_method() {
        return trigger_method;
    }

    public void setTrigger_method(Integer trigger_method) {
        this.trigger_method = trigger_method;
    }

    public Integer getOffline() {
        return offline;
    }

    public void setOffline(Integer offline) {
        this.offline = offline;
    }

    /**
     * Primitive long, so it reads 0 rather than null when the camera time was never set.
     */
    public long getCameraRegPlateMills() {
        return cameraRegPlateMills;
    }

    public void setCameraRegPlateMills(long cameraRegPlateMills) {
        this.cameraRegPlateMills = cameraRegPlateMills;
    }
}
