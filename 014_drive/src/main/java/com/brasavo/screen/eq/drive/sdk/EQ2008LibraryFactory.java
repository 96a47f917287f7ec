/*
 * Locates and lazily loads the EQ2008_Dll native library and resolves the SDK's ini file.
 * getSDKLibrary looks under <home>/native/EQ_LEDSdk/<os><bits>/ for a platform-named library file,
 * falling back to the bare library name. The loaded proxy is cached in instance and wrapped so
 * native calls are serialized. getIniFile and getIniFileDir point at EQ_LEDSdk/conf, creating that
 * directory on first use.
 */
package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.Native;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.util.Locale;

public class EQ2008LibraryFactory {

    private static final String LIBRAY_NAME = "EQ2008_Dll";
    private static EQ2008Library instance;
    private static File iniFileDir;
    public static final String iniFileName = "EQ2008_Dll_Set.ini";

    private EQ2008LibraryFactory() {

    }

    //加载动态库EQ2008_Dll
    private static EQ2008Library loadLibrary(String librayPath) {
        // A null or empty path falls back to the plain name, which JNA resolves through its own
        // library search paths.
        if (librayPath == null || librayPath.length() == 0) {
            librayPath = LIBRAY_NAME;
        }
        // Double-checked locking: the outer check skips the lock once loaded, and the inner one
        // stops two threads from loading twice.
        if (instance == null) {
            synchronized (EQ2008LibraryFactory.class) {
                if (instance == null) {
                    //32位Windows使用stdcall调用约定
                    if (isWindows32()) {
                        // Both branches wrap the proxy with Native.synchronizedLibrary, so each
                        // native call locks on the library and calls never overlap.
                        instance = (StdCallEQ2008Library) Native.synchronizedLibrary((StdCallEQ2008Library) Native.loadLibrary(librayPath, StdCallEQ2008Library.class));
                    } else {
                        instance = (EQ2008Library) Native.synchronizedLibrary((EQ2008Library) Native.loadLibrary(librayPath, EQ2008Library.class));
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 判断是否是32位Windows系统
     */
    public static boolean isWindows32() {
        // Any os.name containing "win" counts as Windows; a missing sun.arch.data.model property
        // defaults to "32".
        final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
        if (OS_NAME.indexOf("win") != -1) {
            boolean IS_WINDOWS_32 = System.getProperty("sun.arch.data.model", "32").equals("32");
            if (IS_WINDOWS_32) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the per-platform subdirectory name; for example, Linux on a 64-bit JVM gives
     * "linux64". An unrecognized OS yields only "32" or "64", and the flag reflects only the JVM
     * data model on every OS.
     */
    private static String getLibDirName(boolean isWindows32) {
        final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
        if (OS_NAME.indexOf("win") != -1) {
            return "win" + (isWindows32 ? "32" : "64");
        }
        if (OS_NAME.indexOf("nux") != -1) {
            return "linux" + (isWindows32 ? "32" : "64");
        }
        if (OS_NAME.indexOf("nix") != -1) {
            return "unix" + (isWindows32 ? "32" : "64");
        }
        if (OS_NAME.indexOf("mac") != -1) {
            return "mac" + (isWindows32 ? "32" : "64");
        }
        return (isWindows32 ? "32" : "64");
    }

    /**
     * Only Linux gets the .so suffix; Windows and every other OS get .dll.
     */
    private static String getLibFileName() {
        final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
        if (OS_NAME.indexOf("win") != -1) {
            return LIBRAY_NAME + ".dll";
        }
        if (OS_NAME.indexOf("nux") != -1) {
            return LIBRAY_NAME + ".so";
        }
        return LIBRAY_NAME + ".dll";
    }

    public static File getBasicDir() {
        File homeDir = TransportUtil.findHomeDir();
        final File nativeDir;
        // If the home directory is itself named native, it is used directly, so the SDK dir
        // becomes <home>/EQ_LEDSdk rather than <home>/native/EQ_LEDSdk.
        if ("native".equals(homeDir.getName())) {
            nativeDir = homeDir;
        } else {
            nativeDir = new File(homeDir, "native");
        }
        File EQ_LEDSdkDir = new File(nativeDir, "EQ_LEDSdk");
        return EQ_LEDSdkDir;
    }

    //获取动态库EQ2008Library
    public static EQ2008Library getSDKLibrary() {
        // The full path is used only when the SDK dir, the platform subdir and the file all exist;
        // any miss leaves libPath null, and loadLibrary falls back to the bare name.
        if (instance == null) {
            File EQ_LEDSdkDir = getBasicDir();

            String libPath = null;
            if (EQ_LEDSdkDir.exists() && EQ_LEDSdkDir.isDirectory()) {
                boolean IS_WINDOWS_32 = System.getProperty("sun.arch.data.model", "32").equals("32");
                File libDir = new File(EQ_LEDSdkDir, getLibDirName(IS_WINDOWS_32));
                if (libDir.exists() && libDir.isDirectory()) {
                    File file = new File(libDir, getLibFileName());
                    if (file.exists() && file.isFile()) {
                        libPath = file.getAbsolutePath();
                    }
                }
            }
            loadLibrary(libPath);
        }
        return instance;
    }

    public static File getIniFileDir() {
        // Resolved and created once, then cached in the static field for later calls.
        if (iniFileDir == null) {
            File EQ_LEDSdkDir = getBasicDir();
            // This local shadows the static field, which is assigned explicitly a few lines below.
            File iniFileDir = new File(EQ_LEDSdkDir, "conf");
            if (!iniFileDir.exists() || !iniFileDir.isDirectory()) {
                iniFileDir.mkdirs();
            }
            EQ2008LibraryFactory.iniFileDir = iniFileDir;
        }
        return iniFileDir;
    }

    public static File getIniFile() {
        // Only builds the path; the file may not exist, so callers check exists() as Test6 does.
        File iniFile = new File(getIniFileDir(), iniFileName);
        return iniFile;
    }
}
