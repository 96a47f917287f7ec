/*
 * A scheduled job checks whether this machine still matches its configured car park host, then
 * repairs what it can. doRun reads the local host record, makes sure the HTTP service is running,
 * and for non-WAN hosts checks that the configured IP is one of the machine's IPv4 addresses. Each
 * failure is logged and raised as an InformationEvent, then handed to openRepairDialog.
 * openRepairDialog keeps the open dialog in a static field so that only one repair dialog is shown
 * at a time.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.DialogDisponseListener;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.install.LocalIPChangeRepairDialog;
import com.brasavo.carpark.gui.install.LocalPortRepairDialog;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.net.BindException;
import java.util.Set;

import javax.swing.JDialog;

/**
 * 1. 检查本机 内网 IP地址是否一致；
 * 
 * 2. 检查本机 HttpServiceServer 是否启动；
 * 
 * 有界面时，IP不一致打开 LocalIPChangeRepairDialog，web服务启动不了打开 LocalPortRepairDialog。
 * 
 * 
 */
public class LocalInetAddressPortCheckJob extends JobTask {

	/** 打开的修复对话框，同一时间只开一个 */
	private static volatile MacDialog repairDialog;

	protected void doRun() throws Exception {
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		// With no local host record there is nothing to compare against, so the job only raises
		// the tip and stops.
		if (localHost == null) {
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this, L.get("localHostRemovedTip1"), 4, 60000));
			return;
		}
		// Only host_use 1 combined with net_mode 2 counts as a WAN client; any other pair runs
		// both the HTTP check and the IP check.
		boolean isWanClient = (localHost.getHost_use().intValue() == 1 && localHost.getNet_mode().intValue() == 2);
		if (!isWanClient) {
			checkHttpStarted();
			Set<String> ipSet = ServiceUtil.getServiceContext().getLocalIpv4(true);
			checkLocalHostPort(ipSet, localHost);
		} else {
			// A WAN client skips the IP check entirely and only starts HTTP when the deploy type
			// is 1.
			if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
				checkHttpStarted();
				ServiceUtil.getServiceContext().getLocalIpv4(false);
			}
		}

	}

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
			// A null message selects the IP repair dialog rather than the port repair dialog.
			openRepairDialog(null);
		}
	}

	/**
	 * 有界面时打开修复对话框：errMsg为null时修复本机IP(LocalIPChangeRepairDialog)，否则修复web端口(LocalPortRepairDialog)。
	 * 已有一个修复对话框打开时不再打开。
	 *
	 * @return 对话框关闭时完成(修复成功为TRUE)；没有打开对话框时为null
	 */
	static OperationFuture<Boolean> openRepairDialog(String errMsg) {
		ServiceContext context = ServiceUtil.getServiceContext();
		// A disposed dialog is no longer displayable, so after the previous dialog closes the next
		// failed run can open a new one.
		if (!context.isStartGUI() || (repairDialog != null && repairDialog.isDisplayable())) {
			return null;
		}
		try {
			final OperationFutureHandler<Boolean> result;
			if (errMsg == null) {
				// get() waits until the dialog has been created so that its repair future can be
				// taken and the dialog stored.
				LocalIPChangeRepairDialog d = LocalIPChangeRepairDialog.createDialog(null, false, context.getLocalHost(), context.getCarparkLocalConfig()).get();
				result = d.getRepairResultFuture();
				repairDialog = d;
			} else {
				LocalPortRepairDialog d = LocalPortRepairDialog.createDialog(null, false, context.getLocalHost(), context.getCarparkLocalConfig(),
						context.getHttpServiceServer(), errMsg).get();
				result = d.getRepairResultFuture();
				repairDialog = d;
			}
			// 标题栏关闭时也完成(修复成功时对话框先关闭再置TRUE，调用者看修复后的状态)
			repairDialog.addDialogDisponseListener(new DialogDisponseListener() {
				public void onDispose(JDialog dialog) {
					result.setResult(null);
				}
			});
			return result;
		} catch (Exception ex) {
			ServiceLog.getLog().warn("open repair dialog error: " + ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * web服务启动失败的提示：端口被占用、不能绑定或其他错误
	 */
	static String httpStartErrorMessage(HttpServiceServer server, Exception ex) {
		// Failures map to three messages, each carrying the port: address in use, any other bind
		// failure, or any other exception.
		if (ex instanceof BindException) {
			String msg = ex.getMessage();
			if (msg != null && msg.indexOf("Address already in use") != -1) {
				return L.get("startHttpServerError1", String.valueOf(server.getPort()));
			}
			return L.get("startHttpServerError2", String.valueOf(server.getPort()));
		}
		return L.get("startHttpServerError3", String.valueOf(server.getPort()));
	}

	private void checkHttpStarted() {
		HttpServiceServer server = ServiceUtil.getServiceContext().getHttpServiceServer();
		// A missing server is skipped, and a server that is already started is left alone, so each
		// run retries only a failed start.
		if (server != null && !server.isStarted()) {
			try {
				server.start();
			} catch (Exception ex) {
				String errMsg = httpStartErrorMessage(server, ex);
				ServiceLog.getLog().warn(errMsg + ". " + ex.getMessage());
				ServiceUtil.getServiceContext().getCarparkEventListenerManager()
						.syncThrowEvent(new InformationEvent(this, errMsg, 4, 60000));
				// The non-null message makes openRepairDialog open the port repair dialog.
				openRepairDialog(errMsg);
			}
		}
	}
}
