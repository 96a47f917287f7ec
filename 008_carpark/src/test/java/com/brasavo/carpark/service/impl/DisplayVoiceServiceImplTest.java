/*
 * Runs DisplayVoiceServiceImpl against a ServiceContext made of dynamic proxies. Two equipments
 * sit on lane "1": one is a lane display that also speaks text, the other plays voice codes. Both
 * log each call they get to calls, in order. The config cache answers attribute type 16 from the
 * texts map and has no channel areas or strategy values. setUp installs the context in ServiceUtil
 * by reflection and builds a temporary session on lane 1 for plate A12345. Each test calls one
 * service method and checks the logged calls. JUnit makes a new instance per test, so calls, texts
 * and the scheduler are never shared between tests.
 */
package com.brasavo.carpark.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentManager;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionAdapter;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.CarparkEventListenerManager;
import com.brasavo.carpark.event.app.PlayCostEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ServiceContext;
import com.evrovex.framework.language.LanauageService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Lane 1 holds a TTS lane display and a speaker that plays voice codes; every call that reaches
 * them is recorded.
 */
class DisplayVoiceServiceImplTest {

	/**
	 * A thread-safe list, since the scheduler handed to the service runs work on its own thread.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * The cache returns this map for attribute type 16; tests put texts in it under the keys the
	 * service looks up.
	 */
	private final Map<String, CarparkAttribute> texts = new HashMap<String, CarparkAttribute>();
	/**
	 * A single thread, shut down after each test so that tasks the service scheduled stop running.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final DisplayVoiceServiceImpl service = new DisplayVoiceServiceImpl();
	private final CarparkEventListenerManager events = new CarparkEventListenerManager();
	private PassSession session;

	@BeforeEach
	void setUp() throws Exception {
		// One proxy implements both interfaces. display logs its first argument and the array of
		// lines, and play logs the spoken text. getDynLoudspeakerAction returns the proxy itself,
		// and getDisplayCount reports two lines.
		Object ttsDisplay = proxy(new Class<?>[] { CarChannelDisplayAction.class, DynLoudspeakerAction.class }, (p, m, a) -> {
			if (m.getName().equals("display")) {
				calls.add("display " + a[0] + " " + Arrays.toString((Object[]) a[1]));
			} else if (m.getName().equals("play")) {
				calls.add("tts " + a[0]);
			} else if (m.getName().equals("getDynLoudspeakerAction")) {
				return p;
			} else if (m.getName().equals("getDisplayCount")) {
				return 2;
			}
			return null;
		});
		// Only the money code is overridden, returning byte 7, which appears as "codes [7]" in the
		// fee test.
		final StaticLoudSpeakerServiceActionAdapter codes = new StaticLoudSpeakerServiceActionAdapter() {
			public byte[] get_playMoney(PassSession s) {
				return new byte[] { 7 };
			}
		};
		Object codeSpeaker = proxy(new Class<?>[] { CarparkLoudspeakerAction.class }, (p, m, a) -> {
			if (m.getName().equals("play")) {
				calls.add("codes " + Arrays.toString((byte[]) a[0]));
			} else if (m.getName().equals("getCarparkLoudspeakerAction")) {
				return p;
			} else if (m.getName().equals("getStaticLoudSpeakerServiceAction")) {
				return codes;
			}
			return null;
		});
		final List<Equipment> equipments = Arrays.asList(equipment(ttsDisplay), equipment(codeSpeaker));
		// Only getAllEquipments is answered, with a new enumeration over both equipments on each
		// call, so repeated scans see both.
		final EquipmentManager equipmentManager = (EquipmentManager) proxy(new Class<?>[] { EquipmentManager.class },
				(p, m, a) -> m.getName().equals("getAllEquipments") ? Collections.enumeration(equipments) : null);
		// The three overrides give empty channel areas, no strategy values and the texts map as
		// attribute type 16; every other method is inherited.
		final DBConfigCache cache = new DBConfigCache() {
			public Map<Integer, Map<String, CarparkAttribute>> getAttributeTypeMap() {
				return Collections.singletonMap(16, texts);
			}

			public Map<String, ChannelArea> getChannelAreas() {
				return Collections.emptyMap();
			}

			public String getCarparkStrategyValue(String strategyName) {
				return null;
			}
		};
		final LanauageService lanauageService = new LanauageService();
		// Unlisted methods return null, or false or 0 for boolean and int results through proxy().
		// currentTimeMillis returns a long, which proxy() does not fill, so it is answered
		// explicitly.
		ServiceContext context = (ServiceContext) proxy(new Class<?>[] { ServiceContext.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getEquipmentManager":
				return equipmentManager;
			case "getDBConfigCache":
				return cache;
			case "getLanauageService":
				return lanauageService;
			case "getScheduledExecutorService":
				return scheduler;
			case "getCarparkEventListenerManager":
				return events;
			case "currentTimeMillis":
				return System.currentTimeMillis();
			default:
				return null;
			}
		});
		// setServiceContext is not public; once it is set, ServiceUtil.getServiceContext() inside
		// the service returns this proxy.
		Method set = ServiceUtil.class.getDeclaredMethod("setServiceContext", ServiceContext.class);
		set.setAccessible(true);
		set.invoke(null, context);

		CarparkChannel channel = new CarparkChannel();
		channel.setChannel_no("1");
		channel.setChannel_name("Lane 1");
		// The temporary session's lane has only a number and a name; its number "1" matches the
		// lanes the equipments report.
		session = PassSession.createTempSession(new PassChannel(channel));
		CarparkPassport passport = new CarparkPassport();
		passport.setRegister_plate("A12345");
		session.setPassport(passport);
	}

	@AfterEach
	void tearDown() {
		scheduler.shutdownNow();
	}

	@Test
	void feeIsShownAndSpokenWhileWaitingAndClearedOnCancel() {
		// A cash cost of 5 with the session waiting for payment is the case in which playMoney
		// shows, speaks and plays the fee.
		Cost cost = new Cost();
		cost.setCash(new BigDecimal("5"));
		session.setAttribute("pass_cost", cost);
		session.setSessionState(PassSession.SessionState.WAIT_PAY);
		final List<PassSession> played = new CopyOnWriteArrayList<PassSession>();
		events.registerParkingEventListener(new CarparkEventListener() {
			public int[] getIntestEventId() {
				return new int[] { 9212 };
			}

			public void handleEvent(CarparkEvent<?> event) {
				played.add(((PlayCostEvent) event).getPassSession());
			}
		});

		service.playMoney(session);

		assertTrue(calls.get(0).startsWith("display 20 [A12345, Please pay "), calls.toString());
		assertTrue(calls.get(1).startsWith("tts Please pay "), calls.toString());
		assertEquals("codes [7]", calls.get(2));
		assertTrue(session.getReDisplayPayMsg1Task() != null);
		// the payment terminals are told once
		assertEquals(Collections.singletonList(session), played);

		// No service call follows this line: the blank display and the cleared redisplay task
		// result from the state change alone.
		session.setSessionState(PassSession.SessionState.CANCELED);

		assertEquals("display 1 [ ,  ]", calls.get(3));
		assertNull(session.getReDisplayPayMsg1Task());
	}

	@Test
	void configuredTextIsShownAndNotPlayVoiceKeepsSpeakersSilent() {
		CarparkAttribute attr = new CarparkAttribute();
		attr.setAttribute_key("parkingFull_display");
		attr.setAttribute_value("Lot full");
		texts.put("parkingFull_display", attr);
		// With NOT_PLAY_VOICE set, only the display receives the text; the TTS and code speakers
		// log nothing.
		session.setAttribute("NOT_PLAY_VOICE", Boolean.TRUE);

		service.parkingFull(session);

		assertEquals(Collections.singletonList("display 10 [A12345, Lot full]"), calls);
	}

	/**
	 * Every equipment reports lane "1" and the name and number "eq"; getEquipmentAction returns
	 * the given action.
	 */
	private Equipment equipment(final Object action) {
		return (Equipment) proxy(new Class<?>[] { Equipment.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getEquipmentAction":
				return action;
			case "getChannelNos":
				return Collections.singletonList("1");
			case "getName":
			case "getEquipmentNo":
				return "eq";
			default:
				return null;
			}
		});
	}

	/**
	 * Wraps the handler so that null answers for boolean and int methods become false and 0. A
	 * proxy that returns null for a primitive result throws NullPointerException; other primitive
	 * types such as long get no default.
	 */
	private static Object proxy(Class<?>[] types, InvocationHandler handler) {
		return Proxy.newProxyInstance(DisplayVoiceServiceImplTest.class.getClassLoader(), types, (p, m, a) -> {
			Object r = handler.invoke(p, m, a);
			if (r == null && m.getReturnType() == boolean.class) {
				return false;
			}
			if (r == null && m.getReturnType() == int.class) {
				return 0;
			}
			return r;
		});
	}
}
