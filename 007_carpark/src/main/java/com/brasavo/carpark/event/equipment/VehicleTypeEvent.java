/*
 * Carries a vehicle classification result from a piece of equipment: plate, vehicle type code,
 * wheel and axle counts, dimensions, confidence values, colours, truck flag, the four moments at
 * which head, body and tail were seen, the equipment and channel numbers, and image paths. Every
 * measured value is kept as a String exactly as supplied, and nothing is parsed or checked here,
 * so a consumer that needs numbers must convert them and handle null or malformed text. The
 * constructor records two clocks at creation. toString renders the descriptive fields but leaves
 * those two timestamps out.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.internel.ServiceUtil;

public class VehicleTypeEvent extends DefaultCarparkEvent<Equipment> {
	private static final long serialVersionUID = 2540049283278749205L;

	private String plateNumber; // 车牌号码
	private String plateColor; // 车牌颜色
	
	/**
	 * Stored as text, so a consumer gets the code as a string such as "1", not as an int. Nothing
	 * checks that the value is one of the listed codes.
	 */
	private String vehicleType; // 车辆类型，0：一型车，1：大车，3：二型车，4：三型车，5：四型车
	private String wheelCnt; // 车轮数量
	private String axleCnt; // 车轴数量
	private String wheelbase; // 车轴距离
	private String carLength; // 车长
	private String carHeight; // 车高
	private String confidence; // 识别结果可信度
	private String firstCharConf; // 首字符可信度
	private String carColor; // 车身颜色
	private String tailPlateName; // 尾部车牌类型
	private String carID; // 成像差异编码
	private String isTruck; // 是否货车，0非货车,1货车
	/**
	 * The four moment fields are independent Strings. Nothing here enforces that head, body begin,
	 * body end and tail come in that order or share a format.
	 */
	private String carHeadTime; // 车头出现时刻
	private String carBodyBeginTime; // 车身出现时刻
	private String carBodyEndTime; // 车身消失时刻
	private String carTailTime; // 车尾消失时刻
	/**
	 * equipmentNo is set separately from the source Equipment passed to the constructor, so this
	 * class does not tie the two together.
	 */
	private String equipmentNo;//逻辑设备号
	private String channelNo;//设备通道号
	//车辆大图
	private String picPath;			
	//车牌小图
	private String plateSmallPath;	
	
	/**
	 * Both stamps are taken once in the constructor, the first from System.currentTimeMillis and
	 * the second from the service context's own clock, so the two can differ. They mark when the
	 * event object was built, not when the device saw the vehicle.
	 */
	private long systemMills;// 系统时间毫秒
	private long nonTimeMills;// 服务上下文时间毫秒
	
	public VehicleTypeEvent(Equipment source) {
		// Creating an event requires ServiceUtil.getServiceContext() to return a context, since
		// its result is dereferenced here. A null context would throw NullPointerException before
		// the event exists.
		super(source, 105);
		systemMills = System.currentTimeMillis();
		nonTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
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
	public String getVehicleType() {
		return vehicleType;
	}
	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}
	public String getWheelCnt() {
		return wheelCnt;
	}
	public void setWheelCnt(String wheelCnt) {
		this.wheelCnt = wheelCnt;
	}
	public String getAxleCnt() {
		return axleCnt;
	}
	public void setAxleCnt(String axleCnt) {
		this.axleCnt = axleCnt;
	}
	public String getWheelbase() {
		return wheelbase;
	}
	public void setWheelbase(String wheelbase) {
		this.wheelbase = wheelbase;
	}
	public String getCarLength() {
		return carLength;
	}
	public void setCarLength(String carLength) {
		this.carLength = carLength;
	}
	public String getCarHeight() {
		return carHeight;
	}
	public void setCarHeight(String carHeight) {
		this.carHeight = carHeight;
	}
	public String getConfidence() {
		return confidence;
	}
	public void setConfidence(String confidence) {
		this.confidence = confidence;
	}
	public String getFirstCharConf() {
		return firstCharConf;
	}
	public void setFirstCharConf(String firstCharConf) {
		this.firstCharConf = firstCharConf;
	}
	public String getCarColor() {
		return carColor;
	}
	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}
	public String getTailPlateName() {
		return tailPlateName;
	}
	public void setTailPlateName(String tailPlateName) {
		this.tailPlateName = tailPlateName;
	}
	public String getCarID() {
		return carID;
	}
	public void setCarID(String carID) {
		this.carID = carID;
	}
	public String getIsTruck() {
		return isTruck;
	}
	public void setIsTruck(String isTruck) {
		this.isTruck = isTruck;
	}
	public String getCarHeadTime() {
		return carHeadTime;
	}
	public void setCarHeadTime(String carHeadTime) {
		this.carHeadTime = carHeadTime;
	}
	public String getCarBodyBeginTime() {
		return carBodyBeginTime;
	}
	public void setCarBodyBeginTime(String carBodyBeginTime) {
		this.carBodyBeginTime = carBodyBeginTime;
	}
	public String getCarBodyEndTime() {
		return carBodyEndTime;
	}
	public void setCarBodyEndTime(String carBodyEndTime) {
		this.carBodyEndTime = carBodyEndTime;
	}
	public String getCarTailTime() {
		return carTailTime;
	}
	public void setCarTailTime(String carTailTime) {
		this.carTailTime = carTailTime;
	}
	public String getEquipmentNo() {
		return equipmentNo;
	}
	public void setEquipmentNo(String equipmentNo) {
		this.equipmentNo = equipmentNo;
	}
	public String getChannelNo() {
		return channelNo;
	}
	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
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
	public long getSystemMills() {
		return systemMills;
	}
	public void setSystemMills(long systemMills) {
		// Overwrites the stamp taken in the constructor. setNonTimeMills does the same for the
		// service-clock stamp.
		this.systemMills = systemMills;
	}
	public long getNonTimeMills() {
		return nonTimeMills;
	}
	public void setNonTimeMills(long nonTimeMills) {
		this.nonTimeMills = nonTimeMills;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VehicleTypeEvent [plateNumber=");
		builder.append(plateNumber);
		builder.append(", plateColor=");
		builder.append(plateColor);
		builder.append(", vehicleType=");
		builder.append(vehicleType);
		builder.append(", wheelCnt=");
		builder.append(wheelCnt);
		builder.append(", axleCnt=");
		builder.append(axleCnt);
		builder.append(", wheelbase=");
		builder.append(wheelbase);
		builder.append(", carLength=");
		builder.append(carLength);
		builder.append(", carHeight=");
		builder.append(carHeight);
		builder.append(", confidence=");
		builder.append(confidence);
		builder.append(", firstCharConf=");
		builder.append(firstCharConf);
		builder.append(", carColor=");
		builder.append(carColor);
		builder.append(", tailPlateName=");
		builder.append(tailPlateName);
		builder.append(", carID=");
		builder.append(carID);
		builder.append(", isTruck=");
		builder.append(isTruck);
		builder.append(", carHeadTime=");
		builder.append(carHeadTime);
		builder.append(", carBodyBeginTime=");
		builder.append(carBodyBeginTime);
		builder.append(", carBodyEndTime=");
		builder.append(carBodyEndTime);
		builder.append(", carTailTime=");
		builder.append(carTailTime);
		builder.append(", equipmentNo=");
		builder.append(equipmentNo);
		builder.append(", channelNo=");
		builder.append(channelNo);
		builder.append(", picPath=");
		builder.append(picPath);
		builder.append(", plateSmallPath=");
		builder.append(plateSmallPath);
		builder.append("]");
		return builder.toString();
	}
}
