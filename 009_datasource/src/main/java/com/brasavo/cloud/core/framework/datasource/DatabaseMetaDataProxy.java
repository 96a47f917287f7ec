/*
 * Wraps a DatabaseMetaData obtained through a ConnectionProxy in a dynamic proxy, so that the
 * result sets it returns are tracked in the connection's shared map and closed along with the
 * connection. equals, hashCode and toString are answered locally, and getConnection yields the
 * connection proxy. When a forwarded call fails, the owning connection is marked for testing
 * before it goes back to the pool, and the underlying SQLException is rethrown.
 */
package com.brasavo.cloud.core.framework.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.brasavo.framework.jdbc.datasource.ClosedCallback;
import com.brasavo.framework.jdbc.datasource.ResultSetProxy;

public class DatabaseMetaDataProxy extends com.brasavo.framework.jdbc.datasource.DatabaseMetaDataProxy implements InvocationHandler {
	private final DatabaseMetaData databaseMetaData;
	private DatabaseMetaData proxy;
	/**
	 * The very map held as resultSetsMap by the owning ConnectionProxy, so entries added here are
	 * closed by that connection's close.
	 */
	private final Map<ResultSetProxy, ResultSetProxy> resultSetsMap;
	private final ConnectionProxy connectionProxy;
	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";

	private static final String GETCONNECTION_METHOD = "getConnection";

	private static final AtomicInteger sequence = new AtomicInteger(0);
	/**
	 * Per-instance value from this class's own counter, independent of the ConnectionProxy
	 * counter.
	 */
	private final int unique;

	/**
	 * Marks whether the owning connection has to be validated on close before
	 * it is returned to the pool.
	 * 
	 * @param needTest
	 *            Whether to detect the effectiveness of connection
	 */
	void setTestBeforeCheckIn(boolean needTest) {
		// Does nothing when there is no owning connection.
		if (this.connectionProxy != null) {
			this.connectionProxy.setTestBeforeCheckIn(needTest);
		}
	}

	DatabaseMetaData getPhysicalDatabaseMetaData() {
		return this.databaseMetaData;
	}

	DatabaseMetaData getProxy() {
		return this.proxy;
	}

	ConnectionProxy getConnectionProxy() {
		return this.connectionProxy;
	}

	private DatabaseMetaDataProxy(DatabaseMetaData databaseMetaData,
			ConcurrentHashMap<ResultSetProxy, ResultSetProxy> resultSetsMap,
			ConnectionProxy connectionProxy) {
		super(databaseMetaData, resultSetsMap, connectionProxy);
		this.databaseMetaData = databaseMetaData;
		this.resultSetsMap = resultSetsMap;
		this.connectionProxy = connectionProxy;
		this.unique = sequence.incrementAndGet();

	}

	static DatabaseMetaDataProxy newDatabaseMetaDataProxy(
			DatabaseMetaData databaseMetaData,
			ConcurrentHashMap<ResultSetProxy, ResultSetProxy> resultSetsMap,
			ConnectionProxy connectionProxy) {
		DatabaseMetaDataProxy p = new DatabaseMetaDataProxy(databaseMetaData,
				resultSetsMap, connectionProxy);

		DatabaseMetaData st = (DatabaseMetaData) Proxy
				.newProxyInstance(
						databaseMetaData.getClass().getClassLoader(),
						new Class[] { DatabaseMetaData.class }, p);
		p.proxy = st;
		return p;
	}

	/**
	 * Removes a result set from the shared map once the caller closes it, so the connection's
	 * close does not close it again.
	 */
	private ClosedCallback<ResultSetProxy> resultSetClosedCallback = new ClosedCallback<ResultSetProxy>() {
		@Override
		public void onClosed(ResultSetProxy e) throws Exception {
			if (resultSetsMap != null)
				resultSetsMap.remove(e);
		}
	};

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String methodName = method.getName();
		if (EQUALS_METHOD.equals(methodName)
				&& (args != null && args.length == 1)) {
			return proxyEquals(proxy, args[0]);
		} else if (HASHCODE_METHOD.equals(methodName)
				&& (args == null || args.length == 0)) {
			return proxyHashCode();
		} else if (TOSTRING_METHOD.equals(methodName)
				&& (args == null || args.length == 0)) {
			return proxyToString(proxy);
		}
		Object obj;
		try {
			obj = method.invoke(this.databaseMetaData, args);
		} catch (Throwable e) {
			// Unlike a failure in ConnectionProxy, a metadata failure does not destroy the
			// connection; it only requests a test at check-in.
			this.setTestBeforeCheckIn(true);
			if (LogUtil.getLog().isDebugEnabled())
				LogUtil.getLog()
						.debug("Exception occurred in DatabaseMetaData! This will mark the need to check if the connection is available!");// 在DatabaseMetaData产生异常!这将标记为需要检测连接是否有效!
			// rethrow the first SQLException found in the cause chain
			Throwable h = e;
			// Unwraps the InvocationTargetException from Method.invoke by walking causes, and
			// stops at the end of the chain or when a cause points back at the first throwable.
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
		// Each ResultSet is wrapped with the closed callback and this proxy as owner, then
		// registered in the shared map before its proxy is returned.
		if (obj instanceof ResultSet) {
			ResultSetProxy resultSetProxy = ResultSetProxy
					.newResultSetProxy((ResultSet) obj, resultSetClosedCallback,
							null, this);
			if (this.resultSetsMap != null)
				this.resultSetsMap.put(resultSetProxy, resultSetProxy);
			obj = resultSetProxy.getProxy();
		} else if (GETCONNECTION_METHOD.equals(methodName)
				&& (args == null || args.length == 0)) {
			// Hands back the pooled proxy, whose close returns the connection to the pool, rather
			// than the physical connection that the metadata object reports.
			return this.connectionProxy.getProxy();
		}
		return obj;
	}

	/**
	 * Same scheme as ConnectionProxy: 31*(31+metadata hash)+unique, with 0 for a null metadata
	 * object.
	 */
	private int proxyHashCode() {
		int prime = 31;
		int result = 1;
		result = 31 * result
				+ (this.databaseMetaData == null ? 0 : this.databaseMetaData
						.hashCode());
		result = 31 * result + this.unique;
		return result;
	}

	private boolean proxyEquals(Object proxy, Object obj) {
		if (proxy == obj) {// 只有在proxy==obj时，才返回true!
			return true;
		}
		return false;
	}

	private String proxyToString(Object proxy) {
		return new StringBuilder(String.valueOf(proxy.getClass().getName()))
				.append("@").append(Integer.toHexString(proxyHashCode()))
				.toString();
	}
}
