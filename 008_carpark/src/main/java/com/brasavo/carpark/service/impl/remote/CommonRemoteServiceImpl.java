/*
 * Serves the remote calls that other hosts and the cloud make on this car-park host. Most methods
 * read their inputs from a parameter map or DTO and reach shared singletons through
 * ServiceUtil.getServiceContext(), such as the DB config cache, pass channel manager, equipment
 * manager, DAO service and application service. Each method answers with a ResultResponse or a map
 * whose responseCode and responseMsg describe the transport, while returnCode or opType carries
 * the business outcome. Record-sync methods write inside a SqlSession that is committed or rolled
 * back per call, then throw events to the listener manager. Lane and camera methods drive barrier
 * or recognition actions and wait up to 5 seconds on their futures. Session queries find a pending
 * PassSession on a lane and fill the reply through setQueryPassSessionResult.
 */
package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.pass.filter.WuhanPlateCheckFilter;
import com.brasavo.carpark.pass.filter.YongchengPlateCheckFilter;
import com.brasavo.carpark.pass.filter.YiChangPlateCheckFilter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.InvalidPassportNumberKey;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.DiscardPassportNumber;
import com.brasavo.carpark.vo.DiscountVo;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.carpark.vo.SyncDBRecord;
import com.brasavo.carpark.vo.SyncDBRecordResult;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.Service;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.sync.DataSyncService;
import com.brasavo.framework.transfer.ResultResponse;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.ibatis.session.SqlSession;

/**
 * 公共远程服务实现类
 */
@Service("commonRemoteService")
public class CommonRemoteServiceImpl implements CommonRemoteService {

