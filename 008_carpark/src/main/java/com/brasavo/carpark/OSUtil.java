/*
 * Detects the host operating system once, at class load, and caches the results in static flags
 * that the accessors return. Each flag comes from an independent substring match on the
 * lower-cased os.name property. 32-bit mode and Android are detected separately.
 */
package com.brasavo.carpark;

import java.util.Locale;

/**
 * 操作系统
 */
public class OSUtil {
    /**
     * Lower-casing with Locale.US keeps the matches stable under locales such as Turkish, whose
     * case rules differ.
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
    private static boolean windows;
    private static boolean linux;
    private static boolean unix;
    private static boolean freebsd;
    private static boolean mac;
    private static boolean android;
    private static boolean os32;

    static {
        windows = (OSUtil.OS_NAME.indexOf("win") != -1);
        linux = (OSUtil.OS_NAME.indexOf("nux") != -1);
        unix = (OSUtil.OS_NAME.indexOf("nix") != -1);
        freebsd = (OSUtil.OS_NAME.indexOf("freebsd") != -1);
        mac = (OSUtil.OS_NAME.indexOf("mac") != -1);
        // Reports 32-bit when sun.arch.data.model equals 32 or is absent, because 32 is the
        // default value.
        OSUtil.os32 = System.getProperty("sun.arch.data.model", "32").equals("32");

        try {
            // Android is assumed when its Application class can be found through the system class
            // loader without initializing it; any Exception while loading leaves the flag false.
            Class.forName("android.app.Application", false, ClassLoader.getSystemClassLoader());
            android = true;
        } catch (Exception ex) {
            android = false;
        }
    }

    public static boolean isWindows() {
        return windows;
    }

    /**
     * True when any one of the Linux, Unix or FreeBSD matches succeeded.
     */
    public static boolean isNix() {
        return linux || unix || freebsd;
    }

    public static boolean isLinux() {
        return linux;
    }

    public static boolean isUnix() {
        return unix;
    }

    public static boolean isFreeBSD() {
        return freebsd;
    }

    public static boolean isMAC() {
        return mac;
    }

    public static boolean isAndroid() {
        return android;
    }

    public static boolean isOS32() {
        return os32;
    }
}
