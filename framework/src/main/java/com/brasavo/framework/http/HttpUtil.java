/*
 * Every doRequest, doJsonRquest and uploadFile overload fills in its missing arguments and ends in
 * the ten-argument doRequest. That method rewrites the URL, picks a proxy, opens and configures
 * the connection, and writes a body through writeMultipart or writeBody. It then reads the
 * response through readBody into the callback. toValues, toFormString and charsetOf do the shared
 * value handling. The two volatile static fields, the URL rewriter and the cached socket factory,
 * are the only state shared across requests and threads.
 */
package com.brasavo.framework.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Synchronous HTTP requests over java.net.
 * <p>
 * A request is a GET unless it carries data: with files it is a multipart/form-data POST (the
 * parameters as form fields), with post data a POST of that text (the parameters then go into the
 * query string), with parameters only a form-urlencoded POST. Parameter and header values may be a
 * String, a String[] or a Collection (one entry per element), or anything else by its toString.
 * <p>
 * The URL passes through the {@link UrlResolution} set here; with no proxy given,
 * {@link HttpProxy} picks one. Over https every certificate and host name is accepted. A status
 * of 400 or more fails the request with an IOException, unless the callback's onHeaders declined
 * the body. A timeout of 0 or less means the default (10 s to connect, 20 s to read).
 */
public class HttpUtil {

	/**
	 * Used for every encoded parameter, post body and multipart header, and as the fallback when a
	 * response names no charset.
	 */
	private static final String CHARSET = "UTF-8";

	private static final int DEFAULT_CONNECT_TIMEOUT_MILLS = 10000;

	private static final int DEFAULT_READ_TIMEOUT_MILLS = 20000;

	/**
	 * doRequest reads it once into a local, so a concurrent setUrlResolution cannot swap it
	 * between the null check and the call.
	 */
	private static volatile UrlResolution urlResolution;

	private static volatile SSLSocketFactory trustAllSocketFactory;

	private static final HostnameVerifier allHostsVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * A file sent in a multipart request: its form field name, its file name and its content.
	 */
	public static abstract class FileEntry {
		private final String fieldName;
		private final String fileName;

		protected FileEntry(String fieldName, String fileName) {
			this.fieldName = fieldName;
			this.fileName = fileName;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getFileName() {
			return fileName;
		}

		/**
		 * @return a new stream over the content; the caller closes it
		 */
		public abstract InputStream getInputStream() throws IOException;
	}

	/**
	 * The multipart file name is the file's own name without its directories, and each
	 * getInputStream call opens a new stream on the file.
	 */
	public static class LocalFileEntry extends FileEntry {
		private final File file;

		public LocalFileEntry(String fieldName, File file) {
			super(fieldName, file.getName());
			this.file = file;
		}

		public File getFile() {
			return file;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}
	}

	/**
	 * Hands back the stream given to the constructor on every call, so the content can be read
	 * through only once.
	 */
	public static class InputStreamFileEntry extends FileEntry {
		private final InputStream inputStream;

		public InputStreamFileEntry(String fieldName, String fileName, InputStream inputStream) {
			super(fieldName, fileName);
			this.inputStream = inputStream;
		}

		@Override
		public InputStream getInputStream() {
			return inputStream;
		}
	}

	/**
	 * Takes effect for all later requests from any thread; null turns rewriting off.
	 */
	public static void setUrlResolution(UrlResolution resolution) {
		urlResolution = resolution;
	}

	public static UrlResolution getUrlResolution() {
		return urlResolution;
	}

	/**
	 * @return a callback that returns the body as text, in the charset the response names
	 *         (UTF-8 when it names none)
	 */
	public static HttpResponseDataCallback<String> createSimpleStringCallback() {
		// onHeaders replaces the UTF-8 default before any bytes arrive, and bytes are decoded only
		// in onComplete, so a multibyte character split across two blocks still decodes whole.
		// Each instance keeps its own buffer, so it serves a single request.
		return new HttpResponseDataCallback<String>() {
			private final ByteArrayOutputStream out = new ByteArrayOutputStream();
			private Charset charset = Charset.forName(CHARSET);

			@Override
			public boolean onHeaders(HttpResponse response) {
				charset = charsetOf(response.getContentType());
				return true;
			}

			@Override
			public boolean callback(byte[] data, int offset, int length) {
				out.write(data, offset, length);
				return true;
			}

			// Failures reach the caller through the exception doRequest rethrows.
			@Override
			public void onException(Throwable ex) {
			}

			@Override
			public String onComplete() {
				return new String(out.toByteArray(), charset);
			}
		};
	}

	/**
	 * Timeouts of 0 mean the defaults. With no files and no post data, the parameters go as a form
	 * POST, or the request is a GET when they are null or empty.
	 */
	public static String doRequest(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam) throws Exception {
		return doRequest(requestUrl, headMap, postParam, 0, 0, null);
	}

