/*
 * Holds key/value entries that each expire after their own timeout, running an optional callback
 * when they do. addObject and restTimeout put a Task into two structures guarded by one
 * ReentrantLock. pool maps each key to its Task, and queue is a TreeMap sorted by trigger time
 * that holds one chain of Tasks per distinct time. A check thread, started by the constructor,
 * waits on the available condition until the earliest time passes. It then moves every due Task
 * out of both maps under the lock and runs their callbacks outside it, either inline or on an
 * executor. close stops that thread and drops all pending entries without calling them.
 */
package com.brasavo.framework.jdbc.datasource;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 由一个检测线程按超时时间触发回调的对象池
 *
 */
public class MappedTimeoutObjectPool implements TimeoutObjectPool {
    /**
     * Captured once at class load, so now() yields small offsets; only differences of these values
     * carry meaning, since nanoTime has no fixed origin.
     */
    private final static long NANO_ORIGIN = System.nanoTime();	
    /**
     * Returns nanosecond time offset by origin
     */
    final static long now(){
    	 return System.nanoTime() - NANO_ORIGIN;
    }
    
    /**
     * One pending entry, and also a node in a doubly linked chain of entries that share a trigger
     * time; the chain head (pre null) is the value stored in queue. recycle clears every field, so
     * a task must already be out of both maps before it is recycled.
     */
    protected class Task implements Runnable {
        /**
         * Absolute trigger time on the now() scale, and also this task's key in queue.
         */
        private long nonTriggerTime;
        private Task next;
        private Task pre;
        private Object key;
        private Object value;
        private TimeoutCallback callback;
        @Override
        public void run() {
            try{
                if(callback != null)
                    callback.onTimeout(key, value);
            }catch(Exception ex){
                LogUtil.getLog().error( ex.getMessage(),ex);
            } finally{
                // Runs whether the callback returned or threw, so the task always drops its key,
                // value and callback afterwards.
                recycle();
            }
        }
        private void docall(){
            // Entry point used by the check thread; doRun decides which thread ends up executing
            // run.
            doRun(callback,this);
        }
        private void recycle(){
            this.nonTriggerTime = 0;
            this.next=null;
            this.pre=null;
            this.key = null;
            this.value = null;
            this.callback =null;
        }
    }
    //超时回调线程池
    protected void doRun(TimeoutCallback callback,Task task){
    	// Only callbacks that ask for a separate thread leave the check thread; the rest run
    	// inline, so a slow inline callback delays every later expiry.
    	if(callback!=null&&callback.isRunInSeparateThreadExeOnTimeout()){
    		Executor e = getTimeoutCallbackExecutor();
    		// getTimeoutCallbackExecutor gives null only after it has seen the pool stopped, in
    		// which case the task is skipped.
    		if(e == null){
    		    if(stop.get())
    		        return;
    			new Thread(task).start();
    		}else{
    			// A ScheduledExecutorService gets a zero-delay schedule rather than execute;
    			// either way, run recycles the task when done.
    			if(e instanceof ScheduledExecutorService)
    				((ScheduledExecutorService)e).schedule(task, 0, TimeUnit.MILLISECONDS);
    			else
    				e.execute(task);
    		}
    	}else{
    		task.run();
    	}
    }
    /**
     * Lazily creates a single-thread executor when none was supplied, using double-checked locking
     * on the pool's monitor, which close also holds while setting stop. Once stop is set, no
     * executor is created and null is returned. isLocalCreate marks the executor as owned, so
     * close shuts it down.
     */
    public Executor getTimeoutCallbackExecutor(){
        if(timeoutCallbackExecutor==null){
            synchronized (MappedTimeoutObjectPool.this) {
                if(!stop.get()){
                    if(timeoutCallbackExecutor==null){
                        ExecutorService e = Executors.newSingleThreadExecutor(new ThreadFactory() {
                            public Thread newThread(Runnable r) {
                                Thread t = new Thread(r, "Thread-single-daemon-useTimeoutCallback-"+sequence.incrementAndGet());
                                if(!t.isDaemon()){
                                    // Daemon threads keep an idle callback executor from holding
                                    // the JVM open.
                                    t.setDaemon(true);
                                }
                                return t;
                            }
                        });
                        this.timeoutCallbackExecutor = e;
                        isLocalCreate = true;
                    }
                }else{
                    return null;
                }
            }
        }
        return timeoutCallbackExecutor;
    }
    @Override
    public boolean addObject(Object key,Object object, TimeoutCallback callback, long timeout, TimeUnit timeoutUnit) {
        if(isClosed())
            return false;
        if (key == null || object == null || timeoutUnit == null)
            return false;
        // A non-positive timeout counts as already expired: the callback runs at once on the
        // caller's thread, nothing is stored, and the call still reports true.
        if(timeout <= 0){
            if(callback != null){
                try {
                    callback.onTimeout(key, object);
                } catch (Exception e) {
                    new RuntimeException(e);
                }
            }
            return true;
        }
        final ReentrantLock lock = this.lock;
        Task hold = null;
        lock.lock();
        try {
            // Checked again under the lock because close may have run since the first check.
            if(isClosed())
                return false;
            // An existing key is not replaced: the caller gets false and the old deadline stays;
            // restTimeout is the way to change it.
            if(pool.get(key) != null){
                return false;
            }
            // The earliest entry is read before inserting, to decide below whether the check
            // thread must wake.
            Map.Entry<Long, Task> first = queue.firstEntry();
            Task ntask = new Task();
            ntask.next = null;
            ntask.pre = null;
            ntask.key = key;
            ntask.value= object;
            ntask.callback = callback;
            ntask.nonTriggerTime = now() + timeoutUnit.toNanos(timeout);
            
            hold = pool.put(key, ntask);
            removeFromQueue(hold);
            // TreeMap keeps one Task per time, so an equal time displaces the previous head. That
            // head is relinked behind the new task, which makes the newest task the head of its
            // chain.
            Task told = queue.put(ntask.nonTriggerTime, ntask);//一个时间加入唯一一个任务
            //不同任务可能相同超时时间
            if(told != null){
                ntask.next = told;
                told.pre = ntask;
            }
            // Wakes the check thread only when the new deadline comes before every existing one,
            // e.g. the thread is waiting for 5s and a 2s entry arrives; it then recomputes its
            // wait from the new head. A later deadline needs no signal, because the thread wakes
            // for the earlier one anyway.
            if(first == null||ntask.nonTriggerTime < first.getKey()){
                available.signalAll();
            }
        } finally {
            lock.unlock();
            // Recycled after unlocking, because the task is already unreachable from both maps.
            if(hold != null){
                hold.recycle();
            }
        }
        return true;
    }
    /**
     * Key to its live Task; this map's size is the object count. Guarded by lock.
     */
    private HashMap<Object,Task> pool =  new HashMap<Object, MappedTimeoutObjectPool.Task>();//键到任务的对象池
    /**
     * Trigger time to the head of the chain of Tasks due at that time, so firstEntry is the next
     * deadline. Guarded by lock.
     */
    private TreeMap<Long,Task> queue = new TreeMap<Long, MappedTimeoutObjectPool.Task>();//超时时间对象池
    private final transient ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled whenever the earliest deadline moves earlier, which wakes the check thread from
     * its timed wait.
     */
    private final transient Condition available = lock.newCondition();
    private AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Built during construction; sequence is static, so it is already initialised even though it
     * is declared below.
     */
    private Thread checkThread = new Thread(newRunnable(),
            "Check-Object-Timeout-Thread-"+sequence.incrementAndGet());
    private static AtomicLong sequence = new AtomicLong(0);
    private Executor timeoutCallbackExecutor;
    /**
     * True only when getTimeoutCallbackExecutor built the executor; close shuts down only such
     * executors.
     */
    private boolean isLocalCreate; //超时线程池是否自己创建
    
