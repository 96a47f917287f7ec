/*
 * Registers one ZSCameraAction under its action name when this class is loaded, and logs any
 * failure instead of throwing.
 */
package com.brasavo.camera.drive.zs;

import com.brasavo.nativetransport.TransportUtil;

public class Drive {
    static {
        try {
            TransportUtil.getServiceActionManager().register(ZSCameraAction.ACTION_NAME, new ZSCameraAction());
        } catch (Exception ex) {
            TransportUtil.getLog().error("", ex);
        }
    }
}
