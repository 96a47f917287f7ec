/*
 * Per-thread connect and read timeouts in milliseconds, read as 0 when unset; clear removes them
 * from the thread.
 */
package com.brasavo.framework.transfer.connection;

/**
 * 当前线程下一次远程调用的连接和读超时(毫秒)，0表示使用默认值；调用结束后clear
 */
public class TimeoutSetter {

	/**
	 * Index 0 holds the connect timeout and index 1 the read timeout.
	 */
	private static final ThreadLocal<int[]> timeouts = new ThreadLocal<int[]>();

	public static int getConnectTimeoutMills() {
		int[] t = timeouts.get();
		return t == null ? 0 : t[0];
	}

	public static int getReadTimeoutMills() {
		int[] t = timeouts.get();
		return t == null ? 0 : t[1];
	}

	public static void clear() {
		timeouts.remove();
	}

}
