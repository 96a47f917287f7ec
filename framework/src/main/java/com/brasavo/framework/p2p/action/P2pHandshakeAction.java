/*
 * Accepting side of a two-step handshake that turns a pre-registered connect offer into a live
 * session. Step 1 unwraps the initiator's AES key with the local RSA private key and checks the
 * signed parameters against the session-id header and the local identity. It also requires an
 * AcceptP2pConnectKey entry in the timeout pool, then parks a half-built session under a
 * HandshakeKey. Step 2 must come from the same remote address and local port. It takes that
 * session out of the pool, checks the identities again, registers the session and starts a use
 * deadline. Every path, including exceptions, ends in exactly one call to respond.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.p2p.AcceptP2pConnectKey;
import com.brasavo.framework.p2p.DefaultP2pConnSession;
import com.brasavo.framework.p2p.LocalHost;
import com.brasavo.framework.p2p.P2pAcceptUseKey;
import com.brasavo.framework.p2p.P2pContext;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pSessionId;
import com.brasavo.framework.p2p.P2pTransferTool;
import com.google.gson.reflect.TypeToken;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 接受方的两步握手。
 * op=1：数据域为发起方以本端RSA公钥包装的AES秘钥，头"p"为以该秘钥加密的签名参数(pd/pn本端，sd/sn发起方，se会话id，sk发起方签名秘钥)；
 * 须有登记的{@link AcceptP2pConnectKey}(值为发起方RSA公钥)，应答本端AES秘钥(以发起方公钥包装)和以本端秘钥加密、签名的参数。
 * op=2：数据域为以本端秘钥加密、以本端签名秘钥签名的参数，应答以发起方秘钥加密、以发起方签名秘钥签名的参数，会话建立。
 * 建立的会话须在{@link #ACCEPT_USE_TIMEOUT_MILLS}内被使用(移除{@link P2pAcceptUseKey})，否则关闭。
 */
@ActionMapping("/p2pHandshakeAction")
public class P2pHandshakeAction implements SyncRunAction {

	/**
	 * Lifetime of the step-1 HandshakeKey entry in the timeout pool.
	 */
	private static final long HANDSHAKE_TIMEOUT_MILLS = 20 * 1000L;

	/**
	 * Time a newly accepted session has before the timeout callback closes it, unless its
	 * P2pAcceptUseKey is removed first.
	 */
	private static final long ACCEPT_USE_TIMEOUT_MILLS = 30 * 1000L;

	/** 超时池中等待第二步握手的会话的键 */
	private static class HandshakeKey {
		/**
		 * Wrapping the id gives handshake entries their own key type in the shared pool.
		 */
		private final P2pSessionId id;

		private HandshakeKey(P2pSessionId id) {
			this.id = id;
		}

		@Override
		public int hashCode() {
			// The +7 offsets the hash from the wrapped id's own hash; equality still requires both
			// sides to be HandshakeKeys.
			return id.hashCode() + 7;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof HandshakeKey && id.equals(((HandshakeKey) obj).id);
		}
	}

	@Override
	public void service(Receiver request) throws Exception {
		String op = request.getHeaderValue("op");
		try {
			// A missing or unknown op gets PARAM_ERROR, with the received op echoed back.
			if ("1".equals(op)) {
				handshake1(request);
			} else if ("2".equals(op)) {
				handshake2(request);
			} else {
				respond(request, "PARAM_ERROR", op, null, null);
			}
		} catch (Exception ex) {
			// Any exception becomes HANDSHAKE_ERROR with op echoed. Examples are a failed unwrap
			// or decrypt, bad JSON, or a non-Inet address cast.
			LogUtil.getLog().warn("p2p handshake error! " + request.getRemoteAddress() + ": " + ex.getMessage());
			respond(request, "HANDSHAKE_ERROR", op, null, null);
		}
	}

