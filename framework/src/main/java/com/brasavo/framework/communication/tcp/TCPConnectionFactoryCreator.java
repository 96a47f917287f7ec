/*
 * Creates HMP connections over TCP, either by connecting through the shared connector or by
 * wrapping a session that was accepted. Each connection is kept in a concurrent set until its
 * session's close future fires, so close() can shut down whatever is still open. In create(), the
 * session initializer wraps the new session, and the calling thread waits on the connect future
 * before reading the result. A failure in that wrapping is passed out through a one-element array
 * and rethrown after the wait. checkConnection sends a heartbeat request and gives the reply
 * headers, or the failure, to a callback.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.Callback;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.TCPConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

/**
 * 经共用连接器创建 HMP over TCP 连接，也可包装接受进来的会话（服务端）。
 */
public class TCPConnectionFactoryCreator {

	private final TcpConnectContext connectContext;
	private final ServiceActionGetter actionGetter;
	private final TimeoutObjectPool timeoutObjectPool;
	private final TCPCommunicationHandleFactory handleFactory;
	/**
	 * Connections are added in accept and removed by their session's close-future listener;
	 * close() also clears the whole set.
	 */
	private final Set<TCPRemoteConnection> connections = ConcurrentHashMap.newKeySet();

	/**
	 * @param actionGetter 对方可请求的动作，可为 null
	 */
	public TCPConnectionFactoryCreator(TcpConnectContext connectContext, ServiceActionGetter actionGetter,
			TimeoutObjectPool timeoutObjectPool, TCPCommunicationHandleFactory handleFactory) {
		this.connectContext = connectContext;
		this.actionGetter = actionGetter;
		this.timeoutObjectPool = timeoutObjectPool;
		this.handleFactory = handleFactory;
	}

	/**
	 * 连接并等待至多 connectTimeoutMills 毫秒。
	 *
	 * @param localAddress 本地地址，可为 null
	 * @param actionGetter 该连接上对方可请求的动作，null 时用创建者的
	 */
	public TCPConnection create(InetSocketAddress address, SocketAddress localAddress, int connectTimeoutMills,
			final ServiceActionGetter actionGetter) throws IOException {
		// One-element arrays let the initializer lambda hand back its result and its exception,
		// because a lambda can only capture effectively final locals.
		final TCPRemoteConnection[] holder = new TCPRemoteConnection[1];
		final IOException[] error = new IOException[1];
		// The initializer wraps the session while it is being set up. create() depends on this
		// having run by the time the future reports a connection, because it then reads holder[0]
		// and error[0].
		IoSessionInitializer<ConnectFuture> initializer = (session, future) -> {
			try {
				// The per-call getter wins; when it is null, the creator-wide getter is used
				// instead.
				holder[0] = accept(session, actionGetter != null ? actionGetter : this.actionGetter);
			} catch (IOException ex) {
				error[0] = ex;
				// Closing the session on failure means no session is left without a connection
				// object; the saved error is rethrown below once the wait ends.
				session.close(true);
			}
		};
		ConnectFuture future = localAddress == null
				? connectContext.getNioSocketConnector().connect(address, initializer)
				: connectContext.getNioSocketConnector().connect(address, localAddress, initializer);
		// Interrupts do not cut this wait short. If connectTimeoutMills exceeds the connector's
		// own 8000 ms, the connector ends the attempt first, and that shows up at the isConnected
		// check rather than here.
		if (!future.awaitUninterruptibly(connectTimeoutMills, TimeUnit.MILLISECONDS)) {
			future.cancel();
			throw new IOException("Connect timeout: " + address);
		}
		if (!future.isConnected()) {
			Throwable cause = future.getException();
			// A cause that is an IOException is rethrown as is; any other cause, or none, is
			// wrapped with the target address.
			throw cause instanceof IOException ? (IOException) cause : new IOException("Connect failed: " + address, cause);
		}
		// The socket connected, but building the TCPRemoteConnection failed in the initializer.
		if (error[0] != null) {
			throw error[0];
		}
		return holder[0];
	}

	/**
	 * 包装一个会话（例如服务端接受的会话，在 sessionCreated 中调用），事件经
	 * {@link DispathConnectIoHandler} 转给返回的连接。
	 */
	public TCPRemoteConnection accept(IoSession session) throws IOException {
		return accept(session, actionGetter);
	}

	private TCPRemoteConnection accept(IoSession session, ServiceActionGetter getter) throws IOException {
		final TCPRemoteConnection conn = new TCPRemoteConnection(session, handleFactory, getter, timeoutObjectPool);
		connections.add(conn);
		// If the session has already closed, MINA notifies the listener at once, so the connection
		// leaves the set straight away.
		session.getCloseFuture().addListener(f -> connections.remove(conn));
		return conn;
	}

	/**
	 * 关闭已创建的全部连接；之后仍可创建新连接。
	 */
	public void close() {
		// The concurrent set's iterator tolerates removals by close listeners that fire during the
		// loop.
		for (TCPRemoteConnection conn : connections) {
			try {
				conn.close();
			} catch (IOException ex) {
				// 会话已关闭
			}
		}
		// Clearing also drops entries whose close listeners have not fired yet; when those
		// listeners fire later, their removals find nothing and do no harm.
		connections.clear();
	}

	/**
	 * 向连接发出心跳请求，应答的头交给 callback，超时（5 秒）或发送失败交给 onException。
	 */
	public static void checkConnection(String actionName, TCPConnection conn,
			final Callback<Map<String, Object>, Object> callback) {
		// Any throwable, including the IOException that createRequest throws on a closed
		// connection, is reported to callback.onException rather than to the caller.
		try {
			RequestSender sender = conn.createRequest();
			sender.setRequestActionName(actionName);
			// The cst header carries the current time in milliseconds; the heartbeat is sent
			// unencrypted.
			sender.setHeader("cst", String.valueOf(System.currentTimeMillis()));
			sender.setNeedEncrypt(false);
			sender.doRequest(new SendCallback() {

				// A completed send resolves nothing; only a reply, a timeout or a send error
				// reaches the callback.
				@Override
				public void onCompleted() {
				}

				@Override
				public void onException(Throwable exception) {
					callback.onException(exception);
				}
			}, new ReceiveCallback() {

				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					// A LinkedHashMap keeps the headers in the order the receiver enumerates them.
					Map<String, Object> headers = new LinkedHashMap<String, Object>();
					for (Enumeration<String> names = receiver.getHeaderNames(); names.hasMoreElements();) {
						String name = names.nextElement();
						headers.put(name, receiver.getHeaderValue(name));
					}
					callback.callback(headers);
				}

				@Override
				public void onWaitTimeout() {
					callback.onException(new TimeoutException("Heartbeat timeout! " + conn.getRemoteAddress()));
				}

				@Override
				public long getWaitTimeoutMills() {
					// The reply must arrive within 5000 ms, or onWaitTimeout reports a
					// TimeoutException.
					return 5000;
				}
			});
		} catch (Throwable ex) {
			callback.onException(ex);
		}
	}
}
