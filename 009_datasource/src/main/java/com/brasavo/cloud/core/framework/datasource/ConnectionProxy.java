/*
 * Wraps a pooled physical JDBC connection in a dynamic Connection proxy whose close hands the
 * connection back to its pool instead of closing it. newProxy builds the handler and the proxy,
 * and every call on the proxy then runs through invoke. invoke handles close, equals, hashCode and
 * toString itself, rejects other calls once closed, and forwards the rest to the physical
 * connection. Statement and DatabaseMetaData results are wrapped and tracked in lazily created
 * concurrent maps, so close can shut them before the wrapper is checked in or destroyed. A failed
 * forwarded call makes close destroy the connection rather than recycle it.
 */
package com.brasavo.cloud.core.framework.datasource;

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

import com.brasavo.framework.jdbc.datasource.ClosedCallback;
import com.brasavo.framework.jdbc.datasource.ResultSetProxy;
import com.brasavo.framework.jdbc.datasource.StatementProxy;

public class ConnectionProxy extends com.brasavo.framework.jdbc.datasource.ConnectionProxy implements InvocationHandler {
	private Connection connection;
	private ConnectionPool connectionPool;
	/**
	 * Flipped once by compareAndSet in invoke, so only the first close call returns or destroys
	 * the connection.
	 */
	private final AtomicBoolean closed;
	/**
	 * Used as a set keyed by each proxy itself; it is handed to every DatabaseMetaDataProxy, and
	 * close closes whatever it holds.
	 */
	private Map<ResultSetProxy, ResultSetProxy> resultSetsMap;
	private Map<StatementProxy, StatementProxy> statementsMap;
	private ClosedCallback<StatementProxy> statementClosedCallback;
	private ConnectionWrapper connectionWrapper;
	private Connection proxy;

	/**
	 * Marks whether the connection has to be validated on close before it is
	 * returned to the pool.
	 * 
	 * @param needTest
	 *            Whether to detect the effectiveness of connection
	 */
	protected void setTestBeforeCheckIn(boolean needTest) {
		// Read only when close runs, so it can be changed any time before then.
		this.needTest = needTest;
	}

	public Connection getPhysicalStatement() {
		// Returns the raw connection, or null once close has run.
		return connection;
	}

	public Connection getProxy() {
		return proxy;
	}

	protected ConnectionProxy(Connection connection, ConnectionPool connectionPool,
			ConnectionWrapper connectionWrapper) {
		super(connection, null, null);
		this.connection = connection;
		this.connectionPool = connectionPool;
		this.closed = new AtomicBoolean(false);
		this.connectionWrapper = connectionWrapper;
		// Each handler gets its own number from the shared counter, so two proxies over the same
		// physical connection still hash differently.
		this.unique = sequence.incrementAndGet();
	}

	public static ConnectionProxy newProxy(Connection connection, ConnectionPool connectionPool,
			ConnectionWrapper connectionWrapper) {
		// Returns null rather than throwing; the wrapper alone may be null.
		if (connection == null || connectionPool == null)
			return null;
		ConnectionProxy p = new ConnectionProxy(connection, connectionPool, connectionWrapper);
		Connection conn = (Connection) Proxy.newProxyInstance(connection.getClass().getClassLoader(),
				new Class[] { Connection.class }, p);
		// Set after construction because the proxy needs the handler to exist first.
		p.proxy = conn;
		return p;
	}

	private static final String CLOSE_METHOD = "close";
	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";

	private static final AtomicInteger sequence = new AtomicInteger(0);
	private final int unique;
	/**
	 * Set when any forwarded call throws; close then destroys the wrapper instead of checking it
	 * in.
	 */
	private boolean destoryFlag = false;

