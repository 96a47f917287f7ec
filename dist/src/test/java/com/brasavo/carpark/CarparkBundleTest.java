package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the assembled plugins/ (dist/target/carpark) under an embedded Equinox, headless, against
 * a database made for the test, from a home of its own: the carpark bundle's first start, its start
 * once deployed, a login through the web site and the stop. The licence check stays in force: no
 * licence is made, and the login action does not ask for one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CarparkBundleTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	private static final String DB = "carpark_bundle_test_" + System.nanoTime();

	private static final String PASSWORD = "s3cret";

	@TempDir
	static File home;

	private static Framework framework;

	private static Bundle carpark;

	private static int port;

	private static final List<FrameworkEvent> errors = new ArrayList<FrameworkEvent>();

	@BeforeAll
	static void startFramework() throws Exception {
		exec("postgres", "CREATE DATABASE " + DB);
		File conf = new File(home, "local/conf");
		conf.mkdirs();
		// the unencrypted form of the settings that the database setup dialog writes (no z=true)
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
		framework.getBundleContext().addFrameworkListener(e -> {
			if (e.getType() == FrameworkEvent.ERROR) {
				errors.add(e);
			}
		});
		// as the launcher and conf/carpark.conf order them: log, framework, language packs, the rest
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
	}

	private static int rank(Bundle b) {
		String n = b.getSymbolicName();
		return n.equals("com.evrovex.framework.log") ? 0 : n.equals("com.brasavo.framework") ? 1 : n.contains(".language.") ? 2 : 3;
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		if (framework != null && framework.getState() == Bundle.ACTIVE) {
			framework.stop();
			framework.waitForStop(60000);
		}
		exec("postgres", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	@Test
	@Order(1)
	void startsOnceDeployedAndAppliesTheSchemaOnce() throws Exception {
		// a fresh database: the schema goes in, then a headless start waits for the deploy setup
		BundleException refused = assertThrows(BundleException.class, () -> carpark.start());
		assertTrue(String.valueOf(refused.getCause()).contains("not deployed"), String.valueOf(refused.getCause()));
		assertEquals(1, storedVersion());

		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		deploy();
		carpark.start();
		assertEquals(Bundle.ACTIVE, carpark.getState());
		// the second start found the schema at its version and ran none of it again (its CREATEs would fail)
		assertEquals(1, storedVersion());
	}

	@Test
	@Order(2)
	void logsInThroughTheWebSite() throws Exception {
		// refused: the login page again and no session; its message is the licence's (showLogin puts it
		// over the password's while no licence is in force)
		CookieHandler.setDefault(new CookieManager());
		HttpURLConnection wrong = login(PASSWORD + "x");
		assertEquals(200, wrong.getResponseCode());
		assertEquals(null, wrong.getHeaderField("Set-Cookie"));
		String page = new String(wrong.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("action=\"/manage/login/doLogin.action\""), page);

		HttpURLConnection ok = login(PASSWORD);
		assertEquals(302, ok.getResponseCode());
		assertTrue(ok.getHeaderField("Location").endsWith("/manage/index.action"), ok.getHeaderField("Location"));
		// the session holds the user: the manage pages no longer send to the login page
		HttpURLConnection index = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/manage/index.action").openConnection();
		index.setInstanceFollowRedirects(false);
		assertTrue(index.getResponseCode() < 400);
		assertFalse(String.valueOf(index.getHeaderField("Location")).contains("/manage/login/"), index.getHeaderField("Location"));
	}

	@Test
	@Order(3)
	void stopsCleanly() throws Exception {
		framework.stop();
		assertEquals(FrameworkEvent.STOPPED, framework.waitForStop(60000).getType());
		assertTrue(errors.isEmpty(), () -> String.valueOf(errors.get(0).getThrowable()));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
	}

	private static HttpURLConnection login(String pwd) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/manage/login/doLogin.action").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("user_code=admin&pwd=" + URLEncoder.encode(pwd, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/**
	 * The rows that the deploy setup writes for a server host (carpark 1, project 1), with this
	 * test's web port, and the admin user with its password as MD5 in lower-case hex.
	 */
	private static void deploy() throws Exception {
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
		exec(DB, "INSERT INTO ck_carpark_sync (id, carpark_name, lan_sign_key, project_id) VALUES (1, 'test', ?, 1)", "0123456789abcdef0123456789abcdef");
		exec(DB, "INSERT INTO ck_carpark_host_sync (id, host_no, host_name, host_type, host_use, net_mode, host_ip, host_port, disable, carpark_id, project_id)"
				+ " VALUES (100, 'C100', 'server', 1, 3, 1, '127.0.0.1', ?, 0, 1, 1)", port);
		exec(DB, "INSERT INTO ck_carpark_local_config (id, host_no, host_use, net_mode, seq_prefix, server_host_port, carpark_id, project_id,"
				+ " carpark_deploy_type, org_id, host_type) VALUES (1, 'C100', 3, 1, 1, ?, 1, 1, 0, 0, 1)", "127.0.0.1:" + port);
		exec(DB, "INSERT INTO ck_carpark_role_sync (id, role_no, role_name, can_del, carpark_id, project_id) VALUES (1, '1', 'admin', 0, 1, 1)");
		exec(DB, "INSERT INTO ck_carpark_user_sync (id, user_code, user_name, password, role_no, user_state, can_del, carpark_id, project_id)"
				+ " VALUES (1, 'admin', 'admin', ?, '1', 0, 0, 1, 1)", md5);
	}

	private static int storedVersion() throws Exception {
		try (Connection c = DriverManager.getConnection(URL + DB, "postgres", null);
				PreparedStatement ps = c.prepareStatement("SELECT current_version FROM ck_dbsql_version WHERE sql_file_name=?")) {
			ps.setString(1, "InitData.sql");
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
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
