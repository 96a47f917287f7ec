/*
 * Callback handed an object after it closes; onClosed may throw any exception.
 */
package com.brasavo.framework.jdbc.datasource;

/**
 * 对象关闭时的回调
 */
public interface ClosedCallback<E> {

    void onClosed(E e) throws Exception;
}
