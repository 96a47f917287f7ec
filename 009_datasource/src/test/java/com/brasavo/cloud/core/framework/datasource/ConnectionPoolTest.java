/*
 * Tests a connection pool against a PostgreSQL database that is created before all tests and
 * dropped after them. Each test builds a pool of one connection over a driver-manager data source,
 * checks connections out, and closes them to give them back. It tells a reused physical connection
 * from a new one by the server's backend process id. The pool and its timeout pool are released in
 * a finally block.
 */
package com.brasavo.cloud.core.framework.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brasavo.framework.jdbc.datasource.DBAuth;
import com.brasavo.framework.jdbc.datasource.DataSourceConfig;

/**
 * The pool hands out a connection, takes it back for reuse, closes its open statements, and drops
 * a connection whose statement failed when its check at check-in fails.
 */
public class ConnectionPoolTest {
	/**
	 * The nanoTime suffix gives each run a database name of its own, so a database left behind by
	 * an earlier run does not collide with this one.
	 */
	private static final String DB = "pool009_test_" + System.nanoTime();
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	@BeforeAll
	static void createDb() throws SQLException {
		exec("CREATE DATABASE " + DB);
	}

	@AfterAll
	static void dropDb() throws SQLException {
		// WITH (FORCE) ends sessions still connected to the database, which would otherwise make
		// the drop fail.
		exec("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	private static void exec(String sql) throws SQLException {
		// Runs against the maintenance database "postgres", because a database cannot be created
		// or dropped over a connection to itself.
		try (Connection c = DriverManager.getConnection(URL + "postgres", "postgres", null); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * The pid names the server session behind a connection, so two connections with equal pids are
	 * the same physical connection.
	 */
	private static int backendPid(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT pg_backend_pid()")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void poolHandsOutAndTakesBackConnections() throws Exception {
		DataSourceConfig config = new DataSourceConfig();
		config.setDriverClass("org.postgresql.Driver");
		config.setJdbcUrl(URL + DB);
		HashTimeoutObjectPool timeouts = new HashTimeoutObjectPool();
		// one seat; the check at check-in reads a table that does not exist, so it fails
		ConnectionPool pool = new ConnectionPool(new DriverManagerDataSource(config), new DBAuth("postgres", null), timeouts,
				1, 0, 300, 0, "no_such_table", null, 0, 0);
		try {
			Connection c1 = pool.checkOut();
			Statement st = c1.createStatement();
			assertSame(c1, st.getConnection(), "a statement hands back the pooled connection");
			int pid = backendPid(c1);
			assertThrows(SQLException.class, pool::checkOut, "the only seat is taken");
			c1.close();
			assertTrue(st.isClosed(), "closing the connection closes its open statements");
			Connection c2 = pool.checkOut();
			assertEquals(pid, backendPid(c2), "the returned connection is handed out again");
			try (Statement bad = c2.createStatement()) {
				assertThrows(SQLException.class, () -> bad.executeQuery("SELECT * FROM no_such_table"));
			}
			c2.close();
			Connection c3 = pool.checkOut();
			assertNotEquals(pid, backendPid(c3), "a connection whose statement failed is checked and, failing, dropped");
			c3.close();
		} finally {
			// These run even when an assertion fails, so the pool's connection and the timeout
			// pool are still released.
			pool.destory();
			timeouts.close();
		}
	}

	@Test
	void connectionOnLoanWhileMaxUsedAgeChangesIsTakenBack() throws Exception {
		DataSourceConfig config = new DataSourceConfig();
		config.setDriverClass("org.postgresql.Driver");
		config.setJdbcUrl(URL + DB);
		HashTimeoutObjectPool timeouts = new HashTimeoutObjectPool();
		ConnectionPool pool = new ConnectionPool(new DriverManagerDataSource(config), new DBAuth("postgres", null), timeouts,
				1, 0, 300, 0, null, null, 0, 0);
		try {
			Connection c1 = pool.checkOut();
			int pid = backendPid(c1);
			// The setting changes while c1 is on loan; an equal pid after the next checkOut shows
			// c1 went back into the pool rather than being closed.
			pool.setMaxUsedAge(60000);
			c1.close();
			Connection c2 = pool.checkOut();
			assertEquals(pid, backendPid(c2), "the connection returned after the change is handed out again");
			c2.close();
		} finally {
			pool.destory();
			timeouts.close();
		}
	}
}
