/*
 * Runs one round of LAN heartbeats from the local car park host. It reads the cached host map and
 * stops unless the local host has net_mode 1, which the comments call LAN mode. It then builds one
 * request map and submits one pool task for each other LAN host. Each task fetches the peer's
 * equipment state over RPC and marks the peer online on a valid reply, or offline on any failure.
 * A client host also uses replies from hosts with host_use 2 or 3 to correct its clock and check
 * versions.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 通过局域网向停车场主机发送心跳包 
 * 
 */
public class SendLanEquipmentStateJob implements Runnable {

	@Override
	public void run() {
		// A missing host map or local entry ends the round quietly, and any error before
		// submission is only logged, so nothing happens until the next run.
		try {
			final Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			if (hostMap == null)
				return;
			// 本地主机
			CarparkHost localHost = hostMap.get(ServiceUtil.getServiceContext().getLocalHostNo());
			if (localHost == null)
				return;

			// 局域网下才需要同步状态
			if (localHost.getNet_mode().intValue() == 1) {
				// 心跳请求参数
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("hostNo", localHost.getHost_no());

				// 本地是否是客户机使用
				final boolean localIsClient = localHost.getHost_use().intValue() == 1;
				// 如果本地不是客户机,上传广域网状态给服务端，让他汇聚
				if (!localIsClient) {
					// Only a non-client host adds its own address, cloud status and the WAN client
					// list, so this aggregation data reaches peers only from servers.
					requestMap.put("serverHostIp", localHost.getHost_ip());
					requestMap.put("serverHostPort", String.valueOf(localHost.getHost_port()));

					requestMap.put("cloudConnected", String.valueOf(ServiceUtil.getServiceContext().isConnectedCloud()));

					List<HostEquipmentSate> wanhostSateList = new LinkedList<HostEquipmentSate>();
					// One timestamp is taken before the loop, so every age in the list is measured
					// from the same moment.
					long nowMillis = ServiceUtil.getServiceContext().currentTimeMillis();
					for (CarparkHost h : hostMap.values()) {
						// 只汇报其他广域网客户机的状态
						if (h.getHost_use().intValue() != 1 || localHost.getHost_no().equals(h.getHost_no()) || h.getNet_mode().intValue() != 2)
							continue;
						// Hosts with no recorded state are skipped, so the list can end up empty.
						HostEquipmentSate wanHostSate = ServiceUtil.getServiceContext().getHostEquipmentSateManager().getHostEquipmentSate(h.getHost_no());
						if (wanHostSate != null) {
							// The age is written to the simpleCopy result, not to wanHostSate
							// itself.
							HostEquipmentSate so = wanHostSate.simpleCopy();
							// 转换为距上次连接的毫秒数
							if (so.getLastConnectedMills() == null) {
								so.setLastConnectedMills(0L);
							} else {
								// Example: now 10000 and last connection 7000 give 3000 ms; a last
								// time after now is clamped to 0, the same value a null time gets.
								long sinceLastConnected = (nowMillis - so.getLastConnectedMills());
								if (sinceLastConnected < 0)
									sinceLastConnected = 0;
								so.setLastConnectedMills(sinceLastConnected);
							}
							wanhostSateList.add(so);
						}
					}

					// When no WAN client state is found, the wanSateList key is left out.
					if (wanhostSateList != null && !wanhostSateList.isEmpty()) {
						requestMap.put("wanSateList", GsonBuilder.create().toJson(wanhostSateList));
					}
				}

				// Tasks are submitted and not awaited, so one slow peer, which can take up to 3.4
				// s to connect plus 3.4 s to read, doesn't hold up the others.
				for (final CarparkHost h : hostMap.values()) {
					// 排除发向本机的局域网链接
					if (localHost.getHost_no().equals(h.getHost_no()) || h.getNet_mode().intValue() != 1)
						continue;

					// 并发向每台局域网主机发送
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
						@Override
						public void run() {
							// 发送局域网主机状态
							try {
								RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(h.getHost_no(), false);

								// Throwing here routes a missing factory into the outer catch, so
								// the peer is marked offline.
								if (rpc == null) {
									throw new Exception("Unable to get the LAN remote service interface factory!");
								}
								rpc.setConnectTimeoutMills(3400);
								rpc.setReadTimeoutMills(3400);

								CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);

								long t1 = ServiceUtil.getServiceContext().currentTimeMillis();
								HostEquipmentSate remoteState = rpcService.getHostEquipmentSate(requestMap, null);
								long t2 = ServiceUtil.getServiceContext().currentTimeMillis();

								// A reply without hostNo is handled like a failed call.
								if (remoteState == null || remoteState.getHostNo() == null)
									throw new Exception("Return wrong data");

								// 远程主机的时间
								Long remoteTime = remoteState.getLastConnectedMills();

								ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(remoteState);

								// This has its own try, so a clock error can't skip the upgrade
								// check or mark the peer offline.
								try {
									// 时间一致性处理
									if (remoteTime != null && localIsClient) {
										// 如果本机是客户机同步 服务端、二级服务端 的时间
										if (h.getHost_use().intValue() == 2 || h.getHost_use().intValue() == 3) {
											// 本地时间=服务器时间+传输延迟
											long now1 = remoteTime + (t2 - t1) / 2;
											long now = System.currentTimeMillis();
											// 如果时间偏差>6秒就同步时间
											if (Math.abs(now - now1) > 6000) {
												SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
												ServiceLog.getLog().warn(new StringBuilder("There is an error between the server time ").append(df.format(new Date(now1))).append(" and the current system time ").append(df.format(new Date(now))).append(", which will synchronize the server time").toString());
												ServiceUtil.setSystemTime(new Date(now1));
											}
										}
									}
								} catch (Exception ex) {
									LogUtil.getLog().warn("Setting system time exception", ex);
								}

								try {
									// 检测是否需要升级
									if (localIsClient && (h.getHost_use().intValue() == 2 || h.getHost_use().intValue() == 3)) {
										if (remoteState.getVersion() != null && remoteState.getVersion().length() > 0) {
											String localVersion = ServiceUtil.getServiceContext().getVersion();
											String severVersion = remoteState.getVersion();

											UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);

											int vl = upgradeService.compareVersion(localVersion, severVersion);
											// A negative result sends the local side to the
											// upgrade path, and a positive one warns that the
											// server side is older.
											if (vl < 0) {
												// 本地版本<服务器版本，有升级文件时自动更新
												if (remoteState.getExistUpgradeFile() != null && remoteState.getExistUpgradeFile().intValue() == 1) {
													upgradeService.hanleLocalUpgrade(severVersion, h);
												} else {
													// 提示更新
													String key = "adviceNeedUpgrdeTootip2";
													// The pool entry lasts 120 s, so later checks skip
													// this prompt until it expires.
													if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) == null) {
														ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, Boolean.TRUE, null, 120, TimeUnit.SECONDS);
														String msg = L.get("tipUpgradeError1", localVersion, severVersion, severVersion);
														ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 60000));
													}
												}
											} else if (vl > 0) {
												// 服务器端要升级
												String key = "adviceNeedUpgrdeTootip1";
												if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) == null) {
													ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, Boolean.TRUE, null, 120, TimeUnit.SECONDS);
													String msg = L.get("tipUpgradeError2", localVersion, severVersion, localVersion);
													ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 60000));
												}
											}
										}
									}
								} catch (Exception ex) {
									LogUtil.getLog().warn("Detect whether the software needs to be updated exception", ex);
								}
							} catch (Throwable ex) {
								// The unwrapped cause supplies the logged message, and the peer is
								// marked offline whatever the error was.
								Throwable ex1 = ServiceUtil.getRPCInvokeException(ex);
								ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOffline(h.getHost_no());

								LogUtil.getLog().warn(new StringBuilder("Send a heartbeat to host ").append(h.getHost_no()).append("[").append(h.getHost_ip()).append(":").append(h.getHost_port()).append("]  error! cause: ").append(ex1.getMessage()).toString());
							}
						}
					});
				}
			}
		} catch (Throwable ex) {
			// An error at this level ends only the current round.
			ServiceLog.getLog().warn("", ex);
		}
	}
}
