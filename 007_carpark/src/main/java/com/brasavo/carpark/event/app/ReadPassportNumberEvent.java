/*
 * Describes one attempt to identify a vehicle at a lane, by pass number, plate or scanned code. It
 * carries the context gathered along the way: the triggering device event, a linked plate
 * recognition, captured pictures and pass session data. Captures can be collected through
 * addCaptureEvent, which creates their list on first use. When the attempt was started remotely,
 * remoteExeHandler carries the outcome back. The triggerPassError methods complete it with an
 * error map unless it is already done. The read time is taken from the service clock at
 * construction and has no setter.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.PassSessionData;
import com.brasavo.framework.OperationFutureHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 读取通卡号或车牌事件
 */
public class ReadPassportNumberEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = -2587750205513718650L;

	// 读取通系号
	private String passportNumber;
	// 通系号类型
	private int passportMediumType;
	// 车牌
	private String plateNumber;
	// 车牌颜色
	private String plateColor;
	// 通道号
	private String channelNo;

	// 读取时间
	private long readTimeMills;
	// 是否是手动触发
	private boolean manualTrigger;
	// 是否是手动扫码
	private boolean userScan;
	//是否需要强制临时卡处理
	private boolean forceTemp;
	// 扫码内容
	private String scanCode;
	// 手动触发时查询出的未缴费记录的通系号
	private String queryPreseceRecordPassportNumber;
	// 用于将人工触发的识别结果传回远程调用方
	private OperationFutureHandler<Map<String, Object>> remoteExeHandler;
	
	
	private PlateRecognizedEvent plateRecognizedEvent;
	// 触发拍照的设备事件
	private DetectedPassEvent detectedPassEvent;
	//	一起拍照到的图片、车牌事件
	private List<CaptureEvent> captures;
	
	// 通行会话数据
	private PassSessionData passSessionData;
	/**
	 * Handler for a pass session result. It is only stored and returned here and is never
	 * completed by this class.
	 */
	private OperationFutureHandler<PassSession> setPassSessionDataHandler;
	
	
	

	/**
	 * Only the pass number, its medium type and the channel are fixed here. The plate, flags,
	 * handlers and captures stay null or false until set.
	 */
	public ReadPassportNumberEvent(Object source, String passportNumber, int passportMediumType, String channelNo) {
		super(source, 4604);
		this.passportNumber = passportNumber;
		this.passportMediumType = passportMediumType;
		this.channelNo = channelNo;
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

	public void setQueryPreseceRecordPassportNumber(String queryPreseceRecordPassportNumber) {
		this.queryPreseceRecordPassportNumber = queryPreseceRecordPassportNumber;
	}

	public void addCaptureEvent(CaptureEvent event) {
		// A null capture is dropped silently and does not create the list.
		if(event == null){
			return;
		}
		if(captures == null){
			synchronized (this) {
				// The second null check, made inside the lock on this event, stops two callers
				// that both saw null from each installing a new list.
				if(captures == null){
					// A copy-on-write list lets readers iterate getCaptures while other threads
					// add to it, at the cost of copying the array on each add. setCaptures can
					// still install any other list.
					captures = new CopyOnWriteArrayList<CaptureEvent>();
				}
			}
		}
		captures.add(event);
	}

	public boolean isForceTemp() {
		return forceTemp;
	}

	public void setForceTemp(boolean forceTemp) {
		this.forceTemp = forceTemp;
	}

	public OperationFutureHandler<Map<String, Object>>getRemoteExeHandler() {
		return remoteExeHandler;
	}

	public void setRemoteExeHandler(OperationFutureHandler<Map<String, Object>> remoteExeHandler) {
		this.remoteExeHandler = remoteExeHandler;
	}
	
	/**
	 * Same effect as triggerPassError(errmsg, code); only the name differs.
	 */
	public void triggerPassErrorAndCode(String errmsg,String code){
		this.triggerPassError(errmsg,code);
	}
	
	/**
	 * Uses the fixed code "501" when the caller supplies none.
	 */
	public void triggerPassError(String errmsg){
		this.triggerPassError(errmsg,"501");
	}
	
	public void triggerPassError(String errmsg,String errorCode){
		// Returns when no remote caller is waiting or its result is already set. A later error
		// therefore does not overwrite an earlier result.
		if (remoteExeHandler == null || remoteExeHandler.isDone()) {
			return;
		}
		Map<String,Object> result = new HashMap<String,Object>();
		// The code is stored as given, a String held as Object, and may be null.
		Object responseCode = errorCode;
		result.put("responseCode", responseCode);
		// A null message becomes a fixed default text. For example, triggerPassError(null) yields
		// responseCode "501" with that default as responseMsg.
		errmsg = errmsg == null ? "业务错误" : errmsg;
		result.put("responseMsg", errmsg);
		
		// Completes the remote caller's future with a two-key map, responseCode and responseMsg.
		remoteExeHandler.setResult(result);
	}

	public PassSessionData getPassSessionData() {
		return passSessionData;
	}

	public void setPassSessionData(PassSessionData passSessionData) {
		this.passSessionData = passSessionData;
	}

	public OperationFutureHandler<PassSession> getSetPassSessionDataHandler() {
		return setPassSessionDataHandler;
	}

	public void setSetPassSessionDataHandler(OperationFutureHandler<PassSession> setPassSessionDataHandler) {
		this.setPassSessionDataHandler = setPassSessionDataHandler;
	}
	
	
	
	
	
}
