/*
 * Starts and stops the car park's background services around a shared ServiceContext. start
 * registers UDP service actions, event listeners, a rate strategy and database table triggers, and
 * schedules periodic and daily jobs, picking them from the local config's host_use,
 * carpark_deploy_type, host_type and net_mode values. On two of those layouts it also opens a
 * cloud connection. Every ScheduledFuture goes into one queue and the trigger objects are kept in
 * fields, so stop can cancel the jobs and unregister the triggers. stop reads host_use again to
 * decide whether the sync job was a trigger, so that value must match the one start saw.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.cloud.CarparkCloudConnection;
import com.brasavo.carpark.cloud.CloudContext;
import com.brasavo.carpark.cloud.CloudSyncDataJob;
import com.brasavo.carpark.cloud.DefaultCarparkCloudConnection;
import com.brasavo.carpark.cloud.client.CarparkHostCloudConnection;
import com.brasavo.carpark.cloud.client.CloudCarparkDataSyncService;
import com.brasavo.carpark.conn.udp.CaraprkDatatransferRPCAction;
import com.brasavo.carpark.conn.udp.CaraprkDownloadFileAction;
import com.brasavo.carpark.conn.udp.CarparkSyncTableDataAction;
import com.brasavo.carpark.conn.udp.CarparkUdpHeatBeatAction;
import com.brasavo.carpark.conn.udp.CarparkUploadPicAction;
import com.brasavo.carpark.conn.udp.net.LanBroadcastHandleAction;
import com.brasavo.carpark.conn.udp.net.LanHeartBeatHandleAction;
import com.brasavo.carpark.event.listener.CarChannelPassProcessEventListener;
import com.brasavo.carpark.event.listener.ChannelPayCodeEventListener;
import com.brasavo.carpark.event.listener.EquipmentEventListener;
import com.brasavo.carpark.event.listener.RoadBarrierControlBoxListener;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.Schedule;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.DbTableTriggerManager;
import com.brasavo.framework.db.sync.DeleteSyncLogJob;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ServiceActivator {

    /**
     * Holds every future scheduled by start; stop drains it with poll and cancels each one,
     * leaving it empty for a later start. If start throws partway, the futures added before the
     * failure stay here and stop still cancels them.
     */
    private ConcurrentLinkedQueue<ScheduledFuture<?>> jobs = new ConcurrentLinkedQueue<ScheduledFuture<?>>();

    /**
     * Created lazily and cleared by stop, so each start after a stop builds a new instance.
     * Depending on host_use it is either scheduled every 30 seconds or registered as a table
     * trigger.
     */
    private SyncServerDataJob syncDataJob;

    /**
     * Set only on the path where host_use is not 1; stop uses it to undo both the trigger
     * registration and the pass-record listener.
     */
    private VisitAuthRecordDbTableTrigger visitAuthTrigger;

    private DefaultBlackWhiteListCache blackWhiteListCache;

    /**
     * Kept so stop can remove it from DbTableTriggerManager; its scheduled future is cancelled
     * with the rest of the queue.
     */
    private LocalPassChannelJob passChannelJob;

    public void start(ServiceContext context) throws Exception {
        if (syncDataJob == null)
            syncDataJob = new SyncServerDataJob();
        // The attribute is set on every start, even when host_use is 1 and deploy type is 1, where
        // the job is neither scheduled nor registered as a trigger.
        context.setAttribute(SyncServerDataJob.class.getName(), syncDataJob);
        if (context.getCarparkLocalConfig().getHost_use().intValue() == 1) {
            context.getCarparkLocalConfig().getCarpark_deploy_type().intValue();
        }
        // 主机间UDP链路开启时登记其服务端动作（客户端经它心跳、转发调用、同步表数据、下载文件和上传图片）
        if (context.getCarparkUdpConnectionFactory() != null) {
            context.getServiceActionManager().register(CaraprkDatatransferRPCAction.ActionName, new CaraprkDatatransferRPCAction());
            context.getServiceActionManager().register(CaraprkDownloadFileAction.ActionName, new CaraprkDownloadFileAction());
            context.getServiceActionManager().register(CarparkSyncTableDataAction.ActionName, new CarparkSyncTableDataAction());
            context.getServiceActionManager().register(CarparkUploadPicAction.ActionName, new CarparkUploadPicAction());
            context.getServiceActionManager().register(CarparkUdpHeatBeatAction.ActionName, new CarparkUdpHeatBeatAction());
        }

        // All four listeners go to the same listener manager; stop does not unregister them and
        // only calls CarChannelPassProcessEventListener.closeAllChannelEx.
        context.getCarparkEventListenerManager().registerParkingEventListener(new EquipmentEventListener());
        context.getCarparkEventListenerManager().registerParkingEventListener(new CarChannelPassProcessEventListener());
        context.getCarparkEventListenerManager().registerParkingEventListener(new RoadBarrierControlBoxListener());
        context.getCarparkEventListenerManager().registerParkingEventListener(new ChannelPayCodeEventListener());

        // 登记本机管理的通道（通道表变化时重新登记），每秒检查通道的会话与确认对话框超时
        passChannelJob = new LocalPassChannelJob(context);
        passChannelJob.registerChannels();
        DbTableTriggerManager.getInstance().register(passChannelJob);
        jobs.add(context.schedule(passChannelJob, 1, 1, TimeUnit.SECONDS));

        try {
            // A failure of this first refresh is swallowed so startup goes on; the instance is
            // then scheduled every 5 seconds, first after 5 seconds.
            ParkingSpace.getInstance().refresh();
        } catch (Throwable ignore) {
        }
        jobs.add(context.schedule(ParkingSpace.getInstance(), 5, 5, TimeUnit.SECONDS));

        // 注册默认的费率策略定义
        context.getStrategyDefineRegister().register(new DefaultStrategyDefine());

        if (context.getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1) {
            // Deploy type 1 skips this job; otherwise it first runs after 1.5 seconds and then
            // every 3.5 seconds.
            jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(new SendLanEquipmentStateJob(), 1500,
                    3500, TimeUnit.MILLISECONDS));
        }

        // 局域网UDP心跳与主机广播：链路开启时才执行，周期在 OtherHostSateManager 的有效期（心跳6秒、广播30秒）之内
        if (context.getLanUdpConnectionFactory() != null) {
            jobs.add(context.schedule(new LanHeartBeatHandleAction(), 1, 2, TimeUnit.SECONDS));
        }
        if (context.getLanBroadCastUdpConnectionFactory() != null) {
            jobs.add(context.schedule(new LanBroadcastHandleAction(), 1, 10, TimeUnit.SECONDS));
        }

        // 子平台待分发数据任务
        jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(DispatchDataTaskJob.getInstance(), 6000,
                30000, TimeUnit.MILLISECONDS));

        // 外网检查
        jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(WanNetConnectCheckJob.getInstance(), 500,
                8500, TimeUnit.MILLISECONDS));

        // 检查本地端口是否被占用
        jobs.add(context.schedule(new LocalInetAddressPortCheckJob(), 1, 2, TimeUnit.MINUTES));

        //usb授权检查
        jobs.add(context.schedule(new CheckAuthJob(), 60, 60, TimeUnit.SECONDS));

        // 数据库vacuum任务，每天3点执行
        Schedule timeSchedule = Schedule.createEveryDayAtTime(3, 0, 0);
        // Each daily job gets its own Schedule, whose initial delay, period and unit go straight
        // to context.schedule; the daily jobs are staggered at 00:30, 01:00, 01:10, 02:00 and
        // 03:00.
        jobs.add(context.schedule(new VacuumdbJob(), timeSchedule.getInitialDelay(), timeSchedule.getPeriod(), timeSchedule.getTimeUnit()));
        Schedule delRecordSchedule = Schedule.createEveryDayAtTime(2, 0, 0);
        jobs.add(context.schedule(new DelRecordJob(), delRecordSchedule.getInitialDelay(), delRecordSchedule.getPeriod(), delRecordSchedule.getTimeUnit()));

        if (context.getCarparkLocalConfig().getHost_use().intValue() == 1) {
            if (context.getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1) {
                // With host_use 1 the sync job is polled every 30 seconds after a 30-second delay,
                // unless deploy type is 1, where it is not scheduled at all.
                jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(syncDataJob, 30000, 30000, TimeUnit.MILLISECONDS));
            }
        } else {
            // Otherwise the same job reacts to table changes instead of being polled; stop removes
            // it under the same host_use condition.
            DbTableTriggerManager.getInstance().register(syncDataJob);
            // 停车场入场费率统计服务上报
            jobs.add(context.schedule(CarparkTranFeeReportJob.getInstance(), 5, 3600, TimeUnit.SECONDS));
            VisitAuthRecordDbTableTrigger visitAuthRecordDbTableTrigger = new VisitAuthRecordDbTableTrigger();
            visitAuthTrigger = visitAuthRecordDbTableTrigger;
            DbTableTriggerManager.getInstance().register(visitAuthRecordDbTableTrigger);
            // The visit-auth object serves three roles: table trigger, hourly job first run after
            // 8 seconds, and pass-record listener on RecordSaveService.
            jobs.add(context.schedule(visitAuthRecordDbTableTrigger, 8, 3600, TimeUnit.SECONDS));
            RecordSaveService recordSaveService = (RecordSaveService) context.getService(RecordSaveService.class);
            recordSaveService.addPassRecordListener(visitAuthRecordDbTableTrigger);
        }
        DeleteSyncLogJob deleteSyncLogJob = new DeleteSyncLogJob("ck_ddl_sync_log",
                (CommonDaoService) context.getService(CommonDaoService.class));
        Schedule jobSchedule = Schedule.createEveryDayAtTime(1, 0, 0);
        jobs.add(context.schedule(deleteSyncLogJob, jobSchedule.getInitialDelay(),
                jobSchedule.getPeriod(), jobSchedule.getTimeUnit()));

        //自动删除车牌配置
        if (context.getCarparkLocalConfig().getHost_use().intValue() != 1) {
            jobSchedule = Schedule.createEveryDayAtTime(0, 30, 0);
            AutoDelPlateJob autoDelPlateJob = new AutoDelPlateJob();
            jobs.add(context.schedule(autoDelPlateJob, jobSchedule.getInitialDelay(), jobSchedule.getPeriod(), jobSchedule.getTimeUnit()));
            // Besides the daily 00:30 run, the job runs once right away on the calling thread, so
            // start waits for it, and an exception it throws ends start before the cloud
            // connection opens.
            autoDelPlateJob.run();
            // 与云端连接
            CloudContext cloudContext = context.getCloudContext();
            CarparkCloudConnection conn = new DefaultCarparkCloudConnection(cloudContext);
            // The connection is stored on the cloud context before it starts, which is where stop
            // finds it to destroy it. CloudSyncDataJob then runs every 20 seconds after a
            // 20-second delay.
            cloudContext.setCarparkCloudConnection(conn);
            conn.start();
            jobs.add(context.schedule(new CloudSyncDataJob(), 20, 20, TimeUnit.SECONDS));

        } else if (context.getCarparkLocalConfig().getHost_type().intValue() == 1 && context.getCarparkLocalConfig().getNet_mode().intValue() == 2
                && context.getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
            // 云端服务器主机：与云端连接，并每60秒同步停车场数据（其服务随cloud.client包的服务一起加载）
            CloudContext cloudContext = context.getCloudContext();
            CarparkCloudConnection conn = new CarparkHostCloudConnection(cloudContext);
            cloudContext.setCarparkCloudConnection(conn);
            conn.start();
            CloudCarparkDataSyncService cloudCarparkDataSyncService = (CloudCarparkDataSyncService) context.getService("cloudCarparkDataSyncService");
            jobs.add(context.schedule(cloudCarparkDataSyncService, 15, 60, TimeUnit.SECONDS));
        }

        // The cache is both a table trigger and a job run every 60 seconds after 15 seconds, and
        // it is set on the context; stop unregisters only its trigger role.
        DefaultBlackWhiteListCache defaultBlackWhiteListCache = new DefaultBlackWhiteListCache();
        DbTableTriggerManager.getInstance().register(defaultBlackWhiteListCache);
        blackWhiteListCache = defaultBlackWhiteListCache;
        jobs.add(context.schedule(defaultBlackWhiteListCache, 15, 60, TimeUnit.SECONDS));
        context.setBlackWhiteListCache(defaultBlackWhiteListCache);

        Schedule schedule = Schedule.createEveryDayAtTime(1, 10, 0);
        jobs.add(context.schedule(new DelTempFileJob(), schedule.getInitialDelay(), schedule.getPeriod(), schedule.getTimeUnit()));

        // 启动时检查离线缓存数据
        CheckLocalPassDataCacheTask.handleAll();
    }

    /**
     * Undoes start in a fixed order: close the cloud connection, cancel the queued jobs, close
     * channels, then unregister the triggers and the listener. It works when start never ran or
     * failed partway, because each field and the cloud context are null-checked and an empty queue
     * ends the loop at once.
     */
    public void stop(ServiceContext context) throws Exception {
        // 先断开云端连接
        CloudContext cloudContext = context.getCloudContext();
        if (cloudContext != null && cloudContext.getCarparkCloudConnection() != null) {
            cloudContext.getCarparkCloudConnection().destroy();
            // Clearing the reference makes a second stop skip the destroy call.
            cloudContext.setCarparkCloudConnection(null);
        }
        ScheduledFuture<?> job;
        while ((job = jobs.poll()) != null) {
            // Passing true also interrupts a run that is in progress at that moment, not only
            // pending runs.
            job.cancel(true);
        }
        CarChannelPassProcessEventListener.closeAllChannelEx();
        if (passChannelJob != null) {
            DbTableTriggerManager.getInstance().removeDbTableTrigger(passChannelJob);
            passChannelJob = null;
        }
        // Mirrors start, where the sync job is a table trigger only when host_use is not 1; the
        // config is read again here and not remembered from start.
        if (syncDataJob != null
                && context.getCarparkLocalConfig().getHost_use().intValue() != 1) {
            DbTableTriggerManager.getInstance().removeDbTableTrigger(syncDataJob);
        }
        if (visitAuthTrigger != null) {
            DbTableTriggerManager.getInstance().removeDbTableTrigger(visitAuthTrigger);
            ((RecordSaveService) context.getService(RecordSaveService.class)).removePassRecordListener(visitAuthTrigger);
            visitAuthTrigger = null;
        }
        if (blackWhiteListCache != null) {
            DbTableTriggerManager.getInstance().removeDbTableTrigger(blackWhiteListCache);
            blackWhiteListCache = null;
        }
        // Nulled last and on every stop, so the next start creates a new sync job and stores it as
        // the context attribute.
        syncDataJob = null;
    }
}
