/*
 * Central interface through which framework code reaches services, the work thread pool,
 * scheduling, new operation futures, keys and shared attributes; FrameworkContextUtil holds the
 * instance in use, so callers get it from there.
 */
package com.brasavo.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 框架上下文：服务、线程池、定时任务、超时对象池、密钥和共享属性。
 */
public interface FrameworkContext {

	/**
	 * @return 类型对应的服务，没有时为null
	 */
	<T> T getService(Class<T> serviceClass);

	/**
	 * @return 名称对应的服务，没有时为null
	 */
	Object getService(String serviceName);

	/**
	 * @return 当前时间（毫秒）
	 */
	long currentTimeMillis();

	/**
	 * @return 新的未完成的异步操作
	 */
	<T> OperationFutureHandler<T> createOperationFuture();

	/**
	 * @return 执行后台工作的线程池
	 */
	ExecutorService getWorkThreadPool();

	TimeoutObjectPool getTimeoutObjectPool();

	KeyManager getKeyManager();

	/**
	 * 按固定频率执行任务。
	 */
	ScheduledFuture<?> schedule(Runnable task, long initialDelay, long period, TimeUnit unit);

	/**
	 * 延迟执行一次任务。
	 */
	ScheduledFuture<?> delay(Runnable task, long delay, TimeUnit unit);

	/**
	 * Attributes form a name-keyed store shared by everything that holds this context.
	 */
	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
