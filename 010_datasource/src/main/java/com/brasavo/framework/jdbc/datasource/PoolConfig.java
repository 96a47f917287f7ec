/*
 * Plain holder for seven connection pool settings, all kept as strings. setPoolConfig copies them
 * from another instance and poolEquals compares all of them. propertyEquals compares one setting,
 * named as a property, by calling its public getter through reflection.
 */
package com.brasavo.framework.jdbc.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PoolConfig {
	private String maxPoolSize;
	private String maxIdleTime;
	private String checkoutTimeout;
	private String maxUsedAge;
	private String automaticTestTable;
	private String preferredTestQuery;
	private String minPoolSize;
	/**
	 * Copies all seven fields; a null config leaves this one unchanged.
	 */
	public void setPoolConfig(PoolConfig config){
		if(config!=null){
			maxPoolSize=config.maxPoolSize;
			maxIdleTime=config.maxIdleTime;
			checkoutTimeout=config.checkoutTimeout;
			maxUsedAge=config.maxUsedAge;
			automaticTestTable=config.automaticTestTable;
			preferredTestQuery=config.preferredTestQuery;
			minPoolSize=config.minPoolSize;
		}
	}
	/**
	 * Null-safe comparison of the seven settings, field by field. It requires the exact same
	 * runtime class, so a subclass instance never matches a plain PoolConfig. equals itself is not
	 * overridden.
	 */
	public boolean poolEquals(Object obj){
		if(this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final PoolConfig other = (PoolConfig) obj;
		if (automaticTestTable == null) {
			if (other.automaticTestTable != null)
				return false;
		} else if (!automaticTestTable.equals(other.automaticTestTable))
			return false;
		if (checkoutTimeout == null) {
			if (other.checkoutTimeout != null)
				return false;
		} else if (!checkoutTimeout.equals(other.checkoutTimeout))
			return false;
		if (maxIdleTime == null) {
			if (other.maxIdleTime != null)
				return false;
		} else if (!maxIdleTime.equals(other.maxIdleTime))
			return false;
		if (maxPoolSize == null) {
			if (other.maxPoolSize != null)
				return false;
		} else if (!maxPoolSize.equals(other.maxPoolSize))
			return false;
		if (maxUsedAge == null) {
			if (other.maxUsedAge != null)
				return false;
		} else if (!maxUsedAge.equals(other.maxUsedAge))
			return false;
		if (preferredTestQuery == null) {
			if (other.preferredTestQuery != null)
				return false;
		} else if (!preferredTestQuery.equals(other.preferredTestQuery))
			return false;
		if (minPoolSize == null) {
			if (other.minPoolSize != null)
				return false;
		} else if (!minPoolSize.equals(other.minPoolSize))
			return false;
		return true;
	}
	public String getMaxPoolSize() {
		return maxPoolSize;
	}
	public void setMaxPoolSize(String maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	public String getMaxIdleTime() {
		return maxIdleTime;
	}
	public void setMaxIdleTime(String maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}
	public String getCheckoutTimeout() {
		return checkoutTimeout;
	}
	public void setCheckoutTimeout(String checkoutTimeout) {
		this.checkoutTimeout = checkoutTimeout;
	}
	public String getMaxUsedAge() {
		return maxUsedAge;
	}
	public void setMaxUsedAge(String maxUsedAge) {
		this.maxUsedAge = maxUsedAge;
	}
	public String getAutomaticTestTable() {
		return automaticTestTable;
	}
	public void setAutomaticTestTable(String automaticTestTable) {
		this.automaticTestTable = automaticTestTable;
	}
	public String getPreferredTestQuery() {
		return preferredTestQuery;
	}
	public void setPreferredTestQuery(String preferredTestQuery) {
		this.preferredTestQuery = preferredTestQuery;
	}
	public String getMinPoolSize() {
		return minPoolSize;
	}
	public void setMinPoolSize(String minPoolSize) {
		this.minPoolSize = minPoolSize;
	}
	/**
	 * Any lookup or invocation failure, including an unknown or empty name, yields false rather
	 * than an exception. The getters return String, so a value of another type never matches, e.g.
	 * Integer 10 against "10".
	 */
	public boolean propertyEquals(String propetryName,Object value){
		Object v = null;
		try {
			v = getMethodValue(propetryName,value);
		} catch (Exception e) {
			return false;
		}
		// Both null counts as equal; exactly one null counts as unequal.
		if(v==null&&value==null)
			return true;
		if(v != null&& value == null)
			return false;
		if(v==null&&value!=null)
			return false;
		return v.equals(value);
	}
	public Object getMethodValue(String propetryName,Object value) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		// Builds the getter name by capitalising the first character, e.g. "maxPoolSize" becomes
		// "getMaxPoolSize". Only public no-argument getters are found, including ones declared in
		// a subclass.
		String getMethod = new StringBuilder("get").append(String.valueOf(propetryName.charAt(0)).toUpperCase()).append(propetryName.substring(1)).toString();
		Method method = this.getClass().getMethod(getMethod);
		return method.invoke(this);
	}
}
