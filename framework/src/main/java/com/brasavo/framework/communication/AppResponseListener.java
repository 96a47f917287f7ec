/*
 * Keeps the per-wait settings next to the future: a timeout stored in nanoseconds, five seconds by
 * default, and an opaque wait key the caller can set and read back.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.OperationFutureHandler;

import java.util.concurrent.TimeUnit;

/**
 * 等待某个应答包的监听者：{@link #checkReceiveDataIsWaitData} 认出应答并填好 {@link #result}，
 * 应答完整后由 {@link #handleResponse} 把结果交给构造时的 future；超时或出错时交出异常。
 *
 * @param <T> 结果类型
 */
public abstract class AppResponseListener<T> {

	/**
	 * May be null, and both completion methods then do nothing.
	 */
	protected final OperationFutureHandler<T> future;

	/** 认出应答时由子类填写的结果 */
	protected T result;

	/**
	 * Held in nanoseconds whatever unit the setter gets, e.g. setWaitTimeout(2, SECONDS) stores
	 * 2,000,000,000.
	 */
	private long waitTimeoutNanos = TimeUnit.SECONDS.toNanos(5);

	private Object waitkey;

	public AppResponseListener(OperationFutureHandler<T> future) {
		this.future = future;
	}

	/**
	 * 收到的包是否为等待的应答。
	 */
	public abstract boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket);

	/**
	 * 应答是否已收完；默认一个包即完整。
	 */
	public Condition.Result checkReceiveCompleted(AppProtocolPacket receivePacket) {
		return Condition.Result.TRUE;
	}

	public void handleResponse(AppProtocolPacket receivePacket) {
		if (future != null) {
			// Hands over whatever result holds, which is null if the subclass never set it.
			future.setResult(result);
		}
	}

	public void handleException(Throwable exception) {
		if (future != null) {
			future.setException(exception);
		}
	}

	/**
	 * @return 等待的超时时间，纳秒
	 */
	public long getWaitTimeout() {
		return waitTimeoutNanos;
	}

	public void setWaitTimeout(long timeout, TimeUnit unit) {
		this.waitTimeoutNanos = unit.toNanos(timeout);
	}

	public Object getWaitkey() {
		return waitkey;
	}

	public void setWaitkey(Object waitkey) {
		this.waitkey = waitkey;
	}
}
