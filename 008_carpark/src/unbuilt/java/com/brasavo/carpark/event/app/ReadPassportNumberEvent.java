/*
 * Event for one read of a pass identifier on a channel, recording its medium type and a read time
 * from the service context clock. Callers attach related data afterwards: plate data, the linked
 * PlateRecognizedEvent and DetectedPassEvent, scan details, and capture events gathered in a
 * lazily created list. When a remote handler is attached, triggerPassError completes it with an
 * error code and message.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFutureHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReadPassportNumberEvent extends DefaultCarparkEvent<Object> {
	
	private static final long serialVersionUID = -2587750205513718650L;
	
	private String passportNumber;
	
	private int passportMediumType;
	
	private String channelNo;
	
	private boolean manualTrigger;
	
	/**
	 * Null until the first addCaptureEvent or setCaptures call. setCaptures can install any list
	 * type, bypassing the copy-on-write list that addCaptureEvent creates.
	 */
	private List<CaptureEvent> captures;
	
	//车牌
	private String plateNumber;
	private String plateColor;  //车牌颜色
	
	//车牌识别器抓拍事件
	private PlateRecognizedEvent plateRecognizedEvent;
	
	private DetectedPassEvent detectedPassEvent;
	
	private boolean userScan;
	private String scanCode;
	
	private boolean forceTemp;
	
	private long readTimeMills;
	
	private String queryPreseceRecordPassportNumber;
	
	/**
	 * Optional; while it is null, triggerPassError does nothing.
	 */
	private OperationFutureHandler<Map<String,Object>> remoteExeHandler;
	
	private String tempPassportTypeNo;
	private String tempCarTypeNo;
	
	public ReadPassportNumberEvent(Object source,String passportNumber,int passportMediumType,String channelNo){
		super(source,4604);
		this.passportNumber = passportNumber;
		this.passportMediumType = passportMediumType;
		this.channelNo = channelNo;
		// The read time comes from the service context clock at construction and has no setter.
		this.readTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
	}

	public long getReadTimeMills() {
		return readTimeMills;
	}

	public DetectedPassEvent getDetectedPassEvent() {
		return detectedPassEvent;
	}

	public void setDetectedPassEvent(DetectedPassEvent detectedPassEvent) {
		this.detectedPassEvent = detectedPassEvent;
	}

	public boolean isUserScan() {
		return userScan;
	}

	public void setUserScan(boolean userScan) {
		this.userScan = userScan;
	}

	public String getScanCode() {
		return scanCode;
	}

	public void setScanCode(String scanCode) {
		this.scanCode = scanCode;
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	public String getPassportNumber() {
		return passportNumber;
	}

	public PlateRecognizedEvent getPlateRecognizedEvent() {
		return plateRecognizedEvent;
	}

	public void setPlateRecognizedEvent(PlateRecognizedEvent plateRecognizedEvent) {
		this.plateRecognizedEvent = plateRecognizedEvent;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	public int getPassportMediumType() {
		return passportMediumType;
	}

	public void setPassportMediumType(int passportMediumType) {
		this.passportMediumType = passportMediumType;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public boolean isManualTrigger() {
		return manualTrigger;
	}

	public void setManualTrigger(boolean manualTrigger) {
		this.manualTrigger = manualTrigger;
	}

	public List<CaptureEvent> getCaptures() {
		return captures;
	}

	public void setCaptures(List<CaptureEvent> captures) {
		this.captures = captures;
	}

	public String getPlateColor() {
		return plateColor;
	}

	public void setPlateColor(String plateColor) {
		this.plateColor = plateColor;
	}

	public String getQueryPreseceRecordPassportNumber() {
		return queryPreseceRecordPassportNumber;
	}

	public void setQueryPreseceRecordPassportNumber(
			String queryPreseceRecordPassportNumber) {
		this.queryPreseceRecordPassportNumber = queryPreseceRecordPassportNumber;
	}

	/**
	 * Creates the capture list lazily with double-checked locking, so concurrent first adds share
	 * one list, and ignores a null event. A CopyOnWriteArrayList lets adds run outside the lock
	 * while readers iterate. Example: two threads add to a fresh event and both see null; one
	 * creates the list inside the lock, the other finds it already set on the re-check, and both
	 * events land in the same list.
	 */
	public void addCaptureEvent(CaptureEvent event){
		if(event==null) return;
		if(this.captures==null){
			synchronized (this) {
				if(this.captures==null)
					this.captures = new CopyOnWriteArrayList<CaptureEvent>();
			}
		}
		this.captures.add(event);
	}

	public boolean isForceTemp() {
		return forceTemp;
	}

	public void setForceTemp(boolean forceTemp) {
		this.forceTemp = forceTemp;
	}

	public OperationFutureHandler<Map<String, Object>> getRemoteExeHandler() {
		return remoteExeHandler;
	}

	public void setRemoteExeHandler(
			OperationFutureHandler<Map<String, Object>> remoteExeHandler) {
		this.remoteExeHandler = remoteExeHandler;
	}
	
	/**
	 * Uses "501" as the error code when none is given.
	 */
	public void triggerPassError(String errmsg){
		this.triggerPassError(errmsg, "501");
		
	}
	
	public void triggerPassError(String errmsg,String errorCode){
		// Only a handler that is set and not yet done receives a result. If there is no handler,
		// or it is already done, the call changes nothing, so a later error leaves an earlier
		// result in place.
		if(this.remoteExeHandler!=null && !this.remoteExeHandler.isDone()){
			Map<String,Object> result = new HashMap<String, Object>();
			result.put("responseCode", errorCode);
			// A null errmsg becomes "Business error"; the result map holds exactly these two keys.
			result.put("responseMsg", errmsg==null?"Business error":errmsg);
			this.remoteExeHandler.setResult(result);
		}
	}

	public String getTempPassportTypeNo() {
		return tempPassportTypeNo;
	}

	public void setTempPassportTypeNo(String tempPassportTypeNo) {
		this.tempPassportTypeNo = tempPassportTypeNo;
	}

	public String getTempCarTypeNo() {
		return tempCarTypeNo;
	}

	public void setTempCarTypeNo(String tempCarTypeNo) {
		this.tempCarTypeNo = tempCarTypeNo;
	}
	
	
}
