/*
 * Holds one merchant user row for the table in @Table with plain accessors; its merchant_no has
 * the same name and type as the field on CarparkMerchant.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_merchant_user DTO（商户用户）
 * 
 */
@Table("ck_carpark_merchant_user")
public class CarparkMerchantUser {

	private Long id;
	private String user_no;
	private String user_name;
	/**
	 * It is set independently, and nothing here checks that a matching CarparkMerchant exists.
	 */
	private String merchant_no;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getUser_no() {
		return user_no;
	}
	public void setUser_no(String user_no) {
		this.user_no = user_no;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getMerchant_no() {
		return merchant_no;
	}
	public void setMerchant_no(String merchant_no) {
		this.merchant_no = merchant_no;
	}

}
