/*
 * An unpooled DataSource that opens a new physical connection on each call, through the JDBC
 * Driver matched to the configured URL. getDriver first loads the configured driver class once so
 * that it registers with DriverManager. It then looks up and caches the Driver; both steps use
 * double-checked locking on this object. The log writer and login timeout go straight to
 * DriverManager's process-wide settings, so changing them here affects all JDBC users in the JVM.
 */
package com.brasavo.framework.jdbc.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class DriverManagerDataSource implements DataSource {
	private Driver driver;
	private DataSourceConfig config;
	private boolean driver_class_loaded = false;
	private static Log logger = Log.getLog(DriverManagerDataSource.class);
	public DriverManagerDataSource(DataSourceConfig config){
		this.config = config;
	}
	public DataSourceConfig getConfig(){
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
		// Driver.connect returns null for a URL that driver does not handle; that case is turned
		// into a SQLException naming the URL and the driver.
		Driver d = this.getDriver();
		String jdbcUrl = this.config.getJdbcUrl();
		Connection conn = d.connect(jdbcUrl, this.config.getProperties());
		if(conn==null){
			throw new SQLException(new StringBuilder("Apparently, jdbc URL '").append(jdbcUrl).append("' is not valid for the underlying driver [").append(d).append("].").toString());
		}
		return conn;
	}
	public Driver getDriver() throws SQLException {
		if(!this.driver_class_loaded){
			synchronized (this) {
				if(!this.driver_class_loaded){
					String driverClass = this.config.getDriverClass();
					try {
						// A null driver class skips loading but still counts as loaded, leaving
						// the lookup to drivers DriverManager already knows.
						if(driverClass!=null)
							Class.forName(driverClass);
						this.driver_class_loaded = true;
					} catch (ClassNotFoundException e) {
						if(logger.isWarnEnabled()) logger.warn(new StringBuilder("Could not load driverClass ").append(driverClass).toString(), e);
					}
				}
			}
		}
		if(driver == null){
			synchronized (this) {
				if(driver == null){
					// DriverManager.getDriver throws SQLException when no driver accepts the URL;
					// driver then stays null and the lookup is retried on the next call.
					this.driver = DriverManager.getDriver(this.config.getJdbcUrl());
				}
			}
		}
		return driver;
	}
	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		Driver d = this.getDriver();
		String jdbcUrl = this.config.getJdbcUrl();
		// Per-call credentials are merged by the config into the connection properties; the cached
		// driver and URL are shared with getConnection().
		Properties p = this.config.getProperties(username, password);
		Connection conn = d.connect(jdbcUrl, p);
		if(conn==null){
			throw new SQLException(new StringBuilder("Apparently, jdbc URL '").append(jdbcUrl).append("' is not valid for the underlying driver [").append(d).append("].").toString());
		}
		return conn;
	}
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
