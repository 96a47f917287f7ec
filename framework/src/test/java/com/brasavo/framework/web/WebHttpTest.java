/*
 * Runs the web layer inside Grizzly on a free loopback port. ActionFilter is mapped to every path
 * and dispatches through RequestActionManager to TestAction's methods under "/t", after an
 * interceptor that can refuse a request. A servlet mapped to "/" passes the request path to
 * manager.process, which serves files and templates. fetch returns a response's status with its
 * content type, and its body, even for error codes; HttpUtil's plain calls are used where an error
 * should throw.
 */
package com.brasavo.framework.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.servlet.WebappContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web framework on a Grizzly server on loopback (ActionFilter on every path, a servlet behind
 * it serving files through RequestActionManager.process), driven with HttpUtil.
 */
public class WebHttpTest {

	/**
	 * Static because TestAction.page and the interceptor both call it.
	 */
	static RequestActionManager manager;
	static HttpServer server;
	static String base;

	/**
	 * Prefix for every path in this class: hello is reached at /t/hello.action.
	 */
	@Action("/t")
	public static class TestAction {
		/**
		 * Writes the method and the "name" parameter; for example, a GET with name=张三 gives "GET
		 * hello 张三".
		 */
		@Path("/hello.action")
		public void hello(HttpServletRequest request, HttpServletResponse response) throws Exception {
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write(request.getMethod() + " hello " + request.getParameter("name"));
		}

		/**
		 * Echoes the request's content type, the first line of its body and the "q" parameter,
		 * separated by spaces.
		 */
		@Path("/json.action")
		public void json(HttpServletRequest request, HttpServletResponse response) throws Exception {
			BufferedReader reader = request.getReader();
			response.getWriter().write(request.getContentType() + " " + reader.readLine() + " " + request.getParameter("q"));
		}

		/**
		 * Puts a map and an Item bean into "items", so the template reads both map keys and bean
		 * getters. "title" holds markup that the test expects to be written out as is.
		 */
		@Path("/page.action")
		public void page(HttpServletRequest request, HttpServletResponse response) throws Exception {
			Map<String, Object> a = new HashMap<String, Object>();
			a.put("name", "a");
			a.put("count", 1200);
			request.setAttribute("title", "<b>车场</b>");
			request.setAttribute("items", Arrays.asList(a, new Item("b", 2)));
			request.setAttribute("show", Boolean.TRUE);
			manager.process("/manage/template/list.html", request, response);
		}

		/**
		 * Sleeps 1500 ms, longer than the 300 ms read timeout used against it.
		 */
		@Path("/slow.action")
		public void slow(HttpServletRequest request, HttpServletResponse response) throws Exception {
			Thread.sleep(1500);
			response.getWriter().write("late");
		}

		/**
		 * Throws, and the test expects a 500 status.
		 */
		@Path("/fail.action")
		public void fail(HttpServletRequest request, HttpServletResponse response) {
			throw new IllegalStateException("broken");
		}
	}

	/**
	 * Bean whose getters the template reads as name and count.
	 */
	public static class Item {
		private final String name;
		private final int count;

