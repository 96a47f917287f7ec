/*
 * Builds lists of CarparkDispatchTask records, each naming a target host number, a service name
 * and a JSON payload, so that a database record or a local picture can be forwarded to other
 * hosts. The two entry methods wrap their arguments into JSON and hand it to
 * createDispatchTaskList. That method reads the local host number, the host map and the local
 * config from the ServiceUtil service context, then picks targets by deploy type, dispatch type
 * and each host's host_use, host_type and net_mode. Every task comes from
 * createCarparkDispatchTask, which takes its id from a database sequence. Bad input or config
 * yields an empty list, and nothing here stores or sends the tasks.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.CommonDaoService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DispatchDataTaskUtil {

	// 转发到所有主机 包括下位机
	public final static String DT_ALL_HOSTS = "ALL_HOSTS";
	// 转发到所有主机 不包括下位机
	public final static String DT_ALL_HOSTS_PC = "ALL_HOSTS_PC";
	// 转发到车场服务器
	public final static String DT_CARPARK_SERVER_ONLY = "CARPARK_SERVER";

	/**
	 * Returns an empty list when tableName is null or empty or id is null. Otherwise it builds a
	 * payload with the keys tableName and id and targets the service
	 * transferDataService.sendDbRecordById.
	 */
	public static List<CarparkDispatchTask> createDispatchRecordByIdTaskList(String tableName, Object id,
			String dispathType) {
		if (tableName == null || tableName.length() == 0) {
			return new ArrayList<CarparkDispatchTask>(0);
		}
		if (id == null) {
			return new ArrayList<CarparkDispatchTask>(0);
		}

		Map<String, String> pMap = new HashMap<>();
		pMap.put("tableName", tableName);
		// id goes through toString, so a numeric id 42 is carried as the JSON string "42", not as
		// a number.
		pMap.put("id", id.toString());
		String json_data = GsonBuilder.create().toJson(pMap);
		String serviceName = "transferDataService.sendDbRecordById";

		List<CarparkDispatchTask> list = createDispatchTaskList(serviceName, json_data, dispathType);
		if (list == null) {
			list = new ArrayList<CarparkDispatchTask>(0);
		}
		return list;
	}

	// 按分发类型转发本地图片
	public static List<CarparkDispatchTask> createDispatchLocalPicTaskList(String picPath, String dispathType) {
		// An empty or null path yields an empty list. Otherwise the payload is a single-key object
		// {"path": picPath} sent to transferDataService.sendLocalPic.
		if (picPath == null || picPath.length() == 0) {
			return new ArrayList<CarparkDispatchTask>(0);
		}
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("path", picPath);
		String json_data = GsonBuilder.create().toJson(paramMap);
		String serviceName = "transferDataService.sendLocalPic";
		List<CarparkDispatchTask> list = createDispatchTaskList(serviceName, json_data, dispathType);

		if (list == null) {
			list = new ArrayList<CarparkDispatchTask>(0);
		}
		return list;
	}

	// 按分发类型生成转发任务
	public static List<CarparkDispatchTask> createDispatchTaskList(String serviceName, String json_data,
			String dispathType) {
		// Any null or empty argument yields an empty list. A dispathType that matches none of the
		// three constants is taken as the host number of a single target.
		if (serviceName == null || serviceName.length() == 0) {
			return new ArrayList<CarparkDispatchTask>(0);
		}
		if (json_data == null || json_data.length() == 0) {
			return new ArrayList<CarparkDispatchTask>(0);
		}
		if (dispathType == null || dispathType.length() == 0) {
			return new ArrayList<CarparkDispatchTask>(0);
		}
		// The context's local config and host map are dereferenced without null checks below, so
		// the context must have both set before this is called.
		String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		// Deploy type 1 takes the local branch; every other value takes the cloud branch below.
		if (localConfig.getCarpark_deploy_type() == 1) {
			// 本地部署
			if (DT_ALL_HOSTS.equals(dispathType) || DT_ALL_HOSTS_PC.equals(dispathType)) {
				boolean onlyPc = DT_ALL_HOSTS_PC.equals(dispathType);
				// 是个访客机器上位机
				if (localConfig.getHost_use() != 1) {
					// 这里没必要上传 说明这个主机错了 本地部署的主机 这里只有可能是1 访客机
					ServiceLog.getLog().warn(
							"The configuration of this machine is wrong! It can only be a sentry box client, but the deployment type is a server. If it shouldn’t exist, please check and it cannot be forwarded......");
					return new ArrayList<CarparkDispatchTask>(0);
				}
				List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
				if (localConfig.getHost_type() != 1) {
					ServiceLog.getLog().warn(
							"The configuration of this machine is wrong! This machine is a computer, but the configuration type is incorrect. Please check the cloud configuration. If it shouldn’t exist, please check and it cannot be forwarded......");
					return taskList;
				}
				// 上位机全部提交
				CarparkHost serverHost = null;
				// Skips the local host. A host with host_use 2 or 3 gets a task only when its
				// host_type is 2, and any other host gets one unless onlyPc excludes it. For
				// example, other hosts B(use 2, type 2), C(use 1, type 1) and D(use 1, type 3)
				// under ALL_HOSTS_PC give tasks for B and C only.
				for (CarparkHost host : hostMap.values()) {
					// 跳过本机
					if (localHostNo.equals(host.getHost_no())) {
						continue;
					}
					if (host.getHost_use() == 2 || host.getHost_use() == 3) {
						// serverHost only records that some server host was seen. Each server host
						// of type 2 still gets its own task.
						serverHost = host;
						if (host.getHost_type() != null && host.getHost_type() == 2) {
							// 服务器类型 直接上提
							CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
									host.getHost_no(), json_data);
							taskList.add(task);
						} else {
							ServiceLog.getLog().warn(
									"The configuration of this machine is wrong! The software does not support data forwarding from non-cloud servers and cannot forward data to the server.....");
						}
						continue;
					}
					// A null host_type is not filtered, so such a host counts as a PC under
					// onlyPc.
					if (onlyPc && host.getHost_type() != null && host.getHost_type() != 1) {
						// 访客机
						continue;
					}
					CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
							host.getHost_no(), json_data);
					taskList.add(task);
				}
				// A missing server only logs a warning here; the tasks built for the other hosts
				// are still returned.
				if (serverHost == null) {
					ServiceLog.getLog().warn(
							"The configuration of this machine is wrong! The host management lacks a host whose host deployment type is the parking lot server, which will cause the data to be unable to be sent to the server");
				}
				return taskList;
			} else if (DT_CARPARK_SERVER_ONLY.equals(dispathType)) {
				// 提交到车场服务器
				if (localConfig.getHost_use() != 1) {
					// 这是服务器本身
					ServiceLog.getLog().warn(
							"The configuration of this machine is wrong! This machine can only be a sentry box client, but the deployment type is a server, which should not exist, please check");
					return new ArrayList<CarparkDispatchTask>(0);
				}
				CarparkHost serverHost = null;
				// Takes the first host with host_use 2 or 3 in the map's iteration order. The
				// local host is not skipped here, which is why the check below compares host
				// numbers.
				for (CarparkHost host : hostMap.values()) {
					if (host.getHost_use() == 2 || host.getHost_use() == 3) {
						serverHost = host;
						break;
					}
				}
				if (serverHost == null) {
					// 没有服务器 本身有问题
					ServiceLog.getLog().warn(
							"The configuration of this machine is wrong! The host management lacks a host whose host deployment type is the parking lot server, which will cause the data to be unable to be sent to the server");

					return new ArrayList<CarparkDispatchTask>(0);
				}
				if (localHostNo.equals(serverHost.getHost_no())) {
					// 本机就是服务器 不需要上传
					return new ArrayList<CarparkDispatchTask>(0);
				}
				List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
				CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
						serverHost.getHost_no(), json_data);
				taskList.add(task);
				return taskList;
			} else {
				// 直接上传给个具体的主机
				if (localHostNo.equals(dispathType)) {
					// 目标就是本机 不需要上传
					return new ArrayList<CarparkDispatchTask>(0);
				}
				// The dispatch type is used directly as the map key. An unknown host number yields
				// an empty list with no warning.
				CarparkHost destHost = hostMap.get(dispathType);
				if (destHost == null) {
					return new ArrayList<CarparkDispatchTask>(0);
				}
				List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
				CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
						destHost.getHost_no(), json_data);
				taskList.add(task);
				return taskList;
			}

		} else {
			// 云部署
			if (DT_ALL_HOSTS.equals(dispathType) || DT_ALL_HOSTS_PC.equals(dispathType)) {
				// 提交到所有主机
				boolean onlyPc = DT_ALL_HOSTS_PC.equals(dispathType);
				// The cloud sender is a server here, so it builds direct tasks only for other
				// hosts with host_use 1, still subject to the onlyPc filter.
				if (localConfig.getHost_use() != 1) {
					// 这是服务器本身 服务器只给访客机上传
					List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
					for (CarparkHost host : hostMap.values()) {
						// 跳过本机
						if (localHostNo.equals(host.getHost_no())) {
							continue;
						}
						if (host.getHost_use() != 1) {
							continue;
						}
						if (onlyPc && host.getHost_type() != null && host.getHost_type() != 1) {
							// 访客机
							continue;
						}
						CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
								host.getHost_no(), json_data);
						taskList.add(task);
					}
					return taskList;
				}
				// With net_mode 2 all traffic goes through the server in a single task. If no
				// other host qualifies, the plain payload goes to the server; otherwise a proxy
				// task carries the payload together with the target list.
				if (localConfig.getNet_mode() == 2) {
					// 访客机一定在服务器端 这里只有可能是服务器端
					CarparkHost serverHost = null;
					StringBuilder dispathHostNos = new StringBuilder(128);
					// Server hosts are only recorded, not added to the list. The remaining hosts
					// are joined with commas, for example "C,D".
					for (CarparkHost host : hostMap.values()) {
						// 跳过本机
						if (localHostNo.equals(host.getHost_no())) {
							continue;
						}
						if (host.getHost_use() == 2 || host.getHost_use() == 3) {
							serverHost = host;
							continue;
						}
						if (onlyPc && host.getHost_type() != null && host.getHost_type() != 1) {
							// 访客机
							continue;
						}
						if (dispathHostNos.length() > 0) {
							dispathHostNos.append(',');
						}
						dispathHostNos.append(host.getHost_no());
					}
					// With no server host, nothing can be sent, so an empty list is returned
					// without a warning.
					if (serverHost == null) {
						return new ArrayList<CarparkDispatchTask>(0);
					}
					List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
					if (dispathHostNos.length() == 0) {
						CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
								serverHost.getHost_no(), json_data);
						taskList.add(task);
					} else {
						// The proxy payload wraps the original service name, the original JSON and
						// the comma list, and targets transferDataService.proxyDispath on the
						// server.
						Map<String, String> proxMap = new HashMap<>();
						proxMap.put("serviceName", serviceName);
						proxMap.put("json_data", json_data);
						proxMap.put("dispathHosts", dispathHostNos.toString());
						String proxyJson = GsonBuilder.create().toJson(proxMap);
						String proxyServiceName = "transferDataService.proxyDispath";

						CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, proxyServiceName,
								serverHost.getHost_no(), proxyJson);
						taskList.add(task);
					}
					return taskList;
				} else {
					// 这里我可能是服务器 也可能是访客机
					LinkedList<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
					StringBuilder dispathHostNos = new StringBuilder(128);
					CarparkHost serverHost = null;
					for (CarparkHost host : hostMap.values()) {
						// 跳过本机
						if (localHostNo.equals(host.getHost_no())) {
							continue;
						}
						// 这里这个主机地址是我这台服务器就是访客机的服务器
						if (host.getHost_use() == 2 || host.getHost_use() == 3) {
							serverHost = host;
							continue;
						}
						if (onlyPc && host.getHost_type() != null && host.getHost_type() != 1) {
							// 访客机
							continue;
						}
						if (host.getNet_mode() == 2) {
							if (dispathHostNos.length() > 0) {
								dispathHostNos.append(',');
							}
							dispathHostNos.append(host.getHost_no());
						} else {
							// 非访客本机直接上传的
							CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
									host.getHost_no(), json_data);
							taskList.add(task);
						}
					}
					// With no server host, the hosts collected for proxying get no task at all,
					// and only the direct tasks are returned.
					if (serverHost != null) {
						if (dispathHostNos.length() > 0) {
							// 由服务器代转发
							Map<String, String> proxMap = new HashMap<>();
							proxMap.put("serviceName", serviceName);
							proxMap.put("json_data", json_data);
							proxMap.put("dispathHosts", dispathHostNos.toString());
							String proxyJson = GsonBuilder.create().toJson(proxMap);
							String proxyServiceName = "transferDataService.proxyDispath";

							CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, proxyServiceName,
									serverHost.getHost_no(), proxyJson);
							// addFirst puts the server's task ahead of all direct tasks in the
							// returned list.
							taskList.addFirst(task);
						} else {
							// 服务器也是访客机
							CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
									serverHost.getHost_no(), json_data);
							taskList.addFirst(task);
						}
					}

					return taskList;
				}
			} else if (DT_CARPARK_SERVER_ONLY.equals(dispathType)) {
				// 提交到车场服务器
				if (localConfig.getHost_use() != 1) {
					// 这是服务器本身
					return new ArrayList<CarparkDispatchTask>(0);
				}
				CarparkHost serverHost = null;
				for (CarparkHost host : hostMap.values()) {
					if (host.getHost_use() == 2 || host.getHost_use() == 3) {
						serverHost = host;
						break;
					}
				}
				if (serverHost == null) {
					// 没有服务器 本身有问题

					return new ArrayList<CarparkDispatchTask>(0);
				}
				if (localHostNo.equals(serverHost.getHost_no())) {
					// 本机就是服务器 不需要上传
					return new ArrayList<CarparkDispatchTask>(0);
				}
				List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
				CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
						serverHost.getHost_no(), json_data);
				taskList.add(task);
				return taskList;
			} else {
				// 直接上传给个具体的主机
				if (localHostNo.equals(dispathType)) {
					// 目标就是本机 不需要上传
					return new ArrayList<CarparkDispatchTask>(0);
				}
				CarparkHost destHost = hostMap.get(dispathType);
				if (destHost == null) {
					return new ArrayList<CarparkDispatchTask>(0);
				}
				List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
				// As in the local branch, only a host number present in hostMap produces a task,
				// and the local host never does.
				CarparkDispatchTask task = createCarparkDispatchTask(commonDaoService, serviceName,
						destHost.getHost_no(), json_data);
				taskList.add(task);
				return taskList;

			}
		}

	}

	/**
	 * Fills the carpark and project ids from the service context and stamps the current time. It
	 * draws one value from the ck_carpark_dispatch_task_seq sequence per task, so commonDaoService
	 * must be non-null.
	 */
	public static CarparkDispatchTask createCarparkDispatchTask(CommonDaoService commonDaoService, String serviceName,
			String hostNo, String json_data) {
		CarparkDispatchTask task = new CarparkDispatchTask();
		task.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		task.setCreated_time(new Date());
		task.setHost_no(hostNo);
		task.setId(commonDaoService.getSequece("ck_carpark_dispatch_task_seq"));
		task.setJson_data(json_data);
		task.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		task.setService_name(serviceName);
		return task;
	}

}
