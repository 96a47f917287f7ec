/*
 * Registers the QLM camera action with the transport's service action manager and hooks SDK
 * cleanup to transport close, logging any failure.
 */
package com.brasavo.carmera.drive.qlm;

import com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibraryFactory;
import com.brasavo.nativetransport.TransportUtil;

public class Drive {

	static{
		try{
			TransportUtil.getServiceActionManager().register(QLMLPRCameraAction.ACTION_NAME, new QLMLPRCameraAction());
			YYDSSDKLibraryFactory.registerTransportCloseListener();
		}catch(Exception e){
			TransportUtil.getLog().error("", e);
		}
	}
}
