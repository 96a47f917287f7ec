package com.brasavo.framework.db;

/**
 * Asked and told by {@link JdbcSqlExecutor} while it runs the statements of versioned SQL scripts.
 */
public interface ExecuteSqlCallback {
	/**
	 * A progress message.
	 */
	void logMessage(String message);

	/**
	 * @return whether to run the statement of the block of this type and version
	 */
	boolean isNeedExeSql(String sql, String type, int version);

	/**
	 * Told of each statement before it runs.
	 */
	void logExeSql(int version, String sql);

	/**
	 * @return whether to go on with the next statement after this one failed
	 */
	boolean continueExeWhenException(String sql, String type, int version, Throwable ex);

	/**
	 * @return the statement to run in place of sql
	 */
	String beforeExeSql(String sql);
}
