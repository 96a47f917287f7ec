/*
 * Resolves the application home directory once, caches it in a static field, and builds named
 * subdirectories under it, with logs, runcache, pic and runtime/temp/day nested under local. The
 * home comes from the CARPARK_HOME system property when that names an existing directory,
 * otherwise from the location this class was loaded from. Every finder except findHomeDir and
 * findPluginsDir creates its directory with a single-level mkdir when missing. Nested finders call
 * their parent's finder first, so each parent exists before the child is made.
 */
package com.brasavo.carpark;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathFinder {

	/**
	 * Cached home directory, returned as is once set; the early null returns leave it null, so the
	 * next call tries again.
	 */
	private static File startupDir;

	public static File findHomeDir() {
		if (startupDir == null) {

			String path = System.getProperty("CARPARK_HOME");
			if (path != null) {
				File f = new File(path);
				if (f.exists() && f.isDirectory()) {
					startupDir = f;
					return startupDir;
				}
			}

			// Dev mode defaults to true; when it is false, one extra trailing path segment is
			// removed below.
			boolean isDev = Boolean.valueOf(System.getProperty(
					"CARPARK_DEV_MODE", "true"));
			ProtectionDomain pd = PathFinder.class.getProtectionDomain();
			if (pd == null) {
				return null;
			} else {
				CodeSource cs = pd.getCodeSource();
				if (cs == null) {
					return null;
				} else {
					URL url = cs.getLocation();
					if (url == null) {
						return null;
					} else {
						// derive the home directory from the code location
						String result = url.toString();
						// A jar location is left whole so that the strip after this block removes
						// only the jar name; for a class folder, a trailing slash and a final /bin
						// segment are dropped first.
						if (result.endsWith(".jar")) {
						} else {
							if (result.endsWith("/")) {
								result = result.substring(0, result.length() - 1);
							}
							if (result.endsWith("/bin")) {
								result = result.substring(0,
										result.lastIndexOf('/'));
							}
						}
						// For example, file:/opt/app/lib/x.jar becomes file:/opt/app/lib here, and
						// file:/opt/app when dev mode is off.
						result = result.substring(0, result.lastIndexOf('/'));
						if (!isDev) {
							result = result.substring(0,
									result.lastIndexOf('/'));
						}
						if (result == null) {
							throw new RuntimeException(
									"Can not find the app boot path.");
						} else {
							// The first character here is the first letter of the URL scheme,
							// lowercased before the string is parsed as a URI.
							if (Character.isUpperCase(result.charAt(0))) {
								char[] cs2 = result.toCharArray();
								cs2[0] = Character.toLowerCase(cs2[0]);
								result = new String(cs2);
							}
							try {
								// File(URI) accepts only an absolute hierarchical file: URI and
								// throws IllegalArgumentException for anything else.
								startupDir = new File(new URI(result));
							} catch (URISyntaxException e) {
								throw new RuntimeException(e);
							}
						}
					}
				}
			}
		}
		return startupDir;
	}

	/**
	 * Unlike the other subdirectories, plugins is not created when missing.
	 */
	public static File findPluginsDir() {
		return new File(findHomeDir(), "plugins");
	}

	public static File findLogsDir() {
		File logs = new File(findLocalDir(), "logs");
		if (!logs.exists() || !logs.isDirectory()) {
			logs.mkdir();
		}
		return logs;
	}

	public static File findInstallationDir() {
		File installation = new File(findHomeDir(), "installation");
		if (!installation.exists() || !installation.isDirectory()) {
			installation.mkdir();
		}
		return installation;
	}

	public static File findRuncacheDir() {
		File logs = new File(findLocalDir(), "runcache");
		if (!logs.exists() || !logs.isDirectory()) {
			logs.mkdir();
		}
		return logs;
	}

	public static File findConfDir() {
		File conf = new File(findHomeDir(), "conf");
		if (!conf.exists() || !conf.isDirectory()) {
			conf.mkdir();
		}
		return conf;
	}

	/**
	 * Parent of logs, runcache, pic and runtime, so those finders call this first.
	 */
	public static File findLocalDir() {
		File findLocalDir = new File(findHomeDir(), "local");
		if (!findLocalDir.exists() || !findLocalDir.isDirectory()) {
			findLocalDir.mkdir();
		}
		return findLocalDir;
	}

	public static File findLocalPicDir() {
		File picDir = new File(findLocalDir(), "pic");
		if (!picDir.exists() || !picDir.isDirectory()) {
			picDir.mkdir();
		}
		return picDir;
	}

	public static File findLocalRuntimeDir() {
		File f = new File(findLocalDir(), "runtime");
		if (!f.exists() || !f.isDirectory()) {
			f.mkdir();
		}
		return f;
	}

	public static File findRuntimeTempDir() {
		File f = new File(findLocalRuntimeDir(), "temp");
		if (!f.exists() || !f.isDirectory()) {
			f.mkdir();
		}
		return f;
	}

	public static File findRuntimeTempDayDir() {
		// With three y letters, SimpleDateFormat prints the full year, giving one eight-digit
		// folder per current day in the default time zone.
		File f = new File(findRuntimeTempDir(), new SimpleDateFormat("yyyMMdd")
				.format(new Date()));
		if (!f.exists() || !f.isDirectory()) {
			f.mkdir();
		}
		return f;
	}

	public static File findExpandDir() {
		File expand = new File(findHomeDir(), "expand");
		if (!expand.exists() || !expand.isDirectory()) {
			expand.mkdir();
		}
		return expand;
	}

}
