/*
 * Extends Set with a timed add that waits for room and returns false on timeout.
 */
package com.brasavo.framework.jdbc.datasource;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * @Title: 在Set的基础上拓展阻塞能力的接口
 */
public interface BlockingSet<E> extends Set<E> {

    /**
     * 限时添加元素,如果超时,返回false
     */
    boolean add(E e, long timeout, TimeUnit timeUnit) throws InterruptedException;

    @Override
    boolean add(E e);
}
