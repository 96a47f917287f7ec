/*
 * Drives the EQ2008 SDK through its factory, sending a programme of two texts and then a real-time
 * text to card 1. After each send it reads the shown text back through a second JNA binding to the
 * same native library. Strings go to native code as NUL-terminated GBK bytes. A second test calls
 * EQAction's operations by reflection, with dynamic proxies standing in for the request and the
 * response, and reads the reply from the headers the action sets.
 */
package com.brasavo.screen.eq.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.screen.eq.drive.sdk.EQ2008Library;
import com.brasavo.screen.eq.drive.sdk.EQ2008LibraryFactory;
import com.brasavo.screen.eq.drive.sdk.User_FontSet;
import com.brasavo.screen.eq.drive.sdk.User_SingleText;
import com.brasavo.screen.eq.drive.sdk.User_Text;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Sends texts to a screen of the EQ2008 SDK's stand-in (stubs/native/EQ2008_Dll) through the
 * factory, as a programme and in real time, and reads back what the screen shows.
 */
public class EQScreenTextTest {

	/**
	 * Binds only the export that reports what a card shows; it loads the same library the SDK
	 * uses.
	 */
	interface ScreenStandIn extends Library {
		Pointer EQ_Stub_ScreenText(int card);
	}

	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * The appended "\0" makes a C string; "京A12345" gives 2 GBK bytes for 京, 6 for A12345 and 1
	 * for the NUL, so 9 bytes in all.
	 */
	private static Memory gbk(String s) {
		byte[] b = (s + "\0").getBytes(GBK);
		Memory m = new Memory(b.length);
		m.write(0, b, 0, b.length);
		return m;
	}

	@Test
	public void programAndRealtimeText() {
		EQ2008Library lib = EQ2008LibraryFactory.getSDKLibrary();
		ScreenStandIn screen = Native.load("EQ2008_Dll", ScreenStandIn.class);
		int card = 1;
		assertTrue(lib.User_OpenScreen(card));
		assertTrue(lib.User_DelAllProgram(card));
		// The programme index is later passed to each add call; the test treats a negative value
		// as failure.
		int program = lib.User_AddProgram(card, false, 0);
		assertTrue(program >= 0);

		User_Text text = new User_Text();
		text.chContent = gbk("欢迎光临");
		text.PartInfo.iWidth = 64;
		text.PartInfo.iHeight = 16;
		assertEquals(0, lib.User_AddText(card, text, program));
		User_SingleText single = new User_SingleText();
		single.chContent = gbk("京A12345");
		assertEquals(0, lib.User_AddSingleText(card, single, program));
		assertTrue(lib.User_SendToScreen(card));
		// The programme's texts are read back in the order they were added, joined by a newline.
		assertEquals("欢迎光临\n京A12345", screen.EQ_Stub_ScreenText(card).getString(0, GBK.name()));

		// Real-time sending follows clear, connect, send, disconnect, and afterwards only the
		// real-time text is expected on screen.
		assertTrue(lib.User_RealtimeScreenClear(card));
		assertTrue(lib.User_RealtimeConnect(card));
		User_FontSet font = new User_FontSet();
		font.iFontSize = 16;
		assertTrue(lib.User_RealtimeSendText(card, 0, 0, 64, 16, gbk("一路顺风"), font));
		assertTrue(lib.User_RealtimeDisConnect(card));
		assertEquals("一路顺风", screen.EQ_Stub_ScreenText(card).getString(0, GBK.name()));
	}

	/**
	 * Headers come as alternating name/value pairs, so ("eqIds","a") gives {eqIds=a}. The request
	 * proxy answers getHeaderValue from that map and createResponse with the response proxy, which
	 * records each setHeader call. The result is "result" plus " msg" when a msg header was set;
	 * with no msg header it is just "true".
	 */
	private static String call(EQAction action, String op, String... headers) throws Exception {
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
		EQAction.class.getMethod(op, Receiver.class).invoke(action, request);
		return reply.get("result") + (reply.containsKey("msg") ? " " + reply.get("msg") : "");
	}

	@Test
	public void initAgainWithOtherIdsAndSameSettings() throws Exception {
		EQAction action = new EQAction();
		try {
			assertEquals("true", call(action, "init", "eqIds", "a"));
			assertEquals("true", call(action, "init", "eqIds", "b"));
			// The display goes to "b", the id given to the second init.
			assertEquals("true", call(action, "diplay", "eqId", "b", "text", "b", "playType", "1"));
		} finally {
			action.onClose();
		}
	}
}
