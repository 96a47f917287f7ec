/*
 * STAND-IN for MPay's QR payment API (the server cannot be had here), written from what the MPay part (018_evrovex,
 * mpay.MPayCodePayTask) posts: JSON bodies to <base url>api/qrcontroller/doQRSale, doQRCheckStatus and doQRCancel,
 * each answered 200 with a JSON body. A sale and a status query are answered in progress (code "99", with the QR and
 * MPay transaction ids), a cancel with code "00". Each request's path is recorded for a test.
 */
package com.brasavo.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class MPayApi implements Closeable {

	private final HttpServer server;

	private final List<String> paths = new CopyOnWriteArrayList<String>();

	/** listens on a free port of the loopback address */
	public MPayApi() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/qrcontroller/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			paths.add(path);
			exchange.getRequestBody().readAllBytes();
			byte[] body = (path.endsWith("/doQRCancel") ? "{\"transaction_response_code\":\"00\"}"
					: "{\"transaction_response_code\":\"99\",\"qr_transaction_id\":\"QR1\",\"mpay_transaction_id\":\"MP1\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** the base url that the carpark's MPay setting names */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** the paths of the requests received so far */
	public List<String> getPaths() {
		return paths;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
