/*
 * Holds one whitelist entry as ten text fields over the random and sign of BasicVo, with no
 * paging. Compared with QueryWhitelistRequest, it takes a single plate_number instead of a
 * comma-separated list and adds start_time, end_time and address, while the owner and status
 * fields share their names. No field is checked or converted here, so time formats and status
 * values are up to the caller.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * Whitelist add/modify request, also one row of a whitelist query
 *
 */
public class WhitelistRequest extends BasicVo {
	/**
	 * plate number
	 */
	private String plate_number;
	/**
	 * whitelist type name
	 */
	private String whitelist_type_name;
	/**
	 * start time
	 */
	private String start_time;
	/**
	 * end time
	 */
	private String end_time;
	/**
	 * status (1 = blacklisted, 0 = not)
	 */
	private String status;
	/**
	 * car owner number
	 */
	private String car_owner_no;
	/**
	 * car owner name
	 */
	private String car_owner_name;
	/**
	 * ID number
	 */
	private String id_number;
	/**
	 * phone number
	 */
	private String phone;
	/**
	 * address
	 */
	private String address;

	public String getPlate_number() {
		return plate_number;
	}

	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}

	public String getWhitelist_type_name() {
		return whitelist_type_name;
	}

	public void setWhitelist_type_name(String whitelist_type_name) {
		this.whitelist_type_name = whitelist_type_name;
	}

	public String getStart_time() {
		return start_time;
	}

	/**
	 * Start and end times are separate strings; this class does not check that either is set or
	 * that the start comes before the end.
	 */
	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Status is text, so "1" and "0" are set as strings.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getCar_owner_no() {
		return car_owner_no;
	}

	public void setCar_owner_no(String car_owner_no) {
		this.car_owner_no = car_owner_no;
	}

	public String getCar_owner_name() {
		return car_owner_name;
	}

	public void setCar_owner_name(String car_owner_name) {
		this.car_owner_name = car_owner_name;
	}

	public String getId_number() {
		return id_number;
	}

	public void setId_number(String id_number) {
		this.id_number = id_number;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
