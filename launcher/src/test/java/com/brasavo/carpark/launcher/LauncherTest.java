/*
 * Builds a launcher home from scratch: plugins/ gets the OSGi framework jar, the log bundle jar
 * and two manifest-only bundles, a plain one and a fragment of the log bundle, and
 * conf/carpark.conf turns the GUI off. Launcher.main runs in this JVM. The test checks the
 * osgi.bundles property it sets and the resulting bundle states, then runs a second launcher
 * process on the same home, which must fail while this one holds the lock. stopFramework shuts the
 * framework down and releases the lock afterwards.
 */
package com.brasavo.carpark.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.BundleStartLevel;

import com.brasavo.framework.log.LogManagerUtil;

/**
 * Starts the launcher from its home (the parent of the folder that holds its classes, here
 * launcher/target), with the real log bundle, a plain bundle and a fragment in plugins/.
 */
class LauncherTest {

	/**
	 * Shuts the framework down through the reflected shutdown method, then releases the file lock
	 * and closes the lock file, so a later run can lock the home again.
	 */
	@AfterAll
	static void stopFramework() throws Exception {
		Launcher.getEclipseStarterClass();
		Launcher.EclipseStarter_shutdown.invoke(null);
		Launcher.fileLock.release();
		Launcher.lockFile.close();
	}

	@Test
	void startsBundlesLogFirstAndRefusesASecondStart() throws Exception {
		File home = Launcher.findHomeDir();
		// Removes what earlier runs left behind, so the bundle list is built only from the files
		// below.
		for (String dir : new String[] { "plugins", "conf", "local" }) {
			delete(new File(home, dir));
		}
		File plugins = new File(home, "plugins");
		plugins.mkdirs();
		// The jar or folder that holds BundleContext, copied in as the framework and also put on
		// the second process's classpath.
		File osgi = codeSource(BundleContext.class);
		Files.copy(osgi.toPath(), new File(plugins, "org.eclipse.osgi_1.0.jar").toPath());
		Files.copy(codeSource(LogManagerUtil.class).toPath(), new File(plugins, "com.evrovex.framework.log_1.0.0.jar").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		bundle(new File(plugins, "a.plain_1.0.jar"), "a.plain", null);
		bundle(new File(plugins, "b.fragment.log_1.0.jar"), "b.fragment.log", "com.evrovex.framework.log");
		new File(home, "conf").mkdirs();
		Files.write(new File(home, "conf/carpark.conf").toPath(), "startGui=false\n".getBytes(StandardCharsets.UTF_8));

		Launcher.main(new String[0]);

		// The log bundle comes first with start level 1, the plain bundle is started at the
		// default level, and the fragment is listed without ":start".
		assertEquals("com.evrovex.framework.log_1.0.0.jar@1:start,a.plain_1.0.jar@:start,b.fragment.log_1.0.jar",
				System.getProperty("osgi.bundles"));
		BundleContext context = (BundleContext) Launcher.EclipseStarter_getSystemBundleContext.invoke(null);
		for (Bundle b : context.getBundles()) {
			if ("com.evrovex.framework.log".equals(b.getSymbolicName())) {
				assertEquals(Bundle.ACTIVE, b.getState());
				assertEquals(1, b.adapt(BundleStartLevel.class).getStartLevel());
			} else if ("a.plain".equals(b.getSymbolicName())) {
				assertEquals(Bundle.ACTIVE, b.getState());
			} else if ("b.fragment.log".equals(b.getSymbolicName())) {
				// A fragment cannot become ACTIVE; it is only attached to its host.
				assertNotEquals(Bundle.ACTIVE, b.getState());
			}
		}

		// A second start from the same home, while this one holds the lock.
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				codeSource(Launcher.class) + File.pathSeparator + osgi, Launcher.class.getName()).redirectErrorStream(true)
				.start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		// A non-zero exit and the "already started" message show that the lock refused the second
		// start.
		assertNotEquals(0, second.exitValue());
		assertTrue(out.contains("The system has started! Please do not restart!"), out);
	}

	/**
	 * Location of a class's jar or class folder, from its code source.
	 */
	private static File codeSource(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * Writes a jar containing only a manifest with a symbolic name, plus Fragment-Host when host
	 * is given, which makes the bundle a fragment.
	 */
	private static void bundle(File jar, String name, String host) throws Exception {
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", name);
		if (host != null) {
			a.putValue("Fragment-Host", host);
		}
		new JarOutputStream(new FileOutputStream(jar), m).close();
	}

	/**
	 * Deletes a tree deepest path first, so each folder is already empty when its turn comes.
	 */
	private static void delete(File f) throws Exception {
		if (f.exists()) {
			try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
				s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}
}
