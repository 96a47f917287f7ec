/*
 * Runs on the work thread pool, submitted by WaitPayingTickTask, to poll the payment state with
 * the dialog's token and order number. The code is stored in dialog.state, which the tick task
 * checks before polling again, and the result goes to WaitPayingQueryResultTask for the UI.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.internel.ServiceUtil;

import java.util.Map;

class WaitPayingQueryTask implements Runnable {

    final WaitPayingTickTask tickTask;

    WaitPayingQueryTask(WaitPayingTickTask tickTask) {
        super();
        this.tickTask = tickTask;
    }

    @Override
    public void run() {
        try {
            Map<String, Object> resultMap = tickTask.dialog.applicationService
                    .doQueryScanPayState(tickTask.dialog.token, tickTask.dialog.orderNo);
            final String RETURN_CODE = (String) resultMap.get("RETURN_CODE");
            final String RETURN_VALUE = (String) resultMap.get("RETURN_VALUE");
            tickTask.dialog.state = RETURN_CODE;
            SwingUtil.invokeLater(new WaitPayingQueryResultTask(this, RETURN_CODE, RETURN_VALUE));
        } finally {
            // In finally so that even a failed query schedules the next poll 5 s later and clears
            // querying; without this the tick task would never submit another query.
            tickTask.dialog.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000L;
            tickTask.dialog.querying = false;
        }
    }
}