	public static String doRequest(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			int connectTimeoutMills, int readTimeoutMills) throws Exception {
		return doRequest(requestUrl, headMap, postParam, connectTimeoutMills, readTimeoutMills, null);
	}

	public static String doRequest(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			int connectTimeoutMills, int readTimeoutMills, Proxy proxy) throws Exception {
		return doRequest(requestUrl, headMap, postParam, null, null, null, createSimpleStringCallback(),
				connectTimeoutMills, readTimeoutMills, proxy);
	}

	public static <R> R doRequest(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			Map<String, String> fileMap, String postData, HttpResponseCallback<R> callback) throws Exception {
		return doRequest(requestUrl, headMap, postParam, fileMap, null, postData, callback, 0, 0, null);
	}

	public static <R> R doRequest(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			Map<String, String> fileMap, String postData, HttpResponseCallback<R> callback,
			int connectTimeoutMills, int readTimeoutMills) throws Exception {
		return doRequest(requestUrl, headMap, postParam, fileMap, null, postData, callback,
				connectTimeoutMills, readTimeoutMills, null);
	}

	public static <R> R doRequest(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			Map<String, String> fileMap, String postData, HttpResponseCallback<R> callback,
			int connectTimeoutMills, int readTimeoutMills, Proxy proxy) throws Exception {
		return doRequest(requestUrl, headMap, postParam, fileMap, null, postData, callback,
				connectTimeoutMills, readTimeoutMills, proxy);
	}

	/**
	 * @param fileMap form field name to local file path, or null
	 * @param contentType the type of postData; null means "text/plain;charset=UTF-8"
	 * @param callback receives the response; null to ignore it (the result is then null)
	 * @return what the callback's onComplete returns
	 */
	public static <R> R doRequest(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			Map<String, String> fileMap, String contentType, String postData, HttpResponseCallback<R> callback,
			int connectTimeoutMills, int readTimeoutMills, Proxy proxy) throws Exception {
		HttpURLConnection conn = null;
		try {
			// An empty fileMap counts as no upload, so the request falls through to the post-data
			// or form branch.
			boolean upload = fileMap != null && !fileMap.isEmpty();
			UrlResolution resolution = urlResolution;
			// The rewriter sees the URL before any query string is added, and the caller's proxy
			// rather than one HttpProxy may pick below.
			if (resolution != null)
				requestUrl = resolution.resolution(requestUrl, upload ? 1 : 0, proxy);
			String form = toFormString(postParam);
			if (postData != null && !upload && form.length() > 0)
				requestUrl += (requestUrl.indexOf('?') == -1 ? '?' : '&') + form;
			// The proxy is chosen for the final URL, query included.
			if (proxy == null)
				proxy = HttpProxy.getProxy(requestUrl);
			URL url = new URL(requestUrl);
			conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(getTrustAllSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(allHostsVerifier);
			}
			// A timeout of 0 or -5 becomes 10000 ms to connect and 20000 ms to read.
			conn.setConnectTimeout(connectTimeoutMills > 0 ? connectTimeoutMills : DEFAULT_CONNECT_TIMEOUT_MILLS);
			conn.setReadTimeout(readTimeoutMills > 0 ? readTimeoutMills : DEFAULT_READ_TIMEOUT_MILLS);
			conn.setUseCaches(false);
			if (headMap != null) {
				for (Map.Entry<String, ?> e : headMap.entrySet()) {
					// Nameless headers are skipped. Each value is added as its own header line, so
					// {"Accept": ["a", "b"]} sends two Accept headers.
					if (e.getKey() == null || e.getKey().length() == 0)
						continue;
					for (String value : toValues(e.getValue()))
						conn.addRequestProperty(e.getKey(), value);
				}
			}
			if (upload) {
				// The random 64-bit hex suffix makes it unlikely that the boundary text occurs
				// inside a file's bytes.
				String boundary = "----HttpUtilBoundary" + Long.toHexString(new SecureRandom().nextLong());
				// Set before writeMultipart opens the output stream, since request headers cannot
				// change once the request has started.
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				writeMultipart(conn, boundary, postParam, fileMap);
			} else if (postData != null) {
				// Post data takes priority over form parameters, which were already moved into the
				// URL above.
				conn.setRequestProperty("Content-Type", contentType != null ? contentType : "text/plain;charset=" + CHARSET);
				writeBody(conn, postData.getBytes(CHARSET));
			} else if (form.length() > 0) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
				writeBody(conn, form.getBytes(CHARSET));
			}
			// For a GET this sends the request; in every case it waits for the status, and a
			// connect or read timeout throws here.
			int code = conn.getResponseCode();
			HttpResponse response = new DefaultHttpResponse(conn.getHeaderFields(), code, conn.getResponseMessage(),
					conn.getContentLengthLong(), conn.getContentEncoding(), conn.getContentType());
			// With no callback the body is still read and discarded by readBody, so an error
			// status still throws.
			boolean readBody = callback == null || callback.onHeaders(response);
			if (readBody) {
				// The error text comes from getErrorStream through readError, because
				// getInputStream itself throws for such codes.
				if (code >= 400)
					throw new IOException("HTTP error code: " + code + ", " + readError(conn));
				InputStream in = conn.getInputStream();
				try {
					readBody(in, response, callback);
				} finally {
					in.close();
				}
			} else if (code >= 400) {
				// A declined error body is still drained and closed; its text is dropped and no
				// exception is thrown.
				readError(conn);
			} else {
				conn.getInputStream().close();
			}
		} catch (Throwable ex) {
			// Any failure, Errors included, disconnects and reaches the callback's onException,
			// then is rethrown. Non-Exception throwables are wrapped to fit the method's throws
			// clause, and onComplete is never called.
			if (conn != null)
				conn.disconnect();
			if (callback != null)
				callback.onException(ex);
			if (ex instanceof Exception)
				throw (Exception) ex;
			throw new Exception(ex.getMessage(), ex);
		}
		// Reached only on success; with no callback the result is null.
		return callback == null ? null : callback.onComplete();
	}

