/*
 * Plain mutable holder for one pooled connection. It keeps the physical connection, the proxy
 * handed to callers and an id. It also keeps the times of creation, last checkout and last
 * check-in, and the thread stack text recorded at checkout. It has no logic of its own: the pool
 * sets and reads the fields, and ConnectionProxy hands the holder back to the pool on close.
 */
package com.brasavo.cloud.core.framework.datasource;

import java.sql.Connection;

public class ConnectionWrapper {

	/** 上一次CheckOut的时间 */
	private long checkoutTime;
	/** 上一次CheckIn的时间 */
	private long checkinTime;
	/** 创建时间 */
	private long createdTime;
	/** 在外面看到的connection(是一个代理connection) */
	private Connection connectionProxy;
	/** 实际的connection */
	private Connection connection;
	/**
	 * Identifier of this pooled connection; this class neither assigns it nor checks it for
	 * uniqueness.
	 */
	private int connectionId;
	/** 获取connection的Thread stack */
	private String checkoutThreadStack;

	public long getCheckoutTime() {
		return this.checkoutTime;
	}

	public void setCheckoutTime(long checkoutTime) {
		this.checkoutTime = checkoutTime;
	}

	public long getCheckinTime() {
		return this.checkinTime;
	}

	public void setCheckinTime(long checkinTime) {
		this.checkinTime = checkinTime;
	}

	public long getCreatedTime() {
		return this.createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public Connection getConnectionProxy() {
		return this.connectionProxy;
	}

	public void setConnectionProxy(Connection connectionProxy) {
		this.connectionProxy = connectionProxy;
	}

	public Connection getConnection() {
		return this.connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public int getConnectionId() {
		return this.connectionId;
	}

	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}

	public String getCheckoutThreadStack() {
		return this.checkoutThreadStack;
	}

	public void setCheckoutThreadStack(String checkoutThreadStack) {
		this.checkoutThreadStack = checkoutThreadStack;
	}
}
