/*
 * Drives P2P UDP sessions between two connection factories on one UDPEndpoint, and runs them on
 * loopback under a process-wide P2pContext with a manual clock, a fixed TestHost identity, one
 * shared session manager and a TestPool. Both factories register the same six actions and share
 * the host, so the keys and ids of both peers are identical, and both ends of a session live in
 * the single manager, told apart by remote address, session id and local port. handshake plays A's
 * side of the two-step handshake by hand and registers A's session; the tests then exchange data
 * or close over it and check what B's side saw.
 */
package com.brasavo.framework.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.RsaUtil;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.p2p.action.P2pConnectionAction;
import com.brasavo.framework.p2p.action.P2pDigHoleAction;
import com.brasavo.framework.p2p.action.P2pHandshakeAction;
import com.brasavo.framework.p2p.action.P2pHeartbeatAction;
import com.brasavo.framework.p2p.action.P2pReverseConnectAction;
import com.brasavo.framework.p2p.action.P2pSessionCloseAction;
import com.google.gson.reflect.TypeToken;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two P2P UDP ports on loopback (A connects, B accepts), one process-wide P2pContext.
 */
public class P2pUdpSessionTest {

	/**
	 * Time only moves when a test advances it, so activity timestamps can be compared exactly.
	 */
	static final AtomicLong clock = new AtomicLong(1000000L);
	static final TestHost host = new TestHost();
	static final DefaultP2pConnSessionManager sessions = new DefaultP2pConnSessionManager();
	static final TestPool pool = new TestPool();
	static UDPEndpoint endpoint;
	static P2PUDPConnectionFactory a;
	static P2PUDPConnectionFactory b;

	@BeforeAll
	static void start() throws Exception {
		// Must be set before the factories are created. getP2PUDPConnectionFactory reads the
		// static field a on each call, so it returns null until start has assigned a.
		P2pContextUtil.setContext(new P2pContext() {
			public long currentTimeMillis() {
				return clock.get();
			}

			public CommonCrypto getCloudConnectTransferCrypto() {
				return null;
			}

			public LocalHost getLocalHost() {
				return host;
			}

			public P2PUDPConnectionFactory getP2PUDPConnectionFactory() {
				return a;
			}

			public P2pConnSessionManager getP2pConnSessionManager() {
				return sessions;
			}

			public TimeoutObjectPool getTimeoutObjectPool() {
				return pool;
			}

			public NioSocketConnector getNioSocketConnector() {
				return null;
			}
		});
		ServiceActionManager actions = new HMPServiceActionManager();
		actions.register(new P2pDigHoleAction());
		actions.register(new P2pHandshakeAction());
		actions.register(new P2pHeartbeatAction());
		actions.register(new P2pReverseConnectAction());
		actions.register(new P2pSessionCloseAction());
		actions.register(new P2pConnectionAction());
		endpoint = new UDPEndpoint(pool);
		// The two factories take separate ports, and each is passed its own port twice.
		int pa = freePort(), pb = freePort();
		a = P2PUDPConnectionFactory.createInstance(endpoint, actions, pa, 1, pa, null);
		b = P2PUDPConnectionFactory.createInstance(endpoint, actions, pb, 1, pb, null);
	}

	@AfterAll
	static void stop() {
		endpoint.shutdown();
	}

