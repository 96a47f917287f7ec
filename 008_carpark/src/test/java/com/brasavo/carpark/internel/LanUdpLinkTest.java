/*
 * Checks that startUdpLinks creates the LAN connection factories only once their ports are
 * configured. It then sends a heartbeat over loopback from the broadcast link to the LAN port and
 * reads the reply's respCode header. Cleanup sits in finally, so a failed assertion still destroys
 * the context and clears the global.
 */
package com.brasavo.carpark.internel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brasavo.carpark.conn.udp.net.LanHeartBeatHandleAction;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LanUdpLinkTest {

	/**
	 * Without LAN ports no link starts; with them, the broadcast port's link reaches the LAN port's heartbeat
	 * action on 127.0.0.1, which answers that this host is not deployed yet.
	 */
	@Test
	void lanLinksStartOnlyOnTheirPortsAndAnswerEachOther() throws Exception {
		DefaultServiceContext context = new DefaultServiceContext(null);
		ServiceUtil.setServiceContext(context);
		try {
			context.startUdpLinks();
			// No port properties are set yet, so all three factories, the carpark one included,
			// stay null.
			assertNull(context.getLanUdpConnectionFactory());
			assertNull(context.getLanBroadCastUdpConnectionFactory());
			assertNull(context.getCarparkUdpConnectionFactory());

			context.getConfig().setProperty("lan.udp.port", String.valueOf(freePort()));
			context.getConfig().setProperty("lan.broadcast.port", String.valueOf(freePort()));
			// Both port properties are set before this second call.
			context.startUdpLinks();
			RequestSender sender = context.getLanBroadCastUdpConnectionFactory()
					.createConnection(new InetSocketAddress("127.0.0.1", context.getLanUdpPort())).createRequest();
			sender.setRequestActionName(LanHeartBeatHandleAction.ACTION_NAME);
			sender.setHeader("op", "heartbeat");
			final CompletableFuture<String> respCode = new CompletableFuture<String>();
			sender.doRequest(null, new ReceiveCallback() {
				public void doReceiver(Receiver receiver, int sendId) {
					respCode.complete(receiver.getHeaderValue("respCode"));
				}

				public void onWaitTimeout() {
					respCode.complete("timeout");
				}

				public long getWaitTimeoutMills() {
					return 5000;
				}
			});
			// The reply is expected to be RESP_CODE_NOT_FULLY_STATRED. If no reply arrives, the
			// callback completes with "timeout" after 5 seconds and the assertion fails. get
			// itself waits at most 10 seconds.
			assertEquals("RESP_CODE_NOT_FULLY_STATRED", respCode.get(10, TimeUnit.SECONDS));
		} finally {
			context.destroy();
			ServiceUtil.setServiceContext(null);
		}
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free port. The socket is closed right away so a link can
		// bind that port.
		DatagramSocket s = new DatagramSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}
}
