/*
 * Binds one UDP port on a shared endpoint for peer traffic and creates request senders toward
 * peers or the cloud. Each bound port gets a handler chain made of action handling, HMP UDP
 * framing and the root writer. Outgoing packets pick up the session id header and an optional
 * crypto attribute, which P2pActionCrypto uses for encryption. Incoming encrypted packets are
 * decrypted with the local host's transfer crypto. Packets and replies are matched to sessions
 * through the P2pContext session manager, using remote address, the tsi header and the local port.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;
import com.brasavo.framework.communication.protocol.hmp.HMPActionProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPUDPFrameProtocolHandler;
import com.brasavo.framework.communication.udp.MulticastUdpSocketHandle;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.communication.udp.UDPRemoteConnection;
import com.brasavo.framework.communication.udp.UDPRemoteConnectionFactory;
import com.brasavo.framework.communication.udp.UDPResponseSenderFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * 点对点通讯的UDP端口：在端点上绑定一个端口，经它创建到对端或云端的连接。
 * <p>
 * 发送属性：ACTION_SEND_ENCRYPT_CRYPTO 为加密报文的{@link CryptoFactory}或{@link CommonCrypto}，没有或为
 * {@link PlainCryptoFactory}时不加密；transfer.session.id 为会话id，写出时放入头"tsi"。
 * 收到的加密报文以本端传输秘钥解密。收到带"tsi"的包时刷新其会话的活动时间。
 */
public class P2PUDPConnectionFactory implements ConnectionFactory {

	private static final String ACCEPT_NAME_PREFIX = "P2P_UDP_EP_";

	/** 与停车场主机间UDP相同的帧标记 */
	private static final int FRAME_MARK = 931;

	private static final String ATTR_CRYPTO = "ACTION_SEND_ENCRYPT_CRYPTO";

	private final UDPEndpoint udpEndpoint;

	private final int acceptPort;

	private final UDPRemoteConnectionFactory factory;

	private P2PUDPConnectionFactory(UDPEndpoint udpEndpoint, int acceptPort) {
		this.udpEndpoint = udpEndpoint;
		this.acceptPort = acceptPort;
		// Connections that are not tied to a session leave through the connection factory of the
		// accept port.
		this.factory = new UDPRemoteConnectionFactory(acceptPort, udpEndpoint);
	}

	/**
	 * 先绑定firstPort，不可用时从beginPort起依次绑定，端口范围为[beginPort, beginPort+length)
	 *
	 * @param notBindPorts 不绑定的端口，可为null
	 * @throws IOException 没有可用的端口
	 */
	public static P2PUDPConnectionFactory createInstance(UDPEndpoint udpEndpoint, ServiceActionManager actionManager,
			int beginPort, int length, int firstPort, Set<Integer> notBindPorts) throws IOException {
		// A length below 1 still tries one port, and the range never passes 65535. For example,
		// begin 20000 with length 0 gives end 20001, and begin 65530 with length 10 gives end
		// 65536.
		int end = Math.min(beginPort + Math.max(length, 1), 65536);
		IOException lastex = null;
		// firstPort is tried only if it lies inside the range and is not excluded, and only its
		// failure is logged.
		if (firstPort >= beginPort && firstPort < end && (notBindPorts == null || !notBindPorts.contains(firstPort))) {
			try {
				udpEndpoint.bind(new P2pUdpConfig(firstPort, actionManager));
				return new P2PUDPConnectionFactory(udpEndpoint, firstPort);
			} catch (IOException ex) {
				lastex = ex;
				LogUtil.getLog().warn("p2p udp port " + firstPort + " is not available: " + ex.getMessage());
			}
		}
		for (int port = beginPort; port < end; port++) {
			// firstPort is skipped here so that it is not tried a second time.
			if (port == firstPort || (notBindPorts != null && notBindPorts.contains(port))) {
				continue;
			}
			try {
				udpEndpoint.bind(new P2pUdpConfig(port, actionManager));
				return new P2PUDPConnectionFactory(udpEndpoint, port);
			} catch (IOException ex) {
				lastex = ex;
			}
		}
		// The cause is the last bind failure, or null if every port was skipped.
		throw new IOException("No p2p udp port available in [" + beginPort + "," + end + ")", lastex);
	}

