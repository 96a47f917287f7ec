/*
 * Wraps a physical JDBC ResultSet in a dynamic proxy whose handler answers equals, hashCode and
 * toString itself and forwards every other call to the physical object. It also replaces
 * getStatement's result with the owning statement's proxy. When a forwarded call throws, the
 * owning statement and the metadata proxy (if any) mark the connection for testing before
 * check-in, and the first SQLException in the cause chain is rethrown. A no-argument close then
 * runs the closed callback, which StatementProxy uses to stop tracking the result set.
 */
package com.brasavo.framework.jdbc.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class ResultSetProxy implements InvocationHandler
{
	/**
	 * 被代理的ResultSet
	 */
	private final ResultSet resultSet;
	/**
	 * ResultSet代理对象
	 */
	private ResultSet proxy;
	/**
	 * 该ResultSet是由哪一个Statement创建的
	 */
	private final StatementProxy statementProxy;

	/**
	 * ResultSet关闭时的回调方法
	 */
	private final ClosedCallback<ResultSetProxy> closedCallback;

	private static final String CLOSE_METHOD = "close";
	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";
	private static final String GETSTATEMENT_METHOD = "getStatement";

	/**
	 * Shared by all instances, and each constructor call takes the next value, so two handlers
	 * over the same physical result set still get different hash codes.
	 */
	private static final AtomicInteger sequence = new AtomicInteger(0);
    /**
     * 主要用于是否要测试数据库连接可用
     */
    private DatabaseMetaDataProxy databaseMetaDataProxy;
    private final int unique;
	/**
	 * 获取相应的PhysicalResultSet
	 */
    ResultSet getPhysicalResultSet()
	{
		return resultSet;
	}
    
	public ResultSet getProxy()
	{
		return proxy;
	}

	StatementProxy getStatementProxy()
	{
		return statementProxy;
	}

	private ResultSetProxy(ResultSet resultSet, ClosedCallback<ResultSetProxy> closedCallback, StatementProxy statementProxy,DatabaseMetaDataProxy databaseMetaDataProxy)
	{
		this.resultSet = resultSet;
		this.closedCallback = closedCallback;
		this.statementProxy = statementProxy;
		unique = sequence.incrementAndGet();
		this.databaseMetaDataProxy = databaseMetaDataProxy;
	}
	
	public static ResultSetProxy newResultSetProxy(ResultSet resultSet, ClosedCallback<ResultSetProxy> closedCallback, StatementProxy statementProxy,DatabaseMetaDataProxy databaseMetaDataProxy)
	{
		ResultSetProxy p = new ResultSetProxy(resultSet, closedCallback, statementProxy,databaseMetaDataProxy);
		// The handler must exist before the proxy can be created, so the proxy field is filled in
		// afterwards. Only the ResultSet interface is implemented, so vendor-specific methods of
		// the physical class can't be reached through the proxy.
		ResultSet res = (ResultSet) Proxy.newProxyInstance(resultSet.getClass().getClassLoader(), new Class<?>[]{ResultSet.class}, p);
		p.proxy = res;
		return p;
	}
	

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String mehtodName = method.getName();
		try
		{
			if (EQUALS_METHOD.equals(mehtodName) && args != null && args.length == 1)
			{
				return proxyEquals(proxy, args[0]);
			}
			if (HASHCODE_METHOD.equals(mehtodName) && (args == null || args.length == 0))
			{
				return proxyHashCode();
			}
			if (TOSTRING_METHOD.equals(mehtodName) && (args == null || args.length == 0))
			{
				return proxyToString(proxy);
			}
			Object obj = null;
			try
			{
				// Reflection wraps anything the physical result set throws in an
				// InvocationTargetException, which is why the catch below walks the cause chain.
				obj = method.invoke(resultSet, args);
			}
			catch (Throwable e)
			{
                if(databaseMetaDataProxy != null) {
                	     databaseMetaDataProxy.setTestBeforeCheckIn(true);
                }
                if(statementProxy != null) {
                	     statementProxy.setTestBeforeCheckIn(true);
                }
				if (LogUtil.getLog().isDebugEnabled()) {
					LogUtil.getLog().debug("ResultSet出现异常!这将标记需要检查连接是否可用!");
				}
				// 优先抛出异常链中的SQLException
				Throwable h = e;
				while (h != null) {
					if (h instanceof SQLException) {
						throw h;
					}
					h = h.getCause();
					// Stops the walk if the chain leads back to the original throwable.
					if (h == e) {
						break;
					}
				}
				throw e;
			}
			if (GETSTATEMENT_METHOD.equals(mehtodName) && (args == null || args.length == 0))
			{
				if (obj == null || statementProxy == null)
				{
					return null;
				}

				return statementProxy.getProxy();
			}
			return obj;
		}
		finally
		{
			// Runs whether or not the physical close succeeded, so the owner drops this result set
			// even when close throws.
			if (CLOSE_METHOD.equals(mehtodName) && (args == null || args.length == 0))
			{
				if (closedCallback != null) {
					closedCallback.onClosed(this);
				}
			} 
		}
	}

	
	private int proxyHashCode()
    {
		int prime = 31;
		int result = 1;
		result = prime * result + ((resultSet == null) ? 0 : resultSet.hashCode());
		// Example: a physical hash of 10 and a unique value of 3 give 31*(31+10)+3 = 1274, which
		// toString shows as 4fa.
		result = prime * result + unique;
		return result;
	}

	private boolean proxyEquals(Object proxy, Object obj)
	{
		// Equality is identity of the proxy object, so a proxy equals only itself.
		if (proxy == obj){
			return true;
		}
		return false;
	}
	
	private String proxyToString(Object proxy)
	{
		return new StringBuilder(proxy.getClass().getName()).append("@").append(Integer.toHexString(proxyHashCode())).toString();
	}
}
