/*
 * Cancels the dialog's scan-pay order through the application service, using the dialog's token
 * and order number. The outcome is reported on the pass session as an information event: level 2
 * with a success message when RETURN_CODE is SUCCESS, otherwise a warning log and a level 4 event
 * carrying the server's reason.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.internel.ServiceUtil;

import java.util.Map;

class WaitPayingCancelTask implements Runnable {

    final PassExitConfirmPanel.WaitPayingDialog dialog;

    WaitPayingCancelTask(PassExitConfirmPanel.WaitPayingDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Map<String, Object> resultMap = dialog.applicationService.doCancelScanPay(dialog.token, dialog.orderNo);
        String RETURN_CODE = (String) resultMap.get("RETURN_CODE");
        String RETURN_VALUE = (String) resultMap.get("RETURN_VALUE");
        if ("SUCCESS".equals(RETURN_CODE)) {
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                    new InformationEvent(dialog.passSession, "订单" + dialog.orderNo + "已被成功撤销", 2));
        } else {
            // A missing or empty reason is replaced with a default text, so the log line and the
            // event never end with a blank reason.
            if (RETURN_VALUE == null || RETURN_VALUE.length() == 0)
                RETURN_VALUE = "订单撤销失败!";
            GuiLog.getLog().warn("撤销订单:" + dialog.orderNo + "失败！原因：" + RETURN_VALUE);
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                    new InformationEvent(dialog.passSession, "撤销订单:" + dialog.orderNo + "失败！原因：" + RETURN_VALUE,
                            4));
        }
    }
}
