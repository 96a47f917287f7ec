/*
 * Builds the action registry used for TCP point-to-point sessions and forwards business requests
 * on a session to the ServiceAction stored on that session. P2pReverseConnectAction also calls
 * dispatch for every op other than handshake. A request with no live session is dropped without a
 * reply. A session with no dispatch action gets a method-not-found reply signed with the local
 * key.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pTransferTool;

/**
 * 会话上的业务请求：交给会话属性{@link P2pTransferTool#DISPATCH_SERVICE_ACTION}中的ServiceAction处理
 */
@ActionMapping("/P2pReverseProxyAction")
public class P2pConnectionAction implements SyncRunAction {

	/**
	 * Built once when the class loads. getServiceActionManager always returns this same instance.
	 */
	private static final ServiceActionManager serviceActionManager = new HMPServiceActionManager();

	static {
		// Registers four actions, each under its ActionMapping path. The handshake and dig-hole
		// actions are not registered in this manager.
		serviceActionManager.register(new P2pConnectionAction());
		serviceActionManager.register(new P2pReverseConnectAction());
		serviceActionManager.register(new P2pHeartbeatAction());
		serviceActionManager.register(new P2pSessionCloseAction());
	}

	/**
	 * @return TCP点对点会话使用的服务管理器
	 */
	public static ServiceActionManager getServiceActionManager() {
		return serviceActionManager;
	}

	@Override
	public void service(Receiver request) throws Exception {
		dispatch(request);
	}

	static void dispatch(Receiver request) throws Exception {
		P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
		// With no live session the request is dropped silently.
		if (session == null) {
			return;
		}
		Object action = session.getAttribute(P2pTransferTool.DISPATCH_SERVICE_ACTION);
		// The session's action runs on the current thread, and its exceptions propagate to the
		// caller.
		if (action instanceof ServiceAction) {
			((ServiceAction) action).service(request);
		} else {
			P2pTransferTool.doSimpleResponse(request, "RESP_CODE_METHOD_NOTFOUND", "暂不支持的操作", session.getLocalSignKey());
		}
	}

}
