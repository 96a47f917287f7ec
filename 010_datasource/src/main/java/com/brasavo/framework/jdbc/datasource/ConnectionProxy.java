/*
 * Wraps a pooled physical JDBC Connection in a dynamic proxy so that close() returns it to its
 * ConnectionPool, or destroys it, instead of closing it. newProxy builds the handler and the
 * Connection proxy together, and invoke routes every call. close, equals, hashCode and toString
 * are answered here, calls after close fail, and the rest go to the physical connection.
 * Statements and DatabaseMetaData it returns are wrapped and tracked in maps so that close() can
 * close any left open. A failed delegated call sets a flag that makes the later close() destroy
 * the connection rather than check it in.
 */
package com.brasavo.framework.jdbc.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connection代理类
 *  
 *
 */
public class ConnectionProxy implements InvocationHandler{
	private Connection connection;
	private ConnectionPool connectionPool;
	/**
	 * Switched to true once by close(); after that, delegated calls throw.
	 */
	private final AtomicBoolean closed;
	/**
	 * Created lazily and handed to each DatabaseMetaDataProxy, which shares it with this handler;
	 * key and value are the same proxy.
	 */
	private Map<ResultSetProxy, ResultSetProxy> resultSetsMap;
	/**
	 * Used as a concurrent set of open statement proxies; key and value are the same object,
	 * removed again by statementClosedCallback.
	 */
	private Map<StatementProxy, StatementProxy> statementsMap;
	private ClosedCallback<StatementProxy> statementClosedCallback;
	private ConnectionWrapper connectionWrapper;
	private Connection proxy;
	private static final String CLOSE_METHOD = "close";

	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";

	private static final AtomicInteger sequence = new AtomicInteger(0);
	/**
	 * Per-handler number from the static sequence, mixed into hashCode so two proxies over the
	 * same physical connection hash differently.
	 */
	private final int unique;
	/**
	 * Set when a delegated call throws; close() then destroys the connection instead of checking
	 * it in.
	 */
	private boolean destoryFlag = false;
	private boolean needTest = false;

	protected void setTestBeforeCheckIn(boolean needTest){
		this.needTest = needTest;
	}
	/**
	 * Returns the physical connection, which is null once close() has run.
	 */
	public Connection getPhysicalStatement(){
		return this.connection;
	}

	public Connection getProxy(){
		return this.proxy;
	}

	protected ConnectionProxy(Connection connection,ConnectionPool connectionPool,ConnectionWrapper connectionWrapper){
		this.connection = connection;
		this.connectionPool = connectionPool;
		this.closed = new AtomicBoolean(false);
		this.connectionWrapper = connectionWrapper;
		unique = sequence.incrementAndGet();
	}

