/*
 * Query for a plate's current parking records. It adds one plate number to QueryRequest, whereas
 * QueryParkingVehiclesRequest adds the same field to BasicVo.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 当前停车记录申请
 *
 */
public class QueryCurrentParkingRecordsRequest extends QueryRequest{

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
