/*
 * Contract for a keyed pool whose entries each carry their own timeout and callback, the callback
 * receiving the key and value. DirectSendTask and the HMP action layer wait on it for acks and
 * replies.
 */
package com.brasavo.framework;

import java.util.concurrent.TimeUnit;

/**
 * 带超时的对象池：对象放入后在超时时被移除，并通知其回调。
 */
public interface TimeoutObjectPool {

	/**
	 * 放入对象，key已存在时不放入。
	 * 
	 * @return 是否放入
	 */
	public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit);

	/**
	 * 重新计算对象的超时。
	 */
	public boolean restTimeout(Object key, long timeout, TimeUnit unit);

	public Object removeObject(Object key);

	public Object getObject(Object key);

	public int getObjectsSize();

	/**
	 * 对象在池中超时时被调用。
	 */
	public static interface TimeoutCallback {

		public void onTimeout(Object key, Object value) throws Exception;
	}
}
