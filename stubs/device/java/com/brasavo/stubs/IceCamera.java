/*
 * STAND-IN for the ICE IP plate camera (the device cannot be had here), written from what the carpark's
 * IceCameraTcpAction, IceCameraKeepAliveConnection and ICECameraUtil send. It serves the camera's two TCP ports
 * on one loopback address: the alarm port (8200) answers the alarm and keep-alive requests and carries the plate
 * frames that a test hands it; the operation port (8117) records each command (gate raise, serial data for the
 * display, ...) and acknowledges it, keeps the serial port settings that 20599 writes and answers 20601 with them
 * (20608). Frames are a 32-byte head of eight little-endian ints (length, type, status, channel, time, date, id,
 * level) and a body. Its HTTP port (8000) takes the time setting (/cgi-bin/set.cgi, key=time_setting, camera_date in
 * epoch seconds) and sets the camera's clock, which stamps its frames and plate captures.
 */
package com.brasavo.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

public class IceCamera implements Closeable {

	public static final int ALARM_PORT = 8200;

	public static final int OPT_PORT = 8117;

	/** gate raise on IO1 / IO2 */
	public static final int RAISE_GATE = 20581, RAISE_GATE_IO2 = 20791;

	public static final int HTTP_PORT = 8000;

	private static final int PLATE_RESULT = 8194, DEV_ID = 20627, SET_UART = 20599, GET_UART = 20601, UART_CONFIG = 20608;

	/** a command received on the operation port: its type and body */
	public static final class Command {
		public final int type;

		public final byte[] body;

		Command(int type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private final ServerSocket alarm;

	private final ServerSocket opt;

	private final List<Socket> alarmClients = new CopyOnWriteArrayList<Socket>();

	private final List<Command> commands = new CopyOnWriteArrayList<Command>();

	private final AtomicInteger serial = new AtomicInteger();

	private final HttpServer http;

	/** the two serial ports' settings as 20599 last wrote them (two 48-byte records and the tail) */
	private volatile byte[] uarts = new byte[136];

	/** the camera's clock: milliseconds ahead of this machine's, as the last time setting left it */
	private volatile long clockOffsetMillis;

	public IceCamera(InetAddress address) throws IOException {
		alarm = new ServerSocket(ALARM_PORT, 50, address);
		opt = new ServerSocket(OPT_PORT, 50, address);
		accept(alarm, true);
		accept(opt, false);
		http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
		http.createContext("/cgi-bin/set.cgi", exchange -> {
			// the setting comes as a posted form
			byte[] answer = set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
	}

	/** a setting through the HTTP port: "0" when done, "-1" for a key or value it does not take */
	private String set(String form) {
		String key = null, date = null;
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i), value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			if (name.equals("key")) {
				key = value;
			} else if (name.equals("camera_date")) {
				date = value;
			}
		}
		if (!"time_setting".equals(key) || date == null || !date.matches("\\d+")) {
			return "-1";
		}
		clockOffsetMillis = Long.parseLong(date) * 1000 - System.currentTimeMillis();
		return "0";
	}

	private void accept(ServerSocket server, boolean alarmPort) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s, alarmPort), "ice-camera-conn");
					c.setDaemon(true);
					c.start();
				} catch (IOException closed) {
					return;
				}
			}
		}, "ice-camera-" + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s, boolean alarmPort) {
		if (alarmPort) {
			alarmClients.add(s);
		}
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[32];
			while (true) {
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				int len = h.getInt(0), type = h.getInt(4);
				byte[] body = new byte[Math.max(0, len - 32)];
				in.readFully(body);
				if (alarmPort) {
					// alarm request (plain 4103, with password 4161, without picture 4167): answered; ACKs (4111) need none
					if (type == 4103 || type == 4161 || type == 4167) {
						write(socket, type + 1, h.getInt(12), new byte[0]);
					}
				} else {
					commands.add(new Command(type, body));
					if (type == SET_UART) {
						uarts = Arrays.copyOf(body, uarts.length);
					}
					write(socket, type == GET_UART ? UART_CONFIG : type + 1, 0, type == DEV_ID ? "ICE-STAND-IN".getBytes(StandardCharsets.US_ASCII)
							: type == GET_UART ? uarts : new byte[0]);
				}
			}
		} catch (IOException closed) {
			// the peer closed the connection
		} finally {
			alarmClients.remove(s);
		}
	}

	/** the camera's clock, in milliseconds since the epoch */
	private long now() {
		return System.currentTimeMillis() + clockOffsetMillis;
	}

	private void write(Socket s, int type, int channel, byte[] body) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(32 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(32 + body.length).putInt(type).putInt(1).putInt(channel).putInt((int) (now() / 1000))
				.putInt(0).putInt(0).putInt(0).put(body);
		OutputStream out = s.getOutputStream();
		synchronized (s) {
			out.write(b.array());
			out.flush();
		}
	}

	/**
	 * Sends a plate result (captured now, a new serial number) on every alarm connection.
	 * 
	 * @return the number of connections it went to
	 */
	public int pushPlate(String plate) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(0x170 + 160).order(ByteOrder.LITTLE_ENDIAN);
		LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault());
		b.position(0x8c);
		for (int v : new int[] { now.getYear(), now.getMonthValue(), now.getDayOfWeek().getValue(), now.getDayOfMonth(),
				now.getHour(), now.getMinute(), now.getSecond(), now.getNano() / 1000000 }) {
			b.putShort((short) v);
		}
		b.putInt(serial.incrementAndGet());
		b.putInt(0x16c, 1);
		b.position(0x170);
		b.put(plate.getBytes(StandardCharsets.UTF_8));
		int sent = 0;
		for (Socket s : alarmClients) {
			write(s, PLATE_RESULT, 1, b.array());
			sent++;
		}
		return sent;
	}

	public int getAlarmConnections() {
		return alarmClients.size();
	}

	/** the commands of the given type received so far */
	public List<Command> getCommands(int type) {
		List<Command> list = new ArrayList<Command>();
		for (Command c : commands) {
			if (c.type == type) {
				list.add(c);
			}
		}
		return list;
	}

	@Override
	public void close() throws IOException {
		http.stop(0);
		alarm.close();
		opt.close();
		for (Socket s : alarmClients) {
			s.close();
		}
	}
}
