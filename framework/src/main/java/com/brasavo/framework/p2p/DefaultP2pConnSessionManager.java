/*
 * Keeps peer sessions that finished their handshake in a concurrent map keyed by remote address,
 * session id and local port, and supplies a periodic job that ages them. addP2pSession registers a
 * close listener so a session leaves the map when it closes, and getP2pSession rebuilds the same
 * key to look up incoming packets. The job reads the P2pContext clock. It closes
 * DefaultP2pConnSession instances idle for more than 30 s and sends a signed heartbeat to those
 * idle for more than 10 s. A signed SUCCESS reply to that heartbeat refreshes the session's
 * activity time.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.JobTask;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.p2p.action.P2pHeartbeatAction;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 以{@link P2pSessionId}管理会话。检查任务关闭30秒无活动的UDP会话，给10秒无活动的UDP会话发送心跳。
 */
public class DefaultP2pConnSessionManager implements P2pConnSessionManager {

	private static final long SESSION_TIMEOUT_MILLS = 30 * 1000L;

	private static final long HEARTBEAT_IDLE_MILLS = 10 * 1000L;

	private final Map<P2pSessionId, P2pConnSession> sessionMap = new ConcurrentHashMap<P2pSessionId, P2pConnSession>();

	@Override
	public void addP2pSession(P2pConnSession session) {
		// Both session addresses must be InetSocketAddress, or the casts throw ClassCastException.
		// The key uses the session's own local port, which is what lookups pass as acceptPort.
		final P2pSessionId key = new P2pSessionId((InetSocketAddress) session.getRemoteAddress(), session.getSessionId(),
				((InetSocketAddress) session.getLocalAddress()).getPort());
		sessionMap.put(key, session);
		// The two-argument remove deletes the entry only while it still maps to this session, so
		// closing an old session does not evict a newer one stored under the same key.
		session.addP2pConnSessionCloseListener((s, reason) -> sessionMap.remove(key, s));
	}

	@Override
	public P2pConnSession getP2pSession(SocketAddress remoteAddress, String sessionId, int acceptPort) {
		// A non-IP address cannot form a key, so the lookup yields null.
		if (!(remoteAddress instanceof InetSocketAddress)) {
			return null;
		}
		return sessionMap.get(new P2pSessionId((InetSocketAddress) remoteAddress, sessionId, acceptPort));
	}

	@Override
	public void closeAllSession() {
		// Closes a snapshot of the values; each close runs the listener that removes its own
		// entry, and clear then drops whatever is left.
		for (P2pConnSession s : new ArrayList<P2pConnSession>(sessionMap.values())) {
			s.close();
		}
		sessionMap.clear();
	}

	@Override
	public JobTask getCheckConnectJob() {
		return new JobTask() {
			@Override
			protected void doRun() throws Exception {
				long now = P2pContextUtil.getContext().currentTimeMillis();
				for (P2pConnSession s : new ArrayList<P2pConnSession>(sessionMap.values())) {
					// Only DefaultP2pConnSession exposes getActiveMills here, so other session
					// types and already closed sessions are skipped.
					if (!(s instanceof DefaultP2pConnSession) || s.isClosed()) {
						continue;
					}
					long idle = now - ((DefaultP2pConnSession) s).getActiveMills();
					// Both tests are strict: an idle time of 12000 ms sends a heartbeat, 31000 ms
					// closes with CLOSE_TIMEOUT, and exactly 30000 ms still only sends a
					// heartbeat.
					if (idle > SESSION_TIMEOUT_MILLS) {
						((DefaultP2pConnSession) s).close(P2pConnSession.CLOSE_TIMEOUT);
					} else if (idle > HEARTBEAT_IDLE_MILLS) {
						sendHeartbeat(s);
					}
				}
			}
		};
	}

	private void sendHeartbeat(final P2pConnSession session) throws Exception {
		RequestSender sender = P2pContextUtil.getContext().getP2PUDPConnectionFactory().createUdpRequestSender(session);
		// The action name is the first value of P2pHeartbeatAction's ActionMapping annotation, and
		// header e carries the wall-clock send time rather than the context clock.
		sender.setRequestActionName(P2pHeartbeatAction.class.getAnnotation(ActionMapping.class).value()[0]);
		sender.setHeader("e", String.valueOf(System.currentTimeMillis()));
		P2pTransferTool.setSign(sender, session.getLocalSignKey());
		sender.doRequest(new SendCallback() {
			@Override
			public void onException(Throwable exception) {
			}

			@Override
			public void onCompleted() {
			}
		}, new ReceiveCallback() {
			@Override
			public void doReceiver(Receiver receiver, int sendId) throws Exception {
				// Only a SUCCESS reply whose signature checks against the session refreshes
				// activity. Send errors and wait timeouts are ignored, so a silent peer keeps
				// aging until the 30 s timeout closes it.
				if ("SUCCESS".equals(receiver.getHeaderValue("c")) && P2pTransferTool.checkSign(receiver, session)) {
					session.updateActiveMills();
				}
			}

			@Override
			public void onWaitTimeout() throws Exception {
			}

			@Override
			public long getWaitTimeoutMills() {
				return 5000L;
			}
		});
	}

}
