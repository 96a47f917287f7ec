/*
 * Listener, registered through TRTCCallManager, for a call being hung up.
 */
package com.brasavo.carpark.cloud.trtc;

public interface TRTCCallCallback {
	
	/**
	 * 挂断
	 */
	public void onHangup();
}
