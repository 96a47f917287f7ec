/*
 * Holds the pool's bookkeeping for one pooled connection: the physical connection, its proxy, an
 * id, the creation, checkout and check-in times, and the stack text of the thread that checked it
 * out. It is a plain mutable holder with no checks or locking, so callers must coordinate access
 * themselves. ConnectionProxy hands this object back to the ConnectionPool through checkIn or
 * destoryUseed when the proxy is closed.
 */
package com.brasavo.framework.jdbc.datasource;

import java.sql.Connection;

/**
 * 
 * 连接包装类(此类非真实对象的复制,而是对真实对象的引用)
 */
public class ConnectionWrapper {

	private long checkoutTime;//连接检出时间
	private long checkinTime;//连接回池时间
	private long createdTime;//创建时间
	private Connection connectionProxy;//connection的代理对象
	private Connection connection;//connection的真正对象
	private int connectionId;//唯一标识
	private String checkoutThreadStack;//检出此连接的线程栈信息
	/**
	 * 连接检出时间
	 * @return
	 */
	public long getCheckoutTime() {
		return checkoutTime;
	}
	/**
	 * 设置连接检出时间
	 * @param checkoutTime
	 */
	public void setCheckoutTime(long checkoutTime) {
		this.checkoutTime = checkoutTime;
	}
	/**
	 * 获取连接回池时间
	 * @return
	 */
	public long getCheckinTime() {
		return checkinTime;
	}
	/**
	 * 设置回池时间
	 * @param checkinTime
	 */
	public void setCheckinTime(long checkinTime) {
		this.checkinTime = checkinTime;
	}
	/**
	 * 获取连接创建时间
	 * @return
	 */
	public long getCreatedTime() {
		return createdTime;
	}
	/**
	 * 设置连接创建时间
	 * @param createdTime
	 */
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	/**
	 * 获取代理对象
	 * @return
	 */
	public Connection getConnectionProxy() {
		return connectionProxy;
	}
	/**
	 * 设置代理对象
	 * @param connectionProxy
	 */
	public void setConnectionProxy(Connection connectionProxy) {
		this.connectionProxy = connectionProxy;
	}
	/**
	 * The physical connection, as opposed to the proxy returned by getConnectionProxy.
	 */
	public Connection getConnection() {
		return connection;
	}
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	public int getConnectionId() {
		return connectionId;
	}
	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}
	/**
	 * Only a string is stored, so nothing here ties it to a live thread.
	 */
	public String getCheckoutThreadStack() {
		return checkoutThreadStack;
	}
	public void setCheckoutThreadStack(String checkoutThreadStack) {
		this.checkoutThreadStack = checkoutThreadStack;
	}
	

}
