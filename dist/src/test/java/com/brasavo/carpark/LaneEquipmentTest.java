package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import com.brasavo.stubs.IceCamera;
import com.brasavo.stubs.LaneDisplay;

/**
 * The lanes from the program's start: the assembled plugins/ under an embedded Equinox against a database deployed
 * with an entry and an exit lane of the default product (camera, its road gate, the lane display), each camera the
 * ICE camera stand-in, each display the lane display stand-in, driven over the LAN UDP link of the shipped
 * conf/carpark.conf. The carpark's drivers, this host's equipment and its pass channels are joined at start; behind
 * the licence check (the test sets what CheckAuthJob sets for a valid licence; no licence is made) a plate at the
 * entry lets the car in and the same plate at the exit lets it out with its charge computed.
 */
class LaneEquipmentTest {

	private static final String PLATE = "TEST123";

	@TempDir
	static File home;

	private static BundleHarness harness;

	private static Bundle carpark;

	private static IceCamera entryCamera;

	private static IceCamera exitCamera;

	private static LaneDisplay entryDisplay;

	private static LaneDisplay exitDisplay;

	@BeforeAll
	static void start() throws Exception {
		// the camera's ports are fixed (8200, 8117): each stand-in takes a loopback address of its own
		int net = ThreadLocalRandom.current().nextInt(1, 250);
		entryCamera = new IceCamera(InetAddress.getByName("127.13." + net + ".1"));
		exitCamera = new IceCamera(InetAddress.getByName("127.13." + net + ".2"));

		harness = new BundleHarness(home, "carpark_lane_test_");
		carpark = harness.carpark;
		new File(home, "conf").mkdirs();
		Files.copy(new File(System.getProperty("carpark.home"), "conf/carpark.conf").toPath(), new File(home, "conf/carpark.conf").toPath());
		// the display's port is fixed (5100) too; it shares the link's key with the program
		Class<?> keys = carpark.loadClass("com.brasavo.carpark.ParkingKeyManager");
		Key key = (Key) keys.getMethod("getKey", String.class).invoke(keys.getConstructor().newInstance(), "KEY_NAME_CONN");
		entryDisplay = new LaneDisplay(InetAddress.getByName("127.0.24." + net), key);
		exitDisplay = new LaneDisplay(InetAddress.getByName("127.0.24." + (net + 1)), key);
		harness.refusedStart();
		deploy(net);
		carpark.start();
	}

	@AfterAll
	static void stop() throws Exception {
		harness.stop();
		entryCamera.close();
		exitCamera.close();
		entryDisplay.close();
		exitDisplay.close();
	}

	@Test
	void entryAndExitLanesLetTheCarInAndOut() throws Exception {
		// both cameras connected from the start: the equipment loaded, its lanes registered
		waitFor(() -> entryCamera.getAlarmConnections() > 0 && exitCamera.getAlarmConnections() > 0, "cameras connected");
		waitFor(() -> entryDisplay.getHeartbeats() > 0 && exitDisplay.getHeartbeats() > 0, "displays connected");
		// what CheckAuthJob sets for a valid licence
		harness.serviceUtil().getMethod("setSoftRemainDays", Integer.class).invoke(null, 30);
		harness.licensed();

		assertTrue(entryCamera.pushPlate(PLATE) > 0);
		waitFor(() -> count("SELECT count(*) FROM ck_carpark_presence_record WHERE enter_plate=? AND enter_channel_no='C20'") == 1,
				"presence record");
		waitFor(() -> count("SELECT count(*) FROM ck_carpark_pass_record WHERE pass_plate=? AND pass_channel_no='C20'") == 1,
				"entry pass record");
		waitFor(() -> !entryCamera.getCommands(IceCamera.RAISE_GATE).isEmpty(), "entry gate raised");
		waitFor(() -> shown(entryDisplay, PLATE) && shown(entryDisplay, "Welcome"), "the plate and welcome on the entry display");

		// the car stayed an hour and a half
		harness.execute("UPDATE ck_carpark_presence_record SET enter_time = enter_time - interval '90 minutes'");
		harness.licensed();
		assertTrue(exitCamera.pushPlate(PLATE) > 0);
		// 5.00 due: the lane asks its attendant to confirm; confirmed through the program's confirm API
		Object context = harness.serviceContext();
		Object remote = context.getClass().getMethod("getService", String.class).invoke(context, "commonRemoteService");
		Map<String, String> confirm = new HashMap<String, String>();
		confirm.put("channel_no", "C21");
		confirm.put("option", "1");
		waitFor(() -> !"NO_DIALOG".equals(((Map<?, ?>) remote.getClass().getMethod("passConfirmOption", Map.class, Map.class)
				.invoke(remote, confirm, null)).get("opType")), "exit confirmation");
		waitFor(() -> count("SELECT count(*) FROM ck_carpark_pass_record WHERE pass_plate=? AND exit_channel_no='C21'"
				+ " AND exit_should_charge = 5.00") == 1, "exit pass record with its charge");
		waitFor(() -> !exitCamera.getCommands(IceCamera.RAISE_GATE).isEmpty(), "exit gate raised");
		waitFor(() -> shown(exitDisplay, "5.00"), "the charge on the exit display");
		assertEquals(0, count("SELECT count(*) FROM ck_carpark_presence_record WHERE enter_plate=?"));
	}

