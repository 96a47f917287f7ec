package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brasavo.stubs.IceCamera;
import com.brasavo.stubs.MPayPos;

/**
 * The lanes' own texts and payment terminal, from the program's start as LaneEquipmentTest starts it (BundleHarness,
 * the same deploy rows, ICE camera stand-ins), with Spanish stored as trial_locale: the entry lane's display (the
 * LED screen on the camera's serial port) welcomes in Spanish, and the exit lane's fee is handed to the MPay POS
 * terminal (joined by its fragment's activator, the stand-in at the equipment's ip and port), whose approved sale
 * pays the exit.
 */
class LaneTerminalTest {

	/** the camera's serial port 1 (FKLEDLaneDisplayAction's frames) */
	private static final int SERIAL_1 = 4151;

	@TempDir
	static File home;

	private static final Locale saved = Locale.getDefault();

	private static BundleHarness harness;

	private static IceCamera entryCamera;

	private static IceCamera exitCamera;

	private static MPayPos pos;

	@BeforeAll
	static void start() throws Exception {
		entryCamera = new IceCamera(InetAddress.getByName("127.0.25.1"));
		exitCamera = new IceCamera(InetAddress.getByName("127.0.25.2"));
		pos = new MPayPos(InetAddress.getByName("127.0.25.3"));
		pos.setApproving(true);
		new File(home, "conf").mkdirs();
		Files.write(new File(home, "conf/carpark.conf").toPath(), "startGui=false\ntrial_locale=es_ES\n".getBytes(StandardCharsets.ISO_8859_1));
		harness = new BundleHarness(home, "carpark_terminal_test_");
		harness.refusedStart();
		deploy();
		harness.carpark.start();
		waitFor(() -> entryCamera.getAlarmConnections() > 0 && exitCamera.getAlarmConnections() > 0, "cameras connected");
		// what CheckAuthJob sets for a valid licence
		harness.serviceUtil().getMethod("setSoftRemainDays", Integer.class).invoke(null, 30);
	}

	@AfterAll
	static void stop() throws Exception {
		Locale.setDefault(saved);
		harness.stop();
		entryCamera.close();
		exitCamera.close();
		pos.close();
	}

	@Test
	void entryLaneWelcomesInTheStoredLanguage() throws Exception {
		byte[] welcome = "Bienvenido".getBytes(StandardCharsets.UTF_8);
		harness.licensed();
		assertTrue(entryCamera.pushPlate("ES2501") > 0);
		waitFor(() -> entryCamera.getCommands(SERIAL_1).stream().anyMatch(c -> indexOf(c.body, welcome) >= 0), "welcome on the entry display");
	}

	@Test
	void exitFeeIsPaidAtTheLaneTerminal() throws Exception {
		harness.licensed();
		assertTrue(entryCamera.pushPlate("POS2502") > 0);
		waitFor(() -> harness.count("SELECT count(*) FROM ck_carpark_presence_record WHERE enter_plate='POS2502'") == 1, "presence record");
		harness.execute("UPDATE ck_carpark_presence_record SET enter_time = enter_time - interval '90 minutes' WHERE enter_plate='POS2502'");
		harness.licensed();
		assertTrue(exitCamera.pushPlate("POS2502") > 0);
		// 5.00 due at the manned exit: the terminal is asked for it and approves, which pays the exit (method 60)
		waitFor(() -> !pos.getSales().isEmpty(), "sale at the terminal");
		assertEquals("card-sale", pos.getSales().get(0).get("tranType").getAsString());
		assertEquals("5.00", pos.getSales().get(0).get("amount").getAsString());
		waitFor(() -> harness.count("SELECT count(*) FROM ck_carpark_pass_record WHERE pass_plate='POS2502' AND exit_channel_no='C21'"
				+ " AND already_paid_method = 60") == 1, "exit record paid at the terminal");
		waitFor(() -> !exitCamera.getCommands(IceCamera.RAISE_GATE).isEmpty(), "exit gate raised");
	}

	private static void waitFor(Callable<Boolean> condition, String what) throws Exception {
		harness.waitLicensed(condition, what);
	}

	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * BundleHarness's lanes (the entry C20 and exit C21, a camera with its road gate on each) with the entry's LED
	 * display on its camera's serial port, and on the exit the MPay POS terminal at its stand-in's address, port and ids.
	 */
	private static void deploy() throws Exception {
		harness.deployLanes("127.0.25.1", "127.0.25.2");
		harness.equipment(300, "C42", "C40", 10, "fk_led_485_screen_driver", "C20");
		harness.equipment(600, "C45", null, 40, "wlyk_mpay_pos_driver", "C21", "ip", "127.0.25.3", "port", String.valueOf(pos.getPort()), "storeID", "0025",
				"posID", "01");
	}
}