	/**
	 * @return 绑定的端口
	 */
	public int getAcceport() {
		return acceptPort;
	}

	@Override
	public RemoteConnection createConnection(SocketAddress address) throws IOException {
		return factory.createConnection(address);
	}

	/**
	 * 经会话的本地端口向会话对端发请求：带会话id，以对端传输秘钥加密
	 */
	public RequestSender createUdpRequestSender(P2pConnSession session) throws IOException {
		CommunicationHandle handle = null;
		// The endpoint handle on the session's own local port makes the request leave from the
		// port the peer knows. If that port has no handle, the request falls back to this
		// factory's accept port.
		if (session.getLocalAddress() instanceof InetSocketAddress) {
			handle = udpEndpoint.getCommunicationHandle(((InetSocketAddress) session.getLocalAddress()).getPort());
		}
		RequestSender sender = handle == null ? createConnection(session.getRemoteAddress()).createRequest()
				: new UDPRemoteConnection(handle, session.getRemoteAddress()).createRequest();
		// The id is kept both as an attribute, which handleWrite reads, and as a header.
		sender.setAttribute(P2pTransferTool.SESSION_ID_ATTRIBUTE, session.getSessionId());
		// 签名前就放入头，签名包含它
		sender.setHeader(P2pTransferTool.SESSION_ID_HEADER, session.getSessionId());
		// When there is no remote crypto, no crypto attribute is set, and handleWrite then turns
		// encryption off.
		if (session.getRemoteTransferCrypto() != null) {
			sender.setAttribute(ATTR_CRYPTO, session.getRemoteTransferCrypto());
		}
		return sender;
	}

	private static P2pConnSession findSession(HMPAppPacket packet) {
		String sessionId = packet.getHeaderValue(P2pTransferTool.SESSION_ID_HEADER);
		P2pContext context = P2pContextUtil.getContext();
		// A missing tsi header, a missing context or a non-IP local address means no session is
		// found.
		if (sessionId == null || context == null || !(packet.getLocalAddress() instanceof InetSocketAddress)) {
			return null;
		}
		// Uses the same key as addP2pSession: remote address, session id and local port.
		return context.getP2pConnSessionManager().getP2pSession(packet.getRemoteAddress(), sessionId,
				((InetSocketAddress) packet.getLocalAddress()).getPort());
	}

	private static class P2pUdpConfig implements UDPConfig {

		private final int port;

		private final ServiceActionManager actionManager;

		P2pUdpConfig(int port, ServiceActionManager actionManager) {
			this.port = port;
			this.actionManager = actionManager;
		}

		@Override
		public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint udpEndpoint) {
			// Handlers are appended in this order: the action handler, then framing with
			// FRAME_MARK, then the root writer.
			ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
			chain.appendNextProtocolHandler(new P2pUdpActionProtocolHandler(
					new P2pResponseSenderFactory(new UDPResponseSenderFactory(port, udpEndpoint)), actionManager,
					ACCEPT_NAME_PREFIX + port));
			chain.appendNextProtocolHandler(new HMPUDPFrameProtocolHandler(FRAME_MARK));
			chain.appendNextProtocolHandler(new RootWriteProtocolHandler());
			return chain;
		}

		@Override
		public int getACKTimeoutMills() {
			// Sent packets wait 1000 ms for an ACK, with a resend count of 2.
			return 1000;
		}

		@Override
		public String getAcceptName() {
			// For example, port 20000 gives P2P_UDP_EP_20000, the same string passed to the chain
			// as the wait-key prefix.
			return ACCEPT_NAME_PREFIX + port;
		}

		@Override
		public int getAcceptPort() {
			return port;
		}

