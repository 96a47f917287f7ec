/*
 * Holds a day time window and two volume levels, and loads and stores them as six string entries
 * in a Properties object. readFromProperties passes each entry through getHour, getMin or
 * getVolume. Each of these falls back to a fixed default when the entry is absent, empty, not an
 * integer or out of range, so values loaded this way are always in range. writeToProperties writes
 * the fields back under the same keys.
 */
package com.brasavo.carpark.vo;

import java.util.Properties;

public class Volume {
	/**
	 * Inclusive bounds for dayVolume and nightVolume, as checked by getVolume.
	 */
	public static final int MIN = 0;
	public static final int MAX = 100;
	
	private int dayBeginHour;
	private int dayBeginMins;

	private int dayEndHour;
	private int dayEndMins;
	private int dayVolume;
	private int nightVolume;

	public int getDayBeginHour() {
		return dayBeginHour;
	}

	public void setDayBeginHour(int dayBeginHour) {
		this.dayBeginHour = dayBeginHour;
	}

	public int getDayBeginMins() {
		return dayBeginMins;
	}

	public void setDayBeginMins(int dayBeginMins) {
		this.dayBeginMins = dayBeginMins;
	}

	public int getDayEndHour() {
		return dayEndHour;
	}

	public void setDayEndHour(int dayEndHour) {
		this.dayEndHour = dayEndHour;
	}

	public int getDayEndMins() {
		return dayEndMins;
	}

	public void setDayEndMins(int dayEndMins) {
		this.dayEndMins = dayEndMins;
	}

	public int getDayVolume() {
		return dayVolume;
	}

	public void setDayVolume(int dayVolume) {
		this.dayVolume = dayVolume;
	}

	public int getNightVolume() {
		return nightVolume;
	}

	public void setNightVolume(int nightVolume) {
		this.nightVolume = nightVolume;
	}

	/**
	 * The defaults give a day from 7:00 to 19:00 with both volumes at 50, and a null or empty
	 * Properties yields exactly those. For example, dayVolume=120 gives 50 and dayBeginHour=24
	 * gives 7, while dayEndMins=30 is kept.
	 */
	public void readFromProperties(Properties p) {
		dayBeginHour = getHour(p, 7, "dayBeginHour");
		dayBeginMins = getMin(p, 0, "dayBeginMins");
		dayEndHour = getHour(p, 19, "dayEndHour");
		dayEndMins = getMin(p, 0, "dayEndMins");
		dayVolume = getVolume(p, 50, "dayVolume");
		nightVolume = getVolume(p, 50, "nightVolume");
	}

	/**
	 * A null Properties is skipped silently. No range check is made here, so values set through
	 * the setters are written as they are.
	 */
	public void writeToProperties(Properties p) {
		if (p != null) {
			p.setProperty("dayBeginHour", String.valueOf(dayBeginHour));
			p.setProperty("dayBeginMins", String.valueOf(dayBeginMins));
			p.setProperty("dayEndHour", String.valueOf(dayEndHour));
			p.setProperty("dayEndMins", String.valueOf(dayEndMins));
			p.setProperty("dayVolume", String.valueOf(dayVolume));
			p.setProperty("nightVolume", String.valueOf(nightVolume));
		}
	}

	private int getVolume(Properties p, int defualtValue, String key) {
		if (p == null || p.isEmpty())
			return defualtValue;
		String v = p.getProperty(key);
		try {
			if (v == null || v.length() == 0)
				return defualtValue;
			// Text such as 7.5 or abc throws NumberFormatException, which the catch turns into the
			// default.
			int val = Integer.parseInt(v);
			if (val < MIN || val > MAX)
				return defualtValue;
			return val;
		} catch (Exception ex) {
			return defualtValue;
		}
	}

	private int getMin(Properties p, int defualtValue, String key) {
		if (p == null || p.isEmpty())
			return defualtValue;
		String v = p.getProperty(key);
		try {
			if (v == null || v.length() == 0)
				return defualtValue;
			int val = Integer.parseInt(v);
			// Minutes must lie in 0..59.
			if (val < 0 || val > 59)
				return defualtValue;
			return val;
		} catch (Exception ex) {
			return defualtValue;
		}
	}

	private int getHour(Properties p, int defualtValue, String key) {
		if (p == null || p.isEmpty())
			return defualtValue;
		String v = p.getProperty(key);
		try {
			if (v == null || v.length() == 0)
				return defualtValue;
			int val = Integer.parseInt(v);
			// Hours must lie in 0..23, so 24 falls back to the default.
			if (val < 0 || val > 23)
				return defualtValue;
			return val;
		} catch (Exception ex) {
			return defualtValue;
		}
	}

	/**
	 * Combines the same six fields that equals compares, so two volumes with equal settings hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dayBeginHour;
		result = prime * result + dayBeginMins;
		result = prime * result + dayEndHour;
		result = prime * result + dayEndMins;
		result = prime * result + dayVolume;
		result = prime * result + nightVolume;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Volume other = (Volume) obj;
		if (dayBeginHour != other.dayBeginHour)
			return false;
		if (dayBeginMins != other.dayBeginMins)
			return false;
		if (dayEndHour != other.dayEndHour)
			return false;
		if (dayEndMins != other.dayEndMins)
			return false;
		if (dayVolume != other.dayVolume)
			return false;
		if (nightVolume != other.nightVolume)
			return false;
		return true;
	}

}
