/*
 * Exercises CommonDaoService against a PostgreSQL database that is created on the local server for
 * this run. setUp creates the database and builds a pooled data source for it, and tearDown
 * destroys the pool and force-drops the database. All four tests first call ensureSchema, which
 * applies the versioned script only while t_car has no columns, so the tests can run in any order
 * on one schema. They share t_car, so tests that insert fixed ids delete those rows again.
 */
package com.brasavo.framework.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;
import com.brasavo.framework.jdbc.datasource.Configuration;
import com.brasavo.framework.jdbc.datasource.DynamicDataSource;

/**
 * CommonDaoService on the 010 pool against a database of its own, whose schema comes from a
 * versioned script.
 */
public class CommonDaoServiceTest {
	/**
	 * The nanoTime suffix gives each run its own database; the name is spliced into CREATE and
	 * DROP statements, so it must stay a plain identifier.
	 */
	private static final String DB = "dao_test_" + System.nanoTime();
	/**
	 * Holds no database name: exec appends "postgres" and setUp appends DB.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	private static DynamicDataSource dds;
	private static CommonDaoService dao;

	/**
	 * Car maps to the table named here; not_a_column has no column in t_car, yet the insert test
	 * sets it and still expects one row written.
	 */
	@Table("t_car")
	public static class Car {
		private Long id;
		private String plate;
		private BigDecimal fee;
		private Date enter_time;
		private String not_a_column;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getPlate() { return plate; }
		public void setPlate(String plate) { this.plate = plate; }
		public BigDecimal getFee() { return fee; }
		public void setFee(BigDecimal fee) { this.fee = fee; }
		public Date getEnter_time() { return enter_time; }
		public void setEnter_time(Date enter_time) { this.enter_time = enter_time; }
		public String getNot_a_column() { return not_a_column; }
		public void setNot_a_column(String v) { this.not_a_column = v; }
	}

	/** Counts the statements run. */
	static class CountingCallback implements ExecuteSqlCallback {
		/**
		 * Records each statement the executor reports through logExeSql, in order; applyScript
		 * returns this list, so its size is how many statements ran.
		 */
		final List<String> run = new ArrayList<String>();
		public void logMessage(String message) { }
		/**
		 * Accepts every statement offered, so any skipping seen in the count comes from the
		 * executor itself.
		 */
		public boolean isNeedExeSql(String sql, String type, int version) { return true; }
		public void logExeSql(int version, String sql) { run.add(sql); }
		public boolean continueExeWhenException(String sql, String type, int version, Throwable ex) { return false; }
		public String beforeExeSql(String sql) { return sql; }
	}

