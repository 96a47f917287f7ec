/*
 * Gathers the SDK facade, the call manager and the callback registry, with a switch for whether
 * call acceptance is enabled.
 */
package com.brasavo.carpark.cloud.trtc;

public interface TRTCCloudContext {

	public TRTCCloudFacade getTRTCCloud();
	
	/**
	 * 注册TRTC监听器
	 */
	public void registerTRTCCloudCallback(TRTCCloudCallback callback);
	
	public void removeTRTCCloudCallback(TRTCCloudCallback callback);
	
	public boolean containsTRTCCloudCallback(TRTCCloudCallback callback);

	public void destroy();
	
	public boolean isEnableTrtcCallAccept();
	
	public void enableTrtcCallAccept(boolean enable);
	
	public boolean isTrtcSdkNormal();
	
	public TRTCCallManager getTRTCCallManager();
}
