/*
 * Tracks one vehicle passage through a PassChannel as a session holding the triggering events, the
 * resolved passport and vehicle data, free-form attributes and a state that moves from PENDING to
 * PROCESSING and on to payment, dialog, cancel or leave states. start() moves PENDING to
 * PROCESSING, requests any missing captures, registers the shared default listener and hands the
 * session to its channel; reStart() does the same from CANCELED but captures nothing. Every
 * setSessionState change is passed synchronously to the registered listeners. The default listener
 * reacts by stamping times, shortening the timeout, writing or deleting a charge cache row,
 * preparing a cancel record, relaying dialog results to a LAN host and lowering a raised barrier.
 * Validity depends only on time: the creation time plus a sliding sessionTimeoutMills.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.conn.udp.net.LanPassChannelHandleAction;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkLocalPassDataCache;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkVisitAuth;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateSupport;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.CarArrivedEvent;
import com.brasavo.carpark.event.app.CarLeftEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.app.SessionCreatedEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.event.equipment.VehicleTypeEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.pass.filter.SavePassDataFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.PassSessionData;
import com.brasavo.carpark.vo.SavePassData;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 车辆通行会话，控制车辆通行的过程
 */
public class PassSession {

    /**
     * Called on whichever thread changed the state, after the new state is stored; an exception
     * thrown here is logged by fireSessionStateChange and does not stop the remaining listeners.
     */
    public static interface SessionStateChangeListener extends EventListener {

        /**
         * 通行会话状态改变
         *
         * @param session  通行会话
         * @param oldState 旧状态
         * @param newState 新状态
         */
        public void sessionStateChanged(PassSession session,
                                        SessionState oldState, SessionState newState);
    }

    /**
     * isFinished treats CANCELED and the three leave states as finished; start() only accepts
     * PENDING and reStart() only accepts CANCELED as the starting state.
     */
    public enum SessionState {

        /**
         * 空状态
         */
        PENDING,

        /**
         * 通行处理中
         */
        PROCESSING,

        /**
         * 等待收费
         */
        WAIT_PAY,

        /**
         * 确认通行对话框打开
         */
        OPEN_DIALOG,

        /**
         * 已取消通行
         */
        CANCELED,

        /**
         * 等待车辆离开
         */
        WAIT_CAR_LEAVE,

        /**
         * 车辆离开中
         */
        CAR_LEAVING,

        /**
         * 车辆已经离开
         */
        CAR_LEFT
    }

    /**
     * Process-wide counter, so the first session gets id 1 and ids are unique only within one JVM
     * run; they start over after a restart.
     */
    private static AtomicLong sessionIds = new AtomicLong(0);
    /**
     * Ten minutes, measured from createdTimeMills rather than from the last activity.
     */
    public static final int DEFAULT_SESSION_TIMEOUT_MILLS = 600000;
    /**
     * 会话属性: 等待扫码支付结果的ISO卡持卡人(RegisteUser)
     */
    public static final String SESSION_USER = "SESSION_USER";


    /**
     * Volatile so lock-free readers such as isFinished see the latest value; writers go through
     * sessionStateSetLock so the read-then-write in start and reStart cannot interleave with
     * setSessionState.
     */
    private volatile SessionState sessionState;
    private Object sessionStateSetLock = new Object();
    private long sessionId;
    /**
     * Taken from the service context clock, not System.currentTimeMillis; all timeout arithmetic
     * uses this same clock.
     */
    private final long createdTimeMills;
    /**
     * An offset from createdTimeMills, not an absolute time; resetSessionTimeoutMills and
     * contineWhenless rewrite it as (now - created + extra).
     */
    private int sessionTimeoutMills;
    private final PassChannel passChannel;
    /**
     * ConcurrentHashMap rejects null keys and values, so setAttribute with a null value throws
     * NullPointerException; use removeAttribute to clear an entry.
     */
    private final Map<String, Object> attributes;
    /**
     * A concurrent queue lets listeners be added or removed while fireSessionStateChange iterates;
     * it does not reject duplicates, so a listener added twice is called twice.
     */
    private final ConcurrentLinkedQueue<SessionStateChangeListener> sessionStateChangeListeners;


    private volatile ReadPassportNumberEvent readPassportNumberEvent;
    private volatile CarArrivedEvent carArrivedEvent;
    private CarLeftEvent carLeftEvent;
    private volatile PlateRecognizedEvent plateRecognizedEvent;

    private CarparkPassport databasePassport;
    private CarparkPassportType databasePassportType;
    private CarparkPassport passport;
    private CarparkPassportType passportType;
    private CarparkCarType carType;
    private CarparkCarOwner carOwner;

    private CarparkVisitAuth visitCar;

    private VehicleTypeEvent vehicleTypeEvent;

    /**
     * Cleared, together with reDisplayPayMsg1Task, when the session becomes CANCELED.
     */
    private String dsiplay1MsgWhenMoney;
    /**
     * Cancelled with interruption and set to null by the default listener on CANCELED.
     */
    private ScheduledFuture<?> reDisplayPayMsg1Task;
    /**
     * These three exception-code collections are only stored and returned here; this class never
     * reads them.
     */
    private Collection<Integer> confirmPassExceptions;
    private Collection<Integer> forbidPassExceptions;
    private Collection<Integer> allowPassExcetpions;
    /**
     * Set only by createTempSession; the constructor treats temporary sessions like any other,
     * including the SessionCreatedEvent.
     */
    private boolean tempSession = false;

    private PassFilter confirmPassFilter;
    private PassFilter chargeFilter;
    /**
     * Returned as the AtomicLong itself, so callers can compare-and-set on it directly; it starts
     * at 0.
     */
    private volatile AtomicLong handlePaySuccessAdviceMills = new AtomicLong(0);
    /**
     * Exposed through getExeFilterLock for callers to synchronize on; nothing in this class locks
     * it.
     */
    private final Object exeFilterLock=new Object();

    /**
     * Id of the CarparkLocalPassDataCache row written when an exit dialog opens with a cash
     * charge; on CANCELED the default listener clears it and deletes that row.
     */
    private Long saveDataCacheId;
    /**
     * Package-private so the static default listener can assign it on OPEN_DIALOG;
     * doSaveCancelPassRecrodIfExist consumes it once and resets it to null.
     */
    KeyValueEntry<CarparkCancelPassRecord, Collection<String>> openDialogCacnelRecord = null;

