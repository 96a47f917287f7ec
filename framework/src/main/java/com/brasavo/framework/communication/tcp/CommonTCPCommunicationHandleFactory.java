/*
 * Builds a communication handle for each MINA session it is given. The handle's chain runs the HMP
 * action layer, then TcpFrameProtocolHandler, then RootWriteProtocolHandler. The action layer
 * encrypts only when a CryptoFactory was supplied. Bytes finally leave through SessionHandle.write
 * onto the session. Every handle uses the timeout pool passed in, so handles created with the same
 * pool share it.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.hmp.HMPActionProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPAppXProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;

import java.io.IOException;
import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * HMP over TCP 的句柄：处理器链为 HMP 动作层、{@link TcpFrameProtocolHandler}、{@link RootWriteProtocolHandler}。
 */
public class CommonTCPCommunicationHandleFactory implements TCPCommunicationHandleFactory {

	private final CryptoFactory cryptoFactory;

	/**
	 * @param cryptoFactory 报文加密，null 为不加密
	 */
	public CommonTCPCommunicationHandleFactory(CryptoFactory cryptoFactory) {
		this.cryptoFactory = cryptoFactory;
	}

	@Override
	public CommunicationHandle createCommunicationHandle(IoSession session,
			HMPResponseSenderFactory responseSenderFactory, ServiceActionGetter actionGetter,
			TimeoutObjectPool timeoutObjectPool) {
		// The name joins the session id and remote address; it names the handle and is also passed
		// to the action layer, where the encrypting variant takes it as waitKeyprex.
		String name = "TCP_" + session.getId() + "_" + session.getRemoteAddress();
		ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
		if (cryptoFactory == null) {
			chain.appendNextProtocolHandler(new HMPActionProtocolHandler(responseSenderFactory, actionGetter, null, name));
		} else {
			chain.appendNextProtocolHandler(
					new HMPAppXProtocolHandler(responseSenderFactory, actionGetter, name, cryptoFactory));
		}
		// The append order is the layer order: the action layer first and the root writer last.
		chain.appendNextProtocolHandler(new TcpFrameProtocolHandler());
		chain.appendNextProtocolHandler(new RootWriteProtocolHandler());
		SessionHandle handle = new SessionHandle(name, session);
		handle.setTimeoutObjectPool(timeoutObjectPool);
		handle.setProtocolHandlerChain(chain);
		return handle;
	}

	/**
	 * 写到一个 MINA 会话的句柄；关闭句柄即关闭会话。
	 */
	private static class SessionHandle extends CommunicationHandle {
		private final IoSession session;

		SessionHandle(String name, IoSession session) {
			super(name);
			this.session = session;
		}

		@Override
		protected void doStart() throws IOException {
		}

		@Override
		protected void doShutdown() throws IOException {
			// close(true) closes the session at once, without waiting for queued writes.
			session.close(true);
		}

		@Override
		public void write(ByteArrayPacket packet, SocketAddress target) throws IOException {
			// Writing to a session that is no longer connected fails with an IOException naming
			// the handle.
			if (!session.isConnected()) {
				throw new IOException(getName() + " is closed!");
			}
			// Copies just the packet's slice into a new array, so the wrapped buffer holds exactly
			// those bytes.
			byte[] bytes = new byte[packet.getByteArrayLength()];
			System.arraycopy(packet.getByteArray(), packet.getByteArrayOffset(), bytes, 0, bytes.length);
			session.write(IoBuffer.wrap(bytes));
		}
	}
}
