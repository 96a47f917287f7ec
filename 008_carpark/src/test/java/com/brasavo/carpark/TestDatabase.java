/*
 * Creates a PostgreSQL database with a unique name on the local server and runs the carpark schema
 * script on it. It then connects a pooled data source and a DAO over the mapper classes it was
 * given. A test may then call openContext, which installs the context in ServiceUtil, and after it
 * deployHost, which needs that context. Then lane, passportType and row add rows owned by car park
 * 1, project 1 and host H1. close tears things down in reverse: it destroys the context, then the
 * pool, then drops the database.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;
import com.brasavo.framework.jdbc.datasource.Configuration;
import com.brasavo.framework.jdbc.datasource.DynamicDataSource;
import com.evrovex.framework.language.LanauageService;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

/**
 * A database made for a test, with the carpark's schema (InitData.sql) applied, and on request the program's
 * context opened on it; close() destroys the context and drops the database.
 */
public final class TestDatabase implements AutoCloseable {
	/**
	 * Base URL for the local server; a database name is appended to it, and executeIn connects as
	 * postgres with a null password.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	public final String name;
	public final CommonDaoService dao;
	private final DynamicDataSource dataSource;
	private DefaultServiceContext context;
	/**
	 * Next id handed out by row. One counter serves every table, so ids are unique across this
	 * database's rows; they start at 1.
	 */
	private long ids = 1;

	public TestDatabase(String namePrefix, Class<?>... daoMappers) throws Exception {
		// The nanoTime suffix keeps repeated or parallel runs apart, for example
		// "pass_filter_test_" gives pass_filter_test_ followed by the digits. The name goes into
		// SQL unquoted, so the prefix must be a plain identifier.
		name = namePrefix + System.nanoTime();
		// The new database does not exist yet, so it is created over a connection to the postgres
		// database.
		executeIn("postgres", "CREATE DATABASE " + name);
		// The data source is registered under dbid "t", and the pool is fetched under that same id
		// just below.
		dataSource = new DynamicDataSource(Configuration.newConfiguration(new StringReader("<dynamic><dataSource dbid=\"t\" type=\"postgresql\"><driverClass>org.postgresql.Driver</driverClass><jdbcUrl>"
				+ URL + name + "</jdbcUrl><user>postgres</user></dataSource></dynamic>")), 0, "false");
		dao = new CommonDaoService(dataSource.getPooledDataSource("t"), daoMappers);
		try (SqlSession s = dao.openSqlSession()) {
			s.getConnection().setAutoCommit(true);
			// The callback runs every statement of InitData.sql unchanged and stops at the first
			// one that fails.
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(new ExecuteSqlCallback() {
				public void logMessage(String message) { }
				public boolean isNeedExeSql(String sql, String type, int version) { return true; }
				public void logExeSql(int version, String sql) { }
				public boolean continueExeWhenException(String sql, String type, int version, Throwable ex) { return false; }
				public String beforeExeSql(String sql) { return sql; }
			}, s.getConnection(), Collections.singletonList(TestDatabase.class.getResource("/com/brasavo/carpark/resource/InitData.sql")), "ck", "UTF-8");
		}
	}

	/** The program's context on this database (with this language service, if any), set as ServiceUtil's. */
	public DefaultServiceContext openContext(LanauageService language) throws Exception {
		context = new DefaultServiceContext(null);
		if (language != null) {
			context.setLanauageService(language);
		}
		// setServiceContext is not public, so it is called by reflection. This makes
		// ServiceUtil.getServiceContext() in the code under test return this context; it is set
		// before openDatabase runs.
		Method set = ServiceUtil.class.getDeclaredMethod("setServiceContext", ServiceContext.class);
		set.setAccessible(true);
		set.invoke(null, context);
		context.openDatabase(new Properties(), dao);
		return context;
	}

	/** This host H1 (use 1, net mode 1) of car park 1 (project 1): its local configuration, the car park and the host. */
	public void deployHost() throws Exception {
		// The local config and the car park take fixed id 1 instead of going through row, so car
		// park 1 is the one every row() refers to.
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
		// Requires openContext first, since context is null until then; the reload lets the
		// context see the config just inserted.
		context.reloadCarparkLocalConfig();
		CarparkHost host = new CarparkHost();
		host.setHost_no("H1");
		host.setHost_use(1);
		host.setNet_mode(1);
		row(host);
	}

	/** A lane (channel) of host H1 on the area, in this direction (0 entry, 1 exit). */
	public CarparkChannel lane(String channelNo, String areaNo, int direction) throws Exception {
		// The channel and its area link take two consecutive ids from the shared counter.
		CarparkChannel channel = new CarparkChannel();
		channel.setChannel_no(channelNo);
		channel.setChannel_name(channelNo);
		channel.setChannel_mode(0);
		channel.setChannel_type(0);
		channel.setManaged_host_no("H1");
		row(channel);
		CarparkChannelArea channelArea = new CarparkChannelArea();
		channelArea.setChannel_no(channelNo);
		channelArea.setArea_no(areaNo);
		channelArea.setChannel_direction(direction);
		row(channelArea);
		return channel;
	}

	/**
	 * Inserts the passport type through row and returns it with its id set.
	 */
	public CarparkPassportType passportType(String typeNo, String name, int number, int passType) throws Exception {
		CarparkPassportType type = new CarparkPassportType();
		type.setPassport_type_no(typeNo);
		type.setPassport_type_name(name);
		type.setPassport_type_number(number);
		type.setPass_type(passType);
		type.setUse_muti_car(0);
		return row(type);
	}

	/** A passport (not yet inserted) read by its plate (medium 6), registered now. */
	public static CarparkPassport newPassport(String plate, String typeNo, int state, Date deadline) {
		// Not inserted: callers pass the result to row, which also sets its id, car park and
		// project. The plate serves as passport number, passport_no and register plate.
		CarparkPassport passport = new CarparkPassport();
		passport.setPassport_no(plate);
		passport.setPassport_number(plate);
		passport.setRegister_plate(plate);
		passport.setMedium_type(6);
		passport.setPassport_type_no(typeNo);
		passport.setPassport_state(state);
		passport.setDeadline(deadline);
		passport.setCreated_time(new Date());
		return passport;
	}

	/** Inserts the row with the next id, of car park 1 and project 1. */
	public <T> T row(T po) throws Exception {
		// Found by reflection, so the row class must have setId(Long), setCarpark_id(Integer) and
		// setProject_id(Integer) with exactly these parameter types, or getMethod throws
		// NoSuchMethodException. The post-increment gives the first row 1, the next 2.
		po.getClass().getMethod("setId", Long.class).invoke(po, ids++);
		po.getClass().getMethod("setCarpark_id", Integer.class).invoke(po, 1);
		po.getClass().getMethod("setProject_id", Integer.class).invoke(po, 1);
		dao.insert(po);
		return po;
	}

	/**
	 * Runs the SQL on a new, unpooled connection to this database, outside the DAO's sessions.
	 */
	public void execute(String sql) throws Exception {
		executeIn(name, sql);
	}

	private static void executeIn(String database, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + database, "postgres", null); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * The order matters. The context is destroyed while the pool still exists, and the pool is
	 * closed before the drop. WITH (FORCE) ends any sessions that remain, and IF EXISTS makes the
	 * drop succeed when the database is already gone.
	 */
	public void close() throws Exception {
		if (context != null) {
			context.destroy();
		}
		dataSource.destory();
		executeIn("postgres", "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
	}
}
