/*
 * Adds nothing to HMPUDPFrameProtocolHandler; its only constructor passes the mark straight
 * through.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.protocol.hmp.HMPUDPFrameProtocolHandler;

/**
 * 广播收发所用的 UDP 帧层，帧格式同 {@link HMPUDPFrameProtocolHandler}，以构造时的标记区分。
 */
public class UDPFrameXProtocolHandler extends HMPUDPFrameProtocolHandler {

	public UDPFrameXProtocolHandler(int mark) {
		super(mark);
	}
}
