/*
 * An HMP packet that sends itself over a MINA TCP session. The action handler encodes the packet,
 * the frame handler wraps the bytes, and the write result is reported asynchronously to the send
 * callback. Requests and replies share one send path, and the reply constructor copies the
 * request's action name, remote send id and encryption flag.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.tcp.TcpFrameProtocolHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * 经MINA TCP会话发出的HMP请求或应答：以actionProtocolHandler编包，frameProtocolHandler加帧头后写出
 */
public class P2pMinaSender extends HMPAppPacket implements RequestSender, ResponseSender {

	private final IoSession ioSession;

	private final TcpFrameProtocolHandler frameProtocolHandler;

	private final P2pTcpActionProtocolHandler actionProtocolHandler;

	/**
	 * 请求
	 */
	public P2pMinaSender(IoSession ioSession, TcpFrameProtocolHandler frameProtocolHandler,
			P2pTcpActionProtocolHandler actionProtocolHandler) {
		this.ioSession = ioSession;
		this.frameProtocolHandler = frameProtocolHandler;
		this.actionProtocolHandler = actionProtocolHandler;
		if (ioSession != null) {
			// Without an IoSession the remote address stays unset, and any send throws.
			this.remoteAddress = ioSession.getRemoteAddress();
		}
	}

	/**
	 * 对收到的包的应答，沿用其动作名和加密方式
	 */
	public P2pMinaSender(IoSession ioSession, HMPAppPacket receiverPacket, TcpFrameProtocolHandler frameProtocolHandler,
			P2pTcpActionProtocolHandler actionProtocolHandler) {
		this(ioSession, frameProtocolHandler, actionProtocolHandler);
		this.actionName = receiverPacket.getActionName();
		this.remoteSendId = receiverPacket.getRemoteSendId();
		this.needEncrypt = receiverPacket.isNeedEncrypt();
	}

	@Override
	public void doRequest(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		send(sendCallback, receiveCallback);
	}

	@Override
	public void doResponse(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		send(sendCallback, receiveCallback);
	}

	private void send(final SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		// Fails before encoding if the session is missing, disconnected or closing.
		if (ioSession == null || !ioSession.isConnected() || ioSession.isClosing()) {
			throw new IOException("Connection has been closed!");
		}
		ByteBuffer frame;
		try {
			// The receive callback is passed to encode; if the write later fails, cancelWait is
			// called for this sender.
			ByteBuffer packet = actionProtocolHandler.encode(this, receiveCallback);
			// The encoded buffer is copied into an array because the frame encoder takes a byte
			// range.
			byte[] bytes = new byte[packet.remaining()];
			packet.get(bytes);
			frame = frameProtocolHandler.encode(bytes, 0, bytes.length);
		} catch (Exception ex) {
			// Encoding errors surface as an IOException that keeps the original exception as its
			// cause.
			throw new IOException("encode p2p packet error! " + ex.getMessage(), ex);
		}
		final boolean waiting = receiveCallback != null;
		// The listener runs when MINA completes the write, possibly on an IO thread, so callbacks
		// should not assume they run on the caller's thread.
		ioSession.write(IoBuffer.wrap(frame)).addListener(future -> {
			Throwable ex = ((WriteFuture) future).getException();
			// A write that finished without an exception but was not written is treated as a
			// closed connection.
			if (ex == null && !((WriteFuture) future).isWritten()) {
				ex = new IOException("Connection has been closed!");
			}
			if (ex != null) {
				if (waiting) {
					actionProtocolHandler.cancelWait(this);
				}
				if (sendCallback != null) {
					sendCallback.onException(ex);
				}
			} else if (sendCallback != null) {
				sendCallback.onCompleted();
			}
		});
	}

}
