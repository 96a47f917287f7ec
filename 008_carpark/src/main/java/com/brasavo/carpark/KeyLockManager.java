/*
 * Hands out one reference-counted lock object per key, so callers with equal keys share the same
 * object; every getLock needs a matching releaseLock.
 */
package com.brasavo.carpark;

import java.util.HashMap;

public class KeyLockManager {
	private static class StringKeyLock {

		private volatile int counter = 0;
		private Object lockKey;

		private StringKeyLock(Object key) {
			this.lockKey = key;
		}
	}

	private HashMap<Object, StringKeyLock> lockMap = new HashMap<Object, StringKeyLock>();

	public synchronized Object getLock(Object key) {
		StringKeyLock lock = lockMap.get(key);
		if (lock == null) {
			lock = new StringKeyLock(key);
			lockMap.put(key, lock);
		}
		lock.counter++;
		return lock;
	}

	public synchronized void releaseLock(Object lock) {
		StringKeyLock l = (StringKeyLock) lock;
		l.counter--;
		// At zero the entry is removed, so the next getLock for that key creates a fresh object.
		if (l.counter <= 0) {
			lockMap.remove(l.lockKey);
		}
	}
}
