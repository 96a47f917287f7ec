/*
 * Holds one sub area's stay as six text fields with no base class, so unlike the request and reply
 * types it carries no random or sign. Four of its field names, entry_lane_code, entry_lane_name,
 * entry_time and exit_time, are the same as in QueryParkingVehiclesResponse, so the same names
 * serve both the vehicle and the sub-area level.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * Parking in a sub area
 *
 */
public class SubAreaParking {
	/**
	 * sub area number
	 */
	private String sub_area_no;
	/**
	 * sub area name
	 */
	private String sub_area_name;
	/**
	 * entry lane code
	 */
	private String entry_lane_code;
	/**
	 * entry lane name
	 */
	private String entry_lane_name;
	/**
	 * entry time
	 */
	private String entry_time;
	/**
	 * exit time
	 */
	private String exit_time;

	public String getSub_area_no() {
		return sub_area_no;
	}

	public void setSub_area_no(String sub_area_no) {
		this.sub_area_no = sub_area_no;
	}

	public String getSub_area_name() {
		return sub_area_name;
	}

	public void setSub_area_name(String sub_area_name) {
		this.sub_area_name = sub_area_name;
	}

	public String getEntry_lane_code() {
		return entry_lane_code;
	}

	public void setEntry_lane_code(String entry_lane_code) {
		this.entry_lane_code = entry_lane_code;
	}

	public String getEntry_lane_name() {
		return entry_lane_name;
	}

	public void setEntry_lane_name(String entry_lane_name) {
		this.entry_lane_name = entry_lane_name;
	}

	public String getEntry_time() {
		return entry_time;
	}

	public void setEntry_time(String entry_time) {
		this.entry_time = entry_time;
	}

	/**
	 * Exit time is text like entry time, and no order between the two is checked.
	 */
	public String getExit_time() {
		return exit_time;
	}

	public void setExit_time(String exit_time) {
		this.exit_time = exit_time;
	}

}
