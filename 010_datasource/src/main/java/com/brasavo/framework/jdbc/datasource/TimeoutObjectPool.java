package com.brasavo.framework.jdbc.datasource;

import java.util.concurrent.TimeUnit;

/**
 * 带超时的对象池
 */
public interface TimeoutObjectPool {

	/**
	 * add objet to timeout pool
	 */
	public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit);

	/**
	 * reset timeout for object
	 */
	public boolean restTimeout(Object key, long timeout, TimeUnit unit);

	/**
	 * remove object by the key
	 */
	public Object removeObject(Object key);

	/**
	 * get object by the key
	 */
	public Object getObject(Object key);
	
	/**
	 * get pool size
	 */
	public int getObjectsSize();

	/**
	 * Called when an entry stays in the pool longer than its timeout.
	 */
	public static interface TimeoutCallback {
		/**
		 * object timeout method
		 */
		public void onTimeout(Object key, Object value) throws Exception;

		/**
		 * When true, the pool is expected to run onTimeout off its own timer thread.
		 */
		public boolean isRunInSeparateThreadExeOnTimeout();
	}
}
