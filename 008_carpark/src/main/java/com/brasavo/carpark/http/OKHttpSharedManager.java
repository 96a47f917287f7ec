/*
 * Keeps process-wide OkHttp resources that many clients can share. These are one lazily created
 * dispatcher thread pool, one common connection pool, and queues recording every Dispatcher and
 * ConnectionPool made through the create methods. The queues let release tear everything down in
 * one step. The executor and the common pool can each be set only while empty, and after release
 * the next getter call builds a fresh one.
 */
package com.brasavo.carpark.http;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.internal.Util;

/**
 * 此类提供了共享OKHttp组件的一些方法。
 *
 */
public class OKHttpSharedManager {
	
	private static ExecutorService sharedDispatcherExecutorService;
	/**
	 * Set by whichever of the getter or the setter filled sharedDispatcherExecutorService, and
	 * read by release.
	 */
	private static boolean localCreateExecutorService;
	
	/**
	 * These are concurrent queues because the create methods are not synchronized. Each created
	 * pool or dispatcher is appended here, and release drains them.
	 */
	private static ConcurrentLinkedQueue<ConnectionPool> sharedConnectionPools = new ConcurrentLinkedQueue<>();
	private static ConcurrentLinkedQueue<Dispatcher> sharedDispatchers = new ConcurrentLinkedQueue<>();

	private static ConnectionPool commonConnectionPool;
	
	/**
	 * 返回一个共享的线程池语义的<tt>ExecutorService</tt>，该线程池可提供给({@link Dispatcher}使用。
	 */
	public synchronized static ExecutorService getSharedDispatcherExecutorService(){
		if(sharedDispatcherExecutorService == null) {
			// Zero core threads, no upper limit, a 60-second idle timeout and a SynchronousQueue.
			// Each task goes straight to an idle thread or to a new one, and idle threads exit
			// after 60 seconds. The threads are non-daemon.
			sharedDispatcherExecutorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(), Util.threadFactory("OkHttp Dispatcher", false));
			
			localCreateExecutorService = true;
		}
		
		return sharedDispatcherExecutorService;
	}
	
	/**
	 * 允许用户提供自定义的线程池{@link ExecutorService}，该线程池可提供给({@link Dispatcher}使用。
	 * @param executorService 自定义的的线程池{@link ExecutorService}
	 * @return 成功返回true，否则false
	 */
	public synchronized static boolean setSharedDispatcherExecutorService(ExecutorService executorService) {
		if(executorService != null) {
			// A new executor is accepted only while none is held. Once the getter has created its
			// own pool, a different executor is refused until release clears it.
			if(sharedDispatcherExecutorService == null) {
				sharedDispatcherExecutorService = executorService;
				localCreateExecutorService = false;
				return true;
			}else if(sharedDispatcherExecutorService == executorService) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 返回共享的Dispatchers
	 */
	public static Queue<Dispatcher> getSharedDispatchers(){
		// Returns the live queue, not a copy, so changes made through it affect what release
		// drains.
		return sharedDispatchers;
	}
	
	/**
	 * 返回共享的连接池
	 */
	public static Queue<ConnectionPool> getSharedConnectionPools(){
		return sharedConnectionPools;
	}
	
	/**
	 * 返回一个可以长期共享的连接池。
	 */
	public synchronized static ConnectionPool getCommonConnectionPool() {
		if(commonConnectionPool == null){
			// Built on first request with OkHttp's no-argument ConnectionPool. Unlike
			// createConnectionPool, it is not added to sharedConnectionPools.
			commonConnectionPool = new ConnectionPool();
		}
		return commonConnectionPool;
	}
	
	/**
	 * 设置共享的连接池，返回成功与否
	 * @return 成功返回true，否则false
	 */
	public synchronized static boolean setCommonConnectionPool(ConnectionPool connectionPool) {
		if(connectionPool != null) {
			if(commonConnectionPool == null){
				commonConnectionPool = connectionPool;
				return true;
			}else if(commonConnectionPool == connectionPool) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 创建一个使用共享线程池的{@link Dispatcher}，{@link Dispatcher}用于管理请求。
	 */
	public static Dispatcher createDispatcher() {
		Dispatcher dispatcher = new Dispatcher(getSharedDispatcherExecutorService());
		sharedDispatchers.offer(dispatcher);
		
		return dispatcher;
	}
	
	/**
	 * 创建一个使用共享线程池的{@link Dispatcher}，{@link Dispatcher}用于管理请求。
	 * @param maxRequests 传递给{@link Dispatcher#setMaxRequests(int)}的参数
	 * @param maxRequestsPerHost 传递给{@link Dispatcher#setMaxRequestsPerHost(int)}的参数
	 */
	public static Dispatcher createDispatcher(int maxRequests, int maxRequestsPerHost) {
		Dispatcher dispatcher = new Dispatcher(getSharedDispatcherExecutorService());
		// Zero or negative limits leave the Dispatcher's own defaults in place.
		if(maxRequests > 0)
			dispatcher.setMaxRequests(maxRequests);
		if(maxRequestsPerHost > 0)
			dispatcher.setMaxRequestsPerHost(maxRequestsPerHost);
		
		sharedDispatchers.offer(dispatcher);
		return dispatcher;
	}
	
	/**
	 * 创建一个连接池
	 */
	public static ConnectionPool createConnectionPool() {
		// Defaults to up to 5 idle connections, each kept alive for 5 minutes.
		return createConnectionPool(5, 5, TimeUnit.MINUTES);
	}
	
	/**
	 * 创建一个连接池
	 */
	public static ConnectionPool createConnectionPool(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
		ConnectionPool connectionPool = new ConnectionPool(maxIdleConnections, keepAliveDuration, timeUnit);
		sharedConnectionPools.offer(connectionPool);
		
		return connectionPool;
	}

	
	/**
	 * 释放所有共享的配置。分两种情况:<br/><br/>
	 * (1). 如果使用OKHttpSharedManager内置的共享线程池{@link ExecutorService},那么该方法会同时将内置线程池内的任务调用{@link ExecutorService#shutdown()}；<br/>
	 * (2). 如果使用的是自定义的线程池{@link ExecutorService}，那么只会将线程池引用置null；<br/>
	 * <br/>
	 * 调用{@link Dispatcher#cancelAll()}释放所有共享的{@link Dispatcher}；<br/>
	 * 调用{@link ConnectionPool#evictAll()}释放所有共享的{@link ConnectionPool}；<br/>
	 * 并将当前的"默认连接池(commonConnectionPool)"置空。
	 */
	public synchronized static void release() {
		
		if(sharedDispatcherExecutorService != null) {
			if(localCreateExecutorService) {
				sharedDispatcherExecutorService.shutdown();
			}
			sharedDispatcherExecutorService = null;
		}
		
		Dispatcher dispatcher;
		// poll empties the queue as it goes, so a later release only touches objects created after
		// this one.
		while ((dispatcher = sharedDispatchers.poll()) != null) {
			dispatcher.cancelAll();
		}
		
		ConnectionPool pool;
		while((pool = sharedConnectionPools.poll()) != null) {
			pool.evictAll();
		}
		
		if(commonConnectionPool != null) {
			commonConnectionPool.evictAll();
			commonConnectionPool = null;
		}
		
		OKHttpUtil.invalidAllHttpClient();
	}
}
