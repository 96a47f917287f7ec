package com.brasavo.framework.jdbc.datasource;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One &lt;dataSource&gt; of the configuration: driver, URL, main account, connection properties,
 * pool settings and the settings of its further &lt;Auth&gt; users.
 */
public class DataSourceConfig extends PoolConfig {
	private String dbid;
	private String type;
	private String driverClass;
	private String jdbcUrl;
	private String user;
	private String password;
	private Properties properties;
	private final Map<String, DBUserConfig> userConfigs = new ConcurrentHashMap<String, DBUserConfig>();

	/**
	 * @return the config held before under this user, or null
	 */
	public DBUserConfig addDBUserConfig(String user, DBUserConfig config) {
		return userConfigs.put(user, config);
	}

	public DBUserConfig getDBUserConfig(String user) {
		return user == null ? null : userConfigs.get(user);
	}

	/**
	 * The connection properties of the main account, with its user and password.
	 */
	public Properties getProperties() {
		return getProperties(user, password);
	}

	/**
	 * The connection properties for the given account: those of its &lt;Auth&gt; when it has its
	 * own, else those of the data source, with "user" and "password" set when not null.
	 */
	public Properties getProperties(String userName, String pwd) {
		Properties p = new Properties();
		Properties base = properties;
		DBUserConfig c = getDBUserConfig(userName);
		if (c != null && c.getProperties() != null) {
			base = c.getProperties();
		}
		if (base != null) {
			p.putAll(base);
		}
		if (userName != null) {
			p.setProperty("user", userName);
		}
		if (pwd != null) {
			p.setProperty("password", pwd);
		}
		return p;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Same driver class and URL.
	 */
	public boolean driverEquals(DataSourceConfig o) {
		return eq(driverClass, o.driverClass) && eq(jdbcUrl, o.jdbcUrl);
	}

	/**
	 * Same main user and password.
	 */
	public boolean AuthEquals(DataSourceConfig o) {
		return eq(user, o.user) && eq(password, o.password);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
