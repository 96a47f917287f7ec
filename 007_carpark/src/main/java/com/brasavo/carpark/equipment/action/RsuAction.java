package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.framework.KeyValueEntry;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * rsu
 */
public interface RsuAction extends EquipmentAction {

	/**
	 * 是否支持扣费
	 * 
	 * @return
	 */
	boolean isSupportDeduct();

	// 订单扣费消费
	KeyValueEntry<String, Object> deduct(String passageId, String orderNo, BigDecimal bigDecimal, Date startTime, Date endTime, String username, Map<String, Object> params);

}
