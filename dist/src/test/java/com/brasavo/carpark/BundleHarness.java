package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * What the dist tests share: a database of the test's own with local/conf/db.conf naming it, the
 * assembled plugins/ (dist/target/carpark) started headless under an embedded Equinox in the
 * launcher's order, the rows that the deploy setup writes for a server host, the web login, and the
 * stop that drops the database again.
 */
final class BundleHarness {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	/** The admin user's password that {@link #deploy} stores. */
	static final String PASSWORD = "s3cret";

	static final String LAN_SIGN_KEY = "0123456789abcdef0123456789abcdef";

	/** This test's database, or null when it starts without one. */
	final String database;

	final Framework framework;

	/** The carpark bundle, installed and not started. */
	final Bundle carpark;

	/** The framework's error events since its start. */
	final List<FrameworkEvent> errors = new ArrayList<FrameworkEvent>();

	/** The web port of the deployed host. */
	int port;

	/**
	 * Makes the database (when a name prefix is given) and the db.conf under home that names it, then starts every
	 * bundle of plugins/ but the carpark's (and the fragments), as the launcher and conf/carpark.conf order them:
	 * log, framework, language packs, the rest.
	 */
	BundleHarness(File home, String databasePrefix) throws Exception {
		database = databasePrefix == null ? null : databasePrefix + System.nanoTime();
		if (database != null) {
			createDatabase(database);
			writeDatabaseConf(home, database);
		}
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
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : new File(System.getProperty("carpark.home"), "plugins").listFiles()) {
			if (!jar.getName().startsWith("org.eclipse.osgi_")) {
				bundles.add(framework.getBundleContext().installBundle(jar.toURI().toString()));
			}
		}
		bundles.sort((a, b) -> rank(a) - rank(b));
		Bundle found = null;
		for (Bundle b : bundles) {
			if ("com.brasavo.carpark".equals(b.getSymbolicName())) {
				found = b;
			} else if (!b.getSymbolicName().contains(".fragment.")) {
				b.start();
			}
		}
		carpark = found;
	}

	private static int rank(Bundle b) {
		String n = b.getSymbolicName();
		return n.equals("com.evrovex.framework.log") ? 0 : n.equals("com.brasavo.framework") ? 1 : n.contains(".language.") ? 2 : 3;
	}

	/** Stops the framework (if still running) and drops the database. */
	void stop() throws Exception {
		if (framework.getState() == Bundle.ACTIVE) {
			framework.stop();
			framework.waitForStop(60000);
		}
		if (database != null) {
			dropDatabase(database);
		}
	}

	/** The carpark bundle's start, refused: on a fresh database it applies the schema and waits for the deploy setup. */
	BundleException refusedStart() {
		return assertThrows(BundleException.class, () -> carpark.start());
	}

	/** The first start (refused), the deploy rows, and the start of the deployed host. */
	void startDeployed() throws Exception {
		refusedStart();
		deploy();
		carpark.start();
	}

	/** The deployed host started, the licence flag set (ajax actions answer 401 without it) and the admin logged in. */
	void startDeployedAndLogIn() throws Exception {
		startDeployed();
		licensed();
		logIn(PASSWORD).getResponseCode();
	}

	/** The deploy setup's rows for a server host (carpark 1, project 1) on a free web port, and the admin user. */
	void deploy() throws Exception {
		port = freePort();
		deploy(database, "C100", 3, 1, port);
	}

	/**
	 * The rows that the deploy setup writes: car park 1 (project 1), its server host C100 on the server port, the
	 * local configuration of this host, and the admin user with its password as MD5 in lower-case hex.
	 */
	static void deploy(String database, String hostNo, int hostUse, int sequencePrefix, int serverPort) throws Exception {
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
		executeIn(database, "INSERT INTO ck_carpark_sync (id, carpark_name, lan_sign_key, project_id) VALUES (1, 'test', ?, 1)", LAN_SIGN_KEY);
		executeIn(database, "INSERT INTO ck_carpark_host_sync (id, host_no, host_name, host_type, host_use, net_mode, host_ip, host_port, disable,"
				+ " carpark_id, project_id) VALUES (100, 'C100', 'server', 1, 3, 1, '127.0.0.1', ?, 0, 1, 1)", serverPort);
		executeIn(database, "INSERT INTO ck_carpark_local_config (id, host_no, host_use, net_mode, seq_prefix, server_host_port, carpark_id, project_id,"
				+ " carpark_deploy_type, org_id, host_type) VALUES (1, ?, ?, 1, ?, ?, 1, 1, 0, 0, 1)", hostNo, hostUse, sequencePrefix,
				"127.0.0.1:" + serverPort);
		executeIn(database, "INSERT INTO ck_carpark_role_sync (id, role_no, role_name, can_del, carpark_id, project_id) VALUES (1, '1', 'admin', 0, 1, 1)");
		executeIn(database, "INSERT INTO ck_carpark_user_sync (id, user_code, user_name, password, role_no, user_state, can_del, carpark_id, project_id)"
				+ " VALUES (1, 'admin', 'admin', ?, '1', 0, 0, 1, 1)", md5);
	}

	/**
	 * The charge rows and what the deploy setup writes for a car park with lanes: the entry (C20) and exit (C21) lanes
	 * of the area, and on each lane the default product's ICE camera (C40, C43) at the given address with its road gate
	 * (C41, C44).
	 */
	void deployLanes(String entryCameraIp, String exitCameraIp) throws Exception {
		deployCharge();
		for (int lane = 0; lane < 2; lane++) {
			String channel = "C" + (20 + lane);
			execute("INSERT INTO ck_carpark_channel_sync (id, channel_no, channel_name, channel_type, channel_mode, managed_host_no, channel_number,"
					+ " disable, carpark_id, project_id) VALUES (?, ?, ?, 0, 0, 'C100', ?, 0, 1, 1)", 20L + lane, channel, lane == 0 ? "entry" : "exit", lane + 1);
			execute("INSERT INTO ck_carpark_channel_area_sync (id, channel_no, area_no, channel_direction, carpark_id, project_id) VALUES (?, ?, 'C10', ?, 1, 1)",
					30L + lane, channel, lane);
			String camera = "C" + (40 + lane * 3);
			equipment(100 + lane * 300, camera, null, 33, "brasavo_ice_ip_camera_driver", channel, "ip", lane == 0 ? entryCameraIp : exitCameraIp);
			equipment(200 + lane * 300, "C" + (41 + lane * 3), camera, 9, "brasavo_ice_ip_camera_roadgate_driver", channel);
		}
	}

	/**
	 * The deploy rows and what the deploy setup writes for a car park's charge: the area, the temporary passport type
	 * and car type, and their charge of 5.00 for the first day.
	 */
	void deployCharge() throws Exception {
		deploy();
		execute("INSERT INTO ck_carpark_area_sync (id, area_no, parent_area_no, area_name, space_quantities, area_number, area_level, carpark_id, project_id)"
				+ " VALUES (10, 'C10', '', 'area', 100, 1, 1, 1, 1)");
		execute("INSERT INTO ck_carpark_passport_type_sync (id, passport_type_no, passport_type_name, passport_type_number, pass_type, use_muti_car,"
				+ " use_issuer, can_del, carpark_id, project_id) VALUES (11, 'C1', 'temporary', 0, 0, 0, 0, 0, 1, 1)");
		execute("INSERT INTO ck_carpark_car_type_sync (id, car_type_no, car_type_name, car_type_number, can_del, carpark_id, project_id)"
				+ " VALUES (12, 'C1', 'car', 0, 0, 1, 1)");
		execute("INSERT INTO ck_carpark_charge_rule_sync (id, charge_rule_no, passport_type_no, car_type_no, area_no, carpark_id, project_id)"
				+ " VALUES (13, 'C13', 'C1', 'C1', 'C10', 1, 1)");
		execute("INSERT INTO ck_carpark_charge_segment_rule_sync (id, charge_segment_rule_no, charge_rule_no, start_time, end_time, first_time_len,"
				+ " first_time_money, carpark_id, project_id) VALUES (14, 'C14', 'C13', 0, 0, 1440, 5.00, 1, 1)");
	}

	/** A piece of equipment on a lane (under its parent, if any) with its configuration rows, as the device page writes them. */
	void equipment(long id, String no, String parent, int type, String driver, String channel, String... config) throws Exception {
		execute("INSERT INTO ck_carpark_equipment_sync (id, equipment_no, parent_equipment_no, equipment_name, equipment_type, equipment_use,"
				+ " equipment_driver, equipment_level, disable, carpark_id, project_id) VALUES (?, ?, ?, ?, ?, 1, ?, ?, 0, 1, 1)", id, no,
				parent == null ? "" : parent, driver, type, driver, parent == null ? 1 : 2);
		execute("INSERT INTO ck_carpark_channel_equipment_sync (id, channel_no, equipment_no, carpark_id, project_id) VALUES (?, ?, ?, 1, 1)", id + 1,
				channel, no);
		for (int i = 0; i < config.length; i += 2) {
			execute("INSERT INTO ck_carpark_equipment_config_sync (id, equipment_no, config_key, config_value, carpark_id, project_id)"
					+ " VALUES (?, ?, ?, ?, 1, 1)", id + 2 + i, no, config[i], config[i + 1]);
		}
	}

	/** Waits up to 30 s, keeping in force what CheckAuthJob sets for a valid licence (its runs, finding none, clear it). */
	void waitLicensed(Callable<Boolean> condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			licensed();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			Thread.sleep(200);
		}
	}

	/** What CheckAuthJob sets on a valid licence (none is made); its next run (every minute) sets the real state again. */
	void licensed() throws Exception {
		serviceUtil().getMethod("setZvalid", boolean.class).invoke(null, true);
	}

	Class<?> serviceUtil() throws Exception {
		return carpark.loadClass("com.brasavo.carpark.internel.ServiceUtil");
	}

	/** The carpark's ServiceContext. */
	Object serviceContext() throws Exception {
		return serviceUtil().getMethod("getServiceContext").invoke(null);
	}

	/** A fresh cookie store and the admin's login through the web site's login action. */
	HttpURLConnection logIn(String password) throws Exception {
		CookieHandler.setDefault(new CookieManager());
		return post("/manage/login/doLogin.action", "user_code=admin&pwd=" + URLEncoder.encode(password, "UTF-8"));
	}

	HttpURLConnection get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(60000);
		return c;
	}

	HttpURLConnection post(String path, String form) throws Exception {
		HttpURLConnection c = get(path);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/** The answer's text, once it has answered 200. */
	static String read(HttpURLConnection c) throws Exception {
		assertEquals(200, c.getResponseCode(), c.getURL().toString());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	void execute(String sql, Object... parameters) throws Exception {
		executeIn(database, sql, parameters);
	}

	/** The first column of the first row. */
	long count(String sql, Object... parameters) throws Exception {
		return countIn(database, sql, parameters);
	}

	static void executeIn(String database, String sql, Object... parameters) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + database, "postgres", null); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				ps.setObject(i + 1, parameters[i]);
			}
			ps.execute();
		}
	}

	static long countIn(String database, String sql, Object... parameters) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + database, "postgres", null); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				ps.setObject(i + 1, parameters[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The version of InitData.sql that the database holds, 0 while it has none (or no schema yet). */
	static int schemaVersion(String database) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + database, "postgres", null);
				PreparedStatement ps = c.prepareStatement("SELECT current_version FROM ck_dbsql_version WHERE sql_file_name=?")) {
			ps.setString(1, "InitData.sql");
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException noSchemaYet) {
			return 0;
		}
	}

	static void createDatabase(String database) throws Exception {
		executeIn("postgres", "CREATE DATABASE " + database);
	}

	static void dropDatabase(String database) throws Exception {
		executeIn("postgres", "DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
	}

	/** The unencrypted form of the settings that the database setup dialog writes (no z=true). */
	static void writeDatabaseConf(File home, String database) throws Exception {
		File conf = new File(home, "local/conf");
		conf.mkdirs();
		Files.write(new File(conf, "db.conf").toPath(), ("host=127.0.0.1\nport=5432\nuser=postgres\npwd=\ndbname=" + database + "\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
