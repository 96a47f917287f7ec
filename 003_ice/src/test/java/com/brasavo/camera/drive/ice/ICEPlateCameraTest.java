/*
 * Runs the ICE SDK end to end against the native library galvovo. The factory loads and
 * initialises the SDK, and the test opens the device at 127.0.0.1. It sets a plate callback, then
 * turns on plate results, and has the library's GALVOVO_Stub_Plate export report a plate. The
 * callback collects "ip plate" strings into a list, so the test can check that exactly one report
 * arrived with the right text. After unregistering and closing, the export is expected to return 0
 * for the same plate.
 */
package com.brasavo.camera.drive.ice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brasavo.camera.drive.ice.sdk.ICEIPCSDKLibrary;
import com.brasavo.camera.drive.ice.sdk.ICEIPCSDKLibraryFactory;
import com.brasavo.camera.drive.ice.sdk.T_LprResult;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Opens a camera of the ICE SDK's stand-in (stubs/native/galvovo) through the factory, registers
 * for plates, and receives the plate that the test gives the camera.
 */
public class ICEPlateCameraTest {

	/** The stand-in's own export, to show the camera a plate. */
	interface CameraStandIn extends Library {
		/**
		 * Takes three C strings; the test expects 1 while an open, registered camera takes the
		 * plate and 0 after it is closed.
		 */
		int GALVOVO_Stub_Plate(byte[] ip, byte[] plate, byte[] color);
	}

	private static byte[] c(String s) {
		return (s + "\0").getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void openReceivePlateClose() {
		ICEIPCSDKLibrary lib = ICEIPCSDKLibraryFactory.getSDKLibrary();
		assertTrue(ICEIPCSDKLibraryFactory.isInited());
		Pointer handle = lib.GALVOVO_OpenDevice(ByteBuffer.wrap(c("127.0.0.1")));
		assertNotNull(handle);

		final List<String> plates = new ArrayList<String>();
		ICEIPCSDKLibrary.GALVOVO_OnPlate callback = new ICEIPCSDKLibrary.GALVOVO_OnPlate() {
			@Override
			public int apply(Pointer pHandle, Pointer ip, T_LprResult plate, Pointer panoramicPic, int panoramicPicSize,
					Pointer licensePic, int licensePicSize, int pixWidth, int pixHeight) {
				// plateNum is a fixed array holding a C string; the loop stops at the first 0 so
				// the padding after the plate is not decoded.
				byte[] b = plate.plateInfo.plateNum;
				int n = 0;
				while (b[n] != 0) n++;
				// Decoding with the same UTF-8 that c() used returns "京A12345" unchanged; ip is
				// read as a C string from native memory.
				plates.add(ip.getString(0) + " " + new String(b, 0, n, StandardCharsets.UTF_8));
				return 0;
			}
		};
		// The callback is set before plate results are registered, so no result can arrive without
		// a receiver.
		lib.GALVOVO_SetPlateCallback(handle, callback, null);
		assertEquals(1, lib.GALVOVO_RegLprResult(handle, 1, 0));
		assertTrue(plates.isEmpty(), "the camera saw nothing yet");

		CameraStandIn camera = Native.load("galvovo", CameraStandIn.class);
		// The list is checked right after this call, so the callback must have run inside it, on
		// this thread, before it returned.
		assertEquals(1, camera.GALVOVO_Stub_Plate(c("127.0.0.1"), c("京A12345"), c("blue")));
		assertEquals("[127.0.0.1 京A12345]", plates.toString());

		lib.GALVOVO_UnregLprResult(handle);
		lib.GALVOVO_Close(handle);
		assertEquals(0, camera.GALVOVO_Stub_Plate(c("127.0.0.1"), c("京A12345"), c("blue")));
	}
}
