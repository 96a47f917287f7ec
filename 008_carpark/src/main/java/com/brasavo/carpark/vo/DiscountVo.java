/*
 * A serializable record of one discount. It holds an id and number, a time, a method and value
 * code, a description, an amount and duration, merchant and project names and numbers, two further
 * reference strings and a source code. It has only a default constructor and plain accessors.
 * Nothing here ties disMeth to disVal, amount or duration, so their meaning comes from the code
 * that fills them.
 */
package com.brasavo.carpark.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class DiscountVo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -5154774710822329290L;
	private Long id;
	private String disNo;
	/**
	 * disTime is a mutable Date stored and returned by reference, so changing it through the
	 * getter alters this record.
	 */
	private Date disTime;
	private Integer disMeth;
	/**
	 * disVal, duration, disMeth and disSource are Integer and may be null, so unboxing them
	 * without a check throws a NullPointerException.
	 */
	private Integer disVal;
	private String disDes;
	/**
	 * amount is a BigDecimal, so compare it with compareTo rather than equals. For example, 1.0
	 * and 1.00 are equal by compareTo but not by equals.
	 */
	private BigDecimal amount;
	private Integer duration;
	private String merName;
	private String merNo;
	private String projName;
	private String projNo;
	private String cno;
	private String corderNo;
	private Integer disSource;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDisNo() {
		return disNo;
	}

	public void setDisNo(String disNo) {
		this.disNo = disNo;
	}

	public Date getDisTime() {
		return disTime;
	}

	public void setDisTime(Date disTime) {
		this.disTime = disTime;
	}

	public Integer getDisMeth() {
		return disMeth;
	}

	public void setDisMeth(Integer disMeth) {
		this.disMeth = disMeth;
	}

	public Integer getDisVal() {
		return disVal;
	}

	public void setDisVal(Integer disVal) {
		this.disVal = disVal;
	}

	public String getDisDes() {
		return disDes;
	}

	public void setDisDes(String disDes) {
		this.disDes = disDes;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getMerName() {
		return merName;
	}

	public void setMerName(String merName) {
		this.merName = merName;
	}

	public String getMerNo() {
		return merNo;
	}

	public void setMerNo(String merNo) {
		this.merNo = merNo;
	}

	public String getProjName() {
		return projName;
	}

	public void setProjName(String projName) {
		this.projName = projName;
	}

	public String getProjNo() {
		return projNo;
	}

	public void setProjNo(String projNo) {
		this.projNo = projNo;
	}

	public String getCno() {
		return cno;
	}

	public void setCno(String cno) {
		this.cno = cno;
	}

	public String getCorderNo() {
		return corderNo;
	}

	public void setCorderNo(String corderNo) {
		this.corderNo = corderNo;
	}

	public Integer getDisSource() {
		return disSource;
	}

	public void setDisSource(Integer disSource) {
		this.disSource = disSource;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

}
