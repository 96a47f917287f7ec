/*
 * Whole-buffer encryption hook, and both directions may throw any exception.
 */
package com.brasavo.framework.communication.protocol;

import java.nio.ByteBuffer;

/**
 * 报文加解密。
 */
public interface CryptoFactory {

	ByteBuffer encrypt(ByteBuffer unencryptBuffer) throws Exception;

	ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception;
}
