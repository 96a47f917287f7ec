/*
 * Describes one discount applied to a charge: method and value codes, a discount number and time,
 * and a money amount and duration that start at ZERO and 0. CarparkCharge.exitCharge receives a
 * list of these. clone builds the copy through JavaBeanTool.
 */
package com.brasavo.carpark.charge;

import com.brasavo.framework.JavaBeanTool;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 优惠信息
 */
public class Discount {
	
	private int discount_method;
	
	private int discount_value;
	
	private String discount_no;
	
	private Date discountTime;
	
	private BigDecimal amount = Cost.ZERO;
	
	private int duration = 0;
	
	public int getDiscount_method() {
		return discount_method;
	}
	
	public void setDiscount_method(int discount_method) {
		this.discount_method = discount_method;
	}
	
	public int getDiscount_value() {
		return discount_value;
	}
	
	public void setDiscount_value(int discount_value) {
		this.discount_value = discount_value;
	}
	
	public String getDiscount_no() {
		return discount_no;
	}
	
	public void setDiscount_no(String discount_no) {
		this.discount_no = discount_no;
	}
	
	public Date getDiscountTime() {
		return discountTime;
	}
	
	public void setDiscountTime(Date discountTime) {
		this.discountTime = discountTime;
	}
	
	public BigDecimal getAmount() {
		return amount;
	}
	
	public void setAmount(BigDecimal amount) {
		// A null argument is stored as Cost.ZERO instead.
		if(amount == null) {
			amount = Cost.ZERO;
		}
		this.amount = amount;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public Discount clone(){
		try {
			// Discount does not declare Cloneable, so Object.clone throws
			// CloneNotSupportedException here. The catch branch then builds the copy by passing a
			// new Discount to JavaBeanTool.copyTo.
			return (Discount)super.clone();
		} catch (CloneNotSupportedException e) {
			Discount d = new Discount();
			JavaBeanTool.copyTo(this, d);
			return d;
		}
	}
	
}
