/*
 * Drives lane displays, speech, the black and white lists, pay-code handling and ETC deductions
 * through a real service context built on a test database. The shared fixture is built once in
 * setUp and used by every test: two lanes, five passport types, five passports, and one proxy
 * device on both lanes that logs display and speech calls into calls. session builds a pass
 * session the way a lane does after a plate read, with the passport looked up by plate. Services,
 * devices and the RSU and ETC gateway are stood up as dynamic proxies or local HttpServers, and
 * the tests assert on what those proxies and servers record.
 */
package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.conn.udp.ParkingDisplayLanServiceAction;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.driver.WanjiRsuAction;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.app.ScanCodeFoundEvent;
import com.brasavo.carpark.event.listener.ChannelPayCodeEventListener;
import com.brasavo.carpark.internel.DefaultBlackWhiteListCache;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.CarparkPaymentService;
import com.brasavo.carpark.service.impl.CarparkPaymentServiceImpl;
import com.brasavo.carpark.service.impl.DisplayVoiceServiceImpl;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.senseless.pay.SDXLETCCloudPayer;
import com.brasavo.carpark.senseless.pay.SencelessPayResult;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.evrovex.framework.language.LanauageService;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A fresh database with entry lane E1 and exit lane X1 (area 1) and the program's context; a lane
 * display with text-to-speech stands on both lanes and records what it is given. Passports:
 * 粤A00001 monthly (type M), 粤A00002 temporary but in state 1 (black), 粤A00003 and 粤A00006 of the
 * black-list types B and C, 粤A00004 stored value (type S) with 20.00.
 */
class LaneDisplayAndListsTest {
	/**
	 * Holds the display and speech calls of the shared display proxy in order. It is shared by all
	 * tests, so each check clears it first.
	 */
	private static final List<String> calls = new CopyOnWriteArrayList<String>();
	private static TestDatabase database;
	private static DefaultServiceContext context;

	@BeforeAll
	static void setUp() throws Exception {
		database = new TestDatabase("lane_display_test_");
		context = database.openContext(new LanauageService());
		database.deployHost();
		CarparkArea area = new CarparkArea();
		area.setArea_no("1");
		area.setArea_name("A1");
		area.setArea_level(1);
		area.setSpace_quantities(10);
		database.row(area);
		// Both lanes are in area 1; E1 is registered with 0 and X1 with 1 as the last argument.
		context.getPassChannelManager().regisger(database.lane("E1", "1", 0));
		context.getPassChannelManager().regisger(database.lane("X1", "1", 1));
		// The last argument is the pass type: 2 for monthly M, 1 for stored S, and 0 for T, B and
		// C.
		database.passportType("T", "temporary", 7, 0);
		database.passportType("M", "monthly", 8, 2);
		database.passportType("S", "stored", 9, 1);
		database.passportType("B", "blacklist VIP", 10, 0);
		database.passportType("C", "blacklist staff", 11, 0);
		// The deadline is 29 days and one hour ahead, so the remaining-days count is still 29
		// after the test has run for a while; with exactly 29 days it could drop to 28.
		Date deadline = new Date(System.currentTimeMillis() + 29 * 86400000L + 3600000L);
		database.row(TestDatabase.newPassport("粤A00001", "M", 0, deadline));
		// This passport is temporary but in state 1, so it is black by its state; 粤A00003 and
		// 粤A00006 are black by their types B and C instead.
		database.row(TestDatabase.newPassport("粤A00002", "T", 1, null));
		database.row(TestDatabase.newPassport("粤A00003", "B", 0, null));
		database.row(TestDatabase.newPassport("粤A00006", "C", 0, null));
		CarparkPassport stored = TestDatabase.newPassport("粤A00004", "S", 0, null);
		stored.setBalance(new BigDecimal("20.00"));
		database.row(stored);
		// One proxy serves as both display and loudspeaker. display records its second argument,
		// play records its first, and getDynLoudspeakerAction returns the proxy itself, so speech
		// lands in the same log.
		final Object display = Proxy.newProxyInstance(LaneDisplayAndListsTest.class.getClassLoader(),
				new Class<?>[] { CarChannelDisplayAction.class, DynLoudspeakerAction.class }, (p, m, a) -> {
					if (m.getName().equals("display")) {
						calls.add("display " + Arrays.toString((Object[]) a[1]));
					} else if (m.getName().equals("play")) {
						calls.add("tts " + a[0]);
					} else if (m.getName().equals("getDynLoudspeakerAction")) {
						return p;
					}
					// Returning false or 0 for primitive return types keeps the proxy from
					// returning null where a primitive is expected, which would throw.
					return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
				});
		// A single device, D1, serves both E1 and X1, so every test's display and speech calls
		// reach the same proxy.
		context.getEquipmentManager().registerEquipment(laneEquipment(display, "D1", null, "E1", "X1"));
	}

