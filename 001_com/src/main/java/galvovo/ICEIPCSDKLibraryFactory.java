/*
 * Loads the galvovo native library through JNA and calls GALVOVO_Init on it a single time, then
 * returns that shared instance on later calls. getSDKLibrary first searches the transport home
 * directory under native/galvovo/<os><bits>/; if the file is not there, JNA loads the library by
 * its bare name. When the transport closes, onClose calls GALVOVO_Fini and drops the instance, so
 * the next getSDKLibrary loads and initialises it again. Loading, initialisation and shutdown all
 * lock on ICEIPCSDKLibrary.class.
 */
package galvovo;

import com.sun.jna.Native;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.util.Locale;

public class ICEIPCSDKLibraryFactory implements TransportCloseListener {

	/**
	 * Used both as the folder name under native and as the fallback name handed to JNA.
	 */
	private static final String LIBRAY_NAME = "galvovo";
	
	/**
	 * initedSdk records whether GALVOVO_Init has run on the current instance; onClose resets both
	 * initedSdk and instance.
	 */
	private static boolean initedSdk = false;
	private static ICEIPCSDKLibrary instance = null;
	/**
	 * The factory's only object, created solely here because the constructor is private.
	 */
	private static TransportCloseListener listener = null;

	private ICEIPCSDKLibraryFactory() {
	}

	/**
	 * 注册传输层关闭监听，传输层关闭时反初始化库
	 */
	public static void registerTransportCloseListener() {
		// Double-checked locking, so the listener is added to TransportUtil at most once even when
		// calls run at the same time.
		if (listener == null) {
			synchronized (ICEIPCSDKLibraryFactory.class) {
				if (listener == null) {
					listener = new ICEIPCSDKLibraryFactory();
					TransportUtil.addTransportCloseListener(listener);
				}
			}
		}
	}

	/**
	 * 加载指定路径的本地库
	 */
	private static ICEIPCSDKLibrary loadLibrary(String librayPath) {
		// A null or empty path means no file was found, so JNA searches for the library by its
		// bare name.
		if (librayPath == null || librayPath.length() == 0) {
			librayPath = LIBRAY_NAME;
		}
		if (instance == null) {
			synchronized (ICEIPCSDKLibrary.class) {
				if (instance == null) {
					// On Windows the StdCallLibrary subtype is loaded, so native calls use the
					// stdcall convention.
					if (isWindows()) {
						instance = Native.loadLibrary(librayPath, StdICallCEIPCSDKLibrary.class);
					} else {
						instance = Native.loadLibrary(librayPath, ICEIPCSDKLibrary.class);
					}
				}
			}
		}

		return instance;
	}

	/**
	 * 判断是否windows系统
	 */
	public static boolean isWindows() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME != null && OS_NAME.indexOf("win") != -1) {
			return true;
		}
		return false;
	}

	public static boolean isWindows32() {
		if (isWindows()) {
			// If the data-model property is missing, the JVM is treated as 32-bit.
			boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
			if (os32) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取对应操作系统的动态库目录名称
	 */
	private static String getLibDirName(boolean os32) {
		// Example: os.name "Windows 10" on a 64-bit JVM gives "win64". Linux matches "nux" before
		// the "nix" test is reached.
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return "win" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("nux") != -1) {
			return "linux" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("nix") != -1) {
			return "unix" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("mac") != -1) {
			return "mac" + (os32 ? "32" : "64");
		} else {
			return (os32 ? "32" : "64");
		}
	}

	/**
	 * 获取对应操作系统的动态库文件名称
	 */
	private static String getLibFileName() {
		// Any system other than Windows or Linux, macOS included, gets the .dll name.
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return "galvovo.dll";
		} else if (OS_NAME.indexOf("nux") != -1) {
			return "galvovo.so";
		} else {
			return "galvovo.dll";
		}
	}
	
	/**
	 * 获取动态库实例，并初始化
	 */
	public static ICEIPCSDKLibrary getSDKLibrary() {
		
		if (instance == null) {
			String libPath = null;

			File homeDir = TransportUtil.findHomeDir();
			File nativelibDir = null;
			// Accepts a home directory that is itself named native, as well as one that contains a
			// native folder.
			if ("native".equals(homeDir.getName())) {
				nativelibDir = homeDir;
			} else {
				nativelibDir = new File(homeDir, "native");
			}
			File libEntryDir = new File(nativelibDir, LIBRAY_NAME);
			if (libEntryDir.exists() && libEntryDir.isDirectory()) {
				boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
				File libDir = new File(libEntryDir, getLibDirName(os32));
				if (libDir.exists() && libDir.isDirectory()) {
					File libFile = new File(libDir, getLibFileName());
					if (libFile.exists() && libFile.isFile()) {
						libPath = libFile.getAbsolutePath();
					} else {
						TransportUtil.getLog().warn("Unable to find dynamic library file :" + libFile.getAbsolutePath());
					}
				} else {
					TransportUtil.getLog().warn("Directory does not exist, lib path cannot be found: " + libDir);
				}
			}

			// Also runs when libPath is still null, which makes JNA load the library by name.
			loadLibrary(libPath);
		}

		// Initialisation is kept apart from loading, so an instance reloaded after onClose is
		// initialised again.
		if (!initedSdk) {
			synchronized (ICEIPCSDKLibrary.class) {
				if (!initedSdk) {
					// 初始化
					instance.GALVOVO_Init();
					initedSdk = true;
				}
			}
		}
		return instance;
	}

	/**
	 * 判断Sdk是否已初始化
	 */
	public static boolean isInited() {
		if(instance!=null && initedSdk) {
			return true;
		}
		return false;
	}

	
	/**
	 * 传输层关闭时，执行反初始化
	 */
	@Override
	public void onClose() throws Exception {
		// Clears initedSdk, calls Fini and then nulls the instance, all under the load/init lock,
		// so a fresh load and Init happen on the next getSDKLibrary.
		synchronized (ICEIPCSDKLibrary.class) {
			if(instance!=null && initedSdk) {
				initedSdk = false;
				instance.GALVOVO_Fini();
				instance = null;
			}
		}
	}

}
