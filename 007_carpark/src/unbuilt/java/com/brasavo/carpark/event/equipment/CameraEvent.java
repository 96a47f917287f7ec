/*
 * Carries one plate recognition result from a camera: the plate number, colour and large image
 * path given at construction, plus vehicle colour, model, direction, plate confidence and type,
 * vehicle class and speed, review outcome and recognition time, all set afterwards. Each coded
 * field is an Integer paired with a separate description String. The two are set independently, so
 * setting a code never updates its description, and they can disagree.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;

public class CameraEvent extends DefaultCarparkEvent<Equipment>{
	
	private static final long serialVersionUID = 4953955015725709515L;
	private String plateNumber;
	private String plateColor; 
	private String picPath;			//大图路径
	private String plateSmallPath;	//小图路径
	
	//car info
	private String vehicleColor;	//车辆颜色
	private String carLogo;			//车型
	/**
	 * Boxed Integer, so an unset direction is null rather than 0. Unboxing it into an int without
	 * a null check throws NullPointerException.
	 */
	private Integer dir;			//方向 1～上行，2～下行，3～未知
	private String dirDes;
	
	//plateInfo
	private Float plateConfidence;		//	车牌可信度 如：88.8
	/**
	 * Null when unset, which keeps an unknown type apart from code 0. The listed codes are not
	 * checked, so any Integer is stored.
	 */
	private Integer plateType;			//车牌类型 0-蓝，1-黄，2-黑，3-白，4-绿，5-黄绿，6-未识别
	private String plateTypeDes;		//车牌类型描述
	
	//route
	private Integer carType;	//1-小车，2-大车，3-其他
	private String carTypeDes;
	private Integer carSpeed;   //车辆速度
	
	/**
	 * Because 0 is a real outcome here, null is the only way to show that no review result has
	 * been set.
	 */
	private Integer plateJudge;		//车牌审核结果 0-审核通过,1-审核不通过 2-手动录入
	private String plateJudgeDes;
	
	/**
	 * Primitive long with no constructor stamp, so it reads 0 until setCameraRegPlateMills is
	 * called.
	 */
	private long cameraRegPlateMills;	//记录相机识别车牌的时间 毫秒单位
	
	/**
	 * plateSmallPath is not taken here; it stays null unless setPlateSmallPath is called.
	 */
	public CameraEvent(Equipment source,String plateNumber,String plateColor,String picPath) {
		super(source, 104);
		this.plateNumber = plateNumber;
		this.plateColor = plateColor;
		this.picPath = picPath;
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

	public long getCameraRegPlateMills() {
		return cameraRegPlateMills;
	}

	public void setCameraRegPlateMills(long cameraRegPlateMills) {
		this.cameraRegPlateMills = cameraRegPlateMills;
	}
}
