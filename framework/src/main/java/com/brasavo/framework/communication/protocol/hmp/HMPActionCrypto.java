/*
 * Both methods get the action name, empty when the packet has none, and the context of the current
 * read or write.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.ProtocolContext;

import java.nio.ByteBuffer;

/**
 * 按动作名选择加解密的 HMP 报文加密。
 */
public interface HMPActionCrypto {

	ByteBuffer encrypt(ByteBuffer dataBuf, String actionName, ProtocolContext ctx) throws Exception;

	ByteBuffer decrypt(ByteBuffer encryptBuffer, String actionName, ProtocolContext ctx) throws Exception;
}