    public MappedTimeoutObjectPool(){
    	this(false,null);
    }
    /**
     * The daemon flag must be set before start, because Thread.setDaemon fails on a running
     * thread. A supplied executor stays the caller's and is not shut down by close.
     */
    public MappedTimeoutObjectPool(boolean daemon, Executor timeoutCallbackExecutor){
    	if(daemon){
    		checkThread.setDaemon(true);
    	}
    	checkThread.start();
    	this.timeoutCallbackExecutor=timeoutCallbackExecutor;
    	this.isLocalCreate=false;
    }
    
    public MappedTimeoutObjectPool(Executor timeoutCallbackExecutor){
    	this(false,timeoutCallbackExecutor);
    }
    
    /**
     * 将 task 从队列中删除，同一时间的后续任务保留在队列中
     * @param task
     */
    private void removeFromQueue(Task task){
        // Precondition: the caller holds lock and the task is currently linked in queue; null is
        // ignored, so callers can pass a map lookup result directly.
        if(task!=null){
            // A head is the TreeMap value itself: its entry is removed and the next task, if any,
            // becomes the new head, e.g. chain A→B→C at time t leaves B→C stored under t.
            if(task.pre == null){
                //始条件  存放于 queue 对应的时间下
               Task t1 = queue.remove(task.nonTriggerTime);
               assert t1 == task;//移除并断言
               if(t1.next != null)
               {
                   //如果后续有时间相同的 重新放置于 queue 对应的时间下
                  t1.next.pre = null;
                  Task t2 = queue.put(t1.next.nonTriggerTime, t1.next);
                  t1.next = null;
                  assert t2 ==null;//如果是null 断言正确
               }
            }
            else {
                //任务移除
               Task t2 = task.next;
               if(t2!=null){
                   t2.pre = task.pre;
                   task.next = null;
               }
               task.pre.next = t2;
               task.pre = null;
            }
        }
    }
    @Override
    public Object removeObject(Object key) {
        // Returns null when closed, for a null key, or for an absent key; stored objects are never
        // null, so null always means nothing was removed.
        if(isClosed())
            return null;
        if(key==null)
            return null;
        final ReentrantLock lock = this.lock;
        Task hold = null;
        lock.lock();
        try {
            // Once the task is out of both maps under the lock, the check thread can no longer
            // expire it, so its callback will not run.
            hold = pool.remove(key);
            removeFromQueue(hold);
            Object value =null;
            if(hold == null){
                return value;
            }
            // The value is read before the finally block recycles and clears the task.
            value = hold.value;
            return value;
           
        } finally {
            lock.unlock();
            if(hold !=null){
                hold.recycle();
            }
        }
    }
    