	/** a lane device of type 10 numbered no, at ip, on the lanes channelNos, driven by action */
	private static Equipment laneEquipment(final Object action, final String no, final String ip, String... channelNos) {
		// Any method not listed returns false when it returns boolean and null otherwise.
		return (Equipment) Proxy.newProxyInstance(LaneDisplayAndListsTest.class.getClassLoader(), new Class<?>[] { Equipment.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getEquipmentAction":
				return action;
			case "getChannelNos":
				return Arrays.asList(channelNos);
			case "getType":
				return 10;
			case "getIp":
				return ip;
			case "getName":
			case "getEquipmentNo":
				return no;
			default:
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@AfterAll
	static void tearDown() throws Exception {
		database.close();
	}

	/** A plate read on the lane, its passport (if any) found as the channel finds it. */
	private static PassSession session(String channelNo, String plate) {
		PassChannel channel = context.getPassChannelManager().getPassChannel(channelNo);
		PlateRecognizedEvent plateEvent = new PlateRecognizedEvent(channel, channelNo, plate, null);
		// The read event is linked to the plate event, as it would be on the lane, before the
		// session receives it.
		ReadPassportNumberEvent revent = new ReadPassportNumberEvent(plateEvent.getSource(), plate, 6, channelNo);
		revent.setPlateNumber(plate);
		revent.setPlateRecognizedEvent(plateEvent);
		PassSession session = channel.openSessionBefore(null);
		session.setReadPassportNumberEvent(revent);
		CommonDaoService dao = context.getService(CommonDaoService.class);
		// Plates with no row, such as 粤A00005 and 粤A00008, leave the session without a passport or
		// passport type.
		CarparkPassport passport = dao.selectOne(new SearchParam(dao.getTableName(CarparkPassport.class)).addEQ("register_plate", plate), CarparkPassport.class);
		if (passport != null) {
			session.setPassport(passport);
			session.setPassportType(context.getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no()));
		}
		return session;
	}

	@Test
	void blackAndWhiteListsAreBuiltFromThePassportTable() {
		// the black query's own condition (state 1, or a black-list type) joins the WHERE as AND (...)
		DefaultBlackWhiteListCache cache = new DefaultBlackWhiteListCache();
		// Comparing arrays also checks the key order. 粤A00002 is in by its state 1, 粤A00003 and
		// 粤A00006 by their types, and only monthly 粤A00001 is white.
		assertEquals(Arrays.asList("粤A00002", "粤A00003", "粤A00006"), Arrays.asList(cache.newBlackListMapFromCache("E1").keySet().toArray()));
		assertEquals(Collections.singleton("粤A00001"), cache.newWhiteListMapFromCache("E1").keySet());
	}

	@Test
	void passSuccessShowsTheBalanceAfterTheDeductionAndRemainingDaysAsANumber() {
		PassSession exit = session("X1", "粤A00004");
		Cost cost = new Cost();
		cost.setDeduct_money(new BigDecimal("5.00"));
		exit.setAttribute("pass_cost", cost);
		calls.clear();
		new DisplayVoiceServiceImpl().playPassSuccess(exit);
		// 20.00 minus the 5.00 deduction leaves 15.00, formatted with the device's display locale;
		// this must end both the display line and the spoken text.
		String balance = ServiceUtil.getMoneyStr(new BigDecimal("15.00"), new DisplayVoiceServiceImpl().getDeviceDisplayLocale());
		assertTrue(calls.get(0).startsWith("display [粤A00004, ") && calls.get(0).endsWith(" " + balance + "]"), calls + " " + balance);
		assertTrue(calls.get(1).endsWith(" " + balance), calls.toString());

		PassSession enter = session("E1", "粤A00001");
		calls.clear();
		new DisplayVoiceServiceImpl().playPassSuccess(enter);
		// The deadline set in setUp is 29 days and one hour ahead, which shows as 29 days.
		assertTrue(calls.get(0).endsWith(", 29 days]"), calls.toString());
		assertTrue(calls.get(1).endsWith(" 29 days"), calls.toString());
	}

	@Test
	void aCodeScannedWhileTheFeeShowsReachesThePayCodeTask() throws Exception {
		final List<String> paid = new CopyOnWriteArrayList<String>();
		// The real payment service runs against a stub ApplicationService. doScanCodePay records
		// the code and plate, and every call answers RETURN_CODE FAIL.
		context.registerService(CarparkPaymentService.class, null, new CarparkPaymentServiceImpl());
		context.registerService(ApplicationService.class, null, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ApplicationService.class }, (p, m, a) -> {
					if (m.getName().equals("doScanCodePay")) {
						paid.add(a[0] + " " + ((PassSession) a[1]).getPassPlate());
					}
					Map<String, Object> r = new HashMap<String, Object>();
					r.put("RETURN_CODE", "FAIL");
					return r;
				}));
		context.getCarparkEventListenerManager().registerParkingEventListener(new ChannelPayCodeEventListener());
		PassSession session = session("X1", "粤A00005");
		Cost cost = new Cost();
		cost.setCash(new BigDecimal("5.00"));
		session.setAttribute("pass_cost", cost);
		// A session waiting to pay 5.00 in cash is the state in which the fee is shown on the
		// lane.
		session.setSessionState(PassSession.SessionState.WAIT_PAY);
		calls.clear();
		new DisplayVoiceServiceImpl().playMoney(session);
		assertTrue(calls.get(0).startsWith("display [粤A00005, "), calls.toString());

		context.getCarparkEventListenerManager().syncThrowEvent(new ScanCodeFoundEvent("134567890123456789", Arrays.asList("X1")));
		// paid is checked without waiting, so the code must reach doScanCodePay before
		// syncThrowEvent returns.
		assertEquals(Collections.singletonList("134567890123456789 粤A00005"), paid);
	}

