/*
 * Collects the data gathered while one vehicle pass is handled: the pass time, plate and card
 * numbers, the resolved passport, passport type, car type, owner or visitor authorization,
 * per-area presence records, the computed cost, and three lists of exception codes grouped by
 * outcome. A second passport and passport type are kept apart from the working ones, together with
 * the saved pass records. There is no logic; every accessor reads or replaces a reference, so
 * lists and maps handed out are shared with whoever else holds them.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkVisitAuth;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 通行Session数据
 *
 */
public class PassSessionData {

	/**
	 * 当处理时间*
	 */
	private long sessionId;
	/**
	 * 状态名称*
	 */
	private String sessionStateName;
	/**
	 * 过车时间*
	 */
	private Date passTime;
	/**
	 * 车主所在区域*
	 */
	private Map<String, CarparkPresenceRecord> areaPresenceRecordMap;
	/**
	 * 该车场多车位时收费的车*
	 */
	private CarparkPresenceRecord takeChargeRecord;
	/**
	 * 多车位计费时，同一车牌的其他车辆，在该停车场进场记录*
	 */
	private List<CarparkPresenceRecord> existMutiCarEnterRecords;
	/**
	 * 默认的车类*
	 */
	private String defaultCarTypeNo;
	/**
	 * 收费的费用*
	 */
	private Cost cost;
	/**
	 * 详细异常类型,确定是否放行*
	 */
	private List<Integer> confirmPassExceptions;

	/**
	 * 详细异常类型,禁止过车*
	 */
	private List<Integer> forbidPassExceptions;
	/**
	 * 详细异常类型,允许过车*
	 */
	private List<Integer> allowPassExceptions;
	/**
	 * 通行证*
	 */
	private CarparkPassport passport;

	/**
	 * 通行证类型*
	 */
	private CarparkPassportType passportType;
	/**
	 * 车类型*
	 */
	private CarparkCarType carType;
	/**
	 * 车主信息*
	 */
	private CarparkCarOwner carOwner;
	/***
	 * 临时车信息*
	 ***/
	private CarparkVisitAuth visitCar;

	/**
	 * 数据库通行证号信息，用于流水记录*
	 */
	private CarparkPassport databasePassport;

	/**
	 * 数据库通行证类型号信息，用于流水记录*
	 */
	private CarparkPassportType databasePassportType;
	/**
	 * 保存数据库流水时间*
	 */
	private Long savedPassRecordMills;

	/**
	 * 保存数据库的流水list*
	 */
	private List<CarparkPassRecord> passRecordList;

	/**
	 * 通行证卡的介质类型*
	 */
	private Integer passportMediumType;
	/**
	 * 刷卡的通行证的卡号*
	 */
	private String passportNumber;
	/**
	 * 车辆注册卡号(现在是刷通行证过车, 这个是预留字段)*
	 */
	private String qprPassportNumber;

	/**
	 * 通行的车牌号*
	 */
	private String plateNumber;
	/**
	 * 车辆注册卡所对应的车牌号*
	 */
	private String regPlate;

	/**
	 * sessionId is a primitive long and reads 0 until set, unlike the boxed fields of this class,
	 * which read null.
	 */
	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionStateName() {
		return sessionStateName;
	}

	public void setSessionStateName(String sessionStateName) {
		this.sessionStateName = sessionStateName;
	}

	public Date getPassTime() {
		return passTime;
	}

	public void setPassTime(Date passTime) {
		this.passTime = passTime;
	}

	/**
	 * The map is returned as stored, so entries added or removed through it change this session's
	 * data directly.
	 */
	public Map<String, CarparkPresenceRecord> getAreaPresenceRecordMap() {
		return areaPresenceRecordMap;
	}

	public void setAreaPresenceRecordMap(Map<String, CarparkPresenceRecord> areaPresenceRecordMap) {
		this.areaPresenceRecordMap = areaPresenceRecordMap;
	}

	
	/**
	 * The single charged record is kept apart from existMutiCarEnterRecords; setting one does not
	 * touch the other.
	 */
	public CarparkPresenceRecord getTakeChargeRecord() {
		return takeChargeRecord;
	}

	public void setTakeChargeRecord(CarparkPresenceRecord takeChargeRecord) {
		this.takeChargeRecord = takeChargeRecord;
	}

	public List<CarparkPresenceRecord> getExistMutiCarEnterRecords() {
		return existMutiCarEnterRecords;
	}

