/*
 * STAND-IN for the carpark cloud server, which cannot be had here. It is not the cloud: it answers,
 * on 127.0.0.1 only, what the carpark's cloud link sends (written from the client's code in
 * cloud.DefaultCarparkCloudConnection, CloudCometConnection, CloudDataProtocol and
 * CloudSyncDataJob), for one cloud car park id and API key that the test gives it:
 * the connect-address request, the comet connection test and connect frame, heartbeat and token
 * requests, the upload of sync records and pictures; and it pushes request frames (cloud messages)
 * to the client on its comet poll; it records the path of every request and each frame. It makes
 * its own RSA key pair; the client trusts it only when a test's own call puts publicKey() in place
 * of the key built into CloudConnectTransferCrypto.
 */
package cloud.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudStandIn implements AutoCloseable {

	/** A frame received from the client: its command and its data, decrypted and read as JSON. */
	public static final class Frame {
		public final String cmd;
		public final Object data;

		Frame(String cmd, Object data) {
			this.cmd = cmd;
			this.data = data;
		}
	}

	private static final Gson GSON = new Gson();

	private final String carparkId;
	private final String signKey;
	private final KeyPair keys;
	private final byte[] connKey = new byte[32];
	private final String token;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final BlockingQueue<String> pushed = new LinkedBlockingQueue<String>();
	/** every frame the client sent, in order; pictures as "uploadPic" with the picture's path */
	public final List<Frame> received = new CopyOnWriteArrayList<Frame>();
	/** the path of every request the client made, in order */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public CloudStandIn(String carparkId, String signKey) throws Exception {
		this.carparkId = carparkId;
		this.signKey = signKey;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		keys = g.generateKeyPair();
		SecureRandom random = new SecureRandom();
		random.nextBytes(connKey);
		token = HexFormat.of().formatHex(random.generateSeed(16));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(executor);
		server.createContext("/core/gateway/carpark/obtianConnectAddress", x -> handle(x, this::connectAddress));
		server.createContext("/core/webclient/comet/transferconn", x -> handle(x, this::connect));
		server.createContext("/core/webclient/comet/conn/" + token, x -> handle(x, this::comet));
		server.createContext("/core/remote/gateway/rpc/transfer/invoke/", x -> handle(x, this::invoke));
		server.createContext("/core/common/carpark/uploadPic.do", x -> handle(x, this::uploadPic));
		server.start();
	}

	public String domain() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public PublicKey publicKey() {
		return keys.getPublic();
	}

	/** Queues a request frame (a cloud message) for the client's next comet poll. */
	public void push(String cmd, Object data) {
		pushed.add(frame(cmd, "push-" + System.nanoTime(), data, true));
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private interface Handler {
		String answer(HttpExchange x, String body) throws Exception;
	}

	private void handle(HttpExchange x, Handler h) throws IOException {
		String answer;
		int code = 200;
		requests.add(x.getRequestURI().getPath());
		try {
			answer = h.answer(x, new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		} catch (Exception ex) {
			answer = "ERROR:" + ex.getMessage();
			code = 500;
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	/** vc and vb (vc encrypted with the public key): answers "connectHost=..." encrypted with the private key. */
	private String connectAddress(HttpExchange x, String body) throws Exception {
		Map<String, String> q = query(x);
		String vc = new String(rsa(Cipher.DECRYPT_MODE, keys.getPrivate(), unb64(q.get("vb"))), StandardCharsets.UTF_8);
		if (!vc.equals(q.get("vc"))) {
			return "ERROR:vb";
		}
		return b64(rsa(Cipher.ENCRYPT_MODE, keys.getPrivate(), ("connectHost=" + domain()).getBytes(StandardCharsets.UTF_8)));
	}

	/** The connection test answers SUCCESS; a connect frame gets the connect answer. */
	private String connect(HttpExchange x, String body) throws Exception {
		String connParam = query(x).get("connParam");
		if ("testConn".equals(connParam)) {
			return "SUCCESS";
		}
		JsonObject o = JsonParser.parseString(connParam).getAsJsonObject();
		checkSign(o);
		if (!"connect".equals(str(o, "cmd")) || !carparkId.equals(str(o, "id"))) {
			return "ERROR:UNKNOWN_CARPARK";
		}
		byte[] data = rsa(Cipher.DECRYPT_MODE, keys.getPrivate(), unb64(str(o, "data")));
		received.add(new Frame("connect", GSON.fromJson(new String(data, StandardCharsets.UTF_8), Object.class)));
		Map<String, Object> answer = success();
		answer.put("token", token);
		answer.put("tokenTimeoutMins", "60");
		answer.put("connKey", b64(connKey));
		answer.put("requestPath", "/core/webclient/comet/conn/" + token);
		answer.put("uploadDataDomains", domain());
		answer.put("uploadPicDomains", domain());
		answer.put("uploadPicMethod", "2");
		return frame("connect.response", str(o, "msgId"), answer, false);
	}

	/** Comet: an empty post waits for a pushed frame; a frame is a request to answer or a response. */
	private String comet(HttpExchange x, String body) throws Exception {
		if (body.isEmpty()) {
			String frame = pushed.poll(10, TimeUnit.SECONDS);
			return frame == null ? "" : frame;
		}
		Frame f = read(body);
		Map<String, Object> answer = success();
		if (f.cmd.endsWith(".response")) {
			return "";
		} else if (f.cmd.equals("carparkRemoteService.heartBeat")) {
			answer.put("serverSystemMills", String.valueOf(System.currentTimeMillis()));
		} else if (f.cmd.equals("carparkRemoteService.obtainToken")) {
			answer.put("token", token);
			answer.put("tokenTimeoutMins", "60");
		} else {
			answer = failure("404", "unsupported: " + f.cmd);
		}
		return frame(f.cmd + ".response", msgId(body), answer, true);
	}

	/** The data gateway: sync records are taken; other commands are not served here. */
	private String invoke(HttpExchange x, String body) throws Exception {
		if (!x.getRequestURI().getPath().endsWith("/" + token)) {
			return frame("invoke.response", msgId(body), failure("1000", "token invalid"), true);
		}
		Frame f = read(body);
		Map<String, Object> answer = f.cmd.equals("carparkSyncDataService.syncRecord") ? success()
				: failure("404", "unsupported: " + f.cmd);
		return frame(f.cmd + ".response", msgId(body), answer, true);
	}

	/** p, t, r and s = MD5(p t r signKey); one file whose field name is its path, encrypted. */
	private String uploadPic(HttpExchange x, String body) throws Exception {
		Map<String, String> q = query(x);
		if (!token.equals(q.get("t")) || !md5(q.get("p") + q.get("t") + q.get("r") + signKey).equals(q.get("s"))) {
			return frame("uploadPic.response", "pic-" + System.nanoTime(), failure("1000", "sign or token invalid"), true);
		}
		String type = x.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		Map<String, Object> answer = success();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int n = part.indexOf("name=\"");
			int head = part.indexOf("\r\n\r\n");
			if (n < 0 || head < 0 || part.indexOf("filename=") < 0) {
				continue;
			}
			String field = part.substring(n + 6, part.indexOf('"', n + 6));
			String path = new String(serpent(false, unb64(field)), StandardCharsets.UTF_8);
			int size = part.length() - head - 6;
			received.add(new Frame("uploadPic", path + " " + size));
			answer.put(field + "Result", "SUCCESS");
			answer.put(field + "ServerPath", "/pics/" + path);
		}
		return frame("uploadPic.response", "pic-" + System.nanoTime(), answer, true);
	}

	private Frame read(String body) throws Exception {
		JsonObject o = JsonParser.parseString(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))
				.getAsJsonObject();
		checkSign(o);
		String data = str(o, "data");
		Object value = data == null ? null
				: GSON.fromJson(new String(serpent(false, unb64(data)), StandardCharsets.UTF_8), Object.class);
		Frame f = new Frame(str(o, "cmd"), value);
		received.add(f);
		return f;
	}

	private static String msgId(String body) {
		return str(JsonParser.parseString(body).getAsJsonObject(), "msgId");
	}

	/** A frame from the cloud: data encrypted with the connection key, or with the private key when rsa. */
	private String frame(String cmd, String msgId, Object data, boolean serpent) {
		byte[] json = GSON.toJson(data).getBytes(StandardCharsets.UTF_8);
		String d;
		try {
			d = b64(serpent ? serpent(true, json) : rsa(Cipher.ENCRYPT_MODE, keys.getPrivate(), json));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		String nonce = Long.toHexString(System.nanoTime());
		JsonObject o = new JsonObject();
		o.addProperty("id", carparkId);
		o.addProperty("name", "carpark");
		o.addProperty("cmd", cmd);
		o.addProperty("msgId", msgId);
		o.addProperty("nonce", nonce);
		o.addProperty("data", d);
		o.addProperty("sign", sign(carparkId, "carpark", cmd, msgId, nonce, d));
		return o.toString();
	}

	private void checkSign(JsonObject o) {
		String sign = sign(str(o, "id"), str(o, "name"), str(o, "cmd"), str(o, "msgId"), str(o, "nonce"), str(o, "data"));
		if (!sign.equals(str(o, "sign"))) {
			throw new IllegalArgumentException("SIGN_ERROR");
		}
	}

	private String sign(String id, String name, String cmd, String msgId, String nonce, String data) {
		return md5(id + "&" + name + "&" + cmd + "&" + msgId + "&" + nonce + "&" + data + "&" + signKey);
	}

	private static Map<String, Object> success() {
		return failure("0", "SUCCESS");
	}

	private static Map<String, Object> failure(String code, String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("responseCode", code);
		m.put("responseMsg", msg);
		return m;
	}

	private static String str(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	private static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static byte[] unb64(String s) {
		return Base64.getUrlDecoder().decode(s);
	}

	/** RSA with PKCS#1 padding, in blocks of the key's size (less 11 bytes when encrypting). */
	private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		int size = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		int block = mode == Cipher.ENCRYPT_MODE ? size - 11 : size;
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += block) {
			out.write(c.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}

	/** Serpent, ECB, PKCS#7 padding, with the connection key. */
	private byte[] serpent(boolean encrypt, byte[] data) throws Exception {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(new SerpentEngine(), new PKCS7Padding());
		c.init(encrypt, new KeyParameter(connKey));
		byte[] out = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, out, 0);
		n += c.doFinal(out, n);
		return java.util.Arrays.copyOf(out, n);
	}
}
