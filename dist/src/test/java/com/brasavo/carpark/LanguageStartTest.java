package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The language that conf/carpark.conf stores as trial_locale, applied by the carpark bundle's start
 * (headless, under Equinox from the assembled plugins/, as CarparkBundleTest starts them): L.get answers
 * from its pack, and from the English one when no pack has that language. No database is set up, so each
 * start stops after the language is applied, at the database check.
 */
class LanguageStartTest {

	@TempDir
	static File home;

	private static Framework framework;

	private static Bundle carpark;

	private static final Locale saved = Locale.getDefault();

	@BeforeAll
	static void startFramework() throws Exception {
		System.setProperty("CARPARK_HOME", home.getAbsolutePath());
		System.setProperty("startGui", "false");
		System.setProperty("java.awt.headless", "true");
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(home, "local/runtime/osgi").getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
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
	static void stopFramework() throws Exception {
		Locale.setDefault(saved);
		if (framework != null) {
			framework.stop();
			framework.waitForStop(60000);
		}
	}

	@Test
	void storedTrialLocaleChoosesThePackAndFallsBackToEnglish() throws Exception {
		startWith("es_ES");
		assertEquals("Aceptar", get("buttonOk"));
		Object context = carpark.loadClass("com.brasavo.carpark.internel.ServiceUtil").getMethod("getServiceContext").invoke(null);
		assertEquals("es", ((Locale) context.getClass().getMethod("getDateLocale").invoke(context)).getLanguage());

		startWith("xx_YY");
		assertEquals("OK", get("buttonOk"));
	}

	/** A headless start from a carpark.conf that holds this trial_locale. */
	private static void startWith(String trialLocale) throws Exception {
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "carpark.conf").toPath(), ("startGui=false\ntrial_locale=" + trialLocale + "\n").getBytes(StandardCharsets.ISO_8859_1));
		BundleException refused = assertThrows(BundleException.class, () -> carpark.start());
		assertTrue(String.valueOf(refused.getCause()).contains("database is not set up"), String.valueOf(refused.getCause()));
	}

	private static String get(String key) throws Exception {
		return (String) carpark.loadClass("com.brasavo.carpark.language.L").getMethod("get", String.class).invoke(null, key);
	}
}