	@Test
	void aPollAnsweringThatThePayerIsStillEnteringThePasswordKeepsThePayCodeTaskWaiting() throws Exception {
		context.registerService(ApplicationService.class, null, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ApplicationService.class }, (p, m, a) -> Collections.singletonMap("RETURN_CODE", "USERPAYPWD")));
		PayCodePayTask task = new PayCodePayTask(session("X1", "粤A00008"), "134567890123456789");
		// The task's state, token, order number and nextexequeryMill are set by hand; after one
		// doRun the test only asserts that the task is not disposed.
		task.state = "USERPAYPWD";
		task.token = "T1";
		task.orderNo = "O1";
		task.nextexequeryMill = 1;
		task.doRun();
		assertFalse(task.isDisposed());
	}

	@Test
	void anEtcDeductAsksTheRsuForTheWholeBillInFen() throws Exception {
		final List<String> bodies = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which is then read back for request_url.
		HttpServer rsu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rsu.createContext("/", x -> {
			bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Every request gets rCode 9999; the test checks only the request body it recorded.
			byte[] reply = "{\"rCode\":\"9999\"}".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		rsu.start();
		try {
			final Map<String, String> config = new HashMap<String, String>();
			config.put("laneId", "1");
			config.put("integratorId", "1");
			config.put("lotCode", "1");
			config.put("token_secret_key", BytesTool.compressBytes("token".getBytes(StandardCharsets.UTF_8)));
			config.put("request_url", "http://127.0.0.1:" + rsu.getAddress().getPort() + "/");
			final Object equipmentConfig = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EquipmentConfig.class },
					(p, m, a) -> m.getName().equals("getConfigValue") ? config.get(a[0]) : null);
			Equipment equipment = (Equipment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Equipment.class },
					(p, m, a) -> m.getName().equals("getEquipmentConfig") ? equipmentConfig : null);
			new WanjiRsuAction(equipment, null).deduct("粤A00007", "蓝", new BigDecimal("0.29"), new Date(System.currentTimeMillis() - 3600000L), new Date(), "S1", null);
			Gson gson = new Gson();
			// The body's data field is itself a JSON string, so it is parsed twice. Gson reads
			// numbers as Double, so 0.29 yuan shows as 29.0 fen.
			Map<?, ?> data = gson.fromJson((String) gson.fromJson(bodies.get(0), Map.class).get("data"), Map.class);
			assertEquals(29.0, data.get("transAmount"));
		} finally {
			rsu.stop(0);
		}
	}

	@Test
	void aPayCodeMarkedForDiscardIsNotRaisedAgainFromALaneDisplay() throws Exception {
		final List<String> raised = new CopyOnWriteArrayList<String>();
		CarparkEventListener listener = new CarparkEventListener() {
			// The listener takes only event id 6652, and handleEvent casts what it gets to
			// ScanCodeFoundEvent.
			public int[] getIntestEventId() {
				return new int[] { 6652 };
			}

			public void handleEvent(CarparkEvent<?> e) {
				raised.add(((ScanCodeFoundEvent) e).getScanCode());
			}
		};
		final WlykLaneDisplayAction action = new WlykLaneDisplayAction(null, null) {
			public boolean isWorkingProperly() {
				return true;
			}
		};
		Equipment lane = laneEquipment(action, "D9", "127.0.0.1", "Z9");
		context.getEquipmentManager().registerEquipment(lane);
		context.getCarparkEventListenerManager().registerParkingEventListener(listener);
		try {
			// Marks ...781 for discard for 60 seconds; ...782 is not marked.
			context.getTimeoutObjectPool().addObject("DISCARD_PAY_CODE:134567890123456781", Boolean.TRUE, null, 60, TimeUnit.SECONDS);
			final ResponseSender response = (ResponseSender) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ResponseSender.class }, (p, m, a) -> null);
			for (final String code : new String[] { "134567890123456781", "134567890123456782" }) {
				new ParkingDisplayLanServiceAction().service((Receiver) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { Receiver.class }, (p, m, a) -> m.getName().equals("getHeaderValue")
								? ("op".equals(a[0]) ? "onScanCodeFound" : code)
								: m.getName().equals("getRemoteAddress") ? new InetSocketAddress("127.0.0.1", 5100) : response));
			}
			// Raising happens off this thread, so the loop waits up to 5 seconds for ...782 before
			// asserting that ...781 was never raised.
			for (int i = 0; i < 50 && !raised.contains("134567890123456782"); i++) {
				Thread.sleep(100);
			}
			assertEquals(Collections.singletonList("134567890123456782"), raised);
		} finally {
			// Removing the listener and lane D9 keeps them out of the other tests, which share the
			// context.
			context.getCarparkEventListenerManager().unRegisterParkingEventListener(listener);
			context.getEquipmentManager().unRegisterEquipment(lane);
		}
	}

	/**
	 * A stand-in for the ETC cloud gateway on 127.0.0.1: it notes each call's biz_id and answers it as accepted
	 * ("000000"), the deduction of 5.00 on lane L1 in the given status (a query: paid, 0), signed with the key pair's
	 * private key.
	 */
	private static HttpServer etcGateway(final KeyPair key, final int feeStatus, final List<String> bizIds) throws Exception {
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", x -> {
			String data = null;
			// The body is form-encoded; only the data pair is URL-decoded and parsed as JSON.
			for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("data=")) {
					data = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
				}
			}
			Map<?, ?> request = new Gson().fromJson(data, Map.class);
			bizIds.add((String) request.get("biz_id"));
			// Only the fee call gets feeStatus; every other biz_id, such as the query, is answered
			// with status 0.
			int status = "etc.parking.cloud.fee".equals(request.get("biz_id")) ? feeStatus : 0;
			String response = "{\"code\":\"000000\",\"message\":\"ok\",\"data\":{\"status\":" + status + ",\"trans_amount\":500,\"lane_id\":\"L1\",\"pay_serial_no\":\""
					+ ((Map<?, ?>) request.get("params")).get("pay_serial_no") + "\"}}";
			byte[] reply;
			try {
				Signature signature = Signature.getInstance("SHA256WithRSA");
				signature.initSign(key.getPrivate());
				// The signature covers the Base64 text of the response JSON, not its raw bytes.
				signature.update(Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
				reply = ("{\"response\":" + response + ",\"sign\":\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		gateway.start();
		return gateway;
	}

	/**
	 * Deducts 5.00 for 粤A00009 on exit lane X1 (the gateway's lane L1) through the gateway, with the key pair on both
	 * sides; the cloud message service notes each payment it is given in paid.
	 */
	private static SencelessPayResult etcCloudDeduct(HttpServer gateway, KeyPair key, final List<String> paid) {
		// The CloudMsgService stub records each call's method name and payAmount, which the tests
		// assert on.
		context.registerService(CloudMsgService.class, "cloudMsgService", Proxy.newProxyInstance(LaneDisplayAndListsTest.class.getClassLoader(),
				new Class<?>[] { CloudMsgService.class }, (p, m, a) -> {
					paid.add(m.getName() + " " + ((Map<?, ?>) a[0]).get("payAmount"));
					return null;
				}));
		Map<String, String> config = new HashMap<String, String>();
		config.put("gateway", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
		config.put("appId", "A1");
		// Both key halves come from the same pair, so the payer verifies the gateway's signature
		// with xlPublicKey from that pair.
		config.put("xlPublicKey", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		config.put("merPrivateKey", Base64.getEncoder().encodeToString(key.getPrivate().getEncoded()));
		// Maps lane X1 to the gateway's lane L1, which the gateway names in its answer.
		config.put("lanes", "[{\"channelNo\":\"X1\",\"laneId\":\"L1\",\"laneName\":\"X1\"}]");
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("enterTime", "2026-01-01 08:00:00");
		request.put("exitTime", "2026-01-01 10:00:00");
		request.put("passChannelNo", "X1");
		request.put("outOrderNo", "O9");
		CarparkQueryFee fee = new CarparkQueryFee();
		fee.setPlate_number("粤A00009");
		fee.setActual_charge_amount(new BigDecimal("5.00"));
		return SDXLETCCloudPayer.deduct(request, fee, config);
	}

	@Test
	void anEtcCloudDeductionThatTheGatewaySignedIsRecordedAsPaid() throws Exception {
		final List<String> paid = new CopyOnWriteArrayList<String>();
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		HttpServer gateway = etcGateway(key, 0, new CopyOnWriteArrayList<String>());
		try {
			// With status 0, deduct returns WAIT_PAY_RESULT, yet the payment of 5.00 has already
			// been recorded by the time it returns.
			assertEquals("WAIT_PAY_RESULT", etcCloudDeduct(gateway, key, paid).getPayResult());
			assertEquals(Collections.singletonList("senceLessPaySuccess 5.00"), paid);
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	void anEtcCloudDeductionStillProcessingIsPolledAndRecordedOnceItIsPaid() throws Exception {
		final List<String> paid = new CopyOnWriteArrayList<String>();
		final List<String> bizIds = new CopyOnWriteArrayList<String>();
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		HttpServer gateway = etcGateway(key, 2, bizIds);
		try {
			// With status 2, deduct returns FAIL; the query that follows is answered with status
			// 0, and that records the payment.
			assertEquals("FAIL", etcCloudDeduct(gateway, key, paid).getPayResult());
			// the result is first polled 3 s later
			for (int i = 0; i < 100 && paid.isEmpty(); i++) {
				Thread.sleep(100);
			}
			// One fee call followed by one query call shows that polling stopped once the payment
			// was recorded.
			assertEquals(Arrays.asList("etc.parking.cloud.fee", "etc.parking.cloud.query"), bizIds);
			assertEquals(Collections.singletonList("senceLessPaySuccess 5.00"), paid);
		} finally {
			gateway.stop(0);
		}
	}
}
