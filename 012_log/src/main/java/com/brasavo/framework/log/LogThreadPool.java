/*
 * Runs log tasks on a lazily built array of single-thread executors held by one shared instance.
 * The first submit reads the executor count from the property named after this class plus
 * ".poolsize" (default 1, raised to at least 1). Each log name is pinned to one executor index,
 * picked round-robin from a wrapping counter and cached in a concurrent map, so tasks with the
 * same name run in submit order on one thread. After stop(), the executors are shut down and
 * further submits are silently dropped.
 */
package com.brasavo.framework.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LogThreadPool {
	private static LogThreadPool instance = new LogThreadPool();
	/**
	 * Volatile so the double-checked init publishes the fully built array to other threads.
	 */
	private volatile ExecutorService[] pool;
	private AtomicInteger sequence;
	private int max;
	private Map<String,Integer> em ;
	private boolean stop;
	private LogThreadPool() {
		sequence = new AtomicInteger(0);
		max = 1073741823;
		em = new ConcurrentHashMap<String,Integer>();
		stop = false;
	}
    public static LogThreadPool getLogThreadPool() {
    	return instance;
    }
    public void stop() {
    	stop = true;
    	if(pool!=null) {
			for(ExecutorService e:pool) {
				e.shutdown();
				// shutdownNow after shutdown also interrupts workers and discards tasks still
				// queued.
				e.shutdownNow();
			}
		}
    }
    private void init() {
    	if(pool == null) {
    		synchronized (this) {
				if(pool == null) {
					int corePoolSize = LogManagerUtil.getIntProperty(this.getClass().getName()+".poolsize", 1);
					if(corePoolSize < 1) {
						corePoolSize = 1;
					}
					ExecutorService[] p = new ExecutorService[corePoolSize];
					DefaultLogThreadFactory f = new DefaultLogThreadFactory();
					for(int i = 0;i < p.length; i++) {
						p[i] = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, 
		                         new LogLinkedQueue() ,f);
					}
					pool = p;
					
				}
			}
    	}
    }
    private int getSequence() {
    	int h ;
    	// Resetting to -1 makes the next increment return 0, e.g. at max+1 the counter is reset
    	// and the retry yields 0, keeping the index non-negative.
    	while((h=sequence.incrementAndGet()) > max) {
    		synchronized (sequence) {
				int h1 = sequence.get();
				if(h1 > max) {
					sequence.set(-1);
				}
			}
    	}
    	return h;
    }
    public void submitTask(LogTask task) {
    	if(task == null) {
    		return;
    	}
    	if(stop) {
    		return;
    	}
    	if(pool == null) {
    		init();
    	}
    	// With one executor, no per-name mapping is needed.
    	if(pool.length == 1) {
    		if(pool[0]!= null)
    			pool[0].submit(task);
    		return;
    	}
    	String logName = task.getLogName();
    	if(logName == null) {
    		// Null names share the "" bucket.
    		logName = "";
    	}
    	Integer i = em.get(logName);
    	if(i == null) {
    		synchronized (em) {
    			i = em.get(logName);
    	    	if(i == null) {
    	    		// With 3 executors, counter values 1, 2, 3 give indices 1, 2, 0.
    	    		i = getSequence()%pool.length;
    	    		em.put(logName,i);
    	    	}
			}
    	}
    	pool[i].submit(task);
    }
    private static class DefaultLogThreadFactory implements ThreadFactory {
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        DefaultLogThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                                 Thread.currentThread().getThreadGroup();
            namePrefix = "LogThread-";
        }

        public Thread newThread(Runnable r) {
            // Threads are named LogThread-1, LogThread-2, and so on.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0L);
            if (t.isDaemon())
                t.setDaemon(true);
            return t;
        }
    }
}
