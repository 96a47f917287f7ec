/*
 * Pairs a period start date with the amount already charged in that period; ChargeContext returns
 * these for period multi-pass charging.
 */
package com.brasavo.carpark.charge;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 周期制多次计费信息
 */
public class PeriodMultiPassCost implements Cloneable{
	
	private Date periodStartDate;
	
	private BigDecimal alreadyCost;
	
	public Date getPeriodStartDate() {
		return periodStartDate;
	}
	
	public void setPeriodStartDate(Date periodStartDate) {
		this.periodStartDate = periodStartDate;
	}
	
	public BigDecimal getAlreadyCost() {
		return alreadyCost;
	}
	
	public void setAlreadyCost(BigDecimal alreadyCost) {
		this.alreadyCost = alreadyCost;
	}

	@Override
	public PeriodMultiPassCost clone() {
		try {
			// Shallow copy: the Date and BigDecimal are shared. The fallback copies the same two
			// fields by hand.
			return (PeriodMultiPassCost) super.clone();
		} catch (Exception e) {
			PeriodMultiPassCost t = new PeriodMultiPassCost();
			t.periodStartDate = this.periodStartDate;
			t.alreadyCost = this.alreadyCost;
			return t;
		}
	}
	
	
}
