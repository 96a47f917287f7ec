package com.brasavo.carpark.charge;

import java.util.Date;
import java.util.List;

/**
 * 停车收费方案定义接口。
 */
public interface CarparkCharge {
	
	/**
	 * 出场收费
	 * @param chargeMode 收费模式
	 * @param carType 车辆类型
	 * @param plateNo 车牌号码
	 * @param carparkNo 停车场编号
	 * @param enterTime 入场时间
	 * @param exitTime 出场时间
	 * @param ownerPassList 车辆记录(归属车)
	 * @param passList 通行记录
	 * @param discounts 优惠列表
	 * @param context 收费上下文
	 * @return 计费信息
	 */
	public Cost exitCharge(int chargeMode, int carType, String plateNo, String carparkNo,
						   Date enterTime, Date exitTime, ChargePassRecord ownerPassList,
						   List<ChargePassRecord> passList, String charge_ticket_type_no, 
						   List<Discount> discounts, ChargeContext context, ChargeAlgorithm algorithm);
	
}
