/*
 * Starts the log bundle's Activator with a proxy BundleContext that records registered service
 * objects, then logs a line and waits for it to appear in a dated file under local/logs in a
 * temporary home directory.
 */
package com.brasavo.framework.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import com.brasavo.framework.log.start.LogStartService;

class ActivatorTest {

	@TempDir
	Path home;

	/** The bundle's job: load the logging, announce it, write records to the day's file under local/logs. */
	@Test
	void startLoadsLoggingAndWritesTheDailyFile() throws Exception {
		// Set before start, since the log files are expected under this directory's local/logs.
		System.setProperty("CARPARK_HOME", home.toString());
		List<Object> registered = new ArrayList<>();
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("registerService")) {
						// The second argument of registerService is the service object itself.
						registered.add(args[1]);
					}
					return null;
				});
		Activator activator = new Activator();
		activator.start(context);
		assertEquals(1, registered.size());
		assertTrue(registered.get(0) instanceof LogStartService);

		Logger.getLogger("carpark.test").info("entry recorded at the gate");
		File logs = new File(home.toFile(), "local/logs");
		String text = "";
		// The write happens on a log thread, so the file is polled up to 100 times at 50 ms, about
		// 5 seconds in all.
		for (int i = 0; i < 100 && !text.contains("entry recorded at the gate"); i++) {
			Thread.sleep(50);
			File[] files = logs.listFiles();
			// Only reads when exactly one file exists, which also asserts its name has the prefix
			// and day form.
			if (files != null && files.length == 1) {
				text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
				assertTrue(files[0].getName().matches("carpark-\\d{4}-\\d{2}-\\d{2}\\.log"), files[0].getName());
			}
		}
		assertTrue(text.contains("entry recorded at the gate"), text);
		activator.stop(context);
	}
}