	public void setExistMutiCarEnterRecords(List<CarparkPresenceRecord> existMutiCarEnterRecords) {
		this.existMutiCarEnterRecords = existMutiCarEnterRecords;
	}

	public String getDefaultCarTypeNo() {
		return defaultCarTypeNo;
	}

	public void setDefaultCarTypeNo(String defaultCarTypeNo) {
		this.defaultCarTypeNo = defaultCarTypeNo;
	}

	public Cost getCost() {
		return cost;
	}

	public void setCost(Cost cost) {
		this.cost = cost;
	}

	/**
	 * The three exception lists are independent fields; nothing here keeps a code from appearing
	 * in more than one of them.
	 */
	public List<Integer> getConfirmPassExceptions() {
		return confirmPassExceptions;
	}

	public void setConfirmPassExceptions(List<Integer> confirmPassExceptions) {
		this.confirmPassExceptions = confirmPassExceptions;
	}

	public List<Integer> getForbidPassExceptions() {
		return forbidPassExceptions;
	}

	public void setForbidPassExceptions(List<Integer> forbidPassExceptions) {
		this.forbidPassExceptions = forbidPassExceptions;
	}

	public List<Integer> getAllowPassExceptions() {
		return allowPassExceptions;
	}

	public void setAllowPassExceptions(List<Integer> allowPassExceptions) {
		this.allowPassExceptions = allowPassExceptions;
	}

	/**
	 * passport and databasePassport are separate fields, so replacing the working passport leaves
	 * the database copy unchanged, and the other way round.
	 */
	public CarparkPassport getPassport() {
		return passport;
	}

	public void setPassport(CarparkPassport passport) {
		this.passport = passport;
	}

	/**
	 * passportType and databasePassportType are likewise independent of each other.
	 */
	public CarparkPassportType getPassportType() {
		return passportType;
	}

	public void setPassportType(CarparkPassportType passportType) {
		this.passportType = passportType;
	}

	public CarparkCarType getCarType() {
		return carType;
	}

	public void setCarType(CarparkCarType carType) {
		this.carType = carType;
	}

	
	public CarparkCarOwner getCarOwner() {
		return carOwner;
	}

	public void setCarOwner(CarparkCarOwner carOwner) {
		this.carOwner = carOwner;
	}

	/**
	 * visitCar is a separate field from passport and carOwner; any of them may be null without
	 * affecting the others.
	 */
	public CarparkVisitAuth getVisitCar() {
		return visitCar;
	}

	public void setVisitCar(CarparkVisitAuth visitCar) {
		this.visitCar = visitCar;
	}

	public CarparkPassport getDatabasePassport() {
		return databasePassport;
	}

	public void setDatabasePassport(CarparkPassport databasePassport) {
		this.databasePassport = databasePassport;
	}

	public CarparkPassportType getDatabasePassportType() {
		return databasePassportType;
	}

	public void setDatabasePassportType(CarparkPassportType databasePassportType) {
		this.databasePassportType = databasePassportType;
	}

	/**
	 * The millisecond value is a boxed Long, so it reads null until set, and unboxing it into a
	 * long at that point throws NullPointerException.
	 */
	public Long getSavedPassRecordMills() {
		return savedPassRecordMills;
	}

	public void setSavedPassRecordMills(Long savedPassRecordMills) {
		this.savedPassRecordMills = savedPassRecordMills;
	}

	/**
	 * The list is stored and returned by reference, so records added to it by a caller become part
	 * of this session.
	 */
	public List<CarparkPassRecord> getPassRecordList() {
		return passRecordList;
	}

	public void setPassRecordList(List<CarparkPassRecord> passRecordList) {
		this.passRecordList = passRecordList;
	}

	/**
	 * The medium type is a boxed Integer, null until set, and its codes are not interpreted here.
	 */
	public Integer getPassportMediumType() {
		return passportMediumType;
	}

	public void setPassportMediumType(Integer passportMediumType) {
		this.passportMediumType = passportMediumType;
	}

	public String getPassportNumber() {
		return passportNumber;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	/**
	 * This card number is stored separately from passportNumber, and regPlate separately from
	 * plateNumber; nothing here links or compares the pairs.
	 */
	public String getQprPassportNumber() {
		return qprPassportNumber;
	}

	public void setQprPassportNumber(String qprPassportNumber) {
		this.qprPassportNumber = qprPassportNumber;
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	public String getRegPlate() {
		return regPlate;
	}

	public void setRegPlate(String regPlate) {
		this.regPlate = regPlate;
	}

	

}
