package com.brasavo.carpark.charge;

import java.util.Date;
import java.util.List;

/**
 * One off-street charging algorithm per implementation. The result's shouldCharged is the gross
 * amount, and Cost.getActualCharge derives what is still owed from it.
 */
public interface CarparkCharge {
	/**
	 * 路外泊车计费
	 * 
	 * @param carparkId
	 * @param chargeMode
	 * @param plateNo
	 * @param carType
	 * @param exitTime
	 * @param lastInOutRecord 车辆最近一个进出记录，如果有为null
	 * @param inOutRecords   车辆近期的所有进出记录，注意只用表中的，包括历史
	 * @param chargeRuleNo   "" 指标准费率
	 * @param discounts 打折信息，用于折扣计费
	 * @param chargeContext 计费上下文
	 * @param chargeAlgorithm 计费算法实体，用于处理算法修改等
	 */
	public Cost exitCharge(int carparkId, int chargeMode, String plateNo, String carType, Date exitTime,
						   ChargePassRecord lastInOutRecord, List<ChargePassRecord> inOutRecords, String chargeRuleNo, List<Discount> discounts, ChargeContext chargeContext, ChargeAlgorithm chargeAlgorithm);
}
