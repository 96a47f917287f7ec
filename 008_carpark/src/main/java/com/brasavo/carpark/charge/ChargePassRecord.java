/*
 * Carries one pass record's charging data. This covers record number, area number, area level and
 * parent area, enter and exit times, and a firtEndTime and first passport type number.
 * CarparkCharge.exitCharge takes one as the owner record and a list of them as pass records. clone
 * gives a shallow copy, so callers can change fields on the copy through its setters without
 * touching the original.
 */
package com.brasavo.carpark.charge;

import java.util.Date;

/**
 * 通行记录收费信息
 */
public class ChargePassRecord implements Cloneable {
	
	/**
	 * 通行记录编号
	 */
	private String recordNo;
	
	/**
	 * 所在区域号
	 */
	private String areaNo;
	
	/**
	 * 所在区域级别
	 */
	private int areaLevel;
	
	/**
	 * 父区域号
	 */
	private String parentAreaNo;
	
	/**
	 * 入场时间
	 */
	private Date enterTime;

	/**
	 * 出场时间
	 */
	private Date exitTime;
	
	private Date firtEndTime;
	
	private String firstPassportTypeNo;

	public String getRecordNo() {
		return recordNo;
	}

	public void setRecordNo(String recordNo) {
		this.recordNo = recordNo;
	}

	public String getAreaNo() {
		return areaNo;
	}

	public void setAreaNo(String areaNo) {
		this.areaNo = areaNo;
	}

	public int getAreaLevel() {
		return areaLevel;
	}

	public void setAreaLevel(int areaLevel) {
		this.areaLevel = areaLevel;
	}

	public String getParentAreaNo() {
		return parentAreaNo;
	}

	public void setParentAreaNo(String parentAreaNo) {
		this.parentAreaNo = parentAreaNo;
	}

	public Date getEnterTime() {
		return enterTime;
	}

	public void setEnterTime(Date enterTime) {
		this.enterTime = enterTime;
	}

	public Date getExitTime() {
		return exitTime;
	}

	public void setExitTime(Date exitTime) {
		this.exitTime = exitTime;
	}

	public Date getFirtEndTime() {
		return firtEndTime;
	}

	public void setFirtEndTime(Date firtEndTime) {
		this.firtEndTime = firtEndTime;
	}
	
	public String getFirstPassportTypeNo() {
		return firstPassportTypeNo;
	}

	public void setFirstPassportTypeNo(String firstPassportTypeNo) {
		this.firstPassportTypeNo = firstPassportTypeNo;
	}

	@Override
	public ChargePassRecord clone() {
		try {
			// Cloneable is declared, so Object.clone succeeds and the catch is not reached. The
			// copy shares the same Date objects, so changing a Date in place through setTime shows
			// in both records, while calling a setter on the copy does not.
			return (ChargePassRecord)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
