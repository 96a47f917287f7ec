/*
 * Runs the HMP stack end to end on the loopback interface. A MINA acceptor with an "/Echo" action
 * serves the TCP tests: one request through a client connection, and one raw socket that writes
 * frames split and joined across writes. The UDP tests bind named listeners on a UDPEndpoint, each
 * with an AES HMP layer, a frame layer and a recorder of raw datagrams. They check an encrypted
 * request and reply, a port bound with a multicast group, and a send that times out when nobody
 * acknowledges. All tests share one TestPool and the served list, so the TCP test that counts
 * served entries clears it first.
 */
package com.brasavo.framework.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.protocol.hmp.HMPActionProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPAppXProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.communication.tcp.CommonTCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.DispathConnectIoHandler;
import com.brasavo.framework.communication.tcp.TCPConnectionFactoryCreator;
import com.brasavo.framework.communication.tcp.TcpConnectContext;
import com.brasavo.framework.communication.tcp.TcpFrameProtocolHandler;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.communication.udp.UDPFrameXProtocolHandler;
import com.brasavo.framework.communication.udp.UDPKeyGetter;
import com.brasavo.framework.communication.udp.UDPRemoteConnectionFactory;
import com.brasavo.framework.communication.udp.UDPResponseSenderFactory;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HMP over TCP and UDP on 127.0.0.1.
 */
public class CommunicationLoopbackTest {

	/** 测试用超时池 */
	static class TestPool implements TimeoutObjectPool {
		/**
		 * Keys map to objects until they are removed or until the task scheduled for them fires.
		 */
		final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();
		final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

