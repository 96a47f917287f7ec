package com.brasavo.carpark.charge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkChargeRule;

/**
 * 默认停车收费方案: the charge of a stay in an area and the areas inside it.
 * <ul>
 * <li>The time spent in an inner area (a record of passList) is charged by the inner area's rule
 * and left out of the outer area's time, which is charged by the outer area's rule.</li>
 * <li>A periodic passport (a validity from periodStart to periodEnd) pays nothing inside its
 * validity; the time before it is charged as the passport type that its context names for an
 * unstarted passport, the time after it as the type named for an expired one.</li>
 * <li>Discounts are taken off the sum: an amount (discount_value in cents, method
 * {@link Constants#DISCOUNT_MONEY}), a percentage ({@link Constants#DISCOUNT_RATIO}), or minutes
 * ({@link Constants#DISCOUNT_TIME_LEN}); a free time until the discount time
 * ({@link Constants#DISCOUNT_FREE_TIME}) starts the charge there. The sum stays the amount
 * due; the minutes are worth, by FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY, 0: the sum less the
 * charge of the time after them (counted from the start, with the rule's free time only when
 * FREE_TIME_LEN_DISCOUNT_FREE_TIME), 1: the charge of the minutes from the start.</li>
 * </ul>
 */
public class DefaultCarparkCharge implements CarparkCharge {

	private static final long MINUTE_MILLS = 60L * 1000L;

	/**
	 * @param chargeMode
	 *            项目ID
	 * @param carType
	 *            停车场ID
	 * @param plateNo
	 *            通行证类型编号
	 * @param carparkNo
	 *            车辆类型编号
	 * @param enterTime
	 *            周期制通行证有效期开始, may be null
	 * @param exitTime
	 *            周期制通行证有效期结束, null for a passport without period
	 * @param ownerPassList
	 *            外层区域的通行记录
	 * @param passList
	 *            内层区域的通行记录, may be null
	 * @param charge_ticket_type_no
	 *            车牌号码
	 */
	@Override
	public Cost exitCharge(int chargeMode, int carType, String plateNo, String carparkNo, Date enterTime, Date exitTime,
			ChargePassRecord ownerPassList, List<ChargePassRecord> passList, String charge_ticket_type_no,
			List<Discount> discounts, ChargeContext context, ChargeAlgorithm algorithm) {
		int projectId = chargeMode;
		int carparkId = carType;
		String passportTypeNo = plateNo;
		String carTypeNo = carparkNo;
		Date periodStart = enterTime;
		Date periodEnd = exitTime;
		ChargePassRecord outer = ownerPassList;

		Cost cost = new Cost();
		Map<String, String> detail = new LinkedHashMap<String, String>();
		cost.setChargeDetail(detail);
		cost.setCharge_start_time(outer.getEnterTime());
		Date chargeStart = outer.getEnterTime();
		Date chargeEnd = outer.getExitTime();

		BigDecimal discountMoney = Cost.ZERO;
		int discountPercent = 0;
		int discountMins = 0;
		List<Discount> timeDiscounts = new ArrayList<Discount>();
		if (discounts != null) {
			for (Discount d : discounts) {
				switch (d.getDiscount_method()) {
				case Constants.DISCOUNT_TIME_LEN:
					discountMins += Math.max(0, d.getDiscount_value());
					d.setDuration(d.getDiscount_value());
					timeDiscounts.add(d);
					break;
				case Constants.DISCOUNT_FREE_TIME:
					if (d.getDiscountTime() != null && d.getDiscountTime().after(chargeStart))
						chargeStart = d.getDiscountTime().before(chargeEnd) ? d.getDiscountTime() : chargeEnd;
					break;
				case Constants.DISCOUNT_RATIO:
					discountPercent = Math.min(100, discountPercent + Math.max(0, d.getDiscount_value()));
					break;
				case Constants.DISCOUNT_MONEY:
					BigDecimal amount = new BigDecimal(d.getDiscount_value()).movePointLeft(2);
					d.setAmount(amount);
					discountMoney = discountMoney.add(amount);
					break;
				default:
					break;
				}
			}
		}
		List<Map<String, String>> areaLens = new ArrayList<Map<String, String>>();
		long[] outerMillis = new long[1];
		BigDecimal should = chargeStay(projectId, carparkId, passportTypeNo, carTypeNo, periodStart, periodEnd, outer,
				passList, chargeStart, chargeEnd, true, detail, areaLens, outerMillis, context, algorithm);
		cost.setAreaChargeLenList(areaLens);
		cost.setChargeTimeMinutes((int) (outerMillis[0] / MINUTE_MILLS));
		should = should.setScale(2, BigDecimal.ROUND_HALF_UP);
		cost.setShouldCharged(should);
		if (discountMins > 0) {
			Date cut = new Date(Math.min(chargeStart.getTime() + discountMins * MINUTE_MILLS, chargeEnd.getTime()));
			BigDecimal timeMoney;
			if (context.getFreeTimeLenDiscountChargeStrategy() == 1) {
				timeMoney = chargeStay(projectId, carparkId, passportTypeNo, carTypeNo, periodStart, periodEnd, outer,
						passList, chargeStart, cut, true, new LinkedHashMap<String, String>(),
						new ArrayList<Map<String, String>>(), new long[1], context, algorithm);
			} else {
				timeMoney = should.subtract(chargeStay(projectId, carparkId, passportTypeNo, carTypeNo, periodStart,
						periodEnd, outer, passList, cut, chargeEnd, context.freeTimeLenDiscountHasFreeTime(),
						new LinkedHashMap<String, String>(), new ArrayList<Map<String, String>>(), new long[1], context,
						algorithm));
			}
			timeMoney = timeMoney.max(Cost.ZERO).min(should).setScale(2, BigDecimal.ROUND_HALF_UP);
			// each time discount is worth its share of the minutes
			BigDecimal left = timeMoney;
			for (int i = 0; i < timeDiscounts.size(); i++) {
				Discount d = timeDiscounts.get(i);
				BigDecimal part = i == timeDiscounts.size() - 1 ? left
						: timeMoney.multiply(new BigDecimal(Math.max(0, d.getDiscount_value())))
								.divide(new BigDecimal(discountMins), 2, BigDecimal.ROUND_HALF_UP);
				d.setAmount(part);
				left = left.subtract(part);
			}
			discountMoney = discountMoney.add(timeMoney);
		}
		if (discountPercent > 0)
			discountMoney = discountMoney.add(should.multiply(new BigDecimal(discountPercent)).movePointLeft(2));
		cost.setDiscountMoney(discountMoney.setScale(2, BigDecimal.ROUND_HALF_UP));
		return cost;
	}

