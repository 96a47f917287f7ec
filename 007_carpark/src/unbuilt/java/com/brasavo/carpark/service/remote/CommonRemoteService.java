package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.SyncRecordDataListener;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.carpark.vo.SyncDBRecord;
import com.brasavo.carpark.vo.SyncDBRecordResult;
import com.brasavo.framework.transfer.ResultResponse;
import com.brasavo.framework.transfer.connection.RemoteService;

import java.util.Collection;
import java.util.Map;

/**
 * Remote service shared by hosts. It carries record sync, pass handling, payment and pole control
 * operations.
 */
public interface CommonRemoteService extends RemoteService {

    /**
     * Registers a listener for synced record data. The listeners are then available through
     * getSyncRecordDataListeners.
     */
    void addSyncRecordDataListener(SyncRecordDataListener listener);

    /**
     * Removes a listener registered earlier through addSyncRecordDataListener.
     */
    void removeSyncRecordDataListener(SyncRecordDataListener listener);

    /**
     * Exposes the currently registered sync listeners, for example so synDBRecord handling can
     * notify them.
     */
    Collection<SyncRecordDataListener> getSyncRecordDataListeners();


    /**
     * 获取主机设备状态
     *
     * @param params
     * @param otherAttribs
     * @return
     */
    HostEquipmentSate getHostEquipmentSate(Map<String, String> params, Map<String, Object> otherAttribs);

    /**
     * 从站时接收主站的记录数据，主站时接收从站的记录数据
     *
     * @param synRecord
     * @param otherAttrs
     * @return
     */
    SyncDBRecordResult synDBRecord(SyncDBRecord synRecord, Map<String, Object> otherAttrs);

    /**
     * 修改图片记录为正确车牌
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    ResultResponse handleModifyPassPlate(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * 软触发拍照后的记录处理
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    ResultResponse handleFormalOperation(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * 同步服务端配置数据
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    ResultResponse syncServerConfigData(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * 修改用户密码
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    Map<String, String> modifyUserPassword(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * 删除在场记录
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    ResultResponse handleRemoveCarparkPresenceRecord(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * 关闭在逃单
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    ResultResponse handleCloseEscapeOrder(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * 修改在场车辆类型
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    ResultResponse handleModifyPresenceCarType(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * 扫码车辆通行
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> scanCarPass(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * 查询通行会话
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> queryPassSession(Map<String, String> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 开发票成功
     *
     * @param order
     * @param otherAttrs
     * @return
     * @throws Exception
     */
    ResultResponse invoiceSuccess(CarparkInvoiceOrder order, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 离线开发票
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     * @throws Exception
     */
    ResultResponse invoiceOfflineSuccess(Map<String, String> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 扫码缴费
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> doScanCodePay(Map<String, Object> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 查询扫码支付状态
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     * @throws Exception
     */
    Map<String, Object> doQueryScanPaySate(Map<String, Object> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 取消扫码支付订单
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     * @throws Exception
     */
    Map<String, Object> doCancelScanPayOrder(Map<String, Object> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 同步本地车型设置
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     * @throws Exception
     */
    Map<String, Object> syncLocalCartypeMer(Map<String, String> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 执行分发任务
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> proxyExeDispathTask(Map<String, Object> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * 处理无感支付
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> doSenselessPay(Map<String, Object> reqParams, Map<String, Object> otherAttrs) throws Exception;

    /**
     * Camera pole and soft recognition triggers. They take string parameters and return result
     * maps, and they declare no checked exception, so errors must come back inside the map.
     */
    Map<String, Object> triggerCameraOpenPole(Map<String, String> reqtParams, Map<String, Object> otherAttrs);

    Map<String, Object> triggerCameraDownPole(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    Map<String, Object> triggerCameraSoftReg(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * Manual confirmation choice for a pass. ThirdInvokeService has a version of the same name
     * that takes an object map and writes to a PrintWriter.
     */
    Map<String, Object> passConfirmOption(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * 触发通道开闸
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> channelOpenPole(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * 触发通道落杆
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> channelDownPole(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * 处理其他主机确认处理车辆
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> otherHostsHandlingPass(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * 宜昌车牌校验
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> yiChangPlateCheck(Map<String, Object> reqParams, Map<String, Object> otherAttrs);

    /**
     * 永城车牌校验
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> yongChengPlateCheck(Map<String, Object> reqParams, Map<String, Object> otherAttrs);

    /**
     * 武汉车牌校验
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> wuhanPlateCheck(Map<String, Object> reqParams, Map<String, Object> otherAttrs);

    /**
     * 查询出场会话
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> queryExitSessionOrder(Map<String, Object> reqParams, Map<String, Object> otherAttrs);

    /**
     * 消防处理
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> firefighting(Map<String, Object> reqParams, Map<String, Object> otherAttrs);

    /**
     * 调整停车位
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    ResultResponse adjustParkingSpace(Map<String, String> reqParams, Map<String, Object> otherAttrs);
}