    /**
     * System wall-clock time, unlike createdTimeMills, which comes from the service context clock.
     */
    private long createSysMills;
    private Long eventPassId;

    public long getCreateSysMills() {
        return createSysMills;
    }

    public Object getExeFilterLock() {
        return exeFilterLock;
    }

    /**
     * The session still gets a new id and still fires SessionCreatedEvent from the constructor;
     * the flag is set only after that event has gone out.
     */
    public static PassSession createTempSession(PassChannel passChannel) {

        PassSession s = new PassSession(passChannel);
        s.tempSession = true;
        return s;
    }

    public boolean isTempSession() {
        return tempSession;
    }

    public PassFilter getConfirmPassFilter() {
        return confirmPassFilter;
    }

    public void setConfirmPassFilter(PassFilter confirmPassFilter) {
        this.confirmPassFilter = confirmPassFilter;
    }

    public KeyValueEntry<CarparkCancelPassRecord, Collection<String>> getOpenDialogCacnelRecord() {
        return openDialogCacnelRecord;
    }

    /**
     * Drops the pending cancel record without saving it, so a later doSaveCancelPassRecrodIfExist
     * does nothing.
     */
    public void removeCancelPassRecord() {
        this.openDialogCacnelRecord = null;
    }


    /**
     * Iterates the concurrent queue without a lock and catches each listener's exception
     * separately, logging it with an empty message.
     */
    private void fireSessionStateChange(SessionState oldState,
                                        SessionState newState) {
        for (SessionStateChangeListener l : sessionStateChangeListeners) {
            try {
                l.sessionStateChanged(this, oldState, newState);
            } catch (Exception ex) {
                LogUtil.getLog().error("", ex);
            }
        }
    }

    /**
     * A null listener is ignored silently; nothing checks whether the listener is already
     * registered.
     */
    public void addSessionStateChangeListener(SessionStateChangeListener l) {
        if (l != null)
            this.sessionStateChangeListeners.offer(l);
    }

    public boolean containsSessionStateChangeListener(SessionStateChangeListener l) {
        if (l != null)
            return this.sessionStateChangeListeners.contains(l);
        return false;
    }

    public void removeSessionStateChangeListener(SessionStateChangeListener l) {
        this.sessionStateChangeListeners.remove(l);
    }

    /**
     * Every field is initialised before SessionCreatedEvent is thrown, because the event carries
     * this half-built object to listeners synchronously. They see PENDING state and no events yet.
     * A failure in dispatch is logged, and construction still succeeds.
     */
    protected PassSession(PassChannel passChannel) {
        this.passChannel = passChannel;
        this.createdTimeMills = ServiceUtil
                .getServiceContext().currentTimeMillis();
        this.sessionId = sessionIds.incrementAndGet();
        this.attributes = new ConcurrentHashMap<String, Object>();

        this.sessionStateChangeListeners = new ConcurrentLinkedQueue<SessionStateChangeListener>();
        this.sessionState = SessionState.PENDING;
        this.sessionTimeoutMills = DEFAULT_SESSION_TIMEOUT_MILLS;

        this.createSysMills = System.currentTimeMillis();
        try {
            ServiceUtil.getServiceContext().getCarparkEventListenerManager()
                    .syncThrowEvent(new SessionCreatedEvent(passChannel, this));
        } catch (Exception ex) {
            ServiceLog.getLog().warn("dispatch SessionCreatedEvent error!", ex);
        }
    }

    /**
     * Example: created at 1000 with the default 600000 ms timeout, the session is valid through
     * 600999 and invalid from 601000 on, because the comparison is >=.
     */
    public boolean isValid() {
        long currentTimeMills = ServiceUtil
                .getServiceContext().currentTimeMillis();
        if (currentTimeMills - this.createdTimeMills >= this.sessionTimeoutMills) {

            return false;
        }
        return true;
    }

    /**
     * 通行已结束: 已取消, 或已放行(等待车辆离开、车辆离开中、车辆已经离开)
     */
    public boolean isFinished() {
        // Reads the volatile field once so that all four comparisons test the same value.
        SessionState state = this.sessionState;
        return state == SessionState.CANCELED || state == SessionState.WAIT_CAR_LEAVE
                || state == SessionState.CAR_LEAVING || state == SessionState.CAR_LEFT;
    }

    /**
     * Extends only when fewer than lessSec seconds remain, and then sets the end to now plus
     * continueSes seconds. Example: created 0, timeout 600000, now 590000, lessSec 30: 10000 <
     * 30000, so with continueSes 60 the timeout becomes 650000. An already expired session also
     * qualifies, since its remaining time is negative.
     */
    public void contineWhenless(int lessSec, int continueSes) {
        long currentTimeMills = ServiceUtil
                .getServiceContext().currentTimeMillis();

        long timeoutEndMills = this.createdTimeMills + this.sessionTimeoutMills;
        if (timeoutEndMills - currentTimeMills < lessSec * 1000) {
            this.sessionTimeoutMills = (int) (currentTimeMills
                    - this.createdTimeMills + continueSes * 1000);
        }

    }

    public long getCreatedTimeMills() {
        return createdTimeMills;
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public PassChannel getPassChannel() {
        return passChannel;
    }

    public int getSessionTimeoutMills() {
        return sessionTimeoutMills;
    }

    /**
     * A negative argument is clamped to 0, which makes the session expire at once. Example:
     * created 1000, now 5000, timeoutMills 2000 gives 6000, so isValid turns false at 7000. The
     * result is narrowed to int.
     */
    public void resetSessionTimeoutMills(int timeoutMills) {
        if (timeoutMills < 0) {
            timeoutMills = 0;
        }
        this.sessionTimeoutMills = (int) (ServiceUtil
                .getServiceContext().currentTimeMillis()
                - this.createdTimeMills + timeoutMills);
    }

    /**
     * The swap happens under the lock, but listeners are notified after it is released, so
     * listener code never runs while the lock is held. Setting the state it already has fires
     * nothing.
     */
    public void setSessionState(SessionState state) {
        if (state == null) {
            throw new NullPointerException("SessionState is null!");
        }

        SessionState old;
        synchronized (this.sessionStateSetLock) {
            old = this.sessionState;
            this.sessionState = state;
        }
        if (old != state) {
            fireSessionStateChange(old, this.sessionState);
        }
    }

    /**
     * Unchecked cast: a caller asking for the wrong type gets a ClassCastException at its own
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) this.attributes.get(name);
    }

    /**
     * Enumerates the live key set of the concurrent map; keys added or removed during the
     * enumeration may or may not appear.
     */
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(this.attributes.keySet());
    }

