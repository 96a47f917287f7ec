package com.brasavo.carpark.service;

import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.dao.Pagination;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 通用服务
 * 
 */
public interface CarparkCommonService {
	/**
	 * 停车超时车辆
	 * 
	 * @param startTime
	 * @param endTime
	 * @param areaId
	 * @param parkId
	 * @param plate
	 * @param currentState      是否实时显示当前超时车辆
	 * @param carType
	 * @param plateColor
	 * @param passType
	 * @param parkName
	 * @param orderBy
	 * @param page
	 * @param callback
	 * @return 可能出现的错误码<br>
	 * @return Response data:<br>
	 *         {"list":[]}其中list的关键字段：areaIdentifier{区域标识}，areaName{区域名称}，pkrecordsDbPkId{行驶记录数据库主键Id}
	 *         ，carType{车辆类型}，plate{车牌号}，plateColor{车牌颜色}，sysName{系统产品名称，例如重庆的products}，passType{通行类型}
	 *         ，overTime{超时时间}，passTime{入场时间}，leaveTime{离开时间}，memo{备注}
	 */
	List<Map<String, String>> queryParkingExceedCars(Date startTime, Date endTime, Long areaId,Long parkId, String plate,boolean currentState,String carType,
			String plateColor,String passType,String parkName,String orderBy,Pagination page,ObjectCreateCallback<Map<String, String>> callback);
	
	/**
	 * Detail rows for the over-time vehicles found by queryParkingExceedCars for one plate, with
	 * no paging. When currentState is true it covers vehicles that are over time right now, as in
	 * the list query. The timeType value is passed through as given.
	 */
	List<Map<String, Object>> queryParkingExceedCarDetail(Date startTime, Date endTime, String plate,String timeType,boolean currentState);
}
