/*
 * Stateless CryptoFactory whose two methods return the very buffer they receive, so one shared
 * instance serves every caller.
 */
package com.brasavo.framework.communication.protocol;

import java.nio.ByteBuffer;

/**
 * 不加密。
 */
public class PlainCryptoFactory implements CryptoFactory {

	private static final PlainCryptoFactory instance = new PlainCryptoFactory();

	public static PlainCryptoFactory getInstance() {
		return instance;
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer unencryptBuffer) {
		return unencryptBuffer;
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer) {
		return encryptBuffer;
	}
}