		public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit) {
			// putIfAbsent refuses a key that is already present and returns false, so a second
			// object under the same key is not registered or timed.
			if (map.putIfAbsent(key, obj) != null) {
				return false;
			}
			timer.schedule(() -> {
				// remove(key, obj) succeeds only while the key still maps to this same object, so
				// an entry removed earlier, or replaced by another object, is not timed out by
				// this old task; the callback runs only when this task did the removal.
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
		 * This pool cannot extend a timeout: the call reports false and changes nothing.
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
	 * Shared by the TCP server, the TCP client and every UDP endpoint; the last UDP test inspects
	 * its keys.
	 */
	static final TestPool pool = new TestPool();
	/**
	 * Header v of each /Echo request the server handled, in arrival order; it is a concurrent list
	 * because the action adds to it while the test thread polls it.
	 */
	static final List<String> served = new CopyOnWriteArrayList<String>();
	static NioSocketAcceptor acceptor;
	static TcpConnectContext connectContext;

	/** TCP 服务端：/Echo 以头 v 的大写和原数据应答 */
	@BeforeAll
	static void startTcpServer() throws Exception {
		HMPServiceActionManager actions = new HMPServiceActionManager();
		actions.register("/Echo", request -> {
			// Recorded before the reply, so tcpChainReadsSplitAndJoinedFrames can count requests
			// that come from a raw socket with no reply handling.
			served.add(request.getHeaderValue("v"));
			ResponseSender response = request.createResponse();
			response.setHeader("v", request.getHeaderValue("v").toUpperCase());
			response.setSendData(request.getData(), request.getDataOffset(), request.getDataLength());
			response.doResponse(null, null);
		});
		// The server side has no connect context but has the actions; the client creator in the
		// first TCP test is built the other way round.
		final TCPConnectionFactoryCreator server = new TCPConnectionFactoryCreator(null, actions, pool,
				new CommonTCPCommunicationHandleFactory(null));
		acceptor = new NioSocketAcceptor();
		acceptor.setHandler(new DispathConnectIoHandler() {
			@Override
			public void sessionCreated(IoSession session) throws Exception {
				server.accept(session);
			}
		});
		// Port 0 lets the system pick a free port; the tests read it back from
		// acceptor.getLocalAddress().
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		connectContext = new TcpConnectContext();
	}

	@AfterAll
	static void stop() {
		acceptor.dispose();
		connectContext.dispose();
	}

	/**
	 * Bridges a ReceiveCallback to a CompletableFuture: a reply completes it, a wait timeout
	 * completes it with TimeoutException, and mills is the wait limit reported to the sender.
	 */
	static ReceiveCallback into(CompletableFuture<Receiver> f, long mills) {
		return new ReceiveCallback() {
			public void doReceiver(Receiver receiver, int sendId) {
				f.complete(receiver);
			}

			public void onWaitTimeout() {
				f.completeExceptionally(new TimeoutException());
			}

			public long getWaitTimeoutMills() {
				return mills;
			}
		};
	}

	@Test
	void tcpRequestIsAnsweredByServiceAction() throws Exception {
		TCPConnectionFactoryCreator client = new TCPConnectionFactoryCreator(connectContext, null, pool,
				new CommonTCPCommunicationHandleFactory(null));
		TCPConnection conn = client.create(acceptor.getLocalAddress(), null, 3000, null);
		RequestSender sender = conn.createRequest();
		sender.setRequestActionName("/Echo");
		sender.setHeader("v", "abc");
		sender.setSendData(new byte[] { 1, 2, 3 });
		CompletableFuture<Receiver> f = new CompletableFuture<Receiver>();
		sender.doRequest(null, into(f, 3000));
		// The 5 s get is longer than the 3000 ms reply wait, so a missing reply shows up as the
		// callback's TimeoutException wrapped in an ExecutionException, not as get's own timeout.
		Receiver r = f.get(5, TimeUnit.SECONDS);
		assertEquals("ABC", r.getHeaderValue("v"));
		assertEquals(3, r.getDataLength());
		// The sent bytes were 1, 2, 3, so a 3 at offset + 2 shows the data came back unchanged and
		// in place.
		assertEquals(3, r.getData()[r.getDataOffset() + 2]);
		client.close();
		assertFalse(conn.isConnected());
	}

	/** 三帧：第一帧与第二帧的开头一次写出，其余在100毫秒后与第三帧一起写出 */
	@Test
	void tcpChainReadsSplitAndJoinedFrames() throws Exception {
		byte[][] frames = new byte[3][];
		HMPActionProtocolHandler hmp = new HMPActionProtocolHandler(null, null, null, "t");
		TcpFrameProtocolHandler framer = new TcpFrameProtocolHandler();
		for (int i = 0; i < 3; i++) {
			HMPAppPacket p = new HMPAppPacket();
			p.setRequestActionName("/Echo");
			p.setHeader("v", "frame" + i);
			// The framer reads the encoded buffer's backing array from its position for its
			// remaining bytes, so the buffer must be array-backed.
			ByteBuffer b = hmp.encode(p, null);
			ByteBuffer fr = framer.encode(b.array(), b.position(), b.remaining());
			frames[i] = new byte[fr.remaining()];
			fr.get(frames[i]);
		}
		served.clear();
		try (Socket s = new Socket("127.0.0.1", acceptor.getLocalAddress().getPort())) {
			OutputStream out = s.getOutputStream();
			// The first write holds all of frame0 and bytes 0 to 4 of frame1, so the reader must
			// keep a partial frame after decoding the first.
			out.write(join(frames[0], frames[1], 0, 5));
			out.flush();
			// The pause makes it likely that the server reads the first write on its own before
			// the rest arrives.
			Thread.sleep(100);
			// The rest of frame1 from byte 5 and all of frame2 go in one flush, so the reader must
			// finish the partial frame and then split off a whole one.
			out.write(join(new byte[0], frames[1], 5, frames[1].length));
			out.write(frames[2]);
			out.flush();
			long end = System.currentTimeMillis() + 3000;
			while (served.size() < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		assertTrue(served.containsAll(List.of("frame0", "frame1", "frame2")), served.toString());
		// Together with containsAll, exactly three entries shows each frame was handled once, none
		// twice and none split into extra requests.
		assertEquals(3, served.size());
	}

	/**
	 * Returns a followed by b[from, to); join(frames[0], frames[1], 0, 5) gives frames[0] plus the
	 * first five bytes of frames[1].
	 */
	static byte[] join(byte[] a, byte[] b, int from, int to) {
		byte[] r = new byte[a.length + to - from];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, from, r, a.length, to - from);
		return r;
	}

	/** 一个 UDP 侦听：AES 加密的 HMP 动作层、帧层，记录收到的原始数据报 */
	static UDPConfig udpConfig(String name, HMPServiceActionManager actions, List<byte[]> raw) {
		return new UDPConfig() {
			public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint endpoint) {
				ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
				// The sender factory is overridden to build each response sender from the
				// communication handle registered under this listener's name.
				chain.appendNextProtocolHandler(new HMPAppXProtocolHandler(new UDPResponseSenderFactory(0, endpoint) {
					@Override
					public ResponseSender createResponseSender(HMPAppPacket p) {
						return new UDPResponseSenderFactory(CommunicationHandleManger.getCommunicationHandle(name))
								.createResponseSender(p);
					}
				}, actions, name, new SymmetricCryptoFactory(new UDPKeyGetter(
						new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES")))));
				chain.appendNextProtocolHandler(new UDPFrameXProtocolHandler(1004));
				chain.appendNextProtocolHandler(new AbstractProtocolHandler() {
					protected boolean handleRead(ProtocolContext ctx) {
						ByteArrayPacket p = (ByteArrayPacket) ctx.getMessage();
						// Only the packet's own range is copied, since its bytes are a slice
						// (offset, length) of a larger array.
						raw.add(java.util.Arrays.copyOfRange(p.getByteArray(), p.getByteArrayOffset(),
								p.getByteArrayOffset() + p.getByteArrayLength()));
						return true;
					}

					protected boolean handleWrite(ProtocolContext ctx) {
						return true;
					}
				});
				chain.appendNextProtocolHandler(new RootWriteProtocolHandler());
				return chain;
			}

			// Listener defaults of a 500 ms ACK wait and two resends; the timeout test sets its
			// own attempt count and ACK wait on the request through attributes.
			public int getACKTimeoutMills() {
				return 500;
			}

			public String getAcceptName() {
				return name;
			}

			public int getAcceptPort() {
				// Port 0 takes any free port; the tests read the real one from the handle
				// registered under the listener's name.
				return 0;
			}

			public int getReSendTimes() {
				return 2;
			}
		};
	}

	@Test
	void udpFrameWithHmpCryptoRoundTrips() throws Exception {
		UDPEndpoint endpoint = new UDPEndpoint(pool);
		try {
			List<byte[]> rawA = new CopyOnWriteArrayList<byte[]>();
			List<byte[]> rawB = new CopyOnWriteArrayList<byte[]>();
			HMPServiceActionManager actionsB = new HMPServiceActionManager();
			actionsB.register("/Secret", request -> {
				ResponseSender response = request.createResponse();
				response.setHeader("reply", "pong-" + request.getHeaderValue("word"));
				response.doResponse(null, null);
			});
			// A has no actions and only sends; B serves /Secret. Each bind registers a handle
			// under its name, which the port lookups below fetch.
			endpoint.bind(udpConfig("UDP_TEST_A", new HMPServiceActionManager(), rawA));
			endpoint.bind(udpConfig("UDP_TEST_B", actionsB, rawB));
			int portA = ((com.brasavo.framework.communication.udp.MulticastUdpSocketHandle) CommunicationHandleManger
					.getCommunicationHandle("UDP_TEST_A")).getLocalAddress().getPort();
			int portB = ((com.brasavo.framework.communication.udp.MulticastUdpSocketHandle) CommunicationHandleManger
					.getCommunicationHandle("UDP_TEST_B")).getLocalAddress().getPort();

			// The request leaves from A's port for B's port, so B's reply comes back to A, where
			// it completes answer.
			RequestSender sender = new UDPRemoteConnectionFactory(portA, endpoint)
					.createConnection(new InetSocketAddress("127.0.0.1", portB)).createRequest();
			sender.setRequestActionName("/Secret");
			sender.setHeader("word", "swordfish");
			CompletableFuture<Boolean> sent = new CompletableFuture<Boolean>();
			CompletableFuture<Receiver> answer = new CompletableFuture<Receiver>();
			sender.doRequest(new SendCallback() {
				public void onCompleted() {
					sent.complete(true);
				}

				public void onException(Throwable exception) {
					sent.completeExceptionally(exception);
				}
			}, into(answer, 3000));

			// The reply shows that B read the header word, and the send callback must also have
			// completed because B acknowledged the request frame.
			assertEquals("pong-swordfish", answer.get(5, TimeUnit.SECONDS).getHeaderValue("reply"));
			assertTrue(sent.get(5, TimeUnit.SECONDS), "the request frame was acknowledged");
			// ISO-8859-1 maps every byte to one char, so binary datagram bytes can be searched for
			// ASCII text without decoding errors.
			String wire = new String(rawB.get(0), StandardCharsets.ISO_8859_1);
			// The first datagram B received shows the action name as plain text but not the header
			// value, so the encryption covers headers but not the action name.
			assertTrue(wire.contains("/Secret"));
			assertFalse(wire.contains("swordfish"), "headers travel encrypted");
		} finally {
			endpoint.shutdown();
		}
	}

	@Test
	void udpPortBoundWithAGroupHearsItBesideAnotherReceiver() throws Exception {
		UDPEndpoint endpoint = new UDPEndpoint(pool);
		InetAddress group = InetAddress.getByName("239.255.24.2");
		// MulticastSocket(null) starts unbound with address reuse turned on by its constructor, so
		// it can later bind the port the listener already holds.
		try (MulticastSocket other = new MulticastSocket(null); DatagramSocket sender = new DatagramSocket()) {
			List<byte[]> raw = new CopyOnWriteArrayList<byte[]>();
			endpoint.bind(udpConfig("UDP_TEST_GROUP", new HMPServiceActionManager(), raw), group);
			int port = ((com.brasavo.framework.communication.udp.MulticastUdpSocketHandle) CommunicationHandleManger
					.getCommunicationHandle("UDP_TEST_GROUP")).getLocalAddress().getPort();
			other.bind(new InetSocketAddress(port));
			byte[] data = "to the group".getBytes(StandardCharsets.US_ASCII);
			// The datagram is sent to the group address, not to the loopback address, so only a
			// socket receiving for the group gets it.
			sender.send(new DatagramPacket(data, data.length, group, port));
			long end = System.currentTimeMillis() + 3000;
			while (raw.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			// The recorder keeps the datagram as received, so its bytes equal the sent text even
			// though the text is not an HMP frame.
			assertEquals("to the group", raw.isEmpty() ? null : new String(raw.get(0), StandardCharsets.US_ASCII));
		} finally {
			endpoint.shutdown();
		}
	}

	@Test
	void unacknowledgedUdpSendTimesOutAfterItsAttempts() throws Exception {
		UDPEndpoint endpoint = new UDPEndpoint(pool);
		// This socket never answers, so no ACK ever comes back for the request.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			endpoint.bind(udpConfig("UDP_TEST_C", new HMPServiceActionManager(), new CopyOnWriteArrayList<byte[]>()));
			int portC = ((com.brasavo.framework.communication.udp.MulticastUdpSocketHandle) CommunicationHandleManger
					.getCommunicationHandle("UDP_TEST_C")).getLocalAddress().getPort();
			RequestSender sender = new UDPRemoteConnectionFactory(portC, endpoint)
					.createConnection(silent.getLocalSocketAddress()).createRequest();
			sender.setRequestActionName("/Nobody");
			// Two attempts with a 200 ms ACK wait should put exactly two datagrams on the silent
			// socket and then fail the send, well within the 3 s get below.
			sender.setAttribute("send.attempt.times", 2);
			sender.setAttribute("send.wait.ack.timeout", 200L);
			CompletableFuture<Throwable> failed = new CompletableFuture<Throwable>();
			CompletableFuture<Receiver> answer = new CompletableFuture<Receiver>();
			sender.doRequest(new SendCallback() {
				public void onCompleted() {
					failed.complete(null);
				}

				public void onException(Throwable exception) {
					failed.complete(exception);
				}
			}, into(answer, 10000));

			silent.setSoTimeout(2000);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			// With the 2 s socket timeout, receive throws SocketTimeoutException if fewer than two
			// datagrams arrive, which fails the test.
			silent.receive(p);
			silent.receive(p);
			assertTrue(failed.get(3, TimeUnit.SECONDS) instanceof TimeoutException);
			// No key starting with "UDP_TEST_C:" may remain in the pool, so the entry for the
			// awaited reply went with the failed send instead of lasting its 10000 ms.
			assertEquals(0, pool.map.keySet().stream().filter(k -> k.toString().startsWith("UDP_TEST_C:")).count(),
					"the wait for a response ends with the failed send");
		} finally {
			endpoint.shutdown();
		}
	}
}
