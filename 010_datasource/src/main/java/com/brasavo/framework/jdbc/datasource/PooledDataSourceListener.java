/*
 * Receives a PooledDataSource when one is added or removed; either method may throw any exception.
 */
package com.brasavo.framework.jdbc.datasource;

/**
 * 连接池变化监听
 *
 */
public interface PooledDataSourceListener {
	public void addPooledDataSource(PooledDataSource dataSource)throws Exception;
	public void removePooledDataSource(PooledDataSource dataSource)throws Exception;
}
