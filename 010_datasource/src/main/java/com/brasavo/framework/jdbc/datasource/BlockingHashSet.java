/*
 * Keeps a set of elements capped at a capacity, guarding an inner HashSet with one ReentrantLock
 * so every read and write is serialized. Plain add fails at once when the set is full, while the
 * timed add waits on the notFull condition. Remove, clear and setCapacity signal that condition
 * when room appears. Iteration walks a snapshot copied under the lock, and removal through the
 * iterator goes back through the set's own remove so a waiting adder is woken.
 */
package com.brasavo.framework.jdbc.datasource;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @Title: 一个有容量限制的set阻塞类,集合已满时限时添加会阻塞,直到有元素被移除或超时为止
 */
public class BlockingHashSet<E> extends AbstractSet<E> implements BlockingSet<E> {

    /**
     * 该set集合维持一个容量限制，用于阻塞等待入队的线程
     */
    private int capacity;

    /**
     * 用底层HashSet维护数据存取
     */
    private final HashSet<E> items;

    /**
     * 主锁,取出数据,添加数据,阻塞等待数据,超时等待数据,全部通过该锁进行操作
     */
    private final ReentrantLock lock;

    /**
     * 集合已满时等待空位的条件
     */
    private final Condition notFull;

    /**
     * 设置当前容量,若未满则唤醒一个等待添加的线程
     *
     * @param capacity 容量
     */
    public void setCapacity(int capacity) {
        // Shrinking below the current size keeps the extra elements; adds then fail until removals
        // bring the size under the new limit.
        if (capacity <= 0) {
            throw new IllegalArgumentException();
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            this.capacity = capacity;
            // Only one waiter is woken even if growth frees several slots; later removals signal
            // again.
            if (this.items.size() < this.capacity) {
                this.notFull.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public BlockingHashSet(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException();
        }
        this.items = new HashSet<>();
        this.lock = new ReentrantLock();
        this.notFull = this.lock.newCondition();
        this.capacity = capacity;
    }

    @Override
    public int size() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        // Goes through size() so the check also takes the lock.
        if (this.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean contains(Object o) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.items.contains(o);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<E> iterator() {
        // The copy is made under the lock, but the lock is released before iterating.
        List<E> list = new LinkedList<>();
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            list.addAll(this.items);
        } finally {
            lock.unlock();
        }
        // Elements added or removed after this call are not seen, and iterating cannot fail on
        // concurrent changes to the inner HashSet.
        Iterator<E> i = list.iterator();
        return new Iterator<E>() {
            E v;

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public E next() {
                // The last returned element is remembered so remove() can delete it from the real
                // set.
                v = i.next();
                return v;
            }

            @Override
            public void remove() {
                // The outer remove takes the lock and signals a waiting adder; i.remove() then
                // drops the element from the snapshot.
                BlockingHashSet.this.remove(v);
                i.remove();
            }
        };
    }

    @Override
    public Object[] toArray() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.items.toArray();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(T[] array) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.items.toArray(array);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean add(E e) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // An element already present counts as success without taking a slot, so re-adding it
            // to a full set still returns true.
            if (items.contains(e)) {
                return true;
            }
            // No waiting here: with capacity 2 and two elements, a new element returns false at
            // once.
            if (items.size() >= this.capacity) {
                return false;
            }

            items.add(e);
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    public boolean remove(Object o) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            boolean x = items.remove(o);
            // Signals whenever there is room, even if o was absent.
            if (items.size() < this.capacity) {
                this.notFull.signal();
            }
            return x;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            items.clear();
            // All slots are free, so every waiting adder is woken.
            this.notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean add(E e, long timeout, TimeUnit unit) throws InterruptedException {
        // awaitNanos returns the time left, so one budget spans all wakeups: with 100 ms, a wakeup
        // at 40 ms that finds the set full again waits about 60 ms more.
        long nanos = unit.toNanos(timeout);
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            // Checked only before waiting; if another thread adds e meanwhile, HashSet.add skips
            // the duplicate and the result is still true.
            if (items.contains(e)) {
                return true;
            }
            while (true) {
                if (items.size() < this.capacity) {
                    items.add(e);
                    return true;
                }
                // A zero or negative timeout makes a full set return false without waiting.
                if (nanos <= 0) {
                    return false;
                }
                try {
                    nanos = this.notFull.awaitNanos(nanos);
                } catch (InterruptedException ie) {
                    // An interrupted waiter may have taken a signal, so it is passed on to another
                    // waiting adder before rethrowing.
                    this.notFull.signal();
                    throw ie;
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