	@Test
	void laneRegistrationFollowsTheChannelTable() throws Exception {
		Object context = harness.serviceContext();
		Class<?> daoClass = carpark.loadClass("com.brasavo.framework.dao.CommonDaoService");
		Object dao = context.getClass().getMethod("getService", Class.class).invoke(context, daoClass);
		Object manager = context.getClass().getMethod("getPassChannelManager").invoke(context);
		Method lane = carpark.loadClass("com.brasavo.carpark.PassChannelManager").getMethod("getPassChannel", String.class);
		assertTrue(lane.invoke(manager, "C20") != null && lane.invoke(manager, "C21") != null);
		// channels written as the channel settings write them: one of this host, one of another host
		for (String[] c : new String[][] { { "22", "C100" }, { "23", "C999" } }) {
			Map<String, Object> channel = new HashMap<String, Object>();
			channel.put("id", Long.valueOf(c[0]));
			channel.put("channel_no", "C" + c[0]);
			channel.put("managed_host_no", c[1]);
			channel.put("carpark_id", 1);
			channel.put("project_id", 1);
			daoClass.getMethod("insert", Object.class, String.class).invoke(dao, channel, "ck_carpark_channel_sync");
		}
		waitFor(() -> lane.invoke(manager, "C22") != null, "lane C22 registered");
		assertEquals(null, lane.invoke(manager, "C23"));
		Class<?> searchParam = carpark.loadClass("com.brasavo.framework.dao.SearchParam");
		Object delete = searchParam.getConstructor(String.class).newInstance("ck_carpark_channel_sync");
		searchParam.getMethod("addEQ", String.class, Object.class).invoke(delete, "channel_no", "C22");
		daoClass.getMethod("delete", searchParam).invoke(dao, delete);
		waitFor(() -> lane.invoke(manager, "C22") == null, "lane C22 unregistered");
		assertTrue(lane.invoke(manager, "C20") != null);
	}

