/*
 * One path serves both reverse-connect check-in and ordinary session traffic: any op other than
 * handshake goes to P2pConnectionAction.dispatch. A handshake must arrive on a live session with a
 * valid signature. Its five headers form a WaitReverseConnectSessionKey, and the pool entry under
 * that key must be an ObjectCreateCallback, which then receives the session.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pTransferTool;
import com.brasavo.framework.p2p.WaitReverseConnectSessionKey;

/**
 * 反向连接：对端按本端的请求连接回来后以op=handshake报到，本端把会话交给等待它的回调；
 * 其他op交给会话上的ServiceAction
 */
@ActionMapping("/p2pReverseConnectAction")
public class P2pReverseConnectAction implements SyncRunAction {

	@SuppressWarnings("unchecked")
	@Override
	public void service(Receiver request) throws Exception {
		if (!"handshake".equals(request.getHeaderValue("op"))) {
			P2pConnectionAction.dispatch(request);
			return;
		}
		P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
		if (session == null) {
			return;
		}
		if (!P2pTransferTool.checkSign(request, session)) {
			P2pTransferTool.doSimpleResponse(request, "SIGN_ERROR", "签名错误", session.getLocalSignKey());
			return;
		}
		// The src* headers fill the peer fields and the dest* headers the local ones, so the
		// waiter must have registered its key in that same orientation.
		WaitReverseConnectSessionKey key = new WaitReverseConnectSessionKey(request.getHeaderValue("srcAppid"),
				request.getHeaderValue("srcAppName"), request.getHeaderValue("destAppid"),
				request.getHeaderValue("destAppName"), request.getHeaderValue("connectId"));
		Object callback = P2pContextUtil.getContext().getTimeoutObjectPool().getObject(key);
		if (!(callback instanceof ObjectCreateCallback)) {
			P2pTransferTool.doSimpleResponse(request, "NOT_FOUND", "没有等待的连接", session.getLocalSignKey());
			return;
		}
		// The reply is sent before the callback runs, so a failing callback cannot stop the
		// SUCCESS answer.
		P2pTransferTool.doSimpleResponse(request, "SUCCESS", "SUCCESS", session.getLocalSignKey());
		((ObjectCreateCallback<P2pConnSession>) callback).createSuccess(session);
	}

}