	@Test
	void handshakeThenExchangeSignedEncryptedData() throws Exception {
		DefaultP2pConnSession sa = handshake("s-data");
		// B's side of the session is keyed by A's address, the session id and B's port.
		P2pConnSession sb = sessions.getP2pSession(new InetSocketAddress("127.0.0.1", a.getAcceport()), "s-data",
				b.getAcceport());
		CompletableFuture<String> got = new CompletableFuture<String>();
		// B's handler verifies A's signature, hands the payload to the test and answers with
		// SUCCESS, signed with B's key.
		sb.setAttribute(P2pTransferTool.DISPATCH_SERVICE_ACTION, (ServiceAction) request -> {
			assertTrue(P2pTransferTool.checkSign(request, sb));
			got.complete(new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8"));
			P2pTransferTool.doSimpleResponse(request, "SUCCESS", "ok", sb.getLocalSignKey());
		});
		// Advancing the clock 20 seconds before sending means the exact equality checked later can
		// only hold if the incoming packet refreshed the session's active time.
		clock.addAndGet(20000L);

		RequestSender sender = a.createUdpRequestSender(sa);
		sender.setRequestActionName("/P2pReverseProxyAction");
		sender.setHeader("op", "d");
		sender.setSendData("plate A123".getBytes(StandardCharsets.UTF_8));
		P2pTransferTool.setSign(sender, sa.getLocalSignKey());
		Receiver answer = request(sender);

		assertEquals("plate A123", got.get(5, TimeUnit.SECONDS));
		// The response code arrives in header "c", and its signature must verify against A's view
		// of B's key.
		assertEquals("SUCCESS", answer.getHeaderValue("c"));
		assertTrue(P2pTransferTool.checkSign(answer, sa));
		// the packet that arrived for B's session marked it active
		assertEquals(clock.get(), ((DefaultP2pConnSession) sb).getActiveMills());
	}

	@Test
	void closeTellsBothListenersAndForgetsSession() throws Exception {
		DefaultP2pConnSession sa = handshake("s-close");
		InetSocketAddress aAddress = new InetSocketAddress("127.0.0.1", a.getAcceport());
		P2pConnSession sb = sessions.getP2pSession(aAddress, "s-close", b.getAcceport());
		CompletableFuture<Integer> localReason = new CompletableFuture<Integer>();
		CompletableFuture<Integer> remoteReason = new CompletableFuture<Integer>();
		sa.addP2pConnSessionCloseListener((s, reason) -> localReason.complete(reason));
		sb.addP2pConnSessionCloseListener((s, reason) -> remoteReason.complete(reason));

		// Only A closes. B learns of it over the wire, so its listener reports CLOSE_REMOTE while
		// A's reports CLOSE_LOCAL.
		sa.close();

		assertEquals(P2pConnSession.CLOSE_LOCAL, localReason.get(5, TimeUnit.SECONDS));
		assertEquals(P2pConnSession.CLOSE_REMOTE, remoteReason.get(5, TimeUnit.SECONDS));
		assertTrue(sb.isClosed());
		// After a remote close, B's session must be gone from the shared manager.
		assertNull(sessions.getP2pSession(aAddress, "s-close", b.getAcceport()));
	}

	/**
	 * The connecting side's two handshake steps, as the carpark's P2pPeerConnector sends them.
	 */
	static DefaultP2pConnSession handshake(String sessionId) throws Exception {
		String id = host.getAppId(), name = host.getAppName();
		// Seeds the pool with an accept entry that maps B's port, the session and both peers' ids
		// and names to the RSA public key; it expires after 20 seconds with no callback.
		pool.addObject(new AcceptP2pConnectKey(sessionId, b.getAcceport(), id, name, id, name), host.getRsaPublicKey(),
				null, 20, TimeUnit.SECONDS);
		InetSocketAddress bAddress = new InetSocketAddress("127.0.0.1", b.getAcceport());

		Map<String, String> p = params(sessionId);
		// The sign key travels encrypted with A's transfer crypto, and setSign adds the signature
		// under "s".
		p.put("sk", host.getTransferCrypto().encrypt(host.getSignKey()));
		host.setSign(p, host.getSignKey(), "s");
		RequestSender step1 = handshakeSender(bAddress, sessionId, "1");
		step1.setHeader("p", host.getTransferCrypto().encrypt(GsonBuilder.create().toJson(p)));
		// A's AES transfer key is sent as the data, wrapped with the RSA public key.
		step1.setSendData(CryptoUtil.wrapKey((PublicKey) host.getRsaPublicKey(), host.getTransferKey()));
		Receiver r1 = request(step1);
		assertEquals("SUCCESS", r1.getHeaderValue("result"));
		// The payload is a slice of the Receiver's buffer starting at getDataOffset, so it is
		// copied out before it is unwrapped.
		byte[] wrapped = new byte[r1.getDataLength()];
		System.arraycopy(r1.getData(), r1.getDataOffset(), wrapped, 0, wrapped.length);
		// Unwrapping with this host's private key works only because both ends share one RSA pair;
		// the result is B's transfer key.
		SymmetricCrypto remoteCrypto = new SymmetricCrypto(CryptoUtil.unWrapKey(host.getRsaPrivateKey(), wrapped, "AES"));
		Map<String, String> reply1 = fromJson(remoteCrypto.decrypt(r1.getHeaderValue("p")));
		String remoteSignKey = remoteCrypto.decrypt(reply1.get("sk"));
		assertTrue(host.checkSign(reply1, remoteSignKey, "s"));

		// The session is assembled by hand from what step 1 returned, using the local address that
		// the reply arrived on.
		DefaultP2pConnSession session = new DefaultP2pConnSession(0, sessionId);
		session.setRemotePeerId(id);
		session.setRemotePeerName(name);
		session.setLocalPeerId(id);
		session.setLocalPeerName(name);
		session.setRemoteSignKey(remoteSignKey);
		session.setRemoteTransferCrypto(remoteCrypto);
		session.setRemoteAddress(bAddress);
		session.setLocalAddress(r1.getLocalAddress());

		Map<String, String> p2 = params(sessionId);
		// Step 2 is signed with B's sign key and encrypted with B's transfer crypto, while B's
		// reply must decrypt and verify with A's own keys.
		host.setSign(p2, remoteSignKey, "s");
		RequestSender step2 = handshakeSender(bAddress, sessionId, "2");
		step2.setSendData(remoteCrypto.encrypt(GsonBuilder.create().toJson(p2).getBytes(StandardCharsets.UTF_8)));
		Receiver r2 = request(step2);
		assertEquals("SUCCESS", r2.getHeaderValue("result"));
		Map<String, String> reply2 = fromJson(new String(
				host.getTransferCrypto().decryptToBytes(r2.getData(), r2.getDataOffset(), r2.getDataLength()),
				StandardCharsets.UTF_8));
		assertTrue(host.checkSign(reply2, host.getSignKey(), "s"));
		// The session is registered only after both steps succeed.
		sessions.addP2pSession(session);
		// Removes the pool entry keyed by A's address, the session id and B's port once the
		// handshake is done.
		pool.removeObject(new P2pAcceptUseKey(new P2pSessionId(new InetSocketAddress("127.0.0.1", a.getAcceport()),
				sessionId, b.getAcceport())));
		return session;
	}

	static Map<String, String> params(String sessionId) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("pd", host.getAppId());
		p.put("pn", host.getAppName());
		p.put("sd", host.getAppId());
		p.put("sn", host.getAppName());
		// The nanoTime value makes the nonce differ on every call.
		p.put("nc", "n-" + System.nanoTime());
		p.put("se", sessionId);
		return p;
	}

