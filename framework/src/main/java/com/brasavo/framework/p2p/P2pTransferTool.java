/*
 * Helpers shared by the session actions. They sign and verify packets through HMPNetDataSignTool,
 * send a code/message reply that can be signed, and find the session a request belongs to. Lookup
 * first uses a session object attached by the TCP handler. Otherwise it asks the session manager,
 * keyed by remote address, the session-id header and the local port.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.net.InetSocketAddress;

/**
 * 点对点会话上的请求签名、验签、简单应答和会话查找。
 * 会话上的每个包在头"tsi"中带会话id；签名在头"sign"中；简单应答的结果码在头"c"，信息在头"m"。
 */
public class P2pTransferTool {

	/** 会话id的包头 */
	public static final String SESSION_ID_HEADER = "tsi";

	/** 发送方设置会话id的属性 */
	public static final String SESSION_ID_ATTRIBUTE = "transfer.session.id";

	/** TCP会话上收到的包以此属性带其会话 */
	public static final String SESSION_ATTRIBUTE = "P2P_CONN_SESSION";

	/** 会话上的请求交给会话此属性中的ServiceAction处理 */
	public static final String DISPATCH_SERVICE_ACTION = "DISPATCH_SERVICE_ACTION";

	public static void setSign(RequestSender sender, String signKey) {
		sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, signKey));
	}

	public static boolean checkSign(Receiver receiver, String signKey) {
		String sign = receiver.getHeaderValue("sign");
		// Fails on a missing sign header or a null key. Otherwise it recomputes the signature from
		// the received packet and compares the two strings.
		return sign != null && signKey != null && sign.equals(HMPNetDataSignTool.getSign(receiver, signKey));
	}

	/**
	 * 以会话对端的签名秘钥验签
	 */
	public static boolean checkSign(Receiver receiver, P2pConnSession session) {
		// A null session fails verification instead of throwing.
		return session != null && checkSign(receiver, session.getRemoteSignKey());
	}

	/**
	 * 应答结果码和信息，以signKey签名；发送失败只记录日志
	 */
	public static void doSimpleResponse(Receiver request, String code, String msg, String signKey) {
		try {
			ResponseSender response = request.createResponse();
			response.setHeader("c", code);
			response.setHeader("m", msg);
			// Without a key the reply goes unsigned. When signed, the sign is computed after
			// headers c and m are set.
			if (signKey != null) {
				response.setHeader("sign", HMPNetDataSignTool.getSign(response, signKey));
			}
			response.doResponse(null, null);
		} catch (Throwable ex) {
			LogUtil.getLog().warn("p2p response error! " + ex.getMessage());
		}
	}

	/**
	 * @return 请求所属的会话，没有时为null
	 */
	public static P2pConnSession getP2pConnSession(Receiver request) {
		Object tcpSession = request.getAttribute(SESSION_ATTRIBUTE);
		if (tcpSession instanceof P2pConnSession) {
			// An attached but closed session returns null; the header lookup is not tried.
			return ((P2pConnSession) tcpSession).isClosed() ? null : (P2pConnSession) tcpSession;
		}
		String sessionId = request.getHeaderValue(SESSION_ID_HEADER);
		// Both the session-id header and an InetSocketAddress local address are required, because
		// the lookup key includes the local port.
		if (sessionId == null || !(request.getLocalAddress() instanceof InetSocketAddress)) {
			return null;
		}
		P2pConnSession session = P2pContextUtil.getContext().getP2pConnSessionManager().getP2pSession(
				request.getRemoteAddress(), sessionId, ((InetSocketAddress) request.getLocalAddress()).getPort());
		// A closed session is treated as absent.
		if (session == null || session.isClosed()) {
			return null;
		}
		return session;
	}

}
