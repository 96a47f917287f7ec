/*
 * Runs DefaultChargeAlgorithm and DefaultCarparkCharge on small rules built in code and compares
 * the totals with stays worked out by hand, all on one fixed day. The helpers build segments from
 * minutes of the day, wrap them in a rule and call charge with every day treated as a workday. The
 * cross, segment and lessTanAUnit settings are passed explicitly, so one stay can be compared
 * under several settings. The discount test instead supplies its settings through a proxy
 * ChargeContext.
 */
package com.brasavo.carpark.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkChargeRule;
import com.brasavo.carpark.dto.CarparkChargeSegmentRule;

/**
 * The charge rules against the worked examples of the charge strategies.
 */
class DefaultCarparkChargeTest {

	/**
	 * All times fall on the same date, so 06:00 to 23:00 is a 17-hour stay. A stay past midnight
	 * adds a day in milliseconds instead.
	 */
	private static Date t(String hm) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 " + hm);
	}

	/**
	 * Start and end are minutes from midnight, so 480 is 8:00 and 1200 is 20:00. The night segment
	 * 1200 to 480 runs past midnight. A null first length, first money or max is passed as null.
	 */
	private static CarparkChargeSegmentRule seg(int start, int end, Integer firstLen, String firstMoney, int unitLen,
			String unitMoney, String max) {
		CarparkChargeSegmentRule s = new CarparkChargeSegmentRule();
		s.setStart_time(start);
		s.setEnd_time(end);
		s.setFirst_time_len(firstLen);
		s.setFirst_time_money(firstMoney == null ? null : new BigDecimal(firstMoney));
		s.setUnit_time_len(unitLen);
		s.setUnit_time_money(new BigDecimal(unitMoney));
		s.setMax_money(max == null ? null : new BigDecimal(max));
		s.setWork_mode_type(0);
		return s;
	}

	private static CarparkChargeRule rule(CarparkChargeSegmentRule... segs) {
		CarparkChargeRule r = new CarparkChargeRule();
		r.setCharge_rule_no("R1");
		r.setSegmentRuleList(Arrays.asList(segs));
		return r;
	}

	/**
	 * Passes null as the extra argument, a date-type function that always answers WORKDAY, two
	 * true flags, then the cross and segment modes and two zeros. unit sets lessTanAUnit.
	 */
	private static BigDecimal charge(CarparkChargeRule r, String from, String to, int cross, int segment, int unit)
			throws Exception {
		ChargeAlgorithm.ChageParam p = new ChargeAlgorithm.ChageParam();
		p.lessTanAUnit = unit;
		return new DefaultChargeAlgorithm().charge(r, t(from), t(to), null, d -> Constants.WORKDAY, true, true, cross,
				segment, 0, 0, p);
	}

	@Test
	void segmentPartsMergeOrSplit() throws Exception {
		// day 8:00-20:00 10, night 20:00-8:00 5; a stay 6:00-23:00
		CarparkChargeRule r = rule(seg(480, 1200, null, null, 60, "10", "10"), seg(1200, 480, null, null, 60, "5", "5"));
		// Segment mode 0 gives 15.00, the day cap of 10 plus one night cap of 5. Mode 1 gives
		// 20.00, because the parts 6:00-8:00, 8:00-20:00 and 20:00-23:00 are capped separately: 5
		// + 10 + 5.
		assertEquals(new BigDecimal("15.00"), charge(r, "06:00", "23:00", 3, 0, 1));
		assertEquals(new BigDecimal("20.00"), charge(r, "06:00", "23:00", 3, 1, 1));
	}

	@Test
	void firstUnitAcrossSegments() throws Exception {
		// day: first hour 10; night: 2 an hour; the first hour runs from day into night
		CarparkChargeRule r = rule(seg(480, 1200, 60, "10", 60, "2", null), seg(1200, 480, null, null, 60, "2", null));
		// The one-hour stay starts 30 minutes before the day segment ends. Cross modes 0 and 3
		// bill the day's first hour at 10.00; modes 1 and 2 bill the night's hourly rate of 2.00.
		assertEquals(new BigDecimal("10.00"), charge(r, "19:30", "20:30", 0, 1, 1));
		assertEquals(new BigDecimal("2.00"), charge(r, "19:30", "20:30", 1, 1, 1));
		assertEquals(new BigDecimal("2.00"), charge(r, "19:30", "20:30", 2, 1, 1));
		assertEquals(new BigDecimal("10.00"), charge(r, "19:30", "20:30", 3, 1, 1));
		// then units of the next segment, no first hour again
		assertEquals(new BigDecimal("12.00"), charge(r, "19:30", "21:30", 3, 1, 1));
	}

	@Test
	void remainderOfAUnit() throws Exception {
		// 2 each 15 minutes, 17 minutes parked
		CarparkChargeRule r = rule(seg(0, 0, null, null, 15, "2", null));
		// 17 minutes is one 15-minute unit plus 2 minutes. With unit 1 the remainder is billed as
		// a whole unit, 2 × 2 = 4.00; with unit 0 it is dropped, giving 2.00.
		assertEquals(new BigDecimal("4.00"), charge(r, "10:00", "10:17", 0, 0, 1));
		assertEquals(new BigDecimal("2.00"), charge(r, "10:00", "10:17", 0, 0, 0));
	}

	/**
	 * Only the named settings are answered. Every other method returns 0 if its return type is int
	 * and null otherwise.
	 */
	private static ChargeContext context(CarparkChargeRule r, int timeLenStrategy) {
		return (ChargeContext) Proxy.newProxyInstance(ChargeContext.class.getClassLoader(),
				new Class<?>[] { ChargeContext.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "findChargeRule":
						return r;
					case "getDateType":
						return Constants.WORKDAY;
					case "isFloorMins":
					case "freeTimeLenDiscountHasFreeTime":
					case "freeTimeLenDiscountHasFistTime":
						return Boolean.TRUE;
					case "getFreeTimeLenDiscountChargeStrategy":
						return timeLenStrategy;
					case "getLessLanAUnitChangeStrategy":
						return 1;
					default:
						return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
					}
				});
	}

	@Test
	void timeLengthDiscountStrategies() throws Exception {
		// 1 an hour, at most 10 a day; 12 hours parked, 2 hours off
		CarparkChargeRule r = rule(seg(0, 0, null, null, 60, "1", null));
		r.setMax_period(1);
		r.setMax_period_len(1440);
		r.setMax_period_money(new BigDecimal("10"));
		// Each strategy gets a fresh stay and discount, because the discount's amount is written
		// back and checked below. 12 hours at 1 an hour is 12, capped to 10 per 1440-minute
		// period.
		for (int strategy = 0; strategy <= 1; strategy++) {
			ChargePassRecord stay = new ChargePassRecord();
			stay.setAreaNo("A1");
			stay.setEnterTime(t("08:00"));
			stay.setExitTime(t("20:00"));
			Discount d = new Discount();
			d.setDiscount_method(Constants.DISCOUNT_TIME_LEN);
			d.setDiscount_value(120);
			Cost cost = new DefaultCarparkCharge().exitCharge(1, 1, "T0", "C0", null, null, stay,
					Collections.<ChargePassRecord>emptyList(), null, Arrays.asList(d), context(r, strategy),
					new DefaultChargeAlgorithm());
			assertEquals(new BigDecimal("10.00"), cost.getShouldCharged());
			// Under strategy 0, the 10 hours left after 2 free hours still cost the cap of 10, so
			// 0.00 is taken off. Under strategy 1, 2.00 is taken off, two hours at 1 each.
			assertEquals(strategy == 0 ? new BigDecimal("0.00") : new BigDecimal("2.00"), cost.getDiscountMoney());
			assertEquals(cost.getDiscountMoney(), d.getAmount());
		}
	}

	@Test
	void freeMinutes() throws Exception {
		// 2 an hour, the first 15 minutes free: a longer stay pays from its start
		CarparkChargeSegmentRule s = seg(0, 0, null, null, 60, "2", null);
		s.setFree_time_len(15);
		// A 15-minute stay is fully covered by the free time. One minute more bills the whole stay
		// from entry: one started hour, 2.00.
		assertEquals(new BigDecimal("0.00"), charge(rule(s), "10:00", "10:15", 0, 0, 1));
		assertEquals(new BigDecimal("2.00"), charge(rule(s), "10:00", "10:16", 0, 0, 1));
	}

	@Test
	void dailyCapHoldsForEachDay() throws Exception {
		// 1 an hour, at most 10 a day: 28 hours are 10 for the first day and 4 for the next
		CarparkChargeRule r = rule(seg(0, 0, null, null, 60, "1", null));
		r.setMax_period(1);
		r.setMax_period_len(1440);
		r.setMax_period_money(new BigDecimal("10"));
		// Exit is at 12:00 the next day, 28 hours in all. The first 1440 minutes cost 24, capped
		// to 10, and the remaining 4 hours cost 4, for 14.00. A null ChageParam is passed here.
		assertEquals(new BigDecimal("14.00"), new DefaultChargeAlgorithm().charge(r, t("08:00"),
				new Date(t("12:00").getTime() + 86400000L), null, d -> Constants.WORKDAY, true, true, 0, 0, 0, 0, null));
	}
}
