/*
 * Builds a PostgreSQL JDBC URL from plain config values and opens one connection through the
 * driver directly, not DriverManager, closing it again at once.
 */
package com.brasavo.framework.lib.start;

import java.sql.Connection;
import java.util.Properties;

/**
 * 框架bundle启动后注册的服务；也用来检测数据库配置能否连上。
 */
public class LibStartService {

	/**
	 * 用未加密的数据库配置（host、port、user、pwd、dbname）试连PostgreSQL。
	 * 
	 * @return 能否连上
	 */
	public boolean textConnection(Properties config) {
		// A missing host, port or dbname becomes the text "null" in the URL, and the attempt then
		// returns false.
		String url = "jdbc:postgresql://" + config.getProperty("host") + ":" + config.getProperty("port") + "/"
				+ config.getProperty("dbname");
		Properties p = new Properties();
		p.setProperty("user", config.getProperty("user", ""));
		p.setProperty("password", config.getProperty("pwd", ""));
		p.setProperty("connectTimeout", "5");
		try (Connection c = new org.postgresql.Driver().connect(url, p)) {
			// connect returns null for a URL the driver does not take; any failure, a refused
			// login included, gives false.
			return c != null && c.isValid(5);
		} catch (Exception e) {
			return false;
		}
	}
}
