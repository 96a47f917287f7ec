package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.app.ScanCodeFoundEvent;
import com.brasavo.carpark.event.listener.ChannelPayCodeEventListener;
import com.brasavo.carpark.internel.DefaultBlackWhiteListCache;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.CarparkPaymentService;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.carpark.service.impl.CarparkPaymentServiceImpl;
import com.brasavo.carpark.service.impl.DisplayVoiceServiceImpl;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;
import com.brasavo.framework.jdbc.datasource.Configuration;
import com.brasavo.framework.jdbc.datasource.DynamicDataSource;
import com.evrovex.framework.language.LanauageService;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.session.SqlSession;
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
	private static final String DB = "lane_display_test_" + System.nanoTime();
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	private static final List<String> calls = new CopyOnWriteArrayList<String>();
	private static DynamicDataSource dds;
	private static DefaultServiceContext context;
	private static long ids = 1;

	private static void exec(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + "postgres", "postgres", null); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	private static <T> T row(CommonDaoService dao, T po) throws Exception {
		po.getClass().getMethod("setId", Long.class).invoke(po, ids++);
		po.getClass().getMethod("setCarpark_id", Integer.class).invoke(po, 1);
		po.getClass().getMethod("setProject_id", Integer.class).invoke(po, 1);
		dao.insert(po);
		return po;
	}

	@BeforeAll
	static void setUp() throws Exception {
		exec("CREATE DATABASE " + DB);
		dds = new DynamicDataSource(Configuration.newConfiguration(new StringReader("<dynamic><dataSource dbid=\"t\" type=\"postgresql\"><driverClass>org.postgresql.Driver</driverClass><jdbcUrl>"
				+ URL + DB + "</jdbcUrl><user>postgres</user></dataSource></dynamic>")), 0, "false");
		CommonDaoService dao = new CommonDaoService(dds.getPooledDataSource("t"));
		try (SqlSession s = dao.openSqlSession()) {
			s.getConnection().setAutoCommit(true);
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(new ExecuteSqlCallback() {
				public void logMessage(String message) { }
				public boolean isNeedExeSql(String sql, String type, int version) { return true; }
				public void logExeSql(int version, String sql) { }
				public boolean continueExeWhenException(String sql, String type, int version, Throwable ex) { return false; }
				public String beforeExeSql(String sql) { return sql; }
			}, s.getConnection(), Collections.singletonList(LaneDisplayAndListsTest.class.getResource("/com/brasavo/carpark/resource/InitData.sql")), "ck", "UTF-8");
		}
		context = new DefaultServiceContext(null);
		context.setLanauageService(new LanauageService());
		Method set = ServiceUtil.class.getDeclaredMethod("setServiceContext", ServiceContext.class);
		set.setAccessible(true);
		set.invoke(null, context);
		context.openDatabase(new Properties(), dao);
		CarparkLocalConfig local = new CarparkLocalConfig();
		local.setId(1);
		local.setHost_no("H1");
		local.setCarpark_id(1);
		local.setProject_id(1);
		local.setHost_use(1);
		local.setNet_mode(1);
		local.setCarpark_deploy_type(0);
		dao.insert(local);
		Carpark carpark = new Carpark();
		carpark.setId(1);
		carpark.setProject_id(1);
		carpark.setCarpark_name("P");
		dao.insert(carpark);
		context.reloadCarparkLocalConfig();
		CarparkHost host = new CarparkHost();
		host.setHost_no("H1");
		host.setHost_use(1);
		host.setNet_mode(1);
		row(dao, host);
		CarparkArea area = new CarparkArea();
		area.setArea_no("1");
		area.setArea_name("A1");
		area.setArea_level(1);
		area.setSpace_quantities(10);
		row(dao, area);
		for (String[] c : new String[][] { { "E1", "0" }, { "X1", "1" } }) {
			CarparkChannel ch = new CarparkChannel();
			ch.setChannel_no(c[0]);
			ch.setChannel_name(c[0]);
			ch.setChannel_mode(0);
			ch.setManaged_host_no("H1");
			row(dao, ch);
			CarparkChannelArea ca = new CarparkChannelArea();
			ca.setChannel_no(c[0]);
			ca.setArea_no("1");
			ca.setChannel_direction(Integer.valueOf(c[1]));
			row(dao, ca);
			context.getPassChannelManager().regisger(ch);
		}
		for (String[] t : new String[][] { { "T", "temporary", "0" }, { "M", "monthly", "2" }, { "S", "stored", "1" }, { "B", "blacklist VIP", "0" }, { "C", "blacklist staff", "0" } }) {
			CarparkPassportType type = new CarparkPassportType();
			type.setPassport_type_no(t[0]);
			type.setPassport_type_name(t[1]);
			type.setPassport_type_number(Integer.valueOf(ids + ""));
			type.setPass_type(Integer.valueOf(t[2]));
			row(dao, type);
		}
		Date deadline = new Date(System.currentTimeMillis() + 29 * 86400000L + 3600000L);
		for (Object[] p : new Object[][] { { "粤A00001", "M", 0, deadline, null }, { "粤A00002", "T", 1, null, null },
				{ "粤A00003", "B", 0, null, null }, { "粤A00006", "C", 0, null, null }, { "粤A00004", "S", 0, null, new BigDecimal("20.00") } }) {
			CarparkPassport passport = new CarparkPassport();
			passport.setPassport_no((String) p[0]);
			passport.setPassport_number((String) p[0]);
			passport.setRegister_plate((String) p[0]);
			passport.setMedium_type(6);
			passport.setPassport_type_no((String) p[1]);
			passport.setPassport_state((Integer) p[2]);
			passport.setDeadline((Date) p[3]);
			passport.setBalance((BigDecimal) p[4]);
			passport.setCreated_time(new Date());
			row(dao, passport);
		}
		final Object display = Proxy.newProxyInstance(LaneDisplayAndListsTest.class.getClassLoader(),
				new Class<?>[] { CarChannelDisplayAction.class, DynLoudspeakerAction.class }, (p, m, a) -> {
					if (m.getName().equals("display")) {
						calls.add("display " + Arrays.toString((Object[]) a[1]));
					} else if (m.getName().equals("play")) {
						calls.add("tts " + a[0]);
					} else if (m.getName().equals("getDynLoudspeakerAction")) {
						return p;
					}
					return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
				});
		context.getEquipmentManager().registerEquipment((Equipment) Proxy.newProxyInstance(LaneDisplayAndListsTest.class.getClassLoader(),
				new Class<?>[] { Equipment.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getEquipmentAction":
						return display;
					case "getChannelNos":
						return Arrays.asList("E1", "X1");
					case "getType":
						return 10;
					case "getName":
					case "getEquipmentNo":
						return "D1";
					default:
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (context != null)
			context.destroy();
		if (dds != null)
			dds.destory();
		exec("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	/** A plate read on the lane, its passport (if any) found as the channel finds it. */
	private static PassSession session(String channelNo, String plate) {
		PassChannel channel = context.getPassChannelManager().getPassChannel(channelNo);
		PlateRecognizedEvent plateEvent = new PlateRecognizedEvent(channel, channelNo, plate, null);
		ReadPassportNumberEvent revent = new ReadPassportNumberEvent(plateEvent.getSource(), plate, 6, channelNo);
		revent.setPlateNumber(plate);
		revent.setPlateRecognizedEvent(plateEvent);
		PassSession session = channel.openSessionBefore(null);
		session.setReadPassportNumberEvent(revent);
		CommonDaoService dao = context.getService(CommonDaoService.class);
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
		String balance = ServiceUtil.getMoneyStr(new BigDecimal("15.00"), new DisplayVoiceServiceImpl().getDeviceDisplayLocale());
		assertTrue(calls.get(0).startsWith("display [粤A00004, ") && calls.get(0).endsWith(" " + balance + "]"), calls + " " + balance);
		assertTrue(calls.get(1).endsWith(" " + balance), calls.toString());

		PassSession enter = session("E1", "粤A00001");
		calls.clear();
		new DisplayVoiceServiceImpl().playPassSuccess(enter);
		assertTrue(calls.get(0).endsWith(", 29 days]"), calls.toString());
		assertTrue(calls.get(1).endsWith(" 29 days"), calls.toString());
	}

	@Test
	void aCodeScannedWhileTheFeeShowsReachesThePayCodeTask() throws Exception {
		final List<String> paid = new CopyOnWriteArrayList<String>();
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
		session.setSessionState(PassSession.SessionState.WAIT_PAY);
		calls.clear();
		new DisplayVoiceServiceImpl().playMoney(session);
		assertTrue(calls.get(0).startsWith("display [粤A00005, "), calls.toString());

		context.getCarparkEventListenerManager().syncThrowEvent(new ScanCodeFoundEvent("134567890123456789", Arrays.asList("X1")));
		assertEquals(Collections.singletonList("134567890123456789 粤A00005"), paid);
	}
}
