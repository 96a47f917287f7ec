/*
 * STAND-IN for the default product's lane display (wlyk_lcd_net_screen_driver; the device cannot be had here),
 * written from what the carpark's WlykLaneDisplayAction sends. A UDP device on one loopback address of its own at
 * port 5100 (the port the action fixes): a plain DatagramSocket under the framework's own protocol classes of the
 * carpark's LAN UDP link (HMP frames, UDP frame mark 1004, encrypted with the link's key, which a test hands it),
 * answering to the sender's port. It answers the heartbeat with its version, and records and acknowledges each
 * request for its configuration (setDisplayConfig), volume (setVolume), text and voice (displayAndPlay); other
 * requests are recorded and refused.
 */
package com.brasavo.stubs;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPAppXProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.communication.udp.UDPFrameXProtocolHandler;
import com.brasavo.framework.communication.udp.UDPKeyGetter;
import com.brasavo.framework.communication.udp.UDPResponseSenderFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LaneDisplay implements Closeable {

	public static final int PORT = 5100;

	private static final String VERSION = "stand-in-1.0";

	private static final String ACTION_NAME = "/ParkingDisplayLanLaneHandleAction";

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "lane-display-timer");
		t.setDaemon(true);
		return t;
	});

	private final Handle handle;

	private final AtomicInteger heartbeats = new AtomicInteger();

	/** each request but the heartbeat: its headers, "op" among them */
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	public LaneDisplay(InetAddress address, Key key) throws IOException {
		HMPServiceActionManager actions = new HMPServiceActionManager();
		actions.register(ACTION_NAME, this::serve);
		handle = new Handle(new DatagramSocket(new InetSocketAddress(address, PORT)));
		Map<String, String> conf = new HashMap<String, String>();
		conf.put("ack.timeout.mills", "1000");
		conf.put("resend.times", "2");
		handle.setConfig(conf);
		handle.setTimeoutObjectPool(new Pool());
		ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
		chain.appendNextProtocolHandler(new HMPAppXProtocolHandler(new UDPResponseSenderFactory(handle), actions,
				handle.getName(), new SymmetricCryptoFactory(new UDPKeyGetter(key))));
		chain.appendNextProtocolHandler(new UDPFrameXProtocolHandler(1004));
		chain.appendNextProtocolHandler(new RootWriteProtocolHandler());
		handle.setProtocolHandlerChain(chain);
		handle.start();
	}

	private void serve(Receiver request) throws Exception {
		String op = request.getHeaderValue("op");
		ResponseSender response = request.createResponse();
		response.setHeader("respCode", "SUCCESS");
		if ("heartbeat".equals(op)) {
			heartbeats.incrementAndGet();
			response.setHeader("version", VERSION);
		} else {
			Map<String, String> headers = new HashMap<String, String>();
			for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				headers.put(name, request.getHeaderValue(name));
			}
			requests.add(headers);
			if (!"setDisplayConfig".equals(op) && !"setVolume".equals(op) && !"displayAndPlay".equals(op)) {
				response.setHeader("respCode", "UNSUPPORTED");
				response.setHeader("respMsg", "op not supported: " + op);
			}
		}
		response.doResponse(null, null);
	}

	/** the heartbeats answered */
	public int getHeartbeats() {
		return heartbeats.get();
	}

	/** the requests of one op received so far, each as its headers (line1..3, voice, eventType ...) */
	public List<Map<String, String>> getRequests(String op) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : requests) {
			if (op.equals(r.get("op"))) {
				list.add(r);
			}
		}
		return list;
	}

	@Override
	public void close() throws IOException {
		handle.shutdown();
		timer.shutdownNow();
	}

	/** the device's UDP port for the framework's protocol classes */
	private static final class Handle extends CommunicationHandle {
		private final DatagramSocket socket;

		Handle(DatagramSocket socket) {
			super("lane-display-" + socket.getLocalSocketAddress());
			this.socket = socket;
		}

		@Override
		protected void doStart() {
			Thread t = new Thread(() -> {
				DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
				while (!socket.isClosed()) {
					try {
						socket.receive(p);
						receive(new ByteBufferPacket(ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength())), p.getSocketAddress()),
								p.getSocketAddress());
					} catch (IOException closed) {
						return;
					}
				}
			}, getName());
			t.setDaemon(true);
			t.start();
		}

		@Override
		protected void doShutdown() {
			socket.close();
		}

		@Override
		public void write(ByteArrayPacket packet, SocketAddress target) throws IOException {
			socket.send(new DatagramPacket(packet.getByteArray(), packet.getByteArrayOffset(), packet.getByteArrayLength(), target));
		}
	}

	/** the waits for acknowledgements and answers that the framework's handle keeps */
	private final class Pool implements TimeoutObjectPool {
		private final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();

		@Override
		public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit) {
			if (map.putIfAbsent(key, obj) != null) {
				return false;
			}
			timer.schedule(() -> {
				if (map.remove(key, obj) && callback != null) {
					try {
						callback.onTimeout(key, obj);
					} catch (Exception ignored) {
					}
				}
			}, timeout, unit);
			return true;
		}

		@Override
		public boolean restTimeout(Object key, long timeout, TimeUnit unit) {
			throw new UnsupportedOperationException("the handle resets no wait");
		}

		@Override
		public Object removeObject(Object key) {
			return map.remove(key);
		}

		@Override
		public Object getObject(Object key) {
			return map.get(key);
		}

		@Override
		public int getObjectsSize() {
			return map.size();
		}
	}
}
