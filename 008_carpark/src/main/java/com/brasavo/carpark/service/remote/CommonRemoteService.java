package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.vo.DiscardPassportNumber;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.carpark.vo.SyncDBRecord;
import com.brasavo.carpark.vo.SyncDBRecordResult;
import com.brasavo.framework.transfer.ResultResponse;
import com.brasavo.framework.transfer.connection.RemoteService;

import java.util.Map;

/**
 * Remote operations exchanged between local hosts. Return types vary between ResultResponse, raw
 * maps and typed results, so callers cannot treat the results uniformly.
 */
public interface CommonRemoteService extends RemoteService {
	/**
	 * Takes the usual header and data maps but returns a typed state object instead of a map.
	 */
	public HostEquipmentSate getHostEquipmentSate(Map<String, String> header, Map<String, Object> data);

	/**
	 * The first parameter is named like its type, SyncDBRecord, and the second is named trancode
	 * although it is the data map. The value shadows nothing, but readers should not confuse the
	 * two.
	 */
	public SyncDBRecordResult synDBRecord(SyncDBRecord SyncDBRecord, Map<String, Object> trancode);
	/**
	 * 处理车牌的变更
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public ResultResponse handleModifyPassPlate(Map<String, String> header, Map<String, Object> data);

	/**
	 * 处理服务器端的同步数据
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public ResultResponse syncServerConfigData(Map<String, String> header, Map<String, Object> data);

	/**
	 * Returns a string-to-string map, unlike the object maps returned elsewhere, so callers cannot
	 * place non-string values in the reply.
	 */
	public Map<String, String> modifyUserPassword(Map<String, String> header, Map<String, Object> data);

	/**
	 * 处理删除在场记录
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public ResultResponse handleRemoveCarparkPresenceRecord(Map<String, String> header, Map<String, Object> data);

	/**
	 * 处理修改车型
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public ResultResponse handleModifyPresenceCarType(Map<String, String> header, Map<String, Object> data);

	/**
	 * 同步本地车型的名字
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> syncLocalCartypeMer(Map<String, String> header, Map<String, Object> data) throws Exception;
	/**
	 * 客户端经过dispath的情况下 代理到MessageHandler去执行
	 * 
	 * @param header
	 * @param data
	 * @throws Exception
	 */
	public Map<String, Object> proxyExeDispathTask(Map<String, Object> header, Map<String, Object> data) throws Exception;

	/**
	 * 触发开背杆
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> triggerCameraOpenPole(Map<String, String> header, Map<String, Object> data);

	/**
	 * 触发落杆
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> triggerCameraDownPole(Map<String, String> header, Map<String, Object> data);

	/**
	 * 触发相机重启识别
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> triggerCameraSoftReg(Map<String, String> header, Map<String, Object> data);
	/**
	 * 通道确认选择
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> passConfirmOption(Map<String, String> header, Map<String, Object> data);
	/**
	 * 查询通行会话
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> queryPassSession(Map<String, String> header, Map<String, Object> data) throws Exception;
	
	
	/**
	 * 在通道进行开杆处理
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> channelOpenPole(Map<String, String> header, Map<String, Object> data);
	
	/**
	 * 在通道进行关杆处理
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> channelDownPole(Map<String, String> header, Map<String, Object> data);
	
	/**
	 * 查询通道对应车在场的未缴费会话通道
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> queryExitSessionOrder(Map<String, Object> header, Map<String, Object> data);
	/**
	 * These scan-pay methods take an object-valued header map rather than the string map used
	 * above. They declare Exception, so callers must handle failure.
	 */
	public Map<String, Object> doScanCodePay(Map<String, Object> header, Map<String, Object> data) throws Exception;
	/**
	 * Queries the state of a scan-pay order, taking the same header and data shape as
	 * doScanCodePay.
	 */
	public Map<String, Object> doQueryScanPaySate(Map<String, Object> header, Map<String, Object> data) throws Exception;
	/**
	 * The first parameter is named paramMap but sits in the header position used by the
	 * neighbouring methods.
	 */
	public Map<String, Object> doCancelScanPayOrder(Map<String, Object> paramMap, Map<String, Object> data) throws Exception;
	/**
	 * 丢弃卡号
	 * 
	 * @param DiscardPassportNumber
	 * @param data
	 * @return
	 */
	public ResultResponse discardPassportNumber(DiscardPassportNumber DiscardPassportNumber,Map<String, Object> data);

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
     * 消防处理
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    Map<String, Object> firefighting(Map<String, Object> reqParams, Map<String, Object> otherAttrs);

    /**
     * 关闭在逃单
     *
     * @param data
     * @param otherAttrs
     * @return
     */
    ResultResponse handleCloseEscapeOrder(Map<String, String> data, Map<String, Object> otherAttrs);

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
     * 调整停车位
     *
     * @param reqParams
     * @param otherAttrs
     * @return
     */
    ResultResponse adjustParkingSpace(Map<String, String> reqParams, Map<String, Object> otherAttrs);
}
