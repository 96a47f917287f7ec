/*
 * Spreads keyed timeout objects over a fixed array of MappedTimeoutObjectPool instances and
 * chooses one by a mixed hash of the key, so a given key always maps to the same sub-pool. Each
 * keyed operation returns false or null for a null key and otherwise forwards to that sub-pool.
 * The size query and close visit every sub-pool.
 */
package com.brasavo.cloud.core.framework.datasource;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.brasavo.framework.jdbc.datasource.MappedTimeoutObjectPool;
import com.brasavo.framework.jdbc.datasource.TimeoutObjectPool;

class HashTimeoutObjectPool implements TimeoutObjectPool {
	private MappedTimeoutObjectPool[] pool;
	private AtomicBoolean stop = new AtomicBoolean(false);

	public HashTimeoutObjectPool() {
		this(-1);
	}

	public HashTimeoutObjectPool(int roundRobinSize) {
		this(roundRobinSize, null);
	}

	public HashTimeoutObjectPool(Executor timeoutCallbackExecutor) {
		this(-1, timeoutCallbackExecutor);
	}

	public HashTimeoutObjectPool(int roundRobinSize,
			Executor timeoutCallbackExecutor) {
		// A size of zero or less, including the -1 passed by the shorter constructors, yields a
		// single sub-pool.
		if (roundRobinSize <= 0)
			roundRobinSize = 1;

		pool = new MappedTimeoutObjectPool[roundRobinSize];
		for (int i = 0; i < roundRobinSize; i++) {
			pool[i] = new MappedTimeoutObjectPool(true, timeoutCallbackExecutor);
		}
	}

	@Override
	public boolean addObject(Object key, Object object,
			TimeoutCallback callback, long timeout, TimeUnit timeoutUnit) {
		if (key == null)
			return false;
		return getMappedTimeoutObjectPool(key).addObject(key, object, callback,
				timeout, timeoutUnit);
	}

	private MappedTimeoutObjectPool getMappedTimeoutObjectPool(Object key) {
		// With 4 sub-pools, a key whose mixed hash is 10 goes to index 10 % 4 = 2.
		return pool[Math.abs(hash(key.hashCode())) % pool.length];
	}

	@Override
	public boolean restTimeout(Object key, long timeout, TimeUnit timeoutUnit) {
		if (key == null)
			return false;
		return getMappedTimeoutObjectPool(key).restTimeout(key, timeout,
				timeoutUnit);
	}

	@Override
	public Object removeObject(Object key) {
		if (key == null)
			return null;
		return getMappedTimeoutObjectPool(key).removeObject(key);
	}

	@Override
	public Object getObject(Object key) {
		if (key == null)
			return null;
		return getMappedTimeoutObjectPool(key).getObject(key);
	}

	@Override
	public int getObjectsSize() {
		int h = 0;
		for (MappedTimeoutObjectPool p : pool) {
			h += p.getObjectsSize();
		}
		return h;
	}

	/**
	 * Folds high bits into low ones before the modulo, so hashCodes that differ only in upper bits
	 * still spread out. With 4 sub-pools, a hashCode of 1<<20, which unmixed would land at index
	 * 0, becomes 1122579 and lands at index 3.
	 */
	private static int hash(int h) {
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	public boolean isClosed() {
		return stop.get();
	}

	public void close() {
		// Only the first call closes the sub-pools; later calls find the flag already set and
		// return.
		if (stop.compareAndSet(false, true)) {
			for (MappedTimeoutObjectPool p : pool) {
				p.close();
			}
		}
	}
}
