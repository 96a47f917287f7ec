/*
 * Adapts any object that has public addDataSource(DataSource) and removeDataSource(DataSource)
 * methods, found once by reflection, to PooledDataSourceListener.
 */
package com.brasavo.framework.jdbc.datasource;

import java.lang.reflect.Method;

import javax.sql.DataSource;

/**
 * 适配类
 *
 */
public class PooledDataSourceListenerWrapper implements PooledDataSourceListener{
	private Object obj;
	private Method addMehtod;
	private Method removeMethod;
	/**
	 * Throws NoSuchMethodException if either method is missing; later failures inside the target
	 * come back wrapped in InvocationTargetException.
	 */
	public PooledDataSourceListenerWrapper(Object obj) throws SecurityException, NoSuchMethodException{
		this.obj = obj;
		addMehtod = obj.getClass().getMethod("addDataSource", DataSource.class);
		removeMethod = obj.getClass().getMethod("removeDataSource", DataSource.class);
	}
	
	@Override
	public void addPooledDataSource(PooledDataSource dataSource) throws Exception {
		addMehtod.invoke(obj,dataSource);
	}

	@Override
	public void removePooledDataSource(PooledDataSource dataSource) throws Exception {
		removeMethod.invoke(obj,dataSource);
	}

}
