package com.brasavo.carpark.charge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.brasavo.carpark.dto.CarparkChargeRule;
import com.brasavo.carpark.dto.CarparkChargeSegmentRule;

/**
 * 默认计费算法: the charge of one stay [start_time, leave_time) under one charge rule.
 * <ul>
 * <li>The stay is counted in whole minutes: seconds are dropped, or a started minute counts
 * when isFloorMins is false (DURATION_SECONS_TO_MINUTES). A stay under one minute is free unless
 * lessLanOneMinsStrategy (PARKING_LESS_THRAN_A_MINS) is 1, then it counts as one minute.</li>
 * <li>Free time: when hasFreeTime, a stay no longer than the free time (free_time_len) of the
 * segment it begins in costs nothing.</li>
 * <li>Segments: each segment rule holds for the minutes of the day from start_time to end_time
 * (end before start runs over midnight, equal or unset means all day), on the days whose date
 * type (of the DateTypeSelector) is its work_mode_type (unset or 0: every day). The stay is cut
 * where it passes from one segment into another; each part is charged by its segment: the first
 * first_time_len minutes for first_time_money, then each unit_time_len for unit_time_money,
 * capped at the segment's max_money.</li>
 * <li>First unit across segments (strategyMulSeg, CROSS_SEGMENT_CHARGE_STRATEGY): when the first
 * unit of the stay (the first period, or the first unit when the segment has no first period)
 * runs from its segment into the next one, it is charged once, at 0: the higher, 1: the lower,
 * 2: the next segment's, 3: its own segment's price of that unit; the stay goes on after it
 * with units, the first period being paid.</li>
 * <li>Parts of one segment (segentStrategy, SEGMENTED_CHARGE_PERIOD_STRATEGY): 0: when the
 * first and the last part (of the stay, or of each cap period) are of the same segment rule,
 * they are charged together as one part; 1: every part is charged on its own. E.g. day
 * 8:00-20:00 at most 10, night 20:00-8:00 at most 5, a stay 6:00-23:00 costs 5 + 10 under 0
 * and 5 + 10 + 5 under 1.</li>
 * <li>Units: a remainder shorter than a unit is charged as a whole unit when
 * {@link ChargeAlgorithm.ChageParam#lessTanAUnit} is 1, dropped when 0.</li>
 * <li>Caps: with max_period set, the charge of each period of max_period_len minutes from the
 * start (e.g. 1440, a day) is at most max_period_money, and a part is cut at the end of a period;
 * with max_one_time set, the whole stay is at most max_one_time_money.</li>
 * </ul>
 * chargeDetail receives one line a charged part, keyed "1", "2" …, and "total".
 */
public class DefaultChargeAlgorithm implements ChargeAlgorithm {

	private static final long MINUTE_MILLS = 60L * 1000L;

	/**
	 * Minutes of a stay spent in one segment; noFirst: its first period was charged already.
	 */
	private static class Part {
		CarparkChargeSegmentRule seg;
		long begin;
		long mins;
		boolean noFirst;

		Part(CarparkChargeSegmentRule seg, long begin, long mins, boolean noFirst) {
			this.seg = seg;
			this.begin = begin;
			this.mins = mins;
			this.noFirst = noFirst;
		}
	}

