/*
 * Prints a shift-handover receipt when the local ticket config enables shift printing.
 * onChangeShifts builds labelled lines from whichever of the local host, the old duty number, the
 * old user, the start and end times, the cash and the next duty number and user are non-null. It
 * passes them, with the shift ticket name, title and footers from the same config, to
 * TicketPrinterAction.doTicketPrint. Printing runs asynchronously, and a completion listener turns
 * a failure into an information event.
 */
package com.evrovex.carparking.fragment.ticketprinter;

import com.brasavo.carpark.ChangeShiftsListener;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.OperationFuture;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class TicketPrinterChangeShiftsListener implements ChangeShiftsListener {
    @Override
    public void onChangeShifts(CarparkDutyNumber oldShiftNumber, CarparkUser oldUser, CarparkDutyNumber newShiftNumber, CarparkUser newUser, BigDecimal cash) {
        // do/while(false) lets each break skip printing when the feature is off or there is
        // nothing to print.
        do {
            if (!TicketPrinterConfig.getLocalTicketConfig().isShiftPrintEnable()){
                break;
            }
            CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
            List<String> list=new ArrayList<String>();
            if (localHost!=null){
                list.add(L.get("receiptShiftComputer")+": "+localHost.getHost_name());
            }
            if (oldShiftNumber!=null){
                list.add(L.get("receiptShiftNumber") + ": "+oldShiftNumber.getDuty_no());
            }
            if (oldUser!=null){
                list.add(L.get("receiptShiftUser") + ": "+oldUser.getUser_name());
            }
            // Short date and time are formatted in the service's date locale; the end time of the
            // old duty number is printed as the handover time.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,ServiceUtil.getServiceContext().getDateLocale());
            if (oldShiftNumber!=null){
                if (oldShiftNumber.getStart_time()!=null){
                    list.add(L.get("shiftStartTime") + ": "+df.format(oldShiftNumber.getStart_time()));
                }
                if (oldShiftNumber.getEnd_time()!=null){
                    list.add(L.get("handOverTime") + ": "+df.format(oldShiftNumber.getEnd_time()));
                }
            }
            if (cash!=null){
                list.add(L.get("currentShitCashReceived") + ": "+ ServiceUtil.getMoneyStr(cash));
            }
            if (newShiftNumber!=null){
                list.add(L.get("receiptNextShiftNumber") + ": "+newShiftNumber.getDuty_no());
            }
            if (newUser!=null){
                list.add(L.get("nextShiftUser") + ": "+newUser.getUser_name());
            }

            // Skipped only when every input, including the local host, was null.
            if (list.isEmpty()){
                break;
            }
            TicketPrinterConfig config=TicketPrinterConfig.getLocalTicketConfig();
            // The print needs the executor started by TicketPrinterAction.Start; otherwise the
            // future completes with an exception, which the listener below reports.
            OperationFuture<Integer> testOp=TicketPrinterAction.doTicketPrint(config,config.getShiftTicketName(),config.getShiftTicketTitle(),config.getShiftTicketFootTxt1(),config.getShiftTicketFootTxt2(),
                 list.toArray(new String[list.size()]));
            testOp.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
                @Override
                public void waitCompleteTimeout() {
                }

                @Override
                public void operationComplete(OperationFuture<Integer> f) {
                    // A failure is reported when the future holds an exception, or when its result
                    // is null or non-zero, since doPrintX sets 0 only after the job was handed
                    // off; the event is raised with level 4.
                    if (f.getException()!=null){
                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,"小票打印失败："+f.getException().getMessage(),4));
                    }else if (f.getResult()==null || f.getResult()!=0){
                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,"小票打印失败！",4));
                    }
                }
            });
        }while (false);
    }
}
