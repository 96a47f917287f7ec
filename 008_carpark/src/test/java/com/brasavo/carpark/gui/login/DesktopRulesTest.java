package com.brasavo.carpark.gui.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.internel.CheckAuthJob;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;
import com.brasavo.framework.jdbc.datasource.Configuration;
import com.brasavo.framework.jdbc.datasource.DynamicDataSource;
import com.evrovex.framework.language.LanauageService;

import java.awt.Dimension;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Desktop rules that need no window, on the program's context over a fresh database: the licence
 * check's event when the licence runs out, and the entry-record search. No licence is made; the
 * test sets the flag that a valid licence would have set.
 */
class DesktopRulesTest {
	private static final String DB = "desktop_rules_test_" + System.nanoTime();
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	private static DynamicDataSource dds;
	private static DefaultServiceContext context;

	private static void exec(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + "postgres", "postgres", null); Statement st = c.createStatement()) {
			st.execute(sql);
		}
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
			}, s.getConnection(), Collections.singletonList(DesktopRulesTest.class.getResource("/com/brasavo/carpark/resource/InitData.sql")), "ck", "UTF-8");
		}
		context = new DefaultServiceContext(null);
		context.setLanauageService(new LanauageService());
		Method set = ServiceUtil.class.getDeclaredMethod("setServiceContext", ServiceContext.class);
		set.setAccessible(true);
		set.invoke(null, context);
		context.openDatabase(new Properties(), dao);
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (context != null)
			context.destroy();
		if (dds != null)
			dds.destory();
		exec("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	@Test
	void licenceRunningOutRaisesEvent2044Once() {
		final List<Integer> events = new CopyOnWriteArrayList<Integer>();
		context.getCarparkEventListenerManager().registerParkingEventListener(new CarparkEventListener() {
			public int[] getIntestEventId() {
				return new int[] { 2044 };
			}

			public void handleEvent(CarparkEvent<?> e) {
				events.add(e.getEventId());
			}
		});
		// as a valid licence left it; none is installed, so the next check finds it gone
		ServiceUtil.setZvalid(true);
		new CheckAuthJob().run();
		assertFalse(ServiceUtil.isZvalid());
		assertEquals(Arrays.asList(2044), events);
		// already off: no second event
		new CheckAuthJob().run();
		assertEquals(Arrays.asList(2044), events);
	}

	@Test
	void entryRecordSearchFindsCarsThatLeftAndCarsInside() throws Exception {
		CommonDaoService dao = context.getService(CommonDaoService.class);
		long now = System.currentTimeMillis();
		long id = 1;
		for (String[] r : new String[][] { { "粤B00001", "left" }, { "粤B00002", null } }) {
			CarparkPassRecord record = new CarparkPassRecord();
			record.setId(id++);
			record.setCarpark_id(1);
			record.setProject_id(1);
			record.setEnter_record_no("R" + id);
			record.setEnter_plate(r[0]);
			record.setEnter_time(new Date(now - 7200000L));
			record.setPass_time(new Date(now - id * 60000L));
			if (r[1] != null) {
				record.setExit_plate(r[0]);
				record.setExit_time(new Date(now - 3600000L));
			}
			dao.insert(record);
		}
		EnterRecordSearchTabPane pane = new EnterRecordSearchTabPane();
		pane.init(new Dimension(1000, 500), new Dimension(1280, 768));
		List<String> plates = new ArrayList<String>();
		for (Map<String, Object> row : dao.selectList(pane.getSearchParam())) {
			plates.add((String) row.get("enter_plate"));
		}
		assertEquals(Arrays.asList("粤B00001", "粤B00002"), plates);
	}
}
