/*
 * Keeps the cloud connection manager and the message handler register, and acts as the handler
 * factory it passes to that register. Connection status goes from manager to connection and
 * reports false when either one is missing. Handler registration is silently skipped until a
 * register has been set. Handlers are looked up by name in the global service context.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.internel.ServiceUtil;

public class DefaultCloudContext implements CloudContext, CloudMessageHandlerFactory {

	protected CloudConnectionManager cloudConnectionManager;
	protected CloudMessageHandlerRegister cloudMessageHandlerRegister;

	/**
	 * A null argument is ignored, so once a manager has been set it can be replaced but never
	 * cleared.
	 */
	@Override
	public void setCloudConnectionManager(CloudConnectionManager cloudConnectionManager) {
		if (cloudConnectionManager != null) {
			this.cloudConnectionManager = cloudConnectionManager;
		}
	}

	@Override
	public CloudConnectionManager getCloudConnectionManager() {
		return this.cloudConnectionManager;
	}

	/**
	 * Returns true only when a manager exists, it holds a connection, and that connection reports
	 * itself connected.
	 */
	@Override
	public boolean isConnected() {
		CloudConnectionManager ccm = this.getCloudConnectionManager();
		if (ccm != null) {
			CloudConnection cc = ccm.getCloudConnection();
			if (cc != null) {
				return cc.isConnected();
			}
		}
		return false;
	}

	/**
	 * Passes this object as the factory, so the register resolves handlers through
	 * getCloudMessageHandler below.
	 */
	@Override
	public void registMessageHandler(Class<? extends CloudMessageHandler> messageHandlerClass, String handlerName) {
		CloudMessageHandlerRegister register = this.getCloudMessageHandlerRegister();
		if (register != null) {
			register.registMessageHandler(messageHandlerClass, handlerName, this);
		}
	}

	@Override
	public CloudMessageHandlerRegister getCloudMessageHandlerRegister() {

		return cloudMessageHandlerRegister;
	}

	/**
	 * Like the manager setter, null is ignored and the current register is kept.
	 */
	@Override
	public void setCloudMessageHandlerRegister(CloudMessageHandlerRegister cloudMessageHandlerRegister) {
		if (cloudMessageHandlerRegister != null) {
			this.cloudMessageHandlerRegister = cloudMessageHandlerRegister;
		}

	}

	/**
	 * The cast is unchecked; a handler of the wrong type fails with ClassCastException at the
	 * caller's assignment, not here.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends CloudMessageHandler> T getCloudMessageHandler(String handlerName) {
		return (T) ServiceUtil.getServiceContext().getService(handlerName);
	}

}