    /**
     * The check thread's loop. Each round waits under the lock, for at most 12 hours in total,
     * until the earliest deadline. It collects every due task into expired and releases the lock
     * before running callbacks, so addObject, removeObject and the others are not blocked while
     * callbacks run. A round that times out with nothing due simply starts again.
     */
    private Runnable newRunnable(){
        return new Runnable() {
            public void run() {
            	Deque<Task> expired = new java.util.LinkedList<Task>();
               while(true){
            	   // close sets stop and interrupts the thread; this check is what ends it.
            	   if(stop.get())
            		   return;
                    try {
						expired.clear();
						Task task = null;
						// Wait budget for one round; it shrinks only by the time actually spent
						// waiting.
						long nanos = TimeUnit.HOURS.toNanos(12);
						lock.lockInterruptibly();
						try{
							for(;;){
								Map.Entry<Long, Task> first = queue.firstEntry();
								// With an empty queue, the thread sleeps until addObject or
								// restTimeout signals, or until the budget runs out.
								if(first==null){
									if (nanos <= 0) 
										break;//超时
					                nanos = available.awaitNanos(nanos);
								}
								else{
									long delay = first.getKey() - now();
									// Drains entries in key order until one is still in the
									// future. Each entry's whole chain leaves pool and goes to
									// expired, and then the entry leaves queue.
									if (delay <= 0L) {//所有已到期的任务放到一起过期处理
										Iterator<Map.Entry<Long, Task>> iterator = queue.entrySet().iterator();
										while(iterator.hasNext()){
											Map.Entry<Long, Task> e1 = iterator.next();
											 delay = e1.getKey() - now();
											 if(delay <= 0L){
												 task = e1.getValue();
												 while(task!=null){
													 task.pre=null;
													 pool.remove(task.key);
													 expired.offer(task);
													 task=task.next;
												 }
												 iterator.remove();
											 }else {
												break;
											}
										}
										assert !expired.isEmpty();
										break;
									} else if (nanos <= 0L){
										break;//超时
									}else{
										// Never sleeps past the remaining budget. Example: budget
										// 12h, head due in 3s, signalled after 1s; awaitNanos
										// returns 2s, the budget drops by 1s, and the loop reads
										// the head again, which may now be earlier.
										if(delay > nanos)
											delay = nanos;
										long timeLeft = available.awaitNanos(delay);
										//当前线程是等待下一个超时时间,还是到系统设置超时时间
										nanos -= delay - timeLeft;
									}
									
								}
							}
						}finally{
							lock.unlock();
						}
						// Callbacks run in deadline order; a throwing callback is logged and the
						// rest still run.
						while((task=expired.poll())!=null){
							try{
								task.docall();
							}catch(Throwable ex){
								LogUtil.getLog().error("回调错误", ex);
							}
						}
                    }catch(Throwable t){
                        // An interrupt from close while waiting leads back to the top of the loop,
                        // where stop ends it.
                        if(t instanceof InterruptedException){
                            continue;
                        }else{
                            // Any other error is logged and followed by a 300ms pause so the loop
                            // does not spin; an interrupt during that pause ends the thread.
                            LogUtil.getLog().error("理论不应该出现的异常!", t);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
               }
            }
        };
    }
    
    /**
     * The compare-and-set under this object's monitor lets exactly one caller go on. Holding that
     * monitor also keeps getTimeoutCallbackExecutor from creating an executor after stop is set.
     */
    public void close() {
        if(stop.get())
        {
            return;
        }
        boolean closed = false;
        synchronized (this) {
            closed = stop.compareAndSet(false, true);
        }
        if(closed){
            lock.lock();
            try{
                // The interrupt breaks the check thread out of awaitNanos; entries cleared here
                // never have their callbacks run.
                checkThread.interrupt();
                checkThread = null;
                pool.clear();
                queue.clear();
                if(timeoutCallbackExecutor!=null&&isLocalCreate){
                   ExecutorService e = (ExecutorService)timeoutCallbackExecutor;
                   e.shutdown();
                   // Only a locally created executor is stopped; shutdownNow also discards queued
                   // callbacks and interrupts running ones.
                   e.shutdownNow();
                   timeoutCallbackExecutor=null;
                }
                if(checkThread!=null){
	                checkThread.interrupt();
	                checkThread = null;
                }
            }finally{
                lock.unlock();
            }
        }
    }
    
	@Override
	public int getObjectsSize() {
		// Returns 0 once closed; otherwise the number of keys still pending.
		if(isClosed())
			return 0;
		final ReentrantLock lock = this.lock;
	        lock.lock();
	        try {
	        	return pool.size();
	        } finally {
	            lock.unlock();
	        }
	}

	@Override
	public Object getObject(Object key) {
		 // Reads the value without changing its deadline; after close both maps are empty, so this
		 // yields null.
		 if(key==null)
	            return null;
		final ReentrantLock lock = this.lock;
		lock.lock();
        try {
        	Task hold = pool.get(key);
        	if(hold==null)
        		return null;
			return hold.value;
        } finally {
            lock.unlock();
        }
	}

	public boolean isClosed() {
		return stop.get();
	}
	
	

	/**
	 * Replaces the deadline of an existing key with timeout from now and keeps its value and
	 * callback; returns false when closed, when an argument is null, or when the key is absent.
	 */
	@Override
	public boolean restTimeout(Object key, long timeout, TimeUnit timeoutUnit) {
		if(isClosed())
            return false;
        if(timeoutUnit==null||key==null)
            return false;
        TimeoutCallback callback = null;
        Object value =null;
        // A non-positive timeout removes the entry and runs its callback on the caller's thread
        // after the lock is released, then returns true.
        boolean runCallback = timeout<=0;
        final ReentrantLock lock = this.lock;
        Task hold = null;
        lock.lock();
        try {
        	hold = pool.remove(key);
            removeFromQueue(hold);
            if(hold == null){
                return false;
            }
            value = hold.value;
            callback = hold.callback;
            if(runCallback){
                //超时时间到去掉原任务，触发线程
            }
            else{
            	// Read after the old task was removed, so if that task was the head, first is the
            	// next one. Example: key a is due at 5s and b at 8s, and a is reset to 10s. first
            	// is b, no signal is sent, and the thread that wakes at 5s finds b not due and
            	// waits again.
            	Map.Entry<Long, Task> first = queue.firstEntry();
                Task ntask = new Task();
                ntask.next = null;
                ntask.pre = null;
                ntask.key = key;
                ntask.value= value;
                ntask.callback = callback;
                ntask.nonTriggerTime = now() + timeoutUnit.toNanos(timeout);
                
                Task hold1 = pool.put(key, ntask);
                try{
                    removeFromQueue(hold1);
                    Task told = queue.put(ntask.nonTriggerTime, ntask);//一个时间加入唯一一个任务
                    //不同任务可能相同超时时间
                    if(told != null){
                        ntask.next = told;
                        told.pre = ntask;
                    }
                    if(first == null||ntask.nonTriggerTime < first.getKey()){
                    	//第一个超时任务变更，
                        available.signalAll();
                    }
                }finally{
                    if(hold1 != null){
                        hold1.recycle();
                    }
                }
                return true;
            }
            
        } finally {
            lock.unlock();
            // The old task is recycled only after its value and callback were copied out.
            if(hold !=null){
                hold.recycle();
            }
        }
        if(runCallback){
	
	            if(callback != null){
	                try {
	                    callback.onTimeout(key, value);
	                } catch (Exception e) {
	                    new RuntimeException(e);
	                }
	            }
	            return true;
        }
        return false;
	}
}
