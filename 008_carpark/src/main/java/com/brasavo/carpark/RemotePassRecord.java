/*
 * Mutable bean carrying one pass record: ids for the record, area and channel, a passport number
 * and media type, entry time, amounts, plate and car type, plus exit time and a charge. Each
 * getter returns its field and each setter assigns it without validation or conversion, so every
 * field starts null and may stay null.
 */
package com.brasavo.carpark;

import java.math.BigDecimal;
import java.util.Date;

public class RemotePassRecord {
    private Integer recordId;

    private String passportNumber;

    private Integer mediaType;

    private Integer areaId;

    private Integer channelId;

    /**
     * Date is mutable and the setter stores the caller's object, so later changes to that Date
     * show through this record; the getter likewise hands out the stored object.
     */
    private Date enterTime;

    /**
     * The amounts are BigDecimal, so equals on them is scale-sensitive; compareTo gives numeric
     * comparison.
     */
    private BigDecimal enterPay;

    private BigDecimal enterPrepay;

    private String enterPlateNumber;

    private String enterCarType;

    private Date exitTime;

    /**
     * Under JavaBean naming the property is praticeCharge, so renaming the accessors changes the
     * property name seen by code that uses introspection.
     */
    private BigDecimal praticeCharge;

    public Integer getRecordId() {
        return recordId;
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public String getPassportNumber() {
        return passportNumber;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
    }

    public Integer getMediaType() {
        return mediaType;
    }

    public void setMediaType(Integer mediaType) {
        this.mediaType = mediaType;
    }

    public Integer getAreaId() {
        return areaId;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public Integer getChannelId() {
        return channelId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public Date getEnterTime() {
        return enterTime;
    }

    public void setEnterTime(Date enterTime) {
        this.enterTime = enterTime;
    }

    public BigDecimal getEnterPay() {
        return enterPay;
    }

    public void setEnterPay(BigDecimal enterPay) {
        this.enterPay = enterPay;
    }

    public BigDecimal getEnterPrepay() {
        return enterPrepay;
    }

    public void setEnterPrepay(BigDecimal enterPrepay) {
        this.enterPrepay = enterPrepay;
    }

    public String getEnterPlateNumber() {
        return enterPlateNumber;
    }

    public void setEnterPlateNumber(String enterPlateNumber) {
        this.enterPlateNumber = enterPlateNumber;
    }

    public String getEnterCarType() {
        return enterCarType;
    }

    public void setEnterCarType(String enterCarType) {
        this.enterCarType = enterCarType;
    }

    public Date getExitTime() {
        return exitTime;
    }

    public void setExitTime(Date exitTime) {
        this.exitTime = exitTime;
    }

    public BigDecimal getPraticeCharge() {
        return praticeCharge;
    }

    public void setPraticeCharge(BigDecimal praticeCharge) {
        this.praticeCharge = praticeCharge;
    }
}
