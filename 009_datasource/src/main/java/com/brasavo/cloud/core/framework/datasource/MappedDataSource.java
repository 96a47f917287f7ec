/*
 * A DataSource bound to one database id that forwards every call to a shared DynamicDataSource,
 * passing the stored dbid into both getConnection variants. Both dbid and the DynamicDataSource
 * must be set through their setters before use, since no method here checks them for null. Log
 * writer, login timeout and unwrap calls reach the DynamicDataSource unchanged, so they apply to
 * every mapped view that shares it.
 */
package com.brasavo.cloud.core.framework.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.brasavo.framework.jdbc.datasource.DynamicDataSource;

public class MappedDataSource implements DataSource {
	private String dbid;
	private DynamicDataSource dynamicDataSource;

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public DynamicDataSource getDynamicDataSource() {
		return dynamicDataSource;
	}

	public void setDynamicDataSource(DynamicDataSource dynamicDataSource) {
		this.dynamicDataSource = dynamicDataSource;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return dynamicDataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		dynamicDataSource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		dynamicDataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return dynamicDataSource.getLoginTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return dynamicDataSource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return dynamicDataSource.isWrapperFor(iface);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// The dbid is passed as it stands, null included; the DynamicDataSource decides which
		// connection it selects.
		return dynamicDataSource.getConnection(dbid);
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		return dynamicDataSource.getConnection(dbid, username, password);
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