	private void handshake1(Receiver request) throws Exception {
		P2pContext context = P2pContextUtil.getContext();
		LocalHost localHost = context.getLocalHost();
		String sessionId = request.getHeaderValue(P2pTransferTool.SESSION_ID_HEADER);
		String p = request.getHeaderValue("p");
		// A missing header or an empty body is rejected before any crypto work.
		if (sessionId == null || p == null || request.getDataLength() <= 0) {
			respond(request, "PARAM_ERROR", "1", null, null);
			return;
		}
		// Copies only the payload slice, which starts at getDataOffset within getData.
		byte[] wrappedKey = new byte[request.getDataLength()];
		System.arraycopy(request.getData(), request.getDataOffset(), wrappedKey, 0, wrappedKey.length);
		// The unwrapped AES key becomes the crypto for everything the initiator encrypts: the
		// parameters here and the step-2 reply.
		SymmetricCrypto remoteCrypto = new SymmetricCrypto(CryptoUtil.unWrapKey(localHost.getRsaPrivateKey(), wrappedKey, "AES"));
		Map<String, String> params = GsonBuilder.create().fromJson(remoteCrypto.decrypt(p),
				new TypeToken<Map<String, String>>() {}.getType());
		// The initiator's sign key is itself encrypted inside the decrypted parameters.
		String remoteSignKey = remoteCrypto.decrypt(params.get("sk"));
		// The signature is checked with the initiator's key. The parameters must then name this
		// session id, and pd/pn must match this host's app id and name.
		if (!localHost.checkSign(params, remoteSignKey, "s") || !sessionId.equals(params.get("se"))
				|| !localHost.getAppId().equals(params.get("pd")) || !localHost.getAppName().equals(params.get("pn"))) {
			respond(request, "SIGN_ERROR", "1", null, null);
			return;
		}
		int localPort = ((InetSocketAddress) request.getLocalAddress()).getPort();
		// The offer must already be in the pool under these six values: session id, local port,
		// the initiator's sd/sn and the local pd/pn. Its value is the initiator's RSA public key.
		PublicKey remotePublicKey = (PublicKey) context.getTimeoutObjectPool().getObject(new AcceptP2pConnectKey(sessionId, localPort,
				params.get("sd"), params.get("sn"), params.get("pd"), params.get("pn")));
		if (remotePublicKey == null) {
			respond(request, "REFUSED", "1", null, null);
			return;
		}
		// Peer fields come from the verified parameters: pd/pn are the local side and sd/sn the
		// remote side.
		DefaultP2pConnSession session = new DefaultP2pConnSession(1, sessionId);
		session.setRemotePeerId(params.get("sd"));
		session.setRemotePeerName(params.get("sn"));
		session.setLocalPeerId(params.get("pd"));
		session.setLocalPeerName(params.get("pn"));
		session.setRemoteSignKey(remoteSignKey);
		session.setRemoteTransferCrypto(remoteCrypto);
		session.setRemoteAddress(request.getRemoteAddress());
		session.setLocalAddress(request.getLocalAddress());
		// Keyed by remote address, session id and local port, the same id handshake2 builds from
		// its request, so step 2 over the same socket pair finds it.
		context.getTimeoutObjectPool().addObject(new HandshakeKey(sessionKey(session)), session, null,
				HANDSHAKE_TIMEOUT_MILLS, TimeUnit.MILLISECONDS);

		Map<String, String> result = new HashMap<String, String>();
		result.put("result", "SUCCESS");
		result.put("pd", params.get("pd"));
		result.put("pn", params.get("pn"));
		result.put("sd", params.get("sd"));
		result.put("sn", params.get("sn"));
		result.put("se", sessionId);
		// A fresh 16-character nonce in every reply.
		result.put("nc", RandomStringGenerator.getDefaultInstance().getNewString(16));
		// The local sign key is sent encrypted with the local transfer crypto, whose AES key is
		// wrapped for the initiator below.
		result.put("sk", localHost.getTransferCrypto().encrypt(localHost.getSignKey()));
		// Signed with the local key, which the initiator can verify after it unwraps the AES key
		// and decrypts sk.
		localHost.setSign(result, localHost.getSignKey(), "s");
		// respond's fourth argument becomes header p and its fifth the body. So the encrypted
		// parameters travel in p, and the RSA-wrapped local AES key is the body.
		respond(request, "SUCCESS", "1", localHost.getTransferCrypto().encrypt(GsonBuilder.create().toJson(result)),
				CryptoUtil.wrapKey(remotePublicKey, localHost.getTransferKey()));
	}

