/*
 * Bridges a Jetty websocket to CloudDataConnectionSupport: connect starts the base, opens the
 * socket with this object as its annotated listener, and blocks until a handled message leaves the
 * base connected or destroyed. Text coming in goes to onText and text going out leaves through
 * sendText. A close from either side ends in destroy, which also releases a waiting connect.
 */
package com.brasavo.carpark.cloud;

import java.io.IOException;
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

import com.brasavo.carpark.internel.ServiceLog;

/**
 * The cloud data connection over a websocket (ws or wss); each text message is one frame.
 * {@link #connect(String, WebSocketClient)} returns once the cloud has answered the connect
 * request, or after 15 seconds.
 */
@WebSocket(maxTextMessageSize = 1024 * 1024)
public class CloudWebsocketConnection extends CloudDataConnectionSupport {

	/**
	 * Volatile because Jetty's callback thread and the caller of connect both write it, while
	 * sendText and destroy read it.
	 */
	private volatile Session session;
	/**
	 * It has one count, so the first countDown releases connect and any later call does nothing.
	 */
	private final CountDownLatch connectLatch = new CountDownLatch(1);

	public CloudWebsocketConnection(CloudConnectionContext context, String id, String signKey) {
		super(context, id, signKey);
	}

	/**
	 * @param path
	 *            ws(s)://…/core/webclient/websocket/transferconn/{name}?connParam=…
	 */
	public void connect(String path, WebSocketClient client) {
		start();
		try {
			Future<Session> f = client.connect(this, new URI(path));
			// Waits up to 8 s for the handshake, then up to 15 s for the latch; timeouts and other
			// failures are only logged, and connect returns as normal.
			this.session = f.get(8, TimeUnit.SECONDS);
			connectLatch.await(15, TimeUnit.SECONDS);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("websocket连接云端失败: " + ex.getMessage());
		}
	}

	@OnWebSocketConnect
	public void onConnect(Session session) {
		this.session = session;
		updateActiveState();
	}

	@OnWebSocketMessage
	public void onMessage(String msg) {
		onText(msg);
		if (isConnected() || isDestroy())
			connectLatch.countDown();
	}

	@OnWebSocketClose
	public void onClose(Session session, int statusCode, String reason) {
		destroy();
	}

	@Override
	protected void sendText(String text) throws IOException {
		Session s = session;
		if (s == null || !s.isOpen())
			throw new IOException("websocket not open");
		s.getRemote().sendStringByFuture(text);
	}

	@Override
	public void destroy() {
		super.destroy();
		connectLatch.countDown();
		Session s = session;
		if (s != null) {
			try {
				s.close();
			} catch (Exception ex) {
				// closing anyway
			}
		}
	}
}
