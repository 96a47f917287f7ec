/*
 * Registers the video and plate-recognition camera actions with the transport's service action
 * manager, and ties SDK shutdown to transport close; any exception here is only logged.
 */
package com.brasavo.camera.drive.ice;

import com.brasavo.camera.drive.ice.sdk.ICEIPCSDKLibraryFactory;
import com.brasavo.nativetransport.TransportUtil;

public class Drive {
	
	
	static {
		try {
			TransportUtil.getServiceActionManager().register(ICEVideoCameraAction.ACTION_NAME, new ICEVideoCameraAction());
			TransportUtil.getServiceActionManager().register("/ICEPlateRegCameraAction", new ICEPlateRegCameraAction());
			ICEIPCSDKLibraryFactory.registerTransportCloseListener();
		}catch(Exception ex) {
			TransportUtil.getLog().error("", ex);
		}
	}

}
