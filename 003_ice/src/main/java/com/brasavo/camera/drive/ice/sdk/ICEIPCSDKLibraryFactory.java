/*
 * Loads the galvovo native library through JNA, initialises the SDK once and shuts it down when
 * the transport closes. getSDKLibrary finds the library file under the transport's home directory,
 * or falls back to the bare name, then calls GALVOVO_Init under a lock. onClose calls GALVOVO_Fini
 * and clears the cached instance, so the next getSDKLibrary starts over.
 * registerTransportCloseListener has to run at startup for that shutdown to take place.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Native;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.util.Locale;

public class ICEIPCSDKLibraryFactory implements TransportCloseListener{

	private static ICEIPCSDKLibrary instance;
	
	/**
	 * Set after GALVOVO_Init has been called; guarded by the ICEIPCSDKLibrary class lock, not by
	 * this class's lock.
	 */
	private static boolean initedSdk; 
	
	private static final String LIBRAY_NAME = "galvovo";
	
	private ICEIPCSDKLibraryFactory() {}
	
	private static TransportCloseListener l;
	
	/**
	 * Double-checked, so repeated calls add only one listener.
	 */
	public static void registerTransportCloseListener() {
		if(l == null) {
			synchronized(ICEIPCSDKLibraryFactory.class) {
				if(l == null) {
					l = new ICEIPCSDKLibraryFactory();
					TransportUtil.addTransportCloseListener(l);
				}
			}
		}
	}
	
	/**
	 * A null or empty path means the library is loaded by name, and JNA resolves it the platform
	 * way, such as libgalvovo.so or galvovo.dll.
	 */
	private static ICEIPCSDKLibrary loadLibrary(String librayPath ) {
		if(librayPath == null || librayPath.length() == 0) {
			librayPath = LIBRAY_NAME;
		}
		// A path passed after an instance is cached is ignored.
		if(instance == null) {
			synchronized(ICEIPCSDKLibrary.class) {
				if(instance == null) {
					instance = (ICEIPCSDKLibrary)Native.loadLibrary(librayPath, ICEIPCSDKLibrary.class);
				}
			}
		}
	
		return instance;
	}
	/**
	 * For example, os.name "Windows 10" on a 64-bit JVM gives "win64", and "Linux" gives "linux32"
	 * or "linux64". A name that matches none of the checks gives just "32" or "64".
	 */
	private static String getLibDirName(boolean os32) {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		
		if(OS_NAME.indexOf("win") != -1) {
			return "win" + (os32 ? "32" : "64");
		}
		if(OS_NAME.indexOf("nux") != -1) {
			return "linux" + (os32 ? "32" : "64");
		}
		if(OS_NAME.indexOf("nix") != -1 ) {
			return "unix" + (os32 ? "32" : "64"); 
		}
		if(OS_NAME.indexOf("mac") != -1) {
			return "mac" + (os32 ? "32" : "64");
		}
		return os32 ? "32" : "64";
	}
	
	/**
	 * Any OS other than Windows or Linux also gets "galvovo.dll".
	 */
	private static String getLibFileName() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if(OS_NAME.indexOf("win") != -1) {
			return "galvovo.dll";
		}
		if(OS_NAME.indexOf("nux") != -1) {
			return "galvovo.so";
		}
		return "galvovo.dll";
	}
	/**
	 * Looks in <home>/native/galvovo/<os+bits>/; when the file is missing it falls back to
	 * loading "galvovo" by name from the system path.
	 */
	public static ICEIPCSDKLibrary getSDKLibrary() {
		if(instance == null) {
			String libPath = null;
			File xf = TransportUtil.findHomeDir();
			File nativeDir;
			if("native".equals(xf.getName())) {
				nativeDir = xf;
			}else {
				nativeDir = new File(xf ,"native");
			}
			File galvovoDir = new File(nativeDir,"galvovo");
			if(galvovoDir.exists() && galvovoDir.isDirectory()) {
				// A missing sun.arch.data.model property counts as 32-bit.
				boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
				File libDir = new File(galvovoDir , getLibDirName(os32));	
				if(libDir.exists() && libDir.isDirectory()) {
					File file = new File(libDir,getLibFileName());
					if(file.exists() && file.isFile()) {
						libPath = file.getAbsolutePath();
					}else {
						TransportUtil.getLog().warn("Unable to find dynamic library file :" + file.getAbsolutePath());
					}
				}else {
					TransportUtil.getLog().warn("Directory does not exist, lib path cannot be found: " + libDir);
				}
			}else {
				TransportUtil.getLog().warn("Directory does not exist, lib path cannot be found: " + galvovoDir);
			}
			// libPath stays null after any failed lookup above, so loading falls back to the bare
			// name. A failed load throws from JNA rather than returning null.
			loadLibrary(libPath);
		}
		// Init runs once per loaded instance. It calls instance without a null check, so it relies
		// on the load above having succeeded.
		if(!initedSdk) {
			synchronized(ICEIPCSDKLibrary.class) {
				if(!initedSdk) {
					instance.GALVOVO_Init();
					initedSdk = true;
				}
			}
		}
		return instance;
	}
	
	public static boolean isInited() {
		return instance != null && initedSdk;
	}
	/**
	 * Fini clears instance and initedSdk, so a later getSDKLibrary reloads the library and calls
	 * Init again.
	 */
	@Override
	public void onClose() throws Exception {
		// Fini runs only if Init ran. initedSdk is cleared first, so isInited reports false during
		// shutdown.
		synchronized(ICEIPCSDKLibrary.class) {
			if(instance != null && initedSdk ) {
				initedSdk = false;
				instance.GALVOVO_Fini();
				instance = null;
			}
		}
	}
}
