/*
 * Declares the mixed set of per-carpark parameters and lookups that a charging algorithm queries
 * while pricing a stay; CarparkCharge.exitCharge receives one as its chargeContext argument. Its
 * methods include lookups keyed by carpark, scene and plate (package periods, charge rules,
 * free-time lists), integer or boolean strategy switches that pick between rounding and discount
 * variants, minute helpers, and getContext, which exposes a raw map. The interface holds no state
 * of its own, and null or out-of-range results are defined only where the Javadoc states them.
 */
package com.brasavo.carpark.charge;

import com.brasavo.carpark.dto.CarparkChargeRule;
import com.brasavo.framework.KeyValueEntry;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 计费上下文，简单的替代方案，逻辑变化太多，不同停车场差别太大，各有各的算法，只好采用一盘“杂烩菜”的方式处理算法参数
 */
public interface ChargeContext extends DateTypeSelector {

	/**
	 * 返回一个多段式包期实体，可能为多个包期记录数据组合，专用于路外算法计费
	 * 
	 * @param carpark
	 * @param scene
	 * @param plateNo
	 * @param chargeStart
	 * @param chargeEnd
	 * @return 如果没有资格返回null，如果无特殊则返回固定时长的包期实体
	 */
	public PeriodMultiPassCost getPeriodMultiPassCost(int carpark,int scene,String plateNo,Date chargeStart,Date chargeEnd);

	public String getExpiredChargePassportTypeNo(int pcid,int sid,String plt);

	public CarparkChargeRule findChargeRule(int carpark,int scene,String plateNo,String carType,String ruleId);

	/**
	 * 跨入时段策略
	 */
	public int getSegementCrossStrategy();

	/**
	 * 分段计费策略
	 */
	public int getSegementTimeLenStrategy();

	/**
	 * 免费时长达到时折扣策略
	 */
	public int getFreeTimeLenDiscountChargeStrategy();

	/**
	 * 免费时长达到时折扣策略 ，true=含首分钟，false=不含首分钟
	 */
	public boolean freeTimeLenDiscountHasFistTime();

	/**
	 * 免费时长达到时折扣策略 ，true=含超时长免费，false=不含超时长免费
	 */
	public boolean freeTimeLenDiscountHasFreeTime();

	/**
	 * 节假日免费首个时间范围起始分钟，0点0分开始（服务端要规则化处理时间范围，周一也要设置时间范围）
	 */
	public int getHoidayBeginMins(String dType);

	/**
	 * 节假日免费首个时间范围结束分钟，1440是24小时，要规则化处理时间范围，到第2天
	 */
	public int getHoidayEndMins(String dType);

	/**
	 * 长停车，小于一个单位分钟，是否即为一个单位分钟。0=免费，1=一个单位，2=按秒数
	 */
	public int getParkingLessLanOneMinsStrategy();

	/**
	 * 路内在计费时，小于一个计费时间单位就变成一个计费时间单位的时候，是否更换最初计费金额A的计算，形成便宜效果
	 */
	public int getLessLanAUnitChangeStrategy();

	/**
	 * 返回免费时间列表，核心用于路内计费
	 */
	public List<KeyValueEntry<Date, Date>> getNoFreeTimeList(String plateNo);

	/**
	 * 返回包期列表，核心用于路内计费
	 */
	public List<PeriodMultiPassCost> getPeriodMultiPassCostList(int carPark,int id,String plateNo,Date exitTime,int effectiveType,BigDecimal start_end_days,String lastEndTypeNo);	
	
	/**
	 * 获取路外停车时，免费时长折扣站略，如果为1或者null，则走原有逻辑，2：不含后一分钟
     */
	public String getFreeTimeDiscountStrategy();

	public boolean isFloorMins();

	/**
	 * Converts an elapsed interval given in milliseconds into minutes; how partial minutes are
	 * rounded is left to the implementation.
	 */
	public long getMins(long intervalMillis);

	public Map<String,Object> getContext();
}
