/*
 * Combines YYDSSDKLibrary with JNA's StdCallLibrary, so its native calls use the stdcall calling
 * convention.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.win32.StdCallLibrary;

public interface StdCallYYDSSDKLibrary extends YYDSSDKLibrary, StdCallLibrary {
}