	@Override
	public BigDecimal charge(CarparkChargeRule rule, Date start_time, Date leave_time, Map<String, String> chargeDetail,
			DateTypeSelector dateTypeSelector, boolean isFloorMins, boolean hasFreeTime, int strategyMulSeg,
			int segentStrategy, int freeTimeLenDiscountStrategy, int lessLanOneMinsStrategy, ChageParam param) {
		if (rule == null || start_time == null || leave_time == null || !leave_time.after(start_time))
			return Cost.ZERO;
		long millis = leave_time.getTime() - start_time.getTime();
		long totalMins = millis / MINUTE_MILLS;
		if (!isFloorMins && millis % MINUTE_MILLS != 0)
			totalMins++;
		if (totalMins < 1) {
			if (lessLanOneMinsStrategy != 1)
				return Cost.ZERO;
			totalMins = 1;
		}
		List<CarparkChargeSegmentRule> segments = rule.getSegmentRuleList();
		if (segments == null || segments.isEmpty())
			return Cost.ZERO;
		boolean roundUpUnit = param == null || param.lessTanAUnit == 1;

		CarparkChargeSegmentRule first = findSegment(segments, start_time, dateTypeSelector);
		if (hasFreeTime && first != null && first.getFree_time_len() != null && totalMins <= first.getFree_time_len())
			return Cost.ZERO;

		int periodLen = isOn(rule.getMax_period()) && rule.getMax_period_len() != null && rule.getMax_period_len() > 0
				? rule.getMax_period_len() : 0;
		BigDecimal periodCap = periodLen > 0 ? rule.getMax_period_money() : null;

		int index = 1;
		long min = 0;
		BigDecimal firstUnitMoney = null;
		// the first unit of the stay, when it runs into the next segment
		if (first != null) {
			boolean firstPeriod = first.getFirst_time_len() != null && first.getFirst_time_len() > 0;
			long unitLen = firstPeriod ? first.getFirst_time_len()
					: (first.getUnit_time_len() == null ? 0 : first.getUnit_time_len());
			long unitEnd = Math.min(unitLen, totalMins);
			CarparkChargeSegmentRule next = null;
			for (long m = 1; m < unitEnd && next == null; m++) {
				CarparkChargeSegmentRule s = findSegment(segments, new Date(start_time.getTime() + m * MINUTE_MILLS), dateTypeSelector);
				if (s != null && s != first)
					next = s;
			}
			if (next != null) {
				BigDecimal own = unitPrice(first, firstPeriod);
				BigDecimal other = unitPrice(next, next.getFirst_time_len() != null && next.getFirst_time_len() > 0);
				switch (strategyMulSeg) {
				case 1:
					firstUnitMoney = own.compareTo(other) <= 0 ? own : other;
					break;
				case 2:
					firstUnitMoney = other;
					break;
				case 3:
					firstUnitMoney = own;
					break;
				default:
					firstUnitMoney = own.compareTo(other) >= 0 ? own : other;
					break;
				}
				if (chargeDetail != null)
					chargeDetail.put(String.valueOf(index++), start_time + " " + unitEnd + "min " + firstUnitMoney);
				min = unitEnd;
			}
		}

		BigDecimal total = Cost.ZERO;
		long periodBegin = 0;
		boolean noFirst = firstUnitMoney != null;
		while (periodBegin < totalMins) {
			long periodEnd = periodLen > 0 ? Math.min(periodBegin + periodLen, totalMins) : totalMins;
			// the parts of this period: cut where the segment changes
			List<Part> parts = new ArrayList<Part>();
			while (min < periodEnd) {
				CarparkChargeSegmentRule seg = findSegment(segments, new Date(start_time.getTime() + min * MINUTE_MILLS), dateTypeSelector);
				long end = min + 1;
				while (end < periodEnd
						&& findSegment(segments, new Date(start_time.getTime() + end * MINUTE_MILLS), dateTypeSelector) == seg)
					end++;
				parts.add(new Part(seg, min, end - min, noFirst));
				noFirst = false;
				min = end;
			}
			if (segentStrategy == 0 && parts.size() > 2) {
				Part head = parts.get(0);
				Part tail = parts.get(parts.size() - 1);
				if (head.seg != null && head.seg == tail.seg) {
					head.mins += tail.mins;
					parts.remove(parts.size() - 1);
				}
			}
			BigDecimal periodSum = Cost.ZERO;
			if (periodBegin == 0 && firstUnitMoney != null)
				periodSum = periodSum.add(firstUnitMoney);
			for (Part p : parts) {
				if (p.seg == null)
					continue;
				BigDecimal money = segmentCharge(p.seg, p.mins, roundUpUnit, p.noFirst);
				if (chargeDetail != null)
					chargeDetail.put(String.valueOf(index++),
							new Date(start_time.getTime() + p.begin * MINUTE_MILLS) + " " + p.mins + "min " + money);
				periodSum = periodSum.add(money);
			}
			if (periodCap != null && periodSum.compareTo(periodCap) > 0)
				periodSum = periodCap;
			total = total.add(periodSum);
			periodBegin = periodEnd;
		}
		if (isOn(rule.getMax_one_time()) && rule.getMax_one_time_money() != null
				&& total.compareTo(rule.getMax_one_time_money()) > 0)
			total = rule.getMax_one_time_money();
		total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
		if (chargeDetail != null)
			chargeDetail.put("total", total.toString());
		return total;
	}

	/**
	 * The price of the segment's first period (firstPeriod) or of one of its units.
	 */
	private static BigDecimal unitPrice(CarparkChargeSegmentRule seg, boolean firstPeriod) {
		BigDecimal m = firstPeriod ? seg.getFirst_time_money() : seg.getUnit_time_money();
		return m == null ? Cost.ZERO : m;
	}

	private static boolean isOn(Integer flag) {
		return flag != null && flag.intValue() > 0;
	}

	/**
	 * The charge of minutes spent in one segment: first period (unless noFirst), then units, capped.
	 */
	static BigDecimal segmentCharge(CarparkChargeSegmentRule seg, long mins, boolean roundUpUnit, boolean noFirst) {
		BigDecimal money = Cost.ZERO;
		long rest = mins;
		int firstLen = seg.getFirst_time_len() == null ? 0 : seg.getFirst_time_len();
		if (!noFirst && firstLen > 0 && rest > 0) {
			if (seg.getFirst_time_money() != null)
				money = money.add(seg.getFirst_time_money());
			rest -= firstLen;
		}
		int unitLen = seg.getUnit_time_len() == null ? 0 : seg.getUnit_time_len();
		if (rest > 0 && unitLen > 0 && seg.getUnit_time_money() != null) {
			long units = rest / unitLen;
			if (roundUpUnit && rest % unitLen != 0)
				units++;
			money = money.add(seg.getUnit_time_money().multiply(BigDecimal.valueOf(units)));
		}
		if (seg.getMax_money() != null && seg.getMax_money().signum() > 0 && money.compareTo(seg.getMax_money()) > 0)
			money = seg.getMax_money();
		return money;
	}

	/**
	 * @return the segment rule that holds at this time, null when none
	 */
	static CarparkChargeSegmentRule findSegment(List<CarparkChargeSegmentRule> segments, Date time,
			DateTypeSelector dateTypeSelector) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(time);
		int minOfDay = cl.get(Calendar.HOUR_OF_DAY) * 60 + cl.get(Calendar.MINUTE);
		int dateType = -1;
		for (CarparkChargeSegmentRule s : segments) {
			Integer mode = s.getWork_mode_type();
			if (mode != null && mode.intValue() != 0) {
				if (dateType == -1)
					dateType = dateTypeSelector == null ? 0 : dateTypeSelector.getDateType(time);
				if (mode.intValue() != dateType)
					continue;
			}
			Integer begin = s.getStart_time();
			Integer end = s.getEnd_time();
			if (begin == null || end == null || begin.intValue() == end.intValue())
				return s;
			if (begin < end ? (minOfDay >= begin && minOfDay < end) : (minOfDay >= begin || minOfDay < end))
				return s;
		}
		return null;
	}
}