		Item(String name, int count) {
			this.name = name;
			this.count = count;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		manager = new RequestActionManager();
		manager.registerAction(TestAction.class);
		// Refuses /t/slow without a "key" parameter with 403 and returns false to stop the
		// request; every other request goes on.
		manager.addRequestRequestIntercepter(new RequestIntercepter() {
			@Override
			public boolean intercepter(HttpServletRequest request, HttpServletResponse response) throws Exception {
				if (manager.getRequestPath(request).startsWith("/t/slow") && request.getParameter("key") == null) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return false;
				}
				return true;
			}
		});
		ActionFilter filter = new ActionFilter();
		filter.setRequestActionManager(manager);
		WebappContext context = new WebappContext("test", "");
		context.addFilter("action", filter).addMappingForUrlPatterns(null, true, "/*");
		context.addServlet("static", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				manager.process(manager.getRequestPath(req), req, resp);
			}
		}).addMapping("/");
		server = new HttpServer();
		// Port 0 lets the system choose; listener.getPort() gives the bound port once the server
		// has started.
		NetworkListener listener = new NetworkListener("test", "127.0.0.1", 0);
		server.addListener(listener);
		server.start();
		context.deploy(server);
		base = "http://127.0.0.1:" + listener.getPort();
	}

	@AfterAll
	static void stop() {
		server.shutdownNow();
	}

	/** Status and body of a request, failing statuses included. */
	static String[] fetch(String path) throws Exception {
		// A holder, because the anonymous callback cannot assign a local variable.
		final AtomicReference<String> status = new AtomicReference<String>();
		String body = HttpUtil.doRequest(base + path, null, null, null, null, new HttpResponseDataCallback<String>() {
			StringBuilder sbr = new StringBuilder();

			// Records "code contentType", for example "200 text/css", and returns true only for
			// codes below 400.
			public boolean onHeaders(HttpResponse response) {
				status.set(response.getResponseCode() + " " + response.getContentType());
				return response.getResponseCode() < 400;
			}

			// Decodes each chunk as UTF-8 and appends it.
			public boolean callback(byte[] data, int offset, int length) {
				sbr.append(new String(data, offset, length, java.nio.charset.StandardCharsets.UTF_8));
				return true;
			}

			public void onException(Throwable ex) {
			}

			public String onComplete() {
				return sbr.toString();
			}
		}, 2000, 2000);
		return new String[] { status.get(), body };
	}

	@Test
	void actionGetsItsParametersByGetAndPost() throws Exception {
		// 张三 sent percent-encoded as UTF-8 in the query string.
		assertEquals("GET hello 张三", HttpUtil.doRequest(base + "/t/hello.action?name=%E5%BC%A0%E4%B8%89", null, null));
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		form.put("name", "李四");
		assertEquals("POST hello 李四", HttpUtil.doRequest(base + "/t/hello.action", null, form, 2000, 2000));
		form.clear();
		form.put("q", "1");
		// A JSON body with its own content type, plus q=1 as a parameter; the action answers with
		// all three.
		assertEquals("application/json;charset=UTF-8 {\"a\":1} 1",
				HttpUtil.doRequest(base + "/t/json.action", null, form, null, "application/json;charset=UTF-8", "{\"a\":1}",
						HttpUtil.createSimpleStringCallback(), 2000, 2000, null));
	}

	@Test
	void intercepterRefusesAndReadTimeoutFails() throws Exception {
		// Without "key", the interceptor answers 403.
		assertEquals("403", fetch("/t/slow.action")[0].substring(0, 3));
		// The plain doRequest turns the 403 into an IOException whose message starts with "HTTP
		// error code: 403".
		IOException ex = assertThrows(IOException.class, () -> HttpUtil.doRequest(base + "/t/slow.action", null, null));
		assertTrue(ex.getMessage().startsWith("HTTP error code: 403"));
		long start = System.currentTimeMillis();
		// With a key the action sleeps 1500 ms, so the 300 ms read timeout throws. The elapsed
		// time must stay under 1400 ms, which shows the call did not wait for the response.
		assertThrows(SocketTimeoutException.class, () -> HttpUtil.doRequest(base + "/t/slow.action?key=1", null, null, 2000, 300));
		assertTrue(System.currentTimeMillis() - start < 1400);
	}

	@Test
	void templatePageRendersAttributesLoopAndCondition() throws Exception {
		String[] page = fetch("/t/page.action");
		assertEquals("200 text/html;charset=UTF-8", page[0]);
		// The title is not escaped, the list renders in insertion order and "show" being true
		// prints "shown".
		assertEquals("<h1><b>车场</b></h1>\n<li>a:1200</li><li>b:2</li>\nshown\n", page[1]);
	}

	@Test
	void staticResourceWithMimeTypeAndFailures() throws Exception {
		String[] css = fetch("/css/site.css");
		assertEquals("200 text/css", css[0]);
		assertEquals("body { color: #123456; }\n", css[1]);
		// A missing file gives 404, and an action that throws gives 500.
		assertEquals("404", fetch("/css/none.css")[0].substring(0, 3));
		assertEquals("500", fetch("/t/fail.action")[0].substring(0, 3));
	}
}