	/**
	 * The charge of [chargeStart, chargeEnd) of the stay: the inner stays by their own rules, the
	 * rest by the outer area's rule.
	 */
	private BigDecimal chargeStay(int projectId, int carparkId, String passportTypeNo, String carTypeNo,
			Date periodStart, Date periodEnd, ChargePassRecord outer, List<ChargePassRecord> passList, Date chargeStart,
			Date chargeEnd, boolean hasFreeTime, Map<String, String> detail, List<Map<String, String>> areaLens,
			long[] outerMillis, ChargeContext context, ChargeAlgorithm algorithm) {
		List<Date[]> outerParts = new ArrayList<Date[]>();
		outerParts.add(new Date[] { chargeStart, chargeEnd });
		BigDecimal should = Cost.ZERO;
		if (passList != null) {
			for (ChargePassRecord inner : passList) {
				Date b = later(inner.getEnterTime(), chargeStart);
				Date e = earlier(inner.getExitTime(), chargeEnd);
				if (b == null || e == null || !e.after(b))
					continue;
				should = should.add(chargeArea(projectId, carparkId, passportTypeNo, carTypeNo, inner.getAreaNo(), b, e,
						periodStart, periodEnd, hasFreeTime, detail, context, algorithm, areaLens));
				outerParts = cut(outerParts, b, e);
			}
		}
		for (Date[] part : outerParts) {
			if (!part[1].after(part[0]))
				continue;
			should = should.add(chargeArea(projectId, carparkId, passportTypeNo, carTypeNo, outer.getAreaNo(), part[0],
					part[1], periodStart, periodEnd, hasFreeTime, detail, context, algorithm, areaLens));
			outerMillis[0] += part[1].getTime() - part[0].getTime();
		}
		return should;
	}

