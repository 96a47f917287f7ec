/*
 * Periodic check of this machine's host entry. It raises an InformationEvent when the local host
 * is no longer configured, starts the HTTP server again if it is down, and warns when the
 * configured host IP is not among the machine's IPv4 addresses. Which checks run depends on the
 * local host's host_use and net_mode and on the deploy type.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.JobTask;

import java.net.BindException;
import java.util.Set;

/**
 * 1. 检查本机 内网 IP地址是否一致；
 * 
 * 2. 检查本机 HttpServiceServer 是否启动；
 * 
 * 
 */
public class LocalInetAddressPortCheckJob extends JobTask {

	/**
	 * A host with host_use 1 and net_mode 2 skips both the IP check and the HTTP check, unless the
	 * deploy type is 1, in which case the HTTP check runs.
	 */
	protected void doRun() throws Exception {
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if (localHost == null) {
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this, L.get("localHostRemovedTip1"), 4, 60000));
			// Nothing else is checked when the local host entry is gone.
			return;
		}
		boolean isWanClient = (localHost.getHost_use().intValue() == 1 && localHost.getNet_mode().intValue() == 2);
		if (!isWanClient) {
			checkHttpStarted();
			Set<String> ipSet = ServiceUtil.getServiceContext().getLocalIpv4(false);
			checkLocalHostPort(ipSet, localHost);
		} else {
			if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
				checkHttpStarted();
				ServiceUtil.getServiceContext().getLocalIpv4(false);
			}
		}

	}

	/**
	 * Compares host_ip with the collected addresses by exact string match. A mismatch is logged in
	 * English and also raised as an event.
	 */
	private void checkLocalHostPort(Set<String> ipSet, CarparkHost localHost) {
		if (!ipSet.contains(localHost.getHost_ip())) {
			String message = new StringBuilder("Fatal error: The management system configuration host: ").append(localHost.getHost_name())
					.append(", IP: ").append(localHost.getHost_ip())
					.append(", is inconsistent with the local operating system IP: ").append(ipSet)
					.append(". Please notify the administrator to solve this problem!").toString();
			ServiceLog.getLog().warn(message);
			ServiceUtil.getServiceContext()
					.getCarparkEventListenerManager()
					.syncThrowEvent(
							new InformationEvent(this, L.get("hostIpConfigError", localHost.getHost_name(), localHost.getHost_ip(),
									ipSet.toString()), 4, 60000));
		}
	}

	/**
	 * Does nothing when no server is registered or it is already running. A failed start is not
	 * rethrown: it is reported, and the next run of this job tries again.
	 */
	private void checkHttpStarted() {
		HttpServiceServer server = ServiceUtil.getServiceContext().getHttpServiceServer();
		if (server != null && !server.isStarted()) {
			try {
				server.start();
			} catch (Exception ex) {
				String errMsg;
				// Failures are split three ways, each with its own message key and the port: a
				// BindException whose message contains Address already in use, any other
				// BindException, and every other exception.
				if (ex instanceof BindException) {
					String msg = ex.getMessage();
					if (msg != null && msg.indexOf("Address already in use") != -1) {
						errMsg = L.get("startHttpServerError1", String.valueOf(server.getPort()));
					} else {
						errMsg = L.get("startHttpServerError2", String.valueOf(server.getPort()));
					}
				} else {
					errMsg = L.get("startHttpServerError3", String.valueOf(server.getPort()));
				}
				ServiceLog.getLog().warn(errMsg + ". " + ex.getMessage());
				ServiceUtil.getServiceContext().getCarparkEventListenerManager()
						.syncThrowEvent(new InformationEvent(this, errMsg, 4, 60000));
			}
		}
	}
}
