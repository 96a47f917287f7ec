/*
 * Query for parked vehicles by one plate number, built on BasicVo; the setter stores the plate
 * string as given, null included.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 查询停车车辆申请
 *
 */
public class QueryParkingVehiclesRequest extends BasicVo {
	/**
	 * 查询的车牌号
	 */
	private String plate_number;

	public String getPlate_number() {
		return plate_number;
	}

	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}
}
