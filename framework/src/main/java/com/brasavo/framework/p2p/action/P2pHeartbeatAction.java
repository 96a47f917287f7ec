/*
 * Answers a heartbeat on a live session. It verifies the request with the session's remote sign
 * key, refreshes the activity time, and replies SUCCESS signed with the local key. A bad signature
 * gets SIGN_ERROR and leaves the activity time unchanged. A request with no session is dropped
 * unanswered.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pTransferTool;

/**
 * 会话心跳：刷新会话活动时间并应答SUCCESS
 */
@ActionMapping("/p2pHeartbeatAction")
public class P2pHeartbeatAction implements SyncRunAction {

	@Override
	public void service(Receiver request) throws Exception {
		P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
		if (session == null) {
			return;
		}
		if (!P2pTransferTool.checkSign(request, session)) {
			P2pTransferTool.doSimpleResponse(request, "SIGN_ERROR", "签名错误", session.getLocalSignKey());
			return;
		}
		session.updateActiveMills();
		P2pTransferTool.doSimpleResponse(request, "SUCCESS", "SUCCESS", session.getLocalSignKey());
	}

}
