/*
 * Keeps _sync tables aligned between hosts in two directions. As a timed job on a host with
 * host_use 1, doRun gathers every _sync table with a mapped PO class and, in net_mode 1 with the
 * server host connected, pulls their data over HTTP from the configured server. As a table
 * trigger, onUpdate queues changed table names and doxRun keeps at most one delayed task pending,
 * which drains the queue and asks each other connected host with host_use 1 and net_mode 1 to sync
 * those tables by RPC. adviceQueue and the adving flag are shared between trigger callbacks and
 * that task.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.DbTableTrigger;
import com.brasavo.framework.db.sync.DataSyncService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 定时同步服务器端的基础配置信息到本地配置
 * 1。需要子系统主动请求
 * 2。需要服务端主动推送
 */
public class SyncServerDataJob extends JobTask implements DbTableTrigger {

    /**
     * Table names changed since the last push; onUpdate skips names already waiting here.
     */
    private ConcurrentLinkedQueue<String> adviceQueue = new ConcurrentLinkedQueue<>();

    /**
     * True while a push task is scheduled or running, so bursts of updates share one task.
     */
    private AtomicBoolean adving = new AtomicBoolean(false);

    @Override
    protected void doRun() throws Exception {
        // Only hosts with host_use 1 pull; the check runs on every tick.
        if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() != 1) {
            return;
        }
        CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
        if (serverHost == null) {
            return;
        }
        List<DataSyncService.SyncTable> syncTables = new LinkedList<DataSyncService.SyncTable>();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
                .getService(CommonDaoService.class);
        Enumeration<String> tableNames = commonDaoService.getAllTableNames();
        while (tableNames.hasMoreElements()) {
            String tableName = tableNames.nextElement();
            // A table is pulled only if its name ends in _sync and the DAO knows a PO class for
            // it.
            if (tableName.endsWith("_sync")) {
                Class<?> poClass = commonDaoService.getPoClass(tableName);
                if (poClass == null) {
                    continue;
                }
                DataSyncService.SyncTable syncTable = new DataSyncService.SyncTable(tableName, (Class) poClass);
                syncTables.add(syncTable);
            }
        }
        if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode() == 1) {
            // 直联网络型
            if (!ServiceUtil.getServiceContext().isConected(serverHost.getHost_no())) {// 服务不可用时,跳过数据同步
                return;
            }
            DataSyncService dataSyncService = (DataSyncService) ServiceUtil.getServiceContext()
                    .getService(DataSyncService.class);
            String url = new StringBuilder(64).append("http://")
                    .append(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port())
                    .append("/syncTableData").toString();
            Map<String, String> paramMap = new HashMap<>();
            // The local host number lets the server identify which host is pulling.
            paramMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHostNo());
            //拉取服务器端的数据
            dataSyncService.doSyncRemoteData(url, 5000, null, 1, syncTables, paramMap, "ck_ddl_sync_table_log");
        }
        else if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode() == 2) {
        }
    }

    @Override
    public int getInterestedOps() {
        return 7;
    }

    @Override
    public String[] getInterestedTableNames() {
        // Built fresh on each call with the same _sync suffix rule as doRun, but without requiring
        // a PO class.
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
                .getService(CommonDaoService.class);
        List<String> syncTables = new ArrayList<String>(60);
        Enumeration<String> tableNames = commonDaoService.getAllTableNames();
        while (tableNames.hasMoreElements()) {
            String tableName = tableNames.nextElement();
            if (tableName.endsWith("_sync")) {
                syncTables.add(tableName);
            }
        }
        return syncTables.toArray(new String[syncTables.size()]);
    }

    @Override
    public void onUpdate(int op, String physicalTableName, Object paramData, int updateCount)
            throws Exception {
        // Every change queues its table and calls doxRun; changes that arrive while a task is
        // pending are picked up by that task.
        if (!adviceQueue.contains(physicalTableName)) {
            adviceQueue.offer(physicalTableName);
        }
        doxRun();
    }

    private void doxRun() {
        // Only the caller that flips the flag from false to true schedules a task; others return
        // at once.
        if (adving.compareAndSet(false, true)) {
            try {
                // The 3-second delay lets several table changes collect into one RPC per host.
                ServiceUtil.getServiceContext().delay(new JobTask() {
                    @Override
                    protected void doRun() throws Exception {
                        try {
                            // Used as a set: each drained name maps to itself, so repeats collapse
                            // into one entry.
                            Map<String, String> tableList = new HashMap<String, String>();
                            String tableName;
                            while ((tableName = adviceQueue.poll()) != null) {
                                tableList.put(tableName, tableName);
                            }
                            if (tableList.isEmpty()) {
                                return;
                            }
                            Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache()
                                    .getHostsMap();
                            if (hostMap == null || hostMap.isEmpty()) {
                                return;
                            }
                            for (CarparkHost host : hostMap.values()) {
                                // Skips this host and any host whose host_use or net_mode is not
                                // 1.
                                if (host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())
                                        || host.getHost_use() != 1 || host.getNet_mode() != 1) {
                                    continue;
                                }
                                if (!ServiceUtil.getServiceContext().isConected(host.getHost_no())) {
                                    continue;
                                }
                                try {
                                    // 创建远程服务客户端
                                    RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext()
                                            .createRpcReomtecServiceFactory(host.getHost_no(), true);
                                    if (rpc == null) {
                                        continue;
                                    }
                                    CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
                                    rpcService.syncServerConfigData(tableList, null);
                                } catch (Exception ex) {
                                    // A failure on one host is logged and the loop goes on to the
                                    // rest; those names are not queued again for it.
                                    ServiceLog.getLog().warn(ex.getMessage(), ex);
                                }
                            }

                        } finally {
                            // The flag is cleared before checking the queue, so names queued
                            // during this run start another round through doxRun.
                            adving.set(false);
                            if (adviceQueue.peek() != null) {
                                doxRun();
                            }
                        }
                    }
                }, 3, TimeUnit.SECONDS);
            } catch (Exception ex) {
                // If scheduling itself throws, the flag is reset and queued names are dropped.
                adving.set(false);
                adviceQueue.clear();
            }
        }
    }
}
