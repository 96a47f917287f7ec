/*
 * Loads the NetSDK native library once per JVM and calls Net_Init once, keeping the proxy and an
 * init flag as static state shared by every caller. The library path is built from the transport
 * home as native/qy_lprsdk/<os><bits>/NetSDK.<ext>, and the bare name "NetSDK" is used for JNA's
 * own search when that file is missing. onClose, run after registerTransportCloseListener has been
 * called (Drive does this at class load), calls Net_UNinit and clears the proxy, so a later
 * getSDKLibrary reloads and re-initialises.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Native;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.util.Locale;

public class NetSDKLibraryFactory implements TransportCloseListener{
	
	/**
	 * Null until loadLibrary succeeds and again after onClose.
	 */
	private static NetSDKLibrary instance;
	
	private static final String LIBRAY_NAME = "NetSDK";
	
	/**
	 * The only instance ever made is the close listener created in registerTransportCloseListener.
	 */
	private NetSDKLibraryFactory() { }

	private static TransportCloseListener closeListener;
	
	/**
	 * The second null check inside the class lock keeps two racing threads from adding two
	 * listeners.
	 */
	public static void registerTransportCloseListener(){
		if(closeListener == null){
			synchronized (NetSDKLibraryFactory.class) {
				if(closeListener == null){
					closeListener = new NetSDKLibraryFactory();
					TransportUtil.addTransportCloseListener(closeListener);
				}
			}
		}
	}
	
	/**
	 * librayPath only matters on the first successful load; once instance is set, any path
	 * argument is ignored and the cached proxy is returned.
	 */
	private static  NetSDKLibrary loadLibrary(String librayPath){
		if(librayPath == null || librayPath.length() == 0){
			librayPath = LIBRAY_NAME;
		}
		if (instance == null) {
			synchronized (NetSDKLibrary.class) {
				if(instance == null){
					// On 32-bit Windows the stdcall interface is loaded so functions and callbacks
					// use that calling convention; elsewhere the default C convention applies.
					// Native.loadLibrary throws UnsatisfiedLinkError when the library cannot be
					// found, leaving instance null.
					if(isWindows32()){
						instance = (StdCallNetSDKLibrary) Native.loadLibrary(librayPath, StdCallNetSDKLibrary.class);
					}else{
						instance = (NetSDKLibrary) Native.loadLibrary(librayPath, NetSDKLibrary.class);
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * The data-model property defaults to "32" when absent, so Windows with an unknown model
	 * counts as 32-bit; e.g. "Windows 10" with model "64" returns false.
	 */
	public static boolean isWindows32() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
			if (os32) {
				return true; 
			}
		}
		return false; 
	}

	
	/**
	 * Examples: Linux with os32 false gives "linux64", Windows with os32 true gives "win32", and
	 * an unrecognised OS name gives just "32" or "64".
	 */
	private static String getLibDirName(boolean os32) {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return "win" + (os32?"32":"64"); 
		} else if (OS_NAME.indexOf("nux") != -1) {
			return "linux"+(os32?"32":"64");
		} else if (OS_NAME.indexOf("nix") != -1){
			return "unix"+(os32?"32":"64");
		} else if (OS_NAME.indexOf("mac") != -1){
			return "mac"+(os32?"32":"64");
		}
		return (os32?"32":"64");
	}
	
	/**
	 * Only Linux gets ".so"; Windows and every other OS name fall back to ".dll".
	 */
	private static String getLibFileName(){
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if(OS_NAME.indexOf("win") != -1){
			return LIBRAY_NAME+".dll";
		}else if (OS_NAME.indexOf("nux") != -1){
			return LIBRAY_NAME+".so";
		}
		return LIBRAY_NAME+".dll";
	}
	
	private static boolean initedSdk = false;
	
	
	/**
	 * 获取SDK
	 */
	public static NetSDKLibrary getSDKLibrary(){
		// If the home directory is itself named "native" it is used directly, otherwise its
		// "native" child is used; e.g. home /opt/app on 64-bit Linux resolves to
		// /opt/app/native/qy_lprsdk/linux64/NetSDK.so.
		if (instance == null) {
			File home = TransportUtil.findHomeDir();
			File parent = null;
			if("native".equals(home.getName())){
				parent = home;
			}else{
				parent = new File(home, "native");
			}
			File galvovoDir = new File(parent, "qy_lprsdk");
			
			// Stays null when the directory or file is missing, which makes loadLibrary fall back
			// to the bare library name.
			String libPath = null;
			if(galvovoDir.exists() && galvovoDir.isDirectory()){
				boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
				File file = new File(galvovoDir, getLibDirName(os32));
				if(file.exists() && file.isDirectory()){
					file = new File(file, getLibFileName());
					if(file.exists() && file.isFile()){
						libPath = file.getAbsolutePath();
					}else{
						TransportUtil.getLog().warn("Unable to find dynamic library file :"+file.getAbsolutePath());
					}
				}else{
					TransportUtil.getLog().warn("Directory does not exist, lib path cannot be found: "+ file);
				}
			}
			loadLibrary(libPath);
		}
		// Runs after loading, so instance is non-null here unless loading threw; initedSdk becomes
		// true whatever Net_Init returns.
		if(!initedSdk){
			synchronized (NetSDKLibrary.class) {
				if(!initedSdk){
					instance.Net_Init();
					initedSdk = true;
				}
			}
		}
		return instance;
	}
	
	public static boolean isInited(){
		return instance != null && initedSdk;
	}

	/**
	 * Holds the same lock as initialisation, so uninit cannot interleave with a concurrent
	 * Net_Init; clearing instance forces the next getSDKLibrary to resolve the path and load
	 * again.
	 */
	public void onClose() throws Exception {
		synchronized (NetSDKLibrary.class) {
			if(instance != null && initedSdk){
				initedSdk = false;
				instance.Net_UNinit();
				instance = null;
			}
		}
	}

}