	/**
	 * Returns null if connection or pool is null. The proxy needs the handler first, so the
	 * handler's proxy field is filled in afterwards.
	 */
	public static ConnectionProxy newProxy(Connection connection,ConnectionPool connectionPool,ConnectionWrapper connectionWrapper){
		if(connection==null||connectionPool==null){
			return null;
		}
		ConnectionProxy p = new ConnectionProxy(connection, connectionPool, connectionWrapper);
		Connection conn = (Connection)Proxy.newProxyInstance(connection.getClass().getClassLoader(),new Class[]{Connection.class},p);
		p.proxy = conn;
		return p;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String mehtodName = method.getName();
		if(CLOSE_METHOD.equals(mehtodName)&&(args == null||args.length==0)){//此处首先拦截真实Connection的关闭,并打上标记,如果本次无异常,那么会将其返回到连接池中;如果出现过异常,那么会将其销毁
			if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug(Thread.currentThread()+"调用了Connection close()方法!");
			if(closed.compareAndSet(false, true)){//确保Connection close方法只执行一次
				final ConnectionWrapper wrapper = connectionWrapper;//局部变量,不能被其他地方修改
				final ConnectionPool pool = connectionPool;

				try{
					if(destoryFlag){
						pool.destoryUseed(wrapper);
					}else{
						// If closing tracked result sets or statements throws, the connection is
						// destroyed and the exception rethrown.
						try{
							this.closeAllResultSetProxy();
							this.closeAllStatementProxy();
						}catch(Exception ex){
							pool.destoryUseed(wrapper);
							throw ex;
						}
						if(needTest){
							if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug("即将检查连接是否可用!");
							boolean isOk = false;
							// A test that throws counts as a failed test: isOk stays false and the
							// connection is destroyed.
							try{
								isOk = this.connectionPool.testConnectionIsOk(connection);
							}catch(Exception ex){
								LogUtil.getLog().error("check connection error!",ex);
							}
							if(isOk){
								if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug("连接可用!将回收连接");
								pool.checkIn(wrapper);
							}else{
								if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug("连接不可用!将销毁连接");
								pool.destoryUseed(wrapper);
							}
						}else{
							pool.checkIn(wrapper);
						}
					}
				}finally{
					// Runs even if the pool call throws; a repeated close() then finds closed
					// already true and just returns null.
					this.connectionWrapper = null;
					this.connectionPool = null;
					this.proxy = null;
					this.connection = null;
				}
			}
			return null;
		}
		// Two proxies are equal only if they are the same object.
		if(EQUALS_METHOD.equals(mehtodName)&&(args != null&&args.length==1)){
			return proxyEquals(proxy, args[0]);
		}
		if(HASHCODE_METHOD.equals(mehtodName)&&(args == null||args.length==0)){
			return proxyHashCode();
		}
		if(TOSTRING_METHOD.equals(mehtodName)&&(args == null||args.length==0)){
			return proxyToString(proxy);
		}
		// Every call after close() fails, except a no-arg finalize, which is ignored so garbage
		// collection does not raise, and isClosed(), which reports true.
		if(this.closed.get()){
			if("finalize".equals(mehtodName)&&(args == null||args.length==0)){
				return null;
			}
			if("isClosed".equals(mehtodName)&&(args == null||args.length==0)){
				return Boolean.TRUE;
			}
			throw new SQLException("connection is closed!");
		}
		Object obj = null;
		try{
			// Any throwable marks the connection for destruction. The loop walks the cause chain,
			// such as the InvocationTargetException from reflection, and rethrows the first
			// SQLException found, otherwise the original throwable.
			obj = method.invoke(this.connection, args);
		}catch(Throwable ex){
			this.destoryFlag = true;
			if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug("Connection出现异常!这将关闭连接!");
			Throwable h = ex;
			while(h!=null){
				if(h instanceof SQLException){
					throw h;
				}
				h = h.getCause();
				if(h == ex){
					break;
				}
			}
			throw ex;
		}
		if(obj!=null){
			if(obj instanceof DatabaseMetaData){
				// Double-checked creation under the handler's lock so concurrent callers share one
				// map.
				if(this.resultSetsMap == null){
					synchronized (this) {
						if(this.resultSetsMap == null){
							this.resultSetsMap = new ConcurrentHashMap<ResultSetProxy, ResultSetProxy>();
						}
					}
				}
				DatabaseMetaDataProxy p = DatabaseMetaDataProxy.newDatabaseMetaDataProxy((DatabaseMetaData)obj,(ConcurrentHashMap<ResultSetProxy, ResultSetProxy>)this.resultSetsMap, this);
				obj = p.getProxy();
			}else if(obj instanceof Statement){
				if(this.statementsMap == null){
					synchronized (this) {
						if(this.statementsMap == null){
							this.statementsMap = new ConcurrentHashMap<StatementProxy, StatementProxy>();
							this.statementClosedCallback = new ClosedCallback<StatementProxy>(){
								@Override
								public void onClosed(StatementProxy e)
										throws Exception {
									ConnectionProxy.this.statementsMap.remove(e);
									if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug(Thread.currentThread()+"关闭statement!"+e.getProxy());
								}	
							};
						}
					}
				}
				// Each returned Statement is wrapped and registered, so close() can close it if
				// the caller did not.
				StatementProxy p = StatementProxy.newStatementProxy((Statement)obj,this.statementClosedCallback, this);
				this.statementsMap.put(p, p);
				obj = p.getProxy();
			}
		}
		return obj;
	}
	/**
	 * Example: with physical hash h and unique 3 the result is 31*(31+h)+3 = 964+31h; after close
	 * the connection is null, giving 961+3 = 964.
	 */
	private int proxyHashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((connection == null) ? 0 : connection.hashCode());
		result = prime * result + unique;
		return result;
	}
	private boolean proxyEquals(Object proxy,Object obj){
		if(proxy == obj){
			return true;
		}
		return false;
	}
	/**
	 * Gives the proxy class name, "@" and the hash in hex, like Object.toString.
	 */
	private String proxyToString(Object proxy){
		return new StringBuilder(proxy.getClass().getName()).append("@").append(Integer.toHexString(proxyHashCode())).toString();
	}

	/**
	 * Each entry is removed before its proxy is closed, so the close callback finds nothing left
	 * to remove; a close that throws stops the loop with the remaining statements still in the
	 * map.
	 */
	private void closeAllStatementProxy() throws SQLException{
		Map<StatementProxy, StatementProxy> map = this.statementsMap;
		if(map!=null){
			for(Iterator<StatementProxy> it = map.keySet().iterator();it.hasNext();){
				StatementProxy p = it.next();
				it.remove();
				p.getProxy().close();
				if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug(Thread.currentThread()+"自动关闭statement!"+p.getProxy());
			}
		}
	}
	/**
	 * Same pattern as for statements, applied to result sets registered through the metadata
	 * proxies.
	 */
	private void closeAllResultSetProxy() throws SQLException{
		Map<ResultSetProxy, ResultSetProxy> map = this.resultSetsMap;
		if(map!=null){
			for(Iterator<ResultSetProxy> it = map.keySet().iterator();it.hasNext();){
				ResultSetProxy p = it.next();
				it.remove();
				p.getProxy().close();
				if(LogUtil.getLog().isDebugEnabled()) LogUtil.getLog().debug(Thread.currentThread()+"自动关闭非Statement创建的ResultSet!"+p.getProxy());
			}
		}
	}

}
