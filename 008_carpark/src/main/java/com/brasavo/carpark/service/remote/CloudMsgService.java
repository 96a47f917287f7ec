package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.cloud.CloudMessageHandler;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.vo.CarparkConfig;

import java.util.Map;

/**
 * Operations a cloud-side carpark can invoke on the local site. Most take a string header and an
 * object data map and return a result map. Later methods in this interface swap the order to
 * (data, header), so positional callers must check each signature.
 */
public interface CloudMsgService extends CloudMessageHandler {

	// 以下为云端停车场可调用的方法
	/**
	 * 查询临停缴费
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> queryTempFee(Map<String, String> header, Map<String, Object> data);

	/**
	 * 临停缴费成功后续处理
	 * 
	 * @param header
	 * @param data
	 * @return
	 */
	public Map<String, Object> tempFeePaySuccess(Map<String, String> header, Map<String, Object> data);

	/**
	 * 保存停车场的配置参数
	 * 
	 * @param carparkConfig
	 * @param data
	 * @return
	 */
	public Map<String, Object> carparkConfig(CarparkConfig carparkConfig, Map<String, Object> data);

	/**
	 * 扫码通行
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> scanCarPass(Map<String, String> header, Map<String, Object> data) throws Exception;

	/**
	 * 查询会话数据
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> queryPassSession(Map<String, String> header, Map<String, Object> data) throws Exception;

	/**
	 *开发票通知
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> invoiceSuccess(Map<String, String> header, Map<String, Object> data) throws Exception;

	/**
	 * 查询预缴费规则
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> queryPreFeeRule(Map<String, String> header, Map<String, Object> data) throws Exception;

	/**
	 * 包月缴费后续处理
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> mothFeePaySuccess(Map<String, String> header, Map<String, Object> data) throws Exception;

	/**
	* 充值缴费后续处理
	* 
	* @param header
	* @param data
	* @return
	 * @throws Exception 
	*/
	public Map<String, Object> rechargePaySuccess(Map<String, String> header, Map<String, Object> data)throws Exception;

	/**
	 * 扫码缴费后续处理
	 * 
	 * @param header
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> scanCodePaySuccess(Map<String, String> header, Map<String, Object> data) throws Exception;
	
	/**
	 * 维护停车场sql
	 * 
	 * @param header
	 * @param data
	 * @return
	 *  
	 */
	public Map<String,Object> exeSql(Map<String, Object> data,Map<String, Object> header) throws Exception;

	/**
	 * 获取停车场的服务器ip
	 * 
	 *  
	 */
	public Map<String,Object> obtainServerIpv4(Map<String, Object> data,Map<String, Object> header) throws Exception;

	/**
	 * 检测本地端口是否占用
	 * 
	 *  
	 */
	public Map<String,Object> checkLocalPort(Map<String, Object> data,Map<String, Object> header) throws Exception; 

	/**
	 * 获取策略引擎所有策略的策略名列表
	 * 
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 * 
	 */
	public Map<String,Object> getStrategyDefineNames(Map<String, Object> data,Map<String, Object> header) throws Exception; 

	/**
	 * 提交/查询车主计费模拟测试
	 * 
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 * 
	 */
	public Map<String,Object> submitChargeTestV(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	/**
	 *  根据出场通道编号数组，到历史会话订单数据表中提取对应出场的会话数据信息
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> insertDatax9(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	
	/**
	 * 减免车在场信息(收费更改)
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> presenceCarDiscount(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	
	/**
	 * 删除车在场信息(收费更改)
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> removePresenceRecord(Map<String, Object> data,Map<String, Object> header) throws Exception;

	/**
	 * 修改车牌(收费更改)
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> modifyPresencePlate(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	/**
	 * 修改车辆类型(收费更改)
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> modifyPresenceCartype(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	/**
	 * 离线电子发票提交
	 */
	public Map<String,Object> takeOfflineInvoce(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	
	/**
	 * 无感支付配置参数更新
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> senseLessConfigs(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	/**
	 * 开启轮询查询订单支付成功状态
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> startQueyAhrcuPayState(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	/**
	 * 云端核销无感线上缴费订单
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> closeEscapeOrder(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	/**
	 * 云端核销无感线上缴费订单2
	 * @param data
	 * @param header
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> closeEscapeOrderx(Map<String, Object> data,Map<String, Object> header) throws Exception;
	
	/**
	 * Unlike most methods here, this one declares no checked exception, so an implementation must
	 * report failure inside the returned map.
	 */
	public Map<String,Object> senceLessPaySuccess(Map<String, String> header, Map<String, Object> data);
	
	/**
	 * This group returns CloudResultResponse rather than a raw map, so its callers read a typed
	 * result.
	 */
	public CloudResultResponse upgrade(Map<String, String> header, Map<String, Object> data);

	public CloudResultResponse queryVersion(Map<String, String> header, Map<String, Object> data);

	public CloudResultResponse obtainLocalPic(Map<String, String> header, Map<String, Object> data);

	/**
	 * Pairs with downPole below. Both take the same header and data shape and return
	 * CloudResultResponse.
	 */
	public CloudResultResponse openPole(Map<String, String> header, Map<String, Object> data);

	public CloudResultResponse downPole(Map<String, String> header, Map<String, Object> data);

	/**
	 * Declares no checked exception, so an implementation must report failure inside the returned
	 * map.
	 */
	public Map<String,Object> senselessPayContract(Map<String, String> header, Map<String, Object> data);

	/**
	 * Declares no checked exception, so an implementation must report failure inside the returned
	 * map.
	 */
	public Map<String,Object> syncCarparkVisitAuth(Map<String, String> header, Map<String, Object> data);
}
