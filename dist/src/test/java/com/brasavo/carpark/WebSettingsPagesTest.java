package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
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
import java.sql.ResultSet;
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
 * The web site's settings pages, rendered by the carpark bundle started as in CarparkBundleTest
 * and reached after a login: a page with its data and its add and edit operations as the page's
 * forms post them, and a part that an action renders alone. The licence check stays in force:
 * the test sets what CheckAuthJob sets on a valid licence before each call that the check guards.
 */
class WebSettingsPagesTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	private static final String DB = "carpark_web_pages_test_" + System.nanoTime();

	@TempDir
	static File home;

	private static Framework framework;

	private static Bundle carpark;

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
		for (Bundle b : bundles) {
			if ("com.brasavo.carpark".equals(b.getSymbolicName())) {
				carpark = b;
			} else if (!b.getSymbolicName().contains(".fragment.")) {
				b.start();
			}
		}
		try {
			carpark.start(); // the first start applies the schema and waits for the deploy setup
		} catch (Exception expected) {
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		deploy();
		carpark.start();
		CookieHandler.setDefault(new CookieManager());
		HttpURLConnection login = call("/manage/login/doLogin.action", "user_code=admin&pwd=s3cret");
		assertEquals(302, login.getResponseCode());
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
	void areasAreAddedAndEditedFromTheirPage() throws Exception {
		String page = get("/manage/showCarparkArea.action");
		assertTrue(page.contains("<input name=\"carpark_name\" value=\"test\">"), page);
		assertTrue(page.contains("cpPost('/manage/addCarparkArea.action'"), page);

		String added = post("/manage/addCarparkArea.action", "carparkId=1&areaType=1&parent_area_no=&area_name=North&space_quantities=120&ajax=1");
		assertTrue(added.contains("\"opType\":\"0\""), added);
		String areaNo = added.replaceAll(".*\"msg\":\"([^\"]+)\".*", "$1");
		page = get("/manage/showCarparkArea.action?op=2&areaNo=" + areaNo);
		assertTrue(page.contains("<input name=\"area_name\" value=\"North\">"), page);
		String id = page.replaceAll("(?s).*<input type=\"hidden\" name=\"id\" value=\"(\\d+)\">.*", "$1");

		// the edit posts the changed fields only: the rest of the row stays
		String edited = post("/manage/updateCarparkArea.action", "id=" + id + "&area_name=North+gate&space_quantities=150&ajax=1");
		assertTrue(edited.contains("\"opType\":\"0\""), edited);
		try (Connection c = DriverManager.getConnection(URL + DB, "postgres", null);
				PreparedStatement ps = c.prepareStatement("SELECT area_no, area_name, space_quantities, project_id FROM ck_carpark_area_sync WHERE id=?")) {
			ps.setLong(1, Long.parseLong(id));
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(areaNo, rs.getString(1));
			assertEquals("North gate", rs.getString(2));
			assertEquals(150, rs.getInt(3));
			assertEquals(1, rs.getInt(4));
		}
		assertTrue(get("/manage/showCarparkArea.action").contains(">North gate</a>"));
	}

	@Test
	void aPartRenderedAloneListsWhatWasAdded() throws Exception {
		String added = post("/manage/addCarparkPassportType.action", "passport_type_name=Monthly&pass_type=2&use_issuer=0&use_muti_car=1&ajax=1");
		assertTrue(added.contains("\"opType\":\"0\""), added);
		String part = get("/manage/showCarparkPassportType.action?op=showSearch&passType=2&ajax=1");
		assertFalse(part.contains("<html"), part);
		assertTrue(part.contains("<input name=\"passport_type_name\" value=\"Monthly\">"), part);
		assertTrue(part.contains("cpPost('/manage/updateCarparkPassportType.action'"), part);
	}

	/** What CheckAuthJob sets on a valid licence; its next run (every minute) sets the real state again. */
	private static void licensed() throws Exception {
		carpark.loadClass("com.brasavo.carpark.internel.ServiceUtil").getMethod("setZvalid", boolean.class).invoke(null, true);
	}

	private static String get(String path) throws Exception {
		licensed();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		assertEquals(200, c.getResponseCode(), path);
		return read(c.getInputStream());
	}

	private static String post(String path, String body) throws Exception {
		licensed();
		HttpURLConnection c = call(path, body);
		assertEquals(200, c.getResponseCode(), path);
		return read(c.getInputStream());
	}

	private static HttpURLConnection call(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The rows of a deployed server host, as CarparkBundleTest writes them. */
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
