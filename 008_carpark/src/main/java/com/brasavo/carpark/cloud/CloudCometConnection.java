package com.brasavo.carpark.cloud;

import java.io.IOException;
import java.net.URLEncoder;

import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.http.HttpUtil;

/**
 * The cloud data connection over HTTP long polling (comet), for hosts that cannot use a
 * websocket. The connect request (GET /core/webclient/comet/transferconn?name=…&amp;connParam=…)
 * answers with the connect frame, which names the request URL of this connection; frames are
 * then posted to that URL, and a poll thread posts empty requests to it, each answered with the
 * next frame from the cloud or nothing when none came in time.
 */
public class CloudCometConnection extends CloudDataConnectionSupport {

	private static final int POLL_READ_TIMEOUT_MILLS = 40000;

	private volatile String cometRequestURL;
	private Thread pollThread;

	public CloudCometConnection(CloudConnectionContext context, String id, String signKey) {
		super(context, id, signKey);
	}

	public void setCometRequestURL(String cometRequestURL) {
		this.cometRequestURL = cometRequestURL;
	}

	/**
	 * Sends the connect request; when the cloud accepts it, starts polling.
	 */
	public void connect() {
		start();
		String domain = context.getConnectCloudDomin();
		try {
			String url = "http://" + domain + "/core/webclient/comet/transferconn?name="
					+ URLEncoder.encode(context.getName(), "UTF-8") + "&connParam="
					+ URLEncoder.encode(context.getConnetParm(), "UTF-8");
			String answer = HttpUtil.doRequest(url, null, null, 8000, 15000,
					WanNetHostSelector.getWanProxyHost(domain).getProxy());
			onText(answer);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("comet连接云端失败: " + ex.getMessage());
			destroy();
			return;
		}
		if (!isConnected() || cometRequestURL == null) {
			destroy();
			return;
		}
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		}, "cloud-comet-poll");
		pollThread.setDaemon(true);
		pollThread.start();
	}

	private void poll() {
		while (isConnected()) {
			try {
				String text = HttpUtil.doRequest(cometRequestURL, null, null, null, "", HttpUtil.createSimpleStringCallback(),
						8000, POLL_READ_TIMEOUT_MILLS, WanNetHostSelector.getWanProxyHost(cometRequestURL).getProxy());
				updateActiveState();
				if (text != null && text.length() > 0)
					onText(text);
			} catch (Exception ex) {
				if (!isDestroy())
					ServiceLog.getLog().warn("comet接收云端数据失败: " + ex.getMessage());
				destroy();
			}
		}
	}

	@Override
	protected void sendText(String text) throws IOException {
		String url = cometRequestURL;
		if (url == null)
			throw new IOException("comet not connected");
		try {
			String answer = HttpUtil.doRequest(url, null, null, null, text, HttpUtil.createSimpleStringCallback(), 8000,
					15000, WanNetHostSelector.getWanProxyHost(url).getProxy());
			if (answer != null && answer.length() > 0)
				onText(answer);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}
}