	static RequestSender handshakeSender(InetSocketAddress to, String sessionId, String op) throws Exception {
		RequestSender sender = a.createConnection(to).createRequest();
		sender.setRequestActionName("/p2pHandshakeAction");
		sender.setHeader("op", op);
		// The handshake payloads are encrypted by hand above, so the sender gets the plain crypto
		// factory.
		sender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO", PlainCryptoFactory.getInstance());
		sender.setAttribute(P2pTransferTool.SESSION_ID_ATTRIBUTE, sessionId);
		return sender;
	}

	static Map<String, String> fromJson(String json) {
		return GsonBuilder.create().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
	}

	static Receiver request(RequestSender sender) throws Exception {
		CompletableFuture<Receiver> answer = new CompletableFuture<Receiver>();
		sender.doRequest(null, new ReceiveCallback() {
			public void doReceiver(Receiver receiver, int sendId) {
				answer.complete(receiver);
			}

			public void onWaitTimeout() {
				answer.completeExceptionally(new Exception("no answer"));
			}

			public long getWaitTimeoutMills() {
				return 5000L;
			}
		});
		// Waits one second longer than the callback's own 5-second timeout, so onWaitTimeout can
		// report a missing answer first.
		return answer.get(6, TimeUnit.SECONDS);
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the OS pick a free port, and closing the socket frees it again for
		// the factory.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Generates fresh AES and RSA keys once per process, and returns a fixed id, name and sign
	 * key.
	 */
	static class TestHost extends LocalHost {
		final SymmetricCrypto transfer;
		final Key publicKey;
		final Key privateKey;

		TestHost() {
			try {
				transfer = new SymmetricCrypto(CryptoUtil.createRandomAESKey());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
			Map<String, Object> rsa = RsaUtil.generator();
			publicKey = (Key) rsa.get("RSAPublicKey");
			privateKey = (Key) rsa.get("RSAPrivateKey");
		}

		public String getAppId() {
			return "park-1";
		}

		public String getAppName() {
			return "North gate";
		}

		public String getSignKey() {
			return "sign-key-0123456789";
		}

		public Key getTransferKey() {
			return transfer.getSymmetricKey();
		}

		public CommonCrypto getTransferCrypto() {
			return transfer;
		}

		public Key getRsaPublicKey() {
			return publicKey;
		}

		public Key getRsaPrivateKey() {
			return privateKey;
		}
	}

	static class TestPool implements TimeoutObjectPool {
		final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();
		/**
		 * A daemon thread, so timers still pending cannot keep the JVM alive after the tests
		 * finish.
		 */
		final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});

		/**
		 * A duplicate key is rejected and the first object kept. On expiry the entry is removed,
		 * and the callback run, only if the key still maps to the same object; an exception thrown
		 * by the callback is ignored.
		 */
		public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit) {
			if (map.putIfAbsent(key, obj) != null) {
				return false;
			}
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
		 * Resetting a timeout is not supported; it always reports false.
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

}
