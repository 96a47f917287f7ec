/*
 * Declares the carpark's business operations. These cover plate normalising and matching, login
 * and shift changes, dispatch tasks, charging, discount and self-pay lookups, and picture loading.
 * They also cover presence-record edits, Excel import and export, speaker volume, and scan-code
 * payment in local and server forms, plus coordination of confirmation dialogs with other hosts.
 * Several lookups come in pairs where one overload also takes a MyBatis SqlSession.
 */
package com.brasavo.carpark.service;

import com.brasavo.carpark.ChangeShiftsListener;
import com.brasavo.carpark.MessageLog;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkOrderScanPayRefund;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ibatis.session.SqlSession;

/**
 * 业务功能。
 * 
 *
 */
public interface ApplicationService {
    MessageLog getMessageLog();

    String replacePlate(String plate);

    boolean plateEquals(String p1, String p2, int matchLen);

    /**
     * Returns the passport type as the key and the passport as the value of one KeyValueEntry.
     */
    public KeyValueEntry<CarparkPassportType, CarparkPassport> getPassportAndTypeByMutiCar(CarparkPassport passport, CarparkPassportType pt, int diff, CarparkArea area, AtomicReference<CarparkPresenceRecord> arc, List<CarparkPresenceRecord> cl);

    /**
     * Takes the pass time as a String, not a Date, and returns a long sequence.
     */
    long createLocalRecordSeq(String passTime);

    Map<String, Object> doGuiLogin(String username, String password);

    Map<String, Object> changeShifts(String operatorNo, String taxNo, String shiftNo, Date shiftTime);

    UserSession getUserSession();

    void setUserSession(UserSession userSession);

    /**
     * Runs one task; the method below takes a whole collection of tasks.
     */
    void exeDispatchTask(CarparkDispatchTask carparkDispatchTask);

    void asynTryRunDispatchTask(Collection<CarparkDispatchTask> ct);

    /**
     * The list holds records for sub-areas under the given parent record, from the given enter
     * time.
     */
    List<CarparkPassRecord> getSubAreaPassRecordList(CarparkPassRecord parentRecord, Date enterTime, List<CarparkPresenceRecord> predList);

    /**
     * Every input to the charge is passed in explicitly, not read from a PassSession: the period
     * from charge start to exit, passport, car and seat types, discounts, a self-pay record and
     * area presence records. The result comes back as a Cost.
     */
    Cost charge(CarparkPassRecord record, Date chargeStartTime, String plateNo, String carTypeNo, Date payTime, Date exitTime, String passportTypeNo, String seatTypeNo, Integer seatNo, Date enterTime, CarparkPassDiscount discount, CarparkPassRecord selfPayRecord, List<CarparkPresenceRecord> areaReccords, List<CarparkPassDiscount> publicDiscountList, boolean readOnly, String operatorNo);

    List<CarparkPassDiscount> getPassDiscountList(String n, Integer i, Date st, Date et);

    /**
     * Same lookup as the overload above, with a SqlSession as the first parameter.
     */
    List<CarparkPassDiscount> getPassDiscountList(SqlSession s, String n, Integer i, Date st, Date st2);

    /**
     * Looks up at a single point in time; each overload returns one self-pay entry as the key and
     * a list of them as the value.
     */
    KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(String passportNo, Integer passportType, Date time);

    /**
     * Looks up over a begin-to-end range instead of one time.
     */
    KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(String passportNo, Integer passportType, Date beginTime, Date endTime);

    /**
     * The range lookup with an explicit SqlSession.
     */
    KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(SqlSession s, String passportNo, Integer passportType, Date beginTime, Date endTime);

    String getDiscountValueDes(int discountType, int discountValue);

    /**
     * Takes minutes, unlike getTimeLenSecDes, which takes seconds; 90 here means ninety minutes.
     */
    String getTimeLenDes(int minutes);

    String getTimeLenDesUseDevice(int minutes);

    /**
     * The result arrives through an OperationFuture as a String-keyed map of images for the
     * picture names passed.
     */
    OperationFuture<Map<String, BufferedImage>> asynLoadRemotePic(String deviceIp, String... picNames);

    /**
     * Loads a picture by name only; the next two methods also take an FTP URL or an IP to locate
     * it.
     */
    BufferedImage loadLocalPic(String picName);

    BufferedImage loadLanRemotePic(String picFTPUrl, String picName);

    BufferedImage loadPic(String ip, String picName);

    /**
     * plateMatchNum is the same kind of count as matchLen in plateEquals; each result row is a
     * String-to-Object map.
     */
    List<Map<String, Object>> querySimilarPresenceRecord(String[] similarCodes, String plate, String area_no, int plateMatchNum);

    /**
     * The record is found by recordId; the plate, passport number, enter time, car type and remark
     * are given with it.
     */
    void modifyEnterPlate(long recordId, String passportNo, String newPlate, Date enterTime, String carTypeNo, String remark);

