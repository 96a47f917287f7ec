/*
 * Runs request and response traffic between two DefaultDataConnection endpoints over a MINA
 * loopback TCP link that carries one UTF-8 text line per message. start() registers the echo
 * service and a silent action, binds an acceptor on a free port and connects to it. On each side
 * LineHandler attaches a LineConnection to the session and passes every decoded line to it. Tests
 * send through the connector-side connection and wait on the returned OperationFuture. Both
 * endpoints share the static TestPool, which holds pending waits by key and expires them, and the
 * static worker pool; stop() shuts both down.
 */
package com.brasavo.framework.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.transfer.connection.RemoteService;
import com.brasavo.framework.transfer.connection.RemoteServiceRegister;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two DefaultDataConnection endpoints joined by a loopback TCP line channel: a remote service
 * registered on one side is called from the other.
 */
class DataConnectionRemoteServiceTest {

	/**
	 * Remote methods take a parameter map and a context map and return a result map; callers name
	 * them as "echoService.<method>".
	 */
	public interface EchoService extends RemoteService {
		Map<String, Object> echo(Map<String, Object> param, Map<String, Object> context);

		Map<String, Object> fail(Map<String, Object> param, Map<String, Object> context);
	}

	/**
	 * echo builds a new map whose "value" is the parameter's "value" with "echo:" in front, so
	 * "A123" becomes "echo:A123". fail always throws, and the test expects its message back inside
	 * a "500" response.
	 */
	static class EchoServiceImpl implements EchoService {
		public Map<String, Object> echo(Map<String, Object> param, Map<String, Object> context) {
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("value", "echo:" + param.get("value"));
			return r;
		}

		public Map<String, Object> fail(Map<String, Object> param, Map<String, Object> context) {
			throw new IllegalStateException("no such plate");
		}
	}

	/** Small in-memory pool for the test: entries expire through a scheduler. */
	static class TestPool implements TimeoutObjectPool {
		/**
		 * Pending entries by key; a concurrent map because the scheduler thread removes entries
		 * while connection threads add and read them.
		 */
		final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();
		/**
		 * A single thread runs every expiry task in the order they fall due.
		 */
		final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

		/**
		 * Stores the entry and schedules its expiry. remove(key, obj) only succeeds while this
		 * same object is still mapped, so an entry already taken out by a response does not fire
		 * the callback. Exceptions from the callback are swallowed so the timer thread keeps
		 * running. Always returns true, even when it replaces an existing key.
		 */
		public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit) {
			map.put(key, obj);
			timer.schedule(() -> {
				if (map.remove(key, obj) && callback != null) {
					try {
						callback.onTimeout(key, obj);
					} catch (Exception ex) {
					}
				}
			}, timeout, unit);
			return true;
		}

		/**
		 * Reports that no timeout was reset; pending entries keep their first deadline.
		 */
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
	 * One pool for both endpoints, so wait keys from the two sides share one map.
	 */
	static final TestPool pool = new TestPool();
	/**
	 * Four threads, shared by both endpoints, for the work the connection hands off.
	 */
	static final ExecutorService workers = Executors.newFixedThreadPool(4);

	/**
	 * One per MINA session: outgoing text goes to session.write, and incoming lines arrive through
	 * LineHandler.
	 */
	static class LineConnection extends DefaultDataConnection {
		final IoSession session;

		LineConnection(IoSession session) {
			this.session = session;
		}

		/**
		 * The callback runs when MINA completes the write future, without checking whether the
		 * write succeeded.
		 */
		public void directSend(String data, SendCallback callback) throws IOException {
			session.write(data).addListener(f -> {
				if (callback != null) {
					callback.onSendComplete();
				}
			});
		}

		/**
		 * Both endpoints are this class, so both sign with the same fixed key.
		 */
		public String getSignKey() {
			return "test-sign-key";
		}

		public TransferCrypto getCrypto() {
			return null;
		}

		public TimeoutObjectPool getTimeoutObjectPool() {
			return pool;
		}

		/**
		 * Key a request waits under: its id, then "|", then its command plus "Result". For
		 * example, id m1 and command echoService.echo give "m1|echoService.echoResult".
		 */
		protected Object createWaitResponseKey(DataRequest request) {
			return request.getMsgId() + "|" + request.getCmd() + "Result";
		}

		/**
		 * A response's key is id "|" command, so it finds its request only when the answering
		 * command is the request command plus "Result", as call() asserts.
		 */
		protected Object getWaitResponseKey(DataResponse response) {
			return response.getMsgId() + "|" + response.getCmd();
		}

		protected ExecutorService getWorkThreadPool() {
			return workers;
		}

		protected OperationFutureHandler<DataResponse> createDefaultOperationFuture() {
			return new OperationFutureHandler<DataResponse>();
		}

		protected void exceptionCaught(Throwable ex) {
		}

		/**
		 * Static, so one counter numbers the messages from both endpoints.
		 */
		private static int seq;

		/**
		 * Ids run "m1", "m2", and so on, in call order.
		 */
		protected synchronized String createMsgId(String cmd, Object tag) {
			return "m" + (++seq);
		}
	}

