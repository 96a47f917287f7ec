/*
 * Pulls pending CarparkDispatchTask rows for other car park hosts and runs each one through
 * ApplicationService, with one worker task per host. A scheduler calls run() on the shared
 * instance. run() picks the target hosts from the cached host map according to the deploy type and
 * the local host's host_use and net_mode. runByHostNo() then submits a per-host Runnable to the
 * work thread pool. taskMap is the shared state: a host number stays in it while its worker runs,
 * so repeated run() calls do not start a second worker for the same host.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchDataTaskJob implements Runnable {

	/**
	 * Maps a host number to its submitted worker. The entry is added before submission and removed
	 * in the worker's finally block, or at once when submission throws.
	 */
	private ConcurrentHashMap<String, Runnable> taskMap = new ConcurrentHashMap<String, Runnable>();

	private static final DispatchDataTaskJob instance = new DispatchDataTaskJob();

	public static DispatchDataTaskJob getInstance() {
		return instance;
	}

	private DispatchDataTaskJob() {
	}
	

	public void run() {
		Map<String, CarparkHost> hostsMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		if (hostsMap == null || hostsMap.isEmpty()) {
			return;
		}
		CarparkHost localhost = hostsMap.get(ServiceUtil.getServiceContext().getLocalHostNo());
		if (localhost == null) {
			return;
		}
		// Under deploy type 1, only a local host with host_use 1 pulls, and then from every other
		// host. Any other local host pulls nothing and returns here.
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
			if (localhost.getHost_use().intValue() == 1) {
				for (CarparkHost host : hostsMap.values()) {
					if (host.getHost_no().equals(localhost.getHost_no())) {
						continue;
					}
					runByHostNo(host.getHost_no());
				}
			}
			return;
		}

		if (localhost.getHost_use().intValue() != 1) {// 非在用主机,抓取全部的数据
			for (CarparkHost host : hostsMap.values()) {
				if (host.getHost_no().equals(localhost.getHost_no())) {
					continue;
				}
				runByHostNo(host.getHost_no());
			}
			return;
		}
		// Example outside deploy type 1: the local host has host_use 1 and net_mode 1, host B has
		// host_use 1 and net_mode 3, and host C has host_use 0. B is skipped by the filter below
		// and only C is pulled.
		if (localhost.getNet_mode().intValue() != 2) {
			for (CarparkHost host : hostsMap.values()) {
				if (host.getHost_no().equals(localhost.getHost_no())) {
					continue;
				}
				if(host.getHost_use().intValue() == 1 && host.getNet_mode().intValue() != 1){//在用主机，非局域网的不用抓，只抓局域网
					continue;
				}
				runByHostNo(host.getHost_no());
			}
			return;
		}
		// 广域网
		CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
		if (serverHost != null) {
			runByHostNo(serverHost.getHost_no());
		}
	}

	/**
	 * Does nothing for a disconnected host. When two callers race, only the one whose putIfAbsent
	 * returns null submits; the other caller's freshly built Runnable is dropped.
	 */
	private void runByHostNo(String hostNo) {
		if (ServiceUtil.getServiceContext().isConected(hostNo)) {
			Runnable r = taskMap.get(hostNo);
			if (r == null) {
				r = createTaskRunnable(hostNo);
				Runnable r1 = taskMap.putIfAbsent(hostNo, r);
				if (r1 == null) {// 没有执行任务
					try {
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(r);
					} catch (Throwable ex) {
						// Removing the entry after a failed submit lets a later run() retry this
						// host instead of leaving it marked as running.
						taskMap.remove(hostNo);
						ServiceLog.getLog().warn("", ex);
					}
				}
			}
		}
	}

	/**
	 * Pages through the host's rows 100 at a time by ascending id, always asking for page 1 and
	 * using lastid as the cursor. After a page with ids 1..100, the next query asks for id > 100.
	 * The loop ends when a query returns nothing or the host disconnects.
	 */
	private void doRun(String hostNo) throws Exception {
		ApplicationService service = (ApplicationService) ServiceUtil.getServiceContext()
				.getService(ApplicationService.class);
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		long lastid = 0;
		while (ServiceUtil.getServiceContext().isConected(hostNo)) {
			Pagination p = new Pagination();
			int fetchSize = 100;
			p.setGotoPage(1);// 直接指定第1页
			p.setRecordsCount(fetchSize);
			p.setPageSize(fetchSize);
			p.setNeedQueryCount(false);
			List<CarparkDispatchTask> list = commonDaoService.selectList(
					new SearchParam().addEQ("host_no", hostNo).addGT("id", lastid).setOrerbySql("id ASC"),
					CarparkDispatchTask.class, p);
			if (list == null || list.isEmpty()) {
				return;
			}

			for (CarparkDispatchTask t : list) {
				// lastid advances even past rows skipped below, so a skipped row is not seen again
				// in this call. A later doRun call starts from id 0 again and sees the row if it
				// is still stored.
				lastid = t.getId();
				if (!ServiceUtil.getServiceContext().isConected(hostNo)) {
					return;
				}
				// Rows younger than 30 s are left for a later pass. For example, a row created 10
				// s ago gives 10000 < 30000 and is skipped.
				if ((System.currentTimeMillis() - t.getCreated_time().getTime()) < (1000L * 30L)) {
					continue;
				}
				try {
					service.exeDispatchTask(t);
				} catch (Exception ex) {
					ServiceLog.getLog().warn("", ex);
				}
			}
		}
	}

	/**
	 * The finally block frees the host's taskMap slot however doRun ends, so the next run() can
	 * resubmit.
	 */
	private Runnable createTaskRunnable(final String hostNo) {
		return new Runnable() {

			public void run() {
				try {
					doRun(hostNo);
				} catch (Throwable ex) {
					ServiceLog.getLog().warn(ex.getMessage(), ex);
				} finally {
					taskMap.remove(hostNo);
				}

			}

		};
	}
}
