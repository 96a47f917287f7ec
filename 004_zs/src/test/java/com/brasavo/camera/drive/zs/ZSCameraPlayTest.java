/*
 * Checks that the VzLPRSDK client can open a camera, start real-time play into a window handle,
 * and stop it. The library's VzLPRClient_Stub_Playing export shows the playing state from the
 * native side. Order matters: Open gives the handle that StartRealPlay takes. StartRealPlay gives
 * the play id that StopRealPlay takes, and Close comes last with the open handle.
 */
package com.brasavo.camera.drive.zs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.brasavo.camera.drive.zs.sdk.VzLPRSDKLibrary;
import com.brasavo.camera.drive.zs.sdk.VzLPRSDKLibraryFactory;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Opens a camera of the ZS SDK's stand-in (stubs/native/VzLPRSDK) through the factory, plays its
 * video into a window, stops and closes it.
 */
public class ZSCameraPlayTest {

	interface CameraStandIn extends Library {
		int VzLPRClient_Stub_Playing();
	}

	/**
	 * Builds 0-terminated UTF-8 bytes in a buffer, the form Open takes for ip, user and password.
	 */
	private static ByteBuffer c(String s) {
		return ByteBuffer.wrap((s + "\0").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void openPlayStopClose() {
		VzLPRSDKLibrary lib = VzLPRSDKLibraryFactory.getSDKLibrary();
		assertTrue(VzLPRSDKLibraryFactory.isInited());
		CameraStandIn camera = Native.load("VzLPRSDK", CameraStandIn.class);

		int handle = lib.VzLPRClient_Open(c("127.0.0.1"), (short) 80, c("admin"), c("admin"));
		// 0 is the failed-open value, hence the not-equal check.
		assertNotEquals(0, handle);
		int play = lib.VzLPRClient_StartRealPlay(handle, new Pointer(0x1234));
		// -1 is the failure value of StartRealPlay; any other number is the play id passed to
		// StopRealPlay.
		assertNotEquals(-1, play);
		assertEquals(1, camera.VzLPRClient_Stub_Playing());
		assertEquals(0, lib.VzLPRClient_StopRealPlay(play));
		assertEquals(0, camera.VzLPRClient_Stub_Playing());
		assertEquals(0, lib.VzLPRClient_Close(handle));
	}
}
