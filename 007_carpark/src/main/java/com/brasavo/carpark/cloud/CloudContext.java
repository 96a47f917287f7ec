package com.brasavo.carpark.cloud;

import com.brasavo.framework.transfer.TransferCrypto;

public interface CloudContext {

	CloudReceiveClassManager getCloudReceiveClassManager();

	CloudServiceActionManager getCloudServiceActionManager();

	void registMessageHandler(Class<? extends CloudMessageHandler> handler,
			String cmd);

	String getResponseEndFlag();

	TransferCrypto getCloudConnTransferCrypto();

	CarparkCloudConnection getCarparkCloudConnection();

	void setCarparkCloudConnection(CarparkCloudConnection carparkCloudConnection);

}
