/*
 * As a single-method interface, it lets a lambda supply the cancel action.
 */
package com.brasavo.framework;

/**
 * 取消通知：异步操作被取消时调用，用来停止正在进行的工作。
 */
public interface CancelAdvice {

	void cancel(boolean mayInterruptIfRunning);
}