    @SuppressWarnings("unchecked")
    public <T> T removeAttribute(String name) {
        return (T) this.attributes.remove(name);
    }

    public void setAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    public void clearAllAttributes() {
        this.attributes.clear();
    }

    public ReadPassportNumberEvent getReadPassportNumberEvent() {
        return readPassportNumberEvent;
    }

    public void setReadPassportNumberEvent(
            ReadPassportNumberEvent readPassportNumberEvent) {
        this.readPassportNumberEvent = readPassportNumberEvent;
    }

    public CarArrivedEvent getCarArrivedEvent() {
        return carArrivedEvent;
    }

    public void setCarArrivedEvent(CarArrivedEvent carArrivedEvent) {
        this.carArrivedEvent = carArrivedEvent;
    }

    public CarLeftEvent getCarLeftEvent() {
        return carLeftEvent;
    }

    public void setCarLeftEvent(CarLeftEvent carLeftEvent) {
        this.carLeftEvent = carLeftEvent;
    }

    public PlateRecognizedEvent getPlateRecognizedEvent() {
        return plateRecognizedEvent;
    }

    public void setPlateRecognizedEvent(
            PlateRecognizedEvent plateRecognizedEvent) {
        this.plateRecognizedEvent = plateRecognizedEvent;
    }

    public CarparkPassport getDatabasePassport() {
        return databasePassport;
    }

    public void setDatabasePassport(CarparkPassport databasePassport) {
        this.databasePassport = databasePassport;
    }

    public CarparkPassportType getDatabasePassportType() {
        return databasePassportType;
    }

    public void setDatabasePassportType(
            CarparkPassportType databasePassportType) {
        this.databasePassportType = databasePassportType;
    }

    public CarparkPassport getPassport() {
        return passport;
    }

    public void setPassport(CarparkPassport passport) {
        this.passport = passport;
    }

    public CarparkPassportType getPassportType() {
        return passportType;
    }

    public void setPassportType(CarparkPassportType passportType) {
        this.passportType = passportType;
    }

    public CarparkCarType getCarType() {
        return carType;
    }

    public void setCarType(CarparkCarType carType) {
        this.carType = carType;
    }

    public CarparkCarOwner getCarOwner() {
        return carOwner;
    }

    public void setCarOwner(CarparkCarOwner carOwner) {
        this.carOwner = carOwner;
    }

    /**
     * True for either kind of far-distance read: an OBU medium or an ID reader configured for long
     * range.
     */
    public boolean isFarDistanceReader() {
        if (isRsuReader() || isIdFarDistanceReader())
            return true;
        return false;
    }

    /**
     * Decided only by the media type of the detected pass event behind the passport read; false
     * when either event is missing.
     */
    public boolean isRsuReader() {
        ReadPassportNumberEvent e = this.readPassportNumberEvent;
        if (e != null && e.getDetectedPassEvent() != null
                && e.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU)
            return true;
        return false;
    }

    /**
     * True only when the passport medium type is 1 and the source equipment's "read_distance"
     * config equals "3". The equipment and its config are dereferenced without null checks.
     */
    public boolean isIdFarDistanceReader() {
        boolean farDistanceReader = false;
        ReadPassportNumberEvent e = this.readPassportNumberEvent;
        if (e != null && e.getPassportMediumType() == 1
                && e.getDetectedPassEvent() != null) {
            Equipment eq = e.getDetectedPassEvent().getSource();
            EquipmentConfig config = eq.getEquipmentConfig();
            String v = config.getConfigValue("read_distance");
            farDistanceReader = "3".equals(v);
        }
        return farDistanceReader;

    }


    /**
     * Set by the default listener on first entry into CANCELED and CAR_LEAVING respectively, using
     * the service clock; reStart does not clear them.
     */
    Long cancelMills;
    Long carLeavingMills;

    public Long getCancelMills() {
        return cancelMills;
    }

    public Long getCarLeavingMills() {
        return carLeavingMills;
    }

