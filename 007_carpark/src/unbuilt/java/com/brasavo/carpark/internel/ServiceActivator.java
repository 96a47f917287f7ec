/*
 * Starts and stops the carpark runtime services on a ServiceContext. start registers the UDP
 * actions and parking event listeners, then schedules periodic and daily jobs, choosing some of
 * them by the local config values host_use, carpark_deploy_type, host_type and net_mode. Every
 * ScheduledFuture it creates goes into one queue, and the cache and trigger objects that start
 * registers are kept in fields. stop uses that queue and those fields to cancel the same jobs and
 * unregister the same instances, after it has destroyed the cloud connection.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.cloud.CarparkCloudConnection;
import com.brasavo.carpark.cloud.CloudContext;
import com.brasavo.carpark.cloud.CloudSyncDataJob;
import com.brasavo.carpark.cloud.DefaultCarparkCloudConnection;
import com.brasavo.carpark.cloud.SenselessPayJob;
import com.brasavo.carpark.cloud.client.CarparkHostCloudConnection;
import com.brasavo.carpark.cloud.client.CloudCarparkDataSyncService;
import com.brasavo.carpark.conn.udp.CaraprkDatatransferRPCAction;
import com.brasavo.carpark.conn.udp.CaraprkDownloadFileAction;
import com.brasavo.carpark.conn.udp.CarparkSyncTableDataAction;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnection;
import com.brasavo.carpark.conn.udp.CarparkUploadPicAction;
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
	 * Holds the future of every job that start schedules, so stop can cancel them all; stop drains
	 * it with poll, so it is empty afterwards.
	 */
	private ConcurrentLinkedQueue<ScheduledFuture<?>> jobs = new ConcurrentLinkedQueue<ScheduledFuture<?>>();
	/**
	 * Kept across start and stop so stop can remove the same instance from DbTableTriggerManager;
	 * stop sets it back to null.
	 */
	private SyncServerDataJob syncDataJob;
	private DefaultBlackWhiteListCache blackWhiteListCache;
	private VisitAuthRecordDbTableTrigger visitAuthRecordTrigger;

	public void start(ServiceContext context) throws Exception {
		// The job is reused if it is still set. Because stop clears it, a start after stop builds
		// a new one, and it is then published as a context attribute under its class name.
		if (syncDataJob == null) {
			syncDataJob = new SyncServerDataJob();
		}
		context.setAttribute(SyncServerDataJob.class.getName(), syncDataJob);
		// 启动局域网通信端
		if (context.getCarparkLocalConfig().getHost_use() == 1 && context.getCarparkLocalConfig().getCarpark_deploy_type() != 1) {
			// 主机端建立联系控制通道
			CarparkUdpP2pConnection connection = context.getCarparkUdpP2pConnection();
			// The LAN connection starts only on a host (host_use 1) whose deploy type is not 1;
			// the isStarted check keeps it from being started a second time.
			if (connection != null && !connection.isStarted()) {
				connection.start();
			}
		}
		// Each action is registered under a fixed path on the context's service action manager.
		context.getServiceActionManager().register("/CaraprkDatatransferRPCAction", new CaraprkDatatransferRPCAction());
		context.getServiceActionManager().register("/CaraprkDownloadFileAction", new CaraprkDownloadFileAction());
		context.getServiceActionManager().register("/CarparkSyncTableDataAction", new CarparkSyncTableDataAction());
		context.getServiceActionManager().register("/CarparkUploadPicAction", new CarparkUploadPicAction());
		context.getCarparkEventListenerManager().registerParkingEventListener(new EquipmentEventListener());
		context.getCarparkEventListenerManager().registerParkingEventListener(new CarChannelPassProcessEventListener());
		context.getCarparkEventListenerManager().registerParkingEventListener(new RoadBarrierControlBoxListener());
		context.getCarparkEventListenerManager().registerParkingEventListener(new ChannelPayCodeEventListener());
		// 初始化站位管理器
		try {
			// Any Throwable from the first refresh is swallowed so start carries on; the same
			// instance is still scheduled below to run every 5 seconds after a 5 second delay.
			ParkingSpace.getInstance().refresh();
		} catch (Throwable ex) {

		}
		jobs.add(context.schedule(ParkingSpace.getInstance(), 5, 5, TimeUnit.SECONDS));

		// 注册收费策略定义
		context.getStrategyDefineRegister().register(new DefaultStrategyDefine());
		// 设备心跳
		if (context.getCarparkLocalConfig().getCarpark_deploy_type() != 1) {
			// The heartbeat is skipped when the deploy type is 1; otherwise it first runs after
			// 1.5 s and then every 3.5 s.
			jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(new SendLanEquipmentStateJob(), 1500, 3500, TimeUnit.MILLISECONDS));
		}
		// 分发任务
		jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(DispatchDataTaskJob.getInstance(), 5000 + 1000, 30000, TimeUnit.MILLISECONDS));
		// The dispatch job above first runs at 5000 + 1000 = 6000 ms and then every 30 s; this WAN
		// check first runs at 500 ms and then every 8.5 s.
		jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(WanNetConnectCheckJob.getInstance(), 500, 8500, TimeUnit.MILLISECONDS));
		// 定时检测局域网地址端口,每2分钟检测一次
		jobs.add(context.schedule(new LocalInetAddressPortCheckJob(), 1, 2, TimeUnit.MINUTES));
		// 后台检测是否授权到期
		jobs.add(context.schedule(new CheckAuthJob(), 1 * 60, 1 * 60, TimeUnit.SECONDS));
		// 停车场空间整理
		Schedule sa1 = Schedule.createEveryDayAtTime(3, 0, 0);
		// createEveryDayAtTime(3, 0, 0) supplies the initial delay, period and unit for a daily
		// run at 03:00; sa1 is reused further down for the 01:10 job.
		jobs.add(context.schedule(new VacuumdbJob(), sa1.getInitialDelay(), sa1.getPeriod(), sa1.getTimeUnit()));
		// 删除历史记录信息
		Schedule desl = Schedule.createEveryDayAtTime(2, 0, 0);
		jobs.add(context.schedule(new DelRecordJob(), desl.getInitialDelay(), desl.getPeriod(), desl.getTimeUnit()));
		// 同步数据到服务器
		if (context.getCarparkLocalConfig().getHost_use() == 1) {
			// 主机端同步数据到服务器端
			if (context.getCarparkLocalConfig().getCarpark_deploy_type() != 1) {
				// 每30秒同步一次数据！
				jobs.add(context.getScheduledExecutorService().scheduleAtFixedRate(syncDataJob, 30000, 30000, TimeUnit.MILLISECONDS));
			}
		} else {
			// On a non-host (host_use not 1), syncDataJob is registered as a table trigger instead
			// of being scheduled; stop removes it only in that same case.
			DbTableTriggerManager.getInstance().register(syncDataJob);
			// 客户端同步数据到服务
			jobs.add(context.schedule(CarparkTranFeeReportJob.getInstance(), 5, 1 *3600, TimeUnit.SECONDS));// 每隔1小时执行一次
			VisitAuthRecordDbTableTrigger visitAuthRecordDbTableTrigger = new VisitAuthRecordDbTableTrigger();
			DbTableTriggerManager.getInstance().register(visitAuthRecordDbTableTrigger);
			visitAuthRecordTrigger = visitAuthRecordDbTableTrigger;
			// The visit-auth trigger has three roles: it is a table trigger, it runs hourly after
			// an 8 s delay, and it is a pass-record listener. stop undoes only the trigger
			// registration.
			jobs.add(context.schedule(visitAuthRecordDbTableTrigger, 8, 1 * 3600, TimeUnit.SECONDS));
			RecordSaveService recordSaveService = (RecordSaveService) context.getService(RecordSaveService.class);
			recordSaveService.addPassRecordListener(visitAuthRecordDbTableTrigger);// 数据库更新时通知同步访客车调整到服务器
		}
		// 每天凌晨清除同步日志
		DeleteSyncLogJob deleteSyncLogJob = new DeleteSyncLogJob("ck_ddl_sync_log", (CommonDaoService) context.getService(CommonDaoService.class));
		Schedule sa = Schedule.createEveryDayAtTime(1, 0, 0);
		// The sync-log cleanup is scheduled daily at 01:00 for every configuration.
		jobs.add(context.schedule(deleteSyncLogJob, sa.getInitialDelay(), sa.getPeriod(), sa.getTimeUnit()));

		// 与云端连接
		if (context.getCarparkLocalConfig().getHost_use() != 1) {
			// 客户端与云端连接
			CloudContext cloudContext = context.getCloudContext();
			// A client connection is built here and stored on the cloud context; stop later
			// destroys whatever connection the context holds.
			CarparkCloudConnection conn = new DefaultCarparkCloudConnection(cloudContext);
			cloudContext.setCarparkCloudConnection(conn);
			conn.start();
			// 启动云端同步任务
			jobs.add(context.schedule(new CloudSyncDataJob(), 20, 20, TimeUnit.SECONDS));
			// 每天0点30分删除停车场本地车牌信息
			sa = Schedule.createEveryDayAtTime(0, 30, 0);
			AutoDelPlateJob sjobn = new AutoDelPlateJob();
			jobs.add(context.schedule(sjobn, sa.getInitialDelay(), sa.getPeriod(), sa.getTimeUnit()));
			// Besides its daily 00:30 schedule, the plate cleanup runs once right now on the
			// calling thread, so start waits for it and any runtime exception from it leaves
			// start.
			sjobn.run();
		} else {
			// The host-side cloud connection is made only when host_use is 1, host_type is 1,
			// net_mode is 2 and the deploy type is 1; other hosts get no cloud connection.
			if (context.getCarparkLocalConfig().getHost_type() == 1 && context.getCarparkLocalConfig().getNet_mode() == 2 && context.getCarparkLocalConfig().getCarpark_deploy_type() == 1) {
				// 云端服务器主机！设备端
				// 与云端连接
				CloudContext cloudContext = context.getCloudContext();
				CarparkCloudConnection conn = new CarparkHostCloudConnection(cloudContext);
				cloudContext.setCarparkCloudConnection(conn);
				conn.start();
				// 云服务器主机端数据同步服务
				context.loadServiceClass(CloudCarparkDataSyncService.class);
				// The service is loaded by class and then looked up by the name
				// "cloudCarparkDataSyncService" before being scheduled every 60 s after 15 s.
				CloudCarparkDataSyncService cloudCarparkDataSyncService = (CloudCarparkDataSyncService) context.getService("cloudCarparkDataSyncService");
				jobs.add(context.schedule(cloudCarparkDataSyncService, 15, 60, TimeUnit.SECONDS));
			}

		}

		// 启动缓存黑白名单
		DefaultBlackWhiteListCache defaultBlackWhiteListCache = new DefaultBlackWhiteListCache();
		// The black/white list cache is registered as a trigger and refreshed every minute after
		// 15 s; it is kept in a field for stop and exposed on the context.
		DbTableTriggerManager.getInstance().register(defaultBlackWhiteListCache);
		blackWhiteListCache = defaultBlackWhiteListCache;
		jobs.add(context.schedule(defaultBlackWhiteListCache, 15, 1 * 60, TimeUnit.SECONDS));
		context.setBlackWhiteListCache(defaultBlackWhiteListCache);

		// 每天凌晨删除临时文件目录
		sa1 = Schedule.createEveryDayAtTime(1, 10, 0);
		// sa1 now holds 01:10 daily, so the temp-file cleanup runs then.
		jobs.add(context.schedule(new DelTempFileJob(), sa1.getInitialDelay(), sa1.getPeriod(), sa1.getTimeUnit()));// 每天1点10分调用清理一次

		// 无感支付
		SenselessPayJob senselessPayJob = new SenselessPayJob();
		// The senseless-pay job runs every 20 s after 11 s and is also notified when pass records
		// are saved.
		jobs.add(context.schedule(senselessPayJob, 11, 20, TimeUnit.SECONDS));
		RecordSaveService recordSaveService = (RecordSaveService) context.getService(RecordSaveService.class);
		recordSaveService.addPassRecordListener(senselessPayJob);// 添加记录保存事件通知

		// 处理本地通行数据缓存
		CheckLocalPassDataCacheTask.handleAll();
	}

	public void stop(ServiceContext context) throws Exception {
		CloudContext cloudContext = context.getCloudContext();
		// The cloud connection is set only in some config branches of start, so both the context
		// and the connection are null-checked.
		if (cloudContext != null && cloudContext.getCarparkCloudConnection() != null) {
			cloudContext.getCarparkCloudConnection().destroy();
		}
		ScheduledFuture<?> job;
		while ((job = jobs.poll()) != null) {
			// cancel(true) interrupts jobs that are running now, not only future runs.
			job.cancel(true);
		}
		// 停止所有通道轮训
		CarChannelPassProcessEventListener.closeAllChannelEx();
		if (syncDataJob != null) {
			// This reads host_use again at stop time, matching start, where the trigger was
			// registered only when host_use was not 1.
			if (context.getCarparkLocalConfig().getHost_use() != 1) {
				DbTableTriggerManager.getInstance().removeDbTableTrigger(syncDataJob);
			}
		}
		syncDataJob = null;
		if (blackWhiteListCache != null) {
			DbTableTriggerManager.getInstance().removeDbTableTrigger(blackWhiteListCache);
			blackWhiteListCache = null;
		}
		if (visitAuthRecordTrigger != null) {
			DbTableTriggerManager.getInstance().removeDbTableTrigger(visitAuthRecordTrigger);
			visitAuthRecordTrigger = null;
		}
	}
}
