/*
 * Holds a user and password as a value, so two instances with the same strings are equal and hash
 * alike. Either field may be null.
 */
package com.brasavo.framework.jdbc.datasource;

/**
 * A user and password pair; equal pairs share one connection pool.
 */
public class DBAuth {
	private final String user;
	private final String password;

	public DBAuth(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public int hashCode() {
		// A null field counts as 0; for example, two null fields hash to 0, and the int multiply
		// may overflow and wrap without harm.
		return (user == null ? 0 : user.hashCode()) * 31 + (password == null ? 0 : password.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DBAuth))
			return false;
		DBAuth o = (DBAuth) obj;
		return (user == null ? o.user == null : user.equals(o.user))
				&& (password == null ? o.password == null : password.equals(o.password));
	}
}
