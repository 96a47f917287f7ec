/*
 * Groups the cloud services a process shares: the receive-class registry, the service action
 * manager, message-handler registration, the response end flag and the transfer crypto. It also
 * has settable slots for the carpark cloud connection and the connection manager.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.framework.transfer.TransferCrypto;

public interface CloudContext {

	CloudReceiveClassManager getCloudReceiveClassManager();

	CloudServiceActionManager getCloudServiceActionManager();

	/**
	 * Registers a handler class, not an instance, against a command string.
	 */
	void registMessageHandler(Class<? extends CloudMessageHandler> handler,
			String cmd);

	String getResponseEndFlag();

	TransferCrypto getCloudConnTransferCrypto();

	CarparkCloudConnection getCarparkCloudConnection();

	void setCarparkCloudConnection(CarparkCloudConnection carparkCloudConnection);

    /**
     * 
     * @Title: setCloudConnectionManager
     * @Description: 设置云连接管理器
     * @param connmanager
     */
    void setCloudConnectionManager(CloudConnectionManager connmanager);

    /**
     * 
     * @Title: getCloudConnectionManager
     * @Description: 获得云连接管理器
     * @return
     */
    CloudConnectionManager getCloudConnectionManager();

}
