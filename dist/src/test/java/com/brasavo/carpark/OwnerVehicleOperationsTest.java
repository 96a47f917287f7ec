package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The owner page's vehicle operations, as its vehicle list (op=loadBindPlates, actionList) offers them to the
 * logged-in admin of the carpark bundle started by BundleHarness. The types and the owner come from their pages'
 * actions, the vehicles from ThirdInvokeService's registration; the licence flag is set before each call.
 */
class OwnerVehicleOperationsTest {

	@TempDir
	static File home;

	private static BundleHarness harness;

	@BeforeAll
	static void start() throws Exception {
		harness = new BundleHarness(home, "carpark_owner_vehicles_test_");
		harness.startDeployedAndLogIn();
	}

	@AfterAll
	static void stop() throws Exception {
		harness.stop();
	}

	@Test
	void blackListRenewalAndTopUpOfTheOwnersVehicles() throws Exception {
		String carType = msg(post("/manage/addCarparkCarType.action", "car_type_name=Small"));
		String monthly = msg(post("/manage/addCarparkPassportType.action", "passport_type_name=Monthly&pass_type=2&use_issuer=0&use_muti_car=0"));
		String stored = msg(post("/manage/addCarparkPassportType.action", "passport_type_name=Stored&pass_type=1&use_issuer=0&use_muti_car=0"));
		String ownerNo = post("/manage/addCarOwner.action", "car_owner_name=Ann").replaceAll(".*\"car_owner_no\":\"([^\"]+)\".*", "$1");
		register("M1", carType, monthly, ownerNo, "2030-01-31", "0");
		register("S1", carType, stored, ownerNo, "", "10");
		long m1 = harness.count("SELECT id FROM ck_carpark_passport_sync WHERE register_plate='M1'");
		long s1 = harness.count("SELECT id FROM ck_carpark_passport_sync WHERE register_plate='S1'");

		harness.licensed();
		String vehicles = BundleHarness.read(harness.get("/manage/showCarOwnerManage.action?op=loadBindPlates&ajax=1&car_owner_no=" + ownerNo));
		assertTrue(vehicles.contains("/manage/updatePassportPlateBlackList.action?xp") && vehicles.contains("/manage/updatePassportRechageDate.action")
				&& vehicles.contains("/manage/updatePassportRechageFee.action"), vehicles);

		ok(post("/manage/updatePassportPlateBlackList.action?xp=1", "id=" + m1));
		assertEquals(1, harness.count("SELECT passport_state FROM ck_carpark_passport_sync WHERE id=?", m1));
		ok(post("/manage/updatePassportPlateBlackList.action?xp=0", "id=" + m1));
		assertEquals(0, harness.count("SELECT passport_state FROM ck_carpark_passport_sync WHERE id=?", m1));

		ok(post("/manage/updatePassportRechageDate.action", "id=" + m1 + "&deadline=2030-03-31"));
		// an empty date, and activating a pass that has started, are refused: the row stays
		for (String path : new String[] { "/manage/updatePassportPlateValidDate.action?deadline=", "/manage/updatePassportRechageDate.action?deadline=",
				"/manage/updatePassportPlateStop.action?xp=0" }) {
			String answer = post(path, "id=" + m1);
			assertTrue(answer.contains("\"opType\":\"1\""), answer);
		}
		assertEquals(1, harness.count("SELECT COUNT(*) FROM ck_carpark_passport_sync WHERE id=? AND deadline=?", m1,
				Timestamp.valueOf("2030-03-31 23:59:59")));
		ok(post("/manage/updatePassportRechageFee.action", "id=" + s1 + "&amount=25.50"));
		assertEquals(3550, harness.count("SELECT CAST(balance*100 AS bigint) FROM ck_carpark_passport_sync WHERE id=?", s1));

		// a monthly pass takes no top-up
		String refused = post("/manage/updatePassportRechageFee.action", "id=" + m1 + "&amount=5");
		assertTrue(refused.contains("\"opType\":\"1\""), refused);
		assertEquals(0, harness.count("SELECT CAST(balance AS bigint) FROM ck_carpark_passport_sync WHERE id=?", m1));
		assertEquals(4, harness.count("SELECT COUNT(*) FROM ck_carpark_operation_log WHERE op_cat=1 AND op_type<>11"));
	}

