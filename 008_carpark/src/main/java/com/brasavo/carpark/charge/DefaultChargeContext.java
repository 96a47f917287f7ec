package com.brasavo.carpark.charge;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.StrategyConstants;
import com.brasavo.carpark.dto.CarparkChargeRule;
import com.brasavo.carpark.dto.CarparkChargeSegmentRule;
import com.brasavo.carpark.dto.CarparkChargeTimeLenRange;
import com.brasavo.carpark.dto.CarparkSpecialDate;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

/**
 * 默认收费上下文: one charge run's view of the car park. The strategies come from the service
 * context's DBConfigCache, the charge rules, special dates and paid amounts from the database.
 * The date type of a day is its special date's type, else {@link Constants#WORKDAY} from Monday
 * to Friday and {@link Constants#HOLIDAY} on Saturday and Sunday.
 */
public class DefaultChargeContext implements ChargeContext {

	private final Map<String, Object> context = new HashMap<String, Object>();
	private Map<String, Integer> specialDates;

	private static DBConfigCache cache() {
		return ServiceUtil.getServiceContext().getDBConfigCache();
	}

	private static CommonDaoService daoService() {
		return (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	}

	private static int toInt(String v, int defaultValue) {
		if (v == null || v.length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * @return the amount that the plate paid (its transactions) from periodStartDate to
	 *         nextPeriodStartDate
	 */
	@Override
	public PeriodMultiPassCost getPeriodMultiPassCost(int projectId, int carparkId, String plateNo, Date periodStartDate,
			Date nextPeriodStartDate) {
		PeriodMultiPassCost cost = new PeriodMultiPassCost();
		cost.setPeriodStartDate(periodStartDate);
		BigDecimal paid = Cost.ZERO;
		CommonDaoService daoService = daoService();
		List<CarparkTransaction> list = daoService.selectList(
				new SearchParam(daoService.getTableName(CarparkTransaction.class)).addEQ("carpark_id", carparkId)
						.addEQ("plate_number", plateNo).addGTE("tran_time", periodStartDate)
						.addLT("tran_time", nextPeriodStartDate),
				CarparkTransaction.class, null);
		if (list != null) {
			for (CarparkTransaction t : list) {
				if (t.getTran_money() != null)
					paid = paid.add(t.getTran_money());
			}
		}
		cost.setAlreadyCost(paid);
		return cost;
	}

	/**
	 * @return the passport type that charges a periodic passport of this type after it expired
	 *         (its strategy PASSTYPE_EXPIRE_CHARGE_PASSTYPENO), null when unset
	 */
	@Override
	public String getExpiredChargePassportTypeNo(int projectId, int carparkId, String passportTypeNo) {
		return cache().getPassportTypeStrategyValue(passportTypeNo, StrategyConstants.PASSTYPE_EXPIRE_CHARGE_PASSTYPENO);
	}

	/**
	 * @return the charge rule of the passport type, car type and area, with its segment rules
	 *         (in start time order) and their time length ranges; null when there is none
	 */
	@Override
	public CarparkChargeRule findChargeRule(int projectId, int carparkId, String passportTypeNo, String carTypeNo,
			String areaNo) {
		CommonDaoService daoService = daoService();
		CarparkChargeRule rule = daoService.selectOne(
				new SearchParam(daoService.getTableName(CarparkChargeRule.class)).addEQ("carpark_id", carparkId)
						.addEQ("passport_type_no", passportTypeNo).addEQ("car_type_no", carTypeNo)
						.addEQ("area_no", areaNo).setOrerbySql("id"),
				CarparkChargeRule.class);
		if (rule == null)
			return null;
		List<CarparkChargeSegmentRule> segments = daoService.selectList(
				new SearchParam(daoService.getTableName(CarparkChargeSegmentRule.class)).addEQ("carpark_id", carparkId)
						.addEQ("charge_rule_no", rule.getCharge_rule_no()).setOrerbySql("start_time,id"),
				CarparkChargeSegmentRule.class, null);
		if (segments != null) {
			for (CarparkChargeSegmentRule s : segments) {
				s.setTimeLenRangeList(daoService.selectList(
						new SearchParam(daoService.getTableName(CarparkChargeTimeLenRange.class))
								.addEQ("carpark_id", carparkId)
								.addEQ("charge_segment_rule_no", s.getCharge_segment_rule_no()).setOrerbySql("time_len"),
						CarparkChargeTimeLenRange.class, null));
			}
		}
		rule.setSegmentRuleList(segments);
		return rule;
	}

	@Override
	public int getSegementCrossStrategy() {
		return toInt(cache().getCarparkStrategyValue(StrategyConstants.CROSS_SEGMENT_CHARGE_STRATEGY), 0);
	}

	@Override
	public int getSegementTimeLenStrategy() {
		return toInt(cache().getCarparkStrategyValue(StrategyConstants.SEGMENTED_CHARGE_PERIOD_STRATEGY), 0);
	}

	/**
	 * @return the passport type that charges a periodic passport of this type before its period
	 *         starts (its strategy DEFALUT_CHARGE_PASSPORT_TYPE), null when unset
	 */
	@Override
	public String getUnstartPassportTypeNo(int projectId, int carparkId, String passportTypeNo, String carTypeNo) {
		return cache().getPassportTypeStrategyValue(passportTypeNo, StrategyConstants.DEFALUT_CHARGE_PASSPORT_TYPE);
	}

	@Override
	public int getFreeTimeLenDiscountChargeStrategy() {
		return toInt(cache().getCarparkStrategyValue(StrategyConstants.FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY), 0);
	}

	@Override
	public boolean freeTimeLenDiscountHasFistTime() {
		return Constants.YES_STR
				.equals(cache().getCarparkStrategyValue(StrategyConstants.FREE_TIME_LEN_DISCOUNT_FIRST_TIME));
	}

	@Override
	public boolean freeTimeLenDiscountHasFreeTime() {
		return Constants.YES_STR
				.equals(cache().getCarparkStrategyValue(StrategyConstants.FREE_TIME_LEN_DISCOUNT_FREE_TIME));
	}

	/**
	 * @param passportTypeNo
	 *            通行证类型编号
	 * @return the strategy PASSTYPE_HOLIDAY_BEGIN_DURATION of the passport type, 0 when unset
	 */
	@Override
	public int getHoidayBeginMins(String passportTypeNo) {
		return toInt(cache().getPassportTypeStrategyValue(passportTypeNo, StrategyConstants.PASSTYPE_HOLIDAY_BEGIN_DURATION), 0);
	}

	/**
	 * @param passportTypeNo
	 *            通行证类型编号
	 * @return the strategy PASSTYPE_HOLIDAY_END_DURATION of the passport type, 0 when unset
	 */
	@Override
	public int getHoidayEndMins(String passportTypeNo) {
		return toInt(cache().getPassportTypeStrategyValue(passportTypeNo, StrategyConstants.PASSTYPE_HOLIDAY_END_DURATION), 0);
	}

	@Override
	public int getParkingLessLanOneMinsStrategy() {
		return toInt(cache().getCarparkStrategyValue(StrategyConstants.PARKING_LESS_THRAN_A_MINS), 0);
	}

	/**
	 * @return 1: 按一个计费单元计费 (when unset), 0: 不计费
	 */
	@Override
	public int getLessLanAUnitChangeStrategy() {
		return toInt(cache().getCarparkStrategyValue(StrategyConstants.LESS_THAN_A_UNIT_CHARGE_STRATEGY), 1);
	}

	/**
	 * The strategy NO_FREE_TIME_RANGE1 as times of day, "HH:mm-HH:mm" a range, ranges parted by
	 * ','; each entry holds the two times on 1970-01-01. Ranges that do not parse are left out.
	 */
	@Override
	public List<KeyValueEntry<Date, Date>> getNoFreeTimeList(String carparkNo) {
		String v = cache().getCarparkStrategyValue(StrategyConstants.NO_FREE_TIME_RANGE1);
		if (v == null || v.length() == 0)
			return Collections.emptyList();
		List<KeyValueEntry<Date, Date>> list = new ArrayList<KeyValueEntry<Date, Date>>();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		for (String range : v.split(",")) {
			String[] ss = range.trim().split("-");
			if (ss.length != 2)
				continue;
			try {
				list.add(new KeyValueEntry<Date, Date>(df.parse(ss[0].trim()), df.parse(ss[1].trim())));
			} catch (Exception ex) {
				// not a range
			}
		}
		return list;
	}

	/**
	 * @return the amounts paid in each of periodCount periods of the period pass, the first
	 *         starting at periodStartDate, each one day long
	 */
	@Override
	public List<PeriodMultiPassCost> getPeriodMultiPassCostList(int projectId, int carparkId, String plateNo,
			Date periodStartDate, int periodCount, BigDecimal periodPayMoney, String charge_ticket_type_no) {
		List<PeriodMultiPassCost> list = new ArrayList<PeriodMultiPassCost>(Math.max(periodCount, 0));
		Calendar cl = Calendar.getInstance();
		cl.setTime(periodStartDate);
		for (int i = 0; i < periodCount; i++) {
			Date begin = cl.getTime();
			cl.add(Calendar.DAY_OF_MONTH, 1);
			list.add(getPeriodMultiPassCost(projectId, carparkId, plateNo, begin, cl.getTime()));
		}
		return list;
	}

	@Override
	public String getFreeTimeDiscountStrategy() {
		return cache().getCarparkStrategyValue(StrategyConstants.FREE_PARKING_TIME_MUTI_STR);
	}

	@Override
	public String getSegmentFreeTimeStrategy() {
		return cache().getCarparkStrategyValue(StrategyConstants.SEGMENT_FREE_TIME_STRATEGY);
	}

	@Override
	public boolean isFloorMins() {
		return ServiceUtil.isFloorMins();
	}

	/**
	 * @param mins
	 *            the length of a stay in seconds
	 * @return the minutes charged for it, seconds dropped or a started minute counted as
	 *         {@link #isFloorMins()} says
	 */
	@Override
	public long getMins(long mins) {
		return ServiceUtil.getMins(mins);
	}

	@Override
	public Map<String, Object> getContext() {
		return context;
	}

	@Override
	public int getDateType(Date date) {
		if (specialDates == null) {
			specialDates = new HashMap<String, Integer>();
			CommonDaoService daoService = daoService();
			List<CarparkSpecialDate> list = daoService.selectList(
					new SearchParam(daoService.getTableName(CarparkSpecialDate.class)).addEQ("carpark_id",
							ServiceUtil.getServiceContext().getCarparkId()),
					CarparkSpecialDate.class, null);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			if (list != null) {
				for (CarparkSpecialDate d : list) {
					if (d.getSpecial_date() != null && d.getDate_type() != null)
						specialDates.put(df.format(d.getSpecial_date()), d.getDate_type());
				}
			}
		}
		Integer type = specialDates.get(new SimpleDateFormat("yyyy-MM-dd").format(date));
		if (type != null)
			return type.intValue();
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		int day = cl.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY ? Constants.HOLIDAY : Constants.WORKDAY;
	}
}
