/*
 * Builds a DynamicDataSource from an inline XML configuration that points at a database created
 * for this run on a local PostgreSQL server. It checks that the pool gives out no more than its
 * one connection and reuses the returned one. Reuse is judged by pg_backend_pid, which stays the
 * same while the physical session is the same.
 */
package com.brasavo.framework.jdbc.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pool of a configured data source hands out connections up to its size and takes them back
 * for reuse.
 */
public class PooledDataSourceTest {
	private static final String DB = "pool_test_" + System.nanoTime();
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	@BeforeAll
	static void createDb() throws SQLException {
		exec("CREATE DATABASE " + DB);
	}

	@AfterAll
	static void dropDb() throws SQLException {
		// WITH (FORCE) ends any session the pool still holds, so the drop does not fail on it.
		exec("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	private static void exec(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL + "postgres", "postgres", null); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	private static int backendPid(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT pg_backend_pid()")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void poolHandsOutAndTakesBackConnections() throws Exception {
		// One data source with dbid "t", pool size 1 and checkoutTimeout 300; it has no password
		// element.
		String xml = "<dynamic><dataSource dbid=\"t\" type=\"postgresql\"><driverClass>org.postgresql.Driver</driverClass><jdbcUrl>" + URL + DB
				+ "</jdbcUrl><user>postgres</user><maxPoolSize>1</maxPoolSize><checkoutTimeout>300</checkoutTimeout></dataSource></dynamic>";
		DynamicDataSource dds = new DynamicDataSource(Configuration.newConfiguration(new StringReader(xml)), 0, "false");
		try {
			// Connections are asked for by the dbid given in the configuration.
			Connection c1 = dds.getConnection("t");
			int pid = backendPid(c1);
			// the only seat is taken: the next checkout waits checkoutTimeout and fails
			assertThrows(Exception.class, () -> dds.getConnection("t"));
			c1.close();
			Connection c2 = dds.getConnection("t");
			assertEquals(pid, backendPid(c2), "the returned connection is handed out again");
			c2.close();
		} finally {
			// Runs even when an assertion fails, so the pooled session does not outlive the test.
			dds.destory();
		}
	}
}
