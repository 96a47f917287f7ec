/*
 * An HMP action layer that sends every body, in both directions, through one CryptoFactory,
 * whatever the action or context.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;

import java.nio.ByteBuffer;

/**
 * 以一个 {@link CryptoFactory} 加解密全部动作的 HMP 动作层。
 */
public class HMPAppXProtocolHandler extends HMPActionProtocolHandler {

	public HMPAppXProtocolHandler(HMPResponseSenderFactory responseSenderFactory, ServiceActionGetter actionGetter,
			String waitKeyprex, final CryptoFactory cryptoFactory) {
		// Adapts the single CryptoFactory to the per-action HMPActionCrypto interface; actionName
		// and ctx are unused, so every action is encrypted the same way.
		super(responseSenderFactory, actionGetter, new HMPActionCrypto() {

			@Override
			public ByteBuffer encrypt(ByteBuffer dataBuf, String actionName, ProtocolContext ctx) throws Exception {
				return cryptoFactory.encrypt(dataBuf);
			}

			@Override
			public ByteBuffer decrypt(ByteBuffer encryptBuffer, String actionName, ProtocolContext ctx)
					throws Exception {
				return cryptoFactory.decrypt(encryptBuffer);
			}
		}, waitKeyprex);
	}
}
