/*
 * Creates a throwaway PostgreSQL database on localhost, loads its schema from InitData.sql and
 * fills it with one host, two areas with one entry channel each, two passport types, one car type,
 * three forbid strategies, two passports and one car already parked. Each test passes a plate
 * through pass, which opens a session on the channel, attaches the plate and read events, starts
 * the session and invalidates it. The test then expects the session to be CANCELED with exactly
 * one forbid code. All tests share the database and context set up once in setUp.
 */
package com.brasavo.carpark.pass.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;
import com.brasavo.framework.jdbc.datasource.Configuration;
import com.brasavo.framework.jdbc.datasource.DynamicDataSource;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plates read on entry channels of a fresh database, each session built and started as
 * PassEventHandler does, so the channel prepares it and runs the context's filter chain; every
 * strategy says forbid (3). A blacklisted passport is refused as the channel prepares the session,
 * the others by their filters. E1 enters area 1 (10 spaces), E2 area 2 (none).
 */
class PassFilterChainTest {
	/**
	 * The nanoTime suffix gives each run a database name of its own.
	 */
	private static final String DB = "pass_filter_test_" + System.nanoTime();
	/**
	 * Holds only the server address. exec appends the postgres database to it, and the data source
	 * appends the test database.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	private static DynamicDataSource dds;
	/**
	 * A single counter for row shared by all tables, so ids are distinct across the tables it
	 * fills.
	 */
	private static long ids = 1;

