/*
 * Exercises the ZS camera driver against the native VzLPRSDK library, which is loaded twice:
 * through VzLPRSDKLibraryFactory as the SDK, and as CameraStandIn to read the library's playing
 * flag. openPlayStopClose drives the SDK calls directly and checks that the flag goes to 1 on play
 * and back to 0 on stop. playAgainAfterDisconnect drives ZSCameraAction's ops by reflection,
 * through proxied Receiver and ResponseSender objects, and checks that a disconnected camera can
 * be played again.
 */
package com.brasavo.camera.drive.zs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.brasavo.camera.drive.zs.sdk.VzLPRSDKLibrary;
import com.brasavo.camera.drive.zs.sdk.VzLPRSDKLibraryFactory;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Opens a camera of the ZS SDK's stand-in (stubs/native/VzLPRSDK) through the factory, plays its
 * video into a window, stops and closes it.
 */
public class ZSCameraPlayTest {

	/**
	 * Declares only the library's extra export VzLPRClient_Stub_Playing; JNA binds the method to
	 * the native symbol of the same name.
	 */
	interface CameraStandIn extends Library {
		int VzLPRClient_Stub_Playing();
	}

	/**
	 * Builds a NUL-terminated UTF-8 C string for the SDK's ByteBuffer parameters; for example,
	 * "admin" becomes 6 bytes.
	 */
	private static ByteBuffer c(String s) {
		return ByteBuffer.wrap((s + "\0").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void openPlayStopClose() {
		// The assertion below expects the factory to report itself initialised once getSDKLibrary
		// has returned.
		VzLPRSDKLibrary lib = VzLPRSDKLibraryFactory.getSDKLibrary();
		assertTrue(VzLPRSDKLibraryFactory.isInited());
		CameraStandIn camera = Native.load("VzLPRSDK", CameraStandIn.class);

		// The test treats a handle of 0 as a failed open, and a StartRealPlay result of -1 as a
		// failed play.
		int handle = lib.VzLPRClient_Open(c("127.0.0.1"), (short) 80, c("admin"), c("admin"));
		assertNotEquals(0, handle);
		int play = lib.VzLPRClient_StartRealPlay(handle, new Pointer(0x1234));
		assertNotEquals(-1, play);
		assertEquals(1, camera.VzLPRClient_Stub_Playing());
		assertEquals(0, lib.VzLPRClient_StopRealPlay(play));
		assertEquals(0, camera.VzLPRClient_Stub_Playing());
		assertEquals(0, lib.VzLPRClient_Close(handle));
	}

	/**
	 * Headers come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException. The
	 * Receiver proxy answers getHeaderValue from the map and createResponse with a ResponseSender
	 * proxy that records setHeader calls. Every other proxied method returns null. The method
	 * returns the reply's "result" header, or null if the op never set one.
	 */
	private static String call(String op, String... headers) throws Exception {
		final Map<String, String> h = new HashMap<String, String>();
		for (int i = 0; i < headers.length; i += 2) {
			h.put(headers[i], headers[i + 1]);
		}
		final Map<String, String> reply = new HashMap<String, String>();
		final ResponseSender response = (ResponseSender) Proxy.newProxyInstance(ResponseSender.class.getClassLoader(),
				new Class<?>[] { ResponseSender.class }, (p, m, a) -> {
					if ("setHeader".equals(m.getName())) {
						reply.put((String) a[0], (String) a[1]);
					}
					return null;
				});
		Receiver request = (Receiver) Proxy.newProxyInstance(Receiver.class.getClassLoader(), new Class<?>[] { Receiver.class },
				(p, m, a) -> "getHeaderValue".equals(m.getName()) ? h.get(a[0]) : "createResponse".equals(m.getName()) ? response : null);
		// Runs the public method named op that takes one Receiver on a new ZSCameraAction; an
		// exception thrown by the op arrives wrapped in InvocationTargetException.
		ZSCameraAction.class.getMethod(op, Receiver.class).invoke(new ZSCameraAction(), request);
		return reply.get("result");
	}

	@Test
	public void playAgainAfterDisconnect() throws Exception {
		CameraStandIn camera = Native.load("VzLPRSDK", CameraStandIn.class);
		String[] play = { "cameraId", "zs1", "ip", "127.0.0.1", "port", "80", "userName", "admin", "userPwd", "admin",
				"componentID", "4660" };
		assertEquals("true", call("playVisible", play));
		assertEquals("true", call("disConnect", "cameraId", "zs1"));
		// A flag of 0 after disConnect shows that disconnecting also stops the video.
		assertEquals(0, camera.VzLPRClient_Stub_Playing());
		try {
			assertEquals("true", call("playVisible", play), "a disconnected camera plays again");
			assertEquals(1, camera.VzLPRClient_Stub_Playing());
		} finally {
			// Disconnects in finally so that camera zs1 is not left connected and playing when an
			// assertion above fails.
			call("disConnect", "cameraId", "zs1");
		}
	}
}
