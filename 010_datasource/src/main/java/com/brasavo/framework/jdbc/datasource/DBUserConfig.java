package com.brasavo.framework.jdbc.datasource;

import java.util.Properties;

/**
 * The settings of one &lt;Auth&gt; user of a data source: its password, connection properties and
 * pool settings that override the data source's.
 */
public class DBUserConfig extends PoolConfig {
	private String user;
	private String password;
	private Properties properties;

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

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