	/**
	 * Serves both the acceptor and the connector.
	 */
	static class LineHandler extends IoHandlerAdapter {
		@Override
		public void sessionCreated(IoSession session) {
			// The connection is attached when the session is created, so it exists before the
			// first message is received.
			session.setAttribute("conn", new LineConnection(session));
		}

		@Override
		public void messageReceived(IoSession session, Object message) {
			((LineConnection) session.getAttribute("conn")).hanldeMessage((String) message);
		}
	}

	static NioSocketAcceptor acceptor;
	static NioSocketConnector connector;
	static LineConnection client;

	@BeforeAll
	static void start() throws Exception {
		// Registers under the name "echoService", so the commands "echoService.echo" and
		// "echoService.fail" reach EchoServiceImpl.
		new RemoteServiceRegister().registRemoteService(EchoService.class, "echoService", new EchoServiceImpl());
		// a command the server accepts but never answers
		ServiceActionManager.getInstance().addAction("silentService.hold", (request, response) -> {
		});
		// lines of UTF-8 JSON (MINA 2.0.7's text-line codec miscounts multibyte text)
		ProtocolCodecFactory codec = new ProtocolCodecFactory() {
			public ProtocolEncoder getEncoder(IoSession session) {
				return new ProtocolEncoderAdapter() {
					public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
						// Appends "\n" and encodes in UTF-8, so the decoder can split on the
						// newline byte whatever the text contains.
						out.write(IoBuffer.wrap((message + "\n").getBytes(StandardCharsets.UTF_8)));
					}
				};
			}

			public ProtocolDecoder getDecoder(IoSession session) {
				return new CumulativeProtocolDecoder() {
					// Scans the unread bytes for "\n". If one is found at i, it reads the i -
					// position bytes before it, skips the newline, emits them as a string and
					// returns true, so CumulativeProtocolDecoder calls it again for any further
					// lines. If none is found it returns false and the bytes stay buffered. For
					// example, "ab\ncd" yields "ab", and "cd" waits for more data.
					protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
						for (int i = in.position(); i < in.limit(); i++) {
							if (in.get(i) == '\n') {
								byte[] line = new byte[i - in.position()];
								in.get(line);
								in.get();
								out.write(new String(line, StandardCharsets.UTF_8));
								return true;
							}
						}
						return false;
					}
				};
			}
		};
		acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setHandler(new LineHandler());
		// Port 0 lets the system pick a free port; getLocalAddress then reports the one actually
		// bound.
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		connector = new NioSocketConnector();
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		connector.setHandler(new LineHandler());
		// Blocks until the connection is made.
		IoSession s = connector.connect(acceptor.getLocalAddress()).awaitUninterruptibly().getSession();
		// The connection that LineHandler attached to this client session.
		client = (LineConnection) s.getAttribute("conn");
	}

	@AfterAll
	static void stop() {
		// Closes both sessions before stopping the timer and the workers that in-flight messages
		// may still use.
		connector.dispose();
		acceptor.dispose();
		pool.timer.shutdownNow();
		workers.shutdownNow();
	}

	/**
	 * Sends cmd with {"value": value} and a 5000 ms response wait. It waits up to 6 s, so the
	 * connection's own timeout fails first, then checks that the answer's command is cmd +
	 * "Result" and returns the response data.
	 */
	private static Map<?, ?> call(String cmd, String value) throws Exception {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("value", value);
		OperationFuture<DataResponse> f = client.send(client.createDataRequest(cmd, null, param), null, 5000L);
		DataResponse r = f.get(6, TimeUnit.SECONDS);
		assertEquals(cmd + "Result", r.getCmd());
		return (Map<?, ?>) r.getData();
	}

	@Test
	void remoteServiceReturnsValue() throws Exception {
		Map<?, ?> r = call("echoService.echo", "A123");
		// "0" is the success code carried in the data.
		assertEquals("0", r.get("responseCode"));
		assertEquals("echo:A123", r.get("value"));
	}

	@Test
	void remoteServiceExceptionComesBackAsError() throws Exception {
		Map<?, ?> r = call("echoService.fail", "x");
		// An exception thrown by the service comes back as a "500" response whose responseMsg
		// holds its message.
		assertEquals("500", r.get("responseCode"));
		assertTrue(((String) r.get("responseMsg")).contains("no such plate"));
	}

	@Test
	void unansweredRequestTimesOut() throws Exception {
		// Counted down only by onWaitTimeout, to show the callback is told as well as the future.
		CountDownLatch timedOut = new CountDownLatch(1);
		// silentService.hold is accepted but gets no answer, so the 300 ms wait in the pool runs
		// out.
		OperationFuture<DataResponse> f = client.send(client.createDataRequest("silentService.hold", null, new HashMap<>()),
				new DataResponseCallback() {
					public void onResponse(DataResponse response) {
					}

					public void onWaitTimeout() {
						timedOut.countDown();
					}

					public void onException(Throwable ex) {
					}
				}, 300L);
		// The future fails within 3 s with an ExecutionException whose cause is a
		// TimeoutException.
		ExecutionException ex = assertThrows(ExecutionException.class, () -> f.get(3, TimeUnit.SECONDS));
		assertInstanceOf(TimeoutException.class, ex.getCause());
		assertTrue(timedOut.await(1, TimeUnit.SECONDS));
	}
}