    /**
     * A single static instance shared by all sessions and added by start(); it takes the session
     * from its argument and keeps no state of its own.
     */
    private static SessionStateChangeListener defaultSateChageL = new SessionStateChangeListener() {

        @Override
        public void sessionStateChanged(PassSession p, SessionState oldState, SessionState newState) {

            try {
                // The else-if means one transition stamps at most one of the two times, and
                // re-entering the same state does not overwrite the stamp.
                if (oldState != SessionState.CANCELED && newState == SessionState.CANCELED) {
                    p.cancelMills = ServiceUtil.getServiceContext().currentTimeMillis();
                } else if (oldState != SessionState.CAR_LEAVING && newState == SessionState.CAR_LEAVING) {
                    p.carLeavingMills = ServiceUtil.getServiceContext().currentTimeMillis();
                }
                // These flags are never removed here, so they record that the session has ever
                // been in OPEN_DIALOG or WAIT_PAY.
                if (newState == SessionState.OPEN_DIALOG) {
                    p.setAttribute("CONFIRMDIALOG", Boolean.TRUE);
                } else if (newState == SessionState.WAIT_PAY) {
                    p.setAttribute("SESSION_WAITPING", Boolean.TRUE);
                }
                try {
                    // Applies when leaving PROCESSING for any state but CANCELED, on a non-manual
                    // read that has a plate event, a user scan or a near reader. It asks the
                    // application service to close the confirm dialog for this channel and
                    // passport. On deploy types other than 1 it also tells other hosts when the
                    // new state is OPEN_DIALOG or WAIT_PAY.
                    if (oldState == SessionState.PROCESSING
                            && p.getReadPassportNumberEvent() != null
                            && !p.getReadPassportNumberEvent().isManualTrigger()
                            && (p.getReadPassportNumberEvent().getPlateRecognizedEvent() != null
                            || p.getPlateRecognizedEvent() != null
                            || p.getReadPassportNumberEvent().isUserScan()
                            || !p.isFarDistanceReader())

                            && newState != SessionState.CANCELED) {
                        ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                        applicationService.closeConfirmDialogWithout(p.getPassChannel().getChannelNo()
                                , p.getReadPassportNumberEvent().getPassportNumber()
                                , p.getReadPassportNumberEvent().getPassportMediumType(), null);
                        if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1) {
                            if (newState == SessionState.OPEN_DIALOG
                                    || newState == SessionState.WAIT_PAY) {
                                applicationService.notifyOtherHostsHandling(p.getPassChannel().getChannelNo()
                                        , p.getReadPassportNumberEvent().getPassportNumber()
                                        , p.getReadPassportNumberEvent().getPassportMediumType());
                            }
                        }

                    }
                } catch (Exception ex) {
                    ServiceLog.getLog().warn("", ex);
                }
                // When an operator resolves the dialog in the GUI by OK or by cancel, and the
                // channel is managed through a LAN host, the same decision is relayed to that
                // host's session.
                if (oldState == SessionState.OPEN_DIALOG
                        && (newState == SessionState.CANCELED
                        || newState == SessionState.WAIT_CAR_LEAVE//open door need inform,
                )
                        && (p.getAttribute("GUI_MAN_CANCEL") != null
                        || p.getAttribute("GUI_OK") != null)) {
                    final HostSate hostSate = p.getPassChannel().getLanConnectManageHostState();
                    if (hostSate != null) {
                        // The remote session id is stored per host under this prefix plus the host
                        // number; when it is missing or empty nothing is sent.
                        String remoteSessionId = p.getAttribute("SLAVE_HOST_SESSIONID_" + hostSate.getHostNo());
                        if (remoteSessionId != null && remoteSessionId.length() > 0) {
                            ApplicationService appSerivce = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                            UserSession userSession = appSerivce.getUserSession();
                            if (userSession != null && userSession.getUser() != null) {
                                Map<String, String> paramMap = new HashMap<>();
                                paramMap.put("channelNo", p.getPassChannel().getChannelNo());
                                paramMap.put("passSessionId", remoteSessionId);
                                // CANCELED maps to "cancelPass", and the only other state reaching
                                // here, WAIT_CAR_LEAVE, maps to "okPass".
                                paramMap.put("optionType", newState == SessionState.CANCELED ? "cancelPass" : "okPass");
                                paramMap.put("opUserCode", userSession.getUser().getUser_code());
                                paramMap.put("opUserName", userSession.getUser().getUser_name());
                                if (userSession.getDutyNumber() != null) {
                                    paramMap.put("dutyNumber", userSession.getDutyNumber().getDuty_no());
                                }
                                PassSessionData passSessionData = null;
                                // Only an OK pass carries saved data. The record time is sent as
                                // an offset from this session's creation, e.g. saved at 5300 in a
                                // session created at 5000 is sent as 300, and a negative offset is
                                // left out.
                                if (newState == SessionState.WAIT_CAR_LEAVE) {
                                    passSessionData = new PassSessionData();

                                    Long savedRecordMills = p.getAttribute("SAVED_PASSRECORD_MILLS");
                                    if (savedRecordMills != null) {
                                        long relativeMills = savedRecordMills - p.getCreatedTimeMills();
                                        if (relativeMills >= 0) {
                                            passSessionData.setSavedPassRecordMills(relativeMills);
                                        }
                                    }
                                    List<CarparkPassRecord> passRecordList = p.getAttribute("SAVED_PASSRECORD_LIST");
                                    passSessionData.setPassRecordList(passRecordList);

                                    Cost cost = p.getAttribute("pass_cost");
                                    if (cost != null) {
                                        passSessionData.setCost(cost);
                                    }
                                }

                                // The call returns a future; its completion listener only logs,
                                // and the timeout callback does nothing, so a failed relay never
                                // changes this session's state.
                                OperationFuture<KeyValueEntry<String, String>> passOptionFuture = LanPassChannelHandleAction
                                        .doLanConfirmPassOption(hostSate.getHostNo(), hostSate.getLanSocketAddress()
                                                , paramMap, passSessionData);
                                // Channel name, plate and action text are captured as final locals
                                // before the asynchronous callback, so the log messages show the
                                // values from this moment.
                                final String channelName = p.getPassChannel().getChannel().getChannel_name();
                                final String passPlate = p.getPassPlate();
                                final String comx = newState == SessionState.CANCELED ? "取消放行" : "确认放行";
                                passOptionFuture.addCompleteListener(new OperationFuture.CompleteListener<KeyValueEntry<String, String>>() {
                                    @Override
                                    public void waitCompleteTimeout() {
                                    }

                                    @Override
                                    public void operationComplete(OperationFuture<KeyValueEntry<String, String>> future) {
                                        if (future.getException() != null) {
                                            ServiceLog.getLog().warn("向主机：" + hostSate.getHostNo()
                                                    + "[" + hostSate.getLanSocketAddress() + "]: 发送通道" + channelName
                                                    + "," + passPlate + comx + "操作异常！原因：" + future.getException().getMessage());
                                        } else {
                                            KeyValueEntry<String, String> result = future.getResult();
                                            if (result == null) {
                                                ServiceLog.getLog().warn("向主机：" + hostSate.getHostNo()
                                                        + "[" + hostSate.getLanSocketAddress() + "]: 发送通道" + channelName
                                                        + "," + passPlate + comx + "操作异常！原因超时");
                                            } else {
                                                // A null result is logged as a timeout; any result
                                                // key other than "SUCCESS" is logged together with
                                                // the value returned by the host.
                                                if (!"SUCCESS".equals(result.getKey())) {
                                                    ServiceLog.getLog().warn("向主机：" + hostSate.getHostNo()
                                                            + "[" + hostSate.getLanSocketAddress() + "]: 发送通道" + channelName
                                                            + "," + passPlate + comx + "操作异常！原因: " + result.getValue());
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                        }
                    }
                }
                // Leaving PROCESSING for any state except WAIT_CAR_LEAVE takes the plate event's
                // pending task list out of the timeout pool and runs its tasks asynchronously.
                if (oldState == SessionState.PROCESSING
                        && newState != SessionState.WAIT_CAR_LEAVE) {
                    PlateRecognizedEvent plateEvent = p.getPlateRecognizedEvent();
                    if (plateEvent != null) {
                        LinkedList<CarparkDispatchTask> taskL = plateEvent.getRegRecordAndPicTaskList();
                        if (taskL != null) {
                            ServiceUtil.getServiceContext().getTimeoutObjectPool()
                                    .removeObject(taskL);
                            plateEvent.asyncExeTask();
                        }
                    }
                }
            } catch (Exception ex) {
                ServiceLog.getLog().warn("", ex);
            }
            // A car leaving or gone only ever shortens the timeout. CAR_LEFT always uses 60 s.
            // CAR_LEAVING uses the channel's CHANNEL_PASS_SUCCESS_TIMEOUT_SEC strategy, or 60 s if
            // it is blank or not a number. A manual trigger forces 60 s, and a ground-sense
            // arrival with no car-left event gets at least 20 minutes.
            if (newState == SessionState.CAR_LEAVING
                    || newState == SessionState.CAR_LEFT) {

                int newtimeoutMills = 60 * 1000;
                if (newState != SessionState.CAR_LEFT) {
                    try {
                        String sv = ServiceUtil.getServiceContext()
                                .getDBConfigCache()
                                .getChannelStrategyValue(p.getPassChannel().getChannelNo(),
                                        "CHANNEL_PASS_SUCCESS_TIMEOUT_SEC");
                        if (sv != null && sv.length() > 0) {
                            int t = Integer.parseInt(sv);
                            // The strategy value is clamped to 10..1200 seconds; for example "5"
                            // becomes 10 s and "5000" becomes 1200 s.
                            if (t < 10) {
                                t = 10;
                            } else if (t > 20 * 60) {
                                t = 20 * 60;
                            }
                            newtimeoutMills = t * 1000;
                        }
                    } catch (Exception ex) {
                    }
                    if (p.getReadPassportNumberEvent() != null && p.getReadPassportNumberEvent().isManualTrigger()) {
                        newtimeoutMills = 1000 * 60;
                    } else if (p.getCarArrivedEvent() != null
                            && p.getCarArrivedEvent().getOriginalSourceType() == CarArrivedEvent.OriginalSourceType.GROUND_SENSE
                            && p.getCarLeftEvent() == null) {
                        int groundSenseMills = 20 * 60 * 1000;
                        if (newtimeoutMills < groundSenseMills) {
                            newtimeoutMills = groundSenseMills;
                        }
                    }
                }

                // The candidate is applied only when it is smaller than the current timeout.
                // Example: created 0, now 30000, current 600000, new 60000: candidate 90000 <
                // 600000, so the session now ends at 90000.
                long sessionTimeoutMills = (int) (ServiceUtil
                        .getServiceContext().currentTimeMillis()
                        - p.createdTimeMills + newtimeoutMills);
                if (sessionTimeoutMills < p.sessionTimeoutMills) {
                    p.resetSessionTimeoutMills(newtimeoutMills);
                }

            } else if (newState == SessionState.CANCELED) {
                // The cache id is cleared before the delete, so a later cancel will not delete
                // again. With the EXIT_CANCEL attribute the row is deleted on this thread;
                // otherwise on the worker pool. A failed delete is only logged.
                Long saveCacheId = p.getSaveDataCacheId();
                if (saveCacheId != null) {
                    p.setSaveDataCacheId(null);
                    if (p.getAttribute("EXIT_CANCEL") != null) {
                        //取消计费
                        try {
                            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
                                    .getServiceContext().getService(
                                            CommonDaoService.class);
                            commonDaoService.delete(new SearchParam(
                                    commonDaoService
                                            .getTableName(CarparkLocalPassDataCache.class))
                                    .addEQ("id", saveCacheId));

                        } catch (Exception ex) {
                            ServiceLog.getLog().warn("取消计费操作失败", ex);
                        }
                    } else {
                        ServiceUtil.getServiceContext().getWorkThreadPool()
                                .submit(new Runnable() {
                                    public void run() {
                                        try {
                                            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
                                                    .getServiceContext()
                                                    .getService(
                                                            CommonDaoService.class);
                                            commonDaoService.delete(new SearchParam(
                                                    commonDaoService
                                                            .getTableName(CarparkLocalPassDataCache.class))
                                                    .addEQ("id", saveCacheId));

                                        } catch (Exception ex) {
                                            ServiceLog.getLog().warn("取消计费操作失败", ex);
                                        }
                                    }
                                });
                    }
                }

                // Stops the repeated pay message: clears its text and cancels the scheduled
                // re-display with interruption, ignoring any exception from cancel.
                p.setDsiplay1MsgWhenMoney(null);
                ScheduledFuture<?> redisplayTask = p
                        .getReDisplayPayMsg1Task();
                if (redisplayTask != null) {
                    try {
                        redisplayTask.cancel(true);
                    } catch (Exception ex) {
                    }
                    p.setReDisplayPayMsg1Task(null);
                }
                // Cancel timeout choices: 5 min by default, 1 s after a manual trigger, and for
                // ground-sense arrivals 15 s once the car has left or 20 min before it has. The
                // parking-full flag sets 60 min on non-manual sessions and overrides the
                // ground-sense values.
                int newtimeoutMills = 5 * 60 * 1000;
                if (p.getReadPassportNumberEvent() != null && p.getReadPassportNumberEvent().isManualTrigger()) {
                    newtimeoutMills = 1000;
                } else {
                    if (p.getCarArrivedEvent() != null
                            && p.getCarArrivedEvent().getOriginalSourceType() == CarArrivedEvent.OriginalSourceType.GROUND_SENSE) {
                        if (p.getCarLeftEvent() != null) {
                            newtimeoutMills = 15 * 1000;
                        } else {
                            newtimeoutMills = 20 * 60 * 1000;
                        }
                    }
                    //status is full
                    if (p.getAttribute("PARKING_FULL_QUEUE_FLAG") != null) {
                        newtimeoutMills = 60 * 60 * 1000;
                    }
                }
                // As with leaving, the candidate is applied only if shorter. A fresh session with
                // the default 600000 ms and the 60 min parking-full value is left unchanged,
                // because the candidate exceeds the current timeout.
                long sessionTimeoutMills = (int) (ServiceUtil
                        .getServiceContext().currentTimeMillis()
                        - p.createdTimeMills + newtimeoutMills);
                if (sessionTimeoutMills < p.sessionTimeoutMills) {
                    p.resetSessionTimeoutMills(newtimeoutMills);
                }

            } else if (newState == SessionState.OPEN_DIALOG) {
                // On the first dialog of a non-manual session on an exit channel, with deploy type
                // other than 1 and a cash charge above 0, the pass data is serialised to JSON and
                // saved as a cache row. The row id is kept so that a cancel can delete the row.
                String passSaveDataCache = null;
                try {
                    if (p.getSaveDataCacheId() == null
                            && p.getReadPassportNumberEvent() != null
                            && !p.getReadPassportNumberEvent().isManualTrigger()
                            && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()
                            != 1) {
                        ChannelArea channelArea = p.getAttribute("channelArea");
                        if (channelArea != null && channelArea.getExitAreas() != null
                                && !channelArea.getExitAreas().isEmpty()) {//exit
                            Cost cost = p.getAttribute("pass_cost");
                            if (cost != null && cost.getCash().doubleValue() > 0) {

                                PassFilter saveFilter = ServiceUtil.getServiceContext()
                                        .getPassFilterChain().getSavePassDataFilter();
                                if (saveFilter != null
                                        && saveFilter instanceof SavePassDataFilter) {

                                    SavePassData saveData = ((SavePassDataFilter) saveFilter).createSavePassData(p);
                                    // The plate task list and dispatch time are cleared before
                                    // serialising, so the cached JSON does not include them.
                                    saveData.setRegPlateTaskList(null);
                                    saveData.setDispathServerTimeMills(0L);

                                    String jon = GsonBuilder.create().toJson(saveData);
                                    CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
                                            .getServiceContext().getService(
                                                    CommonDaoService.class);

                                    CarparkLocalPassDataCache pc = new CarparkLocalPassDataCache();
                                    Date now = ServiceUtil.getNow();

                                    pc.setId(commonDaoService.getSequece("ck_carpark_local_pass_data_cache_seq"));
                                    pc.setPass_save_data(jon);
                                    pc.setCreated_time(now);
                                    pc.setLast_updated_time(now);
                                    pc.setCarpark_id(ServiceUtil
                                            .getServiceContext().getCarparkId());
                                    pc.setProject_id(ServiceUtil
                                            .getServiceContext().getProjectId());
                                    // The JSON is kept in a local variable so the catch block can
                                    // log its UTF-8 byte length and content if the insert fails.
                                    passSaveDataCache = jon;
                                    commonDaoService.insert(pc);
                                    // The id is stored only after the insert succeeds; if it
                                    // throws, saveDataCacheId stays null and the next OPEN_DIALOG
                                    // tries again.
                                    p.setSaveDataCacheId(pc.getId());

                                } else {
                                    ServiceLog.getLog().warn("saveFilter不是SavePassDataFilter的实例！请处理" + saveFilter);
                                }


                            }
                        }
                    }
                } catch (Exception ex) {
                    ServiceLog.getLog().warn("创建收费缓存异常", ex);
                    if (passSaveDataCache != null) {
                        try {
                            ServiceLog.getLog().warn("数据字节长度:"
                                    + passSaveDataCache.getBytes("UTF-8").length + ", 数据:"
                                    + passSaveDataCache, ex);
                        } catch (Exception e) {
                        }
                    }
                }
                // A cancel record is prepared once per session, for non-manual reads on a channel
                // with either exit or entrance areas; exit areas are checked first. It is held
                // until doSaveCancelPassRecrodIfExist saves it or removeCancelPassRecord drops it.
                try {
                    if (p.getOpenDialogCacnelRecord() == null
                            && p.getReadPassportNumberEvent() != null
                            && !p.getReadPassportNumberEvent().isManualTrigger()) {
                        ChannelArea channelArea = p.getAttribute("channelArea");
                        if (channelArea != null) {
                            if (channelArea.getExitAreas() != null
                                    && !channelArea.getExitAreas().isEmpty()) {//exit
                                RecordSaveService r = (RecordSaveService) ServiceUtil
                                        .getServiceContext().getService(RecordSaveService.class);
                                KeyValueEntry<CarparkCancelPassRecord, Collection<String>> kv = r.createCancelPassRecrod(p);
                                p.openDialogCacnelRecord = kv;
                            } else if (channelArea.getEnterAreas() != null
                                    && !channelArea.getEnterAreas().isEmpty()) {
                                RecordSaveService r = (RecordSaveService) ServiceUtil
                                        .getServiceContext().getService(RecordSaveService.class);
                                KeyValueEntry<CarparkCancelPassRecord, Collection<String>> kv = r.createCancelPassRecrod(p);
                                p.openDialogCacnelRecord = kv;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ServiceLog.getLog().warn("创建取消记录异常", ex);
                }
                // Only the PROCESSING to OPEN_DIALOG transition runs the stored filter, and it
                // runs on the worker pool so the state change is not blocked; filter errors are
                // only logged.
                if (oldState == SessionState.PROCESSING) {
                    //run the filter stored on this session asynchronously
                    Object obj = p.getAttribute("AFTER_CONFIRM_DO_NOSENSE_PAY_FILTER");
                    if (obj != null && obj instanceof PassFilter) {
                        PassFilter passFilter0 = (PassFilter) obj;
                        PassSession passSession = p;
                        ServiceUtil.getServiceContext().getWorkThreadPool()
                                .submit(new Runnable() {
                                    public void run() {
                                        try {
                                            passFilter0.doFilter(passSession);
                                        } catch (Exception ex) {
                                            ServiceLog.getLog().error(ex.getMessage(), ex);
                                        }
                                    }
                                });
                    }
                }
                // For a non-manual, plate-recognised session whose cost including arrears is above
                // 0 on a channel with CHANNEL_DIALOG_WHEN_GATE_OPENED set to "1", every equipment
                // of type 9 is examined.
                if (p.getReadPassportNumberEvent() != null
                        && !p.getReadPassportNumberEvent().isManualTrigger()
                        && p.getPlateRecognizedEvent() != null) {
                    Cost cost = p.getAttribute("pass_cost");
                    if (cost != null && cost.getCashAndArrears().doubleValue() > 0) {
                        String v = ServiceUtil.getServiceContext()
                                .getDBConfigCache().getChannelStrategyValue(p.getPassChannel().getChannelNo(), "CHANNEL_DIALOG_WHEN_GATE_OPENED");
                        if ("1".equals(v)) {
                            //判断道闸是打开的，则发落闸命令
                            List<Equipment> list = p.getPassChannel().getEquipmentList(9);
                            if (list != null && !list.isEmpty()) {
                                for (Equipment equipment : list) {
                                    EquipmentAction roadGateAction = equipment.getEquipmentAction();
                                    // The pole is lowered only when the barrier is working,
                                    // supports lowering and is not held always-open. It must also
                                    // report its own state, be raised in place, and the channel
                                    // must have no managing LAN host.
                                    if (roadGateAction instanceof RoadBarrierAction
                                            && roadGateAction.isWorkingProperly()) {
                                        RoadBarrierAction roadGateAction0 = (RoadBarrierAction) roadGateAction;
                                        if (roadGateAction0.isSupportDownPole()) {
                                            if ((!(roadGateAction instanceof AlwaysOpenAction)) || !((AlwaysOpenAction) roadGateAction).isAlwaysOpen()) {
                                                if (roadGateAction instanceof RoadBarrierStateSupport
                                                        && ((RoadBarrierStateSupport) roadGateAction).isSupportBarrierStateDetected()) {
                                                    if (roadGateAction.getEquipmentState() == EquipmentState.BARRIER_RAISED_IN_PLACE) {//is open
                                                        if (p.getPassChannel().getLanConnectManageHostState() == null) {//master do down pole
                                                            ServiceLog.getLog().info("识别到车辆: " + p.getPlateRecognizedEvent().getPlateNumber()
                                                                    + "产生了费用，这个时候检测到道闸杆是开着的，这将发送道闸落杆信号");
                                                            roadGateAction0.doDownPoleAction();
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


            }
        }
    };

    /**
     * Consumes the pending record once: it reads the field, sets it to null and only then saves,
     * so repeated calls save it at most once. The message is appended to the exit remark when
     * there is an exit time, otherwise to the entrance remark, separated by a comma and limited to
     * 100 through the ServiceUtil helpers.
     */
    public void doSaveCancelPassRecrodIfExist(final boolean manualCacnel, boolean asyn) {
        final KeyValueEntry<CarparkCancelPassRecord, Collection<String>> kv = this.openDialogCacnelRecord;
        if (kv == null || kv.getKey() == null) {
            return;
        }
        this.openDialogCacnelRecord = null;
        CarparkCancelPassRecord r = kv.getKey();
        String msg = manualCacnel ? "值班员取消" : "值班员超时未处理，系统自动取消";
        if (r.getExit_time() != null) {
            String exit_remark0 = r.getExit_remark();
            if (exit_remark0 != null && exit_remark0.length() > 0) {
                r.setExit_remark(ServiceUtil.getDBString(exit_remark0 + "，" + msg, 100));
            } else {
                r.setExit_remark(msg);
            }
        } else {
            String enter_remark0 = r.getEnter_remark();
            if (enter_remark0 != null && enter_remark0.length() > 0) {
                r.setEnter_remark(ServiceUtil.getString(enter_remark0 + "，" + msg, 100));
            } else {
                r.setEnter_remark(msg);
            }
        }
        // With asyn set, the save runs on the worker pool and this method returns before the
        // record is written.
        if (asyn) {
            ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    doSaveCancelPassRecrodIfExist0(kv);
                }
            });
        } else {
            doSaveCancelPassRecrodIfExist0(kv);
        }
        return;
    }

    /**
     * Errors from the save service are logged and not rethrown, so callers cannot tell whether the
     * record was stored.
     */
    public void doSaveCancelPassRecrodIfExist0(KeyValueEntry<CarparkCancelPassRecord, Collection<String>> kv) {

        try {
            RecordSaveService rservice = (RecordSaveService) ServiceUtil
                    .getServiceContext().getService(RecordSaveService.class);
            rservice.saveCancelRecord(kv);
        } catch (Exception ex) {
            ServiceLog.getLog().warn("保存取消异常! ", ex);
        }
    }

    /**
     * Returns null unless the channel area has exit areas, the PASS_EXIT_AREA attribute is set and
     * areaPresenceRecordMap holds an entry for that area's area_no; the map cast is unchecked.
     */
    public static CarparkPresenceRecord getEnterRecord(PassSession p) {
        CarparkPresenceRecord enterRecord = null;
        ChannelArea channelArea = p.getAttribute("channelArea");
        if (channelArea != null && channelArea.getExitAreas() != null
                && !channelArea.getExitAreas().isEmpty()) {//exit
            CarparkArea exitArea = (CarparkArea) p.getAttribute("PASS_EXIT_AREA");

            Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) p.getAttribute("areaPresenceRecordMap");
            if (areaPresenceRecordMap != null && !areaPresenceRecordMap.isEmpty() && exitArea != null) {
                enterRecord = areaPresenceRecordMap.get(exitArea.getArea_no());
            }
        }
        return enterRecord;
    }

    /**
     * The check-and-set is atomic under the lock, so only one caller succeeds and later calls do
     * nothing. Capture happens before listeners hear of PROCESSING. The default listener is added
     * before the event fires, and it does nothing for PENDING to PROCESSING.
     */
    public void start() {
        boolean ok = false;
        synchronized (this.sessionStateSetLock) {
            if (this.sessionState == SessionState.PENDING) {
                this.sessionState = SessionState.PROCESSING;
                ok = true;
            }
        }
        if (ok) {

            captureIfNeed();//抓拍

            this.addSessionStateChangeListener(defaultSateChageL);
            fireSessionStateChange(SessionState.PENDING,
                    SessionState.PROCESSING);
            passChannel.startSession(this);
        }
    }

    /**
     * Requests captures for use types 1, 2 and 16 that are not yet covered; type 1 is skipped when
     * a plate event exists. Example: plate event present and an existing capture of use 2 leave
     * {-1,-1,16}, so only 16 is requested. The second argument is 8 for manual triggers, otherwise
     * 2. A failure is logged and start() carries on.
     */
    private void captureIfNeed() {
        try {
            if (this.getReadPassportNumberEvent() == null) {
                return;
            }
            // picture use types to capture; -1 marks a type that needs no capture
            int[] slots = {1, 2, 16};
            if (this.getPlateRecognizedEvent() != null || this.getReadPassportNumberEvent().getPlateRecognizedEvent() != null) {
                slots[0] = -1;
            }
            if (this.getReadPassportNumberEvent().getCaptures() != null
                    && !this.getReadPassportNumberEvent().getCaptures().isEmpty()) {
                for (CaptureEvent event : this.getReadPassportNumberEvent().getCaptures()) {
                    for (int i = 0; i < slots.length; i++) {
                        // Each existing capture clears at most one matching slot, and the break
                        // stops the search at the first match.
                        if (slots[i] != -1 && slots[i] == event.getPicture_use()) {
                            slots[i] = -1;
                            break;
                        }
                    }
                }
            }
            int count = 0;
            for (int slot : slots) {
                if (slot != -1) count++;
            }
            if (count > 0) {
                int[] useTypes = new int[count];
                int index = 0;
                for (int slot : slots) {
                    if (slot != -1) {
                        useTypes[index++] = slot;
                    }
                }
                // New captures are appended to the passport read event, which the surrounding code
                // already required to be non-null.
                List<CaptureEvent> list = this.getPassChannel().captureByUseType(true
                        , this.getReadPassportNumberEvent().isManualTrigger() ? 8 : 2
                        , useTypes);

                if (list != null && !list.isEmpty()) {
                    for (CaptureEvent c : list) {
                        if (c != null) {
                            this.getReadPassportNumberEvent().addCaptureEvent(c);
                        }
                    }
                }

            }


        } catch (Exception ex) {
            ServiceLog.getLog().warn("抓拍图片异常! " + ex);
        }
    }

    /**
     * Only a CANCELED session can restart, atomically under the lock. Unlike start(), it captures
     * nothing and adds no listener, relying on the default listener that start() registered.
     */
    public void reStart() {
        boolean ok = false;
        synchronized (this.sessionStateSetLock) {
            if (this.sessionState == SessionState.CANCELED) {
                this.sessionState = SessionState.PROCESSING;
                ok = true;
            }
        }
        if (ok) {
            fireSessionStateChange(SessionState.CANCELED,
                    SessionState.PROCESSING);
            passChannel.startSession(this);
        }
    }

    public Collection<Integer> getConfirmPassExceptions() {
        return confirmPassExceptions;
    }

    public void setConfirmPassExceptions(Collection<Integer> confirmPassExceptions) {
        this.confirmPassExceptions = confirmPassExceptions;
    }

    public Collection<Integer> getForbidPassExceptions() {
        return forbidPassExceptions;
    }

    public void setForbidPassExceptions(Collection<Integer> forbidPassExceptions) {
        this.forbidPassExceptions = forbidPassExceptions;
    }

    public Collection<Integer> getAllowPassExcetpions() {
        return allowPassExcetpions;
    }

    public void setAllowPassExcetpions(Collection<Integer> allowPassExcetpions) {
        this.allowPassExcetpions = allowPassExcetpions;
    }


    public PassFilter getChargeFilter() {
        return chargeFilter;
    }

    public void setChargeFilter(PassFilter chargeFilter) {
        this.chargeFilter = chargeFilter;
    }

    /**
     * Priority: the read event's plate, then the passport's registered plate, then the passport
     * number when the medium type is 6; empty strings count as missing, and null is returned when
     * nothing fits.
     */
    public String getPassPlate() {
        ReadPassportNumberEvent e = getReadPassportNumberEvent();
        if (e != null && e.getPlateNumber() != null && e.getPlateNumber().length() > 0)
            return e.getPlateNumber();
        CarparkPassport p = getPassport();
        if (p != null) {
            if (p.getRegister_plate() != null && p.getRegister_plate().length() > 0) {
                return p.getRegister_plate();
            }
            if (p.getMedium_type() != null && p.getMedium_type().intValue() == 6) {
                if (p.getPassport_number() != null && p.getPassport_number().length() > 0) {
                    return p.getPassport_number();
                }
            }
        }
        return null;
    }

    public String getDsiplay1MsgWhenMoney() {
        return dsiplay1MsgWhenMoney;
    }

    public void setDsiplay1MsgWhenMoney(String dsiplay1MsgWhenMoney) {
        this.dsiplay1MsgWhenMoney = dsiplay1MsgWhenMoney;
    }

    public ScheduledFuture<?> getReDisplayPayMsg1Task() {
        return reDisplayPayMsg1Task;
    }

    public void setReDisplayPayMsg1Task(ScheduledFuture<?> reDisplayPayMsg1Task) {
        this.reDisplayPayMsg1Task = reDisplayPayMsg1Task;
    }

    /**
     * Returns the live AtomicLong, not a copy, so updates by callers are shared with every other
     * holder of this session.
     */
    public AtomicLong getHandlePaySuccessAdviceMills() {
        return handlePaySuccessAdviceMills;
    }

    public CarparkVisitAuth getVisitCar() {
        return visitCar;
    }

    public void setVisitCar(CarparkVisitAuth visitCar) {
        this.visitCar = visitCar;
    }

    public Long getSaveDataCacheId() {
        return saveDataCacheId;
    }

    public void setSaveDataCacheId(Long saveDataCacheId) {
        this.saveDataCacheId = saveDataCacheId;
    }

    public VehicleTypeEvent getVehicleTypeEvent() {
        return vehicleTypeEvent;
    }

    public void setVehicleTypeEvent(VehicleTypeEvent vehicleTypeEvent) {
        this.vehicleTypeEvent = vehicleTypeEvent;
    }

    /**
     * True for a card-only read: the detected pass event has no plate, has a non-empty media
     * number, and its media type is ID or IC.
     */
    public boolean isReadCard() {
        if (readPassportNumberEvent != null
                && readPassportNumberEvent.getDetectedPassEvent() != null
                &&
                (readPassportNumberEvent.getDetectedPassEvent().getPlateNumber() == null
                        || readPassportNumberEvent.getDetectedPassEvent().getPlateNumber().length() == 0
                )
                && readPassportNumberEvent.getDetectedPassEvent().getMediaNumber() != null
                && readPassportNumberEvent.getDetectedPassEvent().getMediaNumber().length() > 0
                && (readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.ID
                || readPassportNumberEvent.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.IC)
                ) {
            return true;
        }
        return false;
    }

    public Long getEventPassId() {
        return eventPassId;
    }

    public void setEventPassId(Long eventPassId) {
        this.eventPassId = eventPassId;
    }
}
