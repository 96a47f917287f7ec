package com.brasavo.carpark;

import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reacts to a vehicle reversing out of a pass channel ("折返") by closing or rolling back the pass
 * session it was bound to.
 */
public class PassEventHandler {
    private final PassChannel passChannel;

    private static class VehiclePassEventEntry {
        private long eventPassId;
        private VehiclePassEvent beginDetectedEvent;
        private VehiclePassEvent latestDetectedEvent;
        private int detectedTimes;
        private VehiclePassEvent thoughEvent;
        private VehiclePassEvent carLeaveEvent;
        private VehiclePassEvent backEvent;
        private PassSession bindSession;
        private long validMills;
        private boolean bindRegPlateEvent;
        private boolean bindIo;                    //是否绑定了地感信号
        private boolean maybeLeave;

        /**
         * An entry counts as finished once any one of the through, car-leave or back events has
         * been recorded.
         */
        public boolean isFinish() {
            if (this.thoughEvent != null || this.carLeaveEvent != null || this.backEvent != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * 检测是否是本地处理
     */
    private boolean isLocalHandle() {
        // Handling is local only while no LAN management host state is known for the channel.
        if (passChannel.getLanConnectManageHostState() == null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing for a null session. Sessions in any state other than WAIT_PAY, OPEN_DIALOG,
     * WAIT_CAR_LEAVE, CAR_LEAVING or CAR_LEFT are left untouched.
     */
    private void handleBackSession(VehiclePassEventEntry passEvent, PlateRecognizedEvent plateEntry, PassSession session) {
        if (session == null) {
            return;
        }
        final String plate = getPlate(plateEntry == null ? null : plateEntry.getPlateNumber());
        // The plate text is compared with "无牌车" so that unplated vehicles skip the plate-based
        // discard below.
        final boolean noplate = "无牌车".equals(plate);
        SessionState sessionSatate = session.getSessionState();
        if (sessionSatate == SessionState.WAIT_PAY || sessionSatate == SessionState.OPEN_DIALOG) {
            String msg = passChannel.getChannel().getChannel_name() + ": 检测到" + (noplate ? "无牌车" : plate) + "已折返, ";
            if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
                msg += "扫一扫放行, ";
            }
            String passPlate = session.getPassPlate();
            if (passPlate != null && passPlate.length() > 0 && !passPlate.equals(plate)) {
                msg += "放行车牌(" + passPlate + "), ";
            }
            // The cost is dereferenced only in OPEN_DIALOG, so that state expects a "pass_cost"
            // attribute to be present.
            Cost cost = (Cost) session.getAttribute("pass_cost");
            if (sessionSatate == SessionState.OPEN_DIALOG) {
                // A positive cash-plus-arrears amount means the open dialog is a payment
                // confirmation rather than a plain pass confirmation.
                if (cost.getCashAndArrears().doubleValue() > 0) {
                    msg += "这将关闭支付确认窗口";
                } else {
                    msg += "这将关闭放行确认窗口";
                }
            } else {
                msg += "这将取消支付订单";
            }
            ServiceLog.getLog().info(msg);
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 10000));

            KeyValueEntry<CarparkCancelPassRecord, Collection<String>> kv = session.getOpenDialogCacnelRecord();
            if (kv != null && kv.getKey() != null) {
                // A cancel record that has an exit time is annotated on its exit fields, otherwise
                // on its enter fields.
                if (kv.getKey().getExit_time() != null) {
                    String exitRemark = kv.getKey().getExit_remark();
                    if (exitRemark == null || exitRemark.length() == 0) {
                        kv.getKey().setExit_remark("折返");
                    } else {
                        // The appended remark goes through ServiceUtil.getString with a limit of
                        // 100, so a long existing remark plus ",折返" stays within that bound.
                        kv.getKey().setExit_remark(ServiceUtil.getString(exitRemark + "," + "折返", 100));
                    }

                    if (plateEntry != null && plateEntry.getPicDBPath() != null && plateEntry.getPicDBPath().length() > 0) {
                        kv.getKey().setExit_car_trail_pic(plateEntry.getPicDBPath());
                    }
                } else {
                    String enterRemark = kv.getKey().getEnter_remark();
                    if (enterRemark == null || enterRemark.length() == 0) {
                        kv.getKey().setEnter_remark("折返");
                    } else {
                        kv.getKey().setEnter_remark(ServiceUtil.getString(enterRemark + "," + "折返", 100));
                    }
                    if (plateEntry != null && plateEntry.getPicDBPath() != null && plateEntry.getPicDBPath().length() > 0) {
                        kv.getKey().setEnter_car_trail_pic(plateEntry.getPicDBPath());
                    }
                }
                // Record state 32 marks the cancel record as a reversal. The same code is passed
                // to rollbackPassRecord below.
                kv.getKey().setRecord_state(32);
            }
            // The session is flagged as GUI-cancelled before its state becomes CANCELED.
            session.setAttribute("GUI_CANCEL", Boolean.TRUE);
            session.setSessionState(SessionState.CANCELED);

            // 关闭会话对话框
            ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
            // Only OPEN_DIALOG sessions have a confirmation dialog to close. The captured state is
            // used because the session itself is already CANCELED.
            if (callback != null && sessionSatate == SessionState.OPEN_DIALOG) {
                callback.doClosePassDialog(session);
            }

            // Once invalidated, the session loses its pass id and is unbound from the event entry,
            // so later events on this entry do not reach the cancelled session.
            passChannel.invalidateSession(session);
            session.setEventPassId(null);

            if (passEvent != null && passEvent.bindSession == session) {
                passEvent.bindSession = null;
            }

            // 一分钟内不再处理此车牌
            if (!noplate && plate != null && plate.length() > 0) {
                // The key is scoped per channel and plate. The pooled entry expires after 60
                // seconds, so the same plate is ignored on this channel for one minute.
                String key = "PASS_CHANNEL_DISCARD_PLATE_" + passChannel.getChannelNo() + ":" + plate;
                String value = "检测到该车牌已经倒车折返，1分钟内不再处理此车牌";
                ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, value, null, 60L, TimeUnit.SECONDS);
            }
        } else if (sessionSatate == SessionState.WAIT_CAR_LEAVE || sessionSatate == SessionState.CAR_LEAVING || sessionSatate == SessionState.CAR_LEFT) {
            // Sessions that reached the leave states are rolled back only if records were saved.
            // If the list is missing or empty, the session is just unbound.
            List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>) session.getAttribute("SAVED_PASSRECORD_LIST");
            if (passRecordList != null && !passRecordList.isEmpty()) {
                String msg = passChannel.getChannel().getChannel_name() + ": 检测到" + (noplate ? "无牌车" : plate) + "已折返,  ";
                if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
                    msg += "扫一扫放行, ";
                }
                String passPlate = session.getPassPlate();
                if (passPlate != null && passPlate.length() > 0 && !passPlate.equals(plate)) {
                    msg += "放行车牌(" + passPlate + "), ";
                }
                msg += "该车已放行成功, 这将回滚放行记录。";
                ServiceLog.getLog().info(msg);
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
                //有出口的记录, 由出口主机来处理
                CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
                if (localHost != null) {
                    for (CarparkPassRecord passRecord : passRecordList) {
                        // An exit record takes priority. A record with both an exit and an enter
                        // number rolls back only its exit side.
                        if (passRecord.getExit_time() != null && passRecord.getExit_record_no() != null && passRecord.getExit_record_no().length() > 0) {
                            // Only the host that created a record rolls it back. Records owned by
                            // other hosts are logged and skipped here, and the rollback is dropped
                            // if that host never handles it.
                            if (localHost.getHost_no().equals(passRecord.getExit_host_no())) {
                                //删除出口记录
                                rollbackPassRecord(passRecord.getPass_time() == null ? passRecord.getExit_time() : passRecord.getPass_time(), 1, passRecord.getExit_record_no(), passRecord.getCarpark_id(), plateEntry == null ? null : plateEntry.getPicDBPath(), "倒车折返", 32, true);
                            } else {
                                ServiceLog.getLog().info("该折返回滚记录将由创建主机: " + passRecord.getExit_host_no() + " 处理，本机不处理，如果主机离线或未收到此折返消息，将丢弃本次回滚操作");
                            }
                        } else if (passRecord.getEnter_time() != null && passRecord.getEnter_record_no() != null && passRecord.getEnter_record_no().length() > 0) {
                            if (localHost.getHost_no().equals(passRecord.getEnter_host_no())) {
                                //删除入口记录
                                rollbackPassRecord(passRecord.getPass_time() == null ? passRecord.getEnter_time() : passRecord.getPass_time(), 0, passRecord.getEnter_record_no(), passRecord.getCarpark_id(), plateEntry == null ? null : plateEntry.getPicDBPath(), "倒车折返", 32, true);
                            } else {
                                ServiceLog.getLog().info("该折返回滚记录将由创建主机: " + passRecord.getEnter_host_no() + " 处理，本机不处理，如果主机离线或未收到此折返消息，将丢弃本次回滚操作");
                            }
                        }
                    }
                } else {
                    // Without a local host, no ownership check is possible, so nothing is rolled
                    // back. The plate is still put in the discard pool.
                    ServiceLog.getLog().error("主机不存在，可能导致无法回滚放行记录");
                }
                if (!noplate && plate != null && plate.length() > 0) {
                    String key = "PASS_CHANNEL_DISCARD_PLATE_" + passChannel.getChannelNo() + ":" + plate;
                    String value = "检测到该车牌已经倒车折返，1分钟内不再处理此车牌";
                    ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, value, null, 60L, TimeUnit.SECONDS);
                }
            }
            // Unbinding happens in every leave-state case, even when nothing was rolled back.
            if (passEvent != null && passEvent.bindSession == session) {
                passEvent.bindSession = null;
            }
        }
    }
}
