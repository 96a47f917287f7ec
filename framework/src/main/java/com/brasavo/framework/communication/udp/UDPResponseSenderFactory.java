/*
 * Builds response senders for requests received over UDP. The handle is either fixed at
 * construction or looked up by port on every call. Each sender carries the request's remote send
 * id, and routing attributes chosen by the request's source type.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;


/**
 * 经收到请求的 UDP 句柄发回应答。经云端代理来的包（MSG_FROM_SOURCE_TYPE 为 2）的应答仍走该代理，
 * 其余来源类型的应答不走代理。
 */
public class UDPResponseSenderFactory implements HMPResponseSenderFactory {

	/**
	 * Set only by the first constructor; the second constructor leaves it null and relies on the
	 * port lookup.
	 */
	private CommunicationHandle handle;
	private int port;
	private UDPEndpoint udpEndpoint;

	public UDPResponseSenderFactory(CommunicationHandle handle) {
		this.handle = handle;
	}

	/**
	 * 句柄在端点绑定完成后才存在，因此在创建应答时按端口查找。
	 */
	public UDPResponseSenderFactory(int port, UDPEndpoint udpEndpoint) {
		this.port = port;
		this.udpEndpoint = udpEndpoint;
	}

	@Override
	public ResponseSender createResponseSender(HMPAppPacket receiverPacket) {
		CommunicationHandle h = handle != null ? handle : udpEndpoint.getCommunicationHandle(port);
		if (h == null) {
			throw new IllegalStateException("No UDP handle on port " + port);
		}
		HMPSender sender = new HMPSender(h, receiverPacket);
		sender.setRemoteSendId(receiverPacket.getRemoteSendId());
		Object revType = receiverPacket.getAttribute("MSG_FROM_SOURCE_TYPE");
		// Source type 2 copies the proxy entry when one is present. Any other Integer type sets
		// NO_CLOUD_PROXY to true. A missing or non-Integer type sets neither attribute.
		if (revType instanceof Integer) {
			if (((Integer) revType).intValue() == 2) {
				Object entry = receiverPacket.getAttribute("USE_CLOUD_PROXY_ENTRY");
				if (entry != null) {
					sender.setAttribute("USE_CLOUD_PROXY_ENTRY", entry);
				}
			} else {
				sender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			}
		}
		return sender;
	}
}
