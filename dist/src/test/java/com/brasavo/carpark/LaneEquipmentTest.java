package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Key;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
import com.brasavo.stubs.MPayApi;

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

	private static MPayApi mpay;

	@BeforeAll
	static void start() throws Exception {
		// the camera's ports are fixed (8200, 8117): each stand-in takes a loopback address of its own
		int net = ThreadLocalRandom.current().nextInt(1, 250);
		entryCamera = new IceCamera(InetAddress.getByName("127.13." + net + ".1"));
		exitCamera = new IceCamera(InetAddress.getByName("127.13." + net + ".2"));

		harness = new BundleHarness(home, "carpark_lane_test_");
		carpark = harness.carpark;
		new File(home, "conf").mkdirs();
		// the shipped conf, the LAN UDP link on a free port: another install may hold the shipped one
		String conf = Files.readString(new File(System.getProperty("carpark.home"), "conf/carpark.conf").toPath());
		Files.writeString(new File(home, "conf/carpark.conf").toPath(), conf.replaceFirst("(?m)^lan\\.udp\\.port=.*$", "lan.udp.port=" + BundleHarness.freePort()));
		// the display's port is fixed (5100) too; it shares the link's key with the program
		Class<?> keys = carpark.loadClass("com.brasavo.carpark.ParkingKeyManager");
		Key key = (Key) keys.getMethod("getKey", String.class).invoke(keys.getConstructor().newInstance(), "KEY_NAME_CONN");
		entryDisplay = new LaneDisplay(InetAddress.getByName("127.0.24." + net), key);
		exitDisplay = new LaneDisplay(InetAddress.getByName("127.0.24." + (net + 1)), key);
		mpay = new MPayApi();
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
		mpay.close();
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
		answerTheExitDialog("1", "exit confirmation");
		waitFor(() -> count("SELECT count(*) FROM ck_carpark_pass_record WHERE pass_plate=? AND exit_channel_no='C21'"
				+ " AND exit_should_charge = 5.00") == 1, "exit pass record with its charge");
		waitFor(() -> !exitCamera.getCommands(IceCamera.RAISE_GATE).isEmpty(), "exit gate raised");
		waitFor(() -> shown(exitDisplay, "5.00"), "the charge on the exit display");
		assertEquals(0, count("SELECT count(*) FROM ck_carpark_presence_record WHERE enter_plate=?"));
	}

	@Test
	void aPendingPayCodeSaleIsCancelledWhenTheExitIsRefused() throws Exception {
		refuseTheExitDuringAPayCodeSale("PAY456");
		waitFor(() -> mpay.getPaths().contains("/api/qrcontroller/doQRCancel"), "the sale cancelled at MPay");
	}

	@Test
	void aPendingPayCodeOrderIsClosedWhenTheExitIsRefused() throws Exception {
		refuseTheExitDuringAPayCodeSale("PAY457");
		waitFor(() -> harness.count("SELECT count(*) FROM ck_carpark_app_pay_order WHERE plate_number='PAY457' AND order_state=4") == 1,
				"the order closed");
	}

	@Test
	void laneRegistrationFollowsTheChannelTable() throws Exception {
		Object context = harness.serviceContext();
		Class<?> daoClass = carpark.loadClass("com.brasavo.framework.dao.CommonDaoService");
		Object dao = context.getClass().getMethod("getService", Class.class).invoke(context, daoClass);
		Object manager = context.getClass().getMethod("getPassChannelManager").invoke(context);
		Method lane = carpark.loadClass("com.brasavo.carpark.PassChannelManager").getMethod("getPassChannel", String.class);
		Object entry = lane.invoke(manager, "C20");
		assertTrue(entry != null && lane.invoke(manager, "C21") != null);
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
		// a lane registered again keeps its sessions: the same channel, with the row read again
		assertSame(entry, lane.invoke(manager, "C20"));
	}

	/** Whether a text or voice request of the display holds the text. */
	private static boolean shown(LaneDisplay display, String text) {
		return display.getRequests("displayAndPlay").stream().anyMatch(r -> r.values().stream().anyMatch(v -> v.contains(text)));
	}

	/**
	 * BundleHarness's lanes (the entry C20 and exit C21 of the default product: the ICE camera and its road gate) at
	 * the camera stand-ins, and on each lane the default product's display at its stand-in's address.
	 */
	private static void deploy(int net) throws Exception {
		harness.deployLanes("127.13." + net + ".1", "127.13." + net + ".2");
		for (int lane = 0; lane < 2; lane++) {
			harness.equipment(300 + lane * 300, "C" + (42 + lane * 3), null, 10, "wlyk_lcd_net_screen_driver", "C" + (20 + lane), "ip", "127.0.24." + (net + lane));
		}
		// MPay's pay codes, at its stand-in
		String[] mpayConfig = { "mpay_paypment_baseurl", mpay.getBaseUrl(), "mpay_paypment_tid", "T1", "mpay_paypment_UUID", "U1",
				"mpay_paypment_project_key", "K1", "mpay_paypment_cpc_pay_code_enable", "1" };
		for (int i = 0; i < mpayConfig.length; i += 2) {
			harness.execute("INSERT INTO ck_carpark_strategy_sync (id, strategy_name, strategy_value, carpark_id, project_id) VALUES (?, ?, ?, 1, 1)",
					50L + i, mpayConfig[i], mpayConfig[i + 1]);
		}
	}

	/**
	 * The plate in and, an hour and a half later, at the exit: a pay code scanned while the charge waits goes to MPay,
	 * which answers the sale as in progress, and the attendant then refuses the exit.
	 */
	private static void refuseTheExitDuringAPayCodeSale(String plate) throws Exception {
		waitFor(() -> entryCamera.getAlarmConnections() > 0 && exitCamera.getAlarmConnections() > 0, "cameras connected");
		harness.serviceUtil().getMethod("setSoftRemainDays", Integer.class).invoke(null, 30);
		harness.licensed();
		assertTrue(entryCamera.pushPlate(plate) > 0);
		waitFor(() -> harness.count("SELECT count(*) FROM ck_carpark_presence_record WHERE enter_plate=?", plate) == 1, "presence record");
		harness.execute("UPDATE ck_carpark_presence_record SET enter_time = enter_time - interval '90 minutes' WHERE enter_plate=?", plate);
		harness.licensed();
		assertTrue(exitCamera.pushPlate(plate) > 0);
		Object context = harness.serviceContext();
		Object events = context.getClass().getMethod("getCarparkEventListenerManager").invoke(context);
		Method fire = events.getClass().getMethod("syncThrowEvent", carpark.loadClass("com.brasavo.carpark.event.CarparkEvent"));
		Class<?> scan = carpark.loadClass("com.brasavo.carpark.event.app.ScanCodeFoundEvent");
		int sales = Collections.frequency(mpay.getPaths(), "/api/qrcontroller/doQRSale");
		waitFor(() -> {
			fire.invoke(events, scan.getConstructor(String.class, List.class).newInstance("281234567890123456", List.of("C21")));
			return Collections.frequency(mpay.getPaths(), "/api/qrcontroller/doQRSale") > sales;
		}, "the sale at MPay");
		answerTheExitDialog("0", "exit refused");
	}

	/** answers exit lane C21's dialog through the program's confirm API: option "1" lets the car out, "0" refuses it */
	private static void answerTheExitDialog(String option, String what) throws Exception {
		Object context = harness.serviceContext();
		Object remote = context.getClass().getMethod("getService", String.class).invoke(context, "commonRemoteService");
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("channel_no", "C21");
		answer.put("option", option);
		waitFor(() -> !"NO_DIALOG".equals(((Map<?, ?>) remote.getClass().getMethod("passConfirmOption", Map.class, Map.class)
				.invoke(remote, answer, null)).get("opType")), what);
	}

	private static void waitFor(Callable<Boolean> condition, String what) throws Exception {
		harness.waitLicensed(condition, what);
	}

	private static long count(String sql) throws Exception {
		return harness.count(sql, PLATE);
	}
}
