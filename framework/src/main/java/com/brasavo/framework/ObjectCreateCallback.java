/*
 * Reports either the asynchronously created object or the failure.
 */
package com.brasavo.framework;

/**
 * 对象异步创建的回调。
 */
public interface ObjectCreateCallback<T> {

	void createSuccess(T object);

	void onException(Throwable error);
}