	private void handshake2(Receiver request) throws Exception {
		P2pContext context = P2pContextUtil.getContext();
		LocalHost localHost = context.getLocalHost();
		String sessionId = request.getHeaderValue(P2pTransferTool.SESSION_ID_HEADER);
		if (sessionId == null || request.getDataLength() <= 0) {
			respond(request, "PARAM_ERROR", "2", null, null);
			return;
		}
		// The step-2 body is encrypted with the local transfer key handed out in step 1.
		byte[] json = localHost.getTransferCrypto().decryptToBytes(request.getData(), request.getDataOffset(),
				request.getDataLength());
		Map<String, String> params = GsonBuilder.create().fromJson(new String(json, StandardCharsets.UTF_8),
				new TypeToken<Map<String, String>>() {}.getType());
		// Verified with the local sign key, the one sent encrypted in step 1.
		if (!localHost.checkSign(params, localHost.getSignKey(), "s")) {
			respond(request, "SIGN_ERROR", "2", null, null);
			return;
		}
		P2pSessionId id = new P2pSessionId((InetSocketAddress) request.getRemoteAddress(), sessionId,
				((InetSocketAddress) request.getLocalAddress()).getPort());
		// removeObject consumes the entry, so a second step 2 on the same id finds nothing and is
		// refused.
		final DefaultP2pConnSession session = (DefaultP2pConnSession) context.getTimeoutObjectPool()
				.removeObject(new HandshakeKey(id));
		// The identities must match exactly those recorded in step 1.
		if (session == null || !sessionId.equals(params.get("se")) || !session.getLocalPeerId().equals(params.get("pd"))
				|| !session.getLocalPeerName().equals(params.get("pn")) || !session.getRemotePeerId().equals(params.get("sd"))
				|| !session.getRemotePeerName().equals(params.get("sn"))) {
			respond(request, "REFUSED", "2", null, null);
			return;
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("result", "SUCCESS");
		result.put("pd", session.getLocalPeerId());
		result.put("pn", session.getLocalPeerName());
		result.put("sd", session.getRemotePeerId());
		result.put("sn", session.getRemotePeerName());
		result.put("se", sessionId);
		result.put("nc", RandomStringGenerator.getDefaultInstance().getNewString(16));
		// The mirror of step 1: signed with the initiator's key and encrypted with the initiator's
		// crypto.
		localHost.setSign(result, session.getRemoteSignKey(), "s");
		byte[] data = session.getRemoteTransferCrypto().encrypt(GsonBuilder.create().toJson(result).getBytes(StandardCharsets.UTF_8));

		// Activity time is refreshed before the session becomes visible through the manager.
		session.updateActiveMills();
		context.getP2pConnSessionManager().addP2pSession(session);
		// If the P2pAcceptUseKey is still in the pool when ACCEPT_USE_TIMEOUT_MILLS runs out, the
		// callback closes the session. The isClosed check avoids closing it twice.
		context.getTimeoutObjectPool().addObject(new P2pAcceptUseKey(id), session, new TimeoutObjectPool.TimeoutCallback() {
			@Override
			public void onTimeout(Object key, Object value) throws Exception {
				if (!session.isClosed()) {
					session.close();
				}
			}

			// Returns true for the pool's separate-thread option when onTimeout runs.
			public boolean isRunInSeparateThreadExeOnTimeout() {
				return true;
			}
		}, ACCEPT_USE_TIMEOUT_MILLS, TimeUnit.MILLISECONDS);
		// No p header; the encrypted reply is the body.
		respond(request, "SUCCESS", "2", null, data);
	}

	private static P2pSessionId sessionKey(DefaultP2pConnSession session) {
		// Casts both addresses to InetSocketAddress. The result must equal the P2pSessionId that
		// handshake2 builds from the request.
		return new P2pSessionId((InetSocketAddress) session.getRemoteAddress(), session.getSessionId(),
				((InetSocketAddress) session.getLocalAddress()).getPort());
	}

	private static void respond(Receiver request, String result, String op, String p, byte[] data) {
		try {
			ResponseSender response = request.createResponse();
			response.setHeader("result", result);
			// The result header is always set; op and p only when non-null.
			if (op != null) {
				response.setHeader("op", op);
			}
			if (p != null) {
				response.setHeader("p", p);
			}
			if (data != null) {
				response.setSendData(data);
			}
			response.doResponse(null, null);
		} catch (Throwable ex) {
			// Reply failures are only logged, so respond never throws into service.
			LogUtil.getLog().warn("p2p handshake response error! " + ex.getMessage());
		}
	}

}
