/*
 * Keeps the `_sync` tables in step between car-park hosts, in two directions. As a scheduled job,
 * an in-use host pulls the data of every `_sync` table from the server host, over HTTP or over a
 * UDP peer connection depending on its net mode. As a table trigger, it collects the names of
 * changed `_sync` tables and, after a three-second delay, tells every other in-use host to sync,
 * by RPC or by a signed UDP request. The trigger path and the delayed task share `adviceQueue` and
 * the `adving` flag, which batch bursts of changes into one push.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.conn.udp.CarparkUdpClient;
import com.brasavo.carpark.conn.udp.CarparkUdpClientManager;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnection;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.DbTableTrigger;
import com.brasavo.framework.db.sync.DataSyncService;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncServerDataJob extends JobTask implements DbTableTrigger {
	/**
	 * Holds the names of changed tables waiting to be pushed; `onUpdate` checks it before
	 * offering, so a table already waiting is not queued twice.
	 */
	private ConcurrentLinkedQueue<String> adviceQueue = new ConcurrentLinkedQueue <> ();
	/**
	 * True while a delayed push task is scheduled or running; at most one such task exists at a
	 * time.
	 */
	private AtomicBoolean adving = new AtomicBoolean(false);

	@Override
	protected void doRun() throws Exception {
		// Only hosts whose `host_use` equals 1 pull data; without a configured server host there
		// is nothing to pull from.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() != 1)
			return;
		CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
		if(serverHost == null)
			return;

		// Collects every table whose name ends in `_sync` and has a mapped PO class; names with no
		// class are skipped.
		List <DataSyncService.SyncTable> syncTables = new LinkedList <> ();
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Enumeration<String> ents = commonDaoService.getAllTableNames();
		while(ents.hasMoreElements()) {
			String tableName = ents.nextElement();
			if(tableName.endsWith("_sync")) {
				Class<?> cl = commonDaoService.getPoClass(tableName);

				if(cl == null)
					continue;
				DataSyncService.SyncTable t = new DataSyncService.SyncTable(tableName,  (Class)cl);
				syncTables.add(t);


			}
		}
		// With net mode 1 the pull goes over HTTP to `server_host_port` plus `/syncTableData`,
		// sending this host's number, and only while the server host is connected.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode().intValue() == 1) {
			if(!ServiceUtil.getServiceContext().isConected(serverHost.getHost_no())) {
				return;
			}

			DataSyncService dataSyncService = (DataSyncService)ServiceUtil.getServiceContext().getService(DataSyncService.class);
			String url = new StringBuilder("http://").append(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port()).append("/syncTableData").toString();
			Map<String,String> paramMap = new HashMap<>();
			paramMap.put("hostNo" , ServiceUtil.getServiceContext().getLocalHostNo());
			dataSyncService.doSyncRemoteData(url , 5000 , null , 1 , syncTables, paramMap , "ck_ddl_sync_table_log");
		}else if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode().intValue() == 2) {
			CarparkUdpP2pConnection conn = ServiceUtil.getServiceContext().getCarparkUdpP2pConnection();
			if(conn.isServerConnected()) {
				conn.doSyncRemoteData(null , 1 , syncTables);
			}
		}
	}

	@Override
	public int getInterestedOps() {
		return 1 | 2 | 4;
	}

	@Override
	public String[] getInterestedTableNames() {
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		List<String> syncTables = new ArrayList <> (60);

		Enumeration<String> ents = commonDaoService.getAllTableNames();
		while(ents.hasMoreElements()) {
			String tableName = ents.nextElement();
			if(tableName.endsWith("_sync")) {
				syncTables.add(tableName);
			}
		}
		return syncTables.toArray(new String [syncTables.size()]);
	}

	@Override
	public void onUpdate(int op , String physicalTableName , Object paramData , int updateCount) throws Exception {
		if(!this.adviceQueue.contains(physicalTableName))
			this.adviceQueue.offer(physicalTableName);
		this.doxRun();
	}

	private void doxRun() {
		// Only the caller that flips the flag schedules a task; later callers leave their names in
		// the queue for it. For example, three updates within 3 s give one task that drains all
		// three names.
		if(this.adving.compareAndSet(false , true)) {
			//延迟3s执行
			try {
				ServiceUtil.getServiceContext().delay(new JobTask() {
					@Override
					protected void doRun() throws Exception {
						try {
							// Draining into a map keyed by name collapses repeats into one table
							// list.
							Map<String,String> tableList = new HashMap <> ();
							String tableName;
							while((tableName = adviceQueue.poll()) != null) {
								tableList.put(tableName, tableName);
							}

							if(tableList.isEmpty()) {
								return;
							}

							Map<String,CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
							if(hostMap == null || hostMap.isEmpty())
								return;
							RpcReomtecServiceFactory rpc;
							for(CarparkHost h : hostMap.values()) {
								// Skips this host itself and any host whose `host_use` is not 1.
								if(h.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo()) || h.getHost_use().intValue() != 1) {
									continue;
								}
								// Net mode 1 hosts get the table map by RPC. A failure is logged
								// and the loop moves on to the next host.
								if(h.getNet_mode().intValue() == 1) {
									if(!ServiceUtil.getServiceContext().isConected(h.getHost_no())) {
										continue;
									}
									try {
										rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(h.getHost_no() , true);
										if(rpc == null)
											continue;

										CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
										rpcService.syncServerConfigData(tableList , null);
									}catch(Exception ex) {
										ServiceLog.getLog().warn(ex.getMessage() , ex);
									}
								}else {
									// Other hosts get a UDP request that carries no table list,
									// only the `syncServerData` op header.
									CarparkUdpClient client = CarparkUdpClientManager.getInstance().getCarparkUdpClient(h.getHost_no());
									if(client == null || !client.isConnected()) {
										continue;
									}

									InetSocketAddress clientAddress = client.getClientAddress();
									if(clientAddress == null)
										continue;
									try {
										RequestSender sender = ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpRequestSender(client);

										sender.setRequestActionName("/CarparkUdpHeatBeatAction");

										sender.setHeader("op" , "syncServerData");
										sender.setHeader("srcHostNo" , ServiceUtil.getServiceContext().getLocalHostNo());
										sender.setHeader("destHostNo" , h.getHost_no());
										sender.setHeader("tmills" , String.valueOf(System.currentTimeMillis()));
										sender.setHeader("rand" , RandomStringGenerator.getDefaultInstance().getNewString(16));
										// The sign is computed over the headers set above, so it
										// must come after them and before the request is sent.
										String sign = HMPNetDataSignTool.getSign(sender , ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
										sender.setHeader("sign" , sign);

										sender.doRequest(null , null);

									}catch(Exception ex) {
										ServiceLog.getLog().warn(ex.getMessage());
									}

								}
							}

						}finally {
							// Rechecks the queue after clearing the flag, so names offered while
							// this task ran get a new delayed task instead of waiting for the next
							// update.
							adving.set(false);
							if(adviceQueue.peek() != null)
								doxRun();
						}
					}
				} , 3000L , TimeUnit.MILLISECONDS);
			}catch(Exception ex) {
				// If scheduling fails, the flag is reset and the queued names are dropped; they
				// are only pushed after later updates.
				this.adving.set(false);
				this.adviceQueue.clear();
			}
		}
	}
}
