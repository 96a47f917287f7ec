package com.brasavo.framework;

/**
 * 异步调用的回调：成功时以参数调用 {@link #callback(Object)}，失败时调用 {@link #onException(Throwable)}。
 *
 * @param <P> 回调参数类型
 * @param <R> 回调返回类型
 */
public interface Callback<P, R> {

	R callback(P param) throws Exception;

	void onException(Throwable ex);
}
