/*
 * An action that does nothing: receiving the probe is its whole effect, and as a SyncRunAction it
 * runs inline.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;

/**
 * 打洞探测：收到即表示NAT映射已打通，传输层的ACK即为应答，无需业务处理
 */
@ActionMapping("/p2pDigHoleAction")
public class P2pDigHoleAction implements SyncRunAction {

	@Override
	public void service(Receiver request) throws Exception {
	}

}
