/*
 * Supplies the reply object that HMPAppPacket.createResponse returns for a received packet.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.ResponseSender;


/**
 * 为收到的 HMP 包创建应答。
 */
public interface HMPResponseSenderFactory {

	ResponseSender createResponseSender(HMPAppPacket receiverPacket);
}