	/**
	 * Posts a JSON text ("application/json;charset=UTF-8") and returns the response's text.
	 */
	public static String doJsonRquest(String requestUrl, Map<String, ?> headMap, String json) throws Exception {
		return doJsonRquest(requestUrl, headMap, json, 0, 0, null);
	}

	public static String doJsonRquest(String requestUrl, Map<String, ?> headMap, String json, Proxy proxy) throws Exception {
		return doJsonRquest(requestUrl, headMap, json, 0, 0, proxy);
	}

	public static String doJsonRquest(String requestUrl, Map<String, ?> headMap, String json,
			int connectTimeoutMills, int readTimeoutMills) throws Exception {
		return doJsonRquest(requestUrl, headMap, json, connectTimeoutMills, readTimeoutMills, null);
	}

	private static String doJsonRquest(String requestUrl, Map<String, ?> headMap, String json,
			int connectTimeoutMills, int readTimeoutMills, Proxy proxy) throws Exception {
		// A null json is sent as an empty body, so it is still a POST with post data rather than a
		// GET. No parameters are passed, so no query string is added.
		return doRequest(requestUrl, headMap, null, null, "application/json;charset=" + CHARSET, json == null ? "" : json,
				createSimpleStringCallback(), connectTimeoutMills, readTimeoutMills, proxy);
	}

	/**
	 * Posts local files (form field name to file path) with the parameters as form fields, and
	 * returns the response's text.
	 */
	public static String uploadFile(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			Map<String, String> fileMap, int connectTimeoutMills, int readTimeoutMills) throws Exception {
		return uploadFile(requestUrl, headMap, postParam, fileMap, connectTimeoutMills, readTimeoutMills, null);
	}

	public static String uploadFile(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			Map<String, String> fileMap, int connectTimeoutMills, int readTimeoutMills, Proxy proxy) throws Exception {
		// With a null or empty fileMap and no parameters, this becomes a plain GET.
		return doRequest(requestUrl, headMap, postParam, fileMap, null, null, createSimpleStringCallback(),
				connectTimeoutMills, readTimeoutMills, proxy);
	}

