package com.brasavo.carpark.cloud;

/**
 * 
 * @ClassName: CloudMessageHandlerFactory
 * @Description: 云端消息处理工厂
 *
 */
public interface CloudMessageHandlerFactory {
	/**
	 * 
	 * @Title: getCloudMessageHandler
	 * @Description: 获得消息处理者
	 * @param messageType
	 * @return
	 */
	public <T extends CloudMessageHandler>T getCloudMessageHandler(String messageType);
	
	
}
