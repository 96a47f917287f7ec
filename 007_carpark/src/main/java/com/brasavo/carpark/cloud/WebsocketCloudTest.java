/*
 * Tests whether this host can reach the cloud over ws or wss. It succeeds only if the server sends
 * the text SUCCESS within the wait. testCanUseWebsockt builds the URL and connects a private
 * instance that Jetty calls through the annotated handlers. It then waits on a one-count latch and
 * closes the session. A failed or null connect also releases the latch, but a silent server holds
 * the caller for the full 15 seconds.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;

import java.net.Proxy;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

@WebSocket(maxTextMessageSize = 1024 * 1024)
public class WebsocketCloudTest {
	
	/**
	 * 测试是否可以使用websocket
	 * @param domain 域名
	 * @param name  local_name or city_name
	 * @param client  websocket 连接客户端
	 * @param secureConnect 是否使用加密序连接
	 */
	public static boolean testCanUseWebsockt(final String domain,final String name, WebSocketClient client, boolean secureConnect) {
		try {
			// With deploy type 1 and a non-DIRECT WAN proxy for the domain, no test is made and
			// false is returned.
			boolean direct = true;
			if(ServiceUtil.getServiceContext().getCarparkLocalConfig() != null) {//判断如果是外网模式检测是否使用了代理进行连接
				if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
					final Proxy proxy = WanNetHostSelector.getWanProxyHost(domain).getProxy();
					if(proxy.type() != Proxy.Type.DIRECT) {
						direct = false;
					}
				}
			}
			if(!direct) {
				return false;
			}
			final String testPath = new StringBuilder().append(secureConnect ? "wss" : "ws")
					.append("://").append(domain).append("/core/webclient/websocket/transferconn/")
					.append(name).append("?connParam=testConn")
					.toString();
			ServiceLog.getLog().info(new StringBuilder().append("正在测试websocket是否可用: ").append(testPath).toString());
			WebsocketCloudTest t = new WebsocketCloudTest();
			t.doConnect(testPath, client);
			try {
				// An interrupt is swallowed, so the result reflects only messages received so far.
				t.countLatch.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
			t.close();
			boolean connected = t.connceted;
			if(!connected) {
				ServiceLog.getLog().warn(new StringBuilder().append("无法使用").append(secureConnect ? "wss" : "ws").append("连接云端！").toString());
			}else {
				ServiceLog.getLog().info(new StringBuilder().append("可以使用 ").append(secureConnect ? "wss" : "ws").append("连接云端！").toString());
			}
			return connected;
		}catch(Exception ex) {
			ServiceLog.getLog().warn(new StringBuilder().append("当前主机无法使用").append(secureConnect ? "wss" : "ws").append("连接平台").toString());
		}
		return false;
	}
	/**
	 * Written on Jetty's callback thread and read by the testing thread.
	 */
	private volatile boolean connceted = false;
	private CountDownLatch countLatch = new CountDownLatch(1);
	private Session session;
	
	private WebsocketCloudTest() {}
	private void doConnect(final String uri,WebSocketClient client) {
		try {
			URI connUri = new URI(uri);
			Future<Session> f = client.connect(this,connUri);
			// Waits up to 8 seconds to connect. A timeout or other failure releases the latch at
			// once, so the 15-second wait is skipped.
			this.session = f.get(8,TimeUnit.SECONDS);
			if(this.session == null) {
				countLatch.countDown();
			}
		}catch(Throwable ex) {
			countLatch.countDown();
		}
	}
	
	@OnWebSocketConnect
	public void onConnect(Session session) {
	}
	@OnWebSocketMessage
    public void onMessage(String msg) {
		// Any other text is ignored and leaves the latch held.
		if("SUCCESS".equals(msg)) {
			connceted = true;
			countLatch.countDown();
		}
    }
	
	@OnWebSocketClose
    public void onClose(Session session, int statusCode, String reason) {

	}
	/**
	 * Close errors are ignored, since the result is already decided.
	 */
	private void close() {
		try {
			Session session = this.session;
			if(session != null) {
				session.close();
			}
		}catch(Exception ex) {
			
		}
	}
}