    /**
     * Sums cash from the given duty start time and returns it as a BigDecimal.
     */
    BigDecimal queryDutyTotalCash(Date dutyOnTime);

    /**
     * Paired with saveLocalConfigVolume; getVolume below takes a specific Equipment instead.
     */
    Volume getLocalConfigVolume();

    void saveLocalConfigVolume(Volume volume);

    int modifyUserPwd(String username, String oldPwd, String newPwd);

    String importPlateFromExcel(String excelName, InputStream in) throws Exception;

    /**
     * The result pairs an Integer with a String, unlike importPlateFromExcel, which returns a
     * String alone.
     */
    KeyValueEntry<Integer, String> importPresenceRecordFromExcel(String excelName, InputStream in, String type, String remark) throws Exception;

    void exportImportTempExcel(OutputStream out) throws Exception;

    void exportPlateClientExcel(OutputStream out, List<Map<String, Object>> resultList) throws Exception;

    void asynHandleSelfPay(CarparkPassSelfPay selfPay);

    /**
     * Unlike the method above, this one also takes the PassChannel the self-pay belongs to.
     */
    void syncHandleSelfPay(CarparkPassSelfPay selfpay, PassChannel channel);

    /**
     * The add, remove and get methods here manage one shared set of shift-change listeners.
     */
    void addChangeShiftsListener(ChangeShiftsListener changeShiftsListener);

    void removeChangeShiftsListener(ChangeShiftsListener changeShiftsListener);

    Collection<ChangeShiftsListener> getChangeShiftsListeners();

    Volume getVolume(Equipment equipment);

    /**
     * Works from a scanned bar code and the live session; the doServer... counterparts take a
     * plain parameter map instead.
     */
    Map<String, Object> doScanCodePay(String barCode, PassSession session, boolean isPaySuffice);

    Map<String, Object> doServerScanCodePay(Map<String, Object> params);

    /**
     * The order is identified by both an order number and a trade number, as in doCancelScanPay.
     */
    Map<String, Object> doQueryScanPayState(String orderNo, String tradeNo);

    Map<String, Object> doServerQueryScanPayState(Map<String, Object> params);

    Map<String, Object> doCancelScanPay(String orderNo, String tradeNo);

    Map<String, Object> doServerCancelScanPay(Map<String, Object> params);

    /**
     * 获取时间长度描述，时间类型为秒
     * 
     * @param timeLen 单位：秒
     * @return
     */
    String getTimeLenSecDes(int timeLen);

    /**
     * 优惠信息管理
     * @param discount
     */
    void asynHandleDiscount(CarparkPassDiscount discount);

    /**
     * 是否用扫码或刷卡
     * @param code
     */
    boolean isAlipayScanCode(String code);

    /**
     * Companion to isAlipayScanCode for the other wallet's code format.
     */
    boolean isWeixinPayScanCode(String code);

    /**
     * 是否支持微信扫码
     */
    boolean isEnableWeixinPayCode();

    /**
     * 是否支持支付宝扫码
     */
    boolean isEnableAliPayCode();

    /**
     * 设置扬声器音量 音量值区间为0-100
     *
     * @return 返回修改之前的原音量
     */
    KeyValueEntry<String, String> setVolume();

    /**
     * 关闭所有其它主机的弹屏dialog
     *
     * @param parkingCode
     * @param passDetailNo
     * @param dialogType
     * @param confirmDate
     */
    void closeConfirmDialogWithout(String parkingCode, String passDetailNo, int dialogType, Date confirmDate);

    /**
     * 通知其它主机处理完成本次的弹屏，兼容多出口集中扫码的情况
     *
     * @param parkingCode
     * @param passDetailNo
     * @param passType
     */
    void notifyOtherHostsHandling(String parkingCode, String passDetailNo, int passType);

    /**
     * Interrupts, in the background, the scan payment that the session is still waiting for.
     */
    void asynInterruptScandPayingOrder(PassSession session);

    /**
     * Cancels or refunds the session's scan payment order; the refund's state tells whether the
     * order was cancelled (CarparkOrderScanPayRefund.STATE_FINISH_OK).
     */
    CarparkOrderScanPayRefund refundScanPay(PassSession session, int refundType);

    /**
     * Reloads into the session what its scan payment orders have already paid.
     */
    void loadOrderFreePay(PassSession session, boolean reload);

    /**
     * Requests an ISO-card charge for the scanned code; returns the order number, or null/empty
     * when none was made.
     */
    String scanChargeRequestIsocard(String scanCode);

    /**
     * Revokes an ISO-card charge order that is still waiting.
     */
    void cancelScanChargeRequestIsocard(String token, String orderNo);

    /**
     * Queries whether an ISO-card charge order has finished; returns the result code.
     */
    String scanChargeQueryChargeFinishIsocard(String isocardNo, String masterMacCode, String masterMacNo, String userCode, String orderNo);

    /**
     * Releases the parking lock of a paid order.
     */
    void releasePaidParkingLock(String orderNo);

}
