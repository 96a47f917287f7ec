package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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

/**
 * Starts the assembled plugins/ (dist/target/carpark) under an embedded Equinox, headless, against
 * a database made for the test, from a home of its own: the carpark bundle's first start, its start
 * once deployed, a login through the web site and the stop. The licence check stays in force: no
 * licence is made, and the login action does not ask for one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CarparkBundleTest {

	@TempDir
	static File home;

	private static BundleHarness harness;

	@BeforeAll
	static void startFramework() throws Exception {
		harness = new BundleHarness(home, "carpark_bundle_test_");
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		harness.stop();
	}

	@Test
	@Order(1)
	void startsOnceDeployedAndAppliesTheSchemaOnce() throws Exception {
		// a fresh database: the schema goes in, then a headless start waits for the deploy setup
		BundleException refused = harness.refusedStart();
		assertTrue(String.valueOf(refused.getCause()).contains("not deployed"), String.valueOf(refused.getCause()));
		assertEquals(2, BundleHarness.schemaVersion(harness.database));

		harness.deploy();
		harness.carpark.start();
		assertEquals(Bundle.ACTIVE, harness.carpark.getState());
		// the second start found the schema at its version and ran none of it again (its CREATEs would fail)
		assertEquals(2, BundleHarness.schemaVersion(harness.database));
	}

	@Test
	@Order(2)
	void logsInThroughTheWebSite() throws Exception {
		// refused: the login page again and no session; its message is the licence's (showLogin puts it
		// over the password's while no licence is in force)
		HttpURLConnection wrong = harness.logIn(BundleHarness.PASSWORD + "x");
		assertEquals(200, wrong.getResponseCode());
		assertEquals(null, wrong.getHeaderField("Set-Cookie"));
		String page = new String(wrong.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("action=\"/manage/login/doLogin.action\""), page);

		HttpURLConnection ok = harness.logIn(BundleHarness.PASSWORD);
		assertEquals(302, ok.getResponseCode());
		assertTrue(ok.getHeaderField("Location").endsWith("/manage/index.action"), ok.getHeaderField("Location"));
		// the session holds the user: the manage pages no longer send to the login page
		HttpURLConnection index = harness.get("/manage/index.action");
		assertTrue(index.getResponseCode() < 400);
		assertFalse(String.valueOf(index.getHeaderField("Location")).contains("/manage/login/"), index.getHeaderField("Location"));
	}

	@Test
	@Order(3)
	void stopsCleanly() throws Exception {
		harness.framework.stop();
		assertEquals(FrameworkEvent.STOPPED, harness.framework.waitForStop(60000).getType());
		assertTrue(harness.errors.isEmpty(), () -> String.valueOf(harness.errors.get(0).getThrowable()));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", harness.port).close());
	}
}
