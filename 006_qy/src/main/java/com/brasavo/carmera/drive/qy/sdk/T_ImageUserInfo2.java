/*
 * Extended image data delivered to FGetImageCbEx2 callbacks. Its first twenty fields match
 * T_ImageUserInfo in name, type and order, followed by processing time, brand and confidence
 * strings, special codes and reserved space. Because JNA maps the whole record from native memory,
 * the reserved fields must stay as declared so the total size and every offset match what the
 * device writes; removing one would misplace nothing before it but shrink the record JNA reads.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"usWidth", "usHeight", "ucVehicleColor", "ucVehicleBrand", "ucVehicleSize", "ucPlateColor", "szLprResult", "usLpBox", "ucLprType", "usSpeed", "ucSnapType", "ucHaveVehicle", "acSnapTime", "ucViolateCode", "ucLaneNo", "uiVehicleId", "ucScore", "ucDirection", "ucTotalNum", "ucSnapshotIndex", "uiVideoProcTime", "strVehicleBrand", "strConfidence", "strSpecialCode", "ucHasCar", "aucReservedYWC", "aucReserved1", "aucReserved2"})
public class T_ImageUserInfo2 extends Structure {

	public T_ImageUserInfo2() {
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
	/**SnapTime 抓拍时间，格式：年月日时分秒固定长度，例如yyyyMMddhhmmss  20160101010101 */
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

	// 视频处理时间（暂不使用）
	public int uiVideoProcTime;

	/** 车辆品牌型号 */
	public byte[] strVehicleBrand = new byte[128];
	/** 置信度 */
	public byte[] strConfidence = new byte[12];

	/** 特殊注记（暂不使用）：20 条，每条 12 字节（JNA 不支持二维数组，按一维排列） */
	public byte[] strSpecialCode = new byte[20 * 12];
	/** 是否是黄标车 0：不是 其他：是（暂不使用） */
	public byte ucHasCar;
	/** 预留字段 */
	public short aucReservedYWC;
	/** 预留字段 */
	public byte aucReserved1;
	/** 预留字段 */
	public byte[] aucReserved2 = new byte[252];

	public static class ByReference extends T_ImageUserInfo2 implements
			Structure.ByReference {
	};

	public static class ByValue extends T_ImageUserInfo2 implements
			Structure.ByValue {
	};

}
