/*
 * Holds one listed plate with its begin and end dates, both kept as plain text. Equality and
 * hashing use all three fields, with a null field equal only to null, so entries can be compared
 * and kept in hash-based collections. toString gives plate[begin~end].
 */
package com.brasavo.carpark.vo;

/**
 * 黑白名单车牌: a plate and the dates (text, for example "2000-01-01") between which it is listed.
 * Two entries are equal when plate and both dates are equal.
 */
public class PlateEntry {

	/**
	 * Nothing here parses or checks the dates, so any text, or an end before the begin, is
	 * accepted as given.
	 */
	private String plate;
	private String beginDate;
	private String endDate;

	public PlateEntry() {
	}

	public PlateEntry(String plate, String beginDate, String endDate) {
		this.plate = plate;
		this.beginDate = beginDate;
		this.endDate = endDate;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field is folded in with multiplier 31, and a null field adds 0, so entries that are
		// equal under equals always hash alike.
		result = prime * result + ((plate == null) ? 0 : plate.hashCode());
		result = prime * result + ((beginDate == null) ? 0 : beginDate.hashCode());
		result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass is compared rather than using instanceof, so a subclass instance never equals a
		// plain PlateEntry, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PlateEntry other = (PlateEntry) obj;
		return (plate == null ? other.plate == null : plate.equals(other.plate))
				&& (beginDate == null ? other.beginDate == null : beginDate.equals(other.beginDate))
				&& (endDate == null ? other.endDate == null : endDate.equals(other.endDate));
	}

	@Override
	public String toString() {
		return plate + "[" + beginDate + "~" + endDate + "]";
	}

}
