/*
 * Drives the yydsLprSdk client through one stream session. LoadInfo is called before Open, and
 * Open returns a positive session number. StartStream and SetDisPlayWnd each return 1 on success,
 * and Stop ends the session. The library's LPRYYDSClient_Stub_Window export reports the window the
 * session draws into, so the test expects 22 after the move and 0 after Stop.
 */
package com.brasavo.carmera.drive.qlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibrary;
import com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibraryFactory;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * Opens a camera of the QLM SDK's stand-in (stubs/native/yydsLprSdk) through the factory, streams
 * its video into one window, moves it to another, and stops.
 */
public class QLMCameraStreamTest {

	interface CameraStandIn extends Library {
		NativeLong LPRYYDSClient_Stub_Window(NativeLong session);
	}

	/**
	 * The C string is built in native Memory because these calls take a Pointer; the returned
	 * Pointer keeps the Memory reachable during the call.
	 */
	private static Pointer c(String s) {
		byte[] b = (s + "\0").getBytes(StandardCharsets.UTF_8);
		Memory m = new Memory(b.length);
		m.write(0, b, 0, b.length);
		return m;
	}

	@Test
	public void openStreamMoveStop() {
		YYDSSDKLibrary lib = YYDSSDKLibraryFactory.getSDKLibrary();
		assertTrue(YYDSSDKLibraryFactory.isInited());
		CameraStandIn camera = Native.load("yydsLprSdk", CameraStandIn.class);

		lib.LPRYYDSLoadInfo(c("admin"), c("admin"), new byte[2]);
		NativeLong session = lib.LPRYYDSClient_Open(c("127.0.0.1"), (short) 8857, c("admin"), c("admin"));
		assertTrue(session.longValue() > 0);
		assertEquals(1, lib.LPRYYDSClient_StartStream(session, new NativeLong(11)));
		assertEquals(1, lib.LPRYYDSClient_SetDisPlayWnd(session, new NativeLong(22)));
		assertEquals(22, camera.LPRYYDSClient_Stub_Window(session).longValue());
		assertEquals(1, lib.LPRYYDSClient_Stop(session));
		assertEquals(0, camera.LPRYYDSClient_Stub_Window(session).longValue());
	}
}
