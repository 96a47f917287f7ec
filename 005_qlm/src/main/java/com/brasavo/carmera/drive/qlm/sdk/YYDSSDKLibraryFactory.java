/*
 * Loads the native yydsLprSdk library once per process, choosing the file from a per-OS,
 * per-bitness folder under the transport home directory, and runs the SDK's Init before handing
 * out the shared proxy. getSDKLibrary resolves the path, loadLibrary builds the proxy, and the
 * static instance and initedSdk fields hold the state under a lock on YYDSSDKLibrary.class.
 * onClose, on the listener handed to TransportUtil, un-initialises the SDK and drops the proxy, so
 * a later getSDKLibrary loads and initialises it again.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Native;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.util.Locale;

public class YYDSSDKLibraryFactory implements TransportCloseListener {


	private static YYDSSDKLibrary instance;
	/**
	 * Set only when LPRYYDSClient_Init returned 1; while false, every getSDKLibrary call retries
	 * Init.
	 */
	private static boolean initedSdk = false;
	private static TransportCloseListener listener;

	private static final String LIBRAY_NAME = "yydsLprSdk";

	private YYDSSDKLibraryFactory() {

	}

	public static void registerTransportCloseListener() {
		if (listener == null) {
			synchronized (YYDSSDKLibraryFactory.class) {
				if (listener == null) {
					listener = new YYDSSDKLibraryFactory();
					TransportUtil.addTransportCloseListener(listener);
				}
			}
		}
	}

	private static YYDSSDKLibrary loadLibrary(String librayPath) {
		if (librayPath == null || librayPath.length() == 0)
			librayPath = LIBRAY_NAME;
		if (instance == null) {
			synchronized (YYDSSDKLibrary.class) {
				if (instance == null) {
					if (isWindows()) {
						// On Windows the proxy is built from StdCallYYDSSDKLibrary, a subtype of
						// this interface; on other systems from YYDSSDKLibrary itself.
						instance = (StdCallYYDSSDKLibrary) Native.loadLibrary(
								librayPath,
								StdCallYYDSSDKLibrary.class);
					} else {
						instance = (YYDSSDKLibrary) Native.loadLibrary(
								librayPath,
								YYDSSDKLibrary.class);
					}
				}
			}
		}
		return instance;
	}

	public static boolean isWindows32() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") == -1)
			return false;
		boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
		if (os32)
			return true;
		else
			return false;
	}

	public static boolean isWindows() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") == -1)
			return false;
		return true;
	}

	/**
	 * Example: os.name "Linux" with os32 false gives "linux64"; an unrecognised OS name gives just
	 * "32" or "64".
	 */
	private static String getLibDirName(boolean os32) {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1)
			return "win" + (os32 ? "32" : "64");
		if (OS_NAME.indexOf("nux") != -1)
			return "linux" + (os32 ? "32" : "64");
		if (OS_NAME.indexOf("nix") != -1)
			return "unix" + (os32 ? "32" : "64");
		if (OS_NAME.indexOf("mac") != -1)
			return "mac" + (os32 ? "32" : "64");
		return os32 ? "32" : "64";
	}

	/**
	 * Only a Linux name gets .so; every other name, Windows included, gets .dll.
	 */
	private static String getLibFileName() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1)
			return LIBRAY_NAME + ".dll";
		if (OS_NAME.indexOf("nux") != -1)
			return LIBRAY_NAME + ".so";
		return LIBRAY_NAME + ".dll";
	}

	/**
	 * Example on 64-bit Windows: home directory app/native gives
	 * app/native/qlmlprsdk/win64/yydsLprSdk.dll. If any level is missing, libPath stays null and
	 * loadLibrary falls back to the bare library name; a failed load surfaces as JNA's
	 * UnsatisfiedLinkError.
	 */
	public static YYDSSDKLibrary getSDKLibrary() {
		if (instance == null) {
			File homeDir = TransportUtil.findHomeDir();
			File nativeDir;
			if("native".equals(homeDir.getName())) {
				nativeDir = homeDir;
			}else {
				nativeDir = new File(homeDir, "native");
			}
			File qlmSdkDir = new File(nativeDir, "qlmlprsdk");
			String libPath = null;
			if (qlmSdkDir.exists() && qlmSdkDir.isDirectory()) {
				boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
				File libDir = new File(qlmSdkDir, getLibDirName(os32));
				if (libDir.exists() && libDir.isDirectory()) {
					File file = new File(libDir, getLibFileName());
					if (file.exists() && file.isFile()) {
						libPath = file.getAbsolutePath();
					} else {
						TransportUtil.getLog().warn("Unable to find dynamic library file :" + file.getAbsolutePath());
					}
				} else {
					TransportUtil.getLog().warn("Directory does not exist, lib path cannot be found: " + libDir);
				}
			}
			YYDSSDKLibraryFactory.loadLibrary(libPath);
		}
		// Init runs here rather than in loadLibrary, so a proxy left loaded after a failed Init
		// gets Init retried on the next call.
		if (initedSdk == false) {
			synchronized (YYDSSDKLibrary.class) {
				if (initedSdk == false) {
					int result = instance.LPRYYDSClient_Init();
					if (result == 1) {
						initedSdk = true;
					}
				}

			}
		}
		return instance;
	}

	public static boolean isInited() {
		if (instance != null && initedSdk)
			return true;
		return false;
	}

	@Override
	public void onClose() throws Exception {
		synchronized (YYDSSDKLibrary.class) {
			if (instance != null && initedSdk) {
				initedSdk = false;
				instance.LPRYYDSClient_UnInit();
				// Clearing instance makes the next getSDKLibrary reload the library through
				// loadLibrary and call Init again.
				instance = null;
			}
		}
	}

}
