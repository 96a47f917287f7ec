/*
 * Request for removing whitelist entries; it adds a single plate_numbers string to what BasicVo
 * already carries, and the setter keeps it exactly as given.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 删除白名单申请
 *
 */
public class DelWhitelistRequest extends BasicVo {
	/**
	 * 车牌号
	 */
	private String plate_numbers;

	public String getPlate_numbers() {
		return plate_numbers;
	}

	public void setPlate_numbers(String plate_numbers) {
		this.plate_numbers = plate_numbers;
	}
}
