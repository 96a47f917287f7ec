/*
 * Loading this class registers the camera action handler under "/QYCameraAction" and the native
 * SDK close listener; any exception is only logged.
 */
package com.brasavo.carmera.drive.qy;

import com.brasavo.carmera.drive.qy.sdk.NetSDKLibraryFactory;
import com.brasavo.nativetransport.TransportUtil;

public class Drive {
	static{
		try {
			TransportUtil.getServiceActionManager().register("/QYCameraAction", new QYCameraAction());
			NetSDKLibraryFactory.registerTransportCloseListener();
		} catch (Exception e) {
			TransportUtil.getLog().error("", e);
		}
	}
}
