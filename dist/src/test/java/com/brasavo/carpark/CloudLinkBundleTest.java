package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import cloud.stub.CloudStandIn;

/**
 * The carpark bundle, started under Equinox against a fresh database as a car park server bound to
 * a cloud car park, links to the cloud stand-in by itself: it connects and heartbeats, uploads a
 * pass record saved on the host (with its picture), calls a host out on the internet through the
 * cloud, and a cloud message that the cloud pushes reaches its handler (an unknown one is answered
 * 404, an asynchronous one once its future completes). The licence check stays in force: no licence
 * is made; the test sets what loading a licence leaves (an AuthInfo) and what CheckAuthJob sets once
 * a licence passes, and the stand-in's key is put in place of the built-in one by this test's own call.
 */
class CloudLinkBundleTest {

	private static final String CLOUD_ID = "CLOUDPARK0001";

	private static final String SIGN_KEY = "fedcba9876543210fedcba9876543210";

	@TempDir
	static File home;

	private static BundleHarness harness;

	private static Bundle carpark;

	private static CloudStandIn cloud;

	@BeforeAll
	static void start() throws Exception {
		cloud = new CloudStandIn(CLOUD_ID, SIGN_KEY);
		System.setProperty("dev.domian", cloud.domain());
		harness = new BundleHarness(home, "carpark_cloud_test_");
		carpark = harness.carpark;
	}

	@AfterAll
	static void stop() throws Exception {
		if (harness != null) {
			harness.stop();
		}
		if (cloud != null) {
			cloud.close();
		}
	}

	@Test
	void linksToTheCloudUploadsRecordsAndTakesCloudMessages() throws Exception {
		harness.refusedStart();
		deploy();
		// the cloud's public key, by this test's own call, in place of the one built into the client
		Class<?> crypto = carpark.loadClass("com.brasavo.carpark.cloud.CloudConnectTransferCrypto");
		for (String name : new String[] { "productCloudPublicKey", "developCloudPublicKey" }) {
			Field f = crypto.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, cloud.publicKey());
		}
		carpark.start();
		assertEquals(Bundle.ACTIVE, carpark.getState());
		// no licence in force yet: the web site's cloud check answers with the licence's message
		Object context = harness.serviceContext();
		Object cloudContext = context.getClass().getMethod("getCloudContext").invoke(context);
		Object manager = carpark.loadClass("com.brasavo.carpark.cloud.CloudContext").getMethod("getCloudConnectionManager").invoke(cloudContext);
		Object check = carpark.loadClass("com.brasavo.carpark.cloud.CloudConnectionManager")
				.getMethod("checkCarparkCloudConfig", String.class, String.class, String.class).invoke(manager, "1", CLOUD_ID, SIGN_KEY);
		assertEquals("The software has expired", check.getClass().getMethod("getValue").invoke(check));
		// with the flag CheckAuthJob sets but no licence loaded (no AuthInfo), a run of the link sends nothing
		harness.licensed();
		((Runnable) cloudContext.getClass().getMethod("getCarparkCloudConnection").invoke(cloudContext)).run();
		assertEquals(List.of(), cloud.requests);
		// what loading a valid licence leaves in the context (LicenseDialog's call), by this test's own call
		Class<?> authInfo = carpark.loadClass("com.brasavo.carpark.AuthInfo");
		long now = System.currentTimeMillis();
		context.getClass().getMethod("setAuthInfo", authInfo).invoke(context, authInfo.getConstructors()[0].newInstance(now + 86400000L,
				now - 86400000L, true, "SN0001", null, 1, 1, 0, null, null, false, false, false));

		// connected, then heartbeats
		waitFor(() -> cmds().contains("connect") && cmds().contains("carparkRemoteService.heartBeat"));
		Map<?, ?> connect = (Map<?, ?>) data("connect");
		assertEquals("C100", connect.get("hostNo"));
		assertEquals("SN0001", connect.get("sn"));
		// a host out on the internet (net mode 2) is called through the cloud when the caller allows it
		java.lang.reflect.Method factory = context.getClass().getMethod("createRpcReomtecServiceFactory", String.class, boolean.class);
		assertEquals("CarparkCloudServiceFactory", factory.invoke(context, "C200", true).getClass().getSimpleName());
		assertEquals("DefaultRpcReomtecServiceFactory", factory.invoke(context, "C200", false).getClass().getSimpleName());

