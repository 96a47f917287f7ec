/*
 * Wraps a physical JDBC Statement in a dynamic proxy that tracks the result sets it hands out.
 * Every ResultSet returned by a forwarded call is wrapped in a ResultSetProxy and recorded in a
 * map, and a callback removes it again when that result set closes. Closing the statement closes
 * any result sets still recorded, then the physical statement, and then notifies the statement's
 * own closed callback. Failed forwarded calls mark the owning ConnectionProxy for a test before
 * check-in and rethrow the first SQLException in the cause chain. getConnection returns the
 * connection's proxy rather than the physical connection.
 */
package com.brasavo.framework.jdbc.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StatementProxy implements InvocationHandler 
{	
	/**
	 *被代理的statement
	 */
	private final Statement statement;
	/**
	 *statement代理对象
	 */
	private Statement proxy;
	
	/**
	 * Statement关闭时的回调方法
	 */
	private final ClosedCallback<StatementProxy> closedCallback;
	
	/**
	 * 存放ResultSetProxy的Map
	 */
	private Map<ResultSetProxy, ResultSetProxy> resultSetsMap;
	
	/**
	 * 该statement是由那一个ConnectionProxy创建的
	 */
	private ConnectionProxy connectionProxy;
	
	private static final String CLOSE_METHOD = "close";
	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";
	private static final String GETCONNECTION_METHOD = "getConnection";
    /**
     * Shared counter that gives each handler a distinct unique value for proxyHashCode.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int unique;
	
	/**
	 * ResultSet被关闭时的回调方法
	 */
	private ClosedCallback<ResultSetProxy> resultSetClosedCallback;
			
	public Statement getPhysicalStatement() 
	{
		return statement;
	}
	
	public Statement getProxy()
	{
		return proxy;
	}
	
	public ConnectionProxy getConnectionProxy()
	{
		return connectionProxy;
	}

	private StatementProxy(Statement statement, ClosedCallback<StatementProxy> closedCallback, ConnectionProxy connectionProxy)
	{
		this.statement = statement;
		this.closedCallback = closedCallback;
		this.connectionProxy = connectionProxy;
		this.unique = sequence.incrementAndGet();
	}
	/**
	 * 创建一个Statement 的代理实例
	 * @param statement 原生statement
	 * @param closedCallback statement关闭后的回调方法
	 * @param connectionProxy  当前statement所属的ConnectionProxy
	 * @return  返回一个Statement 的代理实例
	 */
	public static StatementProxy newStatementProxy(Statement statement, ClosedCallback<StatementProxy> closedCallback, ConnectionProxy connectionProxy) 
	{
		Class<?> cl;
		// CallableStatement extends PreparedStatement, so it is tested first. The proxy implements
		// the most specific of the three interfaces, so callers can cast it back to the type they
		// asked for.
		if(statement instanceof CallableStatement) {
			cl = CallableStatement.class;
		}else if(statement instanceof PreparedStatement) {
			cl = PreparedStatement.class;
		}else {
			cl = Statement.class;
		}
		StatementProxy p = new StatementProxy(statement, closedCallback,connectionProxy);
		Statement st = (Statement) Proxy.newProxyInstance(statement.getClass().getClassLoader(), new Class<?>[]{cl}, p);

		p.proxy = st;
		
		return p;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable 
	{
		Object obj = null;
		String mehtodName = method.getName();
		final boolean isClosedMethod = CLOSE_METHOD.equals(mehtodName) && (args == null || args.length == 0);
		try
		{
			if (isClosedMethod)
			{
				try
				{
					// Tracked result sets are closed before the statement itself, and the finally
					// makes sure the physical close still runs if one of them throws.
					closeAllResultSetProxy();
				}finally{
					obj = method.invoke(statement, args);
				}
				return obj;
			}
			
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
			try {
				obj = method.invoke(statement, args);
			}catch(Throwable e) {
				 if(LogUtil.getLog().isDebugEnabled()) {
					 LogUtil.getLog().debug("Statement出现异常!这将标记需要检查连接是否可用!");
				 }
				 // Any failure of a forwarded call, not only an SQLException, flags the connection
				 // for testing.
				 this.setTestBeforeCheckIn(true);
				 // 优先抛出异常链中的SQLException
				 Throwable h = e;
	                while (h != null) {
	                    if (h instanceof SQLException) {
	                        throw h;
	                    }
	                    h = h.getCause();
	                    if (h == e) {
	                        break;
	                    }
	                }
	                 throw e;
			 }
			if (obj == null)
			{
				return obj;
			}
			if (obj instanceof ResultSet)
			{
				if (resultSetsMap == null)
				{
					// Double-checked creation: the map and its removal callback are built once, on
					// the first returned ResultSet, and never for a statement that returns none.
					synchronized (this)
					{
						if (resultSetsMap == null)
						{
							resultSetsMap = new ConcurrentHashMap<ResultSetProxy, ResultSetProxy>();

							resultSetClosedCallback = new ClosedCallback<ResultSetProxy>()
							{
								@Override
								public void onClosed(ResultSetProxy e) throws Exception
								{
									// ResultSetProxy does not override equals or hashCode, so
									// entries are matched by the identity of the handler object.
									resultSetsMap.remove(e);
									if(LogUtil.getLog().isDebugEnabled()) {
										LogUtil.getLog().debug(Thread.currentThread() + "关闭Statement创建的ResultSet!" + e.getProxy());
									}
								}
							};
						}
					}
				}
				// Wraps any ResultSet result, such as one from executeQuery, getResultSet or
				// getGeneratedKeys. No metadata proxy is passed, so a failure in the result set
				// flags the connection only through this statement.
				ResultSetProxy resultSetProxy = ResultSetProxy.newResultSetProxy((ResultSet) obj, resultSetClosedCallback,this,null);
				resultSetsMap.put(resultSetProxy, resultSetProxy);
				obj = resultSetProxy.getProxy();
				return obj;
			}
			if (GETCONNECTION_METHOD.equals(mehtodName) && (args == null || args.length == 0))
			{
				return connectionProxy.getProxy();
			}
			return obj;
		}finally
		{
			// Runs even when closing the result sets or the physical statement threw, so the owner
			// is told of the close attempt even on failure.
			if (isClosedMethod)
			{
				if (closedCallback != null)
				{
					closedCallback.onClosed(this);
				}
			}
		}
	}
	/**
	 * 标记所属连接在归还前是否需要测试可用性
	 * @param needTest 是否需要测试
	 */
	void setTestBeforeCheckIn(boolean needTest) 
	{
		// Also called by ResultSetProxy on failure; it does nothing for a statement created
		// without a ConnectionProxy.
		if(connectionProxy != null) {
			connectionProxy.setTestBeforeCheckIn(needTest);
		}
	}
	
	private int proxyHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((statement == null) ? 0 : statement.hashCode());
		result = prime * result + unique;
		return result;
	}

	private boolean proxyEquals(Object proxy, Object obj) {
		if (proxy == obj) {
			return true;
		}
		return false;
	}

	private String proxyToString(Object proxy) {
		return new StringBuilder(proxy.getClass().getName()).append("@").append(Integer.toHexString(proxyHashCode())).toString();
	}

	private void closeAllResultSetProxy() throws SQLException {
		Map<ResultSetProxy, ResultSetProxy> map = resultSetsMap;
		if (map != null) {
			for (final Iterator<ResultSetProxy> it = map.keySet().iterator(); it.hasNext();) {
				final ResultSetProxy p = it.next();
				// The entry is removed first, so when the close callback tries to remove it there
				// is nothing left to do. A close that throws ends the loop and leaves the later
				// entries in the map.
				it.remove();
				p.getProxy().close();
			}
		}
	}
}
