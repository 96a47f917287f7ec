/*
 * Receives each frame that WizarPosProtocol.parse has fully assembled and checked.
 */
package com.evrovex.carparking.fragment.wizarPos;

import org.apache.mina.core.session.IoSession;

public interface WizarPosPacketHandler {
	public void handle(WizarPosPacket packet, IoSession session);
}