	/**
	 * Opens a fresh connection to the postgres database as user postgres, because the test
	 * database cannot be created or dropped from inside itself.
	 */
	private static void exec(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL + "postgres", "postgres", null); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		exec("CREATE DATABASE " + DB);
		// An in-memory configuration with one data source, dbid "t", pointing at the new database;
		// the pool is looked up by that id on the next lines.
		String xml = "<dynamic><dataSource dbid=\"t\" type=\"postgresql\"><driverClass>org.postgresql.Driver</driverClass><jdbcUrl>" + URL + DB
				+ "</jdbcUrl><user>postgres</user></dataSource></dynamic>";
		dds = new DynamicDataSource(Configuration.newConfiguration(new StringReader(xml)), 0, "false");
		dao = new CommonDaoService(dds.getPooledDataSource("t"));
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (dds != null) {
			// Destroying the pool first releases its connections to DB; WITH (FORCE) then ends any
			// sessions still open so the drop can go ahead.
			dds.destory();
		}
		exec("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	/**
	 * Loads test_dbstruct.sql from beside this class and runs it on a session's connection; the
	 * "ck" prefix matches the ck_dbsql_version table read in versionedScriptRunsOnce.
	 */
	private static List<String> applyScript() throws Exception {
		URL script = CommonDaoServiceTest.class.getResource("test_dbstruct.sql");
		CountingCallback cb = new CountingCallback();
		try (SqlSession s = dao.openSqlSession()) {
			Connection con = s.getConnection();
			con.setAutoCommit(true);
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(cb, con, Collections.singletonList(script), "ck", "UTF-8");
		}
		return cb.run;
	}

	/**
	 * Synchronized so that two tests running at once cannot both find t_car empty and apply the
	 * script twice.
	 */
	private static synchronized void ensureSchema() throws Exception {
		if (dao.getColumnNames("t_car").length == 0) {
			applyScript();
		}
	}

	@Test
	void versionedScriptRunsOnce() throws Exception {
		ensureSchema();
		assertEquals(0, applyScript().size(), "a second run executes nothing");
		Map<String, Object> v = dao.selectOne(new SearchParam("ck_dbsql_version").addEQ("sql_file_name", "test_dbstruct.sql"));
		// The stored version is compared with the Integer 2, so this holds only when selectOne
		// returns that column as an Integer.
		assertEquals(2, v.get("current_version"));
	}

	@Test
	void selectInsertUpdateDeleteAndPaging() throws Exception {
		ensureSchema();
		// Empties t_car so the five rows below are the whole table, which the counts and paging
		// rely on.
		dao.delete(new SearchParam("t_car"));
		for (long i = 1; i <= 5; i++) {
			Car c = new Car();
			c.setId(dao.getSequece("t_seq"));
			c.setPlate("P" + i);
			// Fees run from 1.50 to 5.50; compareTo below ignores scale, so 3.5 and 3.50 compare
			// equal.
			c.setFee(new BigDecimal(i + ".50"));
			c.setNot_a_column("ignored");
			assertEquals(1, dao.insert(c));
		}
		// No table is named here; the table comes from Car's @Table annotation.
		Car p3 = dao.selectOne(new SearchParam().addEQ("plate", "P3"), Car.class);
		assertEquals(0, new BigDecimal("3.50").compareTo(p3.getFee()));

		// a value that looks like SQL is bound as a parameter, not spliced into the statement
		assertEquals(0L, dao.selectCount(new SearchParam("t_car").addEQ("plate", "x' OR '1'='1")));

		p3.setPlate("P3X");
		dao.updateByPrimeryKey(p3);
		// The previous call has already stored P3X, so nothing differs and no row is written.
		assertEquals(0, dao.updateIfChangedByPrimeryKey(p3, null), "unchanged record is not written");
		// addUpdate with null sets fee to NULL, which assertNull checks below.
		assertEquals(1, dao.update(new CommonParam("t_car").addUpdate("fee", null).addEQ("id", p3.getId())));
		Car back = dao.selectOne(new SearchParam().addEQ("id", p3.getId()), Car.class);
		assertEquals("P3X", back.getPlate());
		assertNull(back.getFee());

		// Five rows at two per page give the pages {P1,P2}, {P3X,P4} and {P5}, so page 3 holds one
		// row and there are three pages.
		Pagination page = new Pagination();
		page.setPageSize(2);
		page.setGotoPage(3);
		List<Car> last = dao.selectList(new SearchParam().setOrerbySql("id"), Car.class, page);
		assertEquals(5L, page.getRecordsCount());
		assertEquals(3, page.getTotalPages());
		assertEquals(1, last.size());
		assertEquals("P5", last.get(0).getPlate());
		// Of the three listed plates only P1 and P2 exist, giving 2.
		assertEquals(2L, dao.selectCount(new SearchParam("t_car").addINList("plate", new Object[] { "P1", "P2", "nope" })));

		assertEquals(1, dao.delete(new SearchParam("t_car").addEQ("plate", "P1")));
		// Deleting P1 leaves P2, P3X, P4 and P5, giving 4.
		assertEquals(4L, dao.selectCount(new SearchParam("t_car")));
	}

	@Test
	void updateByKeyKeepsUnsetColumnsAndSyncWritesAll() throws Exception {
		ensureSchema();
		Car c = new Car();
		c.setId(9100L);
		c.setPlate("KEEP");
		c.setFee(new BigDecimal("7.25"));
		c.setEnter_time(new Date(1700000000000L));
		dao.insert(c);
		Car edit = new Car();
		edit.setId(9100L);
		edit.setPlate("RENAMED");
		assertEquals(1, dao.updateByPrimeryKey(edit));
		Car back = dao.selectOne(new SearchParam().addEQ("id", 9100L), Car.class);
		assertEquals("RENAMED", back.getPlate());
		assertEquals(0, new BigDecimal("7.25").compareTo(back.getFee()), "a column the edit does not set is kept");
		assertEquals(1700000000000L, back.getEnter_time().getTime());

		// edit never set fee or enter_time, so writing every field clears both of them.
		assertEquals(1, dao.synDataByPrimeryKey(edit), "the data sync writes the whole record");
		back = dao.selectOne(new SearchParam().addEQ("id", 9100L), Car.class);
		assertNull(back.getFee());
		assertNull(back.getEnter_time());
		dao.delete(new SearchParam("t_car").addEQ("id", 9100L));
	}

	@Test
	void tableTriggerFiresForItsTableAndOps() throws Exception {
		ensureSchema();
		final List<String> told = new ArrayList<String>();
		DbTableTrigger trigger = new DbTableTrigger() {
			// Insert and update only; the delete below must produce no notification.
			public int getInterestedOps() { return DbTableTrigger.OP_INSERT | DbTableTrigger.OP_UPDATE; }
			public String[] getInterestedTableNames() { return new String[] { "t_car" }; }
			public void onUpdate(int op, String table, Object paramData, int count) {
				CommonParam p = (CommonParam) paramData;
				// For op 1, the insert, the plate is read from the parameter's parallel name and
				// value lists; for other ops an empty string is appended instead.
				told.add(op + ":" + table + ":" + count + ":" + (op == 1 ? p.getInsertValues().get(p.getInsertNames().indexOf("plate")) : ""));
			}
		};
		// The manager is a shared singleton, so the finally block removes the trigger even when a
		// statement fails, keeping it from seeing other tests' writes.
		DbTableTriggerManager.getInstance().register(trigger);
		try {
			Car c = new Car();
			c.setId(9000L);
			c.setPlate("TRG");
			dao.insert(c);
			dao.update(new CommonParam("t_car").addUpdate("plate", "TRG2").addEQ("id", 9000L));
			dao.delete(new SearchParam("t_car").addEQ("id", 9000L));
		} finally {
			DbTableTriggerManager.getInstance().removeDbTableTrigger(trigger);
		}
		assertEquals(List.of("1:t_car:1:TRG", "2:t_car:1:"), told, "delete is not in the trigger's ops");
	}
}
