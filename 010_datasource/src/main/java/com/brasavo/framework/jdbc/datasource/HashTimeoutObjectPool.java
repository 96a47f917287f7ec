/*
 * Spreads keyed timeout entries over a fixed array of MappedTimeoutObjectPool shards. The shard is
 * picked from a mixed hash of the key, so a given key always reaches the same shard for add,
 * reset, get and remove. Null keys are turned away with false or null before any shard is touched.
 * The size is summed across shards, and close closes every shard once.
 */
package com.brasavo.framework.jdbc.datasource;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * hash的TimeoutObjectPool；carpark的服务上下文也用它作为框架的超时对象池
 */
public class HashTimeoutObjectPool implements TimeoutObjectPool {
	private MappedTimeoutObjectPool[] pool;
	private AtomicBoolean stop = new AtomicBoolean(false);
	
	public HashTimeoutObjectPool(){
		this(-1);
	}
	public HashTimeoutObjectPool(int roundRobinSize){
		this(roundRobinSize,null);
	}
	public HashTimeoutObjectPool(Executor timeoutCallbackExecutor){
		this(-1,timeoutCallbackExecutor);
	}
	public HashTimeoutObjectPool(int roundRobinSize,Executor timeoutCallbackExecutor){
		// Zero or negative sizes, including the -1 passed by the shorter constructors, fall back
		// to a single shard.
		if(roundRobinSize<=0){
			roundRobinSize = 1;
		}
		pool = new MappedTimeoutObjectPool[roundRobinSize];
		for(int i = 0;i<roundRobinSize;i++){
			// Every shard gets the same callback executor, which may be null.
			pool[i] = new MappedTimeoutObjectPool(true,timeoutCallbackExecutor);
		}
	}

	@Override
	public boolean addObject(Object key,Object object, TimeoutCallback callback,long timeout, TimeUnit timeoutUnit){
		if(key == null)
			return false;
		return this.getMappedTimeoutObjectPool(key).addObject(key, object, callback, timeout, timeoutUnit);
	}
	private MappedTimeoutObjectPool getMappedTimeoutObjectPool(Object key){
		// Example with 4 shards: a mixed hash of 10 picks shard 10 % 4 = 2.
		return this.pool[Math.abs(hash(key.hashCode()))%this.pool.length];
	}
	@Override
	public boolean restTimeout(Object key, long timeout, TimeUnit timeoutUnit){
		if(key == null)
			return false;
		return this.getMappedTimeoutObjectPool(key).restTimeout(key, timeout, timeoutUnit);
	}
	@Override
	public Object removeObject(Object key){
		if(key == null)
			return null;
		return this.getMappedTimeoutObjectPool(key).removeObject(key);
	}
	@Override
	public Object getObject(Object key){
		if(key == null)
			return null;
		return this.getMappedTimeoutObjectPool(key).getObject(key);
	}

	@Override
	public int getObjectsSize(){
		int h = 0;
		for(MappedTimeoutObjectPool p:this.pool){
			h+=p.getObjectsSize();
		}
		return h;
	}
	/**
	 * Folds upper bits into the low ones before the modulo: hashCode 1<<20 would give shard 0 of 4
	 * unmixed, but mixes to 0x112113 and gives shard 3.
	 */
	private static int hash(int h) {
	    // This function ensures that hashCodes that differ only by
	    // constant multiples at each bit position have a bounded
	    // number of collisions (approximately 8 at default load factor).
	    h ^= (h >>> 20) ^ (h >>> 12);
	    return h ^ (h >>> 7) ^ (h >>> 4);
	}
	public boolean isClosed(){
		return this.stop.get();
	}
	public void close(){
		// compareAndSet makes repeated or concurrent closes shut the shards only once; no other
		// method checks this flag.
		if(this.stop.compareAndSet(false, true)){
			for(MappedTimeoutObjectPool p:this.pool){
				p.close();
			}
		}
	}
}
