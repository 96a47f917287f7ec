/*
 * Periodically sends this host's heartbeat to every other LAN-mode host in the cached host map,
 * and marks each peer online or offline from its reply. Each peer is called in its own task on the
 * work thread pool, and all of those tasks share one request map that is built once per run. When
 * the local host is a LAN server (host_use not 1), the request also carries its address, its
 * cloud-connection flag and how long ago each WAN host was last heard from. When the local host is
 * a LAN client and the peer has host_use 2 or 3, the reply also drives clock correction, the
 * senseless-pay settings and the version check.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.event.app.InformationEvent;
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
 * 定时向局域网内组员发送自己设备在线状态信息<br>
 * 注意:这里只检查局域网主机设备!
 *
 */
public class SendLanEquipmentStateJob implements Runnable {

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// Every failure in this outer part is only logged, because an exception escaping a
		// scheduleAtFixedRate task would stop all later runs.
		try {

			Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			if (hostMap == null) {
				return;
			}
			CarparkHost localHost = hostMap.get(ServiceUtil.getServiceContext().getLocalHostNo());
			if (localHost == null) {
				return;
			}
			// Only a host whose net_mode is 1 sends LAN heartbeats; any other mode skips the whole
			// run.
			if (localHost.getNet_mode() == 1) {
				final Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("hostNo", localHost.getHost_no());
				boolean localIsClient = localHost.getHost_use() == 1;// 本机是否是局域网客户端
				if (!localIsClient) {// 只有局域网主机设备端需要提交WAN网络主机的状态
					requestMap.put("serverHostIp", localHost.getHost_ip());
					requestMap.put("serverHostPort", String.valueOf(localHost.getHost_port()));
					requestMap.put("cloudConnected", String.valueOf(ServiceUtil.getServiceContext().isConnectedCloud()));
					List<HostEquipmentSate> wanhostSateList = new LinkedList<HostEquipmentSate>();
					// 处理广域网主机心跳时间,因为需要采用系统毫秒计时来计算心跳时间,
					// 但同时不同主机之间的系统毫秒计时可能不一致,为了避免发生差异,发送心时,需
					// 要转换对方系统毫秒时间
					long crl = ServiceUtil.getServiceContext().currentTimeMillis();
					for (CarparkHost h : hostMap.values()) {
						// The WAN list takes hosts with host_use 1 and net_mode 2, excluding this
						// host.
						if (h.getHost_use() != 1 || localHost.getHost_no().equals(h.getHost_no()) || h.getNet_mode() != 2) {
							continue;
						}
						HostEquipmentSate wanHostSate = ServiceUtil.getServiceContext().getHostEquipmentSateManager().getHostEquipmentSate(h.getHost_no());
						if (wanHostSate != null) {
							HostEquipmentSate so = wanHostSate.simpleCopy();
							// A missing contact time is sent as 0.
							if (so.getLastConnectedMills() == null) {
								so.setLastConnectedMills(0L);
							} else {
								// 计算本端到远程WAN广域设备的差异
								long a1 = crl - so.getLastConnectedMills();
								if (a1 < 0) {
									a1 = 0;
								}
								so.setLastConnectedMills(a1);
							}
							wanhostSateList.add(so);
						}
					}
					// The wanSateList key is left out when no WAN state was found.
					if (wanhostSateList != null && (!wanhostSateList.isEmpty())) {
						requestMap.put("wanSateList", GsonBuilder.create().toJson(wanhostSateList));
					}
				}
				for (final CarparkHost h : hostMap.values()) {
					// Targets are every other host whose net_mode is 1, whatever its host_use.
					if (localHost.getHost_no().equals(h.getHost_no()) || h.getNet_mode() != 1) {
						continue;
					}
					// One task per peer means a slow or dead peer does not delay the heartbeats to
					// the others.
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

						@Override
						public void run() {
							try {
								RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(h.getHost_no(), false);
								if (rpc == null) {
									throw new Exception("无法获取局域网远程服务接口工厂!");
								}
								// 3.4秒超时
								rpc.setConnectTimeoutMills(3400);
								rpc.setReadTimeoutMills(3400);
								CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
								// t1 and t2 bracket the call so the round-trip time can be used
								// for the clock estimate below.
								long t1 = ServiceUtil.getServiceContext().currentTimeMillis();
								HostEquipmentSate remoteState = rpcService.getHostEquipmentSate(requestMap, null);
								long t2 = ServiceUtil.getServiceContext().currentTimeMillis();
								// A reply without hostNo is thrown as an error, so the catch below
								// marks the peer offline.
								if (remoteState == null || remoteState.getHostNo() == null) {
									throw new Exception("返回错误数据");
								}
								Long remoteTime = remoteState.getLastConnectedMills();
								// The peer is marked online before the optional steps. Each of
								// those steps has its own try, so a failure there does not mark it
								// offline.
								ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(remoteState);
								try {
									if (remoteTime != null && localIsClient && (h.getHost_use() == 2 || h.getHost_use() == 3)) {
										// 修正检测局域网主机服务器时间
										long now1 = (long) (remoteTime + (t2 - t1) / 2);
										long now = System.currentTimeMillis();
										// The clock is only reset when the gap exceeds 6000 ms, so
										// normal jitter does not reset it on every heartbeat.
										if (Math.abs(now - now1) > 6000) {
											// 超过6秒
											SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											ServiceLog.getLog().warn("发现停车场服务器时间：" + df.format(new Date(now1)) + ",与当前系统时间：" + df.format(new Date(now)) + "存在误差，这将同步服务器时间");
											ServiceUtil.setSystemTime(new Date(now1));
										}

									}
								} catch (Exception e) {
									LogUtil.getLog().warn("设置系统时间异常", e);
								}

								// 修正判断无感支付是否开启
								try {
									CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
									// Senseless-pay settings are copied from a server-type peer
									// only outside deploy type 1 and only on a LAN client.
									if (localConfig.getCarpark_deploy_type() != 1) {
										if (localIsClient && (h.getHost_use() == 2 || h.getHost_use() == 3)) {
											ServiceUtil.getServiceContext().setSupportSenselessPay(remoteState.isSupportSenselessPay());
											ServiceUtil.getServiceContext().setSenselessConfigAll(remoteState.getSenselessPayConfig());
										}
									}
								} catch (Exception e) {
									LogUtil.getLog().warn("设置无感支付异常", e);
								}

								// 检测更新是否
								try {
									if (localIsClient && (h.getHost_use() == 2 || h.getHost_use() == 3) && remoteState.getVersion() != null && remoteState.getVersion().length() > 0) {
										String localVersion = ServiceUtil.getServiceContext().getVersion();
										String severVersion = remoteState.getVersion();
										UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
										// A negative result means the local version is lower than
										// the server's, and a positive one means it is higher.
										int vl = upgradeService.compareVersion(localVersion, severVersion);
										if (vl < 0) {
											// 需要升级
											if (remoteState.getExistUpgradeFile() != null && remoteState.getExistUpgradeFile() == 1) {
												upgradeService.hanleLocalUpgrade(severVersion, h, null);
											} else {
												String key = "adviceNeedUpgrdeTootip2";
												// The pool entry expires after 120 s, so each
												// warning appears at most once per 120 s instead of
												// on every heartbeat. Each direction uses its own
												// key.
												if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) == null) {
													ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, Boolean.TRUE, null, 120L, TimeUnit.SECONDS);
													String msg = "警告：软件版本不一致错误！本机岗亭客户端软件版本：" + localVersion + "，低于 服务器软件版本：" + severVersion + "，需要升级，但无法在服务器找到升级软件包，无法自动升级，请手动将软件升级到 " + severVersion + "！否则可能会出现数据错误。 ";
													ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 60 * 1000));
												}
											}
										} else if (vl > 0) {
											// 需要通知服务器软件升级
											String key = "adviceNeedUpgrdeTootip1";
											if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) == null) {
												ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, Boolean.TRUE, null, 120L, TimeUnit.SECONDS);
												String msg = "警告：软件版本不一致错误！本机岗亭客户端软件版本：" + localVersion + "，高于 服务器软件版本：" + severVersion + "，请通知管理员将服务器软件版本升级到：" + localVersion + "！否则可能会出现数据错误。 ";
												ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 60 * 1000));
											}
										}
									}
								} catch (Exception e) {
									LogUtil.getLog().warn("检测更新是否异常", e);
								}

							} catch (Throwable ex) {
								// The RPC wrapper is unwrapped to get a meaningful message. Any
								// failure, including a timeout or bad data, marks the peer
								// offline.
								ex = ServiceUtil.getRPCInvokeException(ex);
								ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOffline(h.getHost_no());
								LogUtil.getLog().warn("向主机:" + h.getHost_no() + "[" + h.getHost_ip() + ":" + h.getHost_port() + "]发送心跳异常! 原因:" + ex.getMessage());
							}
						}
					});
				}
			}
		} catch (Throwable ex) {
			ServiceLog.getLog().warn("", ex);
		}
	}

}
