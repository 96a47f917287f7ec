package com.brasavo.carpark.cloud;

import com.brasavo.framework.KeyValueEntry;

import java.util.Map;

/**
 * 
 * @ClassName: CloudConnection
 * @Description: 连接
 *
 */
public interface CloudConnection {
	/**
	 * 
	 * @Title: isConnected
	 * @Description: 是否可连接
	 * @return
	 */
	public boolean isConnected();

	/**
	 * 
	 * @Title: isValid
	 * @Description:  是否有效
	 * @return
	 */
	public boolean isValid();
	
	/**
	 * 
	 * @Title: isNeedUploadPic
	 * @Description:  是否需要上传图片
	 * @return
	 */
	public boolean isNeedUploadPic();

	/**
	 * 
	 * @Title: uploadPicToCloud
	 * @Description:  上传图片到云端
	 * @param picPathInner 图片内部路径
	 * @param picData 二进制图片
	 * @return
	 */
	public KeyValueEntry<Integer, String> uploadPicToCloud(String picPathInner, byte[] picData);
	
	/**
	 * 
	 * @Title: uploadSyncRecord
	 * @Description:  上传数据到云端
	 * @param syncData  数据
	 * @return
	 */
	public Map<String, Object>uploadSyncRecord(SyncRecord syncData);
	
	/**
	 * 
	 * @Title: doScanCodePay
	 * @Description:  扫码支付
	 * @param reqest
	 * @return
	 */
	public Map<String, Object> doScanCodePay(Map<String, Object> reqest);
	
	/**
	 * 
	 * @Title: doSenselessPay
	 * @Description:  无感支付
	 * @param reqest
	 * @return
	 */
	public Map<String, Object> doSenselessPay(Map<String, Object> reqest);	
	
	/**
	 * Returns a key and value pair rather than a map; the job never calls this, so its meaning
	 * rests on each implementation.
	 */
	public KeyValueEntry<String, String> doQueryScanPaySate(Map<String, Object> request);

	
	/**
	 * Shaped like the query call above, taking the same kind of request map and returning a key
	 * and value pair.
	 */
	public KeyValueEntry<String, String> doCancelScanPayOrder(Map<String, Object> request);
	
}