	private boolean needTest = false;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		if (CLOSE_METHOD.equals(methodName) && (args == null || args.length == 0)) {
			if (LogUtil.getLog().isDebugEnabled())
				LogUtil.getLog().debug(Thread.currentThread() + "--> Invoke Connection close() !");
			if (closed.compareAndSet(false, true)) {
				// Local copies are kept because the finally block clears these fields.
				ConnectionWrapper wrapper = connectionWrapper;
				ConnectionPool pool = connectionPool;
				try {
					if (this.destoryFlag) {
						pool.destoryUseed(wrapper);
					} else {
						try {
							// Result sets are closed before statements; if either close throws,
							// the wrapper is destroyed and the exception propagates.
							closeAllResultSetProxy();
							closeAllStatementProxy();
						} catch (Exception ex) {
							pool.destoryUseed(wrapper);
							throw ex;
						}
						boolean needTest = this.needTest;
						if (needTest) {
							if (LogUtil.getLog().isDebugEnabled())
								LogUtil.getLog().debug("Check to see if the connection is available!");
							boolean isOk = false;
							try {
								// A failing test is logged and counts as not available, so the
								// connection is destroyed.
								isOk = this.connectionPool.testConnectionIsOk(connection);
							} catch (Exception ex) {
								LogUtil.getLog().error("check connection error!", ex);
							}
							if (isOk) {
								if (LogUtil.getLog().isDebugEnabled())
									LogUtil.getLog().debug("Connections available! Connections will be recycled");
								pool.checkIn(wrapper);
							} else {
								if (LogUtil.getLog().isDebugEnabled())
									LogUtil.getLog()
											.debug("Connection not available! Connection will be destroyed");
								pool.destoryUseed(wrapper);
							}
						} else {
							pool.checkIn(wrapper);
						}
					}
				} finally {
					// Cleared so this handler can no longer reach the pool or connection; later
					// calls fail the closed check below.
					connectionWrapper = null;
					connectionPool = null;
					this.proxy = null;
					this.connection = null;
				}
			}
			return null;
		} else if (EQUALS_METHOD.equals(methodName) && (args != null && args.length == 1)) {
			// Equality is identity of the proxy objects.
			return proxyEquals(proxy, args[0]);
		} else if (HASHCODE_METHOD.equals(methodName) && (args == null || args.length == 0)) {
			return proxyHashCode();
		} else if (TOSTRING_METHOD.equals(methodName) && (args == null || args.length == 0)) {
			return proxyToString(proxy);
		}
		// After close, finalize returns null and isClosed returns true; every other call throws
		// SQLException.
		if (this.closed.get()) {
			if ("finalize".equals(methodName) && (args == null || args.length == 0))
				return null;
			if ("isClosed".equals(methodName) && (args == null || args.length == 0))
				return Boolean.TRUE;
			throw new SQLException("connection is closed!");
		}
		Object obj;
		try {
			// Method.invoke wraps exceptions from the target in InvocationTargetException, so the
			// loop below searches the cause chain for the SQLException.
			obj = method.invoke(this.connection, args);
		} catch (Throwable ex) {
			this.destoryFlag = true;
			if (LogUtil.getLog().isDebugEnabled())
				LogUtil.getLog().debug("Connection has an exception! This will close the connection!");
			// rethrow the first SQLException found in the cause chain
			Throwable h = ex;
			while (h != null) {
				if (h instanceof SQLException)
					throw h;
				h = h.getCause();
				// Stops when a cause points back to the original throwable; if no SQLException is
				// found, the original exception is rethrown.
				if (h == ex)
					break;
			}
			throw ex;
		}
		if (obj != null) {
			if (obj instanceof DatabaseMetaData) {
				// Double-checked creation under this handler's lock, so concurrent callers share
				// one map.
				if (this.resultSetsMap == null)
					synchronized (this) {
						if (this.resultSetsMap == null)
							this.resultSetsMap = new ConcurrentHashMap();
					}
				DatabaseMetaDataProxy p = DatabaseMetaDataProxy.newDatabaseMetaDataProxy((DatabaseMetaData) obj,
						(ConcurrentHashMap) this.resultSetsMap, this);
				obj = p.getProxy();
			} else if (obj instanceof Statement) {
				if (this.statementsMap == null)
					synchronized (this) {
						if (this.statementsMap == null) {
							this.statementsMap = new ConcurrentHashMap();
							// Removes a statement from the map when its proxy reports it closed,
							// so close does not close it again.
							this.statementClosedCallback = new ClosedCallback<StatementProxy>() {
								@Override
								public void onClosed(StatementProxy e) throws Exception {
									statementsMap.remove(e);
									if (LogUtil.getLog().isDebugEnabled())
										LogUtil.getLog().debug(Thread.currentThread() + "-->close statement!"
												+ e.getProxy());
								}
							};
						}
					}
				StatementProxy p = StatementProxy.newStatementProxy((Statement) obj, this.statementClosedCallback, this);
				this.statementsMap.put(p, p);
				obj = p.getProxy();
			}
		}
		return obj;
	}

	private int proxyHashCode() {
		int prime = 31;
		int result = 1;
		// For example, a connection hash of 100 and unique 3 give 31 * (31 + 100) + 3 = 4064.
		result = 31 * result + (this.connection == null ? 0 : this.connection.hashCode());
		result = 31 * result + this.unique;
		return result;
	}

	private boolean proxyEquals(Object proxy, Object obj) {
		if (proxy == obj)
			return true;
		return false;
	}

	private String proxyToString(Object proxy) {
		// Gives the proxy class name and the hex hash, e.g. 4064 becomes "@fe0".
		return new StringBuilder(String.valueOf(proxy.getClass().getName())).append("@")
				.append(Integer.toHexString(proxyHashCode())).toString();
	}

	private void closeAllStatementProxy() throws SQLException {
		Map<StatementProxy, StatementProxy> map = this.statementsMap;
		if (map != null) {
			for (Iterator<StatementProxy> it = map.keySet().iterator(); it.hasNext();) {
				StatementProxy p = it.next();
				// The entry is removed before closing, so the close callback finds nothing left to
				// remove.
				it.remove();
				// An exception here leaves later statements open and reaches the close handling in
				// invoke.
				p.getProxy().close();
				if (LogUtil.getLog().isDebugEnabled()) {
					LogUtil.getLog().debug(Thread.currentThread() + "-->Automatic shutdown statement!" + p.getProxy());
				}
			}
		}
	}

	private void closeAllResultSetProxy() throws SQLException {
		Map<ResultSetProxy, ResultSetProxy> map = this.resultSetsMap;
		if (map != null) {
			for (Iterator<ResultSetProxy> it = map.keySet().iterator(); it.hasNext();) {
				ResultSetProxy p = it.next();
				// The entry is removed first, as with statements, so each result set is closed at
				// most once by this loop.
				it.remove();
				p.getProxy().close();
				if (LogUtil.getLog().isDebugEnabled()) {
					LogUtil.getLog().debug(Thread.currentThread()
							+ "-->Automatically close ResultSet created by non-Statement!" + p.getProxy());
				}
			}
		}
	}
}
