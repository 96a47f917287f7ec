package com.brasavo.camera.drive.zs.sdk;

import com.sun.jna.win32.StdCallLibrary;

/**
 * On 32-bit Windows the library is bound through this interface so JNA uses the stdcall calling
 * convention.
 */
public interface StdCallVzLPRSDKLibrary extends VzLPRSDKLibrary , StdCallLibrary {

}
