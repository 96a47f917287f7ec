/*
 * Starts NativeTransport inside this JVM on a free local port, connects a TCPConnection client to
 * it, and asks the native side to load a driver class by name. EchoDrive registers /EchoAction and
 * a close listener in its static initializer, so the action exists only once the load request has
 * succeeded. Calling /EchoAction makes the driver push the plate to every connected client before
 * answering. The test then closes the native side's clients and waits for the close listener and
 * for the client to see the disconnect.
 */
package com.brasavo.nativetransport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.tcp.CommonTCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.TCPConnectionFactoryCreator;
import com.brasavo.framework.communication.tcp.TcpConnectContext;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * The native process started in-process on 127.0.0.1, asked by a client made the way the carpark's
 * DefaultLocalProcessTransport makes it.
 */
public class NativeTransportTest {

	/**
	 * Counted down by the close listener that EchoDrive registers.
	 */
	static final CountDownLatch closed = new CountDownLatch(1);

	/** A driver: loading it registers /EchoAction, which pushes the plate back and answers. */
	public static class EchoDrive {
		static {
			// For each client connected to the native side it sends an unencrypted push with
			// dipatch=cam1 and plateNumber set to the request's plate header, then answers
			// result=true.
			TransportUtil.getServiceActionManager().register("/EchoAction", request -> {
				Enumeration<Client> clients = TransportUtil.getTCPClientManager().getClients();
				while (clients.hasMoreElements()) {
					RequestSender push = clients.nextElement().createClientRequest();
					push.setRequestActionName("/NativeTrasportPushAction");
					push.setHeader("dipatch", "cam1");
					push.setHeader("plateNumber", request.getHeaderValue("plate"));
					push.setNeedEncrypt(false);
					push.doRequest(null, null);
				}
				ResponseSender response = request.createResponse();
				response.setHeader("result", "true");
				response.doResponse(null, null);
			});
			TransportUtil.addTransportCloseListener(closed::countDown);
		}
	}

	/** The carpark side's timeout pool (test stand-in). */
	static class Pool implements TimeoutObjectPool {
		/**
		 * addObject keeps the first object for a key and ignores the callback and the timeout, so
		 * nothing here ever expires; request() bounds its own wait instead.
		 */
		final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();

		public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit) {
			return map.putIfAbsent(key, obj) == null;
		}

		public boolean restTimeout(Object key, long timeout, TimeUnit unit) {
			return false;
		}

		public Object removeObject(Object key) {
			return map.remove(key);
		}

		public Object getObject(Object key) {
			return map.get(key);
		}

		public int getObjectsSize() {
			return map.size();
		}
	}

	/**
	 * Sends one request carrying the header name=value, "op" and the action path, without
	 * encryption. The callback completes the future with the reply or with a TimeoutException; the
	 * get below gives up after 5 s.
	 */
	static Receiver request(TCPConnection conn, String path, String op, String name, String value) throws Exception {
		final CompletableFuture<Receiver> f = new CompletableFuture<Receiver>();
		RequestSender sender = conn.createRequest();
		sender.setHeader(name, value);
		sender.setHeader("op", op);
		sender.setRequestActionName(path);
		sender.setNeedEncrypt(false);
		sender.doRequest(null, new ReceiveCallback() {
			public void doReceiver(Receiver receiver, int sendId) {
				f.complete(receiver);
			}

			public void onWaitTimeout() {
				f.completeExceptionally(new TimeoutException());
			}

			public long getWaitTimeoutMills() {
				return 5000;
			}
		});
		return f.get(5, TimeUnit.SECONDS);
	}

	@Test
	void loadsDriveServesItsActionPushesAndCloses() throws Exception {
		int port;
		// Binding port 0 and closing the socket again yields a port that was free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		NativeTransport.main(new String[] { "startApp", "port_" + port });

		TcpConnectContext connectContext = new TcpConnectContext();
		try {
			// Built on the Pool above and a fresh TcpConnectContext, which the finally block
			// disposes.
			TCPConnectionFactoryCreator creator = new TCPConnectionFactoryCreator(connectContext, null, new Pool(),
					new CommonTCPCommunicationHandleFactory(null));
			TCPConnection conn = creator.create(new InetSocketAddress("127.0.0.1", port), null, 8000, null);
			final CompletableFuture<String> pushed = new CompletableFuture<String>();
			// Registered before any request, so the push sent while /EchoAction runs has a handler
			// waiting.
			conn.register("/NativeTrasportPushAction",
					r -> pushed.complete(r.getHeaderValue("dipatch") + ":" + r.getHeaderValue("plateNumber")));

			// A class name that cannot be loaded is answered with "false".
			assertEquals("false", request(conn, "/NativeClassLoadAction", "loadClassIfNeed", "className", "no.such.Drive")
					.getHeaderValue("result"));
			// Loading EchoDrive runs its static initializer, which registers /EchoAction.
			assertEquals("true", request(conn, "/NativeClassLoadAction", "loadClassIfNeed", "className",
					EchoDrive.class.getName()).getHeaderValue("result"));
			assertEquals("true", request(conn, "/EchoAction", "echo", "plate", "ABC123").getHeaderValue("result"));
			assertEquals("cam1:ABC123", pushed.get(5, TimeUnit.SECONDS));

			// Closing the native side's clients fires the close listener and drops the connection.
			TransportUtil.getTCPClientManager().close();
			assertTrue(closed.await(5, TimeUnit.SECONDS));
			// The disconnect reaches the client asynchronously, so isConnected is polled every 50
			// ms for up to 5 s.
			long end = System.currentTimeMillis() + 5000;
			while (conn.isConnected() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertFalse(conn.isConnected());
		} finally {
			connectContext.dispose();
		}
	}
}
