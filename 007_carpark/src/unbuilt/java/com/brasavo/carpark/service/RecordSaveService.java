package com.brasavo.carpark.service;

import com.brasavo.carpark.CarparkPassRecordListener;
import com.brasavo.carpark.IllegalPassRecordListener;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehicleTypeEvent;
import com.brasavo.framework.KeyValueEntry;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * Saves recognition, vehicle-type, pass, cancel, escape and illegal-pass records, and tells the
 * registered listeners about them. Methods that take a SqlSession work inside the caller's
 * transaction, so the caller commits or rolls back.
 */
public interface RecordSaveService {

	/**
	 * Persists a plate recognition event. isLanWrite marks an event that arrived from another LAN
	 * host rather than from local equipment; it is passed through to onAddPassRecord in the same
	 * sense.
	 */
	void savePlateRecognizedEvent(PlateRecognizedEvent event, boolean isLanWrite);

	/**
	 * 保存车类事件
	 * 
	 * @param event
	 */
	public void saveVehicleTypeEvent(VehicleTypeEvent event, boolean isLanWrite);


	/**
	 * 获取全路径 ，含httpServer路径
	 * @param relevantPicturePath
	 * @return
	 */
	String getDbPicPath(String relevantPicturePath);

	/**
	 * 获得本地路径，不包含httpServer路径
	 * @param relevantPicturePath
	 * @return
	 */
	String getLocalPicPath(String relevantPicturePath);


	/**
	 * 存车的同时写入CarparkPresenceRecord
	 * 
	 * @param passRecord
	 */
	void handlePresenceRecord(SqlSession sqlSession, CarparkPassRecord passRecord);
	/***
	 * 添加停车记录监听器
	 * @param listener
	 */
	void addPassRecordListener(CarparkPassRecordListener listener);
	/**
	 * 移除停车记录监听器
	 * @param listener
	 */
	void removePassRecordListener(CarparkPassRecordListener listener);


	/**
	 * 获取停车记录监听器
	 */
	Collection<CarparkPassRecordListener> getCarparkPassRecordListeners();

	/***
	 * 通知addPassRecord
	 * @param sqlSession
	 * @param passRecord
	 * @param isLanWrite
	 */
	void onAddPassRecord(SqlSession sqlSession, CarparkPassRecord passRecord, boolean isLanWrite);


    /**
     * 获取同入场出场之间的行驶记录
     * @param platePart
     * @param plateRecognizedType
     * @return
     */
    List<String> getEnterOutPlateList(String platePart, int plateRecognizedType);


	/**
	 * 获取之前进出场数据
	 */
	List<String> getEnterInOrExitPalteList(String plte, int plateRecognizedType);

	/**
	 * 成功收费之后自动扣款
	 *
	 * @param carparkTransInfo
	 */
	void deductMoney(final SqlSession sqlSession, CarparkTransaction carparkTransInfo);

	/**
	 * 创建作废单对象，适用于图像识别和云平台用
	 *
	 * @param passSession
	 */
	KeyValueEntry<CarparkCancelPassRecord, Collection<String>> createCancelPassRecrod(
			PassSession passSession);

	/**
	 * 保存作废信息
	 * 
	 * @param cancelRecord
	 */
	void saveCancelRecord(final KeyValueEntry<CarparkCancelPassRecord, Collection<String>> cancelRecord);

	/**
	 * 事务有需增加修改车牌功能
	 * @param sqlSession
	 * @param passRecordId
	 * @param oldPlate
	 * @param newPlate
	 * @param enterTime
	 * @param carTypeCode
	 * @param plateColorCode
	 * @return passRecord
	 */
	CarparkPassRecord handleModifyPlate(final SqlSession sqlSession, long passRecordId, String oldPlate,
			String newPlate, Date enterTime, String carTypeCode, String plateColorCode);
	
	/**
	 * 保存非法车辆
	 * 
	 * @param recordType
	 * @param equipmentId
	 * @param capPicId
	 * @param plate
	 * @param plateColor
	 * @param captureEvent
	 * @param passType
	 * @param reason
	 */
	void saveIllegalPassRecord(int recordType, String equipmentId, String capPicId, String plate, String plateColor,
			CaptureEvent captureEvent, String passType, String reason);

	/**
	 * 弃单处理
	 * 
	 * @param escapOrderId
	 * @param plate
	 * @param plateColor
	 * @param plateType
	 * @param serverid
	 * @param userName
	 * @param time
	 * @param openTicket
	 */
	void closeCarparkEscapeOrder(String escapOrderId, String plate,
			String plateColor, String plateType, String serverid,
			String userName, Date time, boolean openTicket);

	/**
	 * 删除车辆在场记录
	 * 
	 * @param recordId
	 * @param serialnum
	 * @param plate
	 * @param time
	 * @param openTicket
	 */
	void removeCarparkPresenceRecord(long recordId,
			String serialnum, String plate, Date time, boolean openTicket);

	/**
	 * 修改车辆在场记录的车辆类型
	 *
	 * @param recordId
	 * @param serialnum
	 * @param plate
	 * @param oldCarType
	 * @param oldPlateColor
	 * @param time
	 * @param openTicket
	 */
	String modifyPresenceCarType(long recordId,
			String serialnum, String plate, String oldCarType, String oldPlateColor, Date time, boolean openTicket);

	/**
	 * 离线发票
	 * @param transaction
	 * @param itemNo
	 * @param itemName
	 * @param takeTime
	 */
	void doTakeOfflineInvoce(CarparkTransaction transaction, String itemNo,String itemName, Date takeTime);

	/**
	 * Registers a listener that is told about illegal-pass records stored through
	 * saveIllegalPassRecord.
	 */
	void addIllegalPassRecordListener(IllegalPassRecordListener passRecordListener);

	/**
	 * Removes a listener added with addIllegalPassRecordListener.
	 */
	void removeIllegalPassRecordListener(IllegalPassRecordListener passRecordListener);

	/**
	 * Returns the currently registered illegal-pass listeners.
	 */
	Collection<IllegalPassRecordListener> getIllegalPassRecordListeners();

	/**
	 * Switches the operator account at formalTime, matching
	 * TransferDataService.sendFormalOperation. isCloudOperation tells a request triggered from the
	 * cloud apart from a local one.
	 */
	void doFormalOperation(boolean isCloudOperation, Date formalTime);

	/**
	 * 生成登记转出单
	 * @param cancelRecerd 图像识别和云中心弃单信息
	 * @return
	 */
	CarparkEscapeOrder createEscapeOrder(CarparkCancelPassRecord cancelRecerd, boolean isAlipayClient);

	/**
	 * Adjusts the occupancy of a parking space in an area. The type selects the kind of
	 * adjustment. isRemoteSentCloud marks a change that already came from the cloud, so it should
	 * not be sent back to it.
	 */
	void adjustParkingSpace(String areaId, String spaceCode, int type, String plate, String memo, Date time, boolean isRemoteSentCloud);

}
