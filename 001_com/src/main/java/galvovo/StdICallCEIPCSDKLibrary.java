/*
 * Windows stdcall variant of the galvovo interface, adding no methods.
 */
package galvovo;

import com.sun.jna.win32.StdCallLibrary;

public interface StdICallCEIPCSDKLibrary extends ICEIPCSDKLibrary,StdCallLibrary {
	
}
