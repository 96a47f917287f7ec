/*
 * Serves JDBC connections from ConnectionPools created on demand, one per DBAuth credential pair,
 * all sharing one TimeoutObjectPool. Each pool's settings are read from Configuration by dbid and
 * user. getConnection without arguments uses the default user and password from the
 * DataSourceConfig. Every connection handed out is switched to READ_COMMITTED if it reports
 * another level. Log writer, login timeout and unwrapping are delegated to a
 * DriverManagerDataSource, which is also passed to each pool.
 */
package com.brasavo.framework.jdbc.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class PooledDataSource implements DataSource {

	private DriverManagerDataSource driverManagerDataSource;
	/**
	 * A ConcurrentHashMap, so getPool's first lookup runs without a lock and destory can iterate
	 * while pools are being added.
	 */
	Map<DBAuth,ConnectionPool> pools;

	private Configuration configuration;
	private DataSourceConfig dataSourceConfig;
	private TimeoutObjectPool tpool;//超时对象池
	private DBAuth defaultAuth;
	private String dbid;
	private int logWarnConMaxUseTime;
	/**
	 * configuration must know dbid, because its DataSourceConfig supplies the driver settings and
	 * the default user and password.
	 */
	public PooledDataSource(String dbid,Configuration configuration,TimeoutObjectPool pool, int logWarnConMaxUseTime) {
		this.dbid=dbid;
		this.dataSourceConfig = configuration.getDataSourceConfig(dbid);
		driverManagerDataSource = new DriverManagerDataSource(dataSourceConfig);
		pools = new ConcurrentHashMap<DBAuth, ConnectionPool>();
		this.configuration = configuration;
		tpool = pool;
		this.defaultAuth = new DBAuth(dataSourceConfig.getUser(), dataSourceConfig.getPassword());
		this.logWarnConMaxUseTime = logWarnConMaxUseTime;
	}
	
	public String getType(){
	    return dataSourceConfig.getType();
	}
	
	public DataSourceConfig getDataSourceConfig() {
		return dataSourceConfig;
	}
	public String getDbid(){
		return this.dbid;
	}
	
	  
	
	/**
	 * Changes only which pool later calls to getConnection() use; pools already created for the
	 * old credentials stay in pools.
	 */
	void setDefaultAuth(DBAuth au){
		this.defaultAuth = au;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.driverManagerDataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.driverManagerDataSource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.driverManagerDataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.driverManagerDataSource.getLoginTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return this.driverManagerDataSource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.driverManagerDataSource.isWrapperFor(iface);
	}

	@Override
	public Connection getConnection() throws SQLException {
		ConnectionPool pool = getDefulatPool();
		try{
		    Connection conn = pool.checkOut();
		    // The level is read first so it is set only when it differs; because this runs on
		    // every checkout, a level changed by an earlier user is reset.
		    if(conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED)
		    {
		        conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		    }
			return conn;
		}catch(InterruptedException ex){
			throw new SQLException(ex);
		}
	}

	private ConnectionPool getDefulatPool() {
		return this.getPool(this.defaultAuth);
	}

	/**
	 * Double-checked creation under this object's monitor allows at most one ConnectionPool per
	 * key; the first lookup skips locking when the pool already exists.
	 */
	private ConnectionPool getPool(DBAuth au) {
		ConnectionPool pool = pools.get(au);
		if(pool == null){
			synchronized (this) {
				pool = pools.get(au);
				if(pool==null){
					// Missing settings default to 0 for numbers and "" for strings; what those
					// mean is left to ConnectionPool.
					pool = new ConnectionPool(this.driverManagerDataSource, au,this.tpool, configuration.getAtrribute(dataSourceConfig.getDbid(), au.getUser(), "maxPoolSize", 0), 
						configuration.getAtrribute(dataSourceConfig.getDbid(), au.getUser(), "maxIdleTime", 0), 
						configuration.getAtrribute(dataSourceConfig.getDbid(), au.getUser(), "checkoutTimeout", 0), 
						configuration.getAtrribute(dataSourceConfig.getDbid(), au.getUser(), "maxUsedAge", 0), 
						configuration.getAtrribute(dataSourceConfig.getDbid(), au.getUser(), "automaticTestTable", ""), 
						configuration.getAtrribute(dataSourceConfig.getDbid(), au.getUser(), "preferredTestQuery", ""),
						this.logWarnConMaxUseTime,
						configuration.getAtrribute(dataSourceConfig.getDbid(), au.getUser(), "minPoolSize", 0)
							 );
					pool.dbid=dbid;
					pools.put(au, pool);
				}
			}
		}
		return pool;
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		// A new DBAuth is built on each call, so reusing an existing pool depends on DBAuth's
		// equals and hashCode.
		DBAuth au = new DBAuth(username, password);
		ConnectionPool pool = getPool(au);
		try {
			Connection conn = pool.checkOut();
		    if(conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED)
		    {
		        conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		    }
			return conn;
		} catch (InterruptedException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Destroys each pool in turn, logging any failure so the remaining pools are still destroyed,
	 * and then empties the map.
	 */
	public void destory() {
		for(ConnectionPool pool:this.pools.values()){
		    try{
		        pool.destory();
		    }catch(Exception ex){
		        LogUtil.getLog().error("close pool error!", ex);
		    }
		}
		this.pools.clear();
	}

    /**
     * Forwards to each pool created so far; credentials without a pool are not visited.
     */
    void logWarningConningMaxUseTime() {
       for(ConnectionPool connectionPool:this.pools.values()){
           connectionPool.logWarningConningMaxUseTime();
       }
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws, as parent loggers are not supported.
        throw new SQLFeatureNotSupportedException();
    }
}
