/*
 * Holds what is gathered while one vehicle pass is handled: presence and pass records, charging
 * results, passport and car data, exception codes, and the raw numbers read from a card, code or
 * plate. It has no logic of its own. Each field goes through a plain getter and setter that
 * neither validates nor copies, so every holder of the object shares the same lists, maps and
 * records, and later steps in the session see what earlier steps stored.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkVisitAuth;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PassSessionData {

	/**
	 * A primitive long, so a new session reports id 0 until setSessionId is called.
	 */
	private long sessionId;
	private String sessionStateName;
	private Date passTime;
	/**
	 * Holds one presence record per string key; it is null rather than empty until a map is set.
	 */
	private Map<String, CarparkPresenceRecord> areaPresenceRecordMap;
	/**
	 * This field and the three below are separate presence-record slots, each set on its own; any
	 * of them stays null when its setter is never called.
	 */
	private CarparkPresenceRecord takeChargeRecord;
	private CarparkPresenceRecord takeSpaceRecord;
	private CarparkPresenceRecord occupyChargeRecord;
	private CarparkPresenceRecord changePassTypeRecord;
	/**
	 * The count and the list are set separately, so nothing here keeps existMutiCarCount equal to
	 * the size of existMutiCarEnterRecords.
	 */
	private Integer existMutiCarCount;
	private List<CarparkPresenceRecord> existMutiCarEnterRecords;
	private String defaultCarTypeNo;
	/**
	 * The Cost object is stored by reference, so changes made to it after setCost are visible
	 * through getCost.
	 */
	private Cost cost;

	// 由当前会话放行时，重新确认的应答事件
	private List<Integer> confirmPassExceptions;
	/**
	 * Integer codes, like the other two exception lists. The three lists are independent, and
	 * nothing here stops one code from appearing in more than one list.
	 */
	private List<Integer> forbidPassExceptions;
	// 为重新确认操作后得到的允许放行状态的事件列表
	private List<Integer> allowPassExceptions;

	private CarparkPassport passport;
	private CarparkPassportType passportType;
	private CarparkCarType carType;
	private CarparkCarOwner carOwner;
	private CarparkVisitAuth visitCar;
	/**
	 * Has the same types as passport and passportType but separate fields, so the session can hold
	 * two passport and passport-type pairs at once without one overwriting the other.
	 */
	private CarparkPassport databasePassport;
	private CarparkPassportType databasePassportType;
	/**
	 * A boxed Long, so it stays null until a value is stored.
	 */
	private Long savedPassRecordMills;
	private List<CarparkPassRecord> passRecordList;
	/**
	 * Boxed, so an unset medium type is null rather than 0.
	 */
	private Integer passportMediumType;
	// 卡号，二维码
	private String passportNumber;
	// 二维码内容
	private String qprPassportNumber;
	// 车牌号码
	private String plateNumber;
	private String detectCardNoEqNo;
	// 远距离读取的卡号
	private String longDistance;
	/**
	 * Separate from plateNumber, so the two fields can hold different plate strings within the
	 * same session.
	 */
	private String regPlate;
	private CarparkPassRecord lastMatchPassRecord;
	private CarparkEscapeOrder escapeOrder;
	/**
	 * Null when no id has been set.
	 */
	private Long preEntryRecordId;

	/**
	 * The constructor sets nothing, so every reference field starts as null and sessionId as 0;
	 * callers fill in the session through the setters.
	 */
	public PassSessionData() {
		super();
	}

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
	 * Returns the stored map itself, so callers that add or remove entries change the session's
	 * own map.
	 */
	public Map<String, CarparkPresenceRecord> getAreaPresenceRecordMap() {
		return areaPresenceRecordMap;
	}

	public void setAreaPresenceRecordMap(Map<String, CarparkPresenceRecord> areaPresenceRecordMap) {
		this.areaPresenceRecordMap = areaPresenceRecordMap;
	}

	public CarparkPresenceRecord getTakeChargeRecord() {
		return takeChargeRecord;
	}

	public void setTakeChargeRecord(CarparkPresenceRecord takeChargeRecord) {
		this.takeChargeRecord = takeChargeRecord;
	}

	/**
	 * Returns the live list, which is null when none was set, so callers iterating it must check
	 * for null first.
	 */
	public List<CarparkPresenceRecord> getExistMutiCarEnterRecords() {
		return existMutiCarEnterRecords;
	}

	public void setExistMutiCarEnterRecords(List<CarparkPresenceRecord> existMutiCarEnterRecords) {
		this.existMutiCarEnterRecords = existMutiCarEnterRecords;
	}

	public CarparkPresenceRecord getTakeSpaceRecord() {
		return takeSpaceRecord;
	}

	public void setTakeSpaceRecord(CarparkPresenceRecord takeSpaceRecord) {
		this.takeSpaceRecord = takeSpaceRecord;
	}

	public CarparkPresenceRecord getOccupyChargeRecord() {
		return occupyChargeRecord;
	}

	public void setOccupyChargeRecord(CarparkPresenceRecord occupyChargeRecord) {
		this.occupyChargeRecord = occupyChargeRecord;
	}

	public CarparkPresenceRecord getChangePassTypeRecord() {
		return changePassTypeRecord;
	}

	public void setChangePassTypeRecord(CarparkPresenceRecord changePassTypeRecord) {
		this.changePassTypeRecord = changePassTypeRecord;
	}

	public Integer getExistMutiCarCount() {
		return existMutiCarCount;
	}

	public void setExistMutiCarCount(Integer existMutiCarCount) {
		this.existMutiCarCount = existMutiCarCount;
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
	 * Returns the stored list, not a copy, so codes added by one step are seen by every later
	 * reader of the session.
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

	public CarparkPassport getPassport() {
		return passport;
	}

	public void setPassport(CarparkPassport passport) {
		this.passport = passport;
	}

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

	public Long getSavedPassRecordMills() {
		return savedPassRecordMills;
	}

	public void setSavedPassRecordMills(Long savedPassRecordMills) {
		this.savedPassRecordMills = savedPassRecordMills;
	}

	/**
	 * Returns the live list, or null if no list was set.
	 */
	public List<CarparkPassRecord> getPassRecordList() {
		return passRecordList;
	}

	public void setPassRecordList(List<CarparkPassRecord> passRecordList) {
		this.passRecordList = passRecordList;
	}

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

	public CarparkPassRecord getLastMatchPassRecord() {
		return lastMatchPassRecord;
	}

	public void setLastMatchPassRecord(CarparkPassRecord lastMatchPassRecord) {
		this.lastMatchPassRecord = lastMatchPassRecord;
	}

	public CarparkEscapeOrder getEscapeOrder() {
		return escapeOrder;
	}

	public void setEscapeOrder(CarparkEscapeOrder escapeOrder) {
		this.escapeOrder = escapeOrder;
	}

	public Long getPreEntryRecordId() {
		return preEntryRecordId;
	}

	public void setPreEntryRecordId(Long preEntryRecordId) {
		this.preEntryRecordId = preEntryRecordId;
	}

	public String getDetectCardNoEqNo() {
		return detectCardNoEqNo;
	}

	public void setDetectCardNoEqNo(String detectCardNoEqNo) {
		this.detectCardNoEqNo = detectCardNoEqNo;
	}

	public String getLongDistance() {
		return longDistance;
	}

	/**
	 * Stores the string as given; passing null clears any earlier value.
	 */
	public void setLongDistance(String longDistance) {
		this.longDistance = longDistance;
	}
	
}
