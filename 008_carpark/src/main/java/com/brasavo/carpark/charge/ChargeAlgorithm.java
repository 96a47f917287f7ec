package com.brasavo.carpark.charge;

import com.brasavo.carpark.dto.CarparkChargeRule;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 计费算法
 */
public interface ChargeAlgorithm {
	
	public static class ChageParam {
		/**
		 * Defaults to 1; callers pass this holder into charge to carry the less-than-one-unit
		 * setting.
		 */
		public int lessTanAUnit = 1;
	}
	
	/**
	 * 计算收费金额
	 * @param rule 收费规则
	 * @param start_time 收费开始时间
	 * @param leave_time 收费结束时间
	 * @param chargeDetail 收费详细信息
	 */
	BigDecimal charge(CarparkChargeRule rule, Date start_time, Date leave_time, 
						     Map<String, String> chargeDetail, DateTypeSelector dateTypeSelector, 
						     boolean isFloorMins, boolean hasFreeTime, int strategyMulSeg,
						     int segentStrategy, int freeTimeLenDiscountStrategy, 
						     int lessLanOneMinsStrategy, ChageParam param);
	
}
