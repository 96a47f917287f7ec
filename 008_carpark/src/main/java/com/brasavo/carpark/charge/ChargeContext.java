/*
 * Gives charge calculation everything it looks up outside the pass itself. It finds charge rules,
 * expired or not-yet-started passport types and period multi-pass amounts by charge mode, car type
 * and plate number. It also reports strategy numbers for segments, free time, holiday minutes and
 * short stays, plus the no-free time spans of a car park. Because it extends DateTypeSelector, the
 * same object also classifies dates. CarparkCharge.exitCharge receives one, and
 * CarparkChargeFactory holds the ChargeContextFactory that creates them.
 */
package com.brasavo.carpark.charge;

import com.brasavo.carpark.dto.CarparkChargeRule;
import com.brasavo.framework.KeyValueEntry;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 定义收费上下文接口。
 */
public interface ChargeContext extends DateTypeSelector {
	
	/**
	 * 获取周期多次计费已计费金额
	 */
	PeriodMultiPassCost getPeriodMultiPassCost(int chargeMode, int carType, 
														String plateNo, Date periodStartDate, Date nextPeriodStartDate);
	
	/**
	 * 获取周期制停车券过期后的通行证类型
	 */
	String getExpiredChargePassportTypeNo(int chargeMode, int carType, String plateNo);
	
	/**
	 * 获取收费规则
	 */
	CarparkChargeRule findChargeRule(int chargeMode, int carType, String plateNo,
								 String charge_org_no, String charge_ticket_type_no);
	
	/**
	 * 多时段分段计费策略
	 */
	int getSegementCrossStrategy();
	
	/**
	 * 多时段计费时长策略
	 */
	int getSegementTimeLenStrategy();
	
	/**
	 * 未开始周期制停车券通行证类型查找
	 */
	String getUnstartPassportTypeNo(int chargeMode, int carType, String plateNo, String charge_ticket_type_no);
	
	/**
	 * 首次免费时长后超免费时长的计费策略
	 * @return 策略号
	 */
	int getFreeTimeLenDiscountChargeStrategy();
	
	/**
	 * 首次免费时长优惠是否包含第一计费单位计费
	 */
	boolean freeTimeLenDiscountHasFistTime();
	
	/**
	 * 首次免费时长优惠是否包含免费时长
	 */
	boolean freeTimeLenDiscountHasFreeTime();
	
	/**
	 * @return 节假日开始分钟数
	 */
	int getHoidayBeginMins(String dateType);
	
	/**
	 * @return 节假日结束分钟数
	 */
	int getHoidayEndMins(String dateType);
	
	/**
	 * @return 停车时间不足一分钟的处理策略
	 */
	int getParkingLessLanOneMinsStrategy();
	
	/**
	 * @return 不足一个计费单位时长的计费处理策略
	 */
	int getLessLanAUnitChangeStrategy();
	
	/**
	 * @return 不免费时间段列表
	 */
	List<KeyValueEntry<Date, Date>> getNoFreeTimeList(String carparkNo);
	
	/**
	 * @return 周期制多次计费金额列表
	 */
	List<PeriodMultiPassCost> getPeriodMultiPassCostList(int chargeMode, int carType, 
														String plateNo, Date periodStartDate, 
														int periodCount, BigDecimal periodPayMoney, String charge_ticket_type_no);
	
	/**
	 * 获取首次免费时长优惠策略
	 */
	String getFreeTimeDiscountStrategy();
	
	/**
	 * 获取分段免费时长策略
	 */
	String getSegmentFreeTimeStrategy();
	
	boolean isFloorMins();
	
	/**
	 * Turns a minute count into another minute count; the rule belongs to each implementation.
	 */
	long getMins(long mins);
	
	/**
	 * Named values carried by the context; the keys are set by the implementation.
	 */
	Map<String, Object> getContext();
	
}
