package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brasavo.stubs.IceCamera;
import com.google.gson.Gson;

/**
 * Two hosts of one car park on this machine, each started from the assembled layout with
 * {@code java -jar bin/launcher.jar} (headless) from a home, web port and database of its own: a
 * server (C100) and a LAN client (C200), deployed as BundleHarness and the deploy setup's client
 * install do, with the LAN UDP link on for both in multicast mode: a broadcast from a loopback address is ignored, so
 * each learns the other's address from the group and its LAN UDP heartbeat, and then calls the other over that link
 * (before, over the HTTP heartbeat). The licence check stays in force.
 */
class LanHostsTest {

	private static final String SERVER_DB = "carpark_lan_server_" + System.nanoTime();

	private static final String CLIENT_DB = "carpark_lan_client_" + System.nanoTime();

	private static final String SIGN_KEY = "0123456789abcdef";

	@TempDir
	static File temp;

	private static final List<Process> processes = new ArrayList<Process>();

	@AfterAll
	static void stopHostsAndDropDatabases() throws Exception {
		for (Process p : processes) {
			stop(p);
		}
		BundleHarness.dropDatabase(SERVER_DB);
		BundleHarness.dropDatabase(CLIENT_DB);
	}

	@Test
	void serverAndLanClientSeeEachOtherAndExchangeData() throws Exception {
		int serverPort = BundleHarness.freePort();
		int clientPort = BundleHarness.freePort();
		// a port of its own for each host's link, the group's port shared; the broadcast stays on this machine
		String lan = "lan.broadcast.port=" + BundleHarness.freePort() + "\nlan.broadcast.address=127.255.255.255\nlan.group.address=239.255.24.1\n";
		File server = home("server", SERVER_DB, lan + "lan.udp.port=" + BundleHarness.freePort());
		File client = home("client", CLIENT_DB, lan + "lan.udp.port=" + BundleHarness.freePort());

		// first start: each applies the schema to its fresh database, then stops for want of a deploy
		Process s = start(server);
		Process c = start(client);
		waitFor("the schema in both databases", () -> BundleHarness.schemaVersion(SERVER_DB) == 2 && BundleHarness.schemaVersion(CLIENT_DB) == 2, 180, server, client);
		stop(s);
		stop(c);

		deploy(SERVER_DB, "C100", 3, serverPort, clientPort);
		deploy(CLIENT_DB, "C200", 1, serverPort, clientPort);
		BundleHarness.executeIn(SERVER_DB, "INSERT INTO ck_carpark_strategy_sync (id, strategy_name, strategy_value, carpark_id, project_id)"
				+ " VALUES (1, 'THIRD_INVOKE_API_SIGN_KEY', ?, 1, 1)", SIGN_KEY);
		BundleHarness.executeIn(SERVER_DB, "INSERT INTO ck_carpark_car_type_sync (id, car_type_no, car_type_name, car_type_number, can_del, carpark_id, project_id)"
				+ " VALUES (1, 'CT1', 'small car', 1, 0, 1, 1)");
		// a pass record of each host, queued for the other one as the pass filters queue it while that host is away
		passRecordQueuedFor(CLIENT_DB, 1001, "C100");
		passRecordQueuedFor(SERVER_DB, 2001, "C200");
		// and a record of a table whose class the client does not know: it stays queued
		BundleHarness.executeIn(CLIENT_DB, "INSERT INTO ck_carpark_dispatch_task (id, host_no, service_name, json_data, created_time, carpark_id, project_id)"
				+ " VALUES (2, 'C100', 'transferDataService.sendDbRecordById', '{\"tableName\":\"ck_ddl_sync_log\",\"id\":\"1\"}',"
				+ " localtimestamp - interval '5 minutes', 1, 1)");

		processes.add(start(server));
		processes.add(start(client));
		waitFor("both web ports", () -> listening(serverPort) && listening(clientPort), 180, server, client);

		// each host sends its queued task only while it counts the other connected
		waitFor("the client's pass record on the server", () -> count(SERVER_DB, "ck_carpark_pass_record", 1001) == 1, 120, server, client);
		waitFor("the server's pass record on the client", () -> count(CLIENT_DB, "ck_carpark_pass_record", 2001) == 1, 120, server, client);
		waitFor("both queues empty", () -> count(CLIENT_DB, "ck_carpark_dispatch_task", 1) == 0
				&& count(SERVER_DB, "ck_carpark_dispatch_task", 1) == 0, 60, server, client);

		// a row added on the running server reaches the client through its data sync
		BundleHarness.executeIn(SERVER_DB, "INSERT INTO ck_carpark_area_sync (id, area_no, area_name, space_quantities, area_level, carpark_id, project_id)"
				+ " VALUES (7, 'A7', 'north', 50, 1, 1, 1)");
		waitFor("the server's area on the client", () -> count(CLIENT_DB, "ck_carpark_area_sync", 7) == 1, 90, server, client);
		assertEquals(1, count(CLIENT_DB, "ck_carpark_dispatch_task", 2));

		// a third party's signed call on the server
		TreeMap<String, String> call = new TreeMap<String, String>();
		call.put("service", "thirdInvokeService.queryAllCarType");
		call.put("random", "r4nd0m");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : call.entrySet()) {
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		text.append("signKey=").append(SIGN_KEY);
		call.put("sign", HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))));
		String answer = post("http://127.0.0.1:" + serverPort + "/carparkTrans/invoke.action",
				"{\"service\":\"" + call.get("service") + "\",\"random\":\"" + call.get("random") + "\",\"sign\":\"" + call.get("sign") + "\"}");
		assertTrue(answer.contains("\"code\":\"SUCCESS\"") && answer.contains("\"car_type_no\":\"CT1\""), answer);
	}

	/**
	 * A task for a host out on the internet goes through the server: the LAN client C200 has C300 in net mode 2, so it
	 * queues its task for C300 (a plate's car type, as SavePassDataFilter queues it) as one
	 * transferDataService.proxyDispath task for the server (DispatchDataTaskUtil); the server stores it for C300 and
	 * sends it on once C300 is up. The server's own table has C300 on the LAN: a server counts a host on the internet
	 * connected only over the host-to-host UDP link, which connects through the cloud's P2P entry (not served here).
	 */
	@Test
	void taskProxiedThroughTheServerIsStoredAndSentOn() throws Exception {
		String[] hostNos = { "C100", "C200", "C300" };
		String[] dbs = new String[3];
		File[] homes = new File[3];
		int[] ports = new int[3];
		List<Process> started = new ArrayList<Process>();
		try {
			for (int i = 0; i < 3; i++) {
				dbs[i] = "carpark_proxy_" + hostNos[i].toLowerCase() + "_" + System.nanoTime();
				homes[i] = home("proxy_" + hostNos[i], dbs[i], "");
				ports[i] = BundleHarness.freePort();
				started.add(start(homes[i]));
			}
			waitFor("the schema in the three databases", () -> BundleHarness.schemaVersion(dbs[0]) == 2
					&& BundleHarness.schemaVersion(dbs[1]) == 2 && BundleHarness.schemaVersion(dbs[2]) == 2, 180, homes);
			for (Process p : started) {
				stop(p);
			}
			started.clear();
			for (int i = 0; i < 3; i++) {
				BundleHarness.deploy(dbs[i], hostNos[i], i == 0 ? 3 : 1, i + 1, ports[0]);
				for (int h = 1; h < 3; h++) {
					BundleHarness.executeIn(dbs[i], "INSERT INTO ck_carpark_host_sync (id, host_no, host_name, host_type, host_use, net_mode, host_ip, host_port,"
							+ " disable, carpark_id, project_id) VALUES (?, ?, 'client', 1, 1, ?, '127.0.0.1', ?, 0, 1, 1)", 100 * (h + 1), hostNos[h],
							i == 1 && h == 2 ? 2 : 1, ports[h]);
				}
			}
			BundleHarness.executeIn(dbs[1], "INSERT INTO ck_carpark_dispatch_task (id, host_no, service_name, json_data, created_time, carpark_id, project_id)"
					+ " VALUES (1, 'C100', 'transferDataService.proxyDispath', ?, localtimestamp - interval '5 minutes', 1, 1)",
					new Gson().toJson(Map.of("serviceName", "transferDataService.syncLocalCartypeMer", "dispathHosts", "C300", "json_data",
							new Gson().toJson(Map.of("car_type_no", "CT2", "plate_number", "AB5678", "last_updated_time", "2026-01-01 08:00:00")))));

			started.add(start(homes[0]));
			started.add(start(homes[1]));
			String stored = "SELECT count(*) FROM ck_carpark_dispatch_task WHERE host_no='C300' AND service_name='transferDataService.syncLocalCartypeMer'";
			waitFor("the task for C300 stored on the server and off C200's queue", () -> BundleHarness.countIn(dbs[0], stored) == 1
					&& count(dbs[1], "ck_carpark_dispatch_task", 1) == 0, 180, homes[0], homes[1]);
			started.add(start(homes[2]));
			waitFor("the car type on C300, and the server's queue empty", () -> BundleHarness.countIn(dbs[2],
					"SELECT count(*) FROM ck_carpark_plate_car_type WHERE plate_number='AB5678' AND car_type_no='CT2'") == 1
					&& BundleHarness.countIn(dbs[0], stored) == 0, 180, homes);
		} finally {
			for (Process p : started) {
				stop(p);
			}
			for (String db : dbs) {
				if (db != null) {
					BundleHarness.dropDatabase(db);
				}
			}
		}
	}

	/**
	 * A host that takes a passport on one of its lanes tells the others (notifyOtherHostsHandling, as 007's PassSession
	 * does when its session goes to a confirmation): the server C100 cancels its own session for that plate, waiting in
	 * the exit confirmation of its lane C21 (no entry record; the ICE camera stand-in on a 127.0.32.x address). Both
	 * hosts run here under an embedded Equinox (BundleHarness): a lane takes plates only behind the licence check, whose
	 * flag a test sets in its own process.
	 */
	@Test
	void otherHostHandlingAPassportCancelsItsWaitingConfirmation() throws Exception {
		int net = ThreadLocalRandom.current().nextInt(1, 250);
		int clientPort = BundleHarness.freePort();
		BundleHarness server = new BundleHarness(new File(temp, "lanes"), "carpark_lan_lanes_");
		BundleHarness client = null;
		try (IceCamera entry = new IceCamera(InetAddress.getByName("127.0.32." + net));
				IceCamera exit = new IceCamera(InetAddress.getByName("127.0.32." + (net + 1)))) {
			server.refusedStart();
			server.deployLanes("127.0.32." + net, "127.0.32." + (net + 1));
			clientHost(server.database, clientPort);
			server.carpark.start();
			client = new BundleHarness(new File(temp, "notifier"), "carpark_lan_notifier_");
			client.refusedStart();
			deploy(client.database, "C200", 1, server.port, clientPort);
			client.carpark.start();

			server.waitLicensed(() -> exit.getAlarmConnections() > 0, "the exit camera connected");
			server.licensed();
			exit.pushPlate("TEST456");
			Object lane = call(call(server.serviceContext(), "getPassChannelManager"), "getPassChannel", "C21");
			Callable<Object> dialog = () -> ((Collection<?>) call(lane, "getSessions")).stream()
					.filter(x -> "OPEN_DIALOG".equals(String.valueOf(call(x, "getSessionState")))).findFirst().orElse(null);
			server.waitLicensed(() -> dialog.call() != null, "the exit confirmation");
			Object session = dialog.call();
			Object context = client.serviceContext();
			server.waitLicensed(() -> (Boolean) call(context, "isConected", "C100"), "C100 connected on C200");
			Thread.sleep(1000); // the notice's time counts whole seconds: the session opened before it
			call(context.getClass().getMethod("getService", Class.class).invoke(context,
					client.carpark.loadClass("com.brasavo.carpark.service.ApplicationService")), "notifyOtherHostsHandling", "C22", "TEST456", 6);
			server.waitLicensed(() -> "CANCELED".equals(String.valueOf(call(session, "getSessionState"))), "the session canceled");
		} finally {
			if (client != null) {
				client.stop();
			}
			server.stop();
		}
	}

	/** A public method of the object (of a class of its bundle, not always public), by name and argument count. */
	private static Object call(Object target, String name, Object... args) {
		try {
			for (Method m : target.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * A home of its own: bin/launcher.jar and conf copied (headless, the LAN settings added), the rest of the
	 * layout linked, local/conf/db.conf naming the host's database.
	 */
	private static File home(String name, String db, String lanSettings) throws Exception {
		File layout = new File(System.getProperty("carpark.home"));
		File home = new File(temp, name);
		new File(home, "bin").mkdirs();
		new File(home, "conf").mkdirs();
		Files.copy(new File(layout, "bin/launcher.jar").toPath(), new File(home, "bin/launcher.jar").toPath());
		Files.createSymbolicLink(new File(home, "bin/jre64").toPath(), new File(layout, "bin/jre64").toPath().toRealPath());
		for (String dir : new String[] { "plugins", "native", "lib" }) {
			Files.createSymbolicLink(new File(home, dir).toPath(), new File(layout, dir).toPath().toRealPath());
		}
		String conf = new String(Files.readAllBytes(new File(layout, "conf/carpark.conf").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(home, "conf/carpark.conf").toPath(), (conf.replace("startGui=true", "startGui=false") + "\n" + lanSettings + "\n")
				.getBytes(StandardCharsets.UTF_8));
		BundleHarness.writeDatabaseConf(home, db);
		BundleHarness.createDatabase(db);
		return home;
	}

	private static Process start(File home) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
		if (System.getProperty("jdk.net.hosts.file") != null) {
			cmd.add("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"));
		}
		cmd.add("-jar");
		cmd.add("bin/launcher.jar");
		File out = new File(home, "local/out.txt");
		if (out.isFile()) {
			Files.move(out.toPath(), new File(home, "local/out.1.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(out).start();
	}

	private static void stop(Process p) throws Exception {
		List<ProcessHandle> children = new ArrayList<ProcessHandle>();
		p.descendants().forEach(children::add);
		p.destroy();
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		for (ProcessHandle h : children) {
			h.destroy();
		}
	}

	private static void waitFor(String what, Callable<Boolean> done, int seconds, File... homes) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				StringBuilder logs = new StringBuilder();
				for (File h : homes) {
					String out = new String(Files.readAllBytes(new File(h, "local/out.txt").toPath()), StandardCharsets.UTF_8);
					logs.append("\n--- ").append(h.getName()).append(":\n").append(out.substring(Math.max(0, out.length() - 3000)));
				}
				throw new AssertionError("no " + what + " within " + seconds + " s" + logs);
			}
			Thread.sleep(500);
		}
	}

	/**
	 * The rows of a deployed host (BundleHarness's server, and for the client what the deploy setup's client
	 * install copies from the server): car park, both hosts, the local configuration, admin.
	 */
	private static void deploy(String db, String hostNo, int hostUse, int serverPort, int clientPort) throws Exception {
		BundleHarness.deploy(db, hostNo, hostUse, hostUse, serverPort);
		clientHost(db, clientPort);
	}

	/** The client host C200 as the deploy setup's client install writes it. */
	private static void clientHost(String db, int clientPort) throws Exception {
		BundleHarness.executeIn(db, "INSERT INTO ck_carpark_host_sync (id, host_no, host_name, host_type, host_use, net_mode, host_ip, host_port, disable,"
				+ " carpark_id, project_id) VALUES (200, 'C200', 'client', 1, 1, 1, '127.0.0.1', ?, 0, 1, 1)", clientPort);
	}

	private static void passRecordQueuedFor(String db, long id, String hostNo) throws Exception {
		BundleHarness.executeIn(db, "INSERT INTO ck_carpark_pass_record (id, pass_plate, enter_plate, pass_time, enter_time, carpark_id, project_id)"
				+ " VALUES (?, 'AB1234', 'AB1234', localtimestamp, localtimestamp, 1, 1)", id);
		BundleHarness.executeIn(db, "INSERT INTO ck_carpark_dispatch_task (id, host_no, service_name, json_data, created_time, carpark_id, project_id)"
				+ " VALUES (1, ?, 'transferDataService.sendDbRecordById', ?, localtimestamp - interval '5 minutes', 1, 1)", hostNo,
				"{\"tableName\":\"ck_carpark_pass_record\",\"id\":\"" + id + "\"}");
	}

	private static String post(String url, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static long count(String db, String table, long id) throws Exception {
		return BundleHarness.countIn(db, "SELECT count(*) FROM " + table + " WHERE id=?", id);
	}
}
