package com.brasavo.carpark.service;

import com.brasavo.carpark.CarparkPassRecordListener;
import com.brasavo.carpark.IllegalPassRecordListener;
import com.brasavo.carpark.ModifyCarTypeListener;
import com.brasavo.carpark.ModifyPlateListener;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.framework.KeyValueEntry;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public interface RecordSaveService {

    /**
     * asyn selects background saving over saving before return.
     */
    void savePlateRecognizedEvent(PlateRecognizedEvent event, boolean asyn);

    String getDbPicPath(String lastPhotoFileName);

    String getLocalPicPath(String lastPhotoFileName);

    /**
     * Updates presence records inside the caller's transaction.
     */
    void handlePresenceRecord(SqlSession sqlSession, CarparkPassRecord record);

    void addPassRecordListener(CarparkPassRecordListener passRecordListener);

    void removePassRecordListener(CarparkPassRecordListener passRecordListener);

    Collection<CarparkPassRecordListener> getCarparkPassRecordListeners();

    /**
     * Notifies listeners of a pass record. isInsert separates a new record from an update.
     */
    void onAddPassRecord(SqlSession sess, CarparkPassRecord rec, boolean isInsert);

    /**
     * Plate lists matched by matchPlateNum characters.
     */
    List<String> getEnterOutPlateList(String plate, int matchPlateNum);

    List<String> getEnterInOrExitPalteList(String plate, int matchPlateNum);

    /**
     * Deducts money in the caller's SqlSession so it commits with the record.
     */
    void deductMoney(SqlSession sqlSession, CarparkTransaction tran);

    /**
     * Builds a cancel record without saving it. The collection holds related items saved with it
     * by saveCancelRecord.
     */
    KeyValueEntry<CarparkCancelPassRecord, Collection<String>> createCancelPassRecrod(PassSession session);

    void saveCancelRecord(KeyValueEntry<CarparkCancelPassRecord, Collection<String>> cancelRecord);

    /**
     * Returns the updated record after the plate change.
     */
    CarparkPassRecord handleModifyPlate(SqlSession sqlSession, long recordId, String oldPlateNumber, String newPlateNumber, Date modifyTime, String carTypeNo, String remark);

    void saveIllegalPassRecord(int passType, String plateNo, String passportTypeNo, String areaNo, String remark, CaptureEvent opend, String imgUrl, String operatorNo);

    /**
     * defFlag is passed through to the removal and carType change logic.
     */
    void removeCarparkPresenceRecord(long recordId, String plateNumber, String remark, Date operatorTime, boolean defFlag);

    String modifyPresenceCarType(long recordId, String oldCarType, String newCarType, String userCode, String userName, Date operatorTime, boolean defFlag);

    void doTakeOfflineInvoce(CarparkTransaction tran, String operatorNo, String remark, Date offlineInvoiceTime);

    /**
     * 关闭未支付的逃费单(取消放行未支付订单)
     *
     * @param passport_number 通行证号码
     * @param medium_type 介质类型
     * @param exit_time 出场时间, yyyy-MM-dd HH:mm:ss
     * @param exit_record_no 出场记录编号
     * @param userCode 操作员编号
     * @param userName 操作员名称
     * @param opTime 操作时间
     * @param dispath 是否转发到其它主机
     */
    void closeCarparkEscapeOrder(String passport_number, String medium_type, String exit_time, String exit_record_no,
            String userCode, String userName, Date opTime, boolean dispath);

    /**
     * Adjusts the occupancy of the parking spaces in an area: sets the area's remaining spaces
     * (of spaceTypeNo, or the area's own spaces when it is blank) to remainSpace, and the
     * remaining spaces move on from there as cars enter and leave.
     *
     * @param areaNo 区域编号
     * @param spaceTypeNo 车位类型编号, 为空时为区域直属车位
     * @param remainSpace 修改后的余位
     * @param userCode 操作员编号
     * @param userName 操作员名称
     * @param opTime 操作时间
     * @param sendToOthers 是否转发到其它主机(收到其它主机转发的调整时为false)
     */
    void adjustParkingSpace(String areaNo, String spaceTypeNo, int remainSpace, String userCode, String userName,
            Date opTime, boolean sendToOthers);

    /**
     * 保存通行会话的进场记录(同SavePassDataFilter, 已保存过的会话不再保存)
     */
    void saveEnterCarparkRecord(PassSession session);

    void addIllegalPassRecordListener(IllegalPassRecordListener illegalPassRecordListener);

    void removeIllegalPassRecordListener(IllegalPassRecordListener illegalPassRecordListener);

    Collection<IllegalPassRecordListener> getIllegalPassRecordListeners();

    void addModifyPlateListener(ModifyPlateListener modifyPlateListener);

    void removeModifyPlateListener(ModifyPlateListener modifyPlateListener);

    Collection<ModifyPlateListener> getModifyPlateListeners();

    void addModifyCarTypeListener(ModifyCarTypeListener modifyPlateListener);

    void removeModifyCarTypeListener(ModifyCarTypeListener modifyPlateListener);

    Collection<ModifyCarTypeListener> getModifyCarTypeListeners();

}
