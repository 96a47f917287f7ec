/*
 * Gives a cloud connection its settings and collaborators: the domains for connecting, uploading
 * and fetching connection info, its identity and connect parameter, the transfer crypto, the
 * receive-class registry, the response end flag, service actions by name, and an access token.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.framework.transfer.TransferCrypto;

public interface CloudConnectionContext {

	/** 连接云的域名 */
	public String getConnectCloudDomin();

	/** 上传数据的域名 */
	public String getUploadDataDomain();

	/** 上传图片的域名 */
	public String getUploadPicDomain();

	/** 获取连接信息的域名 */
	public String getObtainConnectDomain();

	/** 获取统一识别号 */
	public String getName();

	/** 连接信息中的参数 */
	public String getConnetParm();

	public boolean handleConnectMessage(String cmd,CloudDataConnection connection);
	
	/**
	 * 获取传输加解密器
	 */
	public TransferCrypto getTransferCrypto();

	public CloudReceiveClassManager getCloudReceiveClassManager();

	public String getResponseEndFlag();

	public CloudServiceAction getCloudServiceAction(String actionName);
	
	
	public String getValidAccessToken();
}
