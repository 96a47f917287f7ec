package com.brasavo.framework.jdbc.datasource;

/**
 * The dbid of the current thread, used by DynamicDataSource.getConnection() when the
 * configuration names no dbidGet class.
 */
public class DBID {
	private static final ThreadLocal<String> dbid = new ThreadLocal<String>();

	public static String get() {
		return dbid.get();
	}

	public static void set(String id) {
		dbid.set(id);
	}
}
