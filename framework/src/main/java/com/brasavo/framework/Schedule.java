/*
 * Holds the initial delay, period and time unit for a repeating task, and computes a once-a-day
 * schedule from a clock time in the default time zone.
 */
package com.brasavo.framework;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * 周期任务的首次延迟和周期。
 */
public class Schedule {

	private static final long ONE_DAY_MILLS = 24L * 60 * 60 * 1000;

	private final long initialDelay;
	private final long period;
	private final TimeUnit timeUnit;

	public Schedule(long initialDelay, long period, TimeUnit timeUnit) {
		this.initialDelay = initialDelay;
		this.period = period;
		this.timeUnit = timeUnit;
	}

	/**
	 * 每天在给定时刻执行：首次延迟为到下一个该时刻（今天未到则今天，否则明天）的毫秒数，周期为一天。
	 */
	public static Schedule createEveryDayAtTime(int hour, int minute, int second) {
		return createEveryDayAtTime(hour, minute, second, System.currentTimeMillis());
	}

	/**
	 * Moves today's date to the given time and adds a day if that instant is not after now. For
	 * example, at 10:00 with target 09:30 the delay is 23.5 hours. A target equal to now also
	 * rolls to tomorrow, so the delay is never zero.
	 */
	static Schedule createEveryDayAtTime(int hour, int minute, int second, long nowMills) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nowMills);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= nowMills) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new Schedule(c.getTimeInMillis() - nowMills, ONE_DAY_MILLS, TimeUnit.MILLISECONDS);
	}

	public long getInitialDelay() {
		return initialDelay;
	}

	public long getPeriod() {
		return period;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}
}
