package com.brasavo.carpark;

import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.event.listener.CarChannelPassProcessEventListener;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PassEventHandler {
    private final PassChannel passChannel;
    private volatile PlateRecognizedEvent waitingNewCarEvent = null;


    private static class VehiclePassEventEntry {
        private long eventPassId;    //事件编号
        private VehiclePassEvent beginDetectedEvent; //第一次检测到车辆的事件
        private VehiclePassEvent latestDetectedEvent; //最后一次检测到车辆的事件
        private int detectedTimes;//检测到车辆次数
        private VehiclePassEvent thoughEvent;//直接通过的事件
        private VehiclePassEvent carLeaveEvent;//落杆放行的事件
        private VehiclePassEvent backEvent;   //退杆抬杆的事件
        private PassSession bindSession;      //绑定的通行会话
        private long validMills;         //这个事件的有效时限
        private boolean bindRegPlateEvent;
        private boolean bindIo;
        private boolean maybeLeave;

        public boolean isFinish() {
            if (thoughEvent != null || carLeaveEvent != null || backEvent != null) return true;
            return false;
        }
    }

    /**
     * Only sessions waiting for payment or showing a dialog are cancelled; the dialog callback
     * runs only in the OPEN_DIALOG case, and only when one is registered.
     */
    private void closeSessionWhenOpenDilag(PassSession sameSession) {
        if (sameSession != null &&
                (sameSession.getSessionState() == SessionState.WAIT_PAY ||
                        sameSession.getSessionState() == SessionState.OPEN_DIALOG)) {
            boolean closeDilog = sameSession.getSessionState() == SessionState.OPEN_DIALOG;
            // The cancel record is dropped and the GUI_CANCEL flag set before the state changes,
            // so the session is cancelled with no leftover record.
            sameSession.removeCancelPassRecord();
            sameSession.setAttribute("GUI_CANCEL", true);
            sameSession.setSessionState(SessionState.CANCELED);
            sameSession.setEventPassId(null);
            if (closeDilog) {
                ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                if (callback != null)
                    callback.doClosePassDialog(sameSession);
            }
        }
    }

    private void handleSavePassThrough(VehiclePassEventEntry entry, PassSession session) {
        try {
            ChannelArea channelArea = (ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
            boolean enter = false;
            boolean exit = false;
            if (channelArea != null) {
                // An area list counts only when it is present and not empty; if no ChannelArea is
                // configured, both enter and exit stay false.
                enter = channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty() ? false : true;
                exit = channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty() ? false : true;
            }
            String passPlate = session.getPassPlate();
            SessionState beforeState = session.getSessionState();
            boolean onlySaveEnterIfNeed = false;
            boolean passed = false;
            // Handled locally when there is no LAN host state, or when the session carries no
            // confirm data from the box; otherwise the session is just cancelled below.
            boolean localHandle = passChannel.getLanConnectManageHostState() == null ||
                    session.getAttribute("CONFIRM_SESSION_DATA_FROM_BOX") == null;
            // The information message is built and raised before any state change, using the state
            // captured in beforeState.
            if (exit) {
                Cost cost = (Cost) session.getAttribute("pass_cost");
                String msg;
                if (cost != null && cost.getCash().doubleValue() > 0) {
                    msg = passChannel.getChannel().getChannel_name() + ": 检测" + passPlate + "未支付"
                            + cost.getCash() + "元离场, ";
                    if (beforeState == SessionState.OPEN_DIALOG) {
                        msg += "这将关闭待支付确认窗口, 核销场内记录并列入逃费订单";
                    } else
                        msg += "这将核销场内记录并列入逃费订单";
                }
                else {
                    msg = passChannel.getChannel().getChannel_name() + ": 检测" + passPlate + "未经确认离场";
                    if (beforeState == SessionState.OPEN_DIALOG)
                        msg += "这将关闭弹框并核销场内记录";
                    else
                        msg += "这将核销场内记录";
                }
                ServiceLog.getLog().info(msg);
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                        new InformationEvent(this, msg, 2, 10000));
            } else {
                String msg = passChannel.getChannel().getChannel_name() + ": 检测" + passPlate;
                if (beforeState == SessionState.OPEN_DIALOG)
                    msg += "未经确认进场, 这将关闭确认窗口并生成进场记录";
                else
                    msg += "未处理直接入场, 这将生成进场记录";

                ServiceLog.getLog().info(msg);
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                        new InformationEvent(this, msg, 2, 10000));
            }

            if (localHandle) {
                if (exit) {
                    Cost cost = (Cost) session.getAttribute("pass_cost");
                    session.removeAttribute("ESCAPE_ORDER");
                    session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
                    session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH", true);
                    // Only a positive cash amount is treated as unpaid; a missing cost or zero
                    // cash takes the unconfirmed-exit path.
                    if (cost != null && cost.getCash().doubleValue() > 0) {
                        KeyValueEntry<CarparkCancelPassRecord, Collection<String>> cancelEntry = session.getOpenDialogCacnelRecord();
                        RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
                        // Reuses the cancel record built when the dialog opened; a new one is
                        // created only when none was cached.
                        if (cancelEntry == null)
                            cancelEntry = recordSaveService.createCancelPassRecrod(session);

                        if (cancelEntry != null && cancelEntry.getKey() != null) {
                            CarparkCancelPassRecord cancelRecord = (CarparkCancelPassRecord) cancelEntry.getKey();
                            cancelRecord.setExit_remark("未支付直接离场");
                            // The state 31 and the remark mark this cancel record as an unpaid
                            // departure before it is saved.
                            cancelRecord.setRecord_state(31);
                            cancelRecord.setCreated_time(ServiceUtil.getNow());
                            session.doSaveCancelPassRecrodIfExist0(cancelEntry);
                        }
                        // Marks that the exit side has been written off as an escape order, so an
                        // enter area on the same channel saves only its enter-area record.
                        onlySaveEnterIfNeed = true;
                        // A channel with no enter area has nothing left to record, so the session
                        // ends here as cancelled and any open dialog is closed.
                        if (!enter) {
                            session.removeCancelPassRecord();
                            session.setAttribute("GUI_CANCEL", true);
                            session.setSessionState(SessionState.CANCELED);
                            if (beforeState == SessionState.OPEN_DIALOG) {
                                ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                                if (callback != null) {
                                    callback.doClosePassDialog(session);
                                }
                            }
                        }
                    } else {
                        // A free or unconfirmed exit counts as a real pass, which stops the
                        // enter-area branch below from saving the session a second time.
                        passed = true;

                        if (beforeState == SessionState.OPEN_DIALOG) {
                            session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未确认直接离场");
                        } else
                            session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未处理直接离场");
                        try {
                            // Without a confirm filter the chain runs from the save-data filter
                            // onward; with one, only the filters after it run, so the steps before
                            // it are not repeated.
                            if (session.getConfirmPassFilter() == null)
                                ServiceUtil.getServiceContext().getPassFilterChain().excecutePassFilterAndBehind(session, ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter());
                            else
                                ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session, session.getConfirmPassFilter());
                        } catch (Exception ex) {
                            ServiceLog.getLog().warn("放行异常", ex);
                            session.setAttribute("GUI_CANCEL", true);
                            session.setSessionState(SessionState.CANCELED);
                        }
                        if (beforeState == SessionState.OPEN_DIALOG) {
                            ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                            if (callback != null) {
                                callback.doClosePassDialog(session);
                            }
                        }
                    }
                }
                // Reached for an enter-only channel, or for an exit that was handled as an unpaid
                // escape, never after a successful free exit.
                if (enter && !passed) {
                    if (onlySaveEnterIfNeed)
                        session.setAttribute("ONLY_SAVE_ENTER_AREA_RECORD", true);
                    session.removeAttribute("ESCAPE_ORDER");
                    session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
                    // The cost is reset to an empty Cost so the through-pass saves an entry record
                    // with nothing charged.
                    session.setAttribute("pass_cost", new Cost());
                    session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH", true);
                    if (beforeState == SessionState.OPEN_DIALOG) {
                        session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未确认直接进场");
                    } else
                        session.setAttribute("UNPAY_OR_UNCONFIRM_THROUGH_REMARK", "未处理直接入场");
                    try {
                        if (session.getConfirmPassFilter() == null)
                            ServiceUtil.getServiceContext().getPassFilterChain().excecutePassFilterAndBehind(session, ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter());
                        else
                            ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session, session.getConfirmPassFilter());
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn("放行异常", ex);
                        session.setAttribute("GUI_CANCEL", true);
                        session.setSessionState(SessionState.CANCELED);
                    }
                    if (beforeState == SessionState.OPEN_DIALOG) {
                        ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                        if (callback != null) {
                            callback.doClosePassDialog(session);
                        }
                    }
                }
            } else {
                session.removeCancelPassRecord();
                session.setAttribute("GUI_CANCEL", true);
                session.setSessionState(SessionState.CANCELED);
                if (beforeState == SessionState.OPEN_DIALOG) {
                    ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
                    if (callback != null) {
                        callback.doClosePassDialog(session);
                    }
                }
            }
        } finally {
            // The entry is released only when it still points at this very session, so an entry
            // already rebound to a newer session keeps its binding.
            if (entry != null && entry.bindSession != null && entry.bindSession == session) {
                entry.bindSession = null;
            }
            // Runs even when a filter or save step throws, so the session always loses its pass id
            // and is invalidated on the channel after this handling.
            session.setEventPassId(null);
            this.passChannel.invalidateSession(session);
        }
    }

    /**
     * Picture save failures are swallowed, so the event is still raised with a null path for any
     * picture that could not be saved.
     */
    private void thorwNewRegPlateEvent(VehiclePassEvent event, CarChannelPassProcessEventListener listener) {
        String bigPicPath = null;
        String smallPicPath = null;
        try {
            if (event.getPicData() != null && event.getPicData().length > 0)
                bigPicPath = savePic(event.getSource().getEquipmentNo(), event.getPicFormatType(), event.getPicData(), false, event.getPlateNumber());
            if (event.getPlateSmallPicData() != null && event.getPlateSmallPicData().length > 0)
                smallPicPath = savePic(event.getSource().getEquipmentNo(), event.getPlateSmallPicFormatType(), event.getPlateSmallPicData(), true,
                        event.getPlateNumber());
        } catch (Exception e1) {
        }

        PlateRecognizedEvent event2 = new PlateRecognizedEvent(this, event.getChannelNo(), event.getPlateNumber(), bigPicPath,
                event.getRevNonTimeMills(), event.getRevSysTimeMills());
        event2.setCarmeraRegTimeMills(event.getRevDeviceMills());
        event2.setPlateSmallPath(smallPicPath);
        event2.setPlateColor(event.getPlateColor());
        event2.setCameraEquipmentNo(event.getSource().getEquipmentNo());
        event2.setPlateConfidence(event.getPlateConfidence());
        event2.setPlateType(event.getPlateType());
        event2.setPlateTypeDes(event.getPlateTypeDes());
        event2.setEventPassId(event.getEventPassId());
        // Direction 0 marks a detection where the car may be arriving or stopped, not a confirmed
        // entry or exit.
        event2.setDir(0);
        event2.setDirDes("检测到车辆(来车或滞留)");
        try {
            RecordSaveService recrodserive = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
            // A failed log save is only logged, and the listener is still called with the event.
            recrodserive.savePlateRecognizedEvent(event2, true);
        } catch (Exception ex) {
            ServiceLog.getLog().error("保存车牌识别日志失败!", ex);
        }
        listener.handlePlateRecognizedEvent(event2);
    }

    /**
     * Returns the absolute path of the written file, or null for empty data or on any error.
     */
    private String savePic(String eqNo, int imgType, byte[] imgData, boolean small, String plate) {
        if (imgData == null || imgData.length == 0) return null;
        try {
            long nowMillis = System.currentTimeMillis();
            Random random = new Random();
            int randomPart = Math.abs(random.nextInt());
            String baseName;
            if (plate != null && plate.length() > 0) {
                byte[] plateBytes;
                try {
                    // The plate is hex-encoded from its GB2312 bytes so the file name holds only
                    // ASCII; platform default bytes are used if that encoding fails.
                    plateBytes = plate.getBytes("GB2312");
                } catch (Exception ex) {
                    plateBytes = plate.getBytes();
                }
                String plateHex = BytesTool.byteArrayToHexString(plateBytes);
                if (small)
                    baseName = new StringBuilder("plateSmall_").append(plateHex).toString();
                else
                    baseName = new StringBuilder("plate_").append(plateHex).toString();
            } else
                baseName = "snapshot_";

            int width, height;
            if (small) {
                // The target size fed to compression: 105 by 35 for the plate crop, 1024 by 576
                // for the full picture.
                width = 105;
                height = 35;
            } else {
                width = 1024;
                height = 576;
            }

            StringBuilder fileNameBtr = new StringBuilder(128).append(baseName).append('_')
                    .append(nowMillis).append('_').append(randomPart);
            byte[] saveImageData;
            try {
                // Compressed output is always written as .jpg; if compression fails or yields
                // nothing, the raw bytes are kept and imgType 0 picks .jpg, anything else .png.
                byte[] compressed = ServiceUtil.compressPic(new ByteArrayInputStream(imgData), width, height, 0.75F);
                if (compressed != null && compressed.length > 0) {
                    saveImageData = compressed;
                    fileNameBtr.append(".jpg");
                } else {
                    if (imgType == 0) {
                        fileNameBtr.append(".jpg");
                    } else
                        fileNameBtr.append(".png");
                    saveImageData = imgData;
                }
            } catch (Exception ex) {
                if (imgType == 0) {
                    fileNameBtr.append(".jpg");
                } else
                    fileNameBtr.append(".png");
                saveImageData = imgData;
            }

            File saveF = new File(getPicSaveDir(eqNo), fileNameBtr.toString());
            FileOutputStream out = new FileOutputStream(saveF);
            try {
                out.write(saveImageData);
            } finally {
                out.close();
            }

            return saveF.getAbsolutePath();
        } catch (Exception ex) {
            ServiceLog.getLog().warn("处理图片异常: ", ex);
            return null;
        }
    }

    /**
     * Files go under one folder per yyyyMMdd day and equipment number, creating the folders when
     * needed.
     */
    public File getPicSaveDir(String eqNo) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        File dateDir = new File(PathFinder.findLocalPicDir(), df.format(new Date()));
        File eqFile = new File(dateDir, eqNo);
        if (!eqFile.exists())
            eqFile.mkdirs();
        return eqFile;
    }


    public String getPlate(String plateNumber) {
        if (plateNumber == null) return "";
        if (plateNumber.length() == 0) return "";
        // The exact labels, or any text containing _无_, all map to the single no-plate label.
        boolean noPlate = plateNumber.equals("无牌车") || plateNumber.equals("无车牌") || plateNumber.indexOf("_无_") != -1;
        if (noPlate) return "无牌车";
        return plateNumber;
    }

    /**
     * Sessions whose plate reads as no-plate never match. An exact recognized plate wins, then a
     * match on the pass plate name, then, only when like is set, a fuzzy match; if several match,
     * the last one in iteration order is kept.
     */
    public PassSession findSamePlatePassSession(String plateNumber, boolean like) {
        if (plateNumber == null) return null;
        if (plateNumber.length() == 0) return null;
        plateNumber = getPlate(plateNumber);
        if ("无牌车".equals(plateNumber)) return null;
        PassSession samePlate = null;
        PassSession samePlateByName = null;
        PassSession likePlate = null;
        Collection<PassSession> sessions = this.passChannel.getSessions();
        if (sessions != null) {
            ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            for (PassSession s : sessions) {
                if (s.getPlateRecognizedEvent() != null) {
                    String sessionPlate = getPlate(s.getPlateRecognizedEvent().getPlateNumber());
                    if (plateNumber.equals(sessionPlate)) {
                        samePlate = s;
                    } else if (applicationService.plateEquals(plateNumber, sessionPlate, 1)) {
                        likePlate = s;
                    }
                } else {
                    // Sessions without a recognition event are compared only by exact pass plate,
                    // never fuzzily.
                    if (plateNumber.equals(s.getPassPlate())) {
                        samePlateByName = s;
                    }
                    continue;
                }
            }
        }
        if (samePlate != null) return samePlate;
        if (samePlateByName != null) return samePlateByName;
        if (like && likePlate != null) return likePlate;
        return null;
    }


    private void logDiscardPlate() {
        final PlateRecognizedEvent waitingEvent = this.waitingNewCarEvent;
        if (waitingEvent != null) {
            // The pool key joins channel number, camera equipment number and recognition time, so
            // two plates from the same camera at the same millisecond share one key.
            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject("PassEventHandler." + this.passChannel.getChannelNo() +
                            "." + waitingEvent.getCameraEquipmentNo() + waitingEvent.getRegTimeMills(),
                    waitingEvent, new TimeoutObjectPool.TimeoutCallback() {
                        public void onTimeout(Object key, Object value) throws Exception {
                            // Only the event still waiting when the 7000 ms timer fires is acted
                            // on; if a newer plate event has replaced waitingNewCarEvent, this
                            // timeout does nothing.
                            if (value == PassEventHandler.this.waitingNewCarEvent) {
                                // With no working vehicle-pass detection action the held plate is
                                // forwarded asynchronously as is; otherwise it is dropped and
                                // logged, because no stay event arrived to back it.
                                if (PassEventHandler.this.getWorkNormalVehiclePassDetectedAction() == null) {
                                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(waitingEvent);
                                } else {
                                    ServiceLog.getLog().error(PassEventHandler.this.passChannel.getChannel().getChannel_name() + ": 丢弃车牌识别： " + ((PlateRecognizedEvent) value).getPlateNumber() + ", 原因5s内没有收到环境相机车辆滞留事件");
                                }
                            }
                        }
                    }, 7000L, TimeUnit.MILLISECONDS);
        }
    }
}
