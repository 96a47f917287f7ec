/*
 * A DataSource bound to one database id. Connection requests go to the DynamicDataSource with the
 * stored dbid, plus username and password where given. The log writer, login timeout and unwrap
 * calls go to the same DynamicDataSource unchanged. Both properties must be set before use; a
 * missing DynamicDataSource makes every delegating call fail with NullPointerException.
 */
package com.brasavo.framework.jdbc.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class MappedDataSource implements DataSource{
	private String dbid;
	private DynamicDataSource dynamicDataSource;
	public String getDbid() {
		return this.dbid;
	}
	public void setDbid(String dbid) {
		this.dbid = dbid;
	}
	public DynamicDataSource getDynamicDataSource() {
		return this.dynamicDataSource;
	}
	public void setDynamicDataSource(DynamicDataSource dynamicDataSource) {
		this.dynamicDataSource = dynamicDataSource;
	}
	
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.dynamicDataSource.getLogWriter();
	}
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.dynamicDataSource.setLogWriter(out);
	}
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.dynamicDataSource.setLoginTimeout(seconds);
	}
	@Override
	public int getLoginTimeout() throws SQLException {
		return this.dynamicDataSource.getLoginTimeout();
	}
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return this.dynamicDataSource.unwrap(iface);
	}
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.dynamicDataSource.isWrapperFor(iface);
	}
	/**
	 * The dbid is read on each call, so changing it with setDbid redirects later requests.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return this.dynamicDataSource.getConnection(this.dbid);
	}
	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		return this.dynamicDataSource.getConnection(this.dbid, username, password);
	}
	/**
	 * Not delegated: this method always throws.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
