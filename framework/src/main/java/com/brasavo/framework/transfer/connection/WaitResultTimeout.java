/*
 * One-shot wait value per thread: getAndRemove always clears it, so it applies only to the next
 * read on that thread.
 */
package com.brasavo.framework.transfer.connection;

/**
 * 当前线程应答异步结果时的等待时间(毫秒)，取出即清除
 */
public class WaitResultTimeout {

	private static final ThreadLocal<Long> timeout = new ThreadLocal<Long>();

	/**
	 * @param defaultMills 当前线程未设置时返回的值
	 */
	public static long getAndRemove(long defaultMills) {
		Long t = timeout.get();
		timeout.remove();
		return t == null ? defaultMills : t.longValue();
	}

}
