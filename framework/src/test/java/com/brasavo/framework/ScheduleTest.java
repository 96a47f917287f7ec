/*
 * Checks the first delay and the daily period of createEveryDayAtTime from a fixed current time.
 */
package com.brasavo.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ScheduleTest {

	private static long at(int h, int m, int s) {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 10, h, m, s);
		// Calendar.getInstance carries the current milliseconds, so they are zeroed to make the
		// delays exact.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	void delayIsToTheNextDailyTime() {
		Schedule later = Schedule.createEveryDayAtTime(3, 0, 0, at(1, 30, 0));
		assertEquals(TimeUnit.MINUTES.toMillis(90), later.getInitialDelay());
		assertEquals(TimeUnit.DAYS.toMillis(1), later.getPeriod());
		assertEquals(TimeUnit.MILLISECONDS, later.getTimeUnit());

		Schedule passed = Schedule.createEveryDayAtTime(0, 30, 0, at(1, 30, 0));
		// 00:30 has already passed at 01:30, so the next run is on the following day: 24 h minus 1
		// h gives 23 h.
		assertEquals(TimeUnit.HOURS.toMillis(23), passed.getInitialDelay());

		Schedule now = Schedule.createEveryDayAtTime(1, 30, 0, at(1, 30, 0));
		// A time equal to now gives a full day, not zero.
		assertEquals(TimeUnit.DAYS.toMillis(1), now.getInitialDelay());
	}
}
