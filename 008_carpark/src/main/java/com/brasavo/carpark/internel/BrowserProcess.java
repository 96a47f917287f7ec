package com.brasavo.carpark.internel;

import java.awt.Desktop;
import java.net.URI;

import com.brasavo.carpark.OSUtil;
import com.brasavo.framework.http.HttpUtil;

/**
 * 浏览器进程工作类: opens pages of the web site in the system's browser. The logout address of
 * the page opened last is kept; opening the next page first calls it, so that the web session of
 * the earlier page ends.
 */
public class BrowserProcess {

	private String lastLogoutUrl;

	/**
	 * @param url
	 *            要打开的地址
	 * @param logoutUrl
	 *            退出该页面会话的地址, may be null
	 */
	public synchronized void openUrl(String url, String logoutUrl) {
		if (lastLogoutUrl != null) {
			try {
				HttpUtil.doRequest(lastLogoutUrl, null, null, 3000, 3000);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("logout " + lastLogoutUrl + " failed: " + ex.getMessage());
			}
		}
		lastLogoutUrl = logoutUrl;
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else if (OSUtil.isWindows()) {
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else if (OSUtil.isMAC()) {
				new ProcessBuilder("open", url).start();
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error("open browser " + url + " failed", ex);
		}
	}
}