		@Override
		public int getReSendTimes() {
			return 2;
		}
	}

	/**
	 * 对会话上的请求的应答带会话id，请求加密时以对端传输秘钥加密
	 */
	private static class P2pResponseSenderFactory implements HMPResponseSenderFactory {

		private final HMPResponseSenderFactory factory;

		P2pResponseSenderFactory(HMPResponseSenderFactory factory) {
			this.factory = factory;
		}

		@Override
		public ResponseSender createResponseSender(HMPAppPacket receiverPacket) {
			ResponseSender sender = factory.createResponseSender(receiverPacket);
			// Only replies to requests that carry tsi are tied to a session, and the header is
			// echoed back.
			String sessionId = receiverPacket.getHeaderValue(P2pTransferTool.SESSION_ID_HEADER);
			if (sessionId != null) {
				sender.setHeader(P2pTransferTool.SESSION_ID_HEADER, sessionId);
				P2pConnSession session = findSession(receiverPacket);
				// The peer's crypto is attached only when the request was encrypted and its
				// session is found. Otherwise this method sets no crypto attribute, and
				// handleWrite turns encryption off.
				if (receiverPacket.isNeedEncrypt() && session != null) {
					sender.setAttribute(ATTR_CRYPTO, session.getRemoteTransferCrypto());
				}
			}
			return sender;
		}
	}

	private static class P2pUdpActionProtocolHandler extends HMPActionProtocolHandler {

		P2pUdpActionProtocolHandler(HMPResponseSenderFactory responseSenderFactory, ServiceActionManager actionManager,
				String waitKeyprex) {
			// Every port's handler uses P2pActionCrypto for packet bodies.
			super(responseSenderFactory, actionManager, new P2pActionCrypto(), waitKeyprex);
		}

		@Override
		protected boolean handleWrite(ProtocolContext ctx) throws Exception {
			if (ctx.getMessage() instanceof HMPAppPacket) {
				HMPAppPacket packet = (HMPAppPacket) ctx.getMessage();
				Object sessionId = packet.getAttribute(P2pTransferTool.SESSION_ID_ATTRIBUTE);
				// A tsi header that is already set takes precedence over the attribute.
				if (sessionId != null && packet.getHeaderValue(P2pTransferTool.SESSION_ID_HEADER) == null) {
					packet.setHeader(P2pTransferTool.SESSION_ID_HEADER, sessionId.toString());
				}
				Object crypto = packet.getAttribute(ATTR_CRYPTO);
				// A missing crypto or a PlainCryptoFactory turns encryption off. Any other value
				// must be a CryptoFactory or a CommonCrypto for P2pActionCrypto to work.
				if (crypto == null || crypto instanceof PlainCryptoFactory) {
					packet.setNeedEncrypt(false);
				}
			}
			return super.handleWrite(ctx);
		}

		@Override
		protected void dispatch(CommunicationHandle handle, HMPAppPacket packet) {
			if (handle instanceof MulticastUdpSocketHandle) {
				// Multicast handles supply the local address here so that findSession can read the
				// local port.
				packet.setLocalAddress(((MulticastUdpSocketHandle) handle).getLocalAddress());
			}
			P2pConnSession session = findSession(packet);
			if (session != null) {
				// Any packet that names a known session refreshes that session's activity time.
				session.updateActiveMills();
			}
			// A send id of 0 bypasses the inherited dispatch and runs the action found by its name
			// through P2pTcpActionProtocolHandler.runAction.
			if (packet.getSendId() == 0) {
				P2pTcpActionProtocolHandler.runAction(actionGetter.getAction(packet.getActionName()), packet);
			} else {
				super.dispatch(handle, packet);
			}
		}
	}

	private static class P2pActionCrypto implements HMPActionCrypto {

		@Override
		public ByteBuffer encrypt(ByteBuffer dataBuf, String actionName, ProtocolContext ctx) throws Exception {
			Object crypto = ctx.getAttribute(ATTR_CRYPTO);
			// A CryptoFactory encrypts the buffer itself. Anything else is cast to CommonCrypto,
			// so an unsupported type throws ClassCastException.
			if (crypto instanceof CryptoFactory) {
				return ((CryptoFactory) crypto).encrypt(dataBuf);
			}
			// Consumes the buffer's remaining bytes.
			byte[] data = new byte[dataBuf.remaining()];
			dataBuf.get(data);
			return ByteBuffer.wrap(((CommonCrypto) crypto).encrypt(data));
		}

		@Override
		public ByteBuffer decrypt(ByteBuffer encryptBuffer, String actionName, ProtocolContext ctx) throws Exception {
			byte[] data = new byte[encryptBuffer.remaining()];
			encryptBuffer.get(data);
			// Peers encrypt data for this host with the crypto built from its own transfer key, so
			// decryption ignores the action name and the context.
			return ByteBuffer.wrap(P2pContextUtil.getContext().getLocalHost().getTransferCrypto().decryptToBytes(data, 0,
					data.length));
		}
	}

}