    /**
     * Answers a status poll from another host. An unknown caller gets an error state at once.
     * Otherwise the caller may forward the states of WAN clients, which are recorded, and this
     * host's own equipment state is returned. When both ends have the configuration checked below,
     * the caller's server address is copied into local config and the caller's host record.
     */
    @Override
    public HostEquipmentSate getHostEquipmentSate(Map<String, String> paramMap, Map<String, Object> context) {
        String hostNo = paramMap.get("hostNo");
        // A rejected caller gets a bare state object with responseCode "1". No forwarded state is
        // recorded and no configuration is touched.
        if (ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo) == null) {// 如果访问者的主机不存在，则拒绝访问
            HostEquipmentSate errorState = new HostEquipmentSate();
            errorState.setResponseCode("1");
            errorState.setResponseMsg("Host number: " + hostNo + " does not exist, access is denied!");
            return errorState;
        }
        // Everything in this try only logs on failure, so a malformed wanSateList JSON or a
        // missing host field never stops the local state from being returned.
        try {// 设置网络连接的其他客户端的状态
            CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
            // Forwarded states are accepted only when the local host has host_use 1 and net_mode 1
            // and the calling host's record has a host_use other than 1. Any other combination
            // skips straight to building the reply.
            if (localHost != null && localHost.getHost_use().intValue() == 1 && localHost.getNet_mode().intValue() == 1) {
                CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
                if (serverHost != null && serverHost.getHost_use().intValue() != 1) {
                    String wanSateListString = paramMap.get("wanSateList");
                    if (wanSateListString != null && wanSateListString.length() > 0) {
                        // The TypeToken keeps the element type so Gson builds HostEquipmentSate
                        // objects rather than generic maps. A null or empty string was filtered
                        // out just above.
                        List<HostEquipmentSate> wanSateList = (List<HostEquipmentSate>) GsonBuilder.create()
                                .fromJson(wanSateListString, new TypeToken<List<HostEquipmentSate>>() {
                                }.getType());
                        if (wanSateList != null && (!wanSateList.isEmpty())) {

                            for (HostEquipmentSate ws : wanSateList) {
                                CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap()
                                        .get(ws.getHostNo());
                                // An entry is used only when its host is known locally and has
                                // host_use 1 and net_mode 2. Others are skipped without any log
                                // line.
                                if (host == null || host.getHost_use().intValue() != 1
                                        || host.getNet_mode().intValue() != 2) {
                                    continue;
                                }
                                Long lastConnectedMills = ws.getLastConnectedMills();
                                ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(ws);
                                // After the entry has been passed to setHostOnline, its absolute
                                // lastConnectedMills is rewritten as time elapsed on the context
                                // clock. For example, with the clock at 10000 and a value of 7000
                                // the field becomes 3000. A zero, negative or future timestamp
                                // leaves the field unchanged.
                                if (lastConnectedMills != null && lastConnectedMills.longValue() > 0) {
                                    long connectedDuration = ServiceUtil.getServiceContext()
                                            .currentTimeMillis() - lastConnectedMills.longValue();
                                    if (connectedDuration > 0) {
                                        ws.setLastConnectedMills(connectedDuration);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ServiceLog.getLog()
                    .warn("Setting the status of the external network client is abnormal：" + ex.getMessage());
        }
        // 返回本地设备状态信息
        HostEquipmentSate state = ServiceUtil.getServiceContext().getHostEquipmentSateManager()
                .getLocalHostEquipmentSate();
        // The returned state is stamped with the JVM wall clock, not the context clock that was
        // used for the forwarded entries.
        state.setLastConnectedMills(System.currentTimeMillis());

        Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();

        // The address-adoption block repeats the host checks, this time taking the local host from
        // getLocalHostNo through a freshly read hosts map.
        if (hostMap != null && paramMap != null) {
            CarparkHost localHost = hostMap.get(ServiceUtil.getServiceContext().getLocalHostNo());
            if (localHost != null && localHost.getHost_use().intValue() == 1) {
                if (localHost.getNet_mode().intValue() == 1) {
                    if (hostNo != null && hostNo.length() > 0) {
                        String serverHostIp = paramMap.get("serverHostIp");
                        String serverHostPort = paramMap.get("serverHostPort");
                        // Both serverHostIp and serverHostPort must be non-empty, otherwise
                        // nothing below runs and only the state is returned.
                        if (serverHostIp != null && serverHostIp.length() > 0 && serverHostPort != null
                                && serverHostPort.length() > 0) {
                            CarparkHost serverHost = hostMap.get(hostNo);
                            if (serverHost != null && serverHost.getHost_use().intValue() != 1) {

                                try {
                                    // Only the exact string "true" sets the cloudConnected
                                    // attribute to TRUE. A missing value or any other value sets
                                    // it to FALSE. This happens before the port is parsed, so it
                                    // sticks even if parsing fails.
                                    String cloudConnected = paramMap.get("cloudConnected");
                                    if ("true".equals(cloudConnected)) {
                                        ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.TRUE);
                                    } else {
                                        ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.FALSE);
                                    }

                                    // A non-numeric port throws NumberFormatException, which the
                                    // silent catch below swallows. No config is written and the
                                    // state is still returned.
                                    int serverPort = Integer.parseInt(serverHostPort);
                                    String newHostPort = serverHostIp + ":" + serverHostPort;
                                    // The local config stores the server as "ip:port". For
                                    // example, ip "h" with port "80" gives "h:80", and a write is
                                    // needed only when that string differs from server_host_port.
                                    boolean needUpdateLocalConfig = !newHostPort.equals(
                                            ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port());
                                    // The caller's host row needs updating when its stored ip
                                    // differs or its integer port differs from the parsed one.
                                    boolean updateServerHost = !serverHostIp.equals(serverHost.getHost_ip())
                                            || (serverHost.getHost_port().intValue() != serverPort);
                                    if (needUpdateLocalConfig || updateServerHost) {
                                        CommonDaoService commonServie = (CommonDaoService) ServiceUtil
                                                .getServiceContext().getService(CommonDaoService.class);
                                        // Both updates share one session, so they are committed
                                        // together or rolled back together.
                                        SqlSession sqlsession = commonServie.openSqlSession();
                                        try {
                                            if (needUpdateLocalConfig) {
                                                CommonParam updateP = new CommonParam(
                                                        commonServie.getTableName(CarparkLocalConfig.class));
                                                updateP.addEQ("id", ServiceUtil.getServiceContext()
                                                        .getCarparkLocalConfig().getId());
                                                updateP.addUpdate("server_host_port", newHostPort);
                                                commonServie.update(sqlsession, updateP);
                                            }
                                            if (updateServerHost) {
                                                CommonParam updateP = new CommonParam(
                                                        commonServie.getTableName(CarparkHost.class));
                                                updateP.addEQ("id", serverHost.getId());
                                                updateP.addUpdate("host_ip", serverHostIp);
                                                updateP.addUpdate("host_port", serverPort);
                                                commonServie.update(sqlsession, updateP);
                                            }
                                            sqlsession.commit();
                                        } catch (Throwable ex) {
                                            sqlsession.rollback();
                                            ServiceLog.getLog().warn("Update local configuration exception!", ex);
                                        } finally {
                                            sqlsession.close();
                                        }

                                        // After the session closes, the cached local config and
                                        // host record take the new values, so the next poll with
                                        // the same address compares equal and writes nothing.
                                        if (needUpdateLocalConfig) {
                                            ServiceUtil.getServiceContext().getCarparkLocalConfig()
                                                    .setServer_host_port(newHostPort);
                                        }

                                        if (updateServerHost) {
                                            serverHost.setHost_ip(serverHostIp);
                                            serverHost.setHost_port(serverPort);
                                        }
                                    }

                                } catch (Throwable e) {

                                }
                            }
                        }
                    }
                }
            }
        }
        return state;
    }

    /**
     * Stores one row pushed from another host, given as a table name plus a JSON record. The table
     * name is mapped to its PO class and the JSON is deserialised. Under a per-row key lock the
     * row is routed by table. Pass records are inserted if absent, broadcast, and used to close
     * matching dialogs. Transactions are inserted if absent and then deduct the balance. Every
     * other table is synced by primary key. Success is returnCode 0, and any failure becomes
     * returnCode 1.
     */
    @Override
    public SyncDBRecordResult synDBRecord(SyncDBRecord record, Map<String, Object> context) {
        SyncDBRecordResult result = new SyncDBRecordResult();

        try {
            // A missing table name is thrown as an exception, so it goes through the common
            // failure path below.
            if (record.getTableName() == null || record.getTableName().length() == 0) {
                throw new Exception("Table name is missing!");
            }
            CommonDaoService commonServie = (CommonDaoService) ServiceUtil.getServiceContext()
                    .getService(CommonDaoService.class);
            // A table with no mapped PO class cannot be deserialised, so it is rejected the same
            // way.
            Class<?> cl = commonServie.getPoClass(record.getTableName());
            if (cl == null) {
                throw new Exception(
                        "Table name: " + record.getTableName() + ", The corresponding pojo is not mapped！");
            }

            Gson gson = GsonBuilder.create();
            Object po = null;
            // Any Gson parse error is replaced by a fixed message, so the caller never sees the
            // parser's detail.
            try {
                po = gson.fromJson(record.getJsonRecord(), cl);
            } catch (Exception ex) {
                throw new Exception("Not valid json data");
            }
            JavaBeanMap beanMap = new JavaBeanMap(po);
            // The id is read generically through the bean map because the PO class varies. A row
            // without an id gives an empty id, and the lock key then ends in "-".
            Object obj_id = beanMap.get("id");
            String id = "";
            if (obj_id != null) {
                id = obj_id.toString();
            }
            KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
            // The lock key combines table and id. For example, table "t" and id 42 give
            // "commonRemoteService-synDBRecord-t-42". Two concurrent pushes of the same row on
            // this host therefore cannot both see a count of 0 and insert twice.
            Object lock = keyLockManager
                    .getLock("commonRemoteService-synDBRecord-" + record.getTableName() + "-" + id);
            try {
                // 这里需要加锁
                synchronized (lock) {
                    // The three table names are resolved on every call and compared with equals
                    // against the incoming table name.
                    String passRecordTableName = commonServie.getTableName(CarparkPassRecord.class);
                    String transactionTableName = commonServie.getTableName(CarparkTransaction.class);
                    String selfPayTableName = commonServie.getTableName(CarparkPassSelfPay.class);
                    if (record.getTableName().equals(passRecordTableName)) {
                        // 通行记录表，同步的数据要被广播
                        syncPassRecord((CarparkPassRecord) po);
                        // The dialog check runs only after syncPassRecord has committed and thrown
                        // its events. Any error inside the check is logged there and does not fail
                        // the sync.
                        checkLocalSession((CarparkPassRecord) po);
                    } else if (record.getTableName().equals(transactionTableName)) {
                        // 交易表，新记录需要扣减余额
                        syncTransaction((CarparkTransaction) po);
                    } else {
                        // 按主键同步数据
                        commonServie.synDataByPrimeryKey(po);
                    }
                    // Success is recorded before the self-pay hand-off. If asynHandleSelfPay
                    // throws, the catch below overwrites the result with failure even though the
                    // row is already stored.
                    result.setReturnCode(0);
                    result.setReturnMsg("Data has been successfully saved");

                    // A self-pay row matches neither of the first two table names, so it was
                    // stored by primary key above before it is handed to the application service.
                    if (selfPayTableName.equals(record.getTableName())) {
                        // 同步了自助缴费记录，需要触发业务操作
                        ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext()
                                .getService(ApplicationService.class);
                        appService.asynHandleSelfPay((CarparkPassSelfPay) po);
                    }
                }
            } finally {
                // The lock is released in finally so that a failed sync cannot leave the key held.
                keyLockManager.releaseLock(lock);
            }

        } catch (Throwable ex) {
            result.setReturnCode(1);
            String msg = ex.getMessage();
            result.setResponseMsg((msg == null || msg.length() == 0) ? "Operation failed!" : msg);
            // Building the log text is guarded, so a failing toString on the record cannot escape
            // the handler.
            try {
                String errmsg = "Synchronization data exception！";
                if (record != null) {
                    errmsg += "data: " + record;
                } else {
                    errmsg += "data :NULL";
                }
                ServiceLog.getLog().warn(errmsg, ex);
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * When a synced pass record shows an exit, this looks for a dialog on any local lane that is
     * still waiting to confirm the same plate in the same exit area, and cancels it. It closes the
     * dialog through the confirm callback and raises an information event.
     */
    private void checkLocalSession(CarparkPassRecord po) {
        try {
            // 同步下来的车辆出场记录，查找车道是否有在等待放行的会话，有，则校验车牌是否一样。如果一样，则停止等待
            if (po.getExit_time() != null) {
                String otherPassPlate = po.getExit_plate();
                Date otherPassTime = po.getExit_time();
                // The exit must carry an enter time, a non-empty exit plate and an
                // exit_plate_source of 0 or 3. Records from any other source never cancel a local
                // dialog.
                if (po.getEnter_time() != null && otherPassPlate != null && otherPassPlate.length() > 0
                        && po.getExit_plate_source() != null
                        && (po.getExit_plate_source().intValue() == 0 || po.getExit_plate_source().intValue() == 3)) {
                    Enumeration<PassChannel> enus = ServiceUtil.getServiceContext().getPassChannelManager()
                            .getChannels();
                    if (enus != null) {
                        while (enus.hasMoreElements()) {
                            PassChannel passChannel = enus.nextElement();
                            Collection<PassSession> sessions = passChannel.getSessions();
                            if (sessions != null) {
                                for (PassSession session : sessions) {
                                    // Only sessions showing a dialog that was opened by an
                                    // automatic read are candidates. Manually triggered reads are
                                    // left alone.
                                    if (session.getSessionState() == PassSession.SessionState.OPEN_DIALOG) {
                                        if (session.getReadPassportNumberEvent() != null
                                                && (!session.getReadPassportNumberEvent().isManualTrigger())) {

                                            String spassPlate = session.getPassPlate();
                                            if (spassPlate != null && otherPassPlate.equals(spassPlate)) {
                                                Date spassTime = (Date) session.getAttribute("passTime");
                                                // A session matches when its pass time is at or
                                                // before the synced exit time, or at most 5000 ms
                                                // after it. For example, with the exit at 100000 a
                                                // session time of 104000 matches and 106000 does
                                                // not.
                                                if (spassTime != null && (spassTime.getTime() <= otherPassTime.getTime()
                                                        || spassTime.getTime() - otherPassTime.getTime() <= 1000 * 5)) {
                                                    // 要求是同一个区域的车辆出场记录
                                                    ChannelArea channelArea = (ChannelArea) session
                                                            .getAttribute("channelArea");
                                                    // The lane must have exit areas, and the session's
                                                    // PASS_EXIT_AREA must have the same area_no as the
                                                    // record. A null area_no on the session's area
                                                    // throws and is caught by the outer handler.
                                                    if (channelArea != null && channelArea.getExitAreas() != null
                                                            && (!channelArea.getExitAreas().isEmpty())) {
                                                        CarparkArea exitArea = (CarparkArea) session
                                                                .getAttribute("PASS_EXIT_AREA");
                                                        if (exitArea != null && exitArea.getArea_no()
                                                                .equals(po.getArea_no())) {
                                                            // The session is marked and set to CANCELED before
                                                            // the dialog callback runs, so the callback receives
                                                            // a session that is already cancelled.
                                                            session.setAttribute("GUI_CANCEL", Boolean.TRUE);
                                                            session.setSessionState(PassSession.SessionState.CANCELED);
                                                            session.removeCancelPassRecord();
                                                            ConfirmPassDialogCallback callback = ServiceUtil
                                                                    .getServiceContext().getConfirmPassDialogCallback();
                                                            if (callback != null) {
                                                                callback.doClosePassDialog(session);
                                                            }
                                                            // The notice uses the context locale with a short
                                                            // date and a medium time, formats the record's
                                                            // pass_time, and is thrown synchronously as an
                                                            // InformationEvent with level 2.
                                                            DateFormat df = DateFormat.getDateTimeInstance(
                                                                    DateFormat.SHORT, DateFormat.MEDIUM,
                                                                    ServiceUtil.getServiceContext().getDateLocale());
                                                            String msg = L.get("tip111", spassPlate,
                                                                    po.getExit_channel_name(),
                                                                    df.format(po.getPass_time()));
                                                            ServiceLog.getLog().info(msg);
                                                            ServiceUtil.getServiceContext()
                                                                    .getCarparkEventListenerManager()
                                                                    .syncThrowEvent(new InformationEvent(this, msg, 2));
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
        } catch (Exception ex) {
            // Every failure in this check is only logged, so it never turns a successful record
            // sync into a failure.
            ServiceLog.getLog().warn("Check localpasssession exception", ex);
        }
    }

    /**
     * Inserts the pass record only when no row with its id exists, and in the same session updates
     * presence data and runs onAddPassRecord with true. The commit also runs when the row already
     * existed, in which case nothing is written. The events below are thrown after the session
     * closes in both cases, so a re-pushed record is broadcast again.
     */
    private void syncPassRecord(CarparkPassRecord po) throws Throwable {
        CommonDaoService commonServie = (CommonDaoService) ServiceUtil.getServiceContext()
                .getService(CommonDaoService.class);
        SqlSession session = commonServie.openSqlSession();
        try {
            // Existence is checked by id alone, inside the same session as the insert.
            long count = commonServie.selectCount(session,
                    new SearchParam(commonServie.getTableName(po.getClass())).addEQ("id", po.getId()));
            if (count == 0) {// 没有通行记录，插入，并更新存在表
                RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
                        .getService(RecordSaveService.class);
                commonServie.insert(session, po);
                // Order matters: the record is inserted first, then presence data is updated, then
                // the add-record hook runs, all before one commit.
                recordSaveService.handlePresenceRecord(session, po);
                recordSaveService.onAddPassRecord(session, po, true);
            }
            session.commit();
        } catch (Throwable e) {
            session.rollback();
            // Rethrowing sends the failure back to synDBRecord as returnCode 1 and skips both
            // events.
            throw e;
        } finally {
            session.close();
        }
        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(this, po));
        // The local-lane event is raised only when the deploy type is 1, the record names a
        // channel, and that channel is managed by this host's pass channel manager.
        if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1
                && po.getPass_channel_no() != null && po.getPass_channel_no().length() > 0) {
            PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
                    .getPassChannel(po.getPass_channel_no());
            if (passChannel != null) {// 本地管理的车道
                ServiceUtil.getServiceContext().getCarparkEventListenerManager()
                        .syncThrowEvent(new LocalPassRecordEvent(this, po));
            }
        }
    }

    /**
     * Inserts a pushed transaction only if its id is new, and deducts the balance in the same
     * session. A second push of the same transaction therefore finds a count of 1 and deducts
     * nothing.
     */
    private void syncTransaction(CarparkTransaction po) throws Throwable {
        CommonDaoService commonServie = (CommonDaoService) ServiceUtil.getServiceContext()
                .getService(CommonDaoService.class);
        SqlSession session = commonServie.openSqlSession();
        try {
            long count = commonServie.selectCount(session,
                    new SearchParam(commonServie.getTableName(po.getClass())).addEQ("id", po.getId()));
            if (count == 0) {// 交易记录不存在，需要保存，并扣减余额
                RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
                        .getService(RecordSaveService.class);
                commonServie.insert(session, po);
                recordSaveService.deductMoney(session, po);
            }
            session.commit();
        } catch (Throwable e) {
            session.rollback();
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Applies a plate correction sent by another host through RecordSaveService in one session. It
     * answers "0" on commit and "1" with the exception message on any failure. A PassRecordEvent
     * is thrown for the record returned by handleModifyPlate once the session is closed.
     */
    @Override
    public ResultResponse handleModifyPassPlate(Map<String, String> paramMap, Map<String, Object> context) {
        CommonDaoService commonServie = (CommonDaoService) ServiceUtil.getServiceContext()
                .getService(CommonDaoService.class);
        ResultResponse r = new ResultResponse();
        SqlSession session = commonServie.openSqlSession();
        CarparkPassRecord record = null;
        try {
            RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
                    .getService(RecordSaveService.class);

            // Missing keys fail here. A missing number gives NumberFormatException and a missing
            // string gives a NullPointerException from toString. Both roll back and return code
            // "1".
            long recordId = Long.parseLong(paramMap.get("recordId"));
            String oldPlate = paramMap.get("oldPlate").toString();
            String newPlate = paramMap.get("newPlate").toString();
            long modifyTimeMills = Long.parseLong(paramMap.get("modifyTimeMills"));
            String modifyUserCode = paramMap.get("modifyUserCode").toString();
            String modifyUserName = paramMap.get("modifyUserName").toString();
            // modifyTimeMills is taken as epoch milliseconds, so 0 becomes the epoch.
            Date modifyDate = new Date(modifyTimeMills);
            record = recordSaveService.handleModifyPlate(session, recordId, oldPlate, newPlate, modifyDate,
                    modifyUserCode, modifyUserName);
            session.commit();
            r.setResponseCode("0");
            r.setResponseMsg("success");
        } catch (Throwable e) {
            session.rollback();
            r.setResponseCode("1");
            r.setResponseMsg("Operation failed, remote exception: " + e.getMessage());
            ServiceLog.getLog().warn("Modify license plate error!", e);
        } finally {
            session.close();
        }
        if (record != null) {
            ServiceUtil.getServiceContext().getCarparkEventListenerManager()
                    .syncThrowEvent(new PassRecordEvent(this, record));
        }
        return r;
    }

    /**
     * Starts a pull of server tables on a worker thread and answers success at once. The caller
     * never learns whether the pull ran or failed, because failures are only logged. The request
     * map's values, not its keys, are taken as table names.
     */
    @Override
    public ResultResponse syncServerConfigData(final Map<String, String> paramMap, Map<String, Object> context) {
        // 在工作线程中同步服务器数据。
        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The pull runs only when the local config has host_use 1. Otherwise the task
                    // does nothing.
                    if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() == 1) {
                        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
                                .getService(CommonDaoService.class);
                        List<DataSyncService.SyncTable> syncTables = new LinkedList<DataSyncService.SyncTable>();
                        // A table name with no mapped PO class is dropped without a log line. If
                        // none remain, no request is made.
                        for (String tableName : paramMap.values()) {
                            Class<?> tableClass = commonDaoService.getPoClass(tableName);
                            if (tableClass != null) {
                                syncTables.add(new DataSyncService.SyncTable(tableName, (Class) tableClass));
                            }
                        }
                        if (!syncTables.isEmpty()) {
                            // 同步数据
                            DataSyncService dataSyncService = (DataSyncService) ServiceUtil.getServiceContext()
                                    .getService(DataSyncService.class);
                            // The sync URL is built from the configured server "ip:port" followed
                            // by /syncTableData.
                            String url = "http://" + ServiceUtil.getServiceContext().getCarparkLocalConfig()
                                    .getServer_host_port() + "/syncTableData";
                            // This map shadows the request map, so the remote sync receives only
                            // this host's number, not the caller's parameters.
                            Map<String, String> paramMap = new HashMap<String, String>();
                            paramMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHostNo());
                            dataSyncService.doSyncRemoteData(url, 5000, null, 1, syncTables, paramMap,
                                    "ck_ddl_sync_table_log");
                        }
                    }
                } catch (Exception ex) {
                    ServiceLog.getLog().warn("", ex);
                }
            }
        });

        ResultResponse r = new ResultResponse();
        r.setResponseCode("0");
        r.setResponseMsg("success");
        return r;
    }

    /**
     * Changes a user's password on behalf of a known host. responseCode always stays "0"; the
     * outcome is in returnCode: 5 for an empty old password, 6 for an unknown or missing host, 0
     * to 3 as reported by modifyUserPwd, and 4 for any other result or an exception.
     */
    @Override
    public Map<String, String> modifyUserPassword(Map<String, String> paramMap, Map<String, Object> context) {
        Map<String, String> returnMap = new HashMap<String, String>();
        returnMap.put("responseCode", "0");
        returnMap.put("responseMsg", "success");
        try {
            String userCode = paramMap.get("userCode");
            String oldPwd = paramMap.get("oldPwd");
            String newPwd = paramMap.get("newPwd");
            // Only the old password is checked here. An empty new password reaches modifyUserPwd,
            // which reports it as code 1.
            if (oldPwd == null || oldPwd.length() == 0) {
                returnMap.put("returnCode", "5");
                returnMap.put("returnMsg", "The old password is empty");
                return returnMap;
            }
            String hostNo = paramMap.get("hostNo");
            if (hostNo == null || hostNo.length() == 0
                    || ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo) == null) {
                returnMap.put("returnCode", "6");
                returnMap.put("returnMsg", "The host has no permission");
                return returnMap;
            }
            ApplicationService service = (ApplicationService) ServiceUtil.getServiceContext()
                    .getService(ApplicationService.class);
            // The service result maps straight to returnCode. For example, 3 gives "3" with the
            // incorrect-password message, and an unlisted value such as 9 gives "4".
            int v = service.modifyUserPwd(userCode, oldPwd, newPwd);
            if (v == 0) {
                returnMap.put("returnCode", "0");
                returnMap.put("returnMsg", "The operation is successful, the password has been changed.");
            } else if (v == 1) {
                returnMap.put("returnCode", "1");
                returnMap.put("returnMsg", "New password cannot be empty！");
            } else if (v == 2) {
                returnMap.put("returnCode", "2");
                returnMap.put("returnMsg", "The user does not exist or has been deleted！");
            } else if (v == 3) {
                returnMap.put("returnCode", "3");
                returnMap.put("returnMsg", "The original login password is incorrect！");
            } else {
                returnMap.put("returnCode", "4");
                returnMap.put("returnMsg", "Operation failed！");
            }

        } catch (Exception ex) {
            ServiceLog.getLog().warn("", ex);
            returnMap.put("returnCode", "4");
            returnMap.put("returnMsg", "operation failed! Server exception!");
        }
        return returnMap;
    }

    /**
     * Changes the car type of a presence record by id on request from another host. Any missing or
     * non-numeric parameter throws, which is caught and returned as "1" with the exception text.
     */
    @Override
    public ResultResponse handleModifyPresenceCarType(Map<String, String> paramMap, Map<String, Object> context) {
        ResultResponse r = new ResultResponse();
        try {
            RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
                    .getService(RecordSaveService.class);

            long id = Long.parseLong(paramMap.get("id"));

            long opTimeMills = Long.parseLong(paramMap.get("opTimeMills"));
            String userCode = paramMap.get("userCode").toString();
            String userName = paramMap.get("userName").toString();
            Date opTime = new Date(opTimeMills);
            String oldCarTypeNo = paramMap.get("oldCarTypeNo").toString();
            String newCarTypeNo = paramMap.get("newCarTypeNo").toString();
            // The trailing false is passed as given on every remote call to modifyPresenceCarType.
            recordSaveService.modifyPresenceCarType(id, oldCarTypeNo, newCarTypeNo, userCode, userName, opTime, false);
            r.setResponseCode("0");
            r.setResponseMsg("success");
        } catch (Throwable e) {
            r.setResponseCode("1");
            r.setResponseMsg("Operation failed, remote exception: " + e.getMessage());
            ServiceLog.getLog().warn("Modify the type of abnormal vehicle present！", e);
        }
        return r;
    }

    /**
     * Removes a presence record by id for another host. Parameter parsing and the failure reply
     * follow the same pattern as the car-type change above.
     */
    @Override
    public ResultResponse handleRemoveCarparkPresenceRecord(Map<String, String> paramMap, Map<String, Object> context) {
        ResultResponse r = new ResultResponse();
        try {
            RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
                    .getService(RecordSaveService.class);

            long id = Long.parseLong(paramMap.get("id"));

            long opTimeMills = Long.parseLong(paramMap.get("opTimeMills"));
            String userCode = paramMap.get("userCode").toString();
            String userName = paramMap.get("userName").toString();
            Date opTime = new Date(opTimeMills);

            recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, false);
            r.setResponseCode("0");
            r.setResponseMsg("success");
        } catch (Throwable e) {
            r.setResponseCode("1");
            r.setResponseMsg("Operation failed, remote exception: " + e.getMessage());
            ServiceLog.getLog().warn("Remove the field record exception！", e);
        }
        return r;

    }

    /**
     * Accepts dispatch tasks forwarded from another host. It stores the valid ones with fresh ids
     * and then starts one asynchronous run. When the local config has host_use 1 the request is
     * logged, dropped and still answered with success. A database failure rolls back and
     * propagates to the caller.
     */
    @Override
    public Map<String, Object> proxyExeDispathTask(Map<String, Object> paramMap, Map<String, Object> context)
            throws Exception {
        CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
        if (config.getHost_use() == 1) {
            ServiceLog.getLog().warn("本机为岗亭客户端，不应该有程序远程调用此实现！丢弃：" + paramMap);
            Map<String, Object> resultMap = new LinkedHashMap<>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            return resultMap;
        }
        CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        // With the key missing, Gson returns null for a null string, so the list stays empty and
        // the call just answers success.
        String taskListJson = (String) paramMap.get("dispatchTaskList");
        List<CarparkDispatchTask> taskList = GsonBuilder.create().fromJson(taskListJson, new TypeToken<List<CarparkDispatchTask>>() {
        }.getType());
        List<CarparkDispatchTask> exeTaskList = new LinkedList<CarparkDispatchTask>();
        if (taskList != null && !taskList.isEmpty()) {
            String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
            Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
            Date now = ServiceUtil.getNow();
            for (CarparkDispatchTask t : taskList) {
                // A task is skipped without a log line when host_no, json_data or service_name is
                // empty, or when it names this host itself.
                if (t.getHost_no() == null || t.getHost_no().length() == 0
                        || t.getJson_data() == null || t.getJson_data().length() == 0
                        || t.getService_name() == null || t.getService_name().length() == 0
                        || localHostNo.equals(t.getHost_no())) {
                    continue;
                }
                // A task for a host unknown to the config cache is logged and dropped, while the
                // remaining tasks still go ahead.
                if (!hostMap.containsKey(t.getHost_no())) {
                    ServiceLog.getLog().warn("无效指派主机：" + t.getHost_no() + ",这将丢弃任务：" + t.getService_name() + ", " + t.getJson_data());
                    continue;
                }
                t.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                t.setCreated_time(now);
                // Each kept task takes a sequence value before insertion. If the batch later rolls
                // back, those ids are still consumed.
                t.setId(commonDaoService.getSequece("ck_carpark_dispatch_task_seq"));
                t.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                exeTaskList.add(t);
            }
        }
        //-----------------保存数据库
        if (exeTaskList != null && exeTaskList.isEmpty() == false) {
            // All kept tasks are inserted in one session, so a single failed insert leaves none
            // stored.
            SqlSession session = commonDaoService.openSqlSession();
            try {
                for (CarparkDispatchTask task : exeTaskList) {
                    commonDaoService.insert(session, task);
                }
                session.commit();
            } catch (Exception ex) {
                session.rollback();
                throw ex;
            } finally {
                session.close();
            }
            //--------立即异步执行一次任务---------
            ApplicationService appSrvice = ServiceUtil.getServiceContext().getService(ApplicationService.class);
            // The asynchronous run starts only after the commit has succeeded, with exactly the
            // tasks that were inserted.
            appSrvice.asynTryRunDispatchTask(exeTaskList);
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        return resultMap;
    }

    /**
     * Upserts the car type bound to a plate under a per-plate lock, keeping the newest write by
     * last_updated_time. A missing car type or plate is answered with success and no work.
     * Database errors are logged and still answered with SUCCESS.
     */
    @Override
    public Map<String, Object> syncLocalCartypeMer(Map<String, String> paramMap, Map<String, Object> context)
            throws Exception {// 同步车牌对应的车型
        String car_type_no = paramMap.get("car_type_no");
        String plate_number = paramMap.get("plate_number");
        if (!(car_type_no != null && car_type_no.length() > 0 && plate_number != null && plate_number.length() > 0)) {// 为空，则无需执行

            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            return resultMap;
        }
        String last_updated_time0 = paramMap.get("last_updated_time");
        Date last_updated_time = null;
        if (last_updated_time0 != null && last_updated_time0.length() > 0) {
            // The timestamp must match yyyy-MM-dd HH:mm:ss. A ParseException escapes the method
            // before any lock is taken. An absent value falls back to the current time.
            last_updated_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(last_updated_time0);
        }
        if (last_updated_time == null) {
            last_updated_time = ServiceUtil.getNow();
        }
        // The lock is per plate, so concurrent updates for one plate run one at a time while
        // different plates proceed in parallel.
        String lockkey = "handleMpdofyPlateCarType_" + plate_number;
        KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
        Object lock = keyLockManager.getLock(lockkey);
        try {
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
                    .getService(CommonDaoService.class);
            synchronized (lock) {
                CarparkPlateCarType platecarType = (CarparkPlateCarType) commonDaoService.selectOne(
                        new SearchParam().addEQ("plate_number", plate_number), CarparkPlateCarType.class);
                // A new binding gets its id from the local record sequence and is inserted outside
                // any explicit session.
                if (platecarType == null) {// 不存在，直接保存
                    platecarType = new CarparkPlateCarType();
                    platecarType.setCar_type_no(car_type_no);
                    platecarType.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                    platecarType.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                    ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext()
                            .getService(ApplicationService.class);
                    long plateCarTypeid = appService.createLocalRecordSeq("ck_carpark_plate_car_type_seq");
                    platecarType.setId(plateCarTypeid);
                    platecarType.setLast_updated_time(last_updated_time);
                    platecarType.setPlate_number(plate_number);
                    commonDaoService.insert(platecarType);
                } else {// 已存在，比较更新时间。上一次更新时间早于本次，进行更新
                    Date d = platecarType.getLast_updated_time();
                    // An existing binding is overwritten only when its stored time is null or not
                    // later than the incoming one. For example, stored 10:00:00 against incoming
                    // 09:59:00 keeps the stored type, while an equal time rewrites it.
                    if (d == null || d.getTime() <= last_updated_time.getTime()) {
                        // The update matches on plate_number, not id, so every row carrying the
                        // plate takes the new type.
                        CommonParam p = new CommonParam(commonDaoService.getTableName(CarparkPlateCarType.class));
                        p.addEQ("plate_number", plate_number);
                        p.addUpdate("last_updated_time", last_updated_time);
                        p.addUpdate("car_type_no", car_type_no);
                        commonDaoService.update(p);
                    }

                }
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn("", ex);
        } finally {
            // The lock is released in finally on every path after it was taken.
            keyLockManager.releaseLock(lock);
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        return resultMap;
    }

    /**
     * Fills returnMap with the fee or waiting state of a pass session. The map also serves as
     * input, since operate_user_code, operate_user_name and duty_no are read from it before being
     * used. When the actual charge is positive, an enter record must be found and a
     * CarparkQueryFee plus display fields are added with returnCode "0". Otherwise returnCode "1"
     * or "2" says the session is waiting for confirmation.
     */
    public static Map<String, Object> setQueryPassSessionResult(PassSession passSession,
            Map<String, Object> returnMap) {
        String RETURN_CODE = "returnCode";
        String RETURN_MSG = "returnMsg";
        // A session without a pass_cost attribute is treated as a fresh Cost, and a missing
        // passTime becomes the current time.
        Cost cost = (Cost) passSession.getAttribute("pass_cost");
        if (cost == null) {
            cost = new Cost();
        }
        Date passTime = (Date) passSession.getAttribute("passTime");
        if (passTime == null) {
            passTime = ServiceUtil.getNow();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        BigDecimal actualCharge = cost.getActualCharge();
        // Any positive charge, such as 0.01, takes the payment branch. Zero or negative goes to
        // the waiting branch below.
        if (actualCharge.doubleValue() > 0) {// 需要支付
            // The first lookup uses the session's exit area. If that fails, the fallback searches
            // areaPresenceRecordMap by the PASS_EXIT_AREA_LIST areas or, when that list is absent
            // or empty, by the lane's last exit area.
            CarparkPresenceRecord enterRecord = getEnterRecord(passSession);
            // 寻找进场记录
            if (enterRecord == null) {
                ChannelArea channelArea = (ChannelArea) passSession.getAttribute("channelArea");
                if (!(channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty())) {
                    Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) passSession
                            .getAttribute("areaPresenceRecordMap");
                    List<CarparkArea> existAreaList = (List<CarparkArea>) passSession
                            .getAttribute("PASS_EXIT_AREA_LIST");
                    if (existAreaList == null) {
                        existAreaList = new LinkedList<CarparkArea>();
                    }
                    // When the session already holds an empty list, the fallback area is added to
                    // that same list, so the session attribute changes too.
                    if (existAreaList.isEmpty()) {
                        existAreaList.add((CarparkArea) channelArea.getExitAreas()
                                .get(channelArea.getExitAreas().size() - 1));
                    }
                    // There is no break, so the last area with a record wins. For example, with
                    // list [A, B] and records for both, B's record is used.
                    for (CarparkArea area : existAreaList) {
                        CarparkPresenceRecord e = areaPresenceRecordMap.get(area.getArea_no());
                        if (e != null) {
                            enterRecord = e;
                        }
                    }
                }

            }
            // No enter record in any candidate area returns "501" before any fee data is built.
            if (enterRecord == null) {
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "No entry and exit records were found");
                return returnMap;
            }
            ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
                    .getService(ApplicationService.class);
            // 构建停车查询订单
            CarparkQueryFee queryFee = new CarparkQueryFee();
            queryFee.setQuery_time(passTime);
            queryFee.setPassport_number(passSession.getPassport().getPassport_number());
            queryFee.setMedium_type(passSession.getPassport().getMedium_type());
            queryFee.setEnter_time(enterRecord.getEnter_time());
            queryFee.setPlate_number(passSession.getPassPlate());
            queryFee.setEnter_record_no(enterRecord.getEnter_record_no());
            // Charging starts at the cost's charge_start_time when it is set, otherwise at the
            // entry time.
            queryFee.setCharge_start_time(
                    cost.getCharge_start_time() == null ? enterRecord.getEnter_time() : cost.getCharge_start_time());
            queryFee.setShould_charge(cost.getShouldCharged());
            queryFee.setActual_charge_amount(cost.getActualCharge());
            queryFee.setDiscount_money(cost.getDiscountMoney());
            queryFee.setAlready_paid(cost.getAlready_paid());
            queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
            queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
            queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
            queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
            queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());
            // A positive chargeTimeMinutes from the cost is used as is. Otherwise the minutes from
            // charge start to pass time are truncated, so 95000 ms gives 1. A pass time at or
            // before the start gives 0.
            if (cost.getChargeTimeMinutes() <= 0) {
                if (passTime.getTime() > queryFee.getCharge_start_time().getTime()) {
                    queryFee.setCharge_time_length(
                            (int) TimeUnit.MILLISECONDS
                                    .toMinutes(passTime.getTime() - queryFee.getCharge_start_time().getTime()));
                } else {
                    queryFee.setCharge_time_length(0);
                }
            } else {
                queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
            }
            queryFee.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
            queryFee.setProject_id(ServiceUtil.getServiceContext().getProjectId());
            // Defaults fill in for a call with no operator: "USER_SELF", the self-service name
            // from Constants, and duty "0".
            String operate_user_code = (String) returnMap.get("operate_user_code");
            if (operate_user_code == null || operate_user_code.length() == 0) {
                operate_user_code = "USER_SELF";
            }
            queryFee.setOperate_user_code(operate_user_code);

            String operate_user_name = (String) returnMap.get("operate_user_name");
            if (operate_user_name == null || operate_user_name.length() == 0) {
                operate_user_name = Constants.getUserSelfName();
            }
            queryFee.setOperate_user_name(operate_user_name);
            String duty_no = (String) returnMap.get("duty_no");
            if (duty_no == null || duty_no.length() == 0) {
                duty_no = "0";
            }
            queryFee.setDuty_no(duty_no);

            queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
            queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());

            queryFee.setPassport_no(passSession.getPassport().getPassport_no());
            queryFee.setPass_type(passSession.getPassportType().getPass_type());
            queryFee.setPassport_type_no(passSession.getPassportType().getPassport_type_no());
            queryFee.setPassport_type_name(passSession.getPassportType().getPassport_type_name());
            queryFee.setCar_type_no(passSession.getCarType().getCar_type_no());
            queryFee.setCar_type_name(passSession.getCarType().getCar_type_name());
            queryFee.setTran_area_no(enterRecord.getArea_no());
            queryFee.setTran_area_name(enterRecord.getArea_name());
            queryFee.setTran_channel_no(passSession.getPassChannel().getChannel().getChannel_no());
            queryFee.setTran_channel_name(passSession.getPassChannel().getChannel().getChannel_name());
            if (passSession.getCarOwner() != null) {
                queryFee.setTran_user_no(passSession.getCarOwner().getCar_owner_no());
                queryFee.setTran_user_name(passSession.getCarOwner().getCar_owner_name());
            }
            // The whole order is serialised to JSON under the key "carparkQeuryFee" as spelled.
            // Several fields are then repeated as strings; each toString on a null value throws
            // out of this method.
            returnMap.put("carparkQeuryFee", GsonBuilder.create().toJson(queryFee));
            returnMap.put("plateNumber", queryFee.getPlate_number());
            returnMap.put("passportNumber", queryFee.getPassport_number());
            returnMap.put("mediumType", queryFee.getMedium_type().toString());
            returnMap.put("enterTime", df.format(queryFee.getEnter_time()));
            returnMap.put("enterRecordNo", queryFee.getEnter_record_no());
            returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
            returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
            returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
            returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
            returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
            returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
            returnMap.put("areaNo", enterRecord.getArea_no());
            returnMap.put("areaName", enterRecord.getArea_name());
            returnMap.put("areaLevel", enterRecord.getArea_level().toString());
            returnMap.put("shouldCharge", cost.getShouldCharged().toString());
            returnMap.put("disountFee", cost.getDeduct_money().toString());
            returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());
            returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
            returnMap.put("actualCharge", cost.getActualCharge().toString());
            // passState is 7 when the allowed exceptions contain 7, else 8 when they contain 8,
            // else 4 when a pass type 2 deadline is before the pass time, else 0. For 7 and 8 the
            // database passport type replaces the three pass-type fields written above.
            int passState = 0;
            if (passSession.getAllowPassExcetpions().contains(7)) {
                passState = 7;
                if (passSession.getDatabasePassport() != null) {
                    if (passSession.getDatabasePassport().getStart_date() != null) {
                        returnMap.put("startDate", new SimpleDateFormat("yyyy-MM-dd")
                                .format(passSession.getDatabasePassport().getStart_date()));
                    }
                }
                if (passSession.getDatabasePassportType() != null) {
                    returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
                    returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
                    returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
                }
            } else if (passSession.getAllowPassExcetpions().contains(8)) {
                passState = 8;
                if (passSession.getDatabasePassport() != null) {
                    if (passSession.getDatabasePassport().getStop_date() != null) {
                        returnMap.put("stopDate", new SimpleDateFormat("yyyy-MM-dd")
                                .format(passSession.getDatabasePassport().getStop_date()));
                    }
                }
                if (passSession.getDatabasePassportType() != null) {
                    returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
                    returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
                    returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
                }

            } else {
                Date expirDate = null;
                // validDate is added for any pass type 2 passport with a deadline, whether or not
                // it has expired.
                if (passSession.getPassportType().getPass_type().intValue() == 2) {
                    expirDate = passSession.getPassport().getDeadline();
                }
                if (expirDate != null) {
                    if (expirDate.before(passTime)) {
                        passState = 4;
                    }
                    returnMap.put("validDate", new SimpleDateFormat("yyyy-MM-dd").format(expirDate));
                }
            }
            returnMap.put("passState", String.valueOf(passState));
            Date chargeStartTime = queryFee.getCharge_start_time();
            returnMap.put("chargeStartTime", df.format(chargeStartTime));
            // chargeLenMinus comes from the cost alone. It can be 0 while the order's
            // charge_time_length was derived from the timestamps.
            int chargeLenMinus = cost.getChargeTimeMinutes();
            returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
            returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
            if (cost.getPeriod_multi_start() != null) {// 分段计费信息
                returnMap.put("periodMulti", "Y");
                returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start()));
                returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString());
                // The new segment is reported only when the next segment start differs from the
                // current one and its amount is above zero.
                if (cost.getNext_period_multi_start() != null
                        && !(cost.getNext_period_multi_start().getTime() == cost.getPeriod_multi_start().getTime())) {
                    if (cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0) {// 新的起收时间收费多于0
                        // 说明车主在当前时间点离场，从新的起收时间至当前时间会被收费
                        returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
                        returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
                    }
                }
            } else {
                returnMap.put("periodMulti", "N");
            }

            CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord) passSession
                    .getAttribute("takeChargeRecord");
            // takeSpacePlate is added only when the record that took the charge was entered under
            // a different plate than the session's.
            if (takeChargeRecord != null && takeChargeRecord.getEnter_plate() != null
                    && (!takeChargeRecord.getEnter_plate().equals(queryFee.getPlate_number()))) {
                returnMap.put("takeSpacePlate", takeChargeRecord.getEnter_plate());
            }
            // lastPaidTime needs both a positive paid amount and a known paid time.
            if (cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null) {
                returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
            }
            // The strategy value MAXSTAY_TIME_LENGTH is parsed as minutes. A missing, unparsable
            // or non-positive value becomes 15, so "30" gives 30 and both "abc" and "-5" give 15.
            String sv = ServiceUtil.getServiceContext().getDBConfigCache()
                    .getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");// 最大允许逗留时间
            int maxAllowMinus = 15;
            try {
                if (sv != null && sv.length() > 0) {
                    maxAllowMinus = Integer.parseInt(sv);
                }
            } catch (Exception e) {
            }
            if (maxAllowMinus <= 0) {
                maxAllowMinus = 15;
            }
            returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));
            returnMap.put("exitChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
            returnMap.put("exitChannelName", passSession.getPassChannel().getChannel().getChannel_name());
            returnMap.put("passTime", df.format(passTime));
            // needFeeOrder "1" with returnCode "0" marks a reply that requires payment.
            returnMap.put("needFeeOrder", "1");
            returnMap.put(RETURN_CODE, "0");
            returnMap.put(RETURN_MSG, "You have to pay for it");
        } else {
            // With nothing to pay, only the exit-area lookup is tried, with no list fallback. "2"
            // means no enter record was found, while "1" adds the exit channel and pass time.
            String plateNumer = passSession.getPassPlate();
            String msg = "The duty officer is confirming the release information of " + plateNumer + ", please wait";
            // 寻找进场记录
            CarparkPresenceRecord enterRecord = getEnterRecord(passSession);
            if (enterRecord == null) {
                returnMap.put(RETURN_CODE, "2");
                returnMap.put(RETURN_MSG, msg);
            } else {
                returnMap.put(RETURN_CODE, "1");
                returnMap.put(RETURN_MSG, msg);
                returnMap.put("exitChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
                returnMap.put("exitChannelName", passSession.getPassChannel().getChannel().getChannel_name());
                returnMap.put("passTime", df.format(passTime));
            }
        }
        return returnMap;
    }

    /**
     * 寻找进场记录
     */
    private static CarparkPresenceRecord getEnterRecord(PassSession passSession) {
        // Looks up the presence record stored under the session's PASS_EXIT_AREA number. It
        // returns null when either attribute is missing or the map is empty.
        CarparkArea exitArea = (CarparkArea) passSession.getAttribute("PASS_EXIT_AREA");
        Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) passSession
                .getAttribute("areaPresenceRecordMap");
        CarparkPresenceRecord enterRecord = null;
        if (areaPresenceRecordMap != null && (!areaPresenceRecordMap.isEmpty()) && exitArea != null) {
            enterRecord = areaPresenceRecordMap.get(exitArea.getArea_no());
        }
        return enterRecord;
    }

    /**
     * Raises the barrier through the camera given by camera_no. responseCode is always "0", and
     * opType reports PARAM_ERROR, OP_ERROR or SUCCESS. The equipment must have type 33 and a
     * RoadBarrierAction. The call waits up to 5 seconds, and on success it records an exception
     * pass on the camera's first lane in the background.
     */
    @Override
    public Map<String, Object> triggerCameraOpenPole(Map<String, String> paramMap, Map<String, Object> context) {
        String camera_no = paramMap.get("camera_no");
        if (camera_no == null || camera_no.length() == 0) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "PARAM_ERROR");
            resultMap.put("opMsg", "camera_no is null or empty");
            return resultMap;
        }
        Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
        if (eq == null) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "Invalid camera_no: " + camera_no);
            return resultMap;
        }
        // Equipment whose type is not 33 is reported with the same invalid-camera message as an
        // unknown number.
        if (eq.getType() != 33) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "Invalid camera_no: " + camera_no);
            return resultMap;
        }
        EquipmentAction action = eq.getEquipmentAction();
        // ********** 抬杆 ************
        if (!(action instanceof RoadBarrierAction)) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "This camera does not support this operation");
            return resultMap;
        }
        boolean success = false;
        String opMsg;
        RoadBarrierAction raction = (RoadBarrierAction) action;
        OperationFuture<Integer> opF = raction.doRaisePoleAction();
        try {
            // A null result is reported as a timeout, 0 as success, and any other code as a
            // failure.
            Integer result = (Integer) opF.get(5L, TimeUnit.SECONDS);
            if (result == null) {
                opMsg = "Operation timeout";
            } else if (result.intValue() == 0) {
                success = true;
                opMsg = "Operation successful";
            } else {
                opMsg = "Operation failed";
            }
        } catch (Exception ex) {
            // After an exception, the future's own recorded exception takes priority. A recorded
            // TimeoutException becomes the timeout message; otherwise the thrown exception's
            // message is used, or "unknown" when it has none.
            if (opF.getException() != null) {
                if (opF.getException() instanceof TimeoutException) {
                    opMsg = "Operation timeout";
                } else {
                    opMsg = "Operation failed! cause: " + opF.getException().getMessage();
                }
            } else {
                String cause = ex.getMessage();
                if (cause == null || cause.length() == 0) {
                    cause = "unknown";
                }
                opMsg = "Operation failed! cause: " + cause;
            }
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        if (success) {
            resultMap.put("opType", "SUCCESS");
            resultMap.put("opMsg", "Operation successful");
            LogUtil.getLog().error("API invoke open gate success");
            ServiceUtil.getServiceContext().getCarparkEventListenerManager()
                    .syncThrowEvent(new InformationEvent(this, "API invoke open gate success", 1));
            // Only the first channel listed for the equipment is used. Equipment on no lane, or on
            // a lane not managed here, skips the pass record.
            List<String> channelIst = eq.getChannelNos();
            if (channelIst != null && (!channelIst.isEmpty())) {// 触发设备处于车道下面
                String channelNo = channelIst.get(0);
                PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
                        .getPassChannel(channelNo);
                if (passChannel != null) {
                    final String des = "API invoke open gate success";
                    // The pass record is written on a worker thread, so the reply can return
                    // before it is saved.
                    ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

                        @Override
                        public void run() {
                            // If the lane's last session was cancelled, its plate goes into the
                            // exception pass and the session then moves to CAR_LEAVING. Otherwise
                            // the plate is null and no session state changes.
                            PassSession cancelSession = passChannel.getLastSession();// 如果是异常放行场景，需要更改会话状态，否则后续的业务无法进行
                            String plate = null;
                            if (cancelSession != null
                                    && cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
                                plate = cancelSession.getPassPlate();
                            }
                            passChannel.exceptionPass(false, 0, "0", des, plate, null,
                                    null);
                            if (cancelSession != null && cancelSession
                                    .getSessionState() == PassSession.SessionState.CANCELED) {
                                cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
                            }
                        }
                    });
                }
            }
        } else {
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", opMsg);
        }
        return resultMap;
    }

    /**
     * Lowers the barrier through the camera given by camera_no, with the same checks, 5-second
     * wait and reply shape as the raise call. On success it only raises an information event and
     * logs, without touching any lane session.
     */
    @Override
    public Map<String, Object> triggerCameraDownPole(Map<String, String> paramMap, Map<String, Object> context) {
        String camera_no = paramMap.get("camera_no");
        if (camera_no == null || camera_no.length() == 0) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "PARAM_ERROR");
            resultMap.put("opMsg", "camera_no is null or empty");
            return resultMap;
        }
        Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
        if (eq == null) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "Invalid camera_no: " + camera_no);
            return resultMap;
        }
        if (eq.getType() != 33) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "Invalid camera_no: " + camera_no);
            return resultMap;
        }
        EquipmentAction action = eq.getEquipmentAction();
        // ********** 落杆 ************
        if (!(action instanceof RoadBarrierAction)) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "This camera does not support this operation");
            return resultMap;
        }

        boolean success = false;
        String opMsg;
        RoadBarrierAction raction = (RoadBarrierAction) action;
        OperationFuture<Integer> opF = raction.doDownPoleAction();

        try {
            Integer result = (Integer) opF.get(5L, TimeUnit.SECONDS);
            if (result == null) {
                opMsg = "Operation timeout";
            } else if (result.intValue() == 0) {
                success = true;
                opMsg = "Operation successful";
            } else {
                opMsg = "Operation failed";
            }
        } catch (Exception ex) {
            if (opF.getException() != null) {
                if (opF.getException() instanceof TimeoutException) {
                    opMsg = "Operation timeout";
                } else {
                    opMsg = "Operation failed! cause: " + opF.getException().getMessage();
                }
            } else {
                String cause = ex.getMessage();
                if (cause == null || cause.length() == 0) {
                    cause = "unknown";
                }
                opMsg = "Operation failed! cause: " + cause;
            }
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        if (success) {
            resultMap.put("opType", "SUCCESS");
            resultMap.put("opMsg", "Operation successful");
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                    new InformationEvent(this, "API invoke close gate success", 1));
            LogUtil.getLog().error("API invoke close gate success");
        } else {
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", opMsg);
        }
        return resultMap;
    }

    /**
     * Asks the camera for a software-triggered plate read. A callback is registered under a
     * per-lane, per-camera key for 4 seconds, and the equipment is flagged with
     * waitTriggerRegPlate while the read is pending. success reflects only the trigger's result
     * code, not whether a plate was later read.
     */
    @Override
    public Map<String, Object> triggerCameraSoftReg(Map<String, String> paramMap, Map<String, Object> context) {
        String camera_no = paramMap.get("camera_no");
        if (camera_no == null || camera_no.length() == 0) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "PARAM_ERROR");
            resultMap.put("opMsg", camera_no + " is null or empty");
            return resultMap;
        }
        Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
        if (eq == null) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "Invalid camera_no:" + camera_no);
            return resultMap;
        }
        if (eq.getType() != 33) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "Invalid camera_no:" + camera_no);
            return resultMap;
        }
        EquipmentAction action = eq.getEquipmentAction();
        // ********** 软触发识别 ************
        if (!(action instanceof PlateRegCameraAction)) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", "This camera does not support this operation");
            return resultMap;
        }
        String opMsg;
        // The key uses the equipment's first channel. For example, channel "C1" and camera "E9"
        // give "C1_E9_triggerRegPlate".
        final String key = eq.getChannelNos().get(0) + "_" + eq.getEquipmentNo() + "_triggerRegPlate";

        // Every way the pending read ends, whether a plate arrives, an error occurs or the entry
        // times out, clears the waitTriggerRegPlate flag.
        ObjectCreateCallback<String> regPlateCallback = new ObjectCreateCallback<String>() {

            @Override
            public void createSuccess(String plateNo) {
                eq.removeAttribute("waitTriggerRegPlate");
                LogUtil.getLog().error("API invoke triggerCameraSoftReg: " + plateNo);
            }

            public void onException(Throwable arg0) {
                eq.removeAttribute("waitTriggerRegPlate");
            }
        };
        // Removing before adding lets a repeated trigger replace the earlier callback instead of
        // leaving two for one key.
        ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);// 移除老的
        ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, regPlateCallback,
                new TimeoutObjectPool.TimeoutCallback() {

                    public void onTimeout(Object k, Object v) throws Exception {
                        eq.removeAttribute("waitTriggerRegPlate");
                    }
                }, 1000 * 4, TimeUnit.MILLISECONDS);
        // The flag is set after the callback is registered and holds the context clock time of the
        // trigger.
        eq.setAttribute("waitTriggerRegPlate", ServiceUtil.getServiceContext().currentTimeMillis());
        boolean success = false;
        PlateRegCameraAction raction = (PlateRegCameraAction) action;
        OperationFuture<Integer> opF = raction.triggerRegPlate();
        // If the trigger fails, returns a non-zero or null result, or times out, the listener
        // clears the flag and removes the pool entry at once instead of waiting out the 4 seconds.
        opF.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
            public void operationComplete(OperationFuture<Integer> x) {
                if (x.getException() != null || x.getResult() == null || x.getResult().intValue() != 0) {
                    doErr();
                }
            }

            public void waitCompleteTimeout() {
                doErr();
            }

            private void doErr() {
                eq.removeAttribute("waitTriggerRegPlate");
                ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
            }
        });
        try {
            Integer result = (Integer) opF.get(5L, TimeUnit.SECONDS);
            if (result == null) {
                opMsg = "Operation timeout";
            } else if (result.intValue() == 0) {
                success = true;
                opMsg = "Operation successful";
            } else {
                opMsg = "Operation failed";
            }
        } catch (Exception ex) {
            if (opF.getException() != null) {
                if (opF.getException() instanceof TimeoutException) {
                    opMsg = "Operation timeout";
                } else {
                    opMsg = "Operation failed! cause: " + opF.getException().getMessage();
                }
            } else {
                String cause = ex.getMessage();
                if (cause == null || cause.length() == 0) {
                    cause = "unknown";
                }
                opMsg = "Operation failed! cause: " + cause;
            }
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        if (success) {
            resultMap.put("opType", "SUCCESS");
            resultMap.put("opMsg", "Operation successful");
        } else {
            resultMap.put("opType", "OP_ERROR");
            resultMap.put("opMsg", opMsg);
        }
        return resultMap;
    }

    /**
     * Lets an external caller confirm ("1") or cancel ("0") the pending dialog on a lane. The
     * first session in iteration order that shows a dialog from an automatic read is used. A
     * confirm runs the pass filters that come after the session's confirm filter. A cancel saves
     * any pending cancel record and marks the session CANCELED. On both paths the dialog is closed
     * through the callback.
     */
    @Override
    public Map<String, Object> passConfirmOption(Map<String, String> paramMap, Map<String, Object> context) {
        String channel_no = paramMap.get("channel_no");
        String option = paramMap.get("option");
        if (channel_no == null || channel_no.length() == 0) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "PARAM_ERROR");
            resultMap.put("opMsg", "channel_no is null or empty");
            return resultMap;
        }
        if (option == null || option.length() == 0) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "PARAM_ERROR");
            resultMap.put("opMsg", "option is null or empty");
            return resultMap;
        }
        // Any option other than exactly "0" or "1" is rejected before the lane is looked up.
        if (!("0".equals(option) || "1".equals(option))) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "PARAM_ERROR");
            resultMap.put("opMsg", "Invalid option: " + option);
            return resultMap;
        }
        PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channel_no);
        if (passChannel == null) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "SERVICE_ERROR");
            resultMap.put("opMsg", "Invalid channel_no:" + channel_no);
            return resultMap;
        }
        PassSession session = null;
        for (PassSession s : passChannel.getSessions()) {
            if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG) {
                if (s.getReadPassportNumberEvent() != null && (!s.getReadPassportNumberEvent().isManualTrigger())) {
                    session = s;
                    break;
                }
            }
        }
        if (session == null) {
            Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
            resultMap.put("responseCode", "0");
            resultMap.put("responseMsg", "SUCCESS");
            resultMap.put("opType", "NO_DIALOG");
            resultMap.put("opMsg", "There are no pending sessions");
            return resultMap;
        }
        String plate_number = session.getPassPlate();
        // The confirm or cancel work sits in finally so it runs even if building the log line
        // throws.
        try {
            ServiceLog.getLog().info(
                    passChannel.getChannel().getChannel_name() + ": " + plate_number + ", API invoke Confirm");
        } finally {
            if ("1".equals(option)) {// 确认放行，并保存通行记录
                try {
                    // The THIRD_INVOKE_PASS attribute is set before the filters run, starting from
                    // the session's own confirm filter.
                    session.setAttribute("THIRD_INVOKE_PASS", Boolean.TRUE);// 标识第三方确认调用
                    ServiceUtil.getServiceContext().getPassFilterChain()
                            .excecuteBehindPassFilters(session, session.getConfirmPassFilter());// 保存交易记录或其他业务行为
                } catch (Exception ex) {
                    ServiceLog.getLog().warn("Save data exception", ex);
                    String message = session.getPassChannel().getChannel().getChannel_name() + ": Save data exception";
                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                            new InformationEvent(session, message, 4));
                    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
                    resultMap.put("responseCode", "0");
                    resultMap.put("responseMsg", "SUCCESS");
                    resultMap.put("opType", "SAVE_PASS_DATA_ERROR");
                    resultMap.put("opMsg", "Save data exception");
                    return resultMap;
                }
            } else {// 取消放行，只保存取消放行记录。
                // A cancel saves the record only if one is pending. The session is marked
                // cancelled in the inner finally even when that save fails.
                try {
                    if (session.getOpenDialogCacnelRecord() != null) {
                        session.doSaveCancelPassRecrodIfExist(true, true);// 保存取消放行记录,并更新场内记录
                    }
                } catch (Exception ex) {
                    ServiceLog.getLog().error("Save data exception", ex);
                } finally {
                    session.setAttribute("GUI_CANCEL", Boolean.TRUE);
                    session.setSessionState(PassSession.SessionState.CANCELED);
                }
            }
            ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
            if (callback != null) {
                callback.doClosePassDialog(session);
            }
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        resultMap.put("opType", "SUCCESS");
        resultMap.put("opMsg", "Operation successful");
        resultMap.put("plate_number", plate_number);
        return resultMap;
    }

    /**
     * Finds the pending session on a lane for the cloud and fills the fee reply. With no plate or
     * passport given, the last OPEN_DIALOG or WAIT_PAY session wins. Otherwise the search is by
     * passport number and medium type first, then by plate. Sessions from a manual trigger whose
     * plate is the literal "ManualPlateNumber" are always skipped.
     */
    @Override
    public Map<String, Object> queryPassSession(Map<String, String> paramMap, Map<String, Object> context)
            throws Exception {
        String plateNumber = paramMap.get("plateNumber0");
        String passportNumber = paramMap.get("passportNumber0");
        String mediumType = paramMap.get("mediumType0");
        String scanPassportNumber = paramMap.get("scanPassportNumber0");

        // A scanned number replaces passportNumber and keeps medium type 1. A typed number uses
        // mediumType when it parses, and stays at 1 when it does not.
        int medium_type = 1;// 假设为卡ID，如果传递下面的mediumType不为空，则覆盖掉
        if (scanPassportNumber != null && scanPassportNumber.length() > 0) {// 实时读卡
            passportNumber = scanPassportNumber;
        } else if (passportNumber != null && passportNumber.length() > 0 && mediumType != null
                && mediumType.length() > 0) {
            try {
                medium_type = Integer.parseInt(mediumType);
            } catch (Exception ex) {
            }
        }
        boolean queryByCondition = (plateNumber != null && plateNumber.length() > 0)
                || (passportNumber != null && passportNumber.length() > 0);
        String RETURN_CODE = "returnCode";
        String RETURN_MSG = "returnMsg";
        Map<String, Object> returnMap = CloudMsgServiceImpl.createResponseMap("0", "SUCCESS");
        try {
            String channelNo = paramMap.get("channelNo");
            // A missing channelNo returns a fresh map built from "403" instead of using the
            // returnCode field the other failures use.
            if (channelNo == null || channelNo.length() == 0) {
                return CloudMsgServiceImpl.createResponseMap("403", "Missing channelNo");
            }
            PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
            if (passChannel == null) {// 本地不管理的车道，不提供查询
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "Channel not connected");
                return returnMap;
            }
            Collection<PassSession> cl = passChannel.getSessions();
            PassSession passSession = null;
            // Without a condition the loop has no break, so a later matching session replaces an
            // earlier one.
            if (!queryByCondition) {
                for (PassSession s : cl) {
                    if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG
                            || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                        String passplate = s.getPassPlate();
                        if (passplate != null && (s.getReadPassportNumberEvent() != null
                                && s.getReadPassportNumberEvent().isManualTrigger())
                                && "ManualPlateNumber".equals(passplate)) {

                        } else {
                            passSession = s;// 取后面的
                        }

                    }
                }
            } else {
                // The passport search stops at the first session whose read event has the same
                // number and medium type.
                if (passportNumber != null && passportNumber.length() > 0) {
                    for (PassSession s : cl) {
                        if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG
                                || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                            String passplate = s.getPassPlate();
                            if (passplate != null && (s.getReadPassportNumberEvent() != null
                                    && s.getReadPassportNumberEvent().isManualTrigger())
                                    && "ManualPlateNumber".equals(passplate)) {

                            } else {
                                if (s.getReadPassportNumberEvent() != null
                                        && passportNumber.equals(s.getReadPassportNumberEvent().getPassportNumber())
                                        && medium_type == s.getReadPassportNumberEvent().getPassportMediumType()) {
                                    passSession = s;
                                    break;
                                }
                            }

                        }
                    }

                }
                if (passSession == null && plateNumber != null && plateNumber.length() > 0) {// 未找到passportNumber场次
                    // The plate search is skipped only when the passport search already covered
                    // it, that is medium type 6 with a passport number equal to the plate. For
                    // example, passport "X1" with medium 6 and plate "X1" skips it.
                    if ((passportNumber == null || passportNumber.length() <= 0 || 6 != medium_type
                            || !plateNumber.equals(passportNumber))) {

                        // 查找车牌的
                        PassSession samePlateSession = null;
                        for (PassSession s : cl) {
                            if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG
                                    || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                                String passplate = s.getPassPlate();
                                if (passplate != null && (s.getReadPassportNumberEvent() != null
                                        && s.getReadPassportNumberEvent().isManualTrigger())
                                        && "ManualPlateNumber".equals(passplate)) {

                                } else {
                                    // A read event with the plate as number and medium 6 is
                                    // preferred over a plain plate match. Neither match breaks the
                                    // loop, so the last one found of each kind is kept.
                                    if (s.getReadPassportNumberEvent() != null
                                            && plateNumber.equals(s.getReadPassportNumberEvent().getPassportNumber())
                                            && 6 == s.getReadPassportNumberEvent().getPassportMediumType()) {
                                        passSession = s;
                                    }
                                    if (passplate != null && plateNumber.equals(passplate)) {
                                        samePlateSession = s;
                                    }
                                }

                            }
                        }
                        if (passSession == null && samePlateSession != null) {// 找到相同车牌会话记录
                            passSession = samePlateSession;
                        }
                    }
                }
            }
            if (passSession != null) {
                setQueryPassSessionResult(passSession, returnMap);

            } else {
                // No matching session gives "3" and leaves the map without fee fields.
                returnMap.put(RETURN_CODE, "3");
                returnMap.put(RETURN_MSG, "Check in processing");
            }

        } catch (Exception ex) {
            // Any exception, including one from building the fee reply, becomes "500" and is
            // logged.
            returnMap.put(RETURN_CODE, "500");
            returnMap.put(RETURN_MSG, "internal error");
            ServiceLog.getLog().warn("", ex);
        }
        return returnMap;

    }

    /**
     * Opens every barrier on a locally managed lane for the cloud. The futures are checked in turn
     * for up to 5000 ms each, stopping at the first result of 0. On success an exception pass is
     * recorded in the background and an information event is raised. responseCode stays "0", and
     * returnCode carries 403, 501 or 0.
     */
    @Override
    public Map<String, Object> channelOpenPole(Map<String, String> paramMap, Map<String, Object> context) {
        String channelNo = paramMap.get("channelNo");
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        if (channelNo == null || channelNo.length() == 0) {
            resultMap.put("returnCode", "403");
            resultMap.put("returnMsg", "Missing channelNo");
            return resultMap;
        }
        PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
        if (passChannel == null) {// 本地不管理的车道，不提供远程开杆操作
            resultMap.put("returnCode", "501");
            resultMap.put("returnMsg", "Not a locally managed lane");
            return resultMap;
        }
        // A missing operator falls back to "USER_CLOUD_CODE" and "Cloud user", which go into the
        // exception pass record.
        String opUserCode = paramMap.get("opUserCode");
        if (opUserCode == null || opUserCode.length() == 0) {
            opUserCode = "USER_CLOUD_CODE";
        }
        String opUserName = paramMap.get("opUserName");
        if (opUserName == null || opUserName.length() == 0) {
            opUserName = "Cloud user";
        }
        List<OperationFuture<Integer>> operationFuture = passChannel.openPole(true);
        if (operationFuture == null || operationFuture.isEmpty()) {
            resultMap.put("returnCode", "501");
            resultMap.put("returnMsg", "There is no barrier gate configured under this lane");
            return resultMap;
        }
        String opDes = paramMap.get("opDes");
        if (opDes == null || opDes.length() == 0) {
            opDes = "Cloud remote gate opening";
        }
        boolean success = false;
        final String des = opDes;
        // Exceptions from a future count as failure. For example, two barriers that both time out
        // make the call wait about 10 seconds before reporting failure.
        for (OperationFuture<Integer> f : operationFuture) {
            try {
                Integer result = (Integer) f.get(5000L, TimeUnit.MILLISECONDS);
                if (result != null && result.intValue() == 0) {
                    success = true;
                }
            } catch (Exception e) {
            }
            if (success) {
                break;
            }
        }
        if (success) {
            final String userCode = opUserCode;
            final String userName = opUserName;
            ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

                @Override
                public void run() {
                    // Same hand-off as the camera raise: a cancelled last session lends its plate
                    // and is moved to CAR_LEAVING after the pass is recorded. Here the operator
                    // fields are passed through.
                    PassSession cancelSession = passChannel.getLastSession();// 如果是异常放行场景，需要更改会话状态，否则后续的业务无法进行
                    String plate = null;
                    if (cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
                        plate = cancelSession.getPassPlate();
                    }
                    passChannel.exceptionPass(false, 0, "0", des, plate, userCode,
                            userName);
                    if (cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
                        cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
                    }
                }
            });
            resultMap.put("returnCode", "0");
            resultMap.put("returnMsg", "Gate successfully opened");
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,
                    passChannel.getChannel().getChannel_name() + ": " + opDes, 1));
        } else {
            resultMap.put("returnCode", "501");
            resultMap.put("returnMsg", "Opening the gate failed");
        }
        return resultMap;
    }

    /**
     * Lowers every barrier on a locally managed lane, with the same sequential 5-second waits as
     * the open call, and raises an information event on success. No session is touched and no pass
     * record is written.
     */
    @Override
    public Map<String, Object> channelDownPole(Map<String, String> paramMap, Map<String, Object> context) {
        String channelNo = paramMap.get("channelNo");
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        if (channelNo == null || channelNo.length() == 0) {
            resultMap.put("returnCode", "403");
            resultMap.put("returnMsg", "Missing channelNo");
            return resultMap;
        }
        PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
        if (passChannel == null) {// 本地不管理的车道，不提供远程落杆操作
            resultMap.put("returnCode", "501");
            resultMap.put("returnMsg", "Not a locally managed lane");
            return resultMap;
        }
        List<OperationFuture<Integer>> operationFuture = passChannel.downPole();
        if (operationFuture == null || operationFuture.isEmpty()) {
            resultMap.put("returnCode", "501");
            resultMap.put("returnMsg", "There is no barrier gate configured under this lane");
            return resultMap;
        }
        boolean success = false;
        for (OperationFuture<Integer> f : operationFuture) {
            try {
                Integer result = (Integer) f.get(5000L, TimeUnit.MILLISECONDS);
                if (result != null && result.intValue() == 0) {
                    success = true;
                }
            } catch (Exception e) {
            }
            if (success) {
                break;
            }
        }
        String opDes = paramMap.get("opDes");
        if (opDes == null || opDes.length() == 0) {
            opDes = "Cloud remote pole drop";
        }
        if (success) {
            resultMap.put("returnCode", "0");
            resultMap.put("returnMsg", "Successfully closed the gate");
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,
                    passChannel.getChannel().getChannel_name() + ": " + opDes, 1));
        } else {
            resultMap.put("returnCode", "501");
            resultMap.put("returnMsg", "Closing the gate failed");
        }
        return resultMap;
    }

    /**
     * Finds the newest pending exit session for a passport in an area across the lanes that can
     * exit that area. The result is then dropped if it is older than 5 minutes, has no presence
     * record for the area, or a later session on its lane already holds an enter record. A
     * surviving session is filled through setQueryPassSessionResult together with its creation
     * time.
     */
    @Override
    public Map<String, Object> queryExitSessionOrder(Map<String, Object> paramMap, Map<String, Object> context) {
        String passportNumber = (String) paramMap.get("passportNumber");
        String mediumType = (String) paramMap.get("mediumType");
        String areaNo = (String) paramMap.get("areaNo");
        String plateNumber = (String) paramMap.get("plateNumber");
        Map<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("responseCode", "0");
        returnMap.put("responseMsg", "SUCCESS");
        String RETURN_CODE = "returnCode";
        String RETURN_MSG = "returnMsg";
        if (passportNumber == null || passportNumber.length() == 0) {
            returnMap.put(RETURN_CODE, "403");
            returnMap.put(RETURN_MSG, "Missing passportNumber");
            return returnMap;
        }
        if (areaNo == null || areaNo.length() == 0) {
            returnMap.put(RETURN_CODE, "403");
            returnMap.put(RETURN_MSG, "Missing areaNo");
            return returnMap;
        }
        // The medium type defaults to 6. A value that does not parse returns "403" instead of
        // falling back.
        int medium_type = 6;
        if (mediumType != null && mediumType.length() > 0) {
            try {
                medium_type = Integer.parseInt(mediumType);
            } catch (Exception ex) {
                returnMap.put(RETURN_CODE, "403");
                returnMap.put(RETURN_MSG, "Missing mediumType: " + mediumType);
                return returnMap;
            }
        }
        Map<String, List<String>> areaChannelMap = ServiceUtil.getServiceContext().getDBConfigCache()
                .getAreaChannelsMap();

        List<String> channelNos = (areaChannelMap == null ? null : areaChannelMap.get(areaNo));

        if (channelNos == null || channelNos.isEmpty()) {
            returnMap.put(RETURN_CODE, "3");
            returnMap.put(RETURN_MSG, "No orders");
            return returnMap;
        }

        PassSession passSession = null;
        // Lanes that are not connected here, or whose exit areas do not include areaNo, are
        // skipped.
        for (String channelNo : channelNos) {
            PassChannel p = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
            if (p == null) {// 车道未连接
                continue;
            }
            ChannelArea channelArea = (ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache()
                    .getChannelAreas().get(channelNo);
            if (channelArea == null || channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()) {
                continue;
            }
            boolean findArea = false;
            for (CarparkArea area : channelArea.getExitAreas()) {
                if (area.getArea_no().equals(areaNo)) {
                    findArea = true;
                    break;
                }
            }
            if (findArea) {// 找到了出场区域由这个车道出
                PassSession session = null;
                Collection<PassSession> cls = p.getSessions();
                if (cls != null && (!cls.isEmpty())) {
                    for (PassSession s : cls) {
                        if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG
                                || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                            if (s.getReadPassportNumberEvent() != null
                                    && s.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)
                                    && s.getReadPassportNumberEvent().getPassportMediumType() == medium_type) {
                                session = s;
                                break;
                            }
                        }
                    }
                    // The plate fallback runs only when nothing matched by passport, the medium
                    // type is not 6, and the plate differs from the passport number.
                    if (session == null && medium_type != 6 && plateNumber != null && plateNumber.length() > 0
                            && (!plateNumber.equals(passportNumber))) {
                        for (PassSession s : cls) {
                            if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG
                                    || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                                if (plateNumber.equals(s.getPassPlate())) {
                                    session = s;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Across lanes the session with the larger createdTimeMills wins, so the most
                // recent pending exit is kept.
                if (session != null && (passSession == null
                        || session.getCreatedTimeMills() > passSession.getCreatedTimeMills())) {// 新会话覆盖旧会话
                    passSession = session;
                }
            }

        }
        if (passSession != null) {
            // 时间超过5分钟，则认为不合法，如果超时，则视为无会话
            if (ServiceUtil.getServiceContext()
                    .currentTimeMillis() - passSession.getCreatedTimeMills() > TimeUnit.MINUTES.toMillis(5)) {
                passSession = null;
            } else { // 判断该会话是否在其所在车道的其他出场区域已计算了费用
                Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) passSession
                        .getAttribute("areaPresenceRecordMap");
                if (areaPresenceRecordMap == null || areaPresenceRecordMap.isEmpty()
                        || areaPresenceRecordMap.get(areaNo) == null) {
                    passSession = null;
                } else { // 判断这个channel下面是否有会话已离开该区域的会话（也就是找不到上一个区域的会话）
                    // The lane's sessions are walked in iteration order. After the chosen session
                    // is passed, any later session with a recognised plate and an enter record for
                    // its own exit area cancels the result.
                    Collection<PassSession> cls = passSession.getPassChannel().getSessions();
                    if (cls == null || cls.isEmpty()) {
                        passSession = null;
                    } else {
                        boolean find = false;
                        for (PassSession s : cls) {
                            if (passSession == null) {
                                break;
                            }
                            if (s.getSessionId() == passSession.getSessionId()) {
                                find = true;
                                continue;
                            }
                            if (find) {
                                if (s.getPlateRecognizedEvent() != null) {
                                    if (getEnterRecord(s) != null) {// 这个会话在其他地方已经计算了费用
                                        passSession = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        if (passSession != null) {
            setQueryPassSessionResult(passSession, returnMap);
            // The reply carries getCreateSysMills, which is a different getter from the
            // createdTimeMills used for ordering and the age check.
            returnMap.put("sessionCreatedMills", String.valueOf(passSession.getCreateSysMills()));
        } else {
            returnMap.put(RETURN_CODE, "3");
            returnMap.put(RETURN_MSG, "No order");
        }
        return returnMap;
    }

    /**
     * Serialises a cost's discounts to JSON, returning null for a null cost or an empty list. A
     * discount with an id is copied with only seven fields. One without an id is kept whole when
     * mustId is false and dropped when it is true. For example, [A with id 5, B without id] gives
     * one trimmed A when mustId is true, and trimmed A followed by the full B when it is false.
     */
    public static String getFeeDicountJson(Cost cost, boolean mustId) {
        if (cost == null) {
            return null;
        }
        List<CarparkPassDiscount> disocuntList = cost.getDiscountList();

        if (disocuntList != null && (!disocuntList.isEmpty())) {
            List<CarparkPassDiscount> disList = new ArrayList<CarparkPassDiscount>(disocuntList.size());
            for (CarparkPassDiscount c : disocuntList) {
                if (c.getId() == null) {
                    if (!mustId) {
                        disList.add(c);
                    }
                    continue;
                }
                CarparkPassDiscount c1 = new CarparkPassDiscount();

                c1.setId(c.getId());// 折扣记录Id
                c1.setDiscount_no(c.getDiscount_no());// 折扣编号（递增）
                c1.setDiscount_amount(c.getDiscount_amount());// 折扣金额
                c1.setDiscount_duration(c.getDiscount_duration());// 折扣时长
                c1.setDiscount_time(c.getDiscount_time());// 折扣时间
                c1.setDiscount_method(c.getDiscount_method());// 折扣模式
                c1.setDiscount_value(c.getDiscount_value());// 折扣值
                disList.add(c1);
            }
            return GsonBuilder.create().toJson(disList);
        }
        return null;
    }

    /**
     * Keeps discounts that have no id, and leaves discounts_json unchanged when there is nothing
     * to write.
     */
    public static void setQueryFeeDicount(Cost cost, CarparkQueryFee queryFee) {
        if (cost == null || queryFee == null) {
            return;
        }
        String dicountJson = getFeeDicountJson(cost, false);
        if (dicountJson != null) {
            queryFee.setDiscounts_json(dicountJson);
        }
    }

    /**
     * Adds the JSON of every discount, with or without an id, under "discountList". A null amount
     * becomes Constants.MONEY_ZERO and a null duration becomes 0. Nothing is added when the list
     * is empty.
     */
    public static void setDicountListToQueryMap(Cost cost, Map<String, Object> returnMap) {
        if (cost == null || returnMap == null) {
            return;
        }
        List<CarparkPassDiscount> disocuntList = cost.getDiscountList();

        if (disocuntList != null && (!disocuntList.isEmpty())) {
            List<DiscountVo> list = new ArrayList<DiscountVo>(disocuntList.size());
            for (CarparkPassDiscount c : disocuntList) {
                DiscountVo vo = new DiscountVo();
                vo.setId(c.getId());// 折扣记录Id
                vo.setDisNo(c.getDiscount_no());// 折扣编号（递增）
                vo.setDisTime(c.getDiscount_time());// 折扣时间
                vo.setDisMeth(c.getDiscount_method());// 折扣模式
                vo.setDisVal(c.getDiscount_value());// 折扣值
                vo.setDisDes(c.getDiscount_value_des());// 折扣值描述
                vo.setAmount(c.getDiscount_amount() == null ? Constants.MONEY_ZERO : c.getDiscount_amount());
                vo.setDuration(c.getDiscount_duration() == null ? 0 : c.getDiscount_duration());
                vo.setMerName(c.getDiscount_merchant_name());
                vo.setMerNo(c.getDiscount_merchant_no());
                vo.setProjNo(c.getDiscount_project_no());
                vo.setProjName(c.getDiscount_project_name());
                vo.setCno(c.getCoupon_no());
                vo.setCorderNo(c.getCoupon_order_no());
                vo.setDisSource(c.getDiscount_source());
                list.add(vo);
            }
            returnMap.put("discountList", GsonBuilder.create().toJson(list));
        }
    }

    /**
     * Hands the scan-code payment to the application service. Exceptions from it propagate to the
     * caller. The returned map is given responseCode "0", so it must accept put.
     */
    @Override
    public Map<String, Object> doScanCodePay(Map<String, Object> paramMap, Map<String, Object> context)
            throws Exception {
        ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
                .getService(ApplicationService.class);
        Map<String, Object> resultMap = applicationService.doServerScanCodePay(paramMap);
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        return resultMap;
    }

    /**
     * Queries the scan-pay state through the application service, with the same propagation and
     * overwritten response fields as the payment call.
     */
    @Override
    public Map<String, Object> doQueryScanPaySate(Map<String, Object> paramMap, Map<String, Object> context)
            throws Exception {
        ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
                .getService(ApplicationService.class);
        Map<String, Object> resultMap = applicationService.doServerQueryScanPayState(paramMap);
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        return resultMap;
    }

    /**
     * Cancels a scan-pay order through the application service, with the same propagation and
     * overwritten response fields.
     */
    @Override
    public Map<String, Object> doCancelScanPayOrder(Map<String, Object> paramMap, Map<String, Object> context)
            throws Exception {
        ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
                .getService(ApplicationService.class);
        Map<String, Object> resultMap = applicationService.doServerCancelScanPay(paramMap);
        resultMap.put("responseCode", "0");
        resultMap.put("responseMsg", "SUCCESS");
        return resultMap;
    }

    /**
     * Tells lanes to ignore a plate or card number for a while by putting an entry in the timeout
     * object pool for discardSec seconds. Invalid input is ignored and the reply is always
     * SUCCESS.
     */
    @Override
    public ResultResponse discardPassportNumber(DiscardPassportNumber number, Map<String, Object> context) {
        if (number != null && number.getChsList() != null && (!number.getChsList().isEmpty())
                && number.getMediumType() != null && number.getPassportNumber() != null
                && number.getPassportNumber().length() > 0) {
            for (DiscardPassportNumber.Chs ch : number.getChsList()) {
                // Entries without a channel number or with a non-positive duration are skipped,
                // while the others in the list still apply.
                if (ch.getChannelNo() == null || ch.getChannelNo().length() <= 0 || ch.getDiscardSec() == null
                        || ch.getDiscardSec().intValue() <= 0) {
                    continue;
                }
                // A plate uses the string key "PASS_CHANNEL_DISCARD_PLATE_" plus channel and
                // number. For example, channel "C1", plate "P" and 30 seconds give the key
                // "PASS_CHANNEL_DISCARD_PLATE_C1:P" for 30 s. Any other number uses an
                // InvalidPassportNumberKey that also carries the medium type.
                if (number.isPlateReg()) {
                    ServiceUtil.getServiceContext().getTimeoutObjectPool()
                            .addObject("PASS_CHANNEL_DISCARD_PLATE_" + ch.getChannelNo() + ":"
                                    + number.getPassportNumber(),
                                    ch.getDiscardReason() == null ? "Marked as ignored" : ch.getDiscardReason(), null,
                                    ch.getDiscardSec().intValue(), TimeUnit.SECONDS);
                } else {
                    InvalidPassportNumberKey invalidkey = new InvalidPassportNumberKey(ch.getChannelNo(),
                            number.getPassportNumber(), number.getMediumType());
                    ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(invalidkey,
                            ch.getDiscardReason() == null ? "Marked as ignored" : ch.getDiscardReason(), null,
                            ch.getDiscardSec().intValue(), TimeUnit.SECONDS);
                }
            }

        }
        ResultResponse r = new ResultResponse();
        r.setResponseCode("0");
        r.setResponseMsg("SUCCESS");
        return r;
    }

	/**
	 * Runs the filter's server-side plate check. Exceptions from the filter propagate to the
	 * caller.
	 */
	@Override
	public Map<String, Object> yiChangPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		// The map returned by the filter is written to directly, so it must be mutable. Any
		// responseCode or responseMsg it set is overwritten.
		Map<String, Object> resultMap = YiChangPlateCheckFilter.doServerYiChangPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	/**
	 * Same delegation pattern as the check above, using the Yongcheng filter.
	 */
	@Override
	public Map<String, Object> yongChengPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		Map<String, Object> resultMap = YongchengPlateCheckFilter.doServerYongchengPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	/**
	 * Same delegation pattern, using the Wuhan filter.
	 */
	@Override
	public Map<String, Object> wuhanPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		Map<String, Object> resultMap = WuhanPlateCheckFilter.doServerWuhanPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> firefighting(Map<String, Object> paramMap, Map<String, Object> context) {
		String eqNo = (String)paramMap.get("eqNo");
		String eqName = (String)paramMap.get("eqName");
		// When no firefighting job is configured, the request is still answered with success.
		if(ServiceUtil.getServiceContext().getFirefightingJob()!=null){
			// eqNo and eqName are passed as read, so either may be null, together with a fixed
			// false.
			ServiceUtil.getServiceContext().getFirefightingJob().firefighting(eqNo, eqName, false);
		}
		return CloudResultResponse.createSuccessResponse();
	}

	/**
	 * Closes an escape order on request from another host. Only opTimeMills is parsed, so a
	 * missing value fails with code "1". The other fields are passed to RecordSaveService as raw
	 * strings, nulls included.
	 */
	@Override
	public ResultResponse handleCloseEscapeOrder(Map<String, String> paramMap, Map<String, Object> context) {
		ResultResponse r = new ResultResponse();
		try {
			RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
					.getService(RecordSaveService.class);
			long opTimeMills = Long.parseLong(paramMap.get("opTimeMills"));
			String userCode = paramMap.get("userCode");
			String userName = paramMap.get("userName");
			Date opTime = new Date(opTimeMills);
			String passport_number = paramMap.get("passport_number");
			String medium_type = paramMap.get("medium_type");
			String exit_time = paramMap.get("exit_time");
			String exit_record_no = paramMap.get("exit_record_no");
			recordSaveService.closeCarparkEscapeOrder(passport_number, medium_type, exit_time, exit_record_no, userCode,
					userName, opTime, false);
			r.setResponseCode("0");
			r.setResponseMsg("success");
		} catch (Throwable t) {
			r.setResponseCode("1");
			r.setResponseMsg("Operation failed, remote exception: " + t.getMessage());
			ServiceLog.getLog().warn("Close the escape order exception！", t);
		}
		return r;
	}

	/**
	 * Records a cloud invoice once, keyed by invoice_order_no. In the same session the linked
	 * transactions are marked with invoice_status 2 and the cloud invoice number. A repeated
	 * invoice is answered with success and changes nothing.
	 */
	@Override
	public ResultResponse invoiceSuccess(CarparkInvoiceOrder invoiceOrder, Map<String, Object> context) throws Exception {
		ResultResponse r = new ResultResponse();
		try {
			CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			// The existence check runs outside the session that performs the insert.
			long count = daoService.selectCount(new SearchParam(daoService.getTableName(CarparkInvoiceOrder.class))
					.addEQ("invoice_order_no", invoiceOrder.getInvoice_order_no()));
			if (count == 0L) {
				SqlSession session = daoService.openSqlSession();
				try {
					daoService.insert(session, invoiceOrder);
					if (invoiceOrder.getCloudOrderNos() != null && !invoiceOrder.getCloudOrderNos().isEmpty()) {
						CommonParam updateP = new CommonParam(daoService.getTableName(CarparkTransaction.class));
						// A single order number is matched with equality and several are matched
						// with an IN list. An empty or null list inserts the invoice without
						// touching any transaction.
						if (invoiceOrder.getCloudOrderNos().size() == 1) {
							updateP.addEQ("order_no", invoiceOrder.getCloudOrderNos().get(0));
						} else {
							updateP.addINList("order_no", invoiceOrder.getCloudOrderNos());
						}
						updateP.addUpdate("invoice_status", 2);
						updateP.addUpdate("invoice_cloud_no", invoiceOrder.getInvoice_cloud_no());
						daoService.update(session, updateP);
					}
					session.commit();
				} catch (Exception ex) {
					session.rollback();
					throw ex;
				} finally {
					session.close();
				}
			}
			r.setResponseCode("0");
			r.setResponseMsg("success");
		} catch (Throwable e) {
			r.setResponseCode("1");
			r.setResponseMsg("Operation failed, remote exception: " + e.getMessage());
			ServiceLog.getLog().warn("Handle the electronic invoice order exception！", e);
		}
		return r;
	}

	/**
	 * Marks one transaction, found by tranId, with invoice_status 1. A missing or non-numeric
	 * tranId throws NumberFormatException, which is answered as "1".
	 */
	@Override
	public ResultResponse invoiceOfflineSuccess(Map<String, String> paramMap, Map<String, Object> context)
			throws Exception {
		ResultResponse r = new ResultResponse();
		try {
			Long tranId = Long.valueOf(paramMap.get("tranId"));
			CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			CommonParam updateP = new CommonParam(daoService.getTableName(CarparkTransaction.class));
			updateP.addEQ("id", tranId);
			updateP.addUpdate("invoice_status", 1);
			daoService.update(updateP);
			r.setResponseCode("0");
			r.setResponseMsg("success");
		} catch (Throwable e) {
			r.setResponseCode("1");
			r.setResponseMsg("Operation failed, remote exception: " + e.getMessage());
			ServiceLog.getLog().warn("Handle the offline invoice exception！", e);
		}
		return r;
	}

	/**
	 * Sets the remaining spaces of an area and space type through RecordSaveService with a
	 * trailing false. Nothing here catches exceptions, so a missing or non-numeric remainSpace or
	 * opTimeMills propagates to the caller instead of producing a failure reply.
	 */
	@Override
	public ResultResponse adjustParkingSpace(Map<String, String> paramMap, Map<String, Object> context) {
		String areaNo = paramMap.get("areaNo");
		String spaceTypeNo = paramMap.get("spaceTypeNo");
		String remainSpace = paramMap.get("remainSpace");
		String userCode = paramMap.get("userCode");
		String userName = paramMap.get("userName");
		String opTimeMills = paramMap.get("opTimeMills");
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
				.getService(RecordSaveService.class);
		recordSaveService.adjustParkingSpace(areaNo, spaceTypeNo, Integer.parseInt(remainSpace), userCode, userName,
				new Date(Long.parseLong(opTimeMills)), false);
		ResultResponse r = new ResultResponse();
		r.setResponseCode("0");
		r.setResponseMsg("SUCCESS");
		return r;
	}
}
