/*
 * Performs the scan-code payment on a worker thread and hands the outcome to
 * WaitPayingScanPayResultTask for the UI. Any exception from the payment call becomes an ERROR
 * result with an internal-error reason. The result task therefore always runs, and its failure
 * branch unlocks the panel and closes the dialog.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;

import java.util.HashMap;
import java.util.Map;

class WaitPayingScanPayTask implements Runnable {

    final PassExitConfirmPanel.WaitPayingDialog dialog;

    WaitPayingScanPayTask(PassExitConfirmPanel.WaitPayingDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Map<String, Object> resultMap;
        try {
            dialog.passSession.setAttribute("SCANCODE_PLAYING", Boolean.TRUE);
            resultMap = dialog.applicationService.doScanCodePay(dialog.scanCode, dialog.passSession, true);
        } catch (Exception ex) {
            GuiLog.getLog().warn(ex.getMessage(), ex);
            resultMap = new HashMap<String, Object>();
            resultMap.put("RETURN_CODE", "ERROR");
            resultMap.put("RETURN_VALUE", "内部错误");
        }
        final String RETURN_CODE = (String) resultMap.get("RETURN_CODE");
        final String RETURN_VALUE = (String) resultMap.get("RETURN_VALUE");
        final String returnorderNo = (String) resultMap.get("orderNo");
        // Stored on the worker so the tick task's state check can see it; polling still waits for
        // the token and order number that the result task sets.
        dialog.state = RETURN_CODE;
        SwingUtil.invokeLater(new WaitPayingScanPayResultTask(this, RETURN_CODE, RETURN_VALUE, returnorderNo));
    }
}