	/** A role made on the user access page with the login and car type page rights: its user gets 403 on the owner page and its vehicle view. */
	@Test
	void aRoleWithoutTheOwnerPagesRightIsRefusedItsVehicleView() throws Throwable {
		asUserOfNewRole("Guard", () -> {
			assertEquals(403, harness.post("/manage/showCarOwnerManage.action", "ajax=1").getResponseCode());
			assertEquals(403, harness.post("/manage/showPlateManage.action", "op=showPassportDetail&id=1&ajax=1").getResponseCode());
		}, "/manage/login/doLogin.action", "/manage/showCarparkCarType.action");
	}

	/** A role made on the user access page with only the login right: its user logs in and the index page opens with an empty menu. */
	@Test
	void aRoleWithOnlyTheLoginRightOpensTheIndexPage() throws Throwable {
		asUserOfNewRole("Porter", () -> assertEquals(200, harness.get("/manage/index.action").getResponseCode()), "/manage/login/doLogin.action");
	}

	/**
	 * Makes a role holding the rights and a user of it through the access page's actions, logs that user in (302) in a
	 * cookie session of its own, runs the checks there and returns to the admin's session.
	 */
	private static void asUserOfNewRole(String name, Executable checks, String... rights) throws Throwable {
		String role = msg(post("/manage/addSystemRole.action", "role_name=" + name));
		ok(post("/manage/setSystemRolePermission.action", "optype=1&role_no=" + role + "&ids="
				+ String.join(",", Arrays.stream(rights).map(OwnerVehicleOperationsTest::hex).toList())));
		String user = name.toLowerCase();
		ok(post("/manage/addSystemUser.action", "user_code=" + user + "&user_name=" + name + "&password=pw&role_no=" + role));
		CookieHandler admin = CookieHandler.getDefault();
		CookieHandler.setDefault(new CookieManager());
		try {
			assertEquals(302, harness.post("/manage/login/doLogin.action", "user_code=" + user + "&pwd=pw").getResponseCode());
			harness.licensed();
			checks.execute();
		} finally {
			CookieHandler.setDefault(admin);
		}
	}

	/** A plate registered by ThirdInvokeService.addRegisterPlate, the program's own registration. */
	private static void register(String plate, String carType, String passportType, String ownerNo, String deadline, String balance) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("register_plate", plate);
		p.put("car_type_no", carType);
		p.put("passport_type_no", passportType);
		p.put("passport_state", "0");
		p.put("car_owner_no", ownerNo);
		p.put("deadline", deadline);
		p.put("balance", balance);
		Class<?> service = harness.carpark.loadClass("com.brasavo.carpark.service.ThirdInvokeService");
		Object impl = harness.carpark.loadClass("com.brasavo.framework.FrameworkContext").getMethod("getService", Class.class)
				.invoke(harness.serviceContext(), service);
		StringWriter out = new StringWriter();
		service.getMethod("addRegisterPlate", Map.class, PrintWriter.class).invoke(impl, p, new PrintWriter(out));
		assertTrue(out.toString().contains("\"code\":\"SUCCESS\""), out.toString());
	}

	private static String hex(String text) {
		return HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void ok(String answer) {
		assertTrue(answer.contains("\"opType\":\"0\""), answer);
	}

	private static String msg(String answer) {
		ok(answer);
		return answer.replaceAll(".*\"msg\":\"([^\"]+)\".*", "$1");
	}

	private static String post(String path, String body) throws Exception {
		harness.licensed();
		return BundleHarness.read(harness.post(path, body + "&ajax=1"));
	}
}
