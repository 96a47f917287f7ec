/*
 * Event holding one plate recognition result: plate and vehicle attributes, image paths,
 * direction, speed, the channel and two recognition timestamps. Only the channel, plate number and
 * picture path come from the constructor; the other attributes start null or zero until setters
 * fill them. The event can own a list of dispatch tasks, which asyncExeTask hands to
 * ApplicationService at most once per assignment. It can also hold other PlateRecognizedEvent
 * instances supplied by a caller.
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
	
	private String plateNumber;
	private String plateColor;   //车牌颜色
	/**
	 * Numeric code beside the textual plateColor; neither value is derived from the other here.
	 */
	private Integer plateColorType;
	
	//识别图路径
	private String picPath;   
	
	//数据库保存路径
	private String picDBPath; 
	
	/**
	 * Path of the small plate image; picDBSmallPath holds the database-side form and is set
	 * separately.
	 */
	private String plateSmallPath;
	
	//数据库保存用的小图路径
	private String picDBSmallPath; 
	
	private Integer vehicleColorType;
	//车身颜色
	private String vehicleColor;  
	private String carLogo;     
	
	private Integer dir;           //方向
	private String dirDes;
	
	private Float plateConfidence;
	
	private Integer plateType; 
	private String plateTypeDes;
	
	private Integer carType; 
	private String carTypeDes;
	
	//时速
	private Integer carSpeed;
	
	/**
	 * A code paired with its description, like dir/dirDes, plateType/plateTypeDes and
	 * carType/carTypeDes. Each pair is set separately, and nothing in this class keeps the two
	 * values consistent.
	 */
	private Integer plateJudge;
	private String plateJudgeDes;
	
	/**
	 * False until a caller marks the picture as dispatched; nothing in this class reads it.
	 */
	private boolean picAlreadyDispath;
	
	private String channelNo;
	
	/**
	 * Taken from the service context clock at construction, while regSystemTimeMills comes from
	 * the JVM clock. Both can be overwritten through their setters.
	 */
	private long regTimeMills;
	
	private String cameraEquipmentNo;
	
	private long regSystemTimeMills;
	
	private int trigger_method;
	
	/**
	 * Volatile, so the unlocked check in asyncExeTask sees a list set by another thread. The
	 * take-and-clear step itself runs under the instance lock in removeRegRecordAndPicTaskList.
	 */
	private volatile LinkedList<CarparkDispatchTask> regRecordAndPicTaskList;
	/**
	 * Holds other PlateRecognizedEvent instances supplied by a caller; this class only stores and
	 * returns the collection.
	 */
	private volatile Collection<PlateRecognizedEvent> mutiCameraRecognizedEventList;
	
	public PlateRecognizedEvent(Object source,String channelNo,String plateNumber, String picPath) {
		// Both clocks are sampled here, so the two timestamps describe the same moment as seen by
		// two different sources.
		super(source,1276);
		this.channelNo = channelNo;
		this.plateNumber = plateNumber;
		this.picPath = picPath;
		this.regTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		this.regSystemTimeMills = System.currentTimeMillis();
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
	 * Returns the live list, not a copy, so a caller can still see or change tasks that
	 * asyncExeTask later dispatches.
	 */
	public LinkedList<CarparkDispatchTask> getRegRecordAndPicTaskList() {
		return regRecordAndPicTaskList;
	}

	public void setRegRecordAndPicTaskList(
			LinkedList<CarparkDispatchTask> regRecordAndPicTaskList) {
		this.regRecordAndPicTaskList = regRecordAndPicTaskList;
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
	 * Takes the task list and clears the field under the instance lock, so only one of several
	 * concurrent callers receives the list and the rest get null. Example: after one set call, two
	 * threads race here; the first gets the list and nulls the field, and the second finds null
	 * and returns null.
	 */
	public LinkedList<CarparkDispatchTask> removeRegRecordAndPicTaskList(){
		synchronized (this) {
			LinkedList<CarparkDispatchTask> taskList = this.regRecordAndPicTaskList;
			if(taskList==null) return null;
			this.regRecordAndPicTaskList = null;
			return taskList;
		}
	}
	
	public void asyncExeTask(){
		// A cheap volatile read skips the lock when there is nothing to dispatch. The list is then
		// taken again through removeRegRecordAndPicTaskList, because another thread may have
		// claimed it in between.
		LinkedList<CarparkDispatchTask> taskList = this.regRecordAndPicTaskList;
		if(taskList!=null){
			taskList = this.removeRegRecordAndPicTaskList();
			// An empty list is claimed and dropped without contacting ApplicationService, so later
			// calls see null.
			if(taskList!=null && !taskList.isEmpty()){
				// The service is looked up only when there is work, and the whole list is passed
				// in a single call.
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				appService.asynTryRunDispatchTask(taskList);
			}
			
		}
	}

	public Collection<PlateRecognizedEvent> getMutiCameraRecognizedEventList() {
		return mutiCameraRecognizedEventList;
	}

	public void setMutiCameraRecognizedEventList(
			Collection<PlateRecognizedEvent> mutiCameraRecognizedEventList) {
		this.mutiCameraRecognizedEventList = mutiCameraRecognizedEventList;
	}
	
	
	
}
