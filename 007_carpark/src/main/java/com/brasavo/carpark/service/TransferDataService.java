package com.brasavo.carpark.service;

/**
 * 发送其它局域网内其它主机的数据,如果目标主机在外网，则内部会去走P2p方式进行连接
 * 
 */
public interface TransferDataService {

	/**
	 * 发送数据库中的记录，从源主机的数据库进行获取，发送到指定主机
	 * 
	 * @param uniqueId   唯一id
	 * @param hostNo     发送目标主机
	 * @return
	 */
	boolean sendDbRecordById(String uniqueId, String hostNo);
	
	/**
	 * 发送图片，发送本地图片，发送到指定目标主机上
	 * 
	 * @param picPathName 本地图片路径，源主机本地路径
	 * @param hostNo      发送目标主机
	 * @return
	 */
	boolean sendLocalPic(String picPathName, String hostNo);
	
	/**
	 * 发送代理抬杆数据
	 * 
	 * @param jsonData
	 * @param hostNo 发送目标主机
	 * @return
	 */
	boolean proxyDispath(String jsonData, String hostNo);
	
	/**
	 * 发送图片，发送本地图片，发送到局域网的指定目标主机上
	 * 
	 * @param picPathName 本地图片路径，源主机本地路径
	 * @param hostNo      发送目标主机
	 * @return
	 */
	boolean sendLanLocalPic(String picPathName, String hostNo);
	
	/**
	 * <pre>
	 * 发送图片，发送本地图片，发送到云端的指定目标主机上
	 * 
	 * &#64;deprecated 云端使用http连接方式
	 * </pre>
	 * 
	 * @param picPathName 本地图片路径，源主机本地路径
	 * @param hostNo      发送目标主机
	 * @return
	 */
	@Deprecated
	boolean sendCloudLocalPic(String picPathName, String hostNo);
	
	/**
	 * 发送修改车牌
	 * 
	 * @param destHostNo 目标主机
	 * @param recordId   相关的通行记录Id
	 * @return
	 */
	boolean sendModifyPassPlate(String destHostNo, String recordId);
	
	/**
	 * 发送删除车辆在场记录
	 * 
	 * @param recordId   相关的通行记录Id
	 * @param destHostNo 目标主机
	 * @return
	 */
	boolean sendRemoveCarparkPresenceRecord(String destHostNo, String recordId);
	
	/**
	 * 车辆车辆类型
	 * 
	 * @param recordId   车辆在场表Id
	 * @param destHostNo 目标主机
	 * @return
	 */
	boolean sendModifyPresenceCarType(String destHostNo, String recordId);
	
	/**
	 * 开票成功发送云平台
	 * 
	 * @param invoiceId
	 * @param destHostNo 目标主机
	 * @return
	 */
	boolean invoiceSuccess(String destHostNo, String invoiceId);
	
	/**
	 * 离线发票成功发送云平台
	 * 
	 * @param invoiceId
	 * @param destHostNo 目标主机
	 * @return
	 */
	boolean invoiceOfflineSuccess(String destHostNo, String invoiceId);
	
	/**
	 * 同步本地车辆信息
	 * 
	 * @param plateId
	 * @param destHostNo 目标主机
	 * @return
	 */
	boolean syncLocalCartypeMer(String destHostNo, String plateId);
	
	/**
	 * 发送切换账号
	 * 
	 * @param cashierHostNo
	 * @param admin
	 */
	boolean sendFormalOperation(String cashierHostNo, String admin);


	/**
	 * 电脑端登记转出，快递端关闭
	 *
	 * @param hostNo
	 * @param orderCode
	 */
	boolean sendCloseEscapeOrder(String hostNo, String orderCode);

	/**
	 * 发送余位调整
	 * 
	 * @param jsonData   区域、车位类型、余位、操作员及操作时间
	 * @param hostNo     发送目标主机
	 * @return
	 */
	boolean sendAdjustParkingSpace(String jsonData, String hostNo);

	
}
