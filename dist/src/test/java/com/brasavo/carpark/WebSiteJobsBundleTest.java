package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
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

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The web site's jobs, logged in, on the assembled plugins/ under an embedded Equinox against a
 * deployed database of its own (set up as CarparkBundleTest does): the Excel export, an edit that
 * keeps the columns it does not set, an action that looks its service up by name, and the menu's
 * texts.
 */
class WebSiteJobsBundleTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	private static final String DB = "carpark_web_jobs_test_" + System.nanoTime();

	@TempDir
	static File home;

	private static Framework framework;

	private static int port;

	@BeforeAll
	static void startDeployed() throws Exception {
		exec("postgres", "CREATE DATABASE " + DB);
		File conf = new File(home, "local/conf");
		conf.mkdirs();
		Files.write(new File(conf, "db.conf").toPath(), ("host=127.0.0.1\nport=5432\nuser=postgres\npwd=\ndbname=" + DB + "\n")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("CARPARK_HOME", home.getAbsolutePath());
		System.setProperty("startGui", "false");
		System.setProperty("java.awt.headless", "true");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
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
		// the first start applies the schema and refuses (not deployed); deployed, the second runs
		try {
			carpark.start();
		} catch (Exception notDeployed) {
		}
		deploy();
		carpark.start();
		// what CheckAuthJob sets for a valid licence (none is made): ajax actions answer 401 without it
		carpark.loadClass("com.brasavo.carpark.internel.ServiceUtil").getMethod("setZvalid", boolean.class).invoke(null, true);
		CookieHandler.setDefault(new CookieManager());
		HttpURLConnection c = post("/manage/login/doLogin.action", "user_code=admin&pwd=pw");
		assertEquals(302, c.getResponseCode());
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
	void exportsParkingRecordsAsAnExcelWorkbook() throws Exception {
		exec(DB, "INSERT INTO ck_carpark_presence_record (id, enter_plate, enter_time, area_no, carpark_id, project_id)"
				+ " VALUES (1, 'AB123', now(), 'A1', 1, 1)");
		HttpURLConnection c = post("/manage/exportPresenceRecord.action", "op=export");
		assertEquals(200, c.getResponseCode());
		byte[] xls = c.getInputStream().readAllBytes();
		try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			assertEquals("AB123", wb.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	void renamingTheCarparkKeepsItsOtherColumns() throws Exception {
		HttpURLConnection c = post("/manage/updateCarpark.action", "id=1&carpark_name=renamed");
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(answer.replace(" ", "").contains("\"opType\":\"0\""), answer);
		try (Connection con = DriverManager.getConnection(URL + DB, "postgres", null);
				ResultSet rs = con.createStatement().executeQuery("SELECT carpark_name, lan_sign_key, project_id FROM ck_carpark_sync WHERE id=1")) {
			assertTrue(rs.next());
			assertEquals("renamed", rs.getString(1));
			assertEquals("0123456789abcdef0123456789abcdef", rs.getString(2));
			assertEquals(1, rs.getInt(3));
		}
	}

	@Test
	void cancelArrearageQueryFindsItsServiceByName() throws Exception {
		HttpURLConnection c = post("/manage/queryCancelArrearageOrder.action?ajax=1", "op=showUnPayOrder");
		assertEquals(200, c.getResponseCode());
	}

	@Test
	void menuAndPermissionNamesHaveTheirTexts() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/manage/index.action").openConnection();
		String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("queryPresenceRecord.action"), page);
		assertFalse(page.contains("null"), page);
	}

	private static HttpURLConnection post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(60000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/** The deploy rows of CarparkBundleTest: carpark 1, its server host on this test's port, admin (password "pw"). */
	private static void deploy() throws Exception {
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("pw".getBytes(StandardCharsets.UTF_8)));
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
