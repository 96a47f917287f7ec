/*
 * Locates, loads and initializes the native VzLPRSDK library through JNA, keeping one shared
 * handle for the whole process. getSDKLibrary builds a path under the home directory's native
 * folder, passes it to loadLibrary, then runs VzLPRClient_Setup once. isInited reports whether
 * both steps have happened. Once registerTransportCloseListener has added the factory as a
 * transport close listener, onClose runs VzLPRClient_Cleanup and clears the shared state, so the
 * next getSDKLibrary call loads and sets up again.
 */
package com.brasavo.camera.drive.zs.sdk;

import com.sun.jna.Native;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.util.Locale;

public class VzLPRSDKLibraryFactory implements TransportCloseListener {

	private static final String LIBRAY_NAME = "VzLPRSDK";

	/**
	 * Shared native handle, set by loadLibrary and cleared by onClose.
	 */
	private static VzLPRSDKLibrary instance = null;

	/**
	 * True from a completed VzLPRClient_Setup until the next onClose.
	 */
	private static boolean initedSdk = false;

	private static TransportCloseListener listener;

	private VzLPRSDKLibraryFactory() {
	}

	/**
	 * 注册持久连接关闭监听. 主要是用来关闭本地dll等资源.
	 */
	public static void registerTransportCloseListener() {
		// Checked again inside the lock so concurrent callers create and register only one
		// factory.
		if (listener == null) {
			synchronized (VzLPRSDKLibraryFactory.class) {
				if (listener == null) {
					listener = new VzLPRSDKLibraryFactory();
					TransportUtil.addTransportCloseListener(listener);
				}
			}
		}
	}

	private static VzLPRSDKLibrary loadLibrary(String librayPath) {
		if (librayPath == null || librayPath.length() == 0) {
			librayPath = LIBRAY_NAME;
		}
		if (instance == null) {
			// Uses the same monitor as the setup in getSDKLibrary and the cleanup in onClose.
			synchronized (VzLPRSDKLibrary.class) {
				if (instance == null) {
					// An empty or null path falls back to the bare library name, leaving JNA to
					// search its default library path. 32-bit Windows binds the stdcall interface.
					if (System.getProperty("os.name").toLowerCase(Locale.US).indexOf("win") != -1
							&& System.getProperty("sun.arch.data.model", "32").equals("32")) {
						instance = (StdCallVzLPRSDKLibrary) Native.loadLibrary(librayPath, StdCallVzLPRSDKLibrary.class);
					} else {
						instance = (VzLPRSDKLibrary) Native.loadLibrary(librayPath, VzLPRSDKLibrary.class);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Combines OS and bitness into a folder name. For example, a 64-bit JVM on Linux gives
	 * linux64, and an unrecognized OS gives just 32 or 64.
	 */
	private static String getLibDirName(boolean os32) {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return "win" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("nux") != -1) {
			return "linux" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("nix") != -1) {
			return "unix" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("mac") != -1) {
			return "mac" + (os32 ? "32" : "64");
		}
		return (os32 ? "32" : "64");
	}

	/**
	 * Windows gets .dll and Linux gets .so; any other OS also falls back to .dll.
	 */
	private static String getLibFileName() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return LIBRAY_NAME + ".dll";
		} else if (OS_NAME.indexOf("nux") != -1) {
			return LIBRAY_NAME + ".so";
		}
		return LIBRAY_NAME + ".dll";
	}

	/**
	 * 获取动态库句柄，可进行多次调用，确保动态库只被加载一次，确保动态库只被初始化一次.
	 * 
	 * @return 动态库句柄
	 */
	public static VzLPRSDKLibrary getSDKLibrary() {
		if (instance == null) {
			String libPath = null;

			File home_path = TransportUtil.findHomeDir();
			File native_root = null;
			// A home directory already named native is used as is. For example, home /opt/app on
			// 64-bit Linux leads to /opt/app/native/VzLPRSDK/linux64/VzLPRSDK.so.
			if ("native".equals(home_path.getName())) {
				native_root = home_path;
			} else {
				native_root = new File(home_path, "native");
			}
			File galvovo_dir = new File(native_root, LIBRAY_NAME);
			if (galvovo_dir.exists() && galvovo_dir.isDirectory()) {
				String JVM_ARCH_DATA_MODEL = System.getProperty("sun.arch.data.model", "32");
				boolean os32 = JVM_ARCH_DATA_MODEL.equals("32");

				File libDir = new File(galvovo_dir, getLibDirName(os32));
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
			} else {
				TransportUtil.getLog().warn("Directory does not exist, lib path cannot be found: " + galvovo_dir);
			}

			// If any lookup step failed, libPath is still null here and loadLibrary uses the bare
			// library name.
			loadLibrary(libPath);
		}
		if (!initedSdk) {
			synchronized (VzLPRSDKLibrary.class) {
				if (!initedSdk) {
					// Runs at most once per load; a later onClose resets the flag so a fresh load
					// runs Setup again.
					instance.VzLPRClient_Setup();
					initedSdk = true;
				}
			}
		}
		return instance;
	}

	/**
	 * 确认动态库是否已加载,并且在动态库进行初始化.
	 *
	 * @return 是/否
	 */
	public static boolean isInited() {
		if (instance != null && initedSdk) {
			return true;
		}
		return false;
	}

	@Override
	public void onClose() throws Exception {
		// 强制调用清除函数
		synchronized (VzLPRSDKLibrary.class) {
			// Cleanup runs only once Setup has run; instance and initedSdk are cleared so a later
			// getSDKLibrary loads it and runs Setup again.
			if (instance != null && initedSdk) {
				initedSdk = false;
				instance.VzLPRClient_Cleanup();
				instance = null;
			}
		}
	}
}
