/*
 * Per-image recognition data the native side passes to FGetImageCbEx callbacks together with
 * T_PicInfo. JNA reads it from native memory in annotation order, so adding, dropping or resizing
 * any field shifts every field after it. Byte fields are signed in Java, so a score of 200 reads
 * as -56; use value & 0xFF to recover it.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"usWidth", "usHeight", "ucVehicleColor", "ucVehicleBrand", "ucVehicleSize", "ucPlateColor", "szLprResult", "usLpBox", "ucLprType", "usSpeed", "ucSnapType", "ucHaveVehicle", "acSnapTime", "ucViolateCode", "ucLaneNo", "uiVehicleId", "ucScore", "ucDirection", "ucTotalNum", "ucSnapshotIndex"})
public class T_ImageUserInfo extends Structure {

	public T_ImageUserInfo() {
		super();
		initFieldOrder();
	}

	protected void initFieldOrder() {
	}

	/** 照片宽 */
	public short usWidth;

	/** 照片长 */
	public short usHeight;

	/** 车身颜色 */
	public byte ucVehicleColor;

	/** 车辆品牌 */
	public byte ucVehicleBrand;

	/** 车辆大小 */
	public byte ucVehicleSize;

	/** 车牌颜色 */
	public byte ucPlateColor;

	/** 车牌识别结果 */
	public byte[] szLprResult = new byte[16];

	/** 车牌位置 */
	public short[] usLpBox = new short[4];

	/** 车牌类别 */
	public byte ucLprType;

	/** 车辆速度 */
	public short usSpeed;

	/** 抓拍触发模式 */
	public byte ucSnapType;

	/** 是否有车 */
	public byte ucHaveVehicle;

	// Same 18-byte time buffer as in T_ImageUserInfo2, whose comment gives the yyyyMMddhhmmss
	// layout; those 14 characters leave 4 bytes to spare.
	public byte[] acSnapTime = new byte[18];

	/** 违章类型 */
	public byte ucViolateCode;

	/** 车道号 */
	public byte ucLaneNo;

	/* 车辆ID */
	public int uiVehicleId;

	/** 置信度 */
	public byte ucScore;

	/** 方向 */
	public byte ucDirection;

	/** 图片数 */
	public byte ucTotalNum;

	/** 当前图索引 */
	public byte ucSnapshotIndex;

	public static class ByReference extends T_ImageUserInfo implements
			Structure.ByReference {
	};

	public static class ByValue extends T_ImageUserInfo implements
			Structure.ByValue {
	};
}