	/**
	 * The charge of [begin, end) in one area: nothing inside the passport's validity, the rest by
	 * the rule of the passport type that applies before or after it.
	 */
	private BigDecimal chargeArea(int projectId, int carparkId, String passportTypeNo, String carTypeNo, String areaNo,
			Date begin, Date end, Date periodStart, Date periodEnd, boolean hasFreeTime, Map<String, String> detail,
			ChargeContext context, ChargeAlgorithm algorithm, List<Map<String, String>> areaLens) {
		BigDecimal money = Cost.ZERO;
		if (periodEnd == null) {
			money = chargeRule(projectId, carparkId, passportTypeNo, carTypeNo, areaNo, begin, end, hasFreeTime, detail,
					context, algorithm);
		} else {
			if (periodStart != null && begin.before(periodStart)) {
				String typeNo = context.getUnstartPassportTypeNo(projectId, carparkId, passportTypeNo, carTypeNo);
				money = money.add(chargeRule(projectId, carparkId, typeNo == null ? passportTypeNo : typeNo, carTypeNo,
						areaNo, begin, earlier(end, periodStart), hasFreeTime, detail, context, algorithm));
			}
			if (end.after(periodEnd)) {
				String typeNo = context.getExpiredChargePassportTypeNo(projectId, carparkId, passportTypeNo);
				money = money.add(chargeRule(projectId, carparkId, typeNo == null ? passportTypeNo : typeNo, carTypeNo,
						areaNo, later(begin, periodEnd), end, hasFreeTime, detail, context, algorithm));
			}
		}
		Map<String, String> len = new HashMap<String, String>();
		len.put("areaNo", areaNo);
		len.put("minutes", String.valueOf((end.getTime() - begin.getTime()) / MINUTE_MILLS));
		len.put("money", money.toString());
		areaLens.add(len);
		return money;
	}

	private BigDecimal chargeRule(int projectId, int carparkId, String passportTypeNo, String carTypeNo, String areaNo,
			Date begin, Date end, boolean hasFreeTime, Map<String, String> detail, ChargeContext context,
			ChargeAlgorithm algorithm) {
		if (!end.after(begin))
			return Cost.ZERO;
		CarparkChargeRule rule = context.findChargeRule(projectId, carparkId, passportTypeNo, carTypeNo, areaNo);
		if (rule == null)
			return Cost.ZERO;
		ChargeAlgorithm.ChageParam param = new ChargeAlgorithm.ChageParam();
		param.lessTanAUnit = context.getLessLanAUnitChangeStrategy() == 0 ? 0 : 1;
		Map<String, String> d = new LinkedHashMap<String, String>();
		BigDecimal money = algorithm.charge(rule, begin, end, d, context, context.isFloorMins(), hasFreeTime,
				context.getSegementCrossStrategy(), context.getSegementTimeLenStrategy(),
				context.getFreeTimeLenDiscountChargeStrategy(), context.getParkingLessLanOneMinsStrategy(), param);
		for (Map.Entry<String, String> e : d.entrySet())
			detail.put(areaNo + "." + rule.getCharge_rule_no() + "." + e.getKey(), e.getValue());
		return money;
	}

	private static List<Date[]> cut(List<Date[]> parts, Date b, Date e) {
		List<Date[]> result = new ArrayList<Date[]>(parts.size() + 1);
		for (Date[] p : parts) {
			if (!e.after(p[0]) || !b.before(p[1])) {
				result.add(p);
				continue;
			}
			if (b.after(p[0]))
				result.add(new Date[] { p[0], b });
			if (e.before(p[1]))
				result.add(new Date[] { e, p[1] });
		}
		return result;
	}

	private static Date later(Date a, Date b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.after(b) ? a : b;
	}

	private static Date earlier(Date a, Date b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.before(b) ? a : b;
	}
}
