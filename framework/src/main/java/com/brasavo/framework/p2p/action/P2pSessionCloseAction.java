/*
 * Closes the session named by a signed close request. Requests without a live session or a valid
 * signature are ignored with no reply. A DefaultP2pConnSession is closed with CLOSE_REMOTE as the
 * reason; other session types use plain close.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.p2p.DefaultP2pConnSession;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pTransferTool;

/**
 * 对端通知关闭会话
 */
@ActionMapping("/p2pSessionCloseAction")
public class P2pSessionCloseAction implements SyncRunAction {

	@Override
	public void service(Receiver request) throws Exception {
		P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
		if (session == null || !P2pTransferTool.checkSign(request, session)) {
			return;
		}
		if (session instanceof DefaultP2pConnSession) {
			((DefaultP2pConnSession) session).close(P2pConnSession.CLOSE_REMOTE);
		} else {
			session.close();
		}
	}

}
