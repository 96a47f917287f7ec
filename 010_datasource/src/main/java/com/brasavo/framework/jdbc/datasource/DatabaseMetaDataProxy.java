/*
 * Wraps a DatabaseMetaData obtained through a ConnectionProxy. Each ResultSet its methods return
 * is put into the connection's shared result-set map, so closing the connection also closes it.
 * getConnection yields the connection proxy rather than the physical connection. equals, hashCode
 * and toString are answered locally by identity and a per-instance sequence number. A failed call
 * does not mark the connection for destruction; it only asks the owning ConnectionProxy to test
 * the connection before it is checked in.
 */
package com.brasavo.framework.jdbc.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DatabaseMetaData代理类
 *  
 *
 */
public class DatabaseMetaDataProxy implements InvocationHandler {

	private final DatabaseMetaData databaseMetaData;
	private DatabaseMetaData proxy;
	private final Map<ResultSetProxy, ResultSetProxy> resultSetsMap;
	private final ConnectionProxy connectionProxy;
	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";
	private static final String GETCONNECTION_METHOD = "getConnection";
	
	private static final AtomicInteger sequence = new AtomicInteger(0);
	private final int unique;

	/**
	 * Removes a result set from the shared map when its proxy reports it closed, so the
	 * connection's close sweep skips it.
	 */
	private ClosedCallback<ResultSetProxy> resultSetClosedCallback = new ClosedCallback<ResultSetProxy>(){
		@Override
		public void onClosed(ResultSetProxy e) throws Exception {
			if(resultSetsMap!=null)
				resultSetsMap.remove(e);
		}
	};
	DatabaseMetaData getPhysicalDatabaseMetaData(){
		return this.databaseMetaData;
	}
	DatabaseMetaData getProxy(){
		return this.proxy;
	}
	ConnectionProxy getConnectionProxy(){
		return this.connectionProxy;
	}
	/**
	 * The map passed in is the owning ConnectionProxy's resultSetsMap, so entries added here are
	 * visible to its close sweep.
	 */
	protected DatabaseMetaDataProxy(DatabaseMetaData databaseMetaData,ConcurrentHashMap<ResultSetProxy, ResultSetProxy> resultSetsMap, ConnectionProxy connectionProxy) {
		this.databaseMetaData = databaseMetaData;
		this.resultSetsMap = resultSetsMap;
		this.connectionProxy = connectionProxy;
		unique = sequence.incrementAndGet();
	}
	/**
	 * The proxy implements only java.sql.DatabaseMetaData and is created with the driver class's
	 * class loader.
	 */
	static DatabaseMetaDataProxy newDatabaseMetaDataProxy(DatabaseMetaData databaseMetaData,ConcurrentHashMap<ResultSetProxy, ResultSetProxy> resultSetsMap, ConnectionProxy connectionProxy){
		DatabaseMetaDataProxy p = new DatabaseMetaDataProxy(databaseMetaData, resultSetsMap, connectionProxy);
		DatabaseMetaData metaDataProxy = (DatabaseMetaData)Proxy.newProxyInstance(databaseMetaData.getClass().getClassLoader(),new Class[]{DatabaseMetaData.class},p);
		p.proxy = metaDataProxy;
		return p;
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String mehtodName = method.getName();
		if(EQUALS_METHOD.equals(mehtodName)&&(args != null&&args.length==1)){
			return proxyEquals(proxy, args[0]);
		}
		if(HASHCODE_METHOD.equals(mehtodName)&&(args == null||args.length==0)){
			return proxyHashCode();
		}
		if(TOSTRING_METHOD.equals(mehtodName)&&(args == null||args.length==0)){
			return proxyToString(proxy);
		}
		Object obj = null;
		try{
			// Failures here only turn on the test before check-in, unlike ConnectionProxy, which
			// marks the connection for destruction; a SQLException found in the cause chain is
			// rethrown unwrapped.
			obj = method.invoke(this.databaseMetaData, args);
		}catch(Throwable e){
			this.setTestBeforeCheckIn(true);
			if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug("DatabaseMetaData出现异常!这将标记需要检查连接是否可用!");
			Throwable h = e;
			while(h!=null){
				if(h instanceof SQLException){
					throw h;
				}
				h = h.getCause();
				if(h == e){
					break;
				}
			}
			throw e;
		}
		if(obj instanceof ResultSet){
			// Every result set is wrapped and registered with the closed callback, so it leaves
			// the map again when the caller closes it.
			ResultSetProxy p = ResultSetProxy.newResultSetProxy((ResultSet)obj, this.resultSetClosedCallback,null,this);
			if(this.resultSetsMap!=null)
				this.resultSetsMap.put(p, p);
			obj = p.getProxy();
		}else if(GETCONNECTION_METHOD.equals(mehtodName)&&(args == null||args.length==0)){
			return this.connectionProxy.getProxy();
		}
		return obj;
	}
	/**
	 * Does nothing when no owning connection proxy was given.
	 */
	void setTestBeforeCheckIn(boolean needTest){
		if(this.connectionProxy!=null){
			this.connectionProxy.setTestBeforeCheckIn(needTest);
		}
	}
	/**
	 * Same scheme as ConnectionProxy: 31*(31*1 + metadata hashCode) + unique.
	 */
	private int proxyHashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.databaseMetaData == null) ? 0 : this.databaseMetaData.hashCode());
		result = prime * result + unique;
		return result;
	}
	private boolean proxyEquals(Object proxy,Object obj){
		if(proxy == obj){
			return true;
		}
		return false;
	}
	private String proxyToString(Object proxy){
		return new StringBuilder(proxy.getClass().getName()).append("@").append(Integer.toHexString(proxyHashCode())).toString();
	}
}