	/**
	 * A data callback gets raw blocks of up to 8192 bytes. A line callback gets lines without
	 * terminators, decoded in the response's charset. When either returns false, the rest of the
	 * body is left unread and dropped when the caller closes the stream.
	 */
	private static void readBody(InputStream in, HttpResponse response, HttpResponseCallback<?> callback) throws IOException {
		if (callback instanceof HttpResponseDataCallback<?>) {
			HttpResponseDataCallback<?> dataCallback = (HttpResponseDataCallback<?>) callback;
			byte[] data = new byte[8192];
			int len;
			while ((len = in.read(data)) != -1) {
				// Zero-length reads are not passed on.
				if (len > 0 && !dataCallback.callback(data, 0, len))
					break;
			}
		} else if (callback instanceof HttpResponseLineStringCallback<?>) {
			HttpResponseLineStringCallback<?> lineCallback = (HttpResponseLineStringCallback<?>) callback;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charsetOf(response.getContentType())));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!lineCallback.callback(line))
					break;
			}
		} else {
			// Any other callback, or none, gets no body; it is read to the end and thrown away.
			byte[] data = new byte[8192];
			while (in.read(data) != -1) {
			}
		}
	}

	/**
	 * Returns the error body as text, or the status message when there is no error stream. An
	 * IOException while reading becomes the returned text, so building the error message never
	 * throws.
	 */
	private static String readError(HttpURLConnection conn) {
		try {
			InputStream err = conn.getErrorStream();
			if (err == null)
				return conn.getResponseMessage();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] data = new byte[4096];
				int len;
				while ((len = err.read(data)) != -1)
					out.write(data, 0, len);
				return new String(out.toByteArray(), charsetOf(conn.getContentType()));
			} finally {
				err.close();
			}
		} catch (IOException ex) {
			return String.valueOf(ex);
		}
	}

	/**
	 * Fixed-length mode sends a Content-Length and streams the body without the connection
	 * buffering it.
	 */
	private static void writeBody(HttpURLConnection conn, byte[] body) throws IOException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static void writeMultipart(HttpURLConnection conn, String boundary, Map<String, ?> postParam,
			Map<String, String> fileMap) throws IOException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Chunked mode is used because the total size of the parts is not computed ahead.
		conn.setChunkedStreamingMode(8192);
		OutputStream out = conn.getOutputStream();
		try {
			// Plain form-data parts come first, one per value, then one part per file, then the
			// closing "--boundary--" line.
			if (postParam != null) {
				for (Map.Entry<String, ?> e : postParam.entrySet()) {
					if (e.getKey() == null || e.getKey().length() == 0)
						continue;
					for (String value : toValues(e.getValue())) {
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
								+ "\"\r\n\r\n").getBytes(CHARSET));
						out.write(value.getBytes(CHARSET));
						out.write("\r\n".getBytes(CHARSET));
					}
				}
			}
			for (Map.Entry<String, String> e : fileMap.entrySet()) {
				// The part's file name is the path's last segment. Its Content-Type comes from the
				// extension, so "/tmp/a.PNG" gives image/png, and an unknown extension gives
				// application/octet-stream.
				FileEntry entry = new LocalFileEntry(e.getKey(), new File(e.getValue()));
				String type = MimeType.getByFilename(entry.getFileName());
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getFieldName()
						+ "\"; filename=\"" + entry.getFileName() + "\"\r\nContent-Type: "
						+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(CHARSET));
				InputStream in = entry.getInputStream();
				try {
					byte[] data = new byte[8192];
					int len;
					while ((len = in.read(data)) != -1)
						out.write(data, 0, len);
				} finally {
					// Each file's stream is closed even if writing it fails.
					in.close();
				}
				out.write("\r\n".getBytes(CHARSET));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		} finally {
			out.close();
		}
	}

	/**
	 * Builds pairs in map order, skipping nameless keys and null values. {a: ["1", "2"], b: "x y"}
	 * gives "a=1&a=2&b=x+y", and null or empty params give "".
	 */
	private static String toFormString(Map<String, ?> params) throws UnsupportedEncodingException {
		StringBuilder sbr = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getKey() == null || e.getKey().length() == 0)
					continue;
				for (String value : toValues(e.getValue())) {
					if (sbr.length() > 0)
						sbr.append('&');
					sbr.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
				}
			}
		}
		return sbr.toString();
	}

	/**
	 * A null value gives an empty list, which drops the key; null elements are dropped; other
	 * objects contribute their toString.
	 */
	private static List<String> toValues(Object value) {
		List<String> values = new ArrayList<String>();
		if (value instanceof String[]) {
			for (String v : (String[]) value) {
				if (v != null)
					values.add(v);
			}
		} else if (value instanceof Collection<?>) {
			for (Object v : (Collection<?>) value) {
				if (v != null)
					values.add(v.toString());
			}
		} else if (value != null) {
			values.add(value.toString());
		}
		return values;
	}

	/**
	 * For "text/html; Charset=\"ISO-8859-1\"; x=y", the lowercase search finds "charset=", and the
	 * rest is cut at ';' and unquoted to ISO-8859-1 in its original case. A missing, unknown or
	 * malformed name gives UTF-8.
	 */
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			int x = contentType.toLowerCase().indexOf("charset=");
			if (x != -1) {
				String name = contentType.substring(x + 8).trim();
				int end = name.indexOf(';');
				if (end != -1)
					name = name.substring(0, end).trim();
				name = name.replace("\"", "");
				try {
					return Charset.forName(name);
				} catch (Exception ex) {
				}
			}
		}
		return Charset.forName(CHARSET);
	}

	private static SSLSocketFactory getTrustAllSocketFactory() throws Exception {
		// Two threads may each build a factory on first use; each is complete before it is
		// published through the volatile field, and the last one written is kept.
		SSLSocketFactory factory = trustAllSocketFactory;
		if (factory == null) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new SimpleX509TrustManager() }, new SecureRandom());
			factory = sslContext.getSocketFactory();
			trustAllSocketFactory = factory;
		}
		return factory;
	}
}
