/*
 * Turns one MINA session into an HMP connection and acts as that session's IoHandler, stored under
 * a session attribute. Incoming buffers are cut into frames by a per-connection
 * TcpFrameProtocolHandler, and each frame goes to a CommunicationHandle built by the factory.
 * Requests and responses go out as HMPSender objects on the same handle. Action lookup tries this
 * connection's registrations first, then the default getter, then the built-in heartbeat. An
 * explicit close, a closed session, a caught exception or a malformed frame each shut down the
 * handle.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * 一条 MINA 会话上的 HMP 连接，主动连出的和接受进来的都是它。两端都可以请求对方的动作：
 * 本连接上 {@link #register} 的动作优先，其次是创建时给的动作表；心跳动作 /TCPServerHeartbeat 总会应答。
 */
public class TCPRemoteConnection extends IoHandlerAdapter implements TCPConnection, Client, HMPResponseSenderFactory {

	/**
	 * This action name is answered even when neither register nor the default getter provides it.
	 */
	static final String HEARTBEAT_ACTION = "/TCPServerHeartbeat";

	/**
	 * The heartbeat replies with an empty response: null for both arguments.
	 */
	private static final ServiceAction HEARTBEAT = request -> request.createResponse().doResponse(null, null);

	private final IoSession session;
	private final CommunicationHandle handle;
	private final HMPServiceActionManager actions = new HMPServiceActionManager();
	/**
	 * Each connection needs its own parser, because the parser keeps partial frames between
	 * messageReceived calls; a shared parser would mix bytes from different streams.
	 */
	private final TcpFrameProtocolHandler frameParser = new TcpFrameProtocolHandler();
	/**
	 * The field is volatile so readers on other threads see the latest time. It starts at
	 * construction time, so a new connection that has received nothing yet does not look long
	 * idle.
	 */
	private volatile long lastReceiveTime = System.currentTimeMillis();

	public TCPRemoteConnection(IoSession session, TCPCommunicationHandleFactory handleFactory,
			final ServiceActionGetter defaultActions, TimeoutObjectPool timeoutObjectPool) throws IOException {
		this.session = session;
		// Example: for /TCPServerHeartbeat with nothing registered and no default action, the
		// lookup yields HEARTBEAT. If it was registered on this connection, the registered action
		// wins.
		ServiceActionGetter getter = actionName -> {
			ServiceAction a = actions.getAction(actionName);
			if (a == null && defaultActions != null) {
				a = defaultActions.getAction(actionName);
			}
			if (a == null && HEARTBEAT_ACTION.equals(actionName)) {
				a = HEARTBEAT;
			}
			return a;
		};
		// The attribute is set only after the handle has started, so the dispatching handler finds
		// this connection only once its handle is running.
		this.handle = handleFactory.createCommunicationHandle(session, this, getter, timeoutObjectPool);
		handle.start();
		session.setAttribute(DispathConnectIoHandler.HANDLER_ATTRIBUTE, this);
	}

	@Override
	public RequestSender createRequest() throws IOException {
		// Unlike createClientRequest, this method refuses to build a sender once the session or
		// the handle is down.
		if (!isConnected()) {
			throw new IOException("Connection is closed! " + getRemoteAddress());
		}
		return new HMPSender(handle, session.getRemoteAddress());
	}

	@Override
	public RequestSender createClientRequest() {
		return new HMPSender(handle, session.getRemoteAddress());
	}

	@Override
	public ResponseSender createResponseSender(HMPAppPacket receiverPacket) {
		return new HMPSender(handle, receiverPacket);
	}

	@Override
	public boolean isConnected() {
		// The connection counts as connected only while the session is connected and the handle is
		// started.
		return session.isConnected() && handle.isStart();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return session.getRemoteAddress();
	}

	@Override
	public void register(String actionName, ServiceAction action) {
		actions.register(actionName, action);
	}

	@Override
	public void close() throws IOException {
		handle.shutdown();
	}

	/**
	 * @return 最后一次收到数据的时间，毫秒
	 */
	public long getLastReceiveTime() {
		return lastReceiveTime;
	}

	@Override
	public void messageReceived(IoSession s, Object message) throws Exception {
		// The timestamp is updated before parsing, so even a partial frame counts as received
		// data.
		lastReceiveTime = System.currentTimeMillis();
		IoBuffer buf = (IoBuffer) message;
		// Each parse call takes at most one frame. Result 0 means more bytes are needed, and the
		// parser keeps them; 1 means a frame is ready; anything else means a bad header. Example:
		// a buffer holding one and a half frames delivers the first frame, and the next iteration
		// returns 0 while keeping the remaining half.
		while (buf.hasRemaining()) {
			ParseDataResult result = frameParser.parse(buf);
			if (result.getResult() == 0) {
				break;
			} else if (result.getResult() != 1) {
				handle.getLogger().warning("Wrong frame from " + getRemoteAddress() + ", the connection is closed.");
				close();
				break;
			}
			// The frame body is wrapped as a packet whose source is the remote address, and passed
			// to the handle.
			handle.receive(new ByteBufferPacket(ByteBuffer.wrap((byte[]) result.getMessage()), getRemoteAddress()),
					getRemoteAddress());
		}
	}

	@Override
	public void sessionClosed(IoSession s) throws Exception {
		handle.shutdown();
	}

	@Override
	public void exceptionCaught(IoSession s, Throwable cause) throws Exception {
		// Errors are logged only at FINE level, and the connection is then closed.
		handle.getLogger().log(Level.FINE, "TCP connection error: " + getRemoteAddress(), cause);
		close();
	}
}
