/*
 * Serves as the single MINA IoHandler of a shared connector and passes each session event to the
 * IoHandler stored in that session's HANDLER_ATTRIBUTE, so each connection can run its own logic.
 * The lookup is repeated on every event, so the attribute can be set or replaced while the session
 * lives. Events on sessions without such a handler are dropped, except exceptions, which close the
 * session.
 */
package com.brasavo.framework.communication.tcp;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * 共用连接器的 IoHandler：把每个会话的事件转给会话属性 BRASAVO_TCPCONNECTIOHANLER 中的 IoHandler
 * （连接时在 IoSessionInitializer 中设置）；没有时丢弃消息，出错则关闭会话。
 */
public class DispathConnectIoHandler extends IoHandlerAdapter {

	public static final String HANDLER_ATTRIBUTE = "BRASAVO_TCPCONNECTIOHANLER";

	private static IoHandler handler(IoSession session) {
		Object h = session.getAttribute(HANDLER_ATTRIBUTE);
		// A missing attribute, or a value that is not an IoHandler, counts as no handler.
		return h instanceof IoHandler ? (IoHandler) h : null;
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		// Passed on only if the attribute is already present at creation, as when the session
		// initializer sets it.
		IoHandler h = handler(session);
		if (h != null) {
			h.sessionCreated(session);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		IoHandler h = handler(session);
		if (h != null) {
			h.sessionOpened(session);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		IoHandler h = handler(session);
		if (h != null) {
			h.sessionClosed(session);
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		IoHandler h = handler(session);
		if (h != null) {
			h.sessionIdle(session, status);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		IoHandler h = handler(session);
		if (h != null) {
			h.exceptionCaught(session, cause);
		} else {
			// With no handler to deal with the error, the session is closed at once.
			session.close(true);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IoHandler h = handler(session);
		if (h != null) {
			h.messageReceived(session, message);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		IoHandler h = handler(session);
		if (h != null) {
			h.messageSent(session, message);
		}
	}
}
