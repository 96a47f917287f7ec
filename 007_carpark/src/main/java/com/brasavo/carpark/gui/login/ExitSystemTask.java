/*
 * Alert action for a failed start: asks the service context to exit the system, passing null.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.internel.ServiceUtil;

class ExitSystemTask implements Runnable
{
    final CarparkMainFrameStarter starter;

    ExitSystemTask(CarparkMainFrameStarter o)
    {
        starter = o;
    }

    public void run()
    {
        ServiceUtil.getServiceContext().exitSystem(null);
    }
}