		// a pass record saved on the host goes up with its picture
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		File pic = new File(home, "local/pic/20260101/car_1.jpg");
		pic.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", pic);
		harness.execute("INSERT INTO ck_carpark_pass_record (id, record_no, pass_time, pass_plate, enter_car_pic, carpark_id, project_id)"
				+ " VALUES (7001, 'R7001', ?, 'AB1234', '20260101/car_1.jpg', 1, 1)", new Timestamp(System.currentTimeMillis()));
		// taken off the queue once the cloud has it
		waitFor(() -> synced("ck_carpark_pass_record", "AB1234")
				&& count("SELECT count(*) FROM ck_cloud_ddl_sync_log WHERE table_name='ck_carpark_pass_record'") == 0);
		assertTrue(cmds().contains("uploadPic"), String.valueOf(cmds()));
		assertEquals(1, count("SELECT count(*) FROM ck_cloud_upload_pic WHERE pic_path='20260101/car_1.jpg'"));

		// a scan-code payment made on the cloud for a fee inquiry of the host is booked on the host
		harness.execute("INSERT INTO ck_carpark_query_fee (id, query_time, plate_number, enter_time, should_charge, discount_money,"
				+ " already_paid, host_no, carpark_id, project_id) VALUES (8001, ?, 'AB1234', ?, 5.00, 0, 0, 'C100', 1, 1)",
				new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis() - 3600000));
		Map<String, String> pay = new HashMap<String, String>();
		pay.put("cloudOrderNo", "CO8001");
		pay.put("outOrderNo", "8001_1");
		pay.put("payAmount", "5.00");
		pay.put("payTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		pay.put("payMethod", "1");
		pay.put("payScene", "1");
		pay.put("chargeOrg", "1");
		pay.put("payEntry", "1");
		cloud.push("cloudMsgService.scanCodePaySuccess", pay);
		waitFor(() -> cmds().contains("cloudMsgService.scanCodePaySuccess.response"));
		assertEquals("0", ((Map<?, ?>) data("cloudMsgService.scanCodePaySuccess.response")).get("responseCode"));
		assertEquals(1, count("SELECT count(*) FROM ck_carpark_transaction WHERE order_no='CO8001' AND tran_money=5.00"));
		assertEquals(1, count("SELECT count(*) FROM ck_carpark_pass_self_pay WHERE id=8001 AND cloud_order_no='CO8001'"));

		// a command that no handler takes is answered 404; a handler's future is answered once it completes
		cloud.push("noSuchService.noSuchMethod", Map.of());
		cloud.push("carparkCloudCameraPushHandler.cameraPushConnect",
				Map.of("pushHostName", "live", "pushHostAppName", "app", "cameraNo", "CAM404", "connectId", "c1"));
		waitFor(() -> cmds().contains("noSuchService.noSuchMethod.response")
				&& cmds().contains("carparkCloudCameraPushHandler.cameraPushConnect.response"));
		assertEquals("404", ((Map<?, ?>) data("noSuchService.noSuchMethod.response")).get("responseCode"));
		assertEquals("403", ((Map<?, ?>) data("carparkCloudCameraPushHandler.cameraPushConnect.response")).get("responseCode"));
	}

	private static List<String> cmds() {
		List<String> cmds = new ArrayList<String>();
		cloud.received.forEach(f -> cmds.add(f.cmd));
		return cmds;
	}

	private static Object data(String cmd) {
		return cloud.received.stream().filter(f -> f.cmd.equals(cmd)).findFirst().get().data;
	}

	private static boolean synced(String table, String text) {
		return cloud.received.stream().anyMatch(f -> f.cmd.equals("carparkSyncDataService.syncRecord")
				&& table.equals(((Map<?, ?>) f.data).get("tableName"))
				&& String.valueOf(((Map<?, ?>) f.data).get("record")).contains(text));
	}

	/**
	 * Waits up to 100 s, keeping in force what CheckAuthJob sets once a licence passes (its own runs,
	 * finding none, clear it).
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			harness.licensed();
			Thread.sleep(500);
		}
		assertTrue(done.getAsBoolean(), () -> "the cloud received: " + cmds());
	}

	/** The deploy rows (BundleHarness), car park 1 bound to the stand-in's cloud car park, and a client host out on the internet. */
	private static void deploy() throws Exception {
		harness.deploy();
		harness.execute("UPDATE ck_carpark_sync SET cloud_carpark_id=?, cloud_carpark_sign_key=?, bind_cloud=1 WHERE id=1", CLOUD_ID, SIGN_KEY);
		harness.execute("INSERT INTO ck_carpark_host_sync (id, host_no, host_name, host_type, host_use, net_mode, host_ip, host_port, disable, carpark_id, project_id)"
				+ " VALUES (200, 'C200', 'remote client', 0, 1, 2, '127.0.0.2', ?, 0, 1, 1)", harness.port);
	}

	private static long count(String sql) {
		try {
			return harness.count(sql);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
