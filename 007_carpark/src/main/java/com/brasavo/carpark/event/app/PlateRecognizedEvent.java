/*
 * Holds one licence plate recognition from a lane camera. Plate, vehicle and picture details are
 * filled in through setters after construction. The event also owns a list of dispatch tasks
 * produced by the recognition. asyncExeTask takes that list off the event under a lock and hands
 * it to ApplicationService, so a given list is handed over at most once. Whatever the list holds
 * at that moment is what gets dispatched. Related recognitions from several cameras can be
 * attached as a collection of further events of this same type.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;

import java.util.Collection;
import java.util.LinkedList;

public class PlateRecognizedEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = 6573373095650637116L;
	// 识别到的车牌
	private String plateNumber;
	// 识别到的车牌颜色
	private String plateColor;
	// 识别到此车牌时拍照的原始大图图片路径
	private String picPath;
	// 识别到此车牌时拍照的原始大图，用于上传到服务器
	private String picDBPath;
	// 识别到此车牌时拍照的原始小图图片路径
	private String plateSmallPath;
	// 识别到此车牌时拍照的原始小图，用于上传到服务器
	private String picDBSmallPath;
	// 此车辆车身颜色
	private String vehicleColor;
	// 此车辆车标
	private String carLogo;
	// 此车辆方向
	private Integer dir;
	// 此车辆方向的描述
	private String dirDes;
	// 车牌识别结果置信度
	private Float plateConfidence;
	// 车牌类型
	private Integer plateType;
	// 车牌类型描述
	private String plateTypeDes;
	// 车辆类型
	private Integer carType;
	// 车辆类型描述
	private String carTypeDes;
	// 车辆速度
	private Integer carSpeed;
	// 车牌识别结果，准确与否的标志
	private Integer plateJudge;
	// 车牌识别结果，准确与否的描述
	private String plateJudgeDes;
	// 是否已经下达了上传任务
	private boolean picAlreadyDispath;
	// 相机所属车道号
	private String channelNo;
	// 识别到车牌的时间
	private long regTimeMills;
	// 触发相机编号
	private String cameraEquipmentNo;
	// 当前事件创建，系统毫秒时间
	private long regSystemTimeMills;
	// 触发类型
	private int trigger_method;
	// 上传的图片类型
	private String dipathPicType;
	// 相机识别到的原始时间
	private Long carmeraRegTimeMills;
	// 识别到车牌时生成的一系列待执行任务
	// 清除此列表，可以阻止这些任务的发出
	private volatile LinkedList<CarparkDispatchTask> regRecordAndPicTaskList;
	// 多个相机触发的识别事件
	private volatile Collection<PlateRecognizedEvent> mutiCameraRecognizedEventList;
	private Long eventPassId;

	/**
	 * Integer form kept next to the textual plateColor. It is stored and returned only through its
	 * accessors and is null until set.
	 */
	private Integer plateColorType;

	private Integer vehicleColorType;
	
	
	
	
	/**
	 * Fixes the channel, plate and picture path here. Every other descriptive field stays null,
	 * zero or false until its setter is called.
	 */
	public PlateRecognizedEvent(Object source, String channelNo,String plateNumber,String picPath) {
		super(source, 1276);
		this.channelNo = channelNo;
		this.plateNumber = plateNumber;
		this.picPath = picPath;
		// The recognition time comes from the service context clock, while regSystemTimeMills
		// records the local System clock. They are read separately and kept separately, so the two
		// values may differ.
		this.regTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		this.regSystemTimeMills = System.currentTimeMillis();
		
	}
	
	
	/**
	 * For callers that already hold both timestamps. Nothing here checks that the two are
	 * consistent or non-zero.
	 */
	public PlateRecognizedEvent(Object source, String channelNo,String plateNumber,String picPath,long regTimeMills,long regSystemTimeMills) {
		super(source, 1276);
		this.channelNo = channelNo;
		this.plateNumber = plateNumber;
		this.picPath = picPath;
		this.regTimeMills = regTimeMills;
		this.regSystemTimeMills = regSystemTimeMills;
		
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

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public long getRegTimeMills() {
		return regTimeMills;
	}

	public void setRegTimeMills(long regTimeMills) {
		this.regTimeMills = regTimeMills;
	}

	public String getCameraEquipmentNo() {
		return cameraEquipmentNo;
	}

	public void setCameraEquipmentNo(String cameraEquipmentNo) {
		this.cameraEquipmentNo = cameraEquipmentNo;
	}

	public long getRegSystemTimeMills() {
		return regSystemTimeMills;
	}

	public void setRegSystemTimeMills(long regSystemTimeMills) {
		this.regSystemTimeMills = regSystemTimeMills;
	}

	/**
	 * Only stored and returned here. Nothing in this class sets it, including asyncExeTask.
	 */
	public boolean isPicAlreadyDispath() {
		return picAlreadyDispath;
	}

	public void setPicAlreadyDispath(boolean picAlreadyDispath) {
		this.picAlreadyDispath = picAlreadyDispath;
	}

	public String getPicDBPath() {
		return picDBPath;
	}

	public void setPicDBPath(String picDBPath) {
		this.picDBPath = picDBPath;
	}

	public String getPicDBSmallPath() {
		return picDBSmallPath;
	}

	public void setPicDBSmallPath(String picDBSmallPath) {
		this.picDBSmallPath = picDBSmallPath;
	}
	
	
	public int getTrigger_method() {
		return trigger_method;
	}

	public void setTrigger_method(int trigger_method) {
		this.trigger_method = trigger_method;
	}

	/**
	 * Returns the live list, not a copy. Tasks added or removed through it change what
	 * asyncExeTask later dispatches. It returns null once the list has been taken.
	 */
	public LinkedList<CarparkDispatchTask> getRegRecordAndPicTaskList() {
		return regRecordAndPicTaskList;
	}

	public void setRegRecordAndPicTaskList(LinkedList<CarparkDispatchTask> regRecordAndPicTaskList) {
		this.regRecordAndPicTaskList = regRecordAndPicTaskList;
	}

	/**
	 * 取出并清除待执行的任务列表
	 */
	public LinkedList<CarparkDispatchTask> removeRegRecordAndPicTaskList() {
		// Locking on the event makes the read and the nulling one step. With two concurrent
		// callers, one gets the list and the other sees null, so the same tasks are never handed
		// out twice.
		synchronized (this) {
			LinkedList<CarparkDispatchTask> tempTaskList = this.regRecordAndPicTaskList;
			if(tempTaskList == null){
				return null;
			}
			this.regRecordAndPicTaskList = null;
			return tempTaskList;
		}
	}
	/**
	 * 取出待执行的任务列表并交给ApplicationService异步执行
	 */
	public void asyncExeTask() {
		// Unlocked check that skips the lock when nothing is pending; the field is volatile. The
		// locked remove still decides which caller gets the list. For example, if two threads both
		// pass this check for a list of three tasks, one receives all three and the other receives
		// null and dispatches nothing.
		if(this.regRecordAndPicTaskList != null){
			LinkedList<CarparkDispatchTask> list = this.removeRegRecordAndPicTaskList();
			// An empty list is still taken off the event, but the service is not looked up and
			// nothing is dispatched.
			if(list != null && !list.isEmpty()){
				ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				// Hands the whole list to the application service found in the service context.
				// The event no longer references it after this point.
				appService.asynTryRunDispatchTask(list);
			}
		}
	}


	/**
	 * Returned as stored, so the caller shares the same collection instance with whoever set it.
	 */
	public Collection<PlateRecognizedEvent> getMutiCameraRecognizedEventList() {
		return mutiCameraRecognizedEventList;
	}

	public void setMutiCameraRecognizedEventList(Collection<PlateRecognizedEvent> mutiCameraRecognizedEventList) {
		this.mutiCameraRecognizedEventList = mutiCameraRecognizedEventList;
	}

	public String getDipathPicType() {
		return dipathPicType;
	}

	public void setDipathPicType(String dipathPicType) {
		this.dipathPicType = dipathPicType;
	}

	public Long getCarmeraRegTimeMills() {
		return carmeraRegTimeMills;
	}

	public void setCarmeraRegTimeMills(Long carmeraRegTimeMills) {
		this.carmeraRegTimeMills = carmeraRegTimeMills;
	}

	public Long getEventPassId() {
		return eventPassId;
	}

	public void setEventPassId(Long eventPassId) {
		this.eventPassId = eventPassId;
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
}