	private static void exec(String sql) throws Exception {
		// Connects to the postgres database as user postgres, since DROP DATABASE cannot run while
		// connected to the database it drops.
		try (Connection c = DriverManager.getConnection(URL + "postgres", "postgres", null); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * Fills id, carpark and project through their setters by reflection, so any record with
	 * setId(Long), setCarpark_id(Integer) and setProject_id(Integer) fits. A record missing one of
	 * them throws NoSuchMethodException and setUp fails.
	 */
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
		// One data source entry, t, pointing at the new database. The last two arguments are
		// passed as they stand.
		dds = new DynamicDataSource(Configuration.newConfiguration(new StringReader("<dynamic><dataSource dbid=\"t\" type=\"postgresql\"><driverClass>org.postgresql.Driver</driverClass><jdbcUrl>"
				+ URL + DB + "</jdbcUrl><user>postgres</user></dataSource></dynamic>")), 0, "false");
		CommonDaoService dao = new CommonDaoService(dds.getPooledDataSource("t"));
		try (SqlSession s = dao.openSqlSession()) {
			// Autocommit makes each schema statement take effect as it runs.
			s.getConnection().setAutoCommit(true);
			// Every statement runs, because isNeedExeSql returns true. The first error stops the
			// load, because continueExeWhenException returns false. Log calls are ignored.
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(new ExecuteSqlCallback() {
				public void logMessage(String message) { }
				public boolean isNeedExeSql(String sql, String type, int version) { return true; }
				public void logExeSql(int version, String sql) { }
				public boolean continueExeWhenException(String sql, String type, int version, Throwable ex) { return false; }
				public String beforeExeSql(String sql) { return sql; }
			}, s.getConnection(), Collections.singletonList(PassFilterChainTest.class.getResource("/com/brasavo/carpark/resource/InitData.sql")), "ck", "UTF-8");
		}
		// Installed through reflection before openDatabase, so the later ServiceUtil lookups, as
		// in pass, find this context.
		DefaultServiceContext context = new DefaultServiceContext(null);
		Method set = ServiceUtil.class.getDeclaredMethod("setServiceContext", ServiceContext.class);
		set.setAccessible(true);
		set.invoke(null, context);
		context.openDatabase(new Properties(), dao);
		// The local config and the carpark are inserted without row, with their ids set here.
		// reloadCarparkLocalConfig runs only after both inserts.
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
		// Area 1 has 10 spaces and area 2 has none. Each gets channel E1 or E2 (mode 0, managed by
		// H1), linked to its area with direction 0.
		for (String[] a : new String[][] { { "1", "10" }, { "2", "0" } }) {
			CarparkArea area = new CarparkArea();
			area.setArea_no(a[0]);
			area.setArea_name("A" + a[0]);
			area.setArea_level(1);
			area.setSpace_quantities(Integer.valueOf(a[1]));
			row(dao, area);
			CarparkChannel ch = new CarparkChannel();
			ch.setChannel_no("E" + a[0]);
			ch.setChannel_name("E" + a[0]);
			ch.setChannel_mode(0);
			ch.setManaged_host_no("H1");
			row(dao, ch);
			CarparkChannelArea ca = new CarparkChannelArea();
			ca.setChannel_no("E" + a[0]);
			ca.setArea_no(a[0]);
			ca.setChannel_direction(0);
			row(dao, ca);
		}
		// Type T has number 0 and pass type 1; type M has number 1 and pass type 2.
		for (String[] t : new String[][] { { "T", "0", "1" }, { "M", "1", "2" } }) {
			CarparkPassportType type = new CarparkPassportType();
			type.setPassport_type_no(t[0]);
			type.setPassport_type_name(t[0]);
			type.setPassport_type_number(Integer.valueOf(t[1]));
			type.setPass_type(Integer.valueOf(t[2]));
			row(dao, type);
		}
		CarparkCarType car = new CarparkCarType();
		car.setCar_type_no("C");
		car.setCar_type_name("C");
		car.setCar_type_number(0);
		row(dao, car);
		// every verdict set to "3": forbid
		for (String[] s : new String[][] { { "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0", "E1", "M" },
				{ "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0", "E1", "T" }, { "CHANNEL_PASSTYPE_PARKING_FULL_0", "E2", "T" } }) {
			// Each name pairs a channel with a passport type: an expired M on E1, a repeat entry
			// of T on E1, and a full area for T on E2.
			CarparkStrategy st = new CarparkStrategy();
			st.setStrategy_name(s[0]);
			st.setChannel_no(s[1]);
			st.setPassport_type_no(s[2]);
			st.setStrategy_value("3");
			row(dao, st);
		}
		// 粤A00001: a monthly pass that ran out yesterday; 粤A00002: blacklisted (state 1)
		for (Object[] p : new Object[][] { { "粤A00001", "M", 0, new Date(System.currentTimeMillis() - 86400000L) },
				{ "粤A00002", "T", 1, null } }) {
			// Passport number, passport_no and registered plate are all set to the plate text.
			// Medium type 6 is the same value that pass gives each read event.
			CarparkPassport passport = new CarparkPassport();
			passport.setPassport_no((String) p[0]);
			passport.setPassport_number((String) p[0]);
			passport.setRegister_plate((String) p[0]);
			passport.setMedium_type(6);
			passport.setPassport_type_no((String) p[1]);
			passport.setCar_type_no("C");
			passport.setPassport_state((Integer) p[2]);
			passport.setDeadline((Date) p[3]);
			passport.setCreated_time(new Date());
			row(dao, passport);
		}
		// 粤A00003 is parked in area 1 already
		CarparkPresenceRecord in = new CarparkPresenceRecord();
		// Entered an hour ago into area 1, so reading this plate again on E1 is a repeat entry.
		in.setPassport_number("粤A00003");
		in.setMedium_type(6);
		in.setArea_no("1");
		in.setArea_level(1);
		in.setPassport_type_no("T");
		in.setEnter_car_type_no("C");
		in.setEnter_plate("粤A00003");
		in.setEnter_time(new Date(System.currentTimeMillis() - 3600000L));
		row(dao, in);
		// Called after every insert, so it runs on the finished data.
		ParkingSpace.getInstance().refresh();
	}

	@AfterAll
	static void tearDown() throws Exception {
		// The pools are closed before the drop. WITH (FORCE) ends any remaining connections so the
		// drop still succeeds.
		if (dds != null)
			dds.destory();
		exec("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	/** A plate read on the channel, as PassEventHandler opens and starts its session. */
	private static PassSession pass(String channelNo, String plate) {
		// Channels come from the context's config cache, so E1 and E2 must be loaded by setUp.
		CarparkChannel ch = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		PassChannel passChannel = new PassChannel(ch);
		// A plate event, then a read event from the same source with medium 6, both carrying the
		// plate.
		PlateRecognizedEvent plateEvent = new PlateRecognizedEvent(passChannel, channelNo, plate, null);
		ReadPassportNumberEvent revent = new ReadPassportNumberEvent(plateEvent.getSource(), plate, 6, channelNo);
		revent.setPlateNumber(plate);
		revent.setPlateRecognizedEvent(plateEvent);
		PassSession session = passChannel.openSessionBefore(null);
		try {
			session.setReadPassportNumberEvent(revent);
			session.setPlateRecognizedEvent(plateEvent);
			session.start();
		} finally {
			// Invalidated in finally, even if start throws. The returned session keeps its state
			// for the assertions.
			passChannel.invalidateSession(session);
		}
		return session;
	}

	private static void assertForbidden(int exception, PassSession session) {
		assertEquals(PassSession.SessionState.CANCELED, session.getSessionState());
		// toArray is compared as a list, so a second code or a different code fails the test.
		assertEquals(Arrays.asList(exception), Arrays.asList(session.getForbidPassExceptions().toArray()));
	}

	@Test
	void expiredPassportIsForbidden() {
		// 粤A00001 is an M pass whose deadline was yesterday, so code 4 is expected.
		assertForbidden(4, pass("E1", "粤A00001"));
	}

	@Test
	void repeatEntryIsForbidden() {
		// 粤A00003 is already parked in area 1, so code 2 is expected.
		assertForbidden(2, pass("E1", "粤A00003"));
	}

	@Test
	void parkingFullIsForbidden() {
		// 粤A00004 has no passport and enters E2, whose area has 0 spaces, so code 5 is expected.
		assertForbidden(5, pass("E2", "粤A00004"));
	}

	@Test
	void blacklistedPlateIsForbidden() {
		// 粤A00002 has passport state 1, so code 6 is expected.
		assertForbidden(6, pass("E1", "粤A00002"));
	}
}
