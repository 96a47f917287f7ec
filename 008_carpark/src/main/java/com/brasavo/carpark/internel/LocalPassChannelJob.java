/*
 * Keeps the pass channel manager's channels in line with the channels this host manages, and
 * checks their session and confirm timeouts. registerChannels walks the cached channel map,
 * registers channels whose managing host number matches the local host number, and unregisters the
 * rest. It then drops any manager channel no longer in the cache. Inserts, updates and deletes on
 * the channel and channel-area tables schedule a cache refresh and then a fresh registration.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassChannelManager;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.DbTableTrigger;

import java.util.concurrent.TimeUnit;

/**
 * 本机管理的通道：启动时和通道表变化（提交）后按 {@link com.brasavo.carpark.DBConfigCache#getChannelsMap()} 登记到
 * {@link PassChannelManager}（不再由本机管理的通道注销）；每次运行检查各通道的会话与确认对话框超时。
 * 本机管理的通道为 managed_host_no 为本机的通道；从机（主机、net_mode 2、部署类型1，同设备加载的 use_slave）为
 * slave_managed_host_no 为本机的通道。
 */
public class LocalPassChannelJob implements DbTableTrigger, Runnable {

	private final ServiceContext context;

	public LocalPassChannelJob(ServiceContext context) {
		this.context = context;
	}

	public synchronized void registerChannels() {
		String hostNo = context.getLocalHostNo();
		CarparkLocalConfig c = context.getCarparkLocalConfig();
		// In slave mode the match uses the slave managing host number instead of the normal one.
		boolean slave = c.getHost_use().intValue() == 1 && c.getNet_mode().intValue() == 2
				&& c.getCarpark_deploy_type().intValue() == 1;
		PassChannelManager manager = context.getPassChannelManager();
		for (CarparkChannel ch : context.getDBConfigCache().getChannelsMap().values()) {
			// If the local host number is null, every cached channel is unregistered.
			if (hostNo != null && hostNo.equals(slave ? ch.getSlave_managed_host_no() : ch.getManaged_host_no())) {
				manager.regisger(ch);
			} else {
				manager.unregister(ch.getChannel_no());
			}
		}
		// Removes channels whose rows were deleted, since the first loop only visits channels
		// still in the cache.
		for (PassChannel p : manager.getChannelList()) {
			if (!context.getDBConfigCache().getChannelsMap().containsKey(p.getChannelNo())) {
				manager.unregister(p.getChannelNo());
			}
		}
	}

	@Override
	public void run() {
		for (PassChannel p : context.getPassChannelManager().getChannelList()) {
			// Each channel's check is caught on its own, so one failure does not skip the
			// remaining channels.
			try {
				p.checkSessionAndConfirmTimout();
			} catch (Exception ex) {
				ServiceLog.getLog().warn("check channel " + p.getChannelNo() + " session timeout error", ex);
			}
		}
	}

	@Override
	public int getInterestedOps() {
		return OP_INSERT | OP_UPDATE | OP_DELETE;
	}

	@Override
	public String[] getInterestedTableNames() {
		CommonDaoService daoService = (CommonDaoService) context.getService(CommonDaoService.class);
		return new String[] { daoService.getTableName(CarparkChannel.class), daoService.getTableName(CarparkChannelArea.class) };
	}

	/**
	 * 写表时在提交前通知：提交后再读。配置缓存可能在提交前被其它线程重新读取，所以先让它重新读取，再登记
	 */
	@Override
	public void onUpdate(final int op, final String physicalTableName, final Object paramData, final int updateCount) throws Exception {
		// The 500 ms delay lets the write commit first. The cache is reloaded before
		// registerChannels runs, so registration reads the committed rows.
		context.delay(new Runnable() {
			public void run() {
				try {
					context.getDBConfigCache().onUpdate(op, physicalTableName, paramData, updateCount);
					registerChannels();
				} catch (Exception ex) {
					ServiceLog.getLog().warn("register pass channels error", ex);
				}
			}
		}, 500, TimeUnit.MILLISECONDS);
	}
}
