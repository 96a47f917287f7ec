/*
 * Carries one parked vehicle's record as a flat set of String fields, on top of the code and
 * message from BasicResponse and the random and sign from BasicVo. Every value is held as text,
 * including times, yes/no flags and the two nested lists, so callers parse or format each one
 * themselves. The accessors keep the fields' snake_case names, so the JavaBeans property names,
 * such as plate_number and is_paid, equal the field names, and a bean-based JSON mapper reads and
 * writes those names unchanged.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * Parking vehicle query reply (also sent to the MPay server to query the payment order)
 *
 */
public class QueryParkingVehiclesResponse extends BasicResponse {
	/**
	 * plate number
	 */
	private String plate_number;
	/**
	 * parking record number
	 */
	private String parking_record_no;
	/**
	 * entry time
	 */
	private String entry_time;
	/**
	 * entry lane code
	 */
	private String entry_lane_code;
	/**
	 * entry lane name
	 */
	private String entry_lane_name;
	/**
	 * area code
	 */
	private String area_code;
	/**
	 * area name
	 */
	private String area_name;
	/**
	 * parking pass type code
	 */
	private String parking_pass_type_code;
	/**
	 * parking pass type name
	 */
	private String parking_pass_type_name;
	/**
	 * whether whitelisted
	 */
	private String is_whitelist;
	/**
	 * whitelist type code
	 */
	private String whitelist_type_code;
	/**
	 * whitelist type name
	 */
	private String whitelist_type_name;
	/**
	 * whitelist start time
	 */
	private String whitelist_start_time;
	/**
	 * whitelist end time
	 */
	private String whitelist_end_time;
	/**
	 * exit lane code
	 */
	private String exit_lane_code;
	/**
	 * exit lane name
	 */
	private String exit_lane_name;
	/**
	 * exit time
	 */
	private String exit_time;
	/**
	 * sub area parking list as JSON
	 */
	private String sub_area_parking_list;
	/**
	 * whether paid
	 */
	private String is_paid;
	/**
	 * exit time limit
	 */
	private String exit_time_limit;
	/**
	 * payment list as JSON
	 */
	private String payment_list;
	/**
	 * entry picture, Base64
	 */
	private String entry_image;

	/**
	 * Leaves every field null, code and message included, so a reply built this way carries no
	 * result until its setters fill it.
	 */
	public QueryParkingVehiclesResponse() {
		super();
	}

	/**
	 * Sets only the result code and message through BasicResponse, for a reply that reports an
	 * outcome with no vehicle data; all vehicle fields, random and sign stay null.
	 */
	public QueryParkingVehiclesResponse(String code, String message) {
		super(code, message);
	}

	/**
	 * Returns the plate exactly as stored; no change of case or spacing is made here.
	 */
	public String getPlate_number() {
		return plate_number;
	}

	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}

	public String getParking_record_no() {
		return parking_record_no;
	}

	public void setParking_record_no(String parking_record_no) {
		this.parking_record_no = parking_record_no;
	}

	public String getEntry_time() {
		return entry_time;
	}

	public void setEntry_time(String entry_time) {
		this.entry_time = entry_time;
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

	public String getArea_code() {
		return area_code;
	}

	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public String getParking_pass_type_code() {
		return parking_pass_type_code;
	}

	public void setParking_pass_type_code(String parking_pass_type_code) {
		this.parking_pass_type_code = parking_pass_type_code;
	}

	public String getParking_pass_type_name() {
		return parking_pass_type_name;
	}

	public void setParking_pass_type_name(String parking_pass_type_name) {
		this.parking_pass_type_name = parking_pass_type_name;
	}

	/**
	 * The whitelist flag is a String, not a boolean, and this class gives its values no meaning.
	 */
	public String getIs_whitelist() {
		return is_whitelist;
	}

	public void setIs_whitelist(String is_whitelist) {
		this.is_whitelist = is_whitelist;
	}

	public String getWhitelist_type_code() {
		return whitelist_type_code;
	}

	public void setWhitelist_type_code(String whitelist_type_code) {
		this.whitelist_type_code = whitelist_type_code;
	}

	public String getWhitelist_type_name() {
		return whitelist_type_name;
	}

	public void setWhitelist_type_name(String whitelist_type_name) {
		this.whitelist_type_name = whitelist_type_name;
	}

	/**
	 * Whitelist start and end are separate text fields; nothing here checks that the start comes
	 * before the end.
	 */
	public String getWhitelist_start_time() {
		return whitelist_start_time;
	}

	public void setWhitelist_start_time(String whitelist_start_time) {
		this.whitelist_start_time = whitelist_start_time;
	}

	public String getWhitelist_end_time() {
		return whitelist_end_time;
	}

	public void setWhitelist_end_time(String whitelist_end_time) {
		this.whitelist_end_time = whitelist_end_time;
	}

	public String getExit_lane_code() {
		return exit_lane_code;
	}

	public void setExit_lane_code(String exit_lane_code) {
		this.exit_lane_code = exit_lane_code;
	}

	public String getExit_lane_name() {
		return exit_lane_name;
	}

	public void setExit_lane_name(String exit_lane_name) {
		this.exit_lane_name = exit_lane_name;
	}

	public String getExit_time() {
		return exit_time;
	}

	public void setExit_time(String exit_time) {
		this.exit_time = exit_time;
	}

	/**
	 * Returns the sub-area list as unparsed JSON text; callers decode it themselves, and null
	 * means it was never set.
	 */
	public String getSub_area_parking_list() {
		return sub_area_parking_list;
	}

	public void setSub_area_parking_list(String sub_area_parking_list) {
		this.sub_area_parking_list = sub_area_parking_list;
	}

	/**
	 * The paid flag is text, not a boolean, so any test compares the string value.
	 */
	public String getIs_paid() {
		return is_paid;
	}

	public void setIs_paid(String is_paid) {
		this.is_paid = is_paid;
	}

	/**
	 * The limit is text; this class applies no format or check to it.
	 */
	public String getExit_time_limit() {
		return exit_time_limit;
	}

	public void setExit_time_limit(String exit_time_limit) {
		this.exit_time_limit = exit_time_limit;
	}

	/**
	 * Returns the payment list as raw JSON text, decoded nowhere in this class.
	 */
	public String getPayment_list() {
		return payment_list;
	}

	public void setPayment_list(String payment_list) {
		this.payment_list = payment_list;
	}

	/**
	 * Returns the picture still as Base64 text; callers decode it to bytes themselves.
	 */
	public String getEntry_image() {
		return entry_image;
	}

	public void setEntry_image(String entry_image) {
		this.entry_image = entry_image;
	}

}
