/*
 * Holds one merchant row for the table in @Table: an id, a number, a name and an Integer type,
 * with plain accessors only.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_merchant DTO（商户）
 * 
 */
@Table("ck_carpark_merchant")
public class CarparkMerchant {

	private Long id;
	/**
	 * CarparkMerchantUser carries a String merchant_no field of the same name.
	 */
	private String merchant_no;
	private String merchant_name;
	/**
	 * It is an Integer, so it stays null when unset.
	 */
	private Integer merchant_type;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getMerchant_no() {
		return merchant_no;
	}
	public void setMerchant_no(String merchant_no) {
		this.merchant_no = merchant_no;
	}
	public String getMerchant_name() {
		return merchant_name;
	}
	public void setMerchant_name(String merchant_name) {
		this.merchant_name = merchant_name;
	}
	public Integer getMerchant_type() {
		return merchant_type;
	}
	public void setMerchant_type(Integer merchant_type) {
		this.merchant_type = merchant_type;
	}

}
