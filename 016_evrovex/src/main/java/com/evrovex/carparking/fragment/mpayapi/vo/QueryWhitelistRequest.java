/*
 * Extends the paged QueryRequest with filter fields for a whitelist search, all held as text next
 * to the inherited page number, page size, random and sign. No field is checked or parsed here, so
 * blank or malformed values reach whatever reads the request unchanged.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * Whitelist query request
 *
 */
public class QueryWhitelistRequest extends QueryRequest {
	/**
	 * plate numbers, comma separated
	 */
	private String plate_numbers;
	/**
	 * whitelist type name
	 */
	private String whitelist_type_name;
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

	public String getPlate_numbers() {
		return plate_numbers;
	}

	/**
	 * Takes the whole comma-separated list as one string; this class neither splits nor trims it.
	 */
	public void setPlate_numbers(String plate_numbers) {
		this.plate_numbers = plate_numbers;
	}

	public String getWhitelist_type_name() {
		return whitelist_type_name;
	}

	public void setWhitelist_type_name(String whitelist_type_name) {
		this.whitelist_type_name = whitelist_type_name;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Status is text, so the two values are set as the strings "1" or "0".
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

}
