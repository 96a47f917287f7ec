/*
 * Holds one passport row for the table in @Table: its numbers, plate and space links, IC fields,
 * type, car and owner numbers, state and dates, counters and money, and registration and audit
 * times. Besides plain accessors it is Cloneable, so clone gives a field-by-field copy whose
 * setters do not affect the original.
 */
package com.brasavo.carpark.dto;

import java.util.Date;
import java.math.BigDecimal;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_passport_sync DTO（通行证）
 * 
 */
@Table("ck_carpark_passport_sync")
public class CarparkPassport implements Cloneable {

	private Long id;
	/**
	 * passport_no and passport_number are two separate Strings, and nothing here keeps them in
	 * step.
	 */
	private String passport_no;
	private String passport_number;
	private Integer medium_type;
	private String register_plate;
	private String surface_number;
	private String vehicle_number;
	private String parking_space_no;
	private String space_reg_no;
	/**
	 * ic_key, ic_sector and ic_as_id are set one by one; no code here requires them to be filled
	 * together.
	 */
	private String ic_key;
	private String ic_sector;
	private Integer ic_as_id;
	/**
	 * passport_type_no has the same name and type as the field on CarparkPassportType.
	 */
	private String passport_type_no;
	private String car_type_no;
	/**
	 * car_owner_no has the same name and type as the field on CarparkCarOwner.
	 */
	private String car_owner_no;
	private String car_color;
	private String car_logo;
	/**
	 * passport_state is an Integer with no constants here; it is null until set and is never
	 * checked.
	 */
	private Integer passport_state;
	/**
	 * start_date, stop_date, valid_date and deadline are separate Dates; nothing here orders them
	 * or checks one against another.
	 */
	private Date start_date;
	private Date stop_date;
	private Date valid_date;
	private Date deadline;
	/**
	 * remain_hours and number_times are Integer, so an unset value is null rather than zero, and
	 * unboxing it throws NullPointerException.
	 */
	private Integer remain_hours;
	private Integer number_times;
	/**
	 * balance and cash_pledge use BigDecimal, which keeps money exact; because BigDecimal is
	 * immutable, sharing these values between a passport and its clone has no effect on either.
	 */
	private BigDecimal balance;
	private BigDecimal cash_pledge;
	/**
	 * forbid_online_pay and reg_source are Integer codes with no constants in this class.
	 */
	private Integer forbid_online_pay;
	private Integer reg_source;
	private Date reg_time;
	private String remark;
	/**
	 * No code here sets created_time or last_updated_time automatically; callers assign them.
	 */
	private Date created_time;
	private Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getPassport_no() {
		return passport_no;
	}
	public void setPassport_no(String passport_no) {
		this.passport_no = passport_no;
	}
	public String getPassport_number() {
		return passport_number;
	}
	public void setPassport_number(String passport_number) {
		this.passport_number = passport_number;
	}
	public Integer getMedium_type() {
		return medium_type;
	}
	public void setMedium_type(Integer medium_type) {
		this.medium_type = medium_type;
	}
	public String getRegister_plate() {
		return register_plate;
	}
	public void setRegister_plate(String register_plate) {
		this.register_plate = register_plate;
	}
	public String getSurface_number() {
		return surface_number;
	}
	public void setSurface_number(String surface_number) {
		this.surface_number = surface_number;
	}
	public String getVehicle_number() {
		return vehicle_number;
	}
	public void setVehicle_number(String vehicle_number) {
		this.vehicle_number = vehicle_number;
	}
	public String getParking_space_no() {
		return parking_space_no;
	}
	public void setParking_space_no(String parking_space_no) {
		this.parking_space_no = parking_space_no;
	}
	public String getSpace_reg_no() {
		return space_reg_no;
	}
	public void setSpace_reg_no(String space_reg_no) {
		this.space_reg_no = space_reg_no;
	}
	public String getIc_key() {
		return ic_key;
	}
	public void setIc_key(String ic_key) {
		this.ic_key = ic_key;
	}
	public String getIc_sector() {
		return ic_sector;
	}
	public void setIc_sector(String ic_sector) {
		this.ic_sector = ic_sector;
	}
	public Integer getIc_as_id() {
		return ic_as_id;
	}
	public void setIc_as_id(Integer ic_as_id) {
		this.ic_as_id = ic_as_id;
	}
	public String getPassport_type_no() {
		return passport_type_no;
	}
	public void setPassport_type_no(String passport_type_no) {
		this.passport_type_no = passport_type_no;
	}
	public String getCar_type_no() {
		return car_type_no;
	}
	public void setCar_type_no(String car_type_no) {
		this.car_type_no = car_type_no;
	}
	public String getCar_owner_no() {
		return car_owner_no;
	}
	public void setCar_owner_no(String car_owner_no) {
		this.car_owner_no = car_owner_no;
	}
	public String getCar_color() {
		return car_color;
	}
	public void setCar_color(String car_color) {
		this.car_color = car_color;
	}
	public String getCar_logo() {
		return car_logo;
	}
	public void setCar_logo(String car_logo) {
		this.car_logo = car_logo;
	}
	public Integer getPassport_state() {
		return passport_state;
	}
	public void setPassport_state(Integer passport_state) {
		this.passport_state = passport_state;
	}
	/**
	 * Getters of Date fields return the stored object, so changing it alters this passport and
	 * every clone that shares it.
	 */
	public Date getStart_date() {
		return start_date;
	}
	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}
	public Date getStop_date() {
		return stop_date;
	}
	public void setStop_date(Date stop_date) {
		this.stop_date = stop_date;
	}
	public Date getValid_date() {
		return valid_date;
	}
	public void setValid_date(Date valid_date) {
		this.valid_date = valid_date;
	}
	public Date getDeadline() {
		return deadline;
	}
	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}
	public Integer getRemain_hours() {
		return remain_hours;
	}
	public void setRemain_hours(Integer remain_hours) {
		this.remain_hours = remain_hours;
	}
	public Integer getNumber_times() {
		return number_times;
	}
	public void setNumber_times(Integer number_times) {
		this.number_times = number_times;
	}
	public BigDecimal getBalance() {
		return balance;
	}
	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}
	public BigDecimal getCash_pledge() {
		return cash_pledge;
	}
	public void setCash_pledge(BigDecimal cash_pledge) {
		this.cash_pledge = cash_pledge;
	}
	public Integer getForbid_online_pay() {
		return forbid_online_pay;
	}
	public void setForbid_online_pay(Integer forbid_online_pay) {
		this.forbid_online_pay = forbid_online_pay;
	}
	public Integer getReg_source() {
		return reg_source;
	}
	public void setReg_source(Integer reg_source) {
		this.reg_source = reg_source;
	}
	public Date getReg_time() {
		return reg_time;
	}
	public void setReg_time(Date reg_time) {
		this.reg_time = reg_time;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
	public Date getLast_updated_time() {
		return last_updated_time;
	}
	public void setLast_updated_time(Date last_updated_time) {
		this.last_updated_time = last_updated_time;
	}
	public Integer getCarpark_id() {
		return carpark_id;
	}
	public void setCarpark_id(Integer carpark_id) {
		this.carpark_id = carpark_id;
	}
	public Integer getProject_id() {
		return project_id;
	}
	public void setProject_id(Integer project_id) {
		this.project_id = project_id;
	}

	/**
	 * A shallow copy: the copy shares the Date and BigDecimal values of this passport.
	 */
	@Override
	public CarparkPassport clone() {
		// Object.clone copies each field as it is and returns an instance of the runtime class, so
		// the cast holds; it does not throw here because the class implements Cloneable.
		try {
			return (CarparkPassport) super.clone();
		} catch (CloneNotSupportedException e) {
			// The checked exception is wrapped so the override can drop throws
			// CloneNotSupportedException and callers need no try block.
			throw new IllegalStateException(e);
		}
	}

}