	/** Waits up to 30 s, keeping in force what CheckAuthJob sets for a valid licence (its runs, finding none, clear it). */
	private static void waitFor(Callable<Boolean> condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			harness.licensed();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			Thread.sleep(200);
		}
	}

	/** Whether a text or voice request of the display holds the text. */
	private static boolean shown(LaneDisplay display, String text) {
		return display.getRequests("displayAndPlay").stream().anyMatch(r -> r.values().stream().anyMatch(v -> v.contains(text)));
	}

	/**
	 * The deploy rows (BundleHarness) and what the deploy setup writes for a car park with lanes: the
	 * area, the temporary passport type and the car type, the entry (C20) and exit (C21) lanes of the area, and on
	 * each lane the default product's equipment (ProductDrivers: the ICE camera, its road gate, the lane display),
	 * the camera and the display at their stand-ins' addresses.
	 */
	private static void deploy(int net) throws Exception {
		harness.deploy();
		harness.execute("INSERT INTO ck_carpark_area_sync (id, area_no, parent_area_no, area_name, space_quantities, area_number, area_level, carpark_id, project_id)"
				+ " VALUES (10, 'C10', '', 'area', 100, 1, 1, 1, 1)");
		harness.execute("INSERT INTO ck_carpark_passport_type_sync (id, passport_type_no, passport_type_name, passport_type_number, pass_type, use_muti_car,"
				+ " use_issuer, can_del, carpark_id, project_id) VALUES (11, 'C1', 'temporary', 0, 0, 0, 0, 0, 1, 1)");
		harness.execute("INSERT INTO ck_carpark_car_type_sync (id, car_type_no, car_type_name, car_type_number, can_del, carpark_id, project_id)"
				+ " VALUES (12, 'C1', 'car', 0, 0, 1, 1)");
		// the temporary car's charge: 5.00 for the first day
		harness.execute("INSERT INTO ck_carpark_charge_rule_sync (id, charge_rule_no, passport_type_no, car_type_no, area_no, carpark_id, project_id)"
				+ " VALUES (13, 'C13', 'C1', 'C1', 'C10', 1, 1)");
		harness.execute("INSERT INTO ck_carpark_charge_segment_rule_sync (id, charge_segment_rule_no, charge_rule_no, start_time, end_time, first_time_len,"
				+ " first_time_money, carpark_id, project_id) VALUES (14, 'C14', 'C13', 0, 0, 1440, 5.00, 1, 1)");
		long id = 20;
		for (int lane = 0; lane < 2; lane++) {
			String channel = "C" + (20 + lane);
			harness.execute("INSERT INTO ck_carpark_channel_sync (id, channel_no, channel_name, channel_type, channel_mode, managed_host_no, channel_number,"
					+ " disable, carpark_id, project_id) VALUES (?, ?, ?, 0, 0, 'C100', ?, 0, 1, 1)", 20L + lane, channel, lane == 0 ? "entry" : "exit", lane + 1);
			harness.execute("INSERT INTO ck_carpark_channel_area_sync (id, channel_no, area_no, channel_direction, carpark_id, project_id) VALUES (?, ?, 'C10', ?, 1, 1)",
					30L + lane, channel, lane);
			String camera = "C" + (40 + lane * 3), gate = "C" + (41 + lane * 3), display = "C" + (42 + lane * 3);
			equipment(id += 100, camera, null, "camera", 33, 1, "brasavo_ice_ip_camera_driver", channel, "ip", "127.13." + net + "." + (lane + 1));
			equipment(id += 100, gate, camera, "gate", 9, 1, "brasavo_ice_ip_camera_roadgate_driver", channel);
			equipment(id += 100, display, null, "display", 10, 1, "wlyk_lcd_net_screen_driver", channel, "ip", "127.0.24." + (net + lane));
		}
	}

	private static void equipment(long id, String no, String parent, String name, int type, int use, String driver, String channel,
			String... config) throws Exception {
		harness.execute("INSERT INTO ck_carpark_equipment_sync (id, equipment_no, parent_equipment_no, equipment_name, equipment_type, equipment_use,"
				+ " equipment_driver, equipment_level, disable, carpark_id, project_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 1, 1)", id, no,
				parent == null ? "" : parent, name, type, use, driver, parent == null ? 1 : 2);
		harness.execute("INSERT INTO ck_carpark_channel_equipment_sync (id, channel_no, equipment_no, carpark_id, project_id) VALUES (?, ?, ?, 1, 1)", id + 1,
				channel, no);
		for (int i = 0; i < config.length; i += 2) {
			harness.execute("INSERT INTO ck_carpark_equipment_config_sync (id, equipment_no, config_key, config_value, carpark_id, project_id)"
					+ " VALUES (?, ?, ?, ?, 1, 1)", id + 2 + i, no, config[i], config[i + 1]);
		}
	}

	private static long count(String sql) throws Exception {
		return harness.count(sql, PLATE);
	}
}
