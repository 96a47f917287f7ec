package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleException;

/**
 * The language that conf/carpark.conf stores as trial_locale, applied by the carpark bundle's start
 * (headless, under Equinox from the assembled plugins/, as BundleHarness starts them): L.get answers
 * from its pack, and from the English one when no pack has that language. No database is set up, so each
 * start stops after the language is applied, at the database check.
 */
class LanguageStartTest {

	@TempDir
	static File home;

	private static BundleHarness harness;

	private static final Locale saved = Locale.getDefault();

	@BeforeAll
	static void startFramework() throws Exception {
		harness = new BundleHarness(home, null);
	}

	@AfterAll
	static void stopFramework() throws Exception {
		Locale.setDefault(saved);
		harness.stop();
	}

	@Test
	void storedTrialLocaleChoosesThePackAndFallsBackToEnglish() throws Exception {
		startWith("es_ES");
		assertEquals("Aceptar", get("buttonOk"));
		Object context = harness.serviceContext();
		assertEquals("es", ((Locale) context.getClass().getMethod("getDateLocale").invoke(context)).getLanguage());

		startWith("xx_YY");
		assertEquals("OK", get("buttonOk"));
	}

	/** A headless start from a carpark.conf that holds this trial_locale. */
	private static void startWith(String trialLocale) throws Exception {
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "carpark.conf").toPath(), ("startGui=false\ntrial_locale=" + trialLocale + "\n").getBytes(StandardCharsets.ISO_8859_1));
		BundleException refused = harness.refusedStart();
		assertTrue(String.valueOf(refused.getCause()).contains("database is not set up"), String.valueOf(refused.getCause()));
	}

	private static String get(String key) throws Exception {
		return (String) harness.carpark.loadClass("com.brasavo.carpark.language.L").getMethod("get", String.class).invoke(null, key);
	}
}
