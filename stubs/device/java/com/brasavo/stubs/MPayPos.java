/*
 * STAND-IN for the MPay POS payment terminal (the device cannot be had here), written from what the MPay POS part
 * (018_evrovex, mpaypos.MPayPosAction and MpayPosProtocol) sends and reads. The carpark connects to the terminal's
 * TCP port (the equipment's ip and port); each message either way is one UTF-8 JSON line ended by 0x0A. A
 * "ping-test" is answered with the line PING TEST SUCCESS, a "cancel" with responseCode 00, and a sale ("card-sale",
 * "qr-sale", "sale") is declined (responseCode 05) unless a test's own call has set the terminal approving: then its
 * tranType and uniqueTranNumber come back with a card result (a QR result for "qr-sale", with the amount) as the
 * JSON text that the part reads, under a trace number of the terminal's own and the terminal's date and time. Each
 * sale request is recorded for a test.
 */
package com.brasavo.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MPayPos implements Closeable {

	private final ServerSocket server;

	private final List<JsonObject> sales = new CopyOnWriteArrayList<JsonObject>();

	private final AtomicInteger trace = new AtomicInteger();

	private volatile boolean approving;

	/** listens on a free port of the given address */
	public MPayPos(InetAddress address) throws IOException {
		server = new ServerSocket(0, 50, address);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s), "mpay-pos-conn");
					c.setDaemon(true);
					c.start();
				} catch (IOException closed) {
					return;
				}
			}
		}, "mpay-pos");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() > 0) {
					out.write((answer(JsonParser.parseString(line).getAsJsonObject()) + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException closed) {
			// the carpark closed the connection
		}
	}

	private String answer(JsonObject request) {
		String tranType = request.get("tranType").getAsString();
		if (tranType.equals("ping-test")) {
			return "PING TEST SUCCESS";
		}
		JsonObject response = new JsonObject();
		response.addProperty("tranType", tranType);
		response.addProperty("responseCode", "00");
		if (tranType.endsWith("sale")) {
			sales.add(request);
			if (!approving) {
				response.addProperty("responseCode", "05");
				response.addProperty("responseMessage", "DECLINED");
				return response.toString();
			}
			LocalDateTime now = LocalDateTime.now();
			JsonObject result = new JsonObject();
			result.addProperty("traceNumber", String.format("%06d", trace.incrementAndGet()));
			result.addProperty("transactionDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
			result.addProperty("transactionTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
			if (tranType.equals("qr-sale")) {
				result.addProperty("amountMYR", request.get("amount").getAsString());
			}
			response.addProperty("uniqueTranNumber", request.get("uniqueTranNumber").getAsString());
			response.addProperty("responseMessage", "APPROVED");
			response.addProperty(tranType.equals("qr-sale") ? "qrResponse" : "cardResponse", result.toString());
		}
		return response.toString();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** whether the sales that follow are approved (they are declined until a test sets it) */
	public void setApproving(boolean approving) {
		this.approving = approving;
	}

	/** the sale requests received so far */
	public List<JsonObject> getSales() {
		return sales;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
