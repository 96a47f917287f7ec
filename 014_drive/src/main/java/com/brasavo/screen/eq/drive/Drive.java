/*
 * Registers an EQAction under "/EQAction" at class initialization, logging rather than rethrowing
 * any registration failure.
 */
package com.brasavo.screen.eq.drive;

import com.brasavo.nativetransport.TransportUtil;

public class Drive {

    static {
        //注册
        try {
            TransportUtil.getServiceActionManager().register("/EQAction", new EQAction());
        } catch (Exception ex) {
            TransportUtil.getLog().error("", ex);
        }
    }
}
