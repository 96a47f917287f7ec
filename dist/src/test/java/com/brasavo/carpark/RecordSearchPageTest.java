package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The presence record search of the web site, as the carpark bundle renders it under Equinox
 * (set up as CarparkBundleTest does): its page, its op=query table JSON and its op=showDetail part.
 * The licence check stays in force; the test sets what CheckAuthJob sets for a valid licence, since
 * ManageIntercepter refuses script calls (ajax) without one.
 */
class RecordSearchPageTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	private static final String DB = "carpark_record_search_test_" + System.nanoTime();

	@TempDir
	static File home;

	private static Framework framework;

	private static int port;

	@BeforeAll
	static void start() throws Exception {
		exec("postgres", "CREATE DATABASE " + DB);
		File conf = new File(home, "local/conf");
		conf.mkdirs();
		Files.write(new File(conf, "db.conf").toPath(), ("host=127.0.0.1\nport=5432\nuser=postgres\npwd=\ndbname=" + DB + "\n")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("CARPARK_HOME", home.getAbsolutePath());
		System.setProperty("startGui", "false");
		System.setProperty("java.awt.headless", "true");
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(home, "local/runtime/osgi").getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : new File(System.getProperty("carpark.home"), "plugins").listFiles()) {
			if (!jar.getName().startsWith("org.eclipse.osgi_")) {
				bundles.add(framework.getBundleContext().installBundle(jar.toURI().toString()));
			}
		}
		bundles.sort((a, b) -> rank(a) - rank(b));
		Bundle carpark = null;
		for (Bundle b : bundles) {
			if ("com.brasavo.carpark".equals(b.getSymbolicName())) {
				carpark = b;
			} else if (!b.getSymbolicName().contains(".fragment.")) {
				b.start();
			}
		}
		try {
			carpark.start(); // the first start applies the schema and waits for the deploy setup
		} catch (Exception notDeployed) {
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		deploy();
		carpark.start();
		carpark.loadClass("com.brasavo.carpark.internel.ServiceUtil").getMethod("setZvalid", boolean.class).invoke(null, true);
		CookieHandler.setDefault(new CookieManager());
		assertEquals(302, post("/manage/login/doLogin.action", "user_code=admin&pwd=s3cret").getResponseCode());
	}

	private static int rank(Bundle b) {
		String n = b.getSymbolicName();
		return n.equals("com.evrovex.framework.log") ? 0 : n.equals("com.brasavo.framework") ? 1 : n.contains(".language.") ? 2 : 3;
	}

	@AfterAll
	static void stop() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(60000);
		}
		exec("postgres", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	@Test
	void presenceRecordPageQueryAndDetail() throws Exception {
		String page = read(get("/manage/queryPresenceRecord.action"));
		// main.html with the search form of report/presenceRecord.html and the script of its Head
		assertTrue(page.contains("name=\"queryAttr1_value\"") && page.contains("var S = {") && page.contains("/manage/exportPresenceRecord.action"), page);

		String json = read(post("/manage/queryPresenceRecord.action", "ajax=1&op=query&queryAttr1=enter_plate&queryAttr1_value=ab1"));
		assertTrue(json.contains("\"enter_plate\":\"AB123\"") && json.contains("\"total\":1"), json);

		// the page's export posts the search form with op=export (an export without op shows the page)
		HttpURLConnection export = post("/manage/exportPresenceRecord.action", "op=export&queryAttr1=enter_plate&queryAttr1_value=AB123");
		assertEquals(200, export.getResponseCode());
		assertTrue(String.valueOf(export.getHeaderField("Content-Disposition")).endsWith(".xls"), export.getHeaderField("Content-Disposition"));
		byte[] xls = export.getInputStream().readAllBytes();
		// a whole HSSF workbook (an OLE2 file), written by the POI inside the bundle
		assertTrue(xls.length > 512 && (xls[0] & 0xff) == 0xd0 && (xls[1] & 0xff) == 0xcf, "xls of " + xls.length + " bytes");
		assertTrue(page.contains("extra = {op: 'export'}"), page);

		String detail = read(get("/manage/queryPresenceRecord.action?ajax=1&op=showDetail&id=7001"));
		assertTrue(detail.contains("<h4>AB123") && detail.contains("name=\"newPlate\"") && !detail.contains("<html"), detail);
	}

	private static HttpURLConnection get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static HttpURLConnection post(String path, String body) throws Exception {
		HttpURLConnection c = get(path);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String read(HttpURLConnection c) throws Exception {
		assertEquals(200, c.getResponseCode(), c.getURL().toString());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The deploy setup's rows, as CarparkBundleTest writes them, and one vehicle in the car park. */
	private static void deploy() throws Exception {
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("s3cret".getBytes(StandardCharsets.UTF_8)));
		exec(DB, "INSERT INTO ck_carpark_sync (id, carpark_name, lan_sign_key, project_id) VALUES (1, 'test', ?, 1)", "0123456789abcdef0123456789abcdef");
		exec(DB, "INSERT INTO ck_carpark_host_sync (id, host_no, host_name, host_type, host_use, net_mode, host_ip, host_port, disable, carpark_id, project_id)"
				+ " VALUES (100, 'C100', 'server', 1, 3, 1, '127.0.0.1', ?, 0, 1, 1)", port);
		exec(DB, "INSERT INTO ck_carpark_local_config (id, host_no, host_use, net_mode, seq_prefix, server_host_port, carpark_id, project_id,"
				+ " carpark_deploy_type, org_id, host_type) VALUES (1, 'C100', 3, 1, 1, ?, 1, 1, 0, 0, 1)", "127.0.0.1:" + port);
		exec(DB, "INSERT INTO ck_carpark_role_sync (id, role_no, role_name, can_del, carpark_id, project_id) VALUES (1, '1', 'admin', 0, 1, 1)");
		exec(DB, "INSERT INTO ck_carpark_user_sync (id, user_code, user_name, password, role_no, user_state, can_del, carpark_id, project_id)"
				+ " VALUES (1, 'admin', 'admin', ?, '1', 0, 0, 1, 1)", md5);
		exec(DB, "INSERT INTO ck_carpark_presence_record (id, enter_record_no, passport_number, medium_type, pass_type, area_no, area_level,"
				+ " area_name, enter_time, enter_plate, enter_plate_source, enter_host_no, enter_host_name, record_state, carpark_id, project_id)"
				+ " VALUES (7001, 'E7001', 'AB123', 6, 0, 'A1', 1, 'area', ?, 'AB123', 0, 'C100', 'server', 0, 1, 1)",
				new Timestamp(System.currentTimeMillis() - 3600000L));
	}

	private static void exec(String db, String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + db, "postgres", null); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}
}
