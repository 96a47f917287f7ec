/*
 * Holds a refund row's id and Integer state for the table in @Table.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_order_scan_pay_refund DTO（扫码支付退款）
 * 
 */
@Table("ck_carpark_order_scan_pay_refund")
public class CarparkOrderScanPayRefund {

	/**
	 * 退款已完成
	 */
	public static final int STATE_FINISH_OK = 1;

	private Long id;
	/**
	 * It may be null; comparing it with == against STATE_FINISH_OK unboxes it and then throws
	 * NullPointerException.
	 */
	private Integer state;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}

}
