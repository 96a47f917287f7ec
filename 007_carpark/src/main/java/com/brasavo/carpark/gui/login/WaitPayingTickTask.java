/*
 * Advances the waiting dialog's counter once per run and drives its lifecycle. Past maxTimeout it
 * closes the dialog and cancels the order, and from 15 on it enables the cancel button. While the
 * state is NEEDQUERY or USERPAYPWD it submits at most one WaitPayingQueryTask at a time, once the
 * scheduled poll time has arrived.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceUtil;

class WaitPayingTickTask implements Runnable {

    final PassExitConfirmPanel.WaitPayingDialog dialog;

    WaitPayingTickTask(PassExitConfirmPanel.WaitPayingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.sec += 1;
        // With maxTimeout 60, the run that raises sec to 61 times out. cancelPay sits in finally
        // so the order is cancelled even if closing the dialog throws, and the return skips the
        // polling below.
        if (dialog.sec > dialog.maxTimeout) {
            //支付超时,关闭对话框并撤销订单.
            try {
                dialog.confiremPanel.scanTexts.setText("");
                dialog.confiremPanel.unlockOp();
                dialog.dispose();
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                        new InformationEvent(dialog.passSession, "支付超时,正在尝试撤销订单...", 4));
            } finally {
                dialog.cancelPay();
            }
            return;
        }
        if (dialog.sec >= 15) {
            if (!dialog.cancelButton.isEnabled()) {
                dialog.cancelButton.setEnabled(true);
            }
        }
        dialog.watiPayTimeLabel.setText(String.valueOf(dialog.sec));
        //查询结果
        if ("NEEDQUERY".equals(dialog.state) || "USERPAYPWD".equals(dialog.state)) {
            // Polling needs the token and order number stored by WaitPayingScanPayResultTask and a
            // scheduled time; querying blocks another submit until WaitPayingQueryTask clears it
            // in its finally.
            if (dialog.token != null && dialog.token.length() > 0 && dialog.orderNo != null && dialog.orderNo.length() > 0
                    && dialog.nextexequeryMill > 0L && (!dialog.querying)) {
                long sa = ServiceUtil.getServiceContext().currentTimeMillis();
                if (sa >= dialog.nextexequeryMill) {
                    // Set before submitting so the next tick cannot queue an overlapping query.
                    dialog.querying = true;
                    ServiceUtil.getServiceContext().getWorkThreadPool().submit(new WaitPayingQueryTask(this));
                }
            }
        }
    }
}
