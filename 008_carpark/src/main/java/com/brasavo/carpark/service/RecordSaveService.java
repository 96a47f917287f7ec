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

    String modifyPresenceCarType(long recordId, String oldCarType, String newCarType, String remark, Date operatorTime, boolean defFlag);

    void doTakeOfflineInvoce(CarparkTransaction tran, String operatorNo, String remark, Date offlineInvoiceTime);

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
