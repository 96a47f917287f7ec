/*
 * Combines the EQ2008 methods with StdCallLibrary so JNA uses the stdcall convention.
 */
package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.win32.StdCallLibrary;

public interface StdCallEQ2008Library extends EQ2008Library, StdCallLibrary {
}
