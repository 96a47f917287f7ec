/*
 * Handles the result of one payment query for the dialog reached through task.tickTask. A success
 * code changes the dialog's status text, but only while the dialog is visible. The two pending
 * codes only log the order number and the returned value. Any other code ends the payment attempt:
 * it builds a failure message, clears the scanned text, raises an InformationEvent and a
 * display/voice message, and then unlocks the confirm panel and disposes the dialog.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;

class WaitPayingQueryResultTask implements Runnable {

    final WaitPayingQueryTask task;
    /**
     * Status code of the query; it decides which of the three branches run() takes.
     */
    private final String RETURN_CODE;
    /**
     * Detail text of the query; used in the pending log line, or as the failure reason.
     */
    private final String RETURN_VALUE;

    WaitPayingQueryResultTask(WaitPayingQueryTask task, String returnCode, String returnValue) {
        this.task = task;
        RETURN_CODE = returnCode;
        RETURN_VALUE = returnValue;
    }

    @Override
    public void run() {
        // Constant-first equals, so a null return code is never taken as success or pending and
        // falls through to the failure branch.
        if ("SUCCESS".equals(RETURN_CODE)) {
            if (task.tickTask.dialog.isVisible()) {
                //支付成功
                task.tickTask.dialog.watiPayResultLabel.setText("支付成功，等待服务器通知..");
            }
        } else if ("NEEDQUERY".equals(RETURN_CODE) || "USERPAYPWD".equals(RETURN_CODE)) {
            GuiLog.getLog().info("正在等待订单" + task.tickTask.dialog.orderNo + "支付结果:  " + RETURN_VALUE);
        } else {
            try {
                String errMsg = RETURN_VALUE;
                // A null or empty reason is replaced by the default failure text, so the log line
                // and the event always carry some text.
                if (errMsg == null || errMsg.length() == 0) {
                    errMsg = "支付失败";
                }
                GuiLog.getLog().warn("付款码支付失败!原因: " + errMsg);
                // The failure prefix is added only when the text lacks it. A reason that already
                // contains it is kept as it is, so the prefix never appears twice.
                if (errMsg.indexOf("支付失败") == -1) {
                    errMsg = "支付失败! " + errMsg;
                }
                task.tickTask.dialog.confiremPanel.scanTexts.setText("");
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                        new InformationEvent(task.tickTask.dialog.passSession, errMsg, 4));
                DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
                sp.displayScanPayMsg(task.tickTask.dialog.passSession, "支付失败", "支付失败", 8);
            } finally {
                // In finally, so the panel is unlocked and the dialog closed even if raising the
                // event or the display call throws.
                task.tickTask.dialog.confiremPanel.unlockOp();
                task.tickTask.dialog.dispose();
            }
        }
    }
}
