/*
 * Applies the result of the first scan-code payment to the waiting dialog, posted by
 * WaitPayingScanPayTask through SwingUtil.invokeLater. SUCCESS updates the label while the dialog
 * is shown. NEEDQUERY and USERPAYPWD store the returned token and order number and schedule the
 * first status poll, which is what lets WaitPayingTickTask start polling. Any other code reports
 * the failure, clears the scan input and closes the dialog.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;

/**
 * 支付结果通知任务
 */
class WaitPayingScanPayResultTask implements Runnable {

    private final String RETURN_CODE;
    /**
     * Holds the failure reason for error codes, but the query token when the code is NEEDQUERY or
     * USERPAYPWD.
     */
    private final String RETURN_VALUE;
    /**
     * Order number from the payment result; it is copied to the dialog only on the two waiting
     * codes.
     */
    private final String returnorderNo;
    final WaitPayingScanPayTask task;

    WaitPayingScanPayResultTask(WaitPayingScanPayTask task, String returnCode, String returnValue, String orderNo) {
        this.task = task;
        RETURN_CODE = returnCode;
        RETURN_VALUE = returnValue;
        returnorderNo = orderNo;
    }

    @Override
    public void run() {
        if ("SUCCESS".equals(RETURN_CODE)) {
            if (task.dialog.isVisible()) {
                //支付成功
                task.dialog.watiPayResultLabel.setText("支付成功，等待服务器通知..");
            }
        } else if ("NEEDQUERY".equals(RETURN_CODE)) {
            // The first poll waits 7.5 s, longer than the 5 s gap WaitPayingQueryTask sets between
            // later polls. A positive value is also one of the conditions the tick task checks
            // before polling.
            task.dialog.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 7500L;
            task.dialog.token = RETURN_VALUE;
            task.dialog.orderNo = returnorderNo;
            //收到token了并且不是成功状态
            task.dialog.watiPayResultLabel.setText("等待支付结果..");
            DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext()
                    .getService(DisplayVoiceService.class);
            sp.displayScanPayMsg(task.dialog.passSession, "支付处理中,请稍后", "支付处理中,请稍后", 8);
        } else if ("USERPAYPWD".equals(RETURN_CODE)) {
            task.dialog.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 7500L;
            task.dialog.token = RETURN_VALUE;
            task.dialog.orderNo = returnorderNo;
            //等待用户输入密码
            task.dialog.watiPayResultLabel.setText("等待用户输入密码..");
            // Replaces the timeout limit. The tick task cancels once its counter passes
            // maxTimeout, so this allows up to 60 ticks for password entry.
            task.dialog.maxTimeout = 60;
            DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext()
                    .getService(DisplayVoiceService.class);
            sp.displayScanPayMsg(task.dialog.passSession, "请在手机中输入支付密码", "请输入支付密码", 8);
        } else {
            try {
                String errMsg = RETURN_VALUE;
                if (errMsg == null || errMsg.length() == 0) {
                    errMsg = "支付失败";
                }
                GuiLog.getLog().warn("付款码支付失败!原因: " + errMsg);
                // Same prefix rule as the status-poll failure path: a reason X is shown as "支付失败!
                // X".
                if (errMsg.indexOf("支付失败") == -1) {
                    errMsg = "支付失败! " + errMsg;
                }
                //清空输入框
                task.dialog.confiremPanel.scanTexts.setText("");
                ServiceUtil.getServiceContext().getCarparkEventListenerManager()
                        .syncThrowEvent(new InformationEvent(task.dialog.passSession, errMsg, 4));
                DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext()
                        .getService(DisplayVoiceService.class);
                sp.displayScanPayMsg(task.dialog.passSession, "支付失败", "支付失败", 8);
            } finally {
                // Runs even if reporting throws, so a failed payment always unlocks the confirm
                // panel and closes the dialog.
                task.dialog.confiremPanel.unlockOp();
                task.dialog.dispose();
            }
        }
    }
}
