/*
 * Non-pooling DataSource that opens a new physical connection on each getConnection call, using
 * the driver that DriverManager reports for the configured URL. The driver class named in the
 * config is loaded before the lookup, and the resolved Driver is cached after it. Log writer and
 * login timeout go to the global DriverManager settings, so changing them here affects every
 * DriverManager user in the JVM.
 */
package com.brasavo.cloud.core.framework.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.brasavo.framework.jdbc.datasource.DataSourceConfig;
import com.brasavo.framework.jdbc.datasource.Log;

public class DriverManagerDataSource implements DataSource {

	private Driver driver;
	private DataSourceConfig config;
	/**
	 * Set only once the class load succeeds or no class is configured; after a
	 * ClassNotFoundException it stays false, so the next call tries the load again.
	 */
	private boolean driver_class_loaded = false;

	private static Log logger = Log.getLog(DriverManagerDataSource.class);

	public DriverManagerDataSource(DataSourceConfig config) {
		this.config = config;
	}

	public DataSourceConfig getConfig() {
		return this.config;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return DriverManager.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		DriverManager.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		DriverManager.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return DriverManager.getLoginTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Driver d = getDriver();
		String jdbcUrl = this.config.getJdbcUrl();
		// Driver.connect returns null when it does not accept the URL; that case becomes an
		// SQLException naming the URL and the driver.
		Connection conn = d.connect(jdbcUrl, this.config.getProperties());
		if (conn == null) {
			throw new SQLException(
					new StringBuilder("Apparently, jdbc URL '")
							.append(jdbcUrl)
							.append("' is not valid for the underlying driver [")
							.append(d).append("].").toString());
		}
		return conn;
	}

	public Driver getDriver() throws SQLException {
		// The load runs under a lock on this. A missing class is only logged, and
		// DriverManager.getDriver below then decides whether any registered driver accepts the
		// URL.
		if (!driver_class_loaded) {
			synchronized (this) {
				if (!driver_class_loaded) {
					String driverClass = config.getDriverClass();
					try {
						if (driverClass != null) {
							Class.forName(driverClass);
						}
						driver_class_loaded = true;
					} catch (ClassNotFoundException e) {
						if (logger.isWarnEnabled()) {
							logger.warn(new StringBuilder(
									"Could not load driverClass ").append(
									driverClass).toString(), e);
						}
					}
				}
			}
		}
		// The first successful lookup is cached; a failing lookup throws SQLException and leaves
		// driver null, so it is retried on the next call.
		if (driver == null) {
			synchronized (this) {
				if (driver == null)
					driver = DriverManager.getDriver(config.getJdbcUrl());
			}
		}
		return driver;
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		Driver d = getDriver();
		String jdbcUrl = this.config.getJdbcUrl();
		// The properties come from the config's two-argument getProperties, given the caller's
		// user name and password.
		Properties p = this.config.getProperties(username, password);
		Connection conn = d.connect(jdbcUrl, p);
		if (conn == null) {
			throw new SQLException(
					new StringBuilder("Apparently, jdbc URL '")
							.append(jdbcUrl)
							.append("' is not valid for the underlying driver [")
							.append(d).append("].").toString());
		}
		return conn;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
